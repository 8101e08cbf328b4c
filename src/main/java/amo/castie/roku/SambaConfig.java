package amo.castie.roku;

import amo.smb.SambaServers;
import amo.utils.Utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

public class SambaConfig extends Activity implements AdapterView.OnItemClickListener{
	
	private ListView listView;  
	private Context context;
    private EditText nameText, ipText, usernameText, passwordText;
    private Button addButton; 
    private Button saveButton;
    SharedPreferences prefs;
    public List<SambaServers> sambaServers;	
    public SambaServers ssValidate;
    private ProgressDialog progressDialog;
    private NtlmPasswordAuthentication auth;
    private ArrayList<String> displayNames = new ArrayList<String>();
    /** Index into sambaServers of the server each displayed row shows. */
    private ArrayList<Integer> rowIndex = new ArrayList<Integer>();
    private String logTag = "CastieSC";
	private ArrayAdapter<String> adapter;
	/**
	 * True while the fields describe a server that is not yet in sambaServers; a successful
	 * validation then appends ssValidate and clears it.
	 */
	private Boolean isAdding = false;
	/**
	 * Position in sambaServers of the server being edited, or -1 when none is selected; Save uses
	 * it to choose between editing in place and adding.
	 */
	private int selectedIndex = -1;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_samba_config);
        this.context = this;

		adapter = new ArrayAdapter<String>(SambaConfig.this, R.layout.listitem_test, displayNames);
	    listView=(ListView)findViewById(R.id.listviewconfig);
	    listView.setAdapter(adapter);
	
        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        listView.setOnItemClickListener(this);
        nameText = (EditText)findViewById(R.id.nameTxt);
        ipText = (EditText)findViewById(R.id.ipTxt);
        usernameText = (EditText)findViewById(R.id.usernameTxt);
        passwordText = (EditText)findViewById(R.id.passwordTxt);
        addButton = (Button) findViewById(R.id.addBtn);
        saveButton = (Button) findViewById(R.id.saveBtn);
        
        // Runs before the listeners are attached, so the fields start on the first stored server,
        // or empty with isAdding set when none is stored.
        fillSambaS();
		
        addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only clears the fields and switches mode; nothing is stored until Save runs and
				// validation succeeds.
				isAdding = true;
        		nameText.setText("");
        		ipText.setText("");
        		usernameText.setText("");
        		passwordText.setText("");
				selectedIndex = -1;
				showToast(context, "Press Save once you are done.", Toast.LENGTH_LONG);
				
			}
		});
        
        saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// toggle the soft keyboard
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
				// Hides the keyboard so the toast and progress dialog that follow are not covered.
				if (imm != null) imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY | InputMethodManager.HIDE_NOT_ALWAYS);
				
				if(selectedIndex!=-1){
					try{
						// The entry is accepted only with a non-empty name and an IP that is
						// non-empty and contains a dot; user and password may be blank.
						if(nameText.getText().toString().equals("") || ipText.getText().toString().equals("") || !ipText.getText().toString().contains(".")){
							showToast(context, "Please double check your entries.", Toast.LENGTH_LONG);
						}else{
							// The selected server is changed in memory before validation, so a
							// failed check leaves the edit in sambaServers unsaved until a later
							// successful save writes the whole list.
							sambaServers.get(selectedIndex).setName(nameText.getText().toString());
							sambaServers.get(selectedIndex).setSourceIP(ipText.getText().toString());
							sambaServers.get(selectedIndex).setUser(usernameText.getText().toString());
							sambaServers.get(selectedIndex).setPass(passwordText.getText().toString());
							// The task reads its server from this field rather than from its
							// parameters, so it must be set before execute.
							ssValidate = sambaServers.get(selectedIndex);// USED BY CHECKER
							SambaValidateTask sv = new SambaValidateTask();
							Log.i(logTag, "Running Validation...");
			        		// The arguments are not used as a path; doInBackground only needs at
			        		// least one of them to reach the connection attempt.
			        		sv.execute("","");
						}
					}catch(Exception e){
						e.printStackTrace();
					}
					
				}else{
					try{
						if(isAdding){
							if(nameText.getText().toString().equals("") || ipText.getText().toString().equals("") || !ipText.getText().toString().contains(".")){
								showToast(context, "Please double check your entries.", Toast.LENGTH_LONG);
							}else{
								// The fifth constructor argument is passed as an empty string for
								// a new entry.
								SambaServers s = new SambaServers(nameText.getText().toString(), ipText.getText().toString(), usernameText.getText().toString(), passwordText.getText().toString(), "");
								ssValidate = s;
								SambaValidateTask sv = new SambaValidateTask();
								Log.i(logTag, "Running Validation...");
				        		sv.execute("","");
							}
						}else{
							// With no selection and no add in progress, Save just reloads the
							// stored list and selects its first server.
							isAdding = false;
							selectedIndex = -1;
							fillSambaS();
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
		});
        
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {		
		super.onResume();
	}

	public void fillSambaS(){
        // Clearing the adapter also empties displayNames, because the adapter was built on that
        // list.
        adapter.clear();
        rowIndex.clear();
		sambaServers = new ArrayList<SambaServers>();
    	sambaServers = Utils.getSambaServers();
        try {
    		String work = "";
            for (SambaServers sambaServer : sambaServers) {                    	
            	if (!(":::" + work).contains(":::" + sambaServer.getSourceIP() + ":::"))  {
                	work = work + sambaServer.getSourceIP() + ":::";
                	adapter.add(sambaServer.getName());
                	// List.indexOf returns the first element equal to this one, so the row points
                	// to the first server listed for that IP.
                	rowIndex.add(sambaServers.indexOf(sambaServer));
            	}
            }
        }
        catch (Exception ex) {
        	ex.printStackTrace();
        }
        // After every reload the first stored server is selected, which also drops any edit that
        // was in progress.
        if (sambaServers.size()>0) {
        	SambaServers ss = sambaServers.get(0);
            nameText.setText(ss.getName()); 
        	ipText.setText(ss.getSourceIP());
        	usernameText.setText(ss.getUsername()); 
        	passwordText.setText(ss.getPassword());
        	selectedIndex = 0;
        }else{
        	selectedIndex = -1;
			isAdding = true;
        }
	}
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int index, long arg3) {
		// The tapped row is mapped to its server, as entries may have been folded away as duplicates.
		if(sambaServers.size()>0){
			isAdding = false;
			// Converts the row position to a sambaServers position; with servers A(ip1), B(ip1),
			// C(ip2) the rows are A and C, and tapping row 1 selects index 2.
			index = rowIndex.get(index);
            SambaServers ss = sambaServers.get(index);
            nameText.setText(ss.getName()); 
        	ipText.setText(ss.getSourceIP());
        	usernameText.setText(ss.getUsername()); 
        	passwordText.setText(ss.getPassword());
        	selectedIndex = index;
		}
	}
	
	/**
	 * Tries to reach ssValidate's host over SMB off the UI thread, then reports the outcome and
	 * saves the list only on success.
	 */
	public class SambaValidateTask extends AsyncTask<String, Void, String> {
		
	    @Override
	    protected void onPreExecute() {
	        // A modal, indeterminate dialog that onPostExecute dismisses.
	        progressDialog = ProgressDialog.show(context, "", "Validating, please wait...", true);
	    }
	    @Override
	    protected String doInBackground(String... uri) {
	    	// "1" stays the result unless Utils.returnRootSamba returns something else;
	    	// onPostExecute reads "1" as unreachable.
	    	String ret = "1";
	        if (uri.length > 0) {
	        String u = uri[0];
	            Log.i(logTag, "Attempt: " + u);
	            u = "";
	            String[] words=u.split("/");
	        	String username = ssValidate.getUsername();
	        	String password = ssValidate.getPassword();
	        	String sourceIP = ssValidate.getSourceIP();
	        	
	        	if(words.length<=3){
	        		
	        		// Credentials are built only when IP, user and password are all non-empty;
	        		// otherwise auth is null.
	        		if(!sourceIP.equals("") && 
	        				!username.equals("") && 
	        				!password.equals("")){
	                    auth = new NtlmPasswordAuthentication(sourceIP, username, password);
	        		}else{
	        			auth = null;
	        		}
	        		if(!username.equals("") && !password.equals("")){
	        			// User/Pass Based
	        			try {
							// Whatever Utils.returnRootSamba returns becomes the task result; with
							// auth null the SmbFile is built without credentials.
							ret = Utils.returnRootSamba(new SmbFile("smb://" + sourceIP + "/", auth));
						} catch (MalformedURLException e) { e.printStackTrace(); } 
	        		}else{
	        			// IP, only
	        			try {
							ret = Utils.returnRootSamba(new SmbFile("smb://" + sourceIP + "/", auth));
						} catch (MalformedURLException e) { e.printStackTrace(); }
	        		}
	        	}
	        }
	        return ret;
	    }
	    
	    @Override
	    protected void onPostExecute(String result) {
	        try {progressDialog.dismiss();} catch (Exception e) {  }
	        try {
		        // Null, "1", an empty string and "AuthException" are failures; any other string
		        // means the share answered.
		        if(result==null || result.equals("1") || result.equals("") || result.equals("AuthException")){
		        	if(result.equals("AuthException")){
		        		showToast(context, "Samba Authentication Exception\r\nPlease double check username and password.", Toast.LENGTH_LONG);
		        	}else{
			        	showToast(context, "Samba Address was not reachable", Toast.LENGTH_LONG);
		        	}
		        }else{
					Log.i(logTag, "Result: " + result);
		    		showToast(context, "Samba Address Validated", Toast.LENGTH_SHORT);
		    		if(isAdding){
		    			// The new server is appended only here, after validation, so a failed
		    			// check never adds an entry.
		    			sambaServers.add(ssValidate);
		    			isAdding = false;
		    		}
		    		// Runs after both an edit and an add, so the in-place change made by Save is
		    		// saved as well.
		    		updateSambaServers();
		        }
	        } catch (Exception e) {  }
	    }
	}
	
	public void updateSambaServers()  {
		try {
			// Serialises the whole list, duplicates by IP included, and replaces the stored value.
			String serverData = new Gson().toJson(sambaServers);
		    SharedPreferences.Editor ed = prefs.edit();
			ed.putString("sambaservers", serverData);
			// commit writes synchronously, so fillSambaS reads the saved list right after.
			ed.commit();      
	        fillSambaS();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void resetSambaServers()  {
		try {
		    SharedPreferences.Editor ed = prefs.edit();
			// Stores an empty string rather than removing the key; fillSambaS then reloads through
			// Utils.getSambaServers.
			ed.putString("sambaservers", "");
			ed.commit();      
	        fillSambaS();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
    public void showToast(Context c, String message, int duration) {
        // Failures while showing a toast are ignored, so a toast can never stop the caller.
        try { Utils.sendToast(c, message, duration); } catch (Exception e) { }
    }
	
}
