/*
 * Runs a purchase screen for one license product and three consumable credit packs through the
 * in-app billing helper. onCreate wires four buttons and starts helper setup; on success it
 * queries inventory, and inventoryListener updates the screen when a checked castie_license
 * purchase is owned. onClick starts a purchase flow per button, and the result returns through
 * onActivityResult to the helper and then to purchaseListener. A license purchase stores an
 * encrypted marker in default preferences, while a pack purchase is consumed only when licensed,
 * after which consumeListener records the pack's credits. The licensed flag is the state shared by
 * these listeners.
 */
package amo.castie.roku;

import amo.utils.Utils;
import amo.utils.flipperCrypto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class amoUpgrade extends Activity implements View.OnClickListener
{

	/**
	 * Created in onCreate and disposed in onDestroy; the setup and inventory callbacks return
	 * early when it is null.
	 */
	IabHelper iabHelper;
	String logTag = "amoUpgrade";
	
	FAHelper analytics;
	
	/**
	 * Recomputed by the inventory query and set to true by purchaseListener; it decides whether a
	 * bought pack is consumed or handed to Utils.revokePAND.
	 */
	Boolean licensed = false;
	
	private Button buyButton;
	private Button buyPbpButton;
	private Button buyPbp1Button;
	private Button buyPbp2Button;

	/**
	 * Built in onCreate as Utils.getCredentials() followed by the stored installToken, and passed
	 * to flipperCrypto.encrypt when the license is bought.
	 */
	private String credentials = "";
	
	private Context hostContext;
	
    /**
     * Overwritten, not added to, each time a pack is consumed, so they hold only the latest pack's
     * counts.
     */
    private int playbackCredits = 0;
    private int downloadCredits = 0;
	
	IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener()
	{
		public final void onQueryInventoryFinished(IabResult result, Inventory inventory)
		{
			if (Constants.isDebug)
		        Log.d(logTag, "Query inventory finished.");
		      
		      // A failed query or a disposed helper leaves the screen as laid out.
		      if (result.isFailure())
		        return;
		      if (iabHelper == null)
		        return;
		      if (Constants.isDebug)
		        Log.d(logTag, "Query inventory was successful.");
		      
		      Purchase licensePurchase = inventory.getPurchase("castie_license");
		      // An owned purchase counts only if it is present and passes checkPurchaseRandomE; a
		      // missing or rejected one sets licensed back to false.
		      licensed = ((licensePurchase != null) && (Utils.checkPurchaseRandomE(licensePurchase)));
		      
		      if (Constants.isDebug)
		    	  Log.d(logTag, "X " + (licensed ? "Y" : "Z"));
		      
		      // Only the license button is disabled; the three pack buttons stay active for
		      // licensed users.
		      if (licensed)
		      {
		          ((TextView)findViewById(R.id.welcome)).setText(getResources().getString(R.string.amoup_tu));
		          buyButton.setEnabled(false);
		          buyButton.setText(getResources().getString(R.string.amoup_pv));
		      }
		}
	};
	
	
	
	IabHelper.OnConsumeFinishedListener consumeListener = new IabHelper.OnConsumeFinishedListener() 
	{
		public final void onConsumeFinished(Purchase purchase, IabResult result)
	      {
	        if ((result == null) || (purchase == null))
	          return;
	        // An unsuccessful consume skips the credit code and falls through to the error toast
	        // posted below.
	        if (result.isSuccess()) 
	        {
                // Credits granted per consumable pack: playbacks and downloads
                int pbc = 0;
                int dlc = 0;
                // Maps each pack SKU to playback and download credits: castie_pandudp gives 5 and
                // 3, castie_ppbp 3 and 0, castie_pdlp 0 and 5; any other SKU leaves both at zero.
                if (purchase.getSku().equals("castie_pandudp")) 
                {
                    pbc = 5;
                    dlc = 3;
                }
                else if (purchase.getSku().equals("castie_ppbp")) 
                {
                    pbc = 3;
                    dlc = 0;
                }
                else if (purchase.getSku().equals("castie_pdlp")) 
                {
                    pbc = 0;
                    dlc = 5;
                }
               
                playbackCredits = pbc;
                downloadCredits = dlc;
                // Utils receives the counts before the UI update is posted, so the credits are
                // recorded even if the message fails.
                Utils.setPBPacks(pbc, dlc);
                Utils.curDownloads(false, false, false, true);
                
                // Final copies let the Runnable capture the counts.
                final int fpyc = pbc;
                final int fdlc = dlc;
                
                runOnUiThread(new Runnable()
                {
                    public final void run()
                    {
                    	try
                    	{
		                	TextView welcomeView = (TextView)findViewById(R.id.welcome);
		                    String tt = getResources().getString(R.string.amoup_tu); 
		                	// castie_pandudp gives "credited with 5 unlimited playbacks and 3
		                	// downloads"; castie_ppbp, with 3 playbacks and 0 downloads, matches
		                	// neither branch and shows only the base thank-you text.
		                	if (fpyc > 0 && fdlc > 0)
		                		tt = tt + " You've been credited with " + Integer.toString(fpyc) + " unlimited playbacks and " + Integer.toString(fdlc) + " downloads.";
		                	else if (fdlc > 0)
		                	    tt = tt + " You've been credited with " + Integer.toString(fdlc) + " downloads.";
		                	
		                    // Any exception while building or showing the message is swallowed,
		                    // leaving the credits already recorded.
		                    Utils.sendToast(hostContext, tt, Toast.LENGTH_LONG);
		                	welcomeView.setText(tt);
                    	}catch (Exception ex) {};
                    }
                  }
                );
            return;
          }
          runOnUiThread(new Runnable()
          {
            public final void run()
            {
              showErrorMsg();
            }
          });
        }
	};
	
	  IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener()
	  {
	    public final void onIabPurchaseFinished(IabResult result, Purchase purchase)
	    {
	      if (Constants.isDebug)
	        Log.d(logTag, "Purchase finished: " + result + ", purchase: " + purchase);
	      if (result.isFailure())
	      {
	        if (Constants.isDebug)
	          Log.d(logTag, "Error purchasing: " + String.valueOf(result));
	        return;
	      }
	      // Only a purchase that passes checkPurchaseRandomX sets licensed and is tracked by SKU;
	      // a rejected one continues with whatever licensed already held.
	      if (Utils.checkPurchaseRandomX(purchase))
	      {
	        if (Constants.isDebug)
	          Log.d(logTag, "Purchase successful.");
	        licensed = true;
	        if (analytics != null)
	            analytics.trackPageView("/CastieU_" + purchase.getSku());
	      }
	      verifyPayload(purchase);
	        if (Constants.isDebug)
	          Log.d(logTag, "Purchase successful.");
	      if (purchase.getSku().equals("castie_license"))
	      {
	        if (licensed)
	        {
	          try
	          {
	            // The string "isValid" is encrypted with credentials and saved under amoPaid;
	            // commit writes synchronously, and a failure is only printed while the screen
	            // still switches to the licensed state.
	            String encrypted = flipperCrypto.encrypt("isValid", credentials);
	            SharedPreferences.Editor editor  = PreferenceManager.getDefaultSharedPreferences(amoUpgrade.this.getApplicationContext()).edit();
	            editor.putString("amoPaid", encrypted);
	            editor.commit();
	          }
	          catch (Exception e)
	          {
	        	  e.printStackTrace();
	          }
	          ((TextView)findViewById(R.id.welcome)).setText(getResources().getString(R.string.amoup_tu));
	          buyButton.setEnabled(false);
	          buyButton.setText(getResources().getString(R.string.amoup_pv));
	        }
	      }
	      else if (purchase.getSku().equals("castie_pandudp") || purchase.getSku().equals("castie_ppbp") || purchase.getSku().equals("castie_pdlp"))
	      {
	          // Without a license the pack is not consumed, so no credits are granted, and
	          // Utils.revokePAND is called instead.
	          if (licensed)
	          {
	            runOnUiThread(new Runnable()
	            {
	              public final void run()
	              {
	                if (Constants.isDebug)
	                  Log.i(logTag, "rtc");
	                // Consumption is posted to the UI thread; its outcome arrives in
	                // consumeListener.
	                iabHelper.consumeAsync(purchase, consumeListener);
	              }
	            });
	          }
	          else
	        	  Utils.revokePAND();
	      }
	    }
	  };
	
    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.billing);

		hostContext = this;

        // The page view records the app version constant so opens can be told apart per version.
        analytics = new FAHelper("CastieUpgrade", amoUpgrade.this);
	        if (analytics != null)
	            analytics.trackPageView("/CastieUpgrade" + Constants.castieVer);	
		

        buyButton = (Button)findViewById(R.id.buy_button);
        buyButton.setOnClickListener(this);
        
        buyPbpButton = (Button)findViewById(R.id.buy_pbp);
        buyPbpButton.setOnClickListener(this);
        
        buyPbp1Button = (Button)findViewById(R.id.buy_pbp1);
        // The castie_ppbp button is forced visible whatever the layout says.
        buyPbp1Button.setVisibility(View.VISIBLE);
        buyPbp1Button.setOnClickListener(this);
        
        buyPbp2Button = (Button)findViewById(R.id.buy_pbp2);
        buyPbp2Button.setOnClickListener(this);
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        String idk = prefs.getString("installToken", "");
        // A missing installToken adds an empty string, so credentials is then just
        // Utils.getCredentials().
        credentials = Utils.getCredentials() + idk;
		
        // The helper is built from the concatenated Constants parts; setup completes
        // asynchronously in the listener below.
        this.iabHelper = new IabHelper(this, Constants.kp1 + Constants.kp2 + Constants.kp3 + Constants.kp4 + Constants.kp6 + Constants.kp7 + Constants.kp8);
        this.iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
        {
          public final void onIabSetupFinished(IabResult result)
          {
            if (Constants.isDebug)
                Log.d(logTag, "Setup finished.");
            // When setup fails, a popup is shown and no inventory query runs, but the buy buttons
            // stay wired to onClick.
            if (!result.isSuccess())
            {
                Log.i(logTag, "Billing not supported, please login." + result.getMessage());
                
    	        if (analytics != null)
    	            analytics.trackPageView("/CastieUpgradeNoPS" + Constants.castieVer);	
    	        
            	  runOnUiThread(new Runnable()
	      	        {
	      	      	  public final void run()
	      	      	  {
	      	        	  Utils.uniPopup("Play Store Unavailable", getResources().getString(R.string.amoup_ps), "nps", hostContext);
	      	      	  }
	      	        });
            	  
              return;
            }
            if (iabHelper == null)
              return;
	          if (Constants.isDebug)
	        	  Log.d(logTag, "Setup successful. Querying inventory.");
	          // Inventory is queried only after a successful setup with a live helper.
	          iabHelper.queryInventoryAsync(inventoryListener);
	          
          }
        });
      }
    
    // The developer payload is read but never checked; every purchase passes.
    static boolean verifyPayload(Purchase purchase)
    {
      purchase.getDeveloperPayload();
      return true;
    }
    
    /**
     * Purchase flows started with request codes 10001 to 10004 come back here; the helper gets
     * first chance, and anything it does not handle goes to the default handling.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
      if (Constants.isDebug)
        Log.d(logTag, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
      if (!iabHelper.handleActivityResult(requestCode, resultCode, data))
      {
        super.onActivityResult(requestCode, resultCode, data);
        return;
      }
      if (Constants.isDebug)
        Log.d(logTag, "onActivityResult handled by IABUtil.");
    }

    public void onDestroy()
    {
      super.onDestroy();
      try
      {
        // Any exception from dispose is ignored so shutdown always completes.
        if (iabHelper != null)
          iabHelper.dispose();
      }
      catch (Exception e)
      {
      }
    }

	@Override
	public void onClick(View v)
	{
        if (v == this.buyButton)
        {
            try
            {
                // Each button calls flagEndAsync, then launches its own SKU and request code:
                // license 10001, castie_pandudp 10002, castie_ppbp 10003, castie_pdlp 10004, all
                // with an empty payload.
                iabHelper.flagEndAsync();
                iabHelper.launchPurchaseFlow(amoUpgrade.this, "castie_license", 10001, purchaseListener, "");
                return;
            }
            catch (Exception e)
            {
              // A flow that throws while launching shows the billing error toast instead.
              showErrorMsg();
            }
        }
        else if (v == this.buyPbpButton)
        {
            try
            {
                iabHelper.flagEndAsync();
    			iabHelper.launchPurchaseFlow(amoUpgrade.this, "castie_pandudp", 10002, purchaseListener, "");
                return;
            }
            catch (Exception e)
            {
              showErrorMsg();
            }
        }
        else if (v == this.buyPbp1Button)
        {
            try
            {
                iabHelper.flagEndAsync();
    			iabHelper.launchPurchaseFlow(amoUpgrade.this, "castie_ppbp", 10003, purchaseListener, "");
                return;
            }
            catch (Exception e)
            {
              showErrorMsg();
            }
        }
        else if (v == this.buyPbp2Button)
        {
            try
            {
                iabHelper.flagEndAsync();
    			iabHelper.launchPurchaseFlow(amoUpgrade.this, "castie_pdlp", 10004, purchaseListener, "");
                return;
            }
            catch (Exception e)
            {
              showErrorMsg();
            }
        }
	}
	
    /**
     * Shared by onClick and consumeListener; the message suggests checking the device's account
     * login.
     */
    public void showErrorMsg()
    {
        Utils.sendToast(this, "There was an error with Google Billing.\nAre you logged into your Google Account?", Toast.LENGTH_LONG);
    }

}
