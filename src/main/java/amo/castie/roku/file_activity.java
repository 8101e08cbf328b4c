/*
 * Shows the Castie downloads folder as a list, newest first, and lets the user cast, open, browse
 * or delete each entry. onCreate builds downloadsPath and calls loadDirectory, which fills the row
 * maps for the SimpleAdapter and the parallel name and path lists. A tap goes to showPopup, which
 * hands a media path to CastieGUI or to another app through a FileProvider intent. A long tap
 * confirms deletion and runs DeleteTask in the background, which posts a reload back through
 * handler. If the folder can't be listed, checkStoragePermission asks for write access, and
 * onRequestPermissionsResult follows up with showPermissionDialog.
 */
package amo.castie.roku;

import amo.utils.Utils;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

//DOWNLOADS User GUI
public class file_activity extends ListActivity{

	/**
	 * One map per shown file, keyed "dlname", "dldate" and "iconfromraw", which loadDirectory
	 * binds to the row views of dl_rows.
	 */
	private ArrayList<HashMap<String, Object>> dataRows;
	/**
	 * Labels indexed by list position; when the listed path is not downloadsPath, two navigation
	 * entries come before the files here and in filePaths, but not in dataRows.
	 */
	private List<String> displayNames = null;
	/**
	 * Absolute-or-relative paths at the same positions as displayNames; both click handlers read
	 * their entry by list position.
	 */
	private List<String> filePaths = null;
	private String downloadsPath = "";
	private String lastToastMessage = "";
	private TextView pathView;
	private String storagePath = "";
	/**
	 * Created with the activity, so it is bound to the main thread and lets DeleteTask run UI work
	 * there.
	 */
	private Handler handler = new Handler();
	public static String TAG="CastieDL";
	/**
	 * Result of the last listing, or null when listing failed; the info button reads it to choose
	 * its text.
	 */
	private File[] currentFiles;

	//CHINESE TV STICK SUPPORT
	public boolean detectSD_TVSTICKS()  {
		// Takes the first subdirectory of /mnt/sdb1/ as storagePath. Any child path there contains
		// "/sdb1", so the first directory found wins. When the mount is missing, listFiles returns
		// null and the loop throws, which gives false.
		System.out.println("Checking China 1");
		try {
			File file = new File("/mnt/sdb1/");
			File[] files = file.listFiles();
			for (File upfile : files)
			{
				if (upfile.isDirectory()) {
					Log.i("amoGTVUSB", upfile.getPath() );
					if (upfile.getPath().contains("/sdb1")){
						Log.i("amoGTVUSB","Found: " + upfile.getPath());
						Log.i("amoGTVUSB",Long.toString(upfile.getFreeSpace()));
						storagePath = upfile.getPath();
						System.out.println("NON-STANDARD SDCARD LOCATION DETECTED - Hello China.");
						return true;
					}
				}
			}
		}catch(Exception e2){
			return false;
		}
		return false;
	}
	public boolean detectSD_TVSTICKS2()  {
		// Same probe as detectSD_TVSTICKS, run against /mnt/sda1/.
		System.out.println("Checking China 2");
		try {
			File file = new File("/mnt/sda1/");
			File[] files = file.listFiles();
			for (File upfile : files)
			{
				if (upfile.isDirectory()) {
					Log.i("amoGTVUSB", upfile.getPath() );
					if (upfile.getPath().contains("/sda1")){
						Log.i("amoGTVUSB","Found: " + upfile.getPath());
						Log.i("amoGTVUSB",Long.toString(upfile.getFreeSpace()));
						storagePath = upfile.getPath();
						System.out.println("NON-STANDARD SDCARD LOCATION DETECTED - Hello China.");
						return true;
					}
				}
			}
		}catch(Exception e2){
			return false;
		}
		return false;
	}
	/**
	 * Probes /mnt/extsd/ for a subdirectory. The two TV stick probes run only when this listing
	 * throws, for example when the mount is absent. An existing but empty /mnt/extsd returns false
	 * without trying them.
	 */
	public boolean detectextSD() {
		try {
			File file = new File("/mnt/extsd/");
			File[] files = file.listFiles();

			for (File upfile : files)
			{
				if (upfile.isDirectory()) {
					Log.i("amoGTVUSB", upfile.getPath() );
					if (upfile.getPath().contains("/extsd")){
						storagePath = upfile.getPath();
						return true;
					}
				}
			}
		}catch(Exception e2){
			if (detectSD_TVSTICKS()==true){return true;}
			if (detectSD_TVSTICKS2()==true){return true;}
			return false;
		}
		return false;
	}

	public boolean detectUSB(){
		try{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// A non-empty "storage" preference wins over any probing. An empty value still
			// overwrites storagePath with "" before /mnt/usbhost1 is scanned.
			storagePath =prefs.getString("storage","");
			if (!storagePath.equals("")){
				System.out.println("Storage Override: " + storagePath);
				return true;
			}

			File file = new File("/mnt/usbhost1/");
			File[] files = file.listFiles();
			for (File upfile : files)
			{
				if (upfile.isDirectory()) {
					Log.i("amoGTVUSB", upfile.getPath() );
					if (upfile.getPath().contains("/usb")){
						storagePath = upfile.getPath();
						return true;
					}
				}
			}
		}catch(Exception e){
			return false;
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	@Override public void onCreate(Bundle bundle){

		super.onCreate(bundle);
		setContentView(R.layout.file_activity);

		pathView = (TextView) findViewById(R.id.path);

		// Ends with a separator, so a later comparison with path only matches a string built the
		// same way.
		downloadsPath = Environment.getExternalStorageDirectory() + File.separator + "Castie" + File.separator + "Downloads" + File.separator  ;

		//List the downloads only when the folders could be created:
		String cf = Utils.createFolders();
		// Utils.createFolders reports success as the text "true"; on any other result no listing
		// is made, and filePaths stays null.
		if (cf.equals("true")){
			loadDirectory(downloadsPath);
		} else {
			showToast(getResources().getString(R.string.stFANA), Toast.LENGTH_LONG);
		}

		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			public final boolean onItemLongClick(AdapterView<?> adapterview, View view, int i, long l) {
				// Returning true consumes the long press, so onListItemClick is not also fired for
				// the same touch.
				return	onLongListItemClick(view, i, l);
			}
		});

		ImageView showInfobutton = (ImageView) this.findViewById(R.id.show_info_button);
		showInfobutton.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View view)
			{
								/* show the info textView */
				TextView tv = (TextView) file_activity.this.findViewById(R.id.tvtxt);

				// The help text depends on whether the last listing found anything. Each tap then
				// flips the view between shown and gone.
				if (currentFiles == null || currentFiles.length <= 0)
				{
					tv.setText(file_activity.this.getResources().getString(R.string.dl_info_none));
				} else {
					tv.setText(file_activity.this.getResources().getString(R.string.dl_info));
				}
				if (tv.getVisibility() == View.VISIBLE) {
					tv.setVisibility(View.GONE);
				} else {
					tv.setVisibility(View.VISIBLE);
				}

			}
		});
	}

	protected boolean  onLongListItemClick(final View view, final int i, long l)
	{
		String dialogMessage = null;
		Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			builder = new Builder(this, android.R.style.Theme_Material_Dialog_Alert);
		} else {
			builder = new Builder(this);
		}

		dialogMessage = getResources().getString(R.string.stFADF);

		builder.setTitle(dialogMessage);
		File fold = new File(filePaths.get(i));
		// Captured as final so the dialog's Yes handler can pass it to DeleteTask after this
		// method has returned.
		final String path = filePaths.get(i);
		builder.setIcon(R.drawable.castie_96);
		dialogMessage = getResources().getString(R.string.stFADE);
		dialogMessage = dialogMessage + fold.getName();
		builder.setMessage(dialogMessage).setPositiveButton(getResources().getString(R.string.stYes), new android.content.DialogInterface.OnClickListener() {
			public final void onClick(DialogInterface dialog, int id) {
				Log.i("amoDELF","Delete Pending");
				new DeleteTask().execute(new String[]{path});
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.stNo),new android.content.DialogInterface.OnClickListener() {
			public final void onClick(DialogInterface dialog, int id) {
			}
		});
		builder.show();
		Log.i("amoLLIP", "id=" + String.valueOf(l));
		return true;
	}


	//SORTING METHOD - List of FILES:

	@SuppressWarnings("null")
	private void loadDirectory(String path)
	{

		// All three collections are replaced on every call. An early return therefore leaves the
		// previous adapter showing its old rows.
		dataRows = new ArrayList<HashMap<String, Object>>();
		displayNames = new ArrayList<String>();
		filePaths = new ArrayList<String>();

		int folderCount = 0;
		File f = null;

		try  {
			f= new File(path);
			// listFiles returns null for a missing or unreadable folder, and the next line then
			// throws; the catch turns this into currentFiles == null.
			currentFiles = f.listFiles();
			folderCount = currentFiles.length;
		} catch(Exception e) {
			currentFiles = null;
		}

		if (currentFiles == null)
		{
			pathView.setText( "Location: " + path + " - FREE: " + formatSize(f.getFreeSpace()) + " - Total Downloads: " + 0);

			//ASK FOR PERMISSIONS:
			boolean permresult = checkStoragePermission();
			// A false result means a request is now pending, and its answer arrives in
			// onRequestPermissionsResult. Even on true, the null check below still stops the
			// listing.
			if (permresult==false){return;}
		} else {
			pathView.setText( "Location: " + path + " - FREE: " + formatSize(f.getFreeSpace()) + " - Total Downloads: " + folderCount);
		}

		if(currentFiles == null) {return;}

		if(!path.equals(downloadsPath)) {
			displayNames.add(downloadsPath);
			filePaths.add(downloadsPath);

			displayNames.add("../");
			filePaths.add(f.getParent());
		}

		//Newest first:
		Arrays.sort(currentFiles, new Comparator() {
			@Override
			public final int compare(Object first, Object second)
			{
				long lh = ((File)first).lastModified();
				long th = ((File)second).lastModified();
				// Compares second to first, so larger timestamps sort earlier. Example: files
				// modified at 100 and 200 give compare(100-file, 200-file) = 1, so the 200 file is
				// listed first.
				return Long.valueOf(th).compareTo(Long.valueOf(lh));
			}
		});

		for(int i=0; i < currentFiles.length; i++)
		{

			File file = currentFiles[i];

			//IGNORE PARTS FILES:
			String name = file.getName();

			// Entries ending in ".parts" get no row and are taken off the count. Example: 5
			// entries, one of them "x.parts", show "Total Downloads: 4".
			if (name.endsWith(".parts")){
				folderCount -=1;
				pathView.setText( "Location: " + path + " - FREE: " + formatSize(f.getFreeSpace()) + " - Total Downloads: " + folderCount);
			} else {

				filePaths.add(file.getPath());
				HashMap<String,Object> mapp = new HashMap<String,Object>();

				mapp.put("dlname", file.getName());
				Date ModifiedDate = new Date(file.lastModified());

				String ModifiedDateSTRING = ModifiedDate.toLocaleString();

				long filesize = file.length();

				if (file.isDirectory()) {
					ModifiedDateSTRING = ModifiedDateSTRING +  " - Folder";
				} else {
					ModifiedDateSTRING = ModifiedDateSTRING + " Size: " + formatSize(filesize);
				}
				mapp.put("dldate", ModifiedDateSTRING);

				String filename_s = file.getName();
				String mime_s = Utils.getMime(filename_s);

				// The icon is chosen from the MIME type guessed from the name. Only types
				// containing "audio" get headphones; everything else, folders included, gets the
				// playback icon.
				if (mime_s.contains("audio")) {
					mapp.put("iconfromraw", Integer.valueOf (R.drawable.headphones_128));
				} else {
					mapp.put("iconfromraw", Integer.valueOf(R.drawable.playback));
				}
				dataRows.add(mapp);
				if(file.isDirectory()) {
					// The slash marks folders only in displayNames; the row text uses the bare
					// name from "dlname".
					name = name + "/";
				}

				displayNames.add(name);
			}
		}

		// Hides the info text once entries exist. This counts ".parts" files too, so a folder
		// holding only partial downloads also hides it.
		if (currentFiles.length > 0){
			System.out.println(currentFiles.length);
			TextView tv = (TextView) findViewById(R.id.tvtxt);
			tv.setVisibility(View.GONE);
		}


		// Keys and view ids pair by index: name to rowtext, date text to rowdate, icon resource to
		// img.
		String[] rowKeys = new String[3];
		rowKeys[0] = "dlname";
		rowKeys[1] = "dldate";
		rowKeys[2] = "iconfromraw";
		int[] rowViewIds = new int[3];
		rowViewIds[0] = R.id.rowtext;
		rowViewIds[1] = R.id.rowdate;
		rowViewIds[2] = R.id.img;

		setListAdapter(new SimpleAdapter(this, dataRows, R.layout.dl_rows, rowKeys, rowViewIds));

	}

	/**
	 * Uses decimal units and integer division, keeping only the largest unit that is at least 1.
	 * Example: 1,500,000 gives "1 MB", 2,500,000,000 gives "2 GB", and 999 gives "999 bytes".
	 */
	private static String formatSize(long size) {
		long size2 = size / 1000000000;
		if (size2 > 0) {
			return size2 + " GB";
		}

		size2 = size / 1000000;
		if (size2 > 0) {
			return size2 + " MB";
		}

		size2 = size / 1000;
		if (size2 > 0) {
			return size2 + " kB";
		}

		return size + " bytes";
	}

	@Override
	protected void onListItemClick(ListView lv, View v, int position, long id) {

		File sel = new File(filePaths.get(position));
		String path = sel.getAbsolutePath();
		showPopup("",path,displayNames.get(position));
	}

	public void showToast(final String toast, final int duration)
	{
		try {
			// This compares references, so only the very same String instance as the last toast is
			// suppressed. Equal text in a new instance is shown again. Any failure while showing a
			// toast is ignored.
			if (toast == lastToastMessage){
				//Do not repeat the same toast consecutively
			} else {
				Utils.sendToast(getApplicationContext(),toast,duration);
				lastToastMessage = toast;
			}
		} catch(Exception e){
		}
	}


	//Playback or Folder popup menu
	public void showPopup(String typeofdownloaddir, String filepath, final String displayName) {

		String dialogMessage = null;
		String path = filepath;
		Builder builder;
		boolean bPlay = true;
		// Final so the dialog handlers can read it; it is always the inverse of bPlay.
		final boolean bBrowse;


		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			builder = new Builder(this, android.R.style.Theme_Material_Dialog_Alert);
		} else {
			builder = new Builder(this);
		}

		final String path2 = filepath;
		String fold2 = "";
		//Last audio or video file reached, offered when the folder can't be searched completely:
		String filecheck = "";
		// Fallback play target if listing a folder throws partway through: the last audio or video
		// file reached so far.
		String lastMediaPath = filepath;

		try {
			File fold = new File(filepath);
			Log.i(TAG,filepath);

			//It's a folder:
			if(fold.isDirectory()) {
				int count = 0;
				long largestsize = 0;

				File folder = new File(filepath);
				File[] listOfFiles = folder.listFiles();
				int i;

				int fileCount = listOfFiles.length;
				// For a folder, the play target starts empty and is replaced only by an audio or
				// video entry, so a folder without media leaves path and fold2 as "".
				path = "";
				for (i=0;i<fileCount;i++) {
					File thisfile = listOfFiles[i];
					String thisfilepath = thisfile.getAbsolutePath();

					String thisfilemime = Utils.getMime(thisfilepath);

					if (thisfilemime.contains("audio") || thisfilemime.contains("video")) {
						count = count + 1;
						lastMediaPath = thisfilepath;
						filecheck = thisfile.getName();
						long filesize = thisfile.length();
						//Find the largest audio or video file:
						if (filesize > largestsize) {
							largestsize = filesize;
							path = thisfilepath;
							fold2 = filecheck;
						}
					}
				}
				// Direct play is offered only for exactly one media file. Zero or several media
				// files set bPlay false, which adds the browse button below.
				if (count == 1) {
					//single file in the folder:  That file will play.
					bPlay = true;
				} else {
					bPlay = false;
				}
			} else {
				//its a file:
				fold2 = fold.getName();//show the name of the file to play...
			}
		} catch(Exception e) {
			// Reached when, for example, listFiles returns null and its length throws. The dialog
			// then offers the last media file seen and a browse button.
			fold2 = filecheck;
			path = lastMediaPath;
			bPlay = false;
			e.printStackTrace();
		}
		if (bPlay==false){
			bBrowse=true;
		} else {
			bBrowse=false;
		}
		dialogMessage = getResources().getString(R.string.stFAOW);

		builder.setTitle(dialogMessage);
		builder.setIcon(R.drawable.castie_96);
		dialogMessage = getResources().getString(R.string.stFAOP);
		dialogMessage = dialogMessage + fold2;
		// The play and open-with handlers use this chosen media path. The browse handler uses
		// path2, the original entry path.
		final String chosenPath = path;
		builder.setMessage(dialogMessage).setPositiveButton(getResources().getString(R.string.stUC), new android.content.DialogInterface.OnClickListener() {
			public final void onClick(DialogInterface dialog, int id) {

				// The entry's display label is passed along with the path, not the media file's
				// own name.
				CastieGUI.getReadyToPlay(chosenPath,displayName);

				//CLOSE THE FILES ACTIVITY:
				file_activity.this.finish();
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.stOH),new android.content.DialogInterface.OnClickListener() {
			public final void onClick(DialogInterface dialog, int id) {

				// Opens the chosen file with any app registered for its MIME type, through the
				// FileProvider with a read grant. If no app handles it (or no file was chosen), the
				// activity stays open and a toast names the MIME type.
				String mime = Utils.getMime(chosenPath);
				Intent mediaIntent = null;
				try {
					mediaIntent = new Intent(Intent.ACTION_VIEW);
					mediaIntent.setDataAndType(FileProvider.getUriForFile(file_activity.this, "amo.castie.roku.provider", new File(chosenPath)), mime);
					mediaIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
					startActivity(mediaIntent);
					Log.i("amoLV","Final: " + mime );
					//CLOSE THE FILES ACTIVITY:
					file_activity.this.finish();

				} catch (ActivityNotFoundException | IllegalArgumentException anfe) {
					// This catch also covers FileProvider.getUriForFile, which throws
					// IllegalArgumentException for a file outside the provider's configured paths.
					Log.e("amoerr","ANFE "+path2 );
					showToast(getResources().getString(R.string.stNAATP) + mime, Toast.LENGTH_SHORT);
				}

			}
		});
		// The neutral button exists only when no single file was chosen to play.
		if (bBrowse==true){
			builder.setNeutralButton(getResources().getString(R.string.stOF),new android.content.DialogInterface.OnClickListener() {
				public final void onClick(DialogInterface dialog, int id) {

					CastieGUI.browseTo(path2);

					//CLOSE THE FILES ACTIVITY:
					file_activity.this.finish();

				}
			});
		}
		builder.show();
	}

	/**
	 * Deletes children first, because File.delete fails on a non-empty directory. Only the result
	 * for the top-level entry is returned, and children's failures are ignored. An unlistable
	 * directory returns false without deleting anything.
	 */
	public static boolean recursiveDelete(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory()) {
			String[] chidren = fileOrDirectory.list();
			if (chidren == null){return false;}
			for (String child : chidren) {
				recursiveDelete(new File(fileOrDirectory, child));
			}
		}
		return fileOrDirectory.delete();
	}


	/**
	 * Raw AsyncTask: execute(new String[]{path}) passes the String[] itself as the varargs array,
	 * so the cast in doInBackground holds.
	 */
	private final class DeleteTask extends AsyncTask {

		private DeleteTask() {}

		protected final Object doInBackground(Object[] params) {
			return deleteFiles((String[])params);
		}

		protected final void onPostExecute(Object s)
		{
			// s is "true", "false" or "" as returned by deleteFiles, and it is only logged.
			Log.i("amoDelete","Final: " + s);
		}

		private String deleteFiles(final String... strings)
		{
			// Only the first path is deleted; an empty call returns "" and posts nothing.
			if (strings.length > 0) {
				String s1 = strings[0];
				//Delete the directory:
				try {
					File fileOrFolder = new File(s1);
					boolean deleteSuccess = recursiveDelete(fileOrFolder);
					Log.i("amoDELSuccess",deleteSuccess + " " + fileOrFolder.getName());
					final String name = fileOrFolder.getName();
					//Reload the downloads folder on the UI thread:
					handler.post(new Runnable() {
						public final void run() {
							loadDirectory(downloadsPath);
							showToast("Deleted Successfully: " + name,Toast.LENGTH_SHORT);
						}
					});
					return "true";
				}catch(Exception e3) {
					Log.i("amoDELFail","");
					final String name2 = "";
					handler.post(new Runnable() {
						public final void run() {
							showToast("Delete Failed: " + name2,Toast.LENGTH_SHORT);
						}
					});
					e3.printStackTrace();
					return "false";
				}
			}
			return "";
		}
	}

	/**
	 * Returns false only after issuing a request under code 12277. It returns true when the
	 * permission is already granted, and also when the check throws.
	 */
	private boolean checkStoragePermission(){
		try {
			Log.i(TAG, "ORP");
			int permissionCheck = ContextCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE);

			List<String> listPermissionsNeeded = new ArrayList<>();
			if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
					listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}

			if (!listPermissionsNeeded.isEmpty()) {
				ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 12277);
				return false;
			}

		}catch (Exception ee){

		}
		return true;
	}

	/**
	 * Decides what the dialog's retry button does. Once onRequestPermissionsResult sets it, retry
	 * opens the app's system settings instead of asking again, and nothing shown resets it.
	 */
	public boolean openAppPSettings = false;
	private void showPermissionDialog() {
		Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			builder = new Builder(this, android.R.style.Theme_Material_Dialog_Alert);
		} else {
			builder = new Builder(this);
		}

		String message = getResources().getString(R.string.help_permissions);
		builder.setTitle("Please enable Permission")
				.setIcon(R.drawable.castie_96)
				.setMessage(message)
				.setNegativeButton(getResources().getString(R.string.stIS), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setPositiveButton(getResources().getString(R.string.stRT), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Used after a denial without rationale, when asking again would not show
						// the system prompt, so the user is sent to the settings screen.
						if (openAppPSettings) {
							try {
								Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
										Uri.fromParts("package", getPackageName(), null));
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
							}catch(Exception e){
							}
						} else {
							checkStoragePermission();
						}
					}
				});

		AlertDialog alertDialog = builder.create();
		alertDialog.show();

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		Log.i(TAG, "ORPR");
		switch (requestCode) {
			case 12277: {
				boolean all_granted = true;
				// An empty result array skips the loop and counts as all granted, so nothing is
				// shown. The loop stops at the first denial.
				int resultCount = grantResults.length;
				int index = 0;
				while (true) {
					if (index < resultCount) {
						int result = grantResults[index];
						if (result != PackageManager.PERMISSION_GRANTED){
							all_granted = false;
							break;
						}
						index++;
					} else {
						break;
					}
				}

				if (all_granted){
				} else {
					for (String per : permissions) {
						// The rationale case means the user can still be asked, so the dialog's
						// retry re-requests. Otherwise, a permission still denied gets the
						// settings route.
						if (ActivityCompat.shouldShowRequestPermissionRationale(this, per)){
							showPermissionDialog();
						} else {
							// Permission Denied
							if (ActivityCompat.checkSelfPermission(this, per) != PackageManager.PERMISSION_GRANTED) {
								openAppPSettings = true;
								showPermissionDialog();
							}
						}
					}
				}
				return;
			}
		}
	}
}
