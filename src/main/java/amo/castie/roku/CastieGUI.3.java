package amo.castie.roku;

import amo.utils.Utils;
import amo.utils.VideoWV;
import amo.utils.flipperCrypto;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.WebView;
import android.widget.AdapterView;
import androidx.appcompat.app.AppCompatActivity;
import com.connectsdk.discovery.CapabilityFilter;
import com.connectsdk.discovery.DiscoveryManagerListener;
import java.util.ArrayList;
import java.util.List;

public class CastieGUI extends AppCompatActivity implements MediaFragment.OnPathChangedListener,
        PlaylistResultFragment.OnChangedListener, AdapterView.OnItemClickListener, DiscoveryManagerListener {
    public static String TAG = "CastieGUI";
    public static boolean isPaid = false;
    private static boolean busy = false;
    IabHelper iabHelper;
    public WebView mScrape;
    private boolean pendingFlag = false;
    int retryCount = 0;
    public String creds = "";
    FAHelper faHelper;
    List<VideoWV> videoViews = new ArrayList<>();
    CapabilityFilter capabilityFilter = new CapabilityFilter("MediaPlayer.Play.Video", "MediaControl.Any", "VolumeControl.UpDown");
    private int stepCount = 0;
    public boolean isDebug = false;
    IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(final IabResult result, final Inventory inventory) {
            // A failed or empty query returns early, so mPP, mPPU and isPaid keep their previous
            // values.
            if (result == null || inventory == null || result.isFailure()) {
                return;
            }
            // The helper may already be gone by the time this callback runs; nothing below is safe
            // to call without it.
            if (CastieGUI.this.iabHelper == null) {
                return;
            }
            // Holds isPaid as it was before this query; it is compared at the end to decide
            // whether the UI must reload.
            boolean mStateChanged = CastieGUI.isPaid;
            Purchase pSM = inventory.getPurchase("castie_license");
            Purchase pFD = inventory.getPurchase("castie_pandudp");
            Purchase pPD = inventory.getPurchase("castie_pdlp");
            Purchase pPM = inventory.getPurchase("castie_ppbp");
            // A missing license or any purchase state other than 0 clears mPP without checking
            // validity.
            if (pSM == null || pSM.getPurchaseState() != 0) {
                CastieGUI.this.mPP = false;
            } else {
                CastieGUI castieGUI = CastieGUI.this;
                boolean z = false;
                if (pSM != null && Utils.isValidPurchase(pSM)) {
                    z = true;
                }
                castieGUI.mPP = z;
            }
            // mPPU is only recomputed when at least one of the three other products is in the
            // inventory; otherwise it keeps its earlier value.
            if (!(pFD == null && pPD == null && pPM == null)) {
                // One present purchase with a non-zero state is enough to force mPPU false, even
                // if another is valid.
                if ((pFD != null && pFD.getPurchaseState() != 0) || ((pPM != null && pPM.getPurchaseState() != 0) || (pPD != null && pPD.getPurchaseState() != 0))) {
                    CastieGUI.this.mPPU = false;
                } else {
                    boolean z2 = (pFD != null && Utils.isValidPurchase(pFD)) || (pPM != null && Utils.isValidPurchase(pPM));
                    CastieGUI castieGUI2 = CastieGUI.this;
                    if (!z2) {
                        z2 = pPD != null && Utils.isValidPurchase(pPD);
                    }
                    castieGUI2.mPPU = z2;
                }
            }
            if (isDebug)
                Log.d(TAG, "X " + (CastieGUI.this.mPP ? "Y" : "Z"));

            if (isDebug)
                Log.d(TAG, "X " + (CastieGUI.this.mPPU ? "Y" : "None"));


            final SharedPreferences amoPaid = PreferenceManager.getDefaultSharedPreferences(CastieGUI.this.getBaseContext());
            // "Invalid" is both the default and the cleared marker, so a missing key and a revoked
            // one are treated alike.
            String sPaidAMZ = amoPaid.getString("amoPaid", "Invalid");
            // isPaid is only changed when the license purchase exists; without it the stored flag
            // and isPaid stay untouched.
            if (pSM != null) {
                if (!CastieGUI.this.mPP) {
                    CastieGUI.isPaid = false;
                    try {
                        if (!sPaidAMZ.equals("Invalid")) {
                            SharedPreferences.Editor Ed = amoPaid.edit();
                            Ed.putString("amoPaid", "Invalid");
                            Ed.commit();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        CastieGUI.isPaid = false;
                    }
                } else {
                    // The encrypted tag is written only once; later valid queries leave the stored
                    // value as is.
                    if (sPaidAMZ.equals("Invalid")) {
                        try {
                            String sPaidTag = flipperCrypto.encrypt("isValid", CastieGUI.this.creds);
                            SharedPreferences.Editor Ed = amoPaid.edit();
                            Ed.putString("amoPaid", sPaidTag);
                            Ed.commit();

                            if(isDebug)
                                Log.i(TAG, "STFt");

                            CastieGUI.isPaid = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Covers a valid license whose tag is already stored, so isPaid still becomes
                    // true.
                    if (!mStateChanged) {
                        CastieGUI.isPaid = true;
                    }
                }
            }
            // Reload only when the license exists and isPaid differs from its value at the start
            // of the callback.
            if (!(pSM == null || mStateChanged == CastieGUI.isPaid)) {
                // WebView calls must run on the UI thread, while this listener may not.
                CastieGUI.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            CastieGUI.this.mScrape.clearHistory();
                        } catch (Exception e) {
                        }
                        CastieGUI castieGUI = CastieGUI.this;
                        castieGUI.doLoadUrl(castieGUI.getWebHome());
                        CastieGUI.this.setupADs();
                    }
                });
            }
            // When several are present, the later checks win: pPM over pPD over pFD, so only one
            // is consumed per query.
            if (!((pFD == null && pPM == null && pPD == null) || !CastieGUI.this.mPPU)) {
                Purchase x = null;
                if (pFD != null) {
                    x = pFD;
                }
                if (pPD != null) {
                    x = pPD;
                }
                if (pPM != null) {
                    x = pPM;
                }
                if (x != null) {
                    CastieGUI.this.iabHelper.consumeAsync(x, CastieGUI.this.consumeListener);
                }
            } else if ((pFD != null || pPM != null || pPD != null) && !CastieGUI.this.mPPU) {
                Utils.revokePAND();
            }
            // Runs last so both setters see the flags updated above.
            CastieGUI.this.mayPlaySet();
            CastieGUI.this.mayDLSet();
        }

    };
    public boolean mPP = false;
    public boolean mPPU = false;
}
