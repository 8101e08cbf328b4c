package amo.castie.roku;
import amo.utils.Utils;
import amo.utils.VideoWV;
import android.content.Context;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.connectsdk.core.MediaInfo;
import com.connectsdk.core.SubtitleInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.CapabilityFilter;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.command.ServiceCommandError;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class CastieGUI extends AppCompatActivity implements MediaFragment.OnPathChangedListener,  PlaylistResultFragment.OnChangedListener, AdapterView.OnItemClickListener, DiscoveryManagerListener
{
	public static String 			TAG = "CastieGUI";
	public ArrayList<HashMap<String, String>> LIST;
	public FrameLayout 				fragLayout;
	public RelativeLayout			playbackLayout;
	public ListView listview;
	public DeviceAdapter adapter;
	public PowerManager.WakeLock    wl;
	public WifiManager.WifiLock     wifil;
	public static MediaInfo 		lastMI;
	public static boolean			isPaid = false;
	FAHelper						faHelper;
	IabHelper 						iabHelper;
	public long 					lastIShow = 0;
	public static int 				plPos = 0;
	public static boolean 			isPlaylist = false, isFFRW = false;
	private boolean 				pendingFlag = false;
	private String 					timeDisplayMode = "dur";
	List<VideoWV>					videoList = new ArrayList<>();
	
	
	@Override
	public void onDeviceRemoved(DiscoveryManager manager, final ConnectableDevice device) 
 	{	
		runOnUiThread(new Runnable() 
		{ 
			@Override
			public void run() 
			{ 			
				try  
				{	
					if(isDebug) Log.i(TAG, device.getFriendlyName() + " removed...");
					DeviceDisplay dd = new DeviceDisplay(device);
					if(isDebug) Log.i(TAG, "Removed: " + dd.device.getFriendlyName());
					deviceDisplayAdapter.remove(dd);
					removeFromLIST(dd);
					adapter.notifyDataSetChanged();
					showDeviceHelp();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}
 	
 	/**
 	 * This method removes the first LIST entry whose title equals the device's title and id joined
 	 * by ":::". When nothing matches, LIST is left unchanged.
 	 */
 	public void removeFromLIST(DeviceDisplay dd)
 	{
 		int i = 0;
 		boolean found = false;
 		
 		try
 		{
 			for(i = 0; i < LIST.size(); i++)
 			{
 				if(LIST.get(i).get("title").equals(dd.title + ":::" + dd.id))
 				{
 					found = true;
 					break;
 				}
 			}
 			if(found)
 			{
 				LIST.remove(i);
 			}
 		}
 		catch (Exception e) 
 		{
			if(isDebug) e.printStackTrace();
		}	
 	}
 	
 	public void updateLISTIcon(DeviceDisplay dd)
 	{
 		int i = 0;
 		boolean found = false;
 		String icon = "";
 		
 		try
 		{
 			for(i = 0; i < LIST.size(); i++)
 			{
 				if(LIST.get(i).get("title").equals(dd.title + ":::" + dd.id))
 				{
 					icon = getListIcon(dd.device.getFriendlyName(), dd.device.getModelName() + " " + dd.device.getConnectedServiceNames());
 					// Only an entry whose icon differs from the computed one is updated. An empty
 					// icon is never written.
 					if(!icon.equals(LIST.get(i).get("icon")))
 					{
 						found = true;
 						break;
 					}
 				}
 			}
 			if(found && !icon.equals(""))
 			{
 				if(isDebug) Log.i(TAG, "Updating icon for: " + i + " to: " + icon);
 				LIST.get(i).put("icon", icon);
 				adapter.refresh(LIST);
 			}
 		}
 		catch (Exception e) 
 		{
			e.printStackTrace();
		}	
 	}

	@Override
	public void onDiscoveryFailed(DiscoveryManager manager, final ServiceCommandError error) 
	{
		if(isDebug) Log.i(TAG, error.getMessage() + " error...");
	}
	
	public boolean isDebug = false;
	
	// Picks the list icon id for a device from its friendly name and its model/service string
	public String getListIcon(String name, String model)
	{
		String devString = "9";
		String tmp = model.toLowerCase(), tmp2 = name.toLowerCase();

		// The checks run in order and the first match wins. A "castie-" name prefix comes first,
		// and "9" is returned when nothing matches.
		if(tmp2.startsWith("castie-"))
			devString = "43";
		else if(tmp.contains("windows") || tmp2.contains("windows"))
			devString = "0";
		else if(tmp.contains("apple") || tmp.contains("mac") || tmp.contains("airplay"))
			devString = "1";
		else if(tmp.contains("google") || tmp.contains("playpoint") || tmp.contains("packetvideo") || tmp.contains("nsz-gs"))
			devString = "6";
		else if(tmp.contains("chromecast"))
			devString = "21";
		else if(tmp.contains("xbox"))
			devString = "2";
		else if(tmp.contains("playstation"))
			devString = "3";
		else if(tmp.contains("roku"))
			devString = "5";
		else if(tmp.contains("firetv"))
			devString = "12";
		else if(tmp2.contains("samsung") || tmp2.contains("tv") ||  tmp2.contains("tcl") ||  tmp2.contains("lg") ||  tmp2.contains("sony"))
			devString = "4";
		else if(tmp.contains("xbmc"))
			devString = "8";
		else if(tmp.contains("sonos"))
			devString = "10";
		else if(tmp.contains("dlna"))
			devString = "11";

		return devString;
	}
	
	// Returns 1 when the screen is taller than wide, else 2
	private int getScreenOrientation()
	{
	    this.getWindowManager().getDefaultDisplay().getRotation();
	    DisplayMetrics dm = new DisplayMetrics();
	    this.getWindowManager().getDefaultDisplay().getMetrics(dm);
	    int width = dm.widthPixels;
	    int height = dm.heightPixels;
	    // A square screen counts as 2.
	    return width < height ? 1 : 2;
	}
	
	public static boolean isXLargeScreen(Context context) {
	    // This masks out the size bits of screenLayout and compares them with the xlarge size
	    // class.
	    return (context.getResources().getConfiguration().screenLayout
	            & Configuration.SCREENLAYOUT_SIZE_MASK)
	            >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}
    
    private ArrayAdapter<DeviceDisplay> deviceDisplayAdapter;
    
    public MediaControl 			mMediaControl;
    public TextView          		txtCur, txtMax;
    public long 					curTime = 0, lastcurTime = 0, curDur = 0, curDurM = 0, curSeek = 0;
    public int						curD = 0;
    public SeekBar 	         		sb;
    public Boolean 			  		isPlaying = false, isPaused = false, isStopped = false, pbCounted = false;
    public boolean 			  		noCount = false, tryPos = false, upgradeCancel = false, repeatAll = false, runningCancel = false, doStopNow = false, setBuff = false, seekTrack = false;
    public Timer 			        mediaInfoTimer;
    final Handler 					mediaInfoHandler = new Handler();
    Handler							posHandler = new Handler();
    private int						mediaInfoN = 0;
    private int						counterT = 0;
	
	CapabilityFilter capabilityFilter = new CapabilityFilter(MediaPlayer.Play_Video, MediaControl.Any ,"VolumeControl.UpDown");
	public ConnectableDevice mDevice;
	
        public String curDevice = "";
        public String lastToast = "";
    
          
    public void tryDurationInfo()
	{
        boolean hasDuration = false;
        
        try
        {
	        if (mDevice.hasCapability(MediaControl.Duration))
	        {
	            hasDuration = true;
	            if(isDebug) Log.i(TAG, "hasDuration");
	        }
	        else
	            if(isDebug) Log.i(TAG, "noDuration");
	
	        if (hasDuration) 
	        {
	            if(isDebug) Log.i(TAG, "Trying dur");
				if(mMediaControl != null)
					mMediaControl.getDuration(durL);
				else
				{
					mMediaControl = (MediaControl) mDevice.getCapability(MediaControl.class).getMediaControl();
					mMediaControl.getDuration(durL);
				}
	        }
        }
        catch (Exception e) 
        {
			if (isDebug) e.printStackTrace();
		}	
	}
    
    public MediaControl.DurationListener durL = new MediaControl.DurationListener() 
	{
		@Override
		public void onError(ServiceCommandError error) 
		{
			 if(isDebug) Log.i(TAG, "Can not get Duration");
		}

		@Override
		public void onSuccess(Long d) 
		{
			if(d != null)
			{
				// A duration of 30 s or less clears curD, so the seek bar is not rescaled;
				// flipBoolBuffD gets false in that case.
				if(d > 30)
				{
					if(isDebug) Log.i(TAG, "durS: " + d);
					curDur = d;
					curD = d.intValue();
					// The seek bar is changed through post so the update runs on the UI thread
					// rather than the listener's callback thread.
					txtMax.post(new Runnable() 
					{
				          public void run() 
				          {
				        	  sb.setMax(curD);
				        	  sb.setProgress(0);
				          }
					});
					flipBoolBuffD(true , "OSDur");
				}
				else
				{
					if(isDebug) Log.i(TAG, "durS-noCount: " + d);
					curDur = d;
					curD = 0;
					flipBoolBuffD(false , "OSDurNoCount");
				}
			}
		}
	};
	
	public void tryPositionInfo()
	{
        boolean hasPosition = false;
        
        try
        {
	        if (mDevice.hasCapability(MediaControl.Position))
	        {
	            hasPosition = true;
	            if(isDebug) Log.i(TAG, "hasPosition");
	        }
	        else
	            if(isDebug) Log.i(TAG, "noPosition");
	
	        if (hasPosition) 
	        {
	            if(isDebug) Log.i(TAG, "Trying pos");
				if(mMediaControl != null)
					mMediaControl.getPosition(posL);
				else
				{
					mMediaControl = (MediaControl) mDevice.getCapability(MediaControl.class).getMediaControl();
					mMediaControl.getPosition(posL);
				}
	        }
        }
        catch (Exception e) 
        {
			if (isDebug) e.printStackTrace();
		}	
	}
    
    public void runMediaInfoTimer()
    {
    	TimerTask mMediaInfoTimer = new TimerTask() 
    	{
    		@Override
    		public void run() 
    		{
    			// Pending messages are dropped before posting, so tick work does not pile up on
    			// the handler when the UI thread is slow.
    			mediaInfoHandler.removeMessages(0);
    			mediaInfoHandler.post(new Runnable()
    			{
    				public void run()
    				{
    					try
    					{
							counterT++;

							// The timer ticks once a second, so the device is polled for media
							// info every fifth tick.
							if(counterT%5 == 0)
							{
								pollMediaInfo();
								if(isDebug) Log.i(TAG, "RMIT: cTime: " + curTime + " cDur: " + curDur + " sb: " + setBuff + " nc: " + noCount);
							}
							if(curTime > 30 && !noCount)
							{
								// Position and duration are re-read from the device every 30
								// elapsed seconds. The lastcurTime check stops a repeat request
								// while curTime has not advanced, as when playback is paused or
								// buffering.
								if(curTime%30 == 0 && curTime != lastcurTime)
								{
									tryPos = false;
									tryPositionInfo();
									if(curDur < 5) tryDurationInfo();
								}
							
								// Every 600 elapsed seconds, which is ten minutes, the playing
								// page view is tracked and triggerInter runs.
								if(curTime%600 == 0 && curTime != lastcurTime)
								{	
									if(faHelper != null) faHelper.trackPageView("/IsPlaying");
									triggerInter();
								}
							}
							boolean bStream = false;
							if(lastMI != null)
								bStream = lastMI.getMimeType().contains("x-mpeg");
							// The local clock advances one second per tick only while playing and
							// not buffering; it is estimated here and corrected by the periodic
							// position reads.
							if(isPlaying && !setBuff)
			                {
			                    lastcurTime = curTime;
								curTime++;
								checkPBLimit();

								// Once playback passes 90% of the duration, the play is counted a
								// single time per item, guarded by pbCounted. For an unpaid user a
								// playback credit is then subtracted.
								if(!pbCounted && curDur > 0 && curTime > 0)
								{
									double c = curTime;
									double d = curDur;
									double per = c/d*100;
									
									if(per > 90)
									{
										String stPer = Double.toString(per);
										pbCounted = true;
										if(isDebug && stPer.length() > 4) Log.i(TAG, "CDP: " + stPer.substring(0, 4) + "%");
										if(!isPaid) Utils.subtractAndSavePB();
									}
								}
			                }
			                    
			                // Reaching the duration ends the item. This check is skipped for
			                // x-mpeg streams, whose duration is not a real end. Both values must
			                // exceed 6, so early or unknown durations never count as an end.
			                if(curTime > 6 && curDur > 6 && (curTime == curDur || curTime > curDur) && !bStream)
				            {
								if(isDebug) Log.i(TAG, "End cTime: " + curTime + " cDur: " + curDur + " :" + bStream);
								if(!isPlaylist)
								{
									cancelMediaInfo("End");
								}
								else
								{
									if(!isFFRW) startPlaylist(plPos+1);
								}
								// curTime resets here, so the end branch runs once and does not
								// fire again on the next tick.
								curTime = 0;
				            }
				            else if(curTime > 0)
					        {
					            // Elapsed seconds become milliseconds and are formatted in UTC, so
					            // the Date acts as a plain duration rather than a wall-clock time;
					            // e.g. 3725 s gives "01:02:05".
					            int p = (int) (curTime*1000);
					            	
					            TimeZone tz = TimeZone.getTimeZone("UTC");
					            SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
					            df.setTimeZone(tz);
					            	
					            String posStr = df.format(new Date(p));
					            	
					            // A leading zero hour is dropped, so 125 s shows "02:05" rather
					            // than "00:02:05".
					            if(posStr.startsWith("00:"))
					            	posStr = posStr.substring(3);
					            	
					            // One or two hours keep a single hour digit, so 3725 s shows
					            // "1:02:05"; three hours and more keep both digits.
					            if(posStr.startsWith("01:") || posStr.startsWith("02:"))
					            	posStr = posStr.substring(1);
					            	
					            boolean removeFirst = false; 
					            boolean addSpace = false;
					            	
					            // A 7-character string is an h:mm:ss value; it loses one character
					            // after padding, so its width matches the padded minute form.
					            if(posStr.length() == 7)
					            	removeFirst = true;
					            	
					            // A 4-character string comes from a value that lost its zero hour
					            // but formatted shorter than mm:ss; it gets a trailing space after
					            // padding.
					            if(posStr.length() == 4)
					            	addSpace = true;
					            	
					            if(!setBuff && !noCount)
					            {	
					            	// The label is padded on the right to 8 characters with the
					            	// e_str resource, so it keeps a steady width as the digits
					            	// change.
					            	if(posStr.length() < 8)
					            	{
					            		String tmp = "";
					            		for(int w = posStr.length(); w < 8; w++)
					            			tmp += getString(R.string.e_str);
					            			
					            		posStr = posStr + tmp;
					            	}
					            		
					            	if(removeFirst)
					            		posStr = posStr.substring(0, posStr.length()-1);
					            	else if(addSpace)
					            		posStr = posStr + " ";	
					            		
					            	txtCur.setText(posStr);
					            	sb.setProgress((int)curTime);
					            }
					            else if(noCount && curTime > 5 && isPaused)
					            {
					            	if(txtCur.getText().equals("buffering"))
					            	{			
					            		txtCur.setText(posStr);
					            		sb.setProgress((int)curTime);
					            	}
					            }
					            // An x-mpeg stream with a duration of 600 s or less is shown as
					            // live instead of a total or remaining time.
					            if(bStream && curDur <= 600)
				            	{
				            		String str = getString(R.string.e_str) + getString(R.string.e_str) + "live" + getString(R.string.e_str);
				            		if(!seekTrack)
				            			txtMax.setText(str);
				            		sb.setProgress((int)curTime);
				            	}
				            	else if(timeDisplayMode.equals("rem") && curDur > 5)
				            	{
				            		// The remaining time is duration minus elapsed, in
				            		// milliseconds; when elapsed reaches or passes the duration,
				            		// diff is zero or negative and the label is left as it is.
				            		int diff = (int) ((curDur - curTime) * 1000);
				            			
				            		if(diff > 0)
				            		{
					            		TimeZone tz1 = TimeZone.getTimeZone("UTC");
							            SimpleDateFormat df1 = new SimpleDateFormat("HH:mm:ss");
							            df1.setTimeZone(tz1);
							            	
							            String posStrM = df1.format(new Date(diff));
							            	
							            if(posStrM.startsWith("00:"))
							            	posStrM = posStrM.substring(3);
							            	
							            // Unlike the elapsed label, any single leading zero is
							            // dropped here, so the remaining time shows "2:05" rather
							            // than "02:05".
							            if(posStrM.startsWith("0"))
							            	posStrM = posStrM.substring(1);
							            	
							            boolean removeFirstM = false; 
							            boolean addSpaceM = false;
							            	
							            if(posStrM.length() == 7)
							            {
							            	removeFirstM = true;
							            }
							            	
							            if(posStrM.length() == 4)
							            {
							            	addSpaceM = true;
							            }
							            	
							            if(!setBuff && !noCount)
							            {	
								            if(posStrM.length() < 8)
								            {
								            	String tmp = "";
								            	for(int w = posStrM.length(); w < 8; w++)
								            	{
								            		tmp += getString(R.string.e_str);
								            	}
								            	// The remaining-time label is padded on the left, so
								            	// its digits stay right-aligned against the end of
								            	// the seek bar.
								            	posStrM = tmp + posStrM;
								            }
								            	
								            if(removeFirstM)
								            	posStrM = posStrM.substring(1);
								            else if(addSpaceM)
								            	posStrM = " " + posStrM;
								            	
								            if(!seekTrack)
								            	txtMax.setText(posStrM);
							            }		            	
				            		}
				            			
				            	}
					        }
						}
						catch(Exception e)
						{
							if(isDebug) e.printStackTrace();
						}
						
    				}
    			});
    		}
    	};
    	try
    	{
    		// An earlier timer is cancelled before a new one starts, so two timers never advance
    		// curTime together.
    		if(mediaInfoTimer != null)
    			mediaInfoTimer.cancel();
    	}
    	catch (Exception e) {
			e.printStackTrace();
		}
    		
    	if(isDebug) Log.i(TAG, "setting rmi");
    	mediaInfoTimer = new Timer();
    	// The first tick comes after 1 s and then every 1 s; each tick counts as one second of
    	// playback.
    	mediaInfoTimer.schedule(mMediaInfoTimer, 1000, 1000);
    	if(isDebug) Log.i(TAG, "rmi set");
    }
    
    public void cancelMediaInfo(final String reason)
    {
    	runOnUiThread(new Runnable() 
    	{ 
    		@Override
    		public void run() 
    		{
		    	if(isDebug) Log.i(TAG, "Canceling MIT: " + reason);
    			try
		    	{
                    if(wl != null)
                        wl.release();
                    if(isDebug) Log.i(TAG, "L1: O");

                    if(wifil != null)
                        wifil.release();
                    if(isDebug) Log.i(TAG, "Locks open");
                }
                catch(Exception ee){}

				try
		    	{
		    		mediaInfoTimer.cancel();
                }
                catch(Exception ee){}
		    	// The reason "null" only restarts the timer and keeps all playback state. Every
		    	// other reason resets the state.
		    	if(reason.equals("null"))
		    	{
		    		if(isDebug) Log.i(TAG, "Retrying MIT");
		    		runMediaInfoTimer();
		    	}
		    	else
		    	{
			    	isPlaying = false;
			    	isPaused = false;
			    	isStopped = false;
			    	curTime = 0;
			    	curDur = 0;
			    	curDurM = 0;
			    	curD = 0;
			    	resetMediaInfo();
			    	curSeek = 0;
			    	lastcurTime = 0;
					if(reason.equals("upgrade"))
					{
						upgradeCancel = true;
						lastToast = "";
						doStop();
						showToast(getResources().getString(R.string.stPBL), 1);
						if(faHelper != null) faHelper.trackPageView("/PlaybackLimit");
					}

			    	// Unless an upgrade cancel happened, posRunnable is queued to run 6 s later
			    	// when no position read was pending.
			    	if(!tryPos && !upgradeCancel)
			    	{
			    		if(isDebug) Log.i(TAG, "Trying tPosOnCancel");
			    		posHandler.postDelayed(posRunnable, 6000);
			    	}
			    	tryPos = false;
		        	txtCur.setText("00:00:00");
		        	txtMax.setText("00:00:00");
		        	seekTrack = false;
		        	sb.setProgress(0);
		        	if(!isPlaylist && !repeatAll)
		        	{
		        		playbackLayout.setVisibility(View.GONE);
		        		listview.setPadding(0, 0, 0, 0);
                  		fragLayout.setPadding(0, 0, 0, 0);
		        	}
		        	
		        	// On a natural end, the last media is replayed when repeatAll is set, and
		        	// doStopNow blocks the replay. A playlist moves to the next item unless it is
		        	// repeating.
		        	if(reason.equals("End"))
		        	{	
		        		if(repeatAll && !doStopNow)
		        		{
		        			SubtitleInfo subInfo = lastMI.getSubtitleInfo();
		        			if(subInfo != null)
		        				playContent(lastMI.getUrl(), mDevice, lastMI.getTitle(), lastMI.getDescription(), lastMI.getArtUrl(), subInfo.getUrl());
		        			else
		        				playContent(lastMI.getUrl(), mDevice, lastMI.getTitle(), lastMI.getDescription(), lastMI.getArtUrl(), "");
		        			if(isDebug) Log.i(TAG, "Attempting replay..." + lastMI.getTitle());
		        		}
		        			
		        		if(isPlaylist && !isFFRW)
		        		{	
				        	if(!repeatAll)
		        				startPlaylist(plPos+1);
		        		}
		        		else
		        		{
		        			if(!doStopNow)
		        			{
		        				// triggerInter runs on a non-playlist end only when at least
		        				// 600000 ms, ten minutes, have passed since lastIShow.
		        				if(System.currentTimeMillis() - lastIShow > 600000)
		        					triggerInter();
		        			}
		        			
		        			endPlaybackVisuals();
		        		}
		        	}
		        	else if(!reason.equals("") && !upgradeCancel)
		        		showToast("Playback failed for: " + curDevice + "\r\nServer not responding.", 1);
		        	
		        	runningCancel = false;
		    	}
    		}
    	});
    }
}
