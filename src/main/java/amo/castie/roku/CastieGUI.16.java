package amo.castie.roku;
import amo.smb.SambaServers;
import amo.utils.VideoWV;
import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.connectsdk.core.Util;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.CapabilityFilter;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.etc.helper.HttpConnection;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import org.apache.http.cookie.Cookie;

/**
 * Activity that lists discovered cast devices, drives playback controls and a volume dialog, and
 * pulls direct video links out of fetched pages before handing them to setWVMediaItem.
 */
public class CastieGUI extends AppCompatActivity implements MediaFragment.OnPathChangedListener, PlaylistResultFragment.OnChangedListener, AdapterView.OnItemClickListener, DiscoveryManagerListener {
	
	public static String TAG = "CastieGUI";
	public static boolean isPaid = false;
	public static Boolean mayPlay = false;
	public DeviceAdapter adapter;
	public SwipeRefreshLayout mySwipeRefreshLayout;
	public ConnectableDevice mDevice;
	public Boolean isPlaying = false;
	public boolean isImage = false;
	/**
	 * Each of these copies isPlaying's value at construction, so all start false. They do not
	 * track isPlaying afterwards.
	 */
	public boolean volChange, isTablet = isPlaying, isCastie = isPlaying, isDebug = isPlaying, upgradeCancel = isPlaying;
	private boolean pendingFlag = false;
	public Button play, stop;
	public TextView deviceselect;
	public ListView listview;
	public WebView mScrape;
	public LinearLayout llHide;
	public RelativeLayout playbackLayout;
	public Float sVolume = 1.0f, mVolume = 1.0f;
	protected AQuery aq, aq2;
	public int wvTop = 0, tYDown = 0, tXDown = 0;
	public long curTime = 0, lastCCheck = 0, lastSCheck = 0;
	public String curDevice = "";
	public boolean openAppPSettings = false;

	public FrameLayout fragLayout;
	IabHelper iabHelper;
	FAHelper faHelper;
	public List<SambaServers> ss;
	List<Cookie> cookies;

	CapabilityFilter capabilityFilter = new CapabilityFilter("MediaPlayer.Play.Video", "MediaControl.Any", "VolumeControl.UpDown");
	CapabilityFilter displayImageFilter = new CapabilityFilter("MediaPlayer.Display.Image");
	
	public boolean wvVideoFound = false;
	public boolean tabletLV = true;
	List<siteList> siteLists = new ArrayList<>();
	List<VideoWV> videoViews = new ArrayList<>();
	/**
	 * Touches that reach onTouchEvent are routed through this detector.
	 */
	GestureDetector gestureDetector = new GestureDetector(gestureListener);
	
	/**
	 * Enforces the playback limit while mayPlay is false. The bound is checked in both signs, so a
	 * curTime of 600 or -600 trips it.
	 */
	public void checkPBLimit() {
		if(!mayPlay) {
			if(curTime >= 600 || curTime <= -600) {
				tryPos = false;
				isPlaying = true;
				if(isDebug) Log.i(TAG, "PBTL Reached.");
				// upgradeCancel makes the upgrade popup appear once. Later hits still stop repeat,
				// cancel media info and reset the screen, but they do not show the popup again.
				if(!upgradeCancel) {
					upgradeCancel = true;
					showPopup("Playback limit reached", getResources().getString(R.string.pbLimit),"upgrade");
				}
				repeatAll = false;
				cancelMediaInfo("upgrade");
				if(!isImage) showWelcomeScreen(0);
				
			}
		}
	}
	
	/**
	 * Posts to the UI thread so it can be called from device or network callbacks. The button
	 * shows pause while playing and play otherwise.
	 */
	public void togglePlayback(final boolean on) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (on) {
					play.setBackgroundResource(R.drawable.ic_action_pause);
				} else {
					play.setBackgroundResource(R.drawable.ic_action_play);
				}
			}
		});
	}
	
	/**
	 * Volume is a fraction from 0.0 to 1.0. Any exception from the device call, including a null
	 * mDevice, is caught and only printed.
	 */
	public void setVolume(final float volume) {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					mDevice.getVolumeControl().setVolume(volume, volSL);
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Builds the per-device dialog with a 0–100 seek bar for volume and a stop button. It returns
	 * at once if the activity is finishing.
	 */
	public void showDeviceOptions() {
		  try {
		    
		  if(isFinishing()) return;
		  // custom dialog
		  final Dialog dialog = new Dialog(this);
		  LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		  View view = inflater.inflate(R.layout.volume, (ViewGroup) findViewById(R.id.volLayout));
		  dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		  dialog.setContentView(view);
		 
		  TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);
		  txtTitle.setText(curDevice);
		  final TextView volumeText = (TextView) view.findViewById(R.id.txtVolume);
		  Button dialogButton = (Button) view.findViewById(R.id.btnOk);
		  Button stopButton   = (Button) view.findViewById(R.id.btnStop);
		  final SeekBar mSeekBar   = (SeekBar) view.findViewById(R.id.volSB);
		  mSeekBar.setMax(100);
		  if(isDebug) Log.i(TAG, "mVol is: " + mVolume);
		  // mVolume is a fraction, so 0.35 shows as 35 here. The cast truncates, so 0.359 also
		  // shows 35.
		  int cVol = (int)(mVolume * 100);
		  if(isDebug) Log.i(TAG, "mVol is: " + String.valueOf(cVol));
		  mSeekBar.setProgress(cVol);
		  volumeText.setText("Adjust Volume - currently: " + cVol + "%");
		  dialog.setCancelable(true);
		  // Reset so that pressing OK without moving the bar sends no volume command.
		  volChange = false;
		  mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		   @Override
		   public void onStopTrackingTouch(SeekBar arg0) {
			   int nVol = arg0.getProgress();		
			   volumeText.setText("Adjust Volume - currently: " + nVol + "%");
			   float nVolume =  ((float)nVol / 100);
			   if(isDebug) Log.i(TAG, "New Volume is: " + Float.toString(nVolume) + "%");
			   volChange = true;
		   }

		   @Override
		   public void onStartTrackingTouch(SeekBar seekBar) {

		   }

		   @Override
		   public void onProgressChanged(SeekBar seekBar, int progress,
		    boolean fromUser) {
			   volChange = true;
		   }
		  }); 
		  // if button is clicked, close the custom dialog
		  dialogButton.setOnClickListener(new View.OnClickListener() {
		   @Override
		   public void onClick(View v) {
			   int nVol = mSeekBar.getProgress();		
			   if(isDebug) Log.i(TAG, "New Volume is: " + Integer.toString(nVol) + "%");
			   // Maps slider position to a fraction; for example, 42 becomes 0.42.
			   float nVolume =  ((float)nVol / 100);
			   sVolume = nVolume;
			   if(isDebug) Log.i(TAG, "New Volume is: " + Float.toString(nVolume) + "%");
			   if(volChange) setVolume(sVolume);
			   dialog.cancel();
		   }
		  });
		  // disconnect the device, then close the custom dialog
		  stopButton.setOnClickListener(new View.OnClickListener() {
		   @Override
		   public void onClick(View v) {
			   try {
				   if (mDevice != null) { 
						// The explicit media stop is sent only when isPaid is false; otherwise the
						// device is only disconnected.
						if(!isPaid) {
							mDevice.getMediaControl().stop(null);
						}
						mDevice.disconnect();
					}
				   
				   resetDeviceDisplay();
		    	   showPlaybackControls(false);
			      } catch(Exception ex) {
			    	  ex.printStackTrace();
			      }
			      
			   dialog.cancel();
		   }
		  });
		  dialog.show();
		    
		    
		  } catch(Exception ex) {
			  ex.printStackTrace();
		  }

		 }
	
	/**
	 * Returns true when storage write permission is already held or the check throws. Otherwise it
	 * starts the request and returns false, and the answer arrives in onRequestPermissionsResult.
	 */
	private boolean checkPermissions() {
	    try {
		    	Log.i(TAG, "ORP");
		        int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		        List<String> listPermissionsNeeded = new ArrayList<>();
		        if (writePermission != PackageManager.PERMISSION_GRANTED) {
		            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		        }
        		if (!listPermissionsNeeded.isEmpty()) {
        			// This request code must match the case in onRequestPermissionsResult.
        			ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 12277);
        			return false;
        		} 
	    } catch (Exception ex) {};
        return true;
	}

	private int permissionCode = 0;  
	private void showPermissionDialog() {
		AlertDialog.Builder builder;
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
			builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
		}else{
			builder = new AlertDialog.Builder(this);
		}
		
		String msg = getResources().getString(R.string.help_permissions);
		builder.setTitle("Please enable Permission")
		.setIcon(R.drawable.castie_96)
		.setMessage(
				msg)
				
				.setNegativeButton("I'M SURE", new  DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setPositiveButton("RE-TRY", new  DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Once openAppPSettings is set, retrying sends the user to the app's
						// system settings page instead of asking again.
						if(openAppPSettings) {
							try {
				            Intent myAppSettings = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				                    Uri.fromParts("package", getPackageName(), null));
				            myAppSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				            startActivity(myAppSettings);
							} catch(Exception ex) {}
						} else {
							checkPermissions();
						}
					}
				});
		builder.create().show();
	}

	@Override
	public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults){
	  super.onRequestPermissionsResult(permsRequestCode, permissions, grantResults);
	  Log.i(TAG, "ORPR");
	  switch(permsRequestCode){
	      case 12277:
	          boolean checkPermissions = true;
	          for (int res : grantResults) {
	              // True only if every requested permission was granted. An empty result array
	              // counts as granted.
	              checkPermissions = checkPermissions && (res == PackageManager.PERMISSION_GRANTED);
	          }
	          if (!checkPermissions) {
	        	  for (String perms : permissions) {
	        		  if (ActivityCompat.shouldShowRequestPermissionRationale(this, perms)) {
	        			    showPermissionDialog();
	        			} else if (ActivityCompat.checkSelfPermission(this,perms) != PackageManager.PERMISSION_GRANTED) {
	        				openAppPSettings = true;
        			        showPermissionDialog();
	        			}
	        	  }
	          }
	          break;
	  }
	}

	
	/**
	 * Shows or hides the device list. force of 2 always takes the hide branch; below 2 the current
	 * visibility decides.
	 */
	public void swapVisibilityLV(final int force) {
		if(isDebug)Log.i(TAG, "SV: " + String.valueOf(isTablet)+ " " + String.valueOf(isPortrait) + " :" + force);
		
		if(isTablet && !isPortrait) {
			// added delay to prevent double hit...
			long curTime = System.currentTimeMillis();
			// Swipes that arrive within 500 ms of the last accepted one are dropped, so one
			// gesture does not toggle twice.
			if((curTime-lastSCheck)<500) {
				if(isDebug)Log.i(TAG, "Ignoring swipe, too fast...");
			} else {
				if(isDebug)Log.i(TAG, "swipe ok...");
				lastSCheck = curTime;
				try {
		    		DisplayMetrics metrics = new DisplayMetrics();
		    		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		    		int pH, pW, pHW;
		    		pH = metrics.heightPixels;
		            pW = metrics.widthPixels;
		            pHW = pW / 2;
		        	llHide = (LinearLayout)findViewById(R.id.hide_ll);
		        	ViewGroup.LayoutParams params = llHide.getLayoutParams();  
		        	final float scale = getResources().getDisplayMetrics().density;
		        	// Converts dp to pixels with rounding; at density 2.0, 350 dp becomes 700 px.
		        	int lPixels = (int) (350 * scale + 0.5f);
		        	int sPixels = (int) (300 * scale + 0.5f);
		        	// In a tall window with at least 600 px per half width, the expanded width
		        	// becomes a quarter of the screen width in dp.
		        	if(pW < pH && pHW >= 600) {
						if(isDebug)Log.i(TAG, "AdjustingT: " + String.valueOf(tabletLV) + " " + pW);
						lPixels = (int) ((pHW/2) * scale + 0.5f);
						sPixels = lPixels;
					}
		        	int cPixels = (int) (110 * scale + 0.5f);
		        	// A narrow current width with force below 2 expands the list with labels.
		        	// Anything else collapses it to the 110 dp icon strip.
		        	if(params.width<350 && force<2) {
		        		params.width = lPixels;
		        		if(pW < 720 ) {
		        			params.width = sPixels;
		        		}
		        		adapter.showLabels(true);
		        		tabletLV = true;
		        	} else {
		        		params.width = cPixels;
		        		adapter.showLabels(false);
		        		tabletLV = false;
		        	}
		            if(isDebug)Log.i(TAG, "Exiting swapVisT: " + String.valueOf(tabletLV) + " " + pW);
	        } catch(Exception ex) {
	        	ex.printStackTrace();
	        }  
				
			}
			return;
		} else if(isTablet && isPortrait) {
			try {
	        	llHide = (LinearLayout)findViewById(R.id.hide_ll);
	        	ViewGroup.LayoutParams params = llHide.getLayoutParams();  
	        	final float scale = getResources().getDisplayMetrics().density;
	        	if(isDebug)Log.i(TAG, "T&P: " + String.valueOf(tabletLV));
			}finally {};
		
		}
		
		
		// On phones the toggle is skipped during a refresh, or when the touch began above the
		// device selector, so it does not fight the pull-to-refresh.
		if(!isTablet && (mySwipeRefreshLayout.isRefreshing() || deviceselect.getTop()>tYDown)) {
			if(isDebug)Log.i(TAG, "SRL: " + String.valueOf(mySwipeRefreshLayout.isRefreshing()));
			if(isDebug)Log.i(TAG, "dsGT: " + String.valueOf(deviceselect.getTop()) + " tyd: " + String.valueOf(tYDown));
		} else {
		runOnUiThread(new Runnable() {
		public void run() {
			View view = listview;
			int vis = view.getVisibility();
			int vis2 = playbackLayout.getVisibility();
			if(vis== View.VISIBLE || force==2) {
				Animation anim = new TranslateAnimation(
				        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				        Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
				anim.setDuration(750);
				anim.setFillAfter(true);
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {}

					@Override
				    public void onAnimationRepeat(Animation animation) {
				      
				    }

				    @Override
				    public void onAnimationEnd(Animation animation) {
				    	listview.setVisibility(View.GONE);
				    }
				});
				// On tablets in landscape the list is not hidden at once; the animation end
				// listener handles that.
				if(!isTablet || getScreenOrientation()==1) {
					view.setVisibility(View.GONE);
				}
			} else if(vis == View.GONE || force<2) {
				view.setVisibility(View.VISIBLE);
				deviceselect.setVisibility(View.VISIBLE);
				if(vis2==View.VISIBLE || force==2) {
					fragLayout.setPadding(0, 0, 0, 0);
					mScrape.setPadding(0, 0, 0, 0);
				} else {
					listview.setPadding(0, 0, 0, 0);
				}
			}
		}});
		
	}}
	
	// Sums the top offsets of the view and its parents up to the root view.
	private int findViewById2(View vx) {
	    if (vx.getParent() == vx.getRootView()) {
	        return vx.getTop();
	    }
	    // Recurses up the parent chain. This assumes every ancestor below the root is a View.
	    return vx.getTop() + findViewById2((View) vx.getParent());
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event){

	    // Each new touch records where it started and decides whether pull-to-refresh may begin.
	    // Touches below the computed boundary turn it off, unless a refresh is already running.
	    if (event.getAction() == MotionEvent.ACTION_DOWN) {
	    	tYDown = (int) event.getRawY();
	    	tXDown = (int) event.getRawX();
	    	try {
	    		wvTop = findViewById2(fragLayout);
	    		int cMb;
	    		if(!isTablet) {
	    			cMb = wvTop * 2 + deviceselect.getTop()/4;
	    		} else {
	    			cMb = 400 + wvTop * 2;
	    		}
	    		
	    		if(event.getRawY()+wvTop > cMb) {
	    			if(!mySwipeRefreshLayout.isRefreshing()) {
	    				mySwipeRefreshLayout.setEnabled(false);
	    				mySwipeRefreshLayout.setRefreshing(false);
	    			}
	    		} else {
	    			mySwipeRefreshLayout.setEnabled(true);
	    		}
	    	} catch(Exception ex) {ex.printStackTrace();}
        }
	    return super.dispatchTouchEvent(event);
	    }
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A GestureDetector built without an explicit Handler must be created on a thread with a
		// Looper, which holds for field initialisation in an Activity.
		return gestureDetector.onTouchEvent(event);
	}
	
	public boolean repeatAll = false, isPortrait = false , tryPos = false;
	
	public void workDM(final String url) throws Exception {
		// The AQuery callback is found by method name, so getDMEmbed must stay public and keep the
		// (String, String, AjaxStatus) signature. A -1 expire disables caching.
		aq.ajax(url, String.class, -1, this, "getDMEmbed");
	}
	

	public void getDMEmbed(String url, String response, AjaxStatus status) {
		String foundLink= "";
		if(isDebug) Log.i(TAG, String.valueOf(status.getCode()));
		if(response!=null) {

				// Each "url" entry is cut at its first quote. http links containing .mp4 are
				// sorted by the resolution text in them.
				String[] ytqlist = response.split("\"url\":\"");
				String th , s = "", s384 = "", s480 = "", s720 = "", s1080=""; 
				String sString = "stream_chromecast_url\":\"";
				if(response.contains(sString)) {
					int x = response.indexOf(sString);
					if(x>=0) {
						int sint = sString.length();
						int y = x + sint;
						th = response.substring(y);
						s = th;
						int z = th.indexOf("\"");
						if(z>=0) {
							s = th.substring(0,z).replace("\\", "");
						}
					}
				}
				for (String thumb : ytqlist) {
					  	String th1 = thumb;
					  	th1 = th1.replace("\\", "");
					  	int loc = th1.indexOf("\"");
					  	if(loc>=0) {
					  		th1 = th1.substring(0, loc);
						  	if(th1.startsWith("http")) {
							    	 if(th1.contains(".mp4")) {
							    		 if(th1.contains("1920") || th1.contains("1080")) s1080 = th1; else if(th1.contains("720")) s720 = th1; else if(th1.contains("480")) s480 = th1; else if(th1.contains("384")) s384 = th1;
							    	 } 
								  }
					  	
						  }
					};
					// The highest resolution found replaces the chromecast stream, which is only
					// kept when no mp4 entry matched.
					if(!s1080.equals("")) s = s1080;
					else  if(!s720.equals("")) s = s720;
					else  if(!s480.equals("")) s = s480;
					else  if(!s384.equals("")) s = s384;
					
				// Only links naming .mp4 or .m3u8 are played; anything else is dropped without a
				// message.
				if(!s.equals("") && (s.contains(".mp4") || s.contains(".m3u8"))) {
					foundLink = s;
					if(isDebug) Log.i(TAG, "FoundDM: " + String.valueOf(foundLink));
					wvVideoFound = false;
					setWVMediaItem(foundLink);
					
				}
		}
	}
		
	
	public void doVerySCheck(final String url) {
		try {
			workVeryGetVLink(url);
		} catch	(Exception ex) {
		}
	}
	public void workVeryGetVLink(final String url) throws Exception {
		aq.ajax(url, String.class, -1, this, "getVeryVLink");
	}

	public void getVeryVLink(String url, String response, AjaxStatus status) {
		if(isDebug) Log.i(TAG, "VeryStream: " + String.valueOf(status.getCode()));
		if(response!=null) {
			if(response.contains("\"videolink\"")) {
				int s = response.indexOf("\"videolink\"");
				if(s>=0) {
					// skip the marker and the character that follows it
					int a = "\"videolink\"".length() + 1;
					s = s + a;
					String t = response.substring(s);
					int y = t.indexOf("</p");
					if(y>=0) {
						String vl = t.substring(0,y);
						Log.i(TAG, "VS: " + String.valueOf(vl));
						String vl1 = "https://verystream.com/gettoken/" + vl + "?mime=true";
						getVeryVideo(vl1);
					}
				}
			}
		}
	}
	
	public void getVeryVideo(final String link) {
		Util.runInBackground(new Runnable() {
		    
		    public void run() {
		    	String a = "";
		    	try {
			            HttpConnection connection;
			            int rCode = 0;
			            connection = HttpConnection.newInstance(URI.create(link));
			            connection.setMethod(HttpConnection.Method.GET);
			            connection.execute();
			            rCode = connection.getResponseCode();
			            // The redirect target comes from the Location header whatever the status
			            // code is. A null or empty value means nothing is played.
			            a = connection.getResponseHeader("Location");
			            if(isDebug) Log.d("", "RESP " + String.valueOf(rCode));
			            if(rCode==200 || rCode ==201) {
			            	Log.i(TAG, "GVV: " + String.valueOf(rCode) + " " + a);
			            } else {
			            	Log.i(TAG, "GVV: " + String.valueOf(rCode) + " " + a);
			            }
			    } catch (Exception ex) {
			    	if(ex.getMessage()!=null) Log.i(TAG, ex.getMessage());
			    	ex.printStackTrace();
			    }
		    	Log.i(TAG, "GVV Done.");
		    	// The != comparison checks identity, not content, so it only rejects the literal
		    	// "" instance. setWVMediaItem is posted to the UI thread.
		    	if(a!=null && a!="") {
		    		final String b = a;
		    		runOnUiThread(new Runnable() {
		                public void run() {
		                	setWVMediaItem(b);
		                }});
		    		
		    	}
		    }
		});
	}
	
	public void doVerySVLink(final String url) {
		try {
			workVeryGetVideo(url);
		} catch	(Exception ex) {
		}
	}
	public void workVeryGetVideo(final String url) throws Exception {
		aq2.ajax(url, String.class, -1, this, "getVeryVideo");
	}
	/**
	 * This is the AQuery callback named in workVeryGetVideo; it only logs the redirect and the
	 * status.
	 */
	public void getVeryVideo(String url, String response, AjaxStatus status) {
		if(isDebug) Log.i(TAG, "VeryStream: " + status.getRedirect());
		if(isDebug) Log.i(TAG, "VeryStream: " + String.valueOf(status.getCode()));
	}
	public void doCastieCheck() {
		if(isCastie) return;
		long curTime = System.currentTimeMillis();
		try{
		        // The update check runs at most once every 600000 ms, which is 10 minutes. It is
		        // skipped entirely when isCastie is true.
		        if(curTime-lastCCheck >= 600000) { 
		        	if(isDebug)Log.i(TAG, "Castie Check...");
		        	lastCCheck = curTime;
				    workCastie("https://updates.example/app/appVer.txt");
		        } else {
		        	if(isDebug) Log.i(TAG, "CC Delay..." + String.valueOf(curTime)+ ":" + String.valueOf(lastCCheck));
		        }
			}catch(Exception ex) {
				if(isDebug) ex.printStackTrace();
			}
	}
	
	public void workCastie(String url) throws Exception {
		aq.ajax(url, String.class, -1, this, "getCastieKS");
	}
}
