/*
 * Checks whether this device's local servers can be reached over HTTP and shows a pass or fail
 * report. Test 1 requests welcome.jpg from the LAN port with the Wi-Fi PIN; its callback getLocal
 * sets localOk and starts test 2. Test 2 requests the root of the SMB port, and getNetwork sets
 * networkOk and writes the report. Both requests go through AQuery, which calls back the public
 * methods named in the ajax call, so those names and signatures must stay as they are. The Next
 * button reruns the whole chain with freshly read address and ports.
 */
package amo.castie.roku;

import amo.utils.Utils;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;

import java.util.List;

public class TestServers extends Activity {
	public Context tContext;
	String logTag = "CastieTests";
	String pendingUrl = "";
	protected AQuery aq;
	protected AQuery aq2;
	private List<String> localResults = null;
	private List<String> networkResults = null;
	/**
	 * Set by getLocal before workTest2 runs; the report in getNetwork reads it, so its value is
	 * only final once both callbacks have run.
	 */
	private boolean localOk = false;
	private boolean networkOk = false;
	private TextView warningText;
	private TextView wifiWarningText;
	private TextView faqText;
	private TextView scanTitle;
	private ProgressBar progressBar;
	private LinearLayout warningLayout;
	private Button nextButton;
	public boolean isDebug = false;
	public FAHelper analytics;
	private String wifiPin = "";
	private String localIp = "";
	private int lanPort =0;
	private int smbPort =0;
	private String welcomeUrl = "";
	private String smbUrl = "";
	/**
	 * Set only when both tests pass but battery optimisation is still on; it makes warningText
	 * open the battery permission request.
	 */
	public boolean needsBatteryFix = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.tContext = this;
		isDebug = Constants.isDebug;
		analytics = new FAHelper(logTag, this);
	    setContentView(R.layout.server_test_layout); 
	    LinearLayout s = (LinearLayout) findViewById(R.id.showStorageList);
        warningLayout = (LinearLayout) findViewById(R.id.warningExt);
        s.setVisibility(View.VISIBLE);

	    nextButton = (Button) findViewById(R.id.next_first);
	    nextButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
		        // Address, PIN and ports are read again on retry so a network change is picked up
		        // before the URLs are rebuilt.
		        localIp = Utils.getLocalIpAddress();
		        wifiPin = Utils.getWifiPIN();
		        lanPort = Utils.getLANPort();
		        smbPort = Utils.getSMBPort();
		        smbUrl = "http://"+ localIp + ":" + Integer.toString(smbPort) + "/";
		        welcomeUrl = "http://"+ localIp + ":" + Integer.toString(lanPort) + "/castie/welcome.jpg" + "?pin=" + wifiPin;
				workTest1();
			}
	    	
	    });
	    warningText = (TextView) findViewById(R.id.warning_text); 
	    faqText = (TextView) findViewById(R.id.warning_text1); 
	    wifiWarningText = (TextView) findViewById(R.id.warning_text2); 
	    scanTitle = (TextView) findViewById(R.id.scantitle); 
	    scanTitle.setText(R.string.testnetwork);
	    progressBar = (ProgressBar) findViewById(R.id.pbar); 
        localIp = Utils.getLocalIpAddress();
        wifiPin = Utils.getWifiPIN();
        lanPort = Utils.getLANPort();
        smbPort = Utils.getSMBPort();
        aq = new AQuery(this);
        aq2 = new AQuery(this);
	    warningText.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				if (needsBatteryFix) {
					Utils.askBatteryPermission(TestServers.this);
					finish();
				}
			}
	    });
	    faqText.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
			    // Adds the app version as a query parameter and closes this screen once the page
			    // has been handed to CastieGUI.
			    String goCastie = "http://vendor.example/app/support.html?e=" + Constants.castieVer ;
			    try {
			    	CastieGUI.loadWebUrl(goCastie);
					finish();
			    } catch (Exception ex) {
			    }
			}
	    });

	    smbUrl = "http://"+ localIp + ":" + Integer.toString(smbPort) + "/";
	    // Built here from the values read above; the retry button rebuilds both URLs the same way
	    // before running the tests.
	    welcomeUrl = "http://"+ localIp + ":" + Integer.toString(lanPort) + "/castie/welcome.jpg" + "?pin=" + wifiPin;
	    
	    workTest1();
	}
		
	/**
	 * The callback name is looked up on this activity, so getLocal must keep its public (String,
	 * String, AjaxStatus) signature.
	 */
	public void workLocal(String url) throws Exception {
		// result is delivered to getLocal
		aq.ajax(url, String.class, -1L, this, "getLocal");
	}
	
    public void getLocal(String url, String json, AjaxStatus status) {
    	Log.i(logTag, "GLAN: " + String.valueOf(status.getCode()));
    	int httpResponse = status.getCode();
		// Any HTTP reply shows the server is up: a body, or status 404, 403, 1403 or 200 counts as
		// success, while for example a 500 with no body fails.
		if(json==null 
				&& 
			(httpResponse!=404
				&& httpResponse!=403
				&& httpResponse!=1403
				&& httpResponse!=200)
			){
    		localOk=false;
    	}else{
    		localOk=true;
    	}
		// Test 2 is started from here, so it always runs after test 1 has set localOk, whatever
		// the outcome.
		workTest2();
    }
	
	public void workNetwork(String url) throws Exception {
		// result is delivered to getNetwork
		aq2.ajax(url, String.class, -1L, this, "getNetwork");
	}
	
    /**
     * The network result also builds the report, so the report waits on this callback; it starts
     * only after getLocal has set localOk.
     */
    public void getNetwork(String url, String json, AjaxStatus status) {
    	Log.i(logTag, "GNET: " + String.valueOf(status.getCode()));
    	int httpResponse = status.getCode();
		// Same rule as getLocal, except that status 1403 is not accepted here.
		if (json==null 
				&& 
			(httpResponse!=404
				&& httpResponse!=403
				&& httpResponse!=200)
			){
			networkOk=false;
    	}else{
    		networkOk=true;
    	}
		
		String warningval = "";
		if(!localOk || !networkOk){
			if(!localOk){
				warningval += "Test #1 FAILED!\r\n";
			}else{
				warningval += "Test #1 SUCCESS!\r\n";
			}
			if(!networkOk){
				warningval += "Test #2 FAILED!\r\n";
			}else{
				warningval += "Test #2 SUCCESS!\r\n";
			}
			
			if (!localOk || !networkOk) {
				// make sure nextButton is still available on failure
				nextButton.setEnabled(true);
	    		
	    		warningval += "\r\nPlease see our faq for more help.";
				if(analytics!=null){
					analytics.trackPageView("/ServerFailure");
				}
				
				// check battery optimization status
				if (Utils.detectBO(getApplicationContext())==false) {
					warningval += "\r\n" + getResources().getString(R.string.tests_batt);
				}
				String faqval = getResources().getString(R.string.tests_faq);
				// The Wi-Fi warning is set only when not on Wi-Fi; workTest1 cleared it earlier,
				// so no old text remains.
				if (!Utils.isWiFi(this)) {
					wifiWarningText.setText(getResources().getString(R.string.tests_wifi));
				}
				faqText.setText(faqval);
				warningLayout.setVisibility(View.VISIBLE);
			}
		}else{
			if(analytics!=null){
				analytics.trackPageView("/ServerSUCCESS");
			}
			nextButton.setText("Success!");
			if (Utils.detectBO(this)==false) {
				needsBatteryFix = true;
				warningval = "All tests completed except for Battery Optimization not being disabled.  " + getResources().getString(R.string.tests_batt);
			} else {
				needsBatteryFix = false;
				warningval = "All tests completed Successfully.";
			}
		}
		warningText.setText(warningval);
		progressBar.setVisibility(View.GONE);
		scanTitle.setVisibility(View.GONE);
		if(analytics==null){
			Log.i(logTag, "GA NULL");
		}
    }
    
    /**
     * Resets the flags and the UI, then starts the local request; its reply (or failure) starts
     * workTest2.
     */
    public void workTest1(){
    	localOk = false;
    	networkOk = false;
    	needsBatteryFix = false;
	    // disable button while "working"
	    nextButton.setEnabled(false);
		// Clears the previous report and shows the progress UI, so a retry starts from a clean
		// screen.
		warningText.setText("");
	    faqText.setText("");
	    wifiWarningText.setText("");
		warningLayout.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		scanTitle.setVisibility(View.VISIBLE);
		
		try {
    		workLocal(welcomeUrl);
    	}catch (Exception m) {
    		m.printStackTrace();
			localOk = false;
			// If the request cannot be started, test 2 still runs, so the report is written
			// anyway.
			workTest2();
    	}
    }
    
    public void workTest2 (){	
    	try {
    		workNetwork(smbUrl);
    	}catch (Exception m) {
    		m.printStackTrace();
    		// Here getNetwork is never called, so the report is not written and the Next button
    		// stays disabled.
    		networkOk = false;
    	}
    }
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {	
		super.onDestroy();
		if(analytics!=null){ analytics.destroy(); }
		// Dismisses both AQuery instances so a pending request does not call back into a destroyed
		// activity.
		if (aq2 != null) { aq2.dismiss();}
		if (aq != null) { aq.dismiss();}
	}
	

}
