/*
 * Receives a media duration in milliseconds and stores it on the owning CastieGUI as curDurM, and
 * as whole seconds in curDur. It uses that value to size the seek bar and fill the max-time label.
 * A duration under five seconds is treated as not ready and polled again through the owner's
 * position runnable, up to three times; after that it is used anyway. Errors trigger a limited
 * retry of tryDurationInfo, counted by curD.
 */
package amo.castie.roku;

import android.util.Log;
import android.view.View;

import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.command.ServiceCommandError;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

final class DurationHandler implements MediaControl.DurationListener {
	final CastieGUI owner;
	DurationHandler(CastieGUI owner) {
		this.owner = owner;
	}
	@Override
	public void onSuccess(Object object) {
		Long duration = (Long) object;
		if (owner.isDebug) {
			Log.i(CastieGUI.TAG, "Dur: " + duration.toString());
		}
		
		String minsSeconds = duration.toString();
		int dLen = minsSeconds.length();
		owner.noCount = false;
		
		owner.curDurM = duration;
        owner.curDur = owner.curDurM / 1000;
        // Example: 3,200 ms gives curDur 3, so while durRetries is 0 to 2 the position runnable is
        // posted again in 2 s and this call ends; on the fourth short result the display goes
        // ahead.
        if (owner.curDur < 5) {
        	if (owner.isDebug)
        		Log.i(CastieGUI.TAG, "Invalid Dur, retry..." + owner.durRetries);
        	if (owner.durRetries < 3) {
        		owner.tryPos = false;
        		if (owner.isDebug)
        			Log.i(CastieGUI.TAG, "Invalid Dur, retry..." + owner.durRetries);
        		owner.posHandler.postDelayed(owner.posRunnable, 2000);
        		owner.durRetries++;
        		return;
        	}
        }
		owner.runOnUiThread(new Runnable() {
	        @Override
			public void run() {
				if (owner.sb.getVisibility() == View.GONE)
					owner.sb.setVisibility(View.VISIBLE);
				
				TimeZone tz = TimeZone.getTimeZone("UTC");
				SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
				df.setTimeZone(tz);
				
				// Formatting in UTC turns the millisecond count into a clock string, e.g.
				// 5,025,000 ms becomes "01:23:45".
				String curdurT = df.format(new Date(owner.curDurM));
					try {
						String[] durT = curdurT.split(":");
						int[] secondsT = new int[durT.length];
						for (int i = 0; i < durT.length; i++) {
						    secondsT[i] = Integer.parseInt(durT[i]);
						}
						int hours = secondsT[0] * 60 * 60;
						int minutes = secondsT[1] * 60;
						int seconds = secondsT[2];
						// Trims a zero hour ("00:12:34" becomes "12:34") or the leading zero of
						// hours 1 and 2 ("01:23:45" becomes "1:23:45"), then pads on the left back
						// to eight characters.
						if (curdurT.startsWith("00:"))
							curdurT = curdurT.substring(3);
						if (curdurT.startsWith("01:") || curdurT.startsWith("02:"))
							curdurT = curdurT.substring(1);
						// left-pad to a fixed width of 8 characters
						String spc = "";
						if (curdurT.length() < 8) {
							for (int s = curdurT.length(); s < 8; s++)
								spc += " ";
						     curdurT = spc + curdurT;
						
						}
						owner.txtMax.setText(curdurT);
						// The seek bar range is in seconds: 01:23:45 gives 3600 + 1380 + 45 =
						// 5025.
						owner.sb.setMax(hours + minutes + seconds);
							
							if ((owner.curTime == owner.lastcurTime + 2 && owner.isPlaying)
									|| owner.curTime <= 3)
						        	owner.txtCur.setText("buffering");
					}
					catch (Exception ex) {
						if (ex.getMessage() != null)
							Log.i(CastieGUI.TAG, ex.getMessage());
					}
			
				
				// The success prompt needs a duration of more than five whole seconds.
				if (owner.curDur > 5) {
					owner.showSuccessPrompt();
				}
			}
		});
		 // Runs on the callback's thread right after the UI work is queued, not after that work
		 // finishes.
		 owner.checkPSL();
	}

	@Override
	public void onError(ServiceCommandError error) {
		if (error != null && error.getMessage() != null)
			if (owner.isDebug)
				Log.i(CastieGUI.TAG, "DurationErr: " + error.getMessage());

			// curD allows at most three retries (values 0, 1, 2); the retry is skipped unless
			// lastPlay equals curDevice with the section-title prefix and its space removed.
			if (owner.curD <= 2) {
				owner.runOnUiThread(new Runnable() {
		            @Override
					public void run() {
		            	owner.tryPos = false;
		            	if (owner.isDebug)
		            		Log.i(CastieGUI.TAG, "TPos: " + owner.tryPos);
		            	if (owner.isDebug)
		            		Log.i(CastieGUI.TAG, "Retry for: " + owner.lastPlay + "\r\n" + owner.curDevice);
		            	if (owner.lastPlay.equals(owner.curDevice.replace(owner.getResources().getString(R.string.title_section1) + " ", ""))) {
		        			if (!owner.tryPos) {
		        				owner.tryPos = true;
		        				owner.tryDurationInfo();
		        			}
		            	}
					}
				});
				owner.curD++;
			}
	}
}
