/*
 * Reacts to device play-state reports by switching on the state's string form. It updates the
 * owning CastieGUI's flags, playback controls, notifications and retry timers. Each report stamps
 * lastPSRes, and lastPState changes only after the switch, so checks inside it see the previous
 * report's state. Unrecognised states change nothing but lastPState.
 */
package amo.castie.roku;

import android.util.Log;
import android.view.View;

import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.command.ServiceCommandError;

final class PlayStateHandler implements MediaControl.PlayStateListener {
	final CastieGUI owner;
	PlayStateHandler(CastieGUI owner) {
		this.owner = owner;
	}
	@Override
	public void onSuccess(Object object) {
		MediaControl.PlayStateStatus playState = (MediaControl.PlayStateStatus) object;
		if (owner.isDebug)
			Log.i(CastieGUI.TAG, "PSL: " + playState.toString());
		owner.lastPSRes = System.currentTimeMillis();
		String curPlayState = playState.toString();
		
		switch (curPlayState) {
		case "Playing": 
				CastieGUI.isFFRW = false;
				owner.noCount = false;
				owner.isPlaying = true;
				owner.isPaused = false;
				owner.setBuff = false;
				
	            		// Controls, the media-info timer and the notification start only while the
	            		// playback layout is hidden, so repeated Playing reports don't restart
	            		// them.
	            		owner.togglePlayback(true);
						// show player
	            		if (owner.playbackLayout.getVisibility() == View.GONE) {
	            			owner.play.setBackgroundResource(R.drawable.ic_action_pause);
	            			owner.showPlaybackControls(true);
	            			owner.runMediaInfoTimer();
	            			
	            			owner.curAWUrl = CastieGUI.curImageUrl;
	            			owner.sendNewNotification();
	            		}
				
				// A duration still under 5 s schedules another position and duration probe in 2 s.
				if (owner.curDur < 5) {
		        	owner.tryPos = false;
					owner.posHandler.postDelayed(owner.posRunnable, 2000);
				}
		break;
		case "Buffering" :
				owner.setBuff = true;
				// Schedules a probe in 5 s only if playback had started and tryPos shows no probe
				// already running.
				if (owner.isPlaying && !owner.tryPos)
					owner.posHandler.postDelayed(owner.posRunnable, 5000);
		break;
		case "Paused":
				CastieGUI.isFFRW = false;
				owner.noCount = true;
				owner.isPlaying = false;
				owner.isPaused = true;
				owner.setBuff = false;
				owner.togglePlayback(false);
				// Mirrors the Playing case but with the play icon, and is skipped while isPBEnding
				// is set.
				if (owner.playbackLayout.getVisibility() == View.GONE && !owner.isPBEnding) {
					owner.play.setBackgroundResource(R.drawable.ic_action_play);
					owner.showPlaybackControls(true);
					owner.runMediaInfoTimer();
					owner.curAWUrl = CastieGUI.curImageUrl;
					owner.sendNewNotification();
				}
		break;
		case "Finished": 
			// Finished counts only after playback started. Past 5 s it ends the session. Earlier,
			// ecRunnable is retried in 10 s if still buffering or if the previous report was an
			// error; e.g. curTime 3 with setBuff true retries.
			if (owner.isPlaying || owner.isPaused) {
				if (owner.curTime > 5) {
					owner.isPlaying = false;
					owner.isPaused = false;
					owner.setBuff = false;
					owner.lastPStop = System.currentTimeMillis();
					
					owner.cancelMediaInfo("End");
				
					// In a playlist the controls stay visible; a failure to remove notifications
					// is ignored.
					if (!CastieGUI.isPlaylist) {
						 Log.i(CastieGUI.TAG, "IP: " + CastieGUI.isPlaylist);
						 owner.showPlaybackControls(false);
						
					}
					try {
						CastieNotificationService.getInstance().removeAllNotifications();
					}
					catch (Exception ex) {}
				} else if ((owner.setBuff  && owner.curTime < 5)
						|| owner.lastPState.startsWith("Error")) {
					owner.runOnUiThread(new Runnable() {
		            	@Override
		            	public void run() {
		            		owner.handler.postDelayed(owner.ecRunnable, 10000);
		            	}
		        	});
				}	
			}
		break;
		case "ErrorRoku": case "ErrorUWP": 
			if (owner.isDebug)
				Log.i(CastieGUI.TAG, "ErrRoku: " + owner.isPlaying + ":" + owner.isPaused
					+ ":" + owner.setBuff + ":" + owner.curTime);
			// end a running playback, otherwise retry while still loading
			if ((owner.isPlaying || owner.isPaused) && owner.curTime > 0) {
					owner.isPlaying = false;
					owner.isPaused = false;
					owner.setBuff = false;
					
					owner.lastPStop = System.currentTimeMillis();
					owner.cancelMediaInfo("End");
				
					if (!CastieGUI.isPlaylist) {
						 Log.i(CastieGUI.TAG, "IP: " + CastieGUI.isPlaylist);
						// hide player controls
						 owner.showPlaybackControls(false);
					}
					try {
						CastieNotificationService.getInstance().removeAllNotifications();
					}
					catch (Exception ex) {}
			} else if ((owner.setBuff && owner.curTime < 5)
					|| owner.lastPState.equals("Finished")) {
				owner.runOnUiThread(new Runnable() {
	            	@Override
	            	public void run() {
	            		owner.handler.postDelayed(owner.ecRunnable, 500);
	            	}
	        	});
			}
		break;
		}
		
		if (!owner.lastPState.equals(curPlayState)) {
			owner.lastPState = curPlayState;
		}
	}
	@Override
	public void onError(ServiceCommandError error) {
		if (error != null && error.getMessage() != null)
			if (owner.isDebug) {
				Log.i(CastieGUI.TAG, "PSLErr: " + error.getMessage());
		}		
	}
}
