/*
 * Moves the fragment's grid selection to the first item and scrolls the grid view back to its
 * origin.
 */
package amo.castie.roku;

final class ScrollToTopRunnable implements Runnable {

	final MediaFragment fragment;

	ScrollToTopRunnable(MediaFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void run() {
		fragment.gridView.setSelection(0);
		fragment.gridView.scrollTo(0, 0);
	}
}
