/*
 * Runs the same refresh steps as RefreshRunnable, except that the path listener receives the path
 * of the fragment's currentSmbFile, which must be non-null when this runs.
 */
package amo.castie.roku;

final class RefreshWithPathRunnable implements Runnable {


	final MediaFragment fragment;

	RefreshWithPathRunnable(MediaFragment fragment) {
		
		this.fragment = fragment;
	}

	@Override
	public final void run() {
            	fragment.adapter.notifyDataSetChanged();
            	fragment.gridView.requestFocus();
            	if (fragment.animationEnabled) {
            		MediaFragment.setLayoutAnim_slidedownfromtop(fragment.gridView, fragment.getActivity());
            	}
            	// When going up with saved positions, the last position is restored and removed,
            	// so the stack shrinks by one for each level left. Otherwise the third, second or
            	// first item is selected by list size.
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
            	fragment.pathListener.OnPathChanged(fragment.currentSmbFile.getPath());
            	fragment.fetchCoverImages();
    }
}
