/*
 * Shows an info screen. onCreate reads usage counters from the default shared preferences and
 * joins them with the app version and device name into one text block. It then wires four buttons
 * that hand off to other activities or to CastieGUI. The support button builds an email whose body
 * reuses the lastPlayed, systemInfo and deviceName fields filled earlier in onCreate. The FAHelper
 * analytics object is created last in onCreate, records a page view, and is released in onDestroy.
 */
package amo.castie.roku;

import amo.utils.Utils;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class About extends Activity {

	Button  tweetButton, supportButton, faqButton, tellFriendButton;
	TextView versionText;
    FAHelper analytics;
    /**
     * All five strings start empty, so a failed package lookup leaves versionName and
     * deviceAndVersion as empty text rather than null.
     */
    String deviceName = "", versionName = "", deviceAndVersion = "", lastPlayed ="", systemInfo ="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView below; Android rejects a feature
        // request once content has been added.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Missing keys fall back to 0 or empty text, so a fresh install shows zero counts and
        // sends an empty last-played line.
        long timesPlayed =prefs.getLong("castiePlayed", 0);
        long adsBlocked = prefs.getLong("adsBlocked", 0);
        int downloads = prefs.getInt("downloads", 0);
        lastPlayed = prefs.getString("lastPlay","");

        systemInfo = "Android: " + Build.VERSION.RELEASE + " - ";
        // Produces "Android: <release> - v: <API level>" followed by CRLF, which is later placed
        // in the support email body.
        systemInfo += "v: " + Build.VERSION.SDK_INT + "\r\n";

		setContentView(R.layout.about_dialog);

        deviceName = Utils.getDeviceName();
        try{
            // On NameNotFoundException the trace is printed and the version line shows blank.
            versionName =  getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            deviceAndVersion = deviceName+" "+versionName;
        }catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        versionText = (TextView) findViewById(R.id.version);

        String aboutStr = "\t\tVersion: " + versionName + "\r\n";
        aboutStr += "\t\tDevice: " + deviceName + "\r\n";
        // "%,d" inserts locale grouping separators, e.g. 1234567 prints as 1,234,567 in an English
        // locale.
        aboutStr += "\r\n\t\tAd's Blocked: " +  String.format("%,d",adsBlocked) + "\r\n";
        aboutStr += "\t\tMedia Played: " +  String.format("%,d",timesPlayed) + "\r\n";
        aboutStr += "\t\tDownloads: " + String.format("%,d",downloads);

        versionText.setText(aboutStr);


        supportButton = (Button) findViewById(R.id.supportlink_btn);
        supportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{

                    // When Utils.checkIsValid returns true, the subject carries
                    // Constants.castieVer with "f-a" replaced by "p"; otherwise the constant is
                    // used as is.
                    boolean canbePro = Utils.checkIsValid();
                    String castie3gid = "";
                    // analytics is assigned at the end of onCreate; if it is still null here, the
                    // ID line is sent empty.
                    if(analytics!=null){
                        castie3gid  = FAHelper.getFBInstanceID();
                    }

                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@app-support.example"});
                    String subjet = "Castie "+versionName+" ";
                    if(canbePro){
                        subjet += Constants.castieVer.replace("f-a","p");
                    }else{
                        subjet += Constants.castieVer;
                    }
                    i.putExtra(Intent.EXTRA_SUBJECT, subjet);
                    i.setType("plain/text");
                    i.putExtra(Intent.EXTRA_TEXT, "\r\nWhat may we help you with?:\r\n\r\n\r\n\r\n" +
                            "Needed by the Castie Support Team->\r\n" +
                                    "Castie on: "+lastPlayed+"\r\n" +
                                    systemInfo +
                                    "Device:  "+deviceName+"\r\n"+
                                    "ID: "+castie3gid+"\r\n"
                    );
                    // Any failure, such as no app able to handle the send intent, is caught and
                    // ignored, so the click then does nothing visible.
                    startActivity(i);
                }catch(Exception e){
                }
            }
        });

		faqButton = (Button) findViewById(R.id.faqlink_btn);
		faqButton.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
                String url ="http://app-support.example/help/support.html?e="+Constants.castieVer;
				try{
                    // finish runs only if loadWebUrl returns normally; if it throws, the exception
                    // is swallowed and this screen stays open.
                    CastieGUI.loadWebUrl(url);
					finish();
				}catch(Exception e){	}
			}
		});

		tellFriendButton = (Button) findViewById(R.id.tellafriend_btn);
		tellFriendButton.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {

				try{
					Intent i = new Intent(Intent.ACTION_SEND);
					i.putExtra(Intent.EXTRA_SUBJECT, "Castie");
					i.setType("text/plain");
					i.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.tell_body));
					startActivity(i);
                }catch(Exception e){}
			}
		});

		tweetButton = (Button) findViewById(R.id.tweet_btn);
		tweetButton.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {

				try{

                    Uri webpage = Uri.parse("https://twitter.com/intent/tweet?text=%40ExampleMediaApp%20Ultimate%20Free%20https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Damo.castie.app%20%23android%20%23smarttv%20%23dlna%20%23media%20%23movies%20%23cast%20%23videos%20%23tvcast%20%23torrents");
                    // The link is already percent-encoded, so Uri.parse takes it unchanged, and
                    // whichever app handles ACTION_VIEW for it opens it.
                    Intent webIntent = new Intent(Intent.ACTION_VIEW, webpage);
                    startActivity(webIntent);

                }catch(Exception e){	}
			}
		});

        analytics = new FAHelper("CastieAbout",this);
        if(analytics!=null){
            analytics.trackPageView("/CastieAbout"+ Constants.castieVer);
        }
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Releases the helper created in onCreate; the null check covers an onCreate that threw
		// before that assignment.
		if(analytics!=null){
			analytics.destroy();
		}
	}

}
