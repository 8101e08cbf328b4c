/*
 * Runs each torrent or magnet request from an incoming intent as a foreground job with its own
 * custom progress notification, and hands the address to a TorrentStream that reports back through
 * the TorrentListener callbacks. Each request becomes a Torrents entry in the shared static list.
 * Entries are found by URL until onStreamStarted stores the handle and its name, and by name after
 * that, so progress, ready and finish callbacks only reach an entry once it has started.
 * onStreamFinished marks the notification done, then removes the entry and leaves the foreground
 * state after delays. The nested receiver cancels a job from its notification button.
 * torrentStream, mManager, mBuilder and contentView are static and are overwritten by each new
 * request.
 */
package amo.castie.torrents;

import amo.castie.http.LocalProxyService;
import amo.castie.roku.CastieGUI;
import amo.castie.roku.R;
import amo.castie.torrents.listeners.TorrentListener;
import amo.castie.torrents.utils.ThreadUtils;
import amo.utils.Utils;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.frostwire.jlibtorrent.TorrentHandle;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class CastieTorrentFS extends IntentService implements TorrentListener {
    /**
     * The shared registry of requests. Additions and removals run inside synchronized(torrents),
     * while the find helpers scan it directly; getTorrents hands out this same list.
     */
    public static List<Torrents> torrents = new ArrayList<Torrents>();

    /**
     * buildNotification overwrites this with the ID of the latest request; onStreamFinished falls
     * back to it when no entry matches the finished handle.
     */
    public static int NOTIFY_ID = 1337;
    public static final String CHANNEL_ID = "castie_media_pb_channel";

    /**
     * Both are assigned in buildNotification, so they refer to the most recent request's manager
     * and builder.
     */
    public static NotificationManager mManager;
    public static NotificationCompat.Builder mBuilder;
    public Context tContext;
    protected Notification mNotification;
    public static stopBtnListener stopListener;
    public static RemoteViews contentView;
    /**
     * These are fallback values for the no-entry branch of onStreamFinished; updateNotification
     * also writes lastLOF as scratch on every update.
     */
    public static float lastProgress;
    public static long lastLOF;

    /**
     * Holds the name of the handle being cancelled, so updateNotification ignores late progress
     * for it; buildNotification clears it for each new request.
     */
    public static String cancelingName = "";
    /**
     * Once updateNotification sets a non-empty name here, later updates skip recomputing the title
     * until buildNotification clears it.
     */
    public static String curFile = "";

    // broadcast cancel action
    public static String cancelT = "amo.castie.roku.castie.cancel.torrent";

    /**
     * Assigned once, from a Random seeded with the current time, on the first intent that finds it
     * still zero.
     */
    public static int FORE_ID;

    // class name for logging
    public static String TAG = "CastieTorrentFS";
    public static boolean isDebug = true;

    /**
     * Torrent stream instance
     */
    public static TorrentStream torrentStream;

    /**
     * Set by buildNotification to an existing entry's notification ID when the URL repeats, and 0
     * otherwise. onHandleIntent then uses it in place of the fresh random ID.
     */
    public int resetNoteID = 0;

    BroadcastReceiver receiver;

    /**
     * Created in the constructor, so the delayed re-notify, removal and detach runnables run on
     * the looper of the thread that built the service.
     */
    public Handler rHandler;

    public boolean requestedStream;

    public CastieTorrentFS() {
        // The name given to the superclass names the IntentService worker thread that runs
        // onHandleIntent.
        super("CastieTorrentFS");
        requestedStream = false;
        rHandler = new Handler();
    }

    @Override
    public void onStreamPrepared(Torrent torrent) {
        Log.d(TAG, "OSP");
    }

    @Override
    public void onStreamFinished(TorrentHandle handle, boolean stopped) {
        Log.d(TAG, "OSF");
        if (torrentStream!=null) {
            try {
                if (handle.status().progress()==1) {
                    if(stopped){
                    	Log.i(TAG, "oops");
                    	return;
                    }
                    // The name only matches after onStreamStarted has copied the handle name into
                    // the entry.
                    Torrents curT = findTorrentByName(handle.name());
                    int nfID = NOTIFY_ID;
                    if(curT != null) {
                    	nfID = curT.getNotifyID();
                        Log.d(TAG, "TF Done, winding down: " + curT.getLastLOF() + " - " + curT.getLastProgress() + " " + handle.status().isSeeding());
                        Log.i(TAG, "TSM: "+curT.getFileN());
                        
                        // increment DL count
                        incrementDownloadCount();
                        // type 0 = download
                        if (curT.gettType()==0) {
                        	// For download jobs, the saved download allowance drops only if more
                        	// than 5000 ms passed since the entry's stored time. For example,
                        	// stored 10,000 and now 16,000 gives 6,000, which is over 5,000, so it
                        	// is subtracted.
                        	long now = System.currentTimeMillis();
                        	long then = curT.getTimeMillis();
                        	if(now - then > 5000) {
                            	Utils.subtractAndSaveDL();
                            }
                        }
                        
                        // This turns the live view into a finished one: the bar and cancel button
                        // are hidden and the totals line shows the cached size and the finish
                        // time.
                        curT.contentView.setProgressBar(R.id.progressBar, 100, 100, false);
                        curT.contentView.setViewVisibility(R.id.cpbCancelBtn, View.GONE);
                        curT.contentView.setViewVisibility(R.id.progressBar, View.GONE);
                        curT.contentView.setViewPadding(R.id.totals, 5, 3, 5, 11);
                        curT.contentView.setTextViewText(R.id.totals, "Done: "+formatBytes(curT.getLastLOF())+
                        		" on "+
                        		new Date().toLocaleString());
                        curT.getnBuilder().setCustomContentView(curT.contentView);
                        // Only this handle is stopped here; the fallback branch below calls the
                        // no-argument stopStream instead.
                        torrentStream.stopStream(handle);
                    }
                    else {
                    	Log.i(TAG, "TSNM");
                    	Log.d(TAG, "TF Done, winding down: " + lastLOF + " - " + lastProgress + " " + handle.status().isSeeding());
                        
                    	// increment DL count
                    	incrementDownloadCount();
						
						contentView.setProgressBar(R.id.progressBar, 100, 100, false);
                        contentView.setViewVisibility(R.id.cpbCancelBtn, View.GONE);
                        contentView.setViewVisibility(R.id.progressBar, View.GONE);
                        contentView.setViewPadding(R.id.totals, 5, 3, 5, 11);
                        contentView.setTextViewText(R.id.totals, "Done: "+formatBytes(lastLOF)+
						" on "+
						new Date().toLocaleString());
                        mBuilder.setCustomContentView(contentView);
                        // The fallback has no entry type to check, so it uses fullDownload, which
                        // onHandleIntent sets only for type 0.
                        if(torrentStream !=null && torrentStream.getOptions().fullDownload) {
                        	Utils.subtractAndSaveDL();
                        }
                        torrentStream.stopStream();
                    }
                    
                    // The notification comes from the entry's own builder when there is one, and
                    // from the latest request's builder otherwise.
                    final Notification note = (curT != null ? curT.getnBuilder() : mBuilder).build();
                    note.flags |= Notification.FLAG_SHOW_LIGHTS;
                    
                    try {
                    	if(curT != null) {
                    		mManager.notify(nfID, note);
                    		// The ID is copied into a final local so the anonymous runnable can
                    		// capture it. The same Notification is posted now and again 500 ms
                    		// later.
                    		final int notifyIdCopy = nfID;
                    		Log.i(TAG, "nfID1: "+String.valueOf(notifyIdCopy));
                    		rHandler.postDelayed(new Runnable() {
                    		    public void run() {
                    		    	Log.i(TAG, "nfID2: "+notifyIdCopy);
                    		    	mManager.notify(notifyIdCopy, note);
                    		    }
                    		}, 500);
                    	}
                    	else {
                    		mManager.notify(NOTIFY_ID, note);
                    		Log.i(TAG, "nID1: "+NOTIFY_ID);
                    		rHandler.postDelayed(new Runnable() {
                    		    public void run() {
                    		    	Log.i(TAG, "nID2: "+NOTIFY_ID);
                    		    	mManager.notify(NOTIFY_ID, note);
                    		    }
                    		}, 500);
                    	}
                    }
                    catch(Exception e){}
                    
                    if(curT != null) {
                    	// Removal is delayed by 3000 ms, after the second notify, so the entry
                    	// still exists while the done view is posted; the size logged just below
                    	// still counts it.
                    	rHandler.postDelayed(new Runnable() {
    					    public void run() {
    					  	   synchronized(torrents){
    					  		   torrents.remove(curT);
    					  	   }
    					  	   Log.i(TAG, "TS2: "+torrents.size());
    					    }
    					}, 3000);
                    	
                    	Log.i(TAG, "TS1: "+torrents.size());
                    }
                    
                    // The size is read now, before the delayed removal. A single finished entry
                    // still counts as 1 and triggers the detach after 5000 ms. On N and later,
                    // DETACH keeps the done notification shown; earlier releases call
                    // stopForeground(true), which removes the foreground notification.
                    if(torrents.size() < 2){
	                    rHandler.postDelayed(new Runnable() {
						    public void run() {
						    	try{
						    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						    			stopForeground(STOP_FOREGROUND_DETACH);
							        }
							        else {
							        	stopForeground(true);
							        }
							    	Log.i(TAG, "Detached, w SS");
						    	}
						    	catch(Exception e){}
						    }
						}, 5000);
                    }
                }
            } catch (Exception e) { }
        }
    }

    @Override
    public void onStreamStarted(Torrent torrent) {
        Log.d(TAG, "OSS: "+torrentStream.getCurrentTorrentFullUrl());
        
        // The entry is found by the stream's current full URL, which onHandleIntent stored through
        // buildNotification.
        Torrents curT = findTorrentByUrl(torrentStream.getCurrentTorrentFullUrl());
        if(curT !=null) {
        	synchronized(torrents){
			   // The entry is removed and re-added under the lock while the handle and name are
			   // filled in, so it moves to the end of the list; name lookups work only from this
			   // point.
			   torrents.remove(curT);
			
			   curT.setTh(torrent.getTorrentHandle());
			   curT.setFileN(torrent.getTorrentHandle().name());
			   Log.i(TAG,"updating...");
			   torrents.add(curT);
		   	}
        }
        else {
        	Log.i(TAG,"TS null");
        }
    }

    @Override
    public void onStreamError(Torrent torrent, Exception e) {
        Log.e(TAG, "OSE", e);
    }

    @Override
    public void onStreamReady(Torrent torrent) {
    	Log.d(TAG, "OSR: " + torrent.getVideoFile().toString());
    	
    	try {
 		  // The proxy receives every ready torrent before the type check, and a failure there is
 		  // swallowed.
 		  LocalProxyService.setTorrent(torrent);
    	} catch (Exception e) { }
            
        Torrents curT = findTorrentByName(torrent.getTorrentHandle().name());
        // type 1 = stream
        if(curT != null && curT.gettType()==1) {
        	String vfile = torrent.getVideoFile().toString();
        	 
        	Intent i = new Intent(getApplicationContext(), CastieGUI.class);
        	i.setAction(Intent.ACTION_VIEW);
        	i.setDataAndType(Uri.parse(vfile), Utils.getMime(vfile));
        	i.putExtra("type", 1);
        	i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // started from the service's context, outside any task
    		getApplicationContext().startActivity(i);
        }
    }

    @Override
    public void onStreamProgress(Torrent torrent, StreamStatus status) {
    		float prog = status.progress;
    		if(torrent==null){
    			return;
    		} 
    		else {
    				Torrents curT = null;
    				try {
    					// A lookup failure, such as a handle with no name yet, leaves curT null
    					// and skips the update.
    					curT = findTorrentByName(torrent.getTorrentHandle().name());
    				} catch (Exception e) {
    					
    				}
    		 
    				if (curT!=null) {
    					// The notification is redrawn only when the progress value changes from
    					// the entry's stored one, so repeated callbacks with the same value post
    					// nothing.
    					if(prog != curT.getLastProgress()){
	    					curT.setLastProgress(prog);
	    					updateNotification(status.progress, status.bufferProgress, torrent, curT);
    					} 
    				} 
    			} 
    }

    @Override
    public void onStreamStopped() {
        Log.d(TAG, "OSStop");
    }

    @Override
    public void onHandleIntent(Intent intent) {
    	// This ID is a candidate for the notification and foreground ID; buildNotification may
    	// replace it, and resetNoteID may override it.
    	int uqID = new Random(System.currentTimeMillis()).nextInt(); // get unique ID for this download

    	if(FORE_ID==0) {
    		FORE_ID = new Random(System.currentTimeMillis()).nextInt();
    	}
        
    	if(isDebug) {
    		Log.i(TAG, "oHI: "+String.valueOf(uqID));
    	}
    	
        String title = "";
        String torrentUrl = "";
        boolean noLaunch = true;
    	int type = 0;
    
        // Without a data URI nothing is launched. With one, the title is the URI, or the magnet
        // title for magnet links.
        if(intent.getData() !=null){
        	torrentUrl = intent.getData().toString();
        	title = torrentUrl;
        	if(title.startsWith("magnet")) {
        		title = Utils.getMagnetTitle(torrentUrl);
        	}
        	
        	createNotificationChannel(this);
        	
        	// 0=download (default), 1=stream
        	try{
        		Bundle extras = intent.getExtras();
        		if (extras != null) {
        	        // A missing extra reads as 0, and only the value 1 switches the job to
        	        // streaming; any other value keeps the download default.
        	        int gtype = extras.getInt("type");
        	        
        	        if(gtype==1){
        	        	type = gtype;
        	        }
        	    }
        	}
        	catch (Exception e) {} // TYPE stays download
        	
        	noLaunch = false;
        }
        
        if(!noLaunch) {
        	try {
        	    // The notification is built first because that call may set resetNoteID. A
        	    // repeated URL then reuses the existing ID, so the same notification is updated
        	    // instead of a second one appearing.
        	    Notification note = buildNotification(title, type, torrentUrl, uqID);
        		
        	    if(resetNoteID !=0) {
        	    	uqID = resetNoteID;
        	    }
        	    startForeground(uqID, note);

		    	Log.i(TAG, "SFS");
        		mManager.notify(uqID,note);
        		Log.i(TAG, "SFSNS");
				
        	} catch(Exception e) {
        		e.printStackTrace();
        	}
        	
        	try{
        		// check dup
		    	Torrents exT = findTorrentByUrl(intent.getData().toString());
    		   	if(exT != null){
	    			Log.i(TAG,"TSNN");
	    			if(exT.getTh() == null || !exT.getTh().isValid()){
		    			Log.i(TAG,"TSNNR");
	    			}
	    			else {
		    			if (exT.getTh().status().isFinished()) {
		    				exT.getTh().pause();
		    				
		    				return;
		    			}     		
	    			}
    		   	}
        	
	    		// Files go under Castie/Downloads on external storage and are kept after a stop;
	    		// the upload cap is passed through to TorrentOptions as given.
	    		String dldir = Environment.getExternalStorageDirectory() +"/Castie/Downloads";
	    		TorrentOptions topts =new TorrentOptions.Builder()
				    .saveLocation(dldir)
				    .maxUploadSpeed(55500)
				    .removeFilesAfterStop(false)
				    .build();
	    		
		        if(type == 0){
		        	topts.fullDownload = true;
		        }

                // A new TorrentStream replaces the static one on every intent, and this service is
                // registered as its listener.
                torrentStream = TorrentStream.init(topts);
                torrentStream.addListener(this);
                
                Log.i(TAG, "Loading: "+intent.getData().toString());
                String loadAddress = intent.getData().toString();
                if(loadAddress.startsWith("magnet")){
                	// Only one trailing percent sign is stripped from magnet links, so
                	// "magnet:?xt=abc%" becomes "magnet:?xt=abc".
                	if(loadAddress.endsWith("%")){
        	        	loadAddress = loadAddress.substring(0, loadAddress.length() -1);
        	        }
                }
                torrentStream.startStream(loadAddress);
        	} catch(Exception e){
        		e.printStackTrace();
        		Log.i(TAG, String.valueOf(e.getMessage()));
        	}
        }
        else {
        	if(isDebug) {
        		Log.i(TAG, "NoLaunch data null");
        	}
        }
    }
    
    /**
     * Linear scan with exact string equality that returns the first match. It returns null for an
     * empty list, no match, or a null url, and entries with a null URL are skipped.
     */
    public static Torrents findTorrentByUrl(String url) {
    	Log.i(TAG,"Checking: "+url);
    	if(torrents != null && torrents.size() > 0) {
	    	for(Torrents curT: torrents){
	    		if(curT.getTorrentUrl() != null && curT.getTorrentUrl().equals(url)){
	    			return curT;
	    		}
	    	}
    	}
    	else {
    		Log.i(TAG,"FTBU null");
    	}
    	
    	return null;
    }
    
    /**
     * Returns the first entry whose notification ID matches, or null.
     */
    public static Torrents findTorrentByNotify(int nId) {
    	if(torrents != null && torrents.size() > 0) {
	    	for(Torrents curT: torrents){
	    		if(curT.getNotifyID() == nId){
	    			return curT;
	    		}
	    	}
    	}
    	
    	return null;
    }
    
    /**
     * Matches by TorrentHandle.equals and skips entries whose handle is still null because their
     * stream has not started.
     */
    public static Torrents findTorrentByTorrentHandle(TorrentHandle th) {
    	if(torrents != null && torrents.size() > 0) {
	    	for(Torrents curT: torrents){
	    		if(curT.getTh() != null && curT.getTh().equals(th)){
	    			Log.i(TAG,"FTH: "+th.name());
	    			return curT;
	    		}
	    	}
    	}
    	else {
    		Log.i(TAG, "FTBTH T:null");
    	}
    	
    	return null;
    }
    
    /**
     * Entries get a name only in onStreamStarted, so before that they never match here.
     */
    public static Torrents findTorrentByName(String fname) {
    	if(torrents != null && torrents.size() > 0) {
    		for(Torrents curT: torrents){
	    		if(curT.getFileN() != null && curT.getFileN().equals(fname)){
	    			return curT;
	    		}
	    	}
    	}
    	
    	return null;
    }

    /**
     * Chooses the notification ID, creates or reuses the entry for the URL, registers the cancel
     * receiver and builds the custom view. The returned notification is what onHandleIntent passes
     * to startForeground.
     */
    private Notification buildNotification(String filename, int jtype, String torrentUrl, int usingID){
    	// pass in and out resetNoteID to startForegound ID for new notes
    	resetNoteID = 0;
    	boolean isNew = true;
	    
    	if(torrents != null && torrents.size() > 0) {
    		for(Torrents curT: torrents) {
    			int nFound = curT.getNotifyID();
    			if(nFound == usingID){
    				// reusing notify id
    				Log.i(TAG, "Adjusting NoteID f: "+String.valueOf(usingID));
    				
    				// If an existing entry already uses the candidate ID, it is replaced by a
    				// random value from 1 to 100, since nextInt(100) returns 0 to 99.
    				usingID = new Random().nextInt(100) + 1;
    				
    				Log.i(TAG, "Adjusting NoteID t: "+String.valueOf(usingID));
    				
    				break;
    			}
    		}
    	}
        // A new entry starts with a null handle. If the URL is already tracked, that entry and its
        // ID are used instead, and resetNoteID reports the ID back to onHandleIntent.
        Torrents curT = new Torrents(null, usingID, torrentUrl, jtype);
        
        if(torrents != null && torrents.size() > 0) {
    	    Torrents pT = findTorrentByUrl(torrentUrl);
    	    if(pT != null) {
    		    isNew = false;
    		    curT = pT;
    		    usingID = curT.getNotifyID();
    		    resetNoteID = usingID;
    	    }
        }
	    
	    NOTIFY_ID = usingID;
	    NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);

	    mManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	    
	    //set custom layout
	    RemoteViews cView = new RemoteViews(getPackageName(), R.layout.custom_pbarnote_wcancel);
	    // The bar starts at 0 of 100 until the first progress callback replaces the placeholder
	    // text.
	    cView.setProgressBar(R.id.progressBar, 100, 0, false);
	    cView.setTextViewText(R.id.totals, Integer.toString(0) + "% - " + "Checking size, peers...");

	    // The request code is the notification ID, so each notification gets its own
	    // PendingIntent; FLAG_UPDATE_CURRENT replaces the extras of an existing intent with the
	    // same code.
	    PendingIntent pendingIntent = this.getCancelPendingIntent(cView, usingID, torrentUrl);
	    
	    cView.setOnClickPendingIntent(R.id.cpbCancelBtn, pendingIntent);
	    // A new receiver instance replaces the static reference and is registered non-exported for
	    // the cancel action. onDestroy unregisters whichever instance is held at that point.
	    stopListener = new stopBtnListener();
	    
	    IntentFilter filter = new IntentFilter();
	    filter.addAction(cancelT);
	    
	    try{
	    	unregisterReceiver(stopListener);
	    }catch(Exception e){
	    }
	    
	    ContextCompat.registerReceiver(this, stopListener, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
	    
	    // isolate the show name
	    if (filename.contains("/")) {
		    final int lastIndexpos = filename.lastIndexOf("/");
        	if (lastIndexpos >= 0) {
        	    filename = filename.substring(lastIndexpos+1);
        	}
	    }
	    String safeFilename = filename.replace(".", " ");
	    
	    cView.setTextViewText(R.id.dlTitle, safeFilename);
	
	    nBuilder.setCustomContentView(cView);
	    nBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
	    nBuilder.setLights(Color.BLUE, 750, 30000);
	    nBuilder.setAutoCancel(true);
	    
	    nBuilder.setSmallIcon(R.drawable.castie_device_48_w);
	    nBuilder.setContentTitle("Castie");
	    nBuilder.setColor(ContextCompat.getColor(this, R.color.holocyan2));
	    
	    // Clearing these lets the new job's title be computed and keeps its progress from being
	    // skipped as a cancelled name.
	    curFile = "";
	    cancelingName = "";
	    
	    if(isNew){
	        curT.setContentView(cView);
	        curT.setnBuilder(nBuilder);
	        
	        Log.i(TAG,"Added: "+curT.getTorrentUrl());
	        synchronized(torrents){
	        	torrents.add(curT);
	        }
	    } else {
	    	Log.i(TAG,"Re-Added: "+curT.getTorrentUrl());
    		synchronized(torrents){
         	   // A repeated URL gets a fresh view and builder; the remove and add also move the
         	   // entry to the end of the list.
         	   torrents.remove(curT);
         	   
         	   curT.setContentView(cView);
         	   curT.setnBuilder(nBuilder);
         	   
      		   torrents.add(curT);
         	   
            }
	    }
	    // The static view and builder now describe this request and serve as the fallback in
	    // onStreamFinished.
	    contentView = cView;
	    mBuilder = nBuilder;

        return nBuilder.build();
    
    }
    
    public PendingIntent getCancelPendingIntent(RemoteViews cView, int notID, String urlt){
        // The explicit intent names stopBtnListener, carries the cancel action, and includes the
        // notification ID and URL that onReceive reads back.
        Intent broadcastIntent = new Intent(this.getBaseContext(), stopBtnListener.class);
        broadcastIntent.setAction(cancelT);
        broadcastIntent.putExtra("nid", notID);
        broadcastIntent.putExtra("url", urlt);
        Log.i(TAG, "GCPI SP: "+String.valueOf(notID));
        
        return PendingIntent.getBroadcast(this, notID, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void createNotificationChannel(Context context) { 
       	try {
	        // Create the NotificationChannel, but only on API 26+ because
	        // the NotificationChannel class is new and not in the support library
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	            // Importance is set in the constructor and again below with the same value.
	            int importance = NotificationManager.IMPORTANCE_DEFAULT;
	            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Castie Media Player & Downloads", importance);
	            channel.setDescription("Castie Media Player and download controls");
	            
	            channel.enableLights(true);
	            channel.setLightColor(Color.BLUE);
	            Log.i(TAG, "Lights: "+channel.shouldShowLights());
	            
	            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
	            channel.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
	            // Register the channel with the system; you can't change the importance
	            // or other notification behaviors after this
	            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
	            notificationManager.createNotificationChannel(channel);
	            
	            if(isDebug) {
	            	Log.i(TAG, "Notification channel created.");
	            }
	        }
	        else {
	        	String vnum = Integer.toString(Build.VERSION.SDK_INT);
	        	if(isDebug) {
	        		Log.i(TAG, "Notification channel not needed SDK: "+vnum);
	        	}
	        }
       	} catch (Exception e) {  }
    }

    /**
     * This receiver handles the cancel button. It finds the entry by the URL extra and stops and
     * cancels that handle, or the current stream while the entry has none yet. If no entry is
     * found, it stops the current stream and clears the notification with the ID from the extra.
     */
    public static class stopBtnListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	final String action = intent.getAction();
        	Log.d(TAG, "cancel pressed...");
            // Extras default to 0 for the ID and to whatever getStringExtra returns for the URL. A
            // URL that matches no entry goes to the branch that stops the current stream and
            // cancels the notification by the ID extra.
            if (action != null && action.equals(cancelT)) {
        				int nfID = 0;
        				try {
        					nfID = intent.getIntExtra("nid",0);
        				} catch (Exception e) {
        				}
        				String urlt="";
        				try {
        					urlt = intent.getStringExtra("url");
        				} catch (Exception e) {
        				}
                        // Nothing happens until buildNotification has set mManager.
                        if(mManager != null) {
                        	boolean stopFailed = false;
                            try {
	                        	if(torrentStream!=null){
	                            	Log.d(TAG, "Stopping..."+String.valueOf(nfID) );
	                            	Torrents curT = findTorrentByUrl(urlt);
	                            	if(curT != null) {
	            				    	// The name is recorded before stopping, so progress
	            				    	// callbacks that arrive during the stop are ignored by
	            				    	// updateNotification.
	            				    	cancelingName = curT.getTh() != null ? curT.getTh().name() : "";
	            				    	Log.d(TAG, "Stopping ..."+cancelingName );
	            				    	
	                                	// An entry with no handle has not started yet, so the
	                                	// stream's current torrent is stopped instead.
	                                	if(curT.getTh() != null) torrentStream.stopAndCancel(curT.getTh()); else torrentStream.stopAndCancel();
	                                	mManager.cancel(curT.getNotifyID());   
	                                	
	        				    	   synchronized(torrents){
	        				    		   torrents.remove(curT);
	        				    	   }
	        				    	   Log.i(TAG, "TS: "+torrents.size());
	            				    }
	                            	else {
	                            		torrentStream.stopAndCancel();
		                            	mManager.cancel(nfID);
	                            	}
	                            }
                            	
       						} catch (Exception e) {
       							// Any exception while stopping selects the error toast below.
       							stopFailed = true;
       						}
	                            
        					final boolean wasFailed = stopFailed;
        					// The toast runs on the UI thread. The file-delete flag on
        					// torrentStream is then set back to false, and any exception there is
        					// swallowed.
        					ThreadUtils.runOnUiThread(new Runnable() {
								public void run() {
									try{
										if(!wasFailed) {
									    	Utils.sendToast(null, "Torrent was stopped and deleted.", Toast.LENGTH_LONG);
										}
										else {
											Utils.sendToast(null, "Error deleting torrent, please try from Downloads.", Toast.LENGTH_LONG);
										}
									
	            				        torrentStream.setFileDelete(false);
									}
									catch(Exception e){
									}
								}
            				});
        				}
        		}
        	}
        }
    
    /**
     * Draws one progress update for an entry. progress is a percentage from 0 to 100, and the size
     * used for the byte totals is cached in the entry on the first update.
     */
    public void updateNotification(float progress, int bufferProgress, Torrent tContent, Torrents curT){
    	if(tContent!=null) {
	    	try {
	    		if(tContent.getTorrentHandle().name().equals(cancelingName)){
	    			return;
	    		}   
	                if(curT!=null){
		    			int nfN = curT.getNotifyID();
		    			
		    			long ddl = 0;
	        	    	long total = 0;
	        	    	String name = "";
	        	         
	        	    	 //prog bar
	        	    	 if (tContent!=null) {
	        	    		// Stream jobs measure against the video file length, and full
	        	    		// downloads against fullDownloadSize.
	        	    		if (!tContent.isFullDownload()) {
	        	    			// basic calculations
	        	    			if (curT.getLastLOF() ==0) {
		        	    			lastLOF = tContent.getVideoFile().length();
		        	    			curT.setLastLOF(lastLOF);
	        	    			}
	        	    			else {
	        	    				lastLOF = curT.getLastLOF();
	        	    			}
	            	    		// The multiplication is done in float before the cast, so
	            	    		// 2,000,000,000 bytes at 25.5 gives 51,000,000,000, which divided
	            	    		// by 100 is 510,000,000 bytes.
	            	    		ddl = (long)(lastLOF*progress)/100;
	        	    			total = lastLOF;
	        	    		}
	        	    		else {
	        	    			if (curT.getLastLOF() ==0) {
		        	    			lastLOF = tContent.fullDownloadSize();
		        	    			curT.setLastLOF(lastLOF);
	        	    			}
	        	    			else {
	        	    				lastLOF = curT.getLastLOF();
	        	    			}
	                    		ddl = (long)(lastLOF*progress)/100;
	        	    			total = lastLOF;
	        	    		}
	        	    		
	        	    		// A display name is derived only while curFile is empty: the save
	        	    		// location for full downloads, or the video file otherwise.
	        	    		if (curFile.equals("") && tContent.getVideoFile() != null) {
	        	    			if (tContent.isFullDownload()) {
	        	    				name = tContent.getSaveLocation().getName();
	        	    			}
	        	    			else {
	        	    				name = tContent.getVideoFile().getName();
	        	    			}
	        	    		}
	        	    	}
	                	    
	                	    NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(getBaseContext(), CHANNEL_ID);
	                	    
	                	    if(curT != null) {
	                	    	RemoteViews cTView = curT.getContentView();
		                	    // The placeholder builder is replaced by the entry's own builder,
		                	    // so the notification keeps the layout from buildNotification.
		                	    nBuilder = curT.getnBuilder();
		                	    
		                	    cTView.setProgressBar(R.id.progressBar, 100, Math.round(progress), false);
		        	    		if(!name.equals("")){
		        	    		   curFile = name;
		        	    		   cTView.setTextViewText(R.id.dlTitle, curFile.replace(".", " "));
		        	    		}
	                	    }
	    	
	        	    		if(!name.equals("") && curT != null) {
	        	    			
	        	    		}
	                	    
	        	    		String totalDone = "";
	    	        	    try{
	    	        	    	// Keeps the first five characters, so 42.13579 shows as "42.13". A
	    	        	    	// shorter string such as "5.0" throws here and falls back to the
	    	        	    	// full value.
	    	        	    	String formattedDouble = String.valueOf(progress).substring(0, 5);
	    	        	    	totalDone = formattedDouble+"% - "+formatBytes(ddl) +" / "+formatBytes(total);
	    	        	    } catch(Exception e){
		    	        	    String formattedDouble = String.valueOf(progress);
		    	        	    totalDone = formattedDouble+"% - "+formatBytes(ddl) +" / "+formatBytes(total);
	    	        	    }
	                	    
	                	    // Only an exact 100 triggers the done view, the foreground detach
	                	    // (when fewer than two entries remain) and the pause. Any other value
	                	    // just refreshes the totals text.
	                	    if(progress==100){
	                    		    if(curT != null) {
	                        		    Log.i(TAG, "TS Set: "+nfN+":"+curT.getNotifyID());
	                        		   
	                        		    RemoteViews cTView = curT.getContentView();
		    	        	    		cTView.setViewVisibility(R.id.cpbCancelBtn, View.GONE);
		    	        	    		cTView.setViewVisibility(R.id.progressBar, View.GONE);
		    	        	    		cTView.setViewPadding(R.id.totals, 5, 3, 5, 11);
		                	    		cTView.setTextViewText(R.id.totals, "Done: "+formatBytes(total)+
		                        		" on "+
		                        		new Date().toLocaleString());
	                    		    }
	             		    	   try{
                                		if(torrents.size() < 2 && curT !=null){
                    			    	   try{
			         		    		  	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			         		    			    	stopForeground(STOP_FOREGROUND_DETACH);
			         		    			    	Log.i(TAG, "Detached: 100%");
			         		    			    }
			         		    			    else {
			         		    			    	stopForeground(true);
			         		    			    	Log.i(TAG, "Detached: 100%");
			         		    			    }
                    			    	   }
                    			    	   catch(Exception e) {}
                                		}
	
                                        tContent.pause();
	             		    	   }
	             		    	   catch(Exception e){}
	        	    	    } 
	                	    else {
	                	    	if (curT != null) {
	                	    		RemoteViews cTView = curT.getContentView();
	        	    				cTView.setTextViewText(R.id.totals, totalDone);
	        	    				nBuilder.setCustomContentView(cTView);
	                	    	}
	        	    	    }
	                	    
	                	    Notification note = nBuilder.build();
		    	        	note.flags |= Notification.FLAG_SHOW_LIGHTS;
	        	    	    
	        	    	    if(curT != null) {
	        	    	    	// The entry's own notification ID is used, so parallel jobs update
	        	    	    	// their own notifications.
	        	    	    	mManager.notify(nfN, note);
	        	    	    }
	                	}
	                else {
	                	Log.i(TAG, "Unable to locate on update...");
	                }
                  
		        } catch(Exception e) {
		        	
		        }	
    	}
    }
    
    // increment DL count
    private void incrementDownloadCount() {
    	// Reads the "downloads" count with a default of 0 and writes it back plus one; commit
    	// writes synchronously, and failures are ignored.
    	try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());          
            int copiesDLd = settings.getInt("downloads", 0);
            SharedPreferences.Editor editor = settings.edit();
			editor.putInt("downloads", copiesDLd+1);
			editor.commit();  
    	} catch (Exception e){
    		
    	}
    }
    
    /**
     * Uses decimal units. Values under 1000 print as bytes; otherwise the exponent comes from log
     * base 1000, so 1,500,000 gives exponent 2 and prints "1.5 MB". String.format follows the
     * default locale, so the decimal separator can differ.
     */
    private static String formatBytes(long bytes) {
	    // Convert to a string representation
	    String byteResult;
	    if (bytes < 1000) {
	    	byteResult = bytes+" bytes";
	    	return byteResult;
	    }
	    double humanReadableCount = bytes;
	    final String unitOfMeasure = "kMGTPE";
	    int scalingMagnitude = (int) (Math.log(humanReadableCount) / Math.log(1000));
	    byteResult = String.format("%.1f %sB", humanReadableCount / Math.pow(1000, scalingMagnitude), unitOfMeasure.charAt(scalingMagnitude - 1));
	       
	    return byteResult;
    }

	@Override
    public void onDestroy() {
        // Unregistering can throw if a receiver is not registered; those exceptions are swallowed.
        super.onDestroy();
        if (stopListener!=null) {
        	try {
        		unregisterReceiver(stopListener);
        	} catch (Exception e) {
        		
        	}
        }
        if (receiver!=null) {
        	try {
        		unregisterReceiver(receiver);
        	} catch (Exception e) {
        		
        	}
        }
    }

	/**
	 * Returns the live shared list itself, so callers see and affect the same entries that the
	 * callbacks update.
	 */
	public static List<Torrents> getTorrents() {
		return torrents;
	}
}
