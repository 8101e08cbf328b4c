package amo.castie.roku;
import amo.utils.Utils;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;
import com.connectsdk.core.MediaInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.CapabilityFilter;
import com.connectsdk.discovery.DiscoveryManagerListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

public class CastieGUI extends AppCompatActivity implements MediaFragment.OnPathChangedListener, PlaylistResultFragment.OnChangedListener, AdapterView.OnItemClickListener, DiscoveryManagerListener {

    public static String TAG = "CastieGUI";
    public static int timeJump = 30;
    public static String curTitle;
    public static String curDesc;
    public static String curMime;
    public static String curImageUrl;
    public static MediaInfo lastMI = null;
    public static Boolean mayDL = false;
    public static boolean isPaid = false;
    public static boolean isPlaylist = false;
    public static String lastPathURI = "";
    public static String lastPlay = "";
    IabHelper iabHelper;
    FAHelper faHelper;
    public int dpPadding90;
    public ListView listview;
    public View footerView;
    public Button
            ffBtn,
            rwdBtn,
            play;
    public RelativeLayout
            wvRelLayout,
            playbackLayout;
    public WebView mScrape;
    public ConnectableDevice mDevice;
    public AlertDialog pairingAlertDialog;
    public AlertDialog pairingCodeDialog;

    private boolean pendingFlag = false;
    public boolean showSuccess = false;
    public long lastPSLRun = 0;
    public String pslRun = "";
    public int tBrowseMF = 0;
    int retryCount = 0;
    public int tYDown = 0;
    public int mRedirectCount = 0;
    public long cMediaP = 0;
    public boolean userRated = false;
    public boolean dontask = false;
    public boolean tabletLV = true;
    CapabilityFilter capabilityFilter = new CapabilityFilter(
            "MediaPlayer.Play.Video",
            "MediaControl.Any",
            "VolumeControl.UpDown"
    );
    public String lastToast = "";
    public SeekBar sb;
    public TextView txtCur;
    public TextView txtMax;
    public long curTime = 0;
    public boolean isTablet = false;
    public Boolean
           isPlaying = false,
           isPaused = false,
           isStopped = false;
    public boolean isImage = false;
    public boolean isPortrait = false;
    Handler posHandler = new Handler();
    Handler handler2 = new Handler();
    private Menu
            optionsMenu;
    private boolean backKeyNeeded = false;
    private int browseMark = 0;
    private int lastBrowseMark = 0;

    SharedPreferences prefs;
    public boolean isDebug = false;
    public boolean seekTrack;
    public FrameLayout fragLayout;
    public void tidyUpIfNeeded(){
        try {
            if (isDebug) {
                Log.i(TAG, "Cache cleanup...");
            }
            // The two 300000L arguments are handed to AQUtility's cache cleanup unchanged. The
            // work runs asynchronously, so this returns before the cleanup finishes.
            AQUtility.cleanCacheAsync(this, 300000L, 300000L);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onLowMemory(){
        if (isDebug) {
            Log.i(TAG, "OLM Proc");
        }
        BitmapAjaxCallback.clearCache();
        mScrape.freeMemory();
    }
    public void showToast(String text, int length) {
        // A text is skipped when it equals, or is a suffix of, the last toast shown. Repeated
        // identical messages therefore show only once until some other text is toasted. lastToast
        // is updated only after a successful send.
        if (!lastToast.endsWith(text)) {
            try {
                Utils.sendToast(CastieGUI.this, text, length);
                lastToast = text;
            } catch (Exception e) {
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (isDebug) {
            Log.i(TAG, "BS: " + backKeyNeeded);
        }
        // Check if the key event was the Back button and if there's history
        boolean canGoBack = false;
        try {
            // canGoBack is guarded separately, so a failing WebView call falls through to the
            // other Back branches instead of aborting the key handling.
            canGoBack = mScrape.canGoBack();
        } catch (Exception ignore) {
        }
        // Back is handled in three tiers. WebView history is used first, and only while the
        // WebView is showing. Next comes the media browser's directory level while backKeyNeeded
        // is set. Last comes the exit prompt. Back never reaches the default handler, so the
        // activity is never closed directly.
        if ((mScrape.getVisibility()==View.VISIBLE) && (keyCode == KeyEvent.KEYCODE_BACK) && canGoBack) {
            mScrape.stopLoading();
            if (mRedirectCount > 1) {
                if (isDebug) {
                    Log.i(TAG, "GB: " + mRedirectCount);
                }
                // Going back by the stored redirect count and then one page more skips pages that
                // only redirected, so Back does not land on a page that forwards again. The
                // counter is reset after the jump, so the next Back press starts fresh.
                mScrape.goBackOrForward(-mRedirectCount);
                mScrape.goBack();
                mRedirectCount = 0;
            } else {
                mRedirectCount = 0;
                mScrape.goBack();
            }
            // The ads are hidden only while the page being shown came from youtube.com. Every
            // other page brings them back.
            if (mScrape.getOriginalUrl() != null && mScrape.getOriginalUrl().contains("youtube.com")) {
                showHideADS(false);
            } else {
                showHideADS(true);
            }
            // Return true, indicate that we've consumed the event
            return true;
        } else if (backKeyNeeded && (keyCode == KeyEvent.KEYCODE_BACK)) {
            tBrowseMF += 1;
            // browse dir up
            MediaFragment f = (MediaFragment) getFragmentManager().findFragmentByTag("4");
            try {
                if (f != null) {
                    f.upOneLevel();
                } else {
                    if (isDebug) {
                        Log.i(TAG, "Not MF: " + getFragmentManager().getBackStackEntryCount());
                    }
                    // With no back-stack entries left, a fresh MediaFragment is put in the holder
                    // under tag "0" rather than "4". After that, the tag "4" lookup above fails on
                    // later Back presses, and backKeyNeeded is cleared so the next Back reaches
                    // the exit prompt.
                    if (getFragmentManager().getBackStackEntryCount() == 0) {
                        if (isDebug) {
                            Log.i(TAG, "Clearing BS");
                        }
                        //clean up
                        getFragmentManager().popBackStackImmediate();

                        MediaFragment mf = MediaFragment.newInstance(null);
                        FragmentTransaction ft2 = getFragmentManager().beginTransaction();
                        ft2.replace(R.id.fragmentHolder, mf, "0");
                        ft2.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        // commitAllowingStateLoss lets this run even after the state has been
                        // saved. The cost is that this transaction can be lost on restore.
                        ft2.commitAllowingStateLoss();
                        backKeyNeeded = false;
                    }
                }
            } catch (Exception ignore) {
            }
            // The page view is tracked once per five directory-up presses. For example, on the
            // 5th, 10th and 15th press the counter is reset to 0 and the view is sent.
            if (tBrowseMF % 5 == 0) {
                tBrowseMF = 0;
                try {
                    if (faHelper != null) {
                        faHelper.trackPageView("/CastieBrowseMF");
                    }
                } catch (Exception ignore) {
                }
            }
            lastBrowseMark = browseMark;
            // Return true, indicate that we've consumed the event
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            showPopup(getResources().getString(R.string.pbEC),
                    getResources().getString(R.string.pbECD), "exit");
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    public String doShare(String packageName) {
        try {
            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            String shareBody = "Your friend is sharing via Castie!\r\nGet the app here: https://play.google.com/apps/amo.castie.roku\r\n\r\n" + packageName;
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
            CastieGUI.this.startActivity(Intent.createChooser(sharingIntent, "Castie share via"));
            // The result is returned as the strings "true" or "false" rather than a boolean.
            // Callers compare text.
            return "true";
        } catch (Exception e) {
        }
        return "false";
    }
    public String doShare(File f, String mime) {
        try {
            // The authority string has to match the FileProvider declared for the app, otherwise
            // getUriForFile throws and the method returns "false".
            Uri uri = FileProvider.getUriForFile(this, "amo.castie.roku.provider", f);

            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType(mime);

            sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
            // The read grant lets the receiving app open the content URI. Without it, the shared
            // stream would not be readable.
            sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Castie Share");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, "Your friend is sharing via Castie!\r\nGet the app here: https://play.google.com/apps/amo.castie.roku\r\n\r\n" + f.getName());
            CastieGUI.this.startActivity(Intent.createChooser(sharingIntent, "Castie share via"));
            return "true";
        } catch (Exception e) {
            if (isDebug) {
                e.printStackTrace();
            }
        }
        return "false";
    }

    public boolean copyFile(File src, String dst) {
        if (isDebug) {
            Log.i(TAG, "Copying: " + dst);
        }
        FileInputStream inStream = null;
        FileOutputStream outStream = null;
        FileChannel inChannel;
        FileChannel outChannel;
        boolean val = false;
        try {
            inStream = new FileInputStream(src);
            outStream = new FileOutputStream(dst);
            inChannel = inStream.getChannel();
            outChannel = outStream.getChannel();
            // A single transferTo call copies from offset 0 for the source's full size. The result
            // is true once that call returns without an exception, even if fewer bytes were
            // written.
            inChannel.transferTo(0, inChannel.size(), outChannel);
            val = true;
            if (isDebug) {
                Log.i(TAG, "Copied: " + dst);
            }
        } catch (Exception e) {
        }
        try {
            // If either stream failed to open, the variable here is still null. The resulting
            // exception is swallowed, and when the input is null the output stream is not closed
            // by this block.
            inStream.close();
            outStream.close();
        } catch (Exception ignore) {
        }
        return val;
    }

    public void loadMediaFragment() {
        // Only the top back-stack entry is popped before the holder is replaced. The new
        // MediaFragment is tagged "4", which is the tag that onKeyDown and showHideFragment look
        // up.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStackImmediate();
        }
        MediaFragment fb = MediaFragment.newInstance(null);
        FragmentTransaction ft2 = getFragmentManager().beginTransaction();
        ft2.replace(R.id.fragmentHolder, fb, "4");
        ft2.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft2.commit();
    }
    public void showHideFragment(boolean val) {
        try {
            FragmentTransaction ft3 = getFragmentManager().beginTransaction();
            // If no fragment carries tag "4", show or hide throws. The catch below then skips the
            // visibility and menu changes as well.
            MediaFragment mf = (MediaFragment) getFragmentManager().findFragmentByTag("4");
            if (val) {
                ft3.show(mf);
                if (mScrape.getVisibility() == View.VISIBLE) {
                    mScrape.setVisibility(View.GONE);
                    wvRelLayout.setVisibility(View.GONE);
                    try {
                        // The WebView is paused and its timers are stopped while it is hidden.
                        // pauseTimers acts on all WebViews in the process, so resumeTimers must
                        // follow when it is shown again.
                        mScrape.onPause();
                        mScrape.pauseTimers();
                    } catch (Exception e) {
                        if (isDebug) {
                            e.printStackTrace();
                        }
                    }
                    showHideADS(true);
                    optionsMenu.findItem(R.id.action_frag).setVisible(false);
                    optionsMenu.findItem(R.id.action_refresh).setVisible(false);
                    optionsMenu.findItem(R.id.action_home).setVisible(false);
                    optionsMenu.findItem(R.id.action_eurl).setVisible(false);
                    getSupportActionBar().setDisplayShowTitleEnabled(true);
                }
            } else {
                ft3.hide(mf);
                mScrape.setVisibility(View.VISIBLE);
                wvRelLayout.setVisibility(View.VISIBLE);
                if (mScrape.getOriginalUrl() != null && mScrape.getOriginalUrl().contains("youtube.com")) {
                    showHideADS(false);
                }
                try {
                    mScrape.onResume();
                    mScrape.resumeTimers();
                } catch (Exception e) {
                    if (isDebug) {
                        e.printStackTrace();
                    }
                }
                optionsMenu.findItem(R.id.action_frag).setVisible(true);
                optionsMenu.findItem(R.id.action_refresh).setVisible(true);
                optionsMenu.findItem(R.id.action_home).setVisible(true);
                optionsMenu.findItem(R.id.action_eurl).setVisible(true);
                // The title is kept on tablets only, to leave room for the four browser actions on
                // smaller screens.
                if (!isTablet) {
                    getSupportActionBar().setDisplayShowTitleEnabled(false);
                }
            }
            ft3.commit();
        } catch (Exception e) {
            if (isDebug) {
                e.printStackTrace();
            }
        }
    }

    public void addFV() {
        // inflate the playback footer view
        footerView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.playback_ll, null, false);
        if (isDebug) {
            Log.i(TAG, "Added LV");
        }
    }

    public void removeFV() {
        try {
            if (isDebug) {
                Log.i(TAG, "Removed LV");
            }
        } catch (Exception e) {
            if (isDebug) {
                Log.i(TAG, e.getMessage());
            }
        }
    }

    public void setupPairing(){
        pairingAlertDialog = new AlertDialog.Builder(CastieGUI.this)
                .setTitle("Pairing with Device")
                .setMessage("Please confirm the connection on your device.")
                .setPositiveButton("OK", null)
                .setNegativeButton(getResources().getString(R.string.stCANCEL), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                })
                .create();

        final EditText codeInput = new EditText(CastieGUI.this);
        codeInput.setInputType(InputType.TYPE_CLASS_TEXT);
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        pairingCodeDialog = new AlertDialog.Builder(CastieGUI.this)
                .setTitle("Enter Pairing Code on Device")
                .setView(codeInput)
                .setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The pairing key is sent only while a device is set. With no device, OK
                        // just closes the dialog and the keyboard stays open.
                        if (mDevice != null)
                        {
                            String value = codeInput.getText().toString().trim();
                            mDevice.sendPairingKey(value);
                            try {
                                imm.hideSoftInputFromWindow(codeInput.getWindowToken(), 0);
                            }
                            catch (Exception ignore)
                            {
                                if (isDebug) {
                                    ignore.printStackTrace();
                                }
                            }
                        }
                    }
                })
                .setNegativeButton(getResources().getString(R.string.stCANCEL), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        imm.hideSoftInputFromWindow(codeInput.getWindowToken(), 0);
                    }
                })
                .create();
    }

    public void showPlaybackControls(boolean val) {
        if (isDebug) {
            Log.i(TAG, "SPB: " + val + " : " + isImage);
        }
        // For images, both pending polling runnables are cancelled first, because images have no
        // position to track.
        if (isImage) {
            try {
                handler2.removeCallbacks(pslRunnable);
                posHandler.removeCallbacks(posRunnable);
            } catch (Exception ignore) {
            }
        }
        if (val) {
            try {
                // The seek bar and time labels appear only when the device reports duration
                // support and the media is not an image.
                if ((mDevice.hasCapability("MediaControl.Duration")) && (!isImage)) {
                    txtCur.setVisibility(View.VISIBLE);
                    txtMax.setVisibility(View.VISIBLE);
                    sb.setVisibility(View.VISIBLE);
                } else {
                    txtCur.setVisibility(View.GONE);
                    txtMax.setVisibility(View.GONE);
                    sb.setVisibility(View.GONE);
                    if (isImage) {
                        play.setVisibility(View.GONE);
                    }
                }
                // Playlist content swaps the jump buttons for next and previous icons. Otherwise
                // the icons reflect timeJump.
                if (lastPathURI.contains(".m3u89") || isPlaylist) {
                    ffBtn.setBackgroundResource(R.drawable.ic_action_next);
                    rwdBtn.setBackgroundResource(R.drawable.ic_action_previous);
                } else {
                    swapTimeImages();
                }
                if (!isImage) {
                    ffBtn.setVisibility(View.VISIBLE);
                    rwdBtn.setVisibility(View.VISIBLE);
                    play.setVisibility(View.VISIBLE);
                } else if (isImage && isPlaylist) {
                    ffBtn.setVisibility(View.VISIBLE);
                    rwdBtn.setVisibility(View.VISIBLE);
                }
                // Any path containing ".m3u8" forces the max-time label visible, even when the
                // duration check above hid it.
                if (lastPathURI.contains(".m3u8")) {
                    txtMax.setVisibility(View.VISIBLE);
                }
                if (mDevice.hasCapability("VolumeControl.Set")) {
                    optionsMenu.findItem(R.id.action_volm).setVisible(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            playbackLayout.setVisibility(View.VISIBLE);

            play.setBackgroundResource(R.drawable.ic_action_pause);

            final float scale = getResources().getDisplayMetrics().density;
            // This converts 90dp to pixels, rounding to the nearest value. For example, a density
            // of 2.0 gives (int)(180 + 0.5) = 180px.
            dpPadding90 = (int) (scale * 90 + 0.5f);
            int visibility = listview.getVisibility();

            if (isTablet && getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                if (isDebug) {
                    Log.i(TAG, "Tablet SO2");
                }
                if (wvRelLayout.getVisibility() == View.VISIBLE) {
                    fragLayout.setPadding(0, 0, 0, dpPadding90 + 20);
                } else {
                    fragLayout.setPadding(0, 0, 0, dpPadding90 + 20);
                }
            } else if (isTablet && getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                if (isDebug) {
                    Log.i(TAG, "Tablet SO1");
                }
                fragLayout.setPadding(0, 0, 0, dpPadding90);
            } else if (visibility == View.VISIBLE) {
                fragLayout.setPadding(0, 0, 0, 0);
            }
            if (listview.getVisibility() == View.VISIBLE) {
                Log.i(TAG, "Hiding");
                // tYDown is set to 5000 before the list view is swapped to a compact state. Mode 0
                // is used in portrait and mode 2 on tablets when tabletLV is set.
                tYDown = 5000;
                if (isPortrait) {
                    swapVisibilityLV(0);
                } else if (isTablet && tabletLV) {
                    swapVisibilityLV(2);
                }
            }
        } else {
            try {
                // Closing the controls resets the retry count, the time labels, the seek bar and
                // the paddings. This lets the next playback start from a clean layout.
                retryCount = 0;
                playbackLayout.setVisibility(View.GONE);
                txtCur.setText("00:00:00");
                txtMax.setText("00:00:00");
                seekTrack = false;
                txtCur.setVisibility(View.VISIBLE);
                txtMax.setVisibility(View.VISIBLE);
                sb.setVisibility(View.VISIBLE);

                optionsMenu.findItem(R.id.action_volm).setVisible(false);
                sb.setProgress(0);
                listview.setPadding(0, 0, 0, 0);
                fragLayout.setPadding(0, 0, 0, 0);
            } catch (Exception ignore) {
            }
        }
    }

    public void swapTimeImages() {
        // Only 10, 30 and 60 have icons. Any other timeJump value leaves the previous images in
        // place.
        switch (timeJump) {
            case 60:
                ffBtn.setBackgroundResource(R.drawable.time_jump_right_60);
                rwdBtn.setBackgroundResource(R.drawable.time_jump_left_60);
                break;
            case 30:
                ffBtn.setBackgroundResource(R.drawable.time_jump_right_30);
                rwdBtn.setBackgroundResource(R.drawable.time_jump_left_30);
                break;
            case 10:
                ffBtn.setBackgroundResource(R.drawable.time_jump_right_10);
                rwdBtn.setBackgroundResource(R.drawable.time_jump_left_10);
                break;
        }
    }
    public void sendNewNotification() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (isDebug) {
                        Log.i(TAG, "Title: " + curTitle);
                    }
                    if (isDebug) {
                        Log.i(TAG, "Desc: " + curDesc);
                    }
                    if (isDebug) {
                        Log.i(TAG, "Mime: " + curMime);
                    }
                    if (isDebug) {
                        Log.i(TAG, "Art: " + curImageUrl);
                    }
                    if (isDebug) {
                        Log.i(TAG, "DID: " + mDevice.getId());
                    }
                    // The builder gets empty URL and mime values. It carries only the device and
                    // display metadata needed for the notification.
                    MediaInfo.Builder b = new MediaInfo.Builder("", "");
                    b.setDeviceID(mDevice.getId());
                    b.setArtUrl(curImageUrl);
                    b.setIcon(curImageUrl);
                    b.setDescription(curDesc);
                    b.setTitle(curTitle);
                    // lastMI is set only once, the first time, and later calls do not refresh it.
                    if (lastMI == null) {
                        lastMI = b.build();
                    }

                    // Images get no notification. lastMI can still be set from an image's
                    // metadata.
                    if (!isImage) {
                        CastieNotificationService.getInstance().createNotification(b.build());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
    public void showSuccessPrompt() {
        // showSuccess acts as a one-shot flag. The count is raised and the prompt is considered
        // once per successful start, and then the flag is cleared.
        if (showSuccess) {
            //increment success number
            cMediaP += 1;
            //every 5th give PM for upgrade
            if (cMediaP % 5 == 0 && !mayDL) {
                String pbThanks = getResources().getString(R.string.pbThanks);
                // The count is formatted with grouping separators for the current locale. For
                // example, 1000 becomes "1,000" before it replaces "%x".
                pbThanks = pbThanks.replace("%x", String.format("%,d", cMediaP));
                showPopup(getResources().getString(R.string.pbSupportTitle),
                        pbThanks, "upgrade");
                //every 7 til rated
            } else if (cMediaP % 7 == 0 && !(userRated && dontask)) {
                // dontask is set even when no rating popup appears, which lets the support branch
                // be reached later.
                dontask = true;
                Log.i(TAG, "UR: " + userRated);
                if (!userRated) {
                    showPopup(getResources().getString(R.string.pbHow),
                            getResources().getString(R.string.pbRateQ), "rateQ");
                }
                //every 9 ask for support if not paid
            } else if (cMediaP % 9 == 0 && !(userRated && dontask) && !isPaid) {
                showPopup(getResources().getString(R.string.pbSupportTitle),
                        getResources().getString(R.string.pbSupport), "support");
            }
            updateMediaCount();
            showSuccess = false;
        }
    }

    public void hideRating() {
        try {
            optionsMenu.findItem(R.id.action_rate).setVisible(false);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("rated", true);
            editor.commit();
            userRated = true;
        } catch (Exception ignore) {
        }
    }
    public void resetRate() {
        try {
            optionsMenu.findItem(R.id.action_rate).setVisible(true);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("rated", false);
            editor.commit();
            // The rated preference is stored as false while userRated is set to true, so the
            // in-memory flag and the stored flag disagree after this call.
            userRated = true;
        } catch (Exception ignore) {
        }
    }

    public void setupNewPlayback() {
        //trigger new PSL and Device button change
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isDebug) {
                    Log.i(TAG, "SNPlay");
                }
                // Images are counted here because the success prompt path does not run for them.
                if (isImage) {
                    cMediaP += 1;
                    updateMediaCount();
                }
                isPlaying = true;
                isPaused = false;
                isStopped = false;
                try {
                    lastPlay = mDevice.getFriendlyName();
                } catch (Exception ignore) {
                }
                if (!isImage) {
                    // Position polling starts 6 seconds after playback begins. The playback-state
                    // check starts after 250ms.
                    posHandler.postDelayed(posRunnable, 6000);
                }
                pslRun = "SNPB";
                if (!isImage) {
                    handler2.postDelayed(pslRunnable, 250);
                }
                // curMime must be set before this runs, otherwise contains throws inside the UI
                // runnable.
                if (!curMime.contains("image/")) {
                    showPlaybackControls(true);
                    sendNewNotification();
                    curTime = 0;
                    runMediaInfoTimer();
                }
            }
        });
    }

    public void checkPSL() {
        if (!isPlaying && !isPaused) {
            pslRun = "cPSL";
            // A new check is scheduled only when more than 10 seconds have passed since
            // lastPSLRun, and only while nothing is playing or paused.
            if (System.currentTimeMillis() - lastPSLRun > 10000) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handler2.postDelayed(pslRunnable, 1000); //check again after 1 second
                    }
                });
            }
        }
    }
}
