/*
 * Hides the owner's popup panel on click by starting its hide animation and marking the panel
 * gone.
 */
package amo.castie.roku;

import android.util.Log;
import android.view.View;

final class PopupCloseListener implements View.OnClickListener {
	final CastieGUI owner;
	PopupCloseListener(CastieGUI owner) {
		this.owner = owner;
	}
	@Override
	public void onClick(View v) {
		
		if (owner.isDebug)
			Log.i(CastieGUI.TAG, "Hiding popup");
		owner.transparentPanel.startAnimation(owner.popupHideAnim);
		owner.transparentPanel.setVisibility (View.GONE);
		
	}
}
