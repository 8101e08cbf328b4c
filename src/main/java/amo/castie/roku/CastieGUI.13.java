package amo.castie.roku;

import amo.utils.BookmarkUtil;
import amo.utils.PlaylistItem;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import com.androidquery.AQuery;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceListener;
import com.connectsdk.discovery.CapabilityFilter;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class CastieGUI extends AppCompatActivity
        implements
        MediaFragment.OnPathChangedListener,
        PlaylistResultFragment.OnChangedListener,
        AdapterView.OnItemClickListener,
        DiscoveryManagerListener {

    public static String TAG = "CastieGUI";
    /** Image and title of the last search result */
    public static String curImageUrl;
    public static String curTitle;
    public static boolean isPaid = false;
    public static boolean showPU = false;

    private static boolean busy = false;
    /** Has user rated? */
    public boolean userRated = false;
    /** Main webpage */
    public WebView mScrape;
    /** Toast msg last shown */
    public String lastToast = "";
    protected AQuery aq2;
    public TextView deviceselect;
    TransparentPanel transparentPanel;
    /** Animation used when showing the info panel */
    private Animation infoAnimation;
    private TextView infoTitle;
    private TextView descLabel;
    public ArrayList<HashMap<String, String>> LIST;
    IabHelper iabHelper;
    public DeviceAdapter adapter;
    FAHelper faHelper;
    public ConnectableDevice mDevice;
    public AlertDialog pairingAlertDialog;
    public AlertDialog pairingCodeDialog;
    private ArrayAdapter<DeviceDisplay> deviceDisplayAdapter;
    private boolean stateFlag = false;
    public String wvTitle = "";
    public String wvDesc = "";
    public String wvArtUrl = "";
    CapabilityFilter capabilityFilter = new CapabilityFilter("MediaPlayer.Play.Video", "MediaControl.Any", "VolumeControl.UpDown");
    public String curAWUrl = "";
    public String curWVURL = "";
    public String curDevice = "";
    public String lastDID = "";
    public boolean isTablet = false;
    public Boolean autoRestart = Boolean.TRUE;
    Handler handler2 = new Handler();
    private int counter = 0;
    public boolean isDebug = false;

    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        // While the browser view is hidden, no context action runs and the menu is not consumed.
        if (mScrape.getVisibility()==View.GONE)
            return false;
        if (isDebug) Log.i(TAG,"OCIS: "+aItem.getItemId());
        // Items are matched by title text, not id, so each title must stay different from the
        // others in the current locale. More than one block could run if two titles were ever
        // equal.
        if (aItem.getTitle().equals(getResources().getString(R.string.media_options_add))) {
            //adds item to PlayList
            addToPlaylist();
        }

        if (aItem.getTitle().equals(getResources().getString(R.string.media_options_play))) {
            //plays PlayList
            startPlaylist(0);
        }
        if (aItem.getTitle().equals(getResources().getString(R.string.media_options_moreinfo))) {
            if (isDebug) Log.i(TAG,"PopShowWV");
            showPU = false;
            ((ImageView) findViewById(R.id.rating_iv)).setVisibility(View.GONE);
            TextView runtimeTxt = (TextView) findViewById(R.id.runtimeLbl);
            TextView runtime = (TextView) findViewById(R.id.runtime);
            runtimeTxt.setVisibility(View.GONE);
            runtime.setVisibility(View.GONE);

            transparentPanel.setVisibility(View.VISIBLE);
            transparentPanel.startAnimation(infoAnimation);

            infoTitle.setText(wvTitle);
            descLabel.setText(wvDesc);

            //Keep the image from the search result when the titles match
            if (ytTitle.equals(curTitle))
                aq2.id(R.id.imgInfo).progress(R.id.pbar).image(curImageUrl
                        ,true
                        ,true
                        ,128
                        ,R.drawable.placeholder_result
                        ,null
                        ,AQuery.FADE_IN
                        ,0
                );
            else
                aq2.id(R.id.imgInfo).progress(R.id.pbar).image(wvArtUrl
                        ,true
                        ,true
                        ,128
                        ,R.drawable.placeholder_result
                        ,null
                        ,AQuery.FADE_IN
                        ,0
                );
        }
        if (aItem.getTitle().equals(getResources().getString(R.string.media_options_sub))) {
            MediaObject object = new MediaObject(curWVURL, false, false, false, 7);
            object.setCoverLocation(curAWUrl);
            object.setDesc(wvDesc);
            object.setTitle(wvTitle);
            OnSubtitleSearch(object);
        }
        if (aItem.getTitle().equals(getResources().getString(R.string.media_options_download))) {
            if (mayDL) {
                //YouTube URLs are not downloaded
                if ((curWVURL.contains("googlevideo.com")) || (curWVURL.contains("youtube.com")))
                    showPopup(getResources().getString(R.string.pbYTNA), getResources().getString(R.string.pbYTNAD), "");
                else
                    runDownloadTask(curWVURL, wvTitle);
            } else
                showPopup(getResources().getString(R.string.pbPremium), getResources().getString(R.string.pbDownload), "upgrade");
        }

        if (aItem.getTitle().toString().equals(getResources().getString(R.string.media_options_bookmark_url))
                || aItem.getTitle().toString().equals(getResources().getString(R.string.media_options_bookmark_media))) {
            String pageTitle = mScrape.getTitle();
            if (null == pageTitle) pageTitle = "";
            if (null == wvTitle) wvTitle = "";
            // Title fallback order is the existing wvTitle, then the page title without quotes,
            // then the host of curWVURL or the current page URL, then "Unknown" when the URL
            // cannot be parsed.
            if (wvTitle.equals("") && !pageTitle.equals(""))
                wvTitle = pageTitle.replace("\"", "");
            else if (wvTitle.equals("") && pageTitle.equals(""))
                try {
                    if (!curWVURL.equals(""))
                        wvTitle = new URL(curWVURL).getHost();
                    else
                        wvTitle = new URL(mScrape.getUrl()).getHost();
                } catch (Exception ex) {
                    wvTitle = "Unknown";
                }
            //Strip quotes from the title
            try {
                wvTitle = wvTitle.replace("\"", "");
            } catch (Exception ex) {
                wvTitle = "Unknown";
            }

            boolean bMarked = false;
            int showTrialWarning = 0;
            // The URL bookmark stores the browser page address; the media bookmark stores the
            // found video URL. In both cases only paid users get the bookmark saved.
            if (aItem.getTitle().toString().equals(getResources().getString(R.string.media_options_bookmark_url))) {
                CastieBookmark bm = new CastieBookmark(wvTitle, mScrape.getUrl(), curAWUrl, new Date().toLocaleString());
                //if trial version, tell user that bookmarks only supported in full version
                if (!isPaid) {
                    showTrialWarning = 1;
                } else
                    bMarked = BookmarkUtil.addBookMark(bm);

            } else {
                CastieBookmark bm = new CastieBookmark(wvTitle, curWVURL, curAWUrl, new Date().toLocaleString());
                //if trial version, tell user that bookmarks only supported in full version
                if (!isPaid) {
                    showTrialWarning = 1;
                } else
                    bMarked = BookmarkUtil.addBookMark(bm);
            }
            // Clearing lastToast lets the following toast show even if it matches the last one.
            lastToast = "";
            if (bMarked)
                showToast(getResources().getString(R.string.stBA), Toast.LENGTH_SHORT);
            else {
                // bMarked false with no trial warning means a paid user's add failed; otherwise
                // the upgrade popup is shown.
                if (showTrialWarning == 0)
                    showToast(getResources().getString(R.string.stBE), Toast.LENGTH_SHORT);
                else if (showTrialWarning != 0)
                    showPopup(getResources().getString(R.string.pbPremium), getResources().getString(R.string.pbBookmark), "upgrade");
            }
        }
        if (aItem.getTitle().equals(getResources().getString(R.string.stGF)))
            try {
                mScrape.goForward();
            } catch (Exception ex) {
            }
        return true;
    }

    /** Add a media item to the playlist */
    public void addToPlaylist(MediaObject rItem) {
        //Reset so the next toast is shown
        lastToast = "";
        //Check that item not already in list.  If it already is, toast and return;
        boolean contains = inPlaylist(rItem.getItemURL());
        if (contains) {
            showToast(getResources().getString(R.string.stPLAA), Toast.LENGTH_SHORT);
            return;
        }
        // The item URL is passed as both the item and the playlist URL, so inPlaylist matches it
        // either way.
        PlaylistItem pli = new PlaylistItem(rItem.getTitle(), rItem.getDesc(), rItem.getItemURL(), rItem.getItemURL(), rItem.isCoverLocation(), "");
        playList.add(pli);
        showToast(getResources().getString(R.string.stPLIA), Toast.LENGTH_SHORT);
    }

    /** Add the current web video to the playlist - Called from Context Menu */
    public void addToPlaylist() {
        String t;
        //Reset so the next toast is shown
        lastToast = "";
        // Without a detected video nothing is added and the user gets a toast.
        if (wvVideoFound) {
            //Check that item not already in list.  If it already is, toast and return;
            boolean contains = false;
            contains = inPlaylist(curWVURL);

            if (contains) {
                showToast(getResources().getString(R.string.stPLAA), Toast.LENGTH_SHORT);
                return;
            }
        } else {
            showToast(getResources().getString(R.string.stNTA), Toast.LENGTH_SHORT);
            return;
        }
        // t takes curWVURL inside the argument list, so the same URL is used for both URL fields.
        PlaylistItem pli = new PlaylistItem(wvTitle, wvDesc, t = curWVURL, t, wvArtUrl, "");
        playList.add(pli);
        showToast(getResources().getString(R.string.stPLIA), Toast.LENGTH_SHORT);
    }

    /** Searches playList for matching entry by URL to avoid duplicate adds. */
    public boolean inPlaylist(String rItem) {
        for (PlaylistItem pli : playList)
            if ((pli.getItemUrl().equals(rItem))
                    || (pli.getPlaylistUrl().equals(rItem)))
                return true;
        return false;
    }

    /** Return size of the current playlist, or -1 if there is none. */
    public static int getPlaylistSize() {
        // playList is created on declaration, so -1 only happens if something later sets it to
        // null.
        if (null == playList) return -1;
        else return playList.size();
    }

    public boolean isReloading = false;
    public boolean safeReload = false;
    /** Playlist list */
    public static List<PlaylistItem> playList = new ArrayList<PlaylistItem>();
    /** Used to determine if the browser should show the Download options */
    public boolean wvVideoFound = false;
    static public Boolean mayDL = false;
    public boolean procOnce = false;
    public String ytTitle = "";
    public MediaControl.PlayStateListener psl = new MediaControl.PlayStateListener() {
        @Override
        public void onSuccess(MediaControl.PlayStateStatus status) {
        }

        @Override
        public void onError(ServiceCommandError error) {
        }
    };
    public ServiceSubscription<MediaControl.PlayStateListener> ssPSL;

    /**
     * Add options
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.optionsMenu = menu;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        try {
            optionsMenu.findItem(R.id.action_frag).setVisible(false);
            optionsMenu.findItem(R.id.action_volm).setVisible(false);
            optionsMenu.findItem(R.id.action_refresh).setVisible(false);
            optionsMenu.findItem(R.id.action_home).setVisible(false);
            optionsMenu.findItem(R.id.action_eurl).setVisible(false);
            // The rate item is hidden only once the user has rated. Any missing item throws and
            // skips the hiding of the items after it.
            if (userRated)
            optionsMenu.findItem(R.id.action_rate).setVisible(false);

        } catch (Exception ignored) {
            ignored.printStackTrace();
        }

        return true;
    }
    private Menu optionsMenu;

    /**
     * Event Handler for when user selects an option from menu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem aItem) {
        if (isDebug) Log.i(TAG, "ItemS: "+aItem.getItemId());
        try {
            // Ids 1, 2, 4 and 6 are compared as plain numbers, not R.id constants, so they only
            // match menu items added with those exact ids.
            if ((aItem.getItemId() == 1) || (aItem.getItemId() == 6))
                startActivity(new Intent(this, SambaWizard.class));

            if (aItem.getItemId() == 2) {
                startActivity(new Intent(this, SambaConfig.class));
            }
            if (aItem.getItemId() == 4)
                startActivity(new Intent(this, Help.class));

            if (aItem.getItemId() == R.id.action_bm) {
                startActivity(new Intent(this, CastieBookmarks.class));
            }

            if (aItem.getItemId() == R.id.action_dl)
                startActivity(new Intent(this, file_activity.class));
            if (aItem.getItemId() == R.id.action_frag)
                showHideFragment(true);
            if (aItem.getItemId() == R.id.action_refresh) {
                // procOnce is reset and the reload flags are set before loading starts, so code
                // that checks them sees the reload from the first load event.
                procOnce = false;
                mScrape.stopLoading();
                isReloading = true;
                safeReload = true;
                String rurl = mScrape.getUrl();
                // Pages under /castie/ are not reloaded as is; they are loaded again with a fresh
                // generateCQS() query string, picked by whether the URL names main, support or
                // neither. Any other page is simply reloaded.
                if (rurl.contains("/castie/")) {
                    try {
                        if (mScrape.canGoBack()) mScrape.goBackOrForward(-1);
                    } catch (Exception ignored) {
                    }
                    if (rurl.contains("main"))
                        doLoadUrl(getWebHome());
                    else if (rurl.contains("support"))
                        doLoadUrl("http://app-home.example/castie/support.html" + generateCQS());
                    else
                        doLoadUrl("http://app-home.example/castie/featured.html" + generateCQS());
                } else
                    mScrape.reload();
            }
            if (aItem.getItemId() != R.id.action_cq) {
                if (aItem.getItemId() == R.id.action_rate) {
                    showPopup(getResources().getString(R.string.pbHow), getResources().getString(R.string.pbRateQ), "rateQ");
                }
                if (aItem.getItemId() == R.id.action_faq) {
                    try {
                        OnPathChanged("BrowserSupport");
                    } catch (Exception ex) {
                    }
                }
                if (aItem.getItemId() == R.id.action_eurl)
                    showInput("Web-Browser Url", "", "WB");

                if (aItem.getItemId() == R.id.action_volm) {
                    showDeviceOptions();
                }
                if (aItem.getItemId() == R.id.action_rescan) {
                    rescanDM();
                }
                if (aItem.getItemId() == R.id.action_home) {
                    try {
                        //Go back to the first page of the history
                        boolean canMBack = true;
                        int jj = -1;
                        // Steps jj back one page at a time until canGoBackOrForward fails, then
                        // undoes the last step, so jj ends at the oldest entry. With three pages
                        // behind the current one, -1, -2 and -3 succeed, -4 fails, and
                        // goBackOrForward(-3) is called.
                        while (canMBack) {
                            if (mScrape.canGoBackOrForward(jj))
                                jj--;
                            else {
                                jj++;
                                mScrape.goBackOrForward(jj);
                                canMBack = false;
                            }
                        }
                        // History is cleared only after moving to the first entry, then the page
                        // is blanked and the home page is loaded, so the home page becomes the
                        // only history entry.
                        mScrape.stopLoading();
                        mScrape.clearHistory();
                    } catch (Exception ex) {
                    }
                    try {
                        //Clear the page contents
                        mScrape.loadUrl("javascript:document.open();document.close();");
                    } catch (Exception ignored) {
                    }
                    doLoadUrl(getWebHome());
                }
                if (aItem.getItemId() == R.id.action_settings) {
                    // User chose the "Settings" item, show the app settings UI...
                    startActivity(new Intent(this, EditSettings.class));
                }
            }

            // On phones action_cq is consumed here so nothing else handles it; on tablets it falls
            // through to the final return of false.
            if (!isTablet && aItem.getItemId() == R.id.action_cq)
                return true;
        } catch (Exception ex) {
            if (isDebug) ex.printStackTrace();
        }
        // Every branch, including a caught exception, ends here with false, so the caller's normal
        // menu handling still runs; only action_cq on a non-tablet returns true above.
        return false;
    }

    /**
     * Event Handler for when screen orientation (or configuration) changes
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        View view = findViewById(android.R.id.content).getRootView();
        String wdith = Integer.toString(newConfig.screenWidthDp);
        if (isTablet) {
            if (isDebug) Log.i(TAG,"ITNC "+wdith+"dp");
        } else if (isDebug) Log.i(TAG,"ITNCIP "+wdith+"dp");

        if (isDebug) Log.i(TAG,"Screen mode: " + getScreenOrientation());
        // Only screens that are not extra large change layout on rotation; tablets keep their
        // layout.
        if (!isXLargeScreen(getApplicationContext())) {
            //phones only
            if (isDebug) Log.i(TAG,"setting phone");
            doUIConfigChange(newConfig.screenWidthDp);
        }
    }

    public void setupDeviceListeners() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Requests the current volume from the connected device
     */
    public void setupVolumeListener() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The volume is only requested when the device reports VolumeControl.Set; the
                    // result goes to volGL.
                    if (mDevice.hasCapability("VolumeControl.Set"))
                        mDevice.getVolumeControl().getVolume(volGL);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Event Handler for when device endpoint is disconnected from application
     */
    public void connectEnded(ConnectableDevice device) {
        try {
            // If either pairing dialog is null, the exception skips the steps after it, including
            // listener removal. resetDeviceDisplay still runs after the catch.
            if (pairingAlertDialog.isShowing()) pairingAlertDialog.dismiss();
            if (pairingCodeDialog.isShowing()) pairingCodeDialog.dismiss();
            if (mDevice != null) {
                mDevice.removeListener(deviceListener);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        resetDeviceDisplay();
    }

    /**
     * Event Handler for when device connection fails
     */
    public void connectFailed(ConnectableDevice device) {
        try {
            if (isDebug) Log.i(TAG,"CFailed: " + device.getFriendlyName());
            // A failed connect tears down the device fully: disconnect, deselect and remove
            // listeners.
            if (mDevice != null)
                tdmDevice(true, true, true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        resetDeviceDisplay();
    }

    /**
     * Tear down the specified device
     */
    public void tdmDevice(final boolean bDisconnect, final boolean bDeselectDevice, final boolean bRemoveListeners) {
        try {
            // With no device selected nothing is torn down, even when only the listener cleanup
            // was asked for.
            if (mDevice == null) return;
            if (bDisconnect) {
                try {
                    // DLNA subscriptions are dropped and every listener is removed before
                    // disconnect, so no callbacks reach this activity while the connection closes.
                    // A failure here is logged and disconnect still runs.
                    for (DeviceService service : mDevice.getServices())
                        if (service.getServiceDescription().getServiceID().equals("DLNA"))
                            service.unsubscribe(null);
                    for (ConnectableDeviceListener cdl : mDevice.getListeners())
                        mDevice.removeListener(cdl);
                } catch (Exception ex) {
                    if (ex.getMessage() != null)
                        Log.i(TAG, "TD Err: " + ex.getMessage());
                }
                mDevice.disconnect();    //Disconnect from device
            }
            // The device is cleared after disconnect, because disconnect needs the reference.
            if (bDeselectDevice)
                mDevice = null;           //Clear mDevice
            if (bRemoveListeners && (ssPSL != null))
                ssPSL.removeListener(psl);   //Remove listeners
        } catch (Exception ex) {
        }
    }


    /******************************************************************************************************************************************
     *                                                                                                                                         *
     *                                         User Interface - Help + Results                                                                 *
     *                                                                                                                                         *
     ******************************************************************************************************************************************/

    /**
     * Resets UI elements
     */
    public void resetDeviceDisplay() {
        // ensure UI updates occur on the main thread
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showDeviceHelp();
                curDevice = "";
                String t = getResources().getString(R.string.selectdevice);
                if (isTablet)
                    t = getResources().getString(R.string.selectdevicet);
                deviceselect.setText(t);
            }
        });
    }

    /**
     * Displays the device help item when there are no devices found
     */
    public void showDeviceHelp() {
        // Does nothing if the help row is already there or the adapter holds any device, so there
        // is at most one help row and it never sits beside a real device.
        DeviceDisplay fd = findDeviceBy("helpid", 2);
        if (fd != null) return;   //already there
        try {
            if (deviceDisplayAdapter.getCount() > 0) return; //already a device

            DeviceDisplay d = new DeviceDisplay("No devices detected yet.", "helpid");
            d.id = "helpid";
            deviceDisplayAdapter.add(d);

            HashMap<String, String> map = new HashMap<String, String>();
            // Uses the same "title:::id" format as real devices so the list code can parse it; the
            // id "helpid" is how findDeviceBy and remDeviceHelp find it again.
            map.put("title", "No devices detected yet." + ":::" + "helpid");
            map.put("icon", "9");
            LIST.add(map);
            adapter.notifyDataSetChanged();
        } catch (Exception ex) {
            if (isDebug) ex.printStackTrace();
        }
    }

    /**
     * Removes the "no device" item when a device is discovered
     */
    public void remDeviceHelp() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on the UI thread because discovery callbacks call this from other
                    // threads, and both adapters must only be changed on the main thread.
                    DeviceDisplay helpId = findDeviceBy("helpid", 2);
                    if (helpId == null) return;
                    deviceDisplayAdapter.remove(helpId);
                    removeFromLIST(helpId);
                    adapter.notifyDataSetChanged();
                } catch (Exception ex) {
                    if (isDebug) ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Event Handler for when a device is discovered
     */
    @Override
    public void onDeviceAdded(DiscoveryManager discoveryManager, final ConnectableDevice connectableDevice) {
        if (isDebug) Log.i(TAG,connectableDevice.getFriendlyName() + " added..." + connectableDevice.getId());
        Boolean dialOnly = false;
        Boolean real = false;
        // A device is treated as DIAL only when every service it has is named DIAL; any other
        // service marks it as real. A device with no services stays false for both and is not DIAL
        // only.
        for (DeviceService svc : connectableDevice.getServices()) {
            if (svc.getServiceName().equals("DIAL"))
                dialOnly = true;
            else
                real = true;
        }
        //A device with any service besides DIAL is not DIAL only
        if (real)
            dialOnly = false;

        if ((isDebug) && (dialOnly)) Log.i(TAG,connectableDevice.getFriendlyName() + " Dial Only...");
        // Copied into a final variable because the Runnable below reads it later on the UI thread.
        final Boolean bDoNotConsiderConnecting = dialOnly;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DeviceDisplay d = new DeviceDisplay(connectableDevice);
                String title = d.device.getFriendlyName();
                String type = d.device.getConnectedServiceNames();
                String make = d.device.getModelName();
                String model = make + " " + type;
                String id = d.device.getId();
                HashMap<String, String> map = new HashMap<String, String>();
                String theInt = getListIcon(title, model);
                // The adapter entry and the LIST row are added together so the two lists keep the
                // same order and count.
                deviceDisplayAdapter.add(d);
                // Each LIST title holds the display name and the device id joined by ":::".
                // removeFromLIST and updateLISTIcon are given the DeviceDisplay and find the row
                // that way.
                map.put("title", title + ":::" + d.id);
                map.put("icon", theInt);
                LIST.add(map);
                adapter.notifyDataSetChanged();
                Log.i(TAG, "LDID: " + lastDID);
                // Reconnects only when auto restart is on, the id matches the last device id, and
                // the device is not DIAL only. The 500 ms delay lets the list update and help-item
                // removal run before reconnecting.
                if ((autoRestart) && (lastDID.equals(id)) && (! bDoNotConsiderConnecting))
                    handler2.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            doReconnect(connectableDevice);
                        }
                    }, 500);
                // Called last, after the real device is in the adapter, so the "no devices" row is
                // removed only once something replaces it.
                remDeviceHelp();
            }
        });
    }

    /**
     * Event Handler for when a device is updated
     */
    @Override
    public void onDeviceUpdated(DiscoveryManager discoveryManager, final ConnectableDevice connectableDevice) {
        if (isDebug) Log.i(TAG,connectableDevice.getFriendlyName() + " updated...");
        Boolean dialOnly = false;
        Boolean other = false;
        for (DeviceService svc : connectableDevice.getServices()) {
            if (svc.getServiceName().equals("DIAL"))
                dialOnly = true;
            else
                other = true;
        }
        //A device with any service besides DIAL is not DIAL only
        if (other)
            dialOnly = false;
        final Boolean bDoNotConsiderConnecting = dialOnly;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DeviceDisplay d = new DeviceDisplay(connectableDevice);
                String id = d.device.getId();
                updateLISTIcon(d);
                // Unlike onDeviceAdded, the reconnect runs at once with no delay, so every update
                // of the last device can start a reconnect.
                if ((autoRestart) && (lastDID.equals(id)) && (! bDoNotConsiderConnecting))
                    doReconnect(connectableDevice);
                return;
            }
        });


    }

}
