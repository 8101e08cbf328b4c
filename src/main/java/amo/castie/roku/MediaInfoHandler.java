/*
 * Takes media info from a device and, only while the owner is not playing, copies the art URL and
 * title into CastieGUI's static fields. It also marks image MIME types, keeps the first MediaInfo
 * in lastMI and clears the description. Success and error both schedule the owner's pslRunnable
 * one second later on handler2, setting pslRun to "info" or "infoE" first.
 */
package amo.castie.roku;

import android.util.Log;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.command.ServiceCommandError;

final class MediaInfoHandler implements MediaPlayer.MediaInfoListener {
	final CastieGUI owner;
	MediaInfoHandler(CastieGUI owner) {
		this.owner = owner;
	}
	@Override
	public void onSuccess(Object object) {
		MediaInfo mediaInfo = (MediaInfo) object;
		// Any exception here is swallowed, so a failure skips the remaining updates and the
		// scheduled follow-up.
		try {
		if (owner.isDebug)
			Log.i(CastieGUI.TAG, "Info complete");
		
			if (!owner.isPlaying) {
				if (owner.isDebug) {
						Log.i(CastieGUI.TAG, "T: " + mediaInfo.getTitle());
						Log.i(CastieGUI.TAG, "D: " + mediaInfo.getDescription());
						Log.i(CastieGUI.TAG, "A: " + mediaInfo.getArtUrl());
						Log.i(CastieGUI.TAG, "M: " + mediaInfo.getMimeType());
				}
					// A MIME type such as "image/png" sets isImage; nothing here ever clears it.
					if (mediaInfo.getMimeType() != null && mediaInfo.getMimeType().startsWith("image")) {
						owner.isImage = true;
					}
					
					if (mediaInfo.getArtUrl() != null) {
						owner.curAWUrl = mediaInfo.getArtUrl();
						CastieGUI.curImageUrl = owner.curAWUrl;
					}

					if (mediaInfo.getTitle() != null) {
						if (!CastieGUI.curTitle.equals(mediaInfo.getTitle())) {
							CastieGUI.curTitle = mediaInfo.getTitle();
				    	}
					}
					// Only the first non-null info is kept; later calls leave lastMI unchanged.
					if (CastieGUI.lastMI == null && mediaInfo != null)
						CastieGUI.lastMI = mediaInfo;
						
					CastieGUI.curDesc = "";
					owner.runOnUiThread(new Runnable() {
	 		           @Override
	 					public void run() {
	            				try {
	            					owner.pslRun = "info";
	        							owner.handler2.postDelayed(owner.pslRunnable, 1000);
	            				} catch (Exception e1) {
	            					e1.printStackTrace();
	            				}
	 		        	}});
			}
		} catch (Exception ex) {
		}
	}
	@Override
	public void onError(ServiceCommandError error) {
		if (error != null && error.getMessage() != null)
			if (owner.isDebug)
				Log.i(CastieGUI.TAG, "InfoErr: " + error.getMessage());
		owner.runOnUiThread(new Runnable() {
 		           @Override
 					public void run() {
        				try {
        					owner.pslRun = "infoE";
        					owner.handler2.postDelayed(owner.pslRunnable, 1000);
        				} catch (Exception e1) {
        					e1.printStackTrace();
        				}
 		        	}});
		
	}
}
