/*
 * Receives broadcasts and compares their action with the boot-completed and connectivity-change
 * actions; onReceive changes no state, and netChange keeps its initial false.
 */
package amo.castie.roku;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CastieNetworkChangeReceiver extends BroadcastReceiver {

	public boolean netChange = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction());
		"android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction());
	}

}
