/*
 * Runs a background SMB scan as soon as the screen opens and lists what it finds as folder paths.
 * Utils.sambaScanner() returns entries with ":::" separators, which are shown with "/" instead.
 * The raw entries are kept in scanResults, so a tapped row gives back the exact string. Tapping a
 * row stores that string through Utils.setSAMBA and closes the activity. The step indicator shows
 * step 1 while the scan runs and step 2 once results are on screen.
 */
package amo.castie.roku;

import amo.utils.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SambaWizard extends Activity  {
	
	public Context tContext;
	String logTag = "CastieSMBWizard";
	/**
	 * Never read or written in this class.
	 */
	String pendingPath = "";
	SharedPreferences prefs;
	private List<String> displayPaths = null;
	List<String> scanResults = null;
	Utils utils = new Utils();

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.welcome_screen_first);
		this.tContext = this;	  
        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        TextView wt = (TextView)findViewById(R.id.step_indicator);
        // The step_indicator2 string is used as a format pattern with the step number as its
        // argument.
        wt.setText(" " + String.format(getResources().getString(R.string.step_indicator2), 1) + " ");
        
        
        // SETUP LAYOUT
        LinearLayout s = (LinearLayout) findViewById(R.id.showStorageList);
        // The choice layout and Next button are hidden because this screen has no manual step; the
        // scan list itself is shown again just below.
        s.setVisibility(View.GONE);

        TextView dText = (TextView) findViewById(R.id.firsttitletemp);
        dText.setText(R.string.prefirstfinishtitle);

        LinearLayout d = (LinearLayout) findViewById(R.id.selectStore);
        Button n = (Button) findViewById(R.id.next_first);
        n.setVisibility(View.GONE);
        d.setVisibility(View.GONE);

        // DO SCAN
        LinearLayout f = (LinearLayout) findViewById(R.id.showStorageList);
        f.setVisibility(View.VISIBLE);
        
        TextView sText = (TextView) findViewById(R.id.scantitle);
        sText.setText(R.string.scantitle);
        ProgressBar bar = (ProgressBar) findViewById(R.id.sambabar);
        bar.setVisibility(View.VISIBLE);
        
        // The scan starts at once from onCreate; all later UI changes happen in
        // ScanTask.onPostExecute.
        new ScanTask().execute();
        
	}

	/**
	 * Runs sambaScanner on a background thread and builds the selectable list on the UI thread.
	 */
	private final class ScanTask extends AsyncTask<Object, Integer, Object>
	  {
	    @Override
	    protected Object doInBackground(Object... params)
	    {
	    	if(Constants.isDebug){
	    		Log.i(logTag, "Running Scanner...");
	    	}
	      return utils.sambaScanner();
	    }

	    @SuppressWarnings("deprecation")
		@Override
	    protected void onPostExecute(Object result)
	    {
	      // The unchecked cast assumes sambaScanner returns an ArrayList of strings; an empty list
	      // shows the "select none" title and no rows.
	      ArrayList<String> names = (ArrayList<String>)result;

	      TextView wt = (TextView)findViewById(R.id.step_indicator);
	      wt.setText(" " + String.format(getResources().getString(R.string.step_indicator2), 2) + " ");
	        
	      ProgressBar bar = (ProgressBar) findViewById(R.id.sambabar);
	      bar.setVisibility(View.GONE);
	      TextView sText = (TextView) findViewById(R.id.scantitle);
	      if(names.isEmpty()) {
		    	sText.setText(R.string.selectnone);
		      } else {
		    	sText.setText(R.string.selectfolder);
		      }
	      ListView lv1 = (ListView) findViewById(R.id.list);
	      lv1.setVisibility(View.VISIBLE);
	
	      // scanResults and displayPaths share positions, so the click position maps back to the
	      // unformatted entry.
	      scanResults = names;
	      displayPaths = new ArrayList<String>();
	      for (int i=0; i<names.size(); i++) {
	    	  // Only for display: "a:::b" is shown as "a/b", while the stored value keeps ":::".
	    	  displayPaths.add(names.get(i).replace(":::", "/"));
	      }
	      ArrayAdapter<String> scanList = new ArrayAdapter<String>(SambaWizard.this, R.layout.welcome_list_item, displayPaths);
	      lv1.setAdapter(scanList);
	      
	      lv1.requestFocus();
	      lv1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	  @Override
	    	  public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3)
	    	  {
	    		  if(Constants.isDebug){
	    			  Log.i(logTag, "Save path: " + scanResults.get(position));
	    		  }
	    		  // The raw entry with ":::" separators is stored, not the "/" form shown on
	    		  // screen.
	    		  Utils.setSAMBA(scanResults.get(position));
	    		  finish();
	    	  }
	      });
	    }
	  }

}
