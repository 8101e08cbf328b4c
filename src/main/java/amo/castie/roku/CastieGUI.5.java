package amo.castie.roku;

import android.os.Build;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import com.connectsdk.discovery.CapabilityFilter;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;

/**
 * Screen hosting device discovery; it receives discovery events as a DiscoveryManagerListener and
 * handles media-path, playlist and list-item callbacks.
 */
public class CastieGUI extends AppCompatActivity implements MediaFragment.OnPathChangedListener, PlaylistResultFragment.OnChangedListener, AdapterView.OnItemClickListener, DiscoveryManagerListener
{
	public DiscoveryManager mDiscoveryManager;
	/**
	 * Devices are shown only if they support video play, some media control and volume up/down.
	 */
	CapabilityFilter capabilityFilter = new CapabilityFilter("MediaPlayer.Play.Video", "MediaControl.Any", "VolumeControl.UpDown");
	public boolean isTablet = false;
	public boolean isPortrait = false;

	public void checkTabletAndPortrait()
	{
		if (getResources().getBoolean(R.bool.portrait_only)) {
			isPortrait = true;
		} else {
			isPortrait = false;
		}

		if (getResources().getBoolean(R.bool.isTabletA)) {
			isTablet = true;
		} else {
			isTablet = false;
		}
	}

	public void setupStatusBar()
	{
		// Status bar colouring needs API 21; failures are swallowed so a styling error cannot stop
		// the screen.
		if (Build.VERSION.SDK_INT >= 21) {
			try {
				Window window = getWindow();
				window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				window.setStatusBarColor(ContextCompat.getColor(this, R.color.holocyan2));
			} catch (Exception e) {
			}
		}
	}

	public void initDiscovery()
	{
		try {
			// The null check keeps repeated calls from adding this listener twice or restarting
			// discovery; the setup calls below still run every time.
			if (mDiscoveryManager == null) {
				mDiscoveryManager = DiscoveryManager.getInstance();
				mDiscoveryManager.addListener(this);
				mDiscoveryManager.setPairingLevel(DiscoveryManager.PairingLevel.ON);
				mDiscoveryManager.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		setupWebView();
		setupPairing();
		addSupportedSV();
		showDeviceHelp();
	}

	public void rescanDM()
	{
		try {
			// Does nothing until initDiscovery has created the manager.
			if (mDiscoveryManager != null) {
				mDiscoveryManager.reStart();
			}
		} catch (Exception e) {
		}
	}

}
