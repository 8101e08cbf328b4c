/*
 * Runnable whose run method does nothing when executed.
 */
package amo.castie.roku;

final class NoOpRunnable implements Runnable {

	final MediaFragment fragment;

	NoOpRunnable(MediaFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void run() {
	}
}
