/*
 * Handles media-control broadcasts for a notification. It logs the action and the extras nid,
 * title, desc and did. For every action except the visibility one, it asks the notification
 * service singleton to rebuild that notification with those values and the action. The visibility
 * action instead removes the notification whose id came in nid.
 */
package amo.castie.roku;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManager;

import java.util.Map;

public class CastieIntentReceiver extends BroadcastReceiver {

	public static final String ACTION_TOGGLE_PLAYBACK = "castie.media.action.toggleplayback";
	public static final String ACTION_STOP = "castie.media.action.stop";
	public static final String ACTION_REWIND = "castie.media.action.rewind";
	public static final String ACTION_FORWARD = "castie.media.action.forward";
	public static final String ACTION_PLAY_NEXT = "castie.media.action.playnext";
	public static final String ACTION_PLAY_PREV = "castie.media.action.playprev";
	public static final String ACTION_VISIBILITY = "castie.media.notificationvisibility";
	
	public ConnectableDevice mDevice;
	public DiscoveryManager mDiscoveryManager;
	public Map<String, ConnectableDevice> allDevices;
	
    @Override
    public void onReceive(Context context, Intent intent) {
    	String action = intent.getAction();
    	// An intent without an action is dropped before any extra is read, which also keeps the
    	// string switch below from throwing on null.
    	if (action == null)
    		return;
    	Log.i("CastieIR", action);
    	// A missing nid extra gives 0, and that 0 is passed on as the notification id.
    	int id = intent.getIntExtra("nid", 0);
    	String t = intent.getStringExtra("title");
        String d= intent.getStringExtra("desc");
        String s = intent.getStringExtra("did");
    	Log.i("CastieIR", "ID: " + id +" t: "+t+" desc: "+d+" did: "+s);
    	
    	if(CastieNotificationService.getInstance() != null && !action.equals(ACTION_VISIBILITY))
        	CastieNotificationService.getInstance().updateNotification(t, d, "", s, id, action);
    	

		switch(action){
		case ACTION_VISIBILITY:
			if(CastieNotificationService.getInstance() != null)
				CastieNotificationService.getInstance().removeNotification(id);
			break;
		case ACTION_PLAY_NEXT:
			break;
		case ACTION_PLAY_PREV:
			break;
		case ACTION_TOGGLE_PLAYBACK:
			break;
		case ACTION_REWIND:
			break;
		case ACTION_FORWARD:
			break;
		case ACTION_STOP:
			break;
		}
    }

}
