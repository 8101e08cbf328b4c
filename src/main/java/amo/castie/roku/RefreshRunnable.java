/*
 * Refreshes the fragment's grid after its list changes. It notifies the adapter, focuses the grid,
 * and animates if enabled. It then restores or sets the selection, updates the empty message,
 * reports an empty path to the path listener and fetches cover images.
 */
package amo.castie.roku;

final class RefreshRunnable implements Runnable {


	final MediaFragment fragment;

	RefreshRunnable(MediaFragment fragment) {
		
		this.fragment = fragment;
	}

	@Override
	public final void run() {
            	fragment.adapter.notifyDataSetChanged();
            	fragment.gridView.requestFocus();
            	if (fragment.animationEnabled) {
            		MediaFragment.setLayoutAnim_slidedownfromtop(fragment.gridView, fragment.getActivity());
            	}
            	// Going up pops the saved position of the parent level. Otherwise it selects index
            	// 2, 1 or 0 for lists with at least three items, exactly two, or fewer.
            	if (fragment.goingUp && !fragment.positionStack.isEmpty()) {
            		fragment.gridView.setSelection(fragment.positionStack.get(fragment.positionStack.size()-1));
            		fragment.positionStack.remove(fragment.positionStack.size()-1);
            	} else {
	           		if (fragment.mediaObjects.size() >= 3) {
	           			fragment.gridView.setSelection(2);
	           		} else if (fragment.mediaObjects.size() >= 2) {
	           			fragment.gridView.setSelection(1);
	           		} else {
	           			fragment.gridView.setSelection(0);
	           		}

            	}
            	fragment.updateNoFilesMessage();
            	fragment.pathListener.OnPathChanged("");
            	fragment.fetchCoverImages();
    }
}
