/*
 * Settings screen that loads one of two preference layouts depending on Utils.checkIsValid(). It
 * wires click handlers for refreshing the ad blocker, clearing the web cache and cookies, and
 * resetting the home page, plus a redeem-code field on the non-premium layout. Network work runs
 * in two static AsyncTasks that report back through the static progress dialog and weak activity
 * references. doResume rebuilds the preference summaries from SharedPreferences on each resume and
 * whenever a watched key changes, and it also refreshes cUID, which the redeem request sends.
 * Redeem requests are limited to one every three minutes per activity instance through lastCCheck.
 */
package amo.castie.roku;

import amo.castie.torrents.utils.ThreadUtils;
import amo.utils.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.util.EntityUtils;

public class EditSettings extends PreferenceActivity {

	/**
	 * Created at the end of onCreate, so the instance-id lookup in doResume, which runs after
	 * onCreate, finds it set.
	 */
	FAHelper faHelper;
	static String TAG = "CastieSettings";

	/**
	 * Static so the static nested tasks and closeDialog can reach it without an activity
	 * reference; each showDialog call replaces it, so only the latest dialog can be closed.
	 */
	public static ProgressDialog dialog;
	private Context activity;

	/**
	 * Counts clicks on the ad-blocker item between forced updates.
	 */
	private int adBlockClicks = 0;
	
	String redeemCode = "";
	/**
	 * Filled by doResume and sent with each redeem request; it is empty whenever the shared
	 * analytics instance is not yet set up.
	 */
	public String cUID = "";
	/**
	 * Time in milliseconds of the last redeem request sent; starting at zero lets the first
	 * attempt pass the three-minute gate.
	 */
	public long lastCCheck = 0;
	
	/**
	 * Result of Utils.checkIsValid() at creation; the upgrade and redeem-code items are looked up
	 * only when it is false.
	 */
	public boolean civ = false;
	
    @Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activity = this;

		civ = Utils.checkIsValid();
		
		if (civ) {
			addPreferencesFromResource(R.layout.preferences_premium);
			setTitle("Castie Premium");
		} else {
			// The non-premium layout must define the "upgrade" and "rCode" keys, since
			// findPreference returns null otherwise and the calls on them throw inside onCreate.
			addPreferencesFromResource(R.layout.preferences);
			// Handle upgrade
			Preference upgradeButton = (Preference) findPreference("upgrade");
			upgradeButton.setIntent(new Intent(getApplicationContext(),
					amoUpgrade.class));
		}

		// These keys are used with either layout; a missing one makes the listener setup below
		// throw.
		final Preference wvBlocked = findPreference("wvBlocked");
		final Preference wvBCache = findPreference("bCache");
		final Preference wvBCookies = findPreference("bCookies");
		final Preference wvHomePage = findPreference("rsHome");
		final Preference wvTimeDisplay = findPreference("timeDisplay");

		// Update the ad blocker lists; five clicks force the update
		wvBlocked
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						try {
							// Each click shows a progress dialog and starts a task: clicks one to
							// four pass "update", so a list is fetched only if its file is missing
							// or at least 7 days old, while the fifth passes "override" to fetch
							// both regardless of age and restarts the count at zero.
							adBlockClicks++;
							showDialog("Updating Ad Blocker, please wait...");
							if (adBlockClicks >= 5) {
								adBlockClicks = 0;
								if (Constants.isDebug)
									Log.i(TAG, "Override: ADB Check");
								new AdBlockUpdateTask((Activity) activity)
										.execute(new String[]{"override"});
							} else
								new AdBlockUpdateTask((Activity) activity)
										.execute(new String[]{"update"});
						} catch (Exception ex) {
							if (Constants.isDebug)
								ex.printStackTrace();
						}
						return true;
					}
				});

		// Handle clear cache button
		wvBCache.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						try {
							// Deletes the WebView database files by name, then raises CastieGUI's
							// clear-cache flag; the popup shows only if none of these steps threw.
							getBaseContext().deleteDatabase("webview.db");
							getBaseContext().deleteDatabase("webviewCache.db");
							CastieGUI.setClearWVCache(true);
							showPopup("Web Browser Cache","\nThe cache was removed successfully.");
						} catch (Exception ex) {
							if (Constants.isDebug)
								ex.printStackTrace();
						}
						return true;
					}
				});

		// Handle clear cookies button
		wvBCookies.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						try {
							// Removes every cookie of the app's WebView; a failure in either call
							// skips the success popup.
							CookieSyncManager.createInstance(getBaseContext());
							CookieManager.getInstance().removeAllCookie();
							showPopup("Web Browser Cookies","\nThe cookies were removed successfully.");
						} catch (Exception ex) {
							if (Constants.isDebug)
								ex.printStackTrace();
						}
						return true;
					}
				});

		// Reset web browser home page
		wvHomePage.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						try {
							SharedPreferences sp = PreferenceManager
									.getDefaultSharedPreferences(getBaseContext());
							SharedPreferences.Editor sEdit = sp.edit();
							// commit writes synchronously, so the value is stored before the popup
							// appears; the write also fires the change listener below with key
							// "webHome", which triggers no refresh.
							sEdit.putString("webHome", "http://media.example/app/main.html");
							sEdit.commit();
							showPopup("Web Browser Home","\nThe home page was reset successfully.");
						} catch (Exception ex) {
							if (Constants.isDebug)
								ex.printStackTrace();
						}
						return true;
					}
				});

		// Changing subtitleLang, timeJump or timeDisplay re-runs doResume so the summaries show
		// the new choice at once; any other key causes no refresh.
		SharedPreferences.OnSharedPreferenceChangeListener SPChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
						public void onSharedPreferenceChanged(SharedPreferences prefs,
								String key) {
							Log.i(TAG, "spc: " + key);
							if (key.equals("subtitleLang")
									|| key.equals("timeJump")
									|| key.equals("timeDisplay")) {
								doResume();
							} else if (key.equals("webHome")) {
								// Nothing to update
							} else if (key.equals("rCode")) {
								// Nothing to update
							}
						}
					};

		// Redeem code logic
		final Preference playerRedeemCode;
		if (!civ) {
			
			playerRedeemCode = (Preference) findPreference("rCode");
			
			playerRedeemCode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
	
				@Override
				public boolean onPreferenceChange(Preference preference,
						Object newValue) {
					if (preference.hasKey()) {
						boolean codeError = false;
						String codeErrorText = "";
						try {
							String key = (String)newValue;
							if (Constants.isDebug)
								Log.i(TAG, "key: " + key.toUpperCase());
							// Codes are upper-cased first; one of 8 or more characters shows the
							// progress dialog and goes to doCastieRedeem with the current cUID,
							// while a shorter one only gets a toast.
							redeemCode = key.toUpperCase();
							if (redeemCode.length() >= 8) {
								runOnUiThread(new Runnable() {
									public void run() {
										showDialog("Checking Castie Redeem code");
										doCastieRedeem(redeemCode,cUID);
									}
								});
							} else {
								codeError = true;
								codeErrorText = "Please double check your code length, it needs to be 8 characters.";
							}
						} catch (Exception ex) {
							// Any exception, such as a non-String or null value, ends in the
							// generic error toast.
							ex.printStackTrace();
							codeErrorText = "An unknown error occured, please try again later.";
							codeError = true;
						}
						if (codeError)
							Utils.sendToast(activity, codeErrorText, Toast.LENGTH_LONG);
					}
					// Returning false stops the preference framework from saving newValue, so the
					// stored rCode is changed only when RedeemCodeTask blanks it.
					return false;
				}
			});
		}
		
		// Register the normal listeners
		PreferenceManager.getDefaultSharedPreferences(getBaseContext())
				.registerOnSharedPreferenceChangeListener(SPChangeListener);

		// Setup FAHelper
		faHelper = new FAHelper(TAG,this);
		// The page view name is "/CastieSettings" followed by Constants.castieVer.
		if (faHelper != null)
			faHelper.trackPageView("/" + TAG + Constants.castieVer);
	}

    /**
     * Rebuilds the summaries of the ad-blocker, subtitle, time-jump and time-display items from
     * the current preferences, using "en", "30" and "dur" when a key is unset, and refreshes cUID.
     * Any exception ends it silently, leaving the summaries not yet set unchanged.
     */
    public void doResume() {
		try {
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(getBaseContext());
			SharedPreferences.Editor sEdit = sp.edit();
			long adsBlocked = sp.getLong("adsBlocked", 0);
			String currentSub = sp.getString("subtitleLang", "en");
			String currentTimeJump = sp.getString("timeJump", "30");
			// Any stored value other than "dur" is shown as time remaining.
			String currentTimeDisplay = sp.getString("timeDisplay", "dur"); // dur
																			// or
																			// tr
			if (currentTimeDisplay.equals("dur"))
				currentTimeDisplay = "Duration of media";
			else
				currentTimeDisplay = "Time Remaining of media";
			int stIndex = -1;
			// Find array index of current selected subtitle
			String[] lpST = getResources().getStringArray(R.array.subtitleArray);
			String[] lpSTV = getResources().getStringArray(R.array.subtitleValues);
			// Get index
			for (String lp : lpSTV) {
				stIndex++;
				if (lp.equals(currentSub))
					break;
			}
			String cText = getResources().getString(R.string.stCST) + " ";
			Preference wvBlocked = findPreference("wvBlocked");
			Preference subtitle = findPreference("subtitleLang");
			Preference timejump = findPreference("timeJump");
			Preference timedisplay = findPreference("timeDisplay");
			// The count is formatted with grouping separators, e.g. 12345 becomes "12,345" in an
			// English locale.
			String wbText = getResources().getString(R.string.stCB) + " "
					+ String.format("%,d", adsBlocked) + " Ad's\n"
					+ "Castie v0.979.357c";
			wvBlocked.setSummary(wbText);
			subtitle.setSummary(getResources().getString(R.string.lp_st_sum)
					+ cText + lpST[stIndex]);
			timejump.setSummary(getResources().getString(R.string.lp_qtj_sum)
					+ cText + currentTimeJump + " seconds");
			timedisplay.setSummary(getResources().getString(
					R.string.lp_ptd_sum)
					+ cText + currentTimeDisplay);
			
	        if (faHelper != null) {
	        	// getFBInstanceID returns an empty string until the helper's background setup has
	        	// created the analytics instance, so an early resume can leave cUID empty.
	        	cUID = FAHelper.getFBInstanceID();
	        	if (!civ)
	        		findPreference("rCode").setSummary(getResources().getString(R.string.et_code_sum) + " ID: " + cUID);
	        }
		} catch (Exception ex) {
			return;
		}
	}
    
    @Override
	protected void onResume() {
		super.onResume();
		doResume();
	}
    
	@Override
	protected void onStop() {
		super.onStop();
		// Finishing on stop ends the activity whenever it leaves the screen, so returning to
		// settings creates it anew and runs onCreate again.
		finish();
	}
	
	public boolean checkKeyInstall() {
		boolean isInstalled=false;
		String app_pkg_name = getPackageName();
		PackageManager manager = this.getPackageManager();
		PackageInfo info;
		try {
			info = manager.getPackageInfo(app_pkg_name, 0);
			if (info.sharedUserId==null)
				return false;
	        String sharedUserId = info.sharedUserId;

	    } catch (PackageManager.NameNotFoundException e) {
	        e.printStackTrace();
	    }
		return isInstalled;
	}

	/**
	 * Shows a one-button alert whose OK handler is empty because the button dismisses the dialog
	 * by itself; the Material alert theme is used on API 21 and later.
	 */
	public void showPopup(String title, String message) {
		try {
			AlertDialog.Builder alertDialogBuilder;
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	        	alertDialogBuilder = new AlertDialog.Builder(this,android.R.style.Theme_Material_Dialog_Alert);
	        } else {
	        	alertDialogBuilder = new AlertDialog.Builder(this);
	        }
			
			alertDialogBuilder.setTitle(title)
					.setMessage(message)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int id) {
										}
									}
								)
					.setIcon(R.drawable.castie_96)
					.show();
			return;
		} catch (Exception ex) {
			if (Constants.isDebug)
				ex.printStackTrace();
		}
	}
	
	public void showDialog(String message)
	{
	    try
	    {
	        // Each call builds a new dialog and overwrites the static field, and cancelable lets
	        // the back key dismiss it. Errors are swallowed, so a failure leaves no dialog shown.
	        dialog = new ProgressDialog(this);
	        dialog.setMessage(message);
	        dialog.setIndeterminate(true);
	        dialog.setCancelable(true);
			ProgressBar pb = new ProgressBar(this,null,android.R.attr.progressBarStyle);
			Drawable drawable = pb.getIndeterminateDrawable();
			// Tints the platform spinner drawable with holocyan2 using MULTIPLY before handing it
			// to the dialog.
			drawable.setColorFilter(ContextCompat.getColor(this,R.color.holocyan2), PorterDuff.Mode.MULTIPLY);
			dialog.setIndeterminateDrawable(drawable);
	        dialog.show();
	    }
	    catch(Exception ex)
	    {

	    }
	}
	public static void closeDialog()
	{
	    try
	    {
	        // If no dialog was ever shown, the null dereference is caught and ignored, so callers
	        // may call this unconditionally.
	        dialog.dismiss();
	    }
	    catch(Exception ex)
	    {

	    }
	}
	
	/**
	 * Returns date2 minus date1 in the given unit; TimeUnit.convert truncates, so 6 days 23 hours
	 * gives 6, and a date1 after date2 gives a negative value.
	 */
	public static long getDateDiff(Date date1, Date date2, TimeUnit timeUnit) {
	    long diffInMillies = date2.getTime() - date1.getTime();
	    return timeUnit.convert(diffInMillies,TimeUnit.MILLISECONDS);
	}
	
	public void doCastieRedeem(String code, String id) {
		try {
			long currentTime = System.currentTimeMillis();
			long dist = currentTime - lastCCheck;

			// 1000 * 60 * 3 is 180000 ms. A request is sent only if that much time has passed
			// since the last one, and lastCCheck is updated before sending, so a request that
			// fails still counts. Otherwise a toast asks the user to wait and the dialog opened by
			// the caller is closed.
			if (dist >= 1000 * 60 * 3) {
				lastCCheck = currentTime;

				String iurl = "https://media.example/app/redeem.php?k="
						+ code + "&id=" + id;
					RedeemCodeTask rct = new RedeemCodeTask((Activity) activity);
					// Run in parallel if possible
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						rct.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
								new String[]{iurl, cUID});
					else
						rct.execute(new String[]{iurl, cUID});
			} else {
				dist = currentTime - lastCCheck;
				Log.i(TAG, "dist: " + Long.toString(dist));
				Utils.sendToast(this, "Please try again in 3 minutes.", Toast.LENGTH_LONG);
				closeDialog();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Sends a redeem request built as {url, id} off the UI thread, then shows the result and may
     * blank the stored code. Being static, it holds no implicit activity reference, and the weak
     * reference lets a finished activity be collected while the request runs.
     */
    private static final class RedeemCodeTask extends AsyncTask<Object, Void, Object> {

		/**
		 * Set on the background thread for any of the three recognised server replies;
		 * onPostExecute then blanks the stored rCode, and AsyncTask makes the write visible there.
		 */
		boolean clearCode = false;
		WeakReference<Activity> activityRef;
		
		@Override
		protected void onPreExecute() {

		}

		@Override
		protected final Object doInBackground(Object... objects) {

			// The task is started with a String[], which arrives as this varargs array, so the
			// cast succeeds.
			return checkRedeemCode((String[]) objects);
		}

		@Override
		protected final void onPostExecute(final Object result) {
			String rStatus = null;
			rStatus = (String) result;

			try {
				closeDialog();
			} catch (Exception ex) {

			}
			
			// The status is empty only when no URL was given, and then nothing is shown; otherwise
			// a toast appears if the activity still exists.
			if (!rStatus.equals("") && activityRef != null && activityRef.get() != null) {
				Utils.sendToast(activityRef.get(), rStatus, Toast.LENGTH_LONG);
				if (clearCode) {
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activityRef.get());
					SharedPreferences.Editor prefEd = sp.edit();
					prefEd.putString("rCode", "");
					prefEd.commit();
				}
			}
			Log.i("CastieUpdater", "Completed: " + String.valueOf(result));
		}

		public RedeemCodeTask(final Activity activity) {
			this.activityRef = new WeakReference<Activity>(activity);
		}

		/**
		 * Success needs the body to contain "200 Guaranteed" and the sent id (urls[1]), and the
		 * HTTP status to be 200. Failing that, "403 Forbidden Already" and then "403 Forbidden
		 * Invalid" in the body pick their messages. Any other body gives the generic error with
		 * clearCode left false, and an exception also gives the generic error.
		 */
		private String checkRedeemCode(final String... urls) {
			String returnString = "";
			if (urls[0] != null) {
				try {
					if (Constants.isDebug)
						Log.i(TAG, "iurl: " + urls[0]);
					String ret = "There was an unknown error, please try again later.";
					HttpGet httpget = new HttpGet(urls[0]);
					HttpClient httpclient = new DefaultHttpClient();
					BasicHttpResponse response = (BasicHttpResponse) httpclient.execute(httpget);
					String strGet = EntityUtils.toString(response.getEntity());
					int statusCode = response.getStatusLine().getStatusCode();

					if (strGet.contains("200 Guaranteed") && strGet.contains(urls[1]) && statusCode == 200) {
						Log.i(TAG, "Castie Redeem Check: 200!");
						ret = "Congratulations, your code was redeemed.";
						clearCode = true;
				        String [] aCheck = strGet.split(":");
				        boolean isNum = false;
				        int offset = 0;
				        for (String pC : aCheck) {
				        	if (offset == 2) {
				        		try {
				        			Integer.parseInt(pC);
				        		} catch (Exception ex) {
				        		}
				        	}
				        	if (offset == 3) {
				        		try {
				        			Integer.parseInt(pC);
				        			isNum = true;
				        		} catch (Exception ex) {
				        			isNum = false;
				        		}
				        	}
				        	offset++;
				        }
					} else if (strGet.contains("403 Forbidden Already")) {
						Log.i(TAG, "Castie Redeem Check: Already redeemed");
						ret = "Your code was already redeemed.  You may only redeem it once.";
						clearCode = true;
						ThreadUtils.runOnUiThread(new Runnable() {
							@Override
							public void run() {

							}
						});
					} else if (strGet.contains("403 Forbidden Invalid")) {
						Log.i(TAG, "Castie Redeem Check: Invalid");
						ret = "The redeem code you entered is invalid.";
						clearCode = true;
					} else {
						Log.i(TAG, "Castie Redeem Check: null");
					}
					returnString = ret;
				} catch (Exception ex) {
					ex.printStackTrace();
					returnString = "There was an unknown error, please try again later.";
				}
			}
			return returnString;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Drops the static reference so the dialog, and the context it holds, is not kept
			// after destruction; the dialog itself is not dismissed here.
			if (dialog != null) {
				dialog = null;
			}
		} catch (Exception ex) {

		}
	}
	
	/**
	 * Downloads the two ad-block lists into the app-private files "adblock.txt" and "adb_kwd.txt"
	 * and reloads the blocker when either was written. Any non-null first parameter other than
	 * "override" behaves like "update".
	 */
	static final class AdBlockUpdateTask extends
			AsyncTask<Object, Void, Object> {
		boolean flag = false;
		WeakReference<Activity> activityRef;

		public AdBlockUpdateTask(final Activity activity) {
			this.activityRef = new WeakReference<Activity>(activity);
		}

		@Override
		protected void onPreExecute() {

		}

		private static String updateAdBlockLists(final String... urls) {
			String returnString = "";
			if (urls[0] != null) {
				String iurl1 = "https://media.example/app/adb/adblock.txt";
				String iurl2 = "https://media.example/app/adb/adb_kwd.txt";
				boolean breakFlag = false;
				// "override" forces both downloads whatever the age of the files.
				boolean breakOverride = urls[0].equals("override");
				/***** Get ADBU *****/
				if (Constants.isDebug)
					Log.i(TAG, "inCAB");
				try {
					Date date1;
					Date date2 = new Date();
					File fAdbTime = CastieLoader.mAppContext
							.getFileStreamPath("adblock.txt");
					// A list is fetched if its file is missing or its modification time is at
					// least 7 whole days away in either direction, e.g. 7 days old, or 7 days
					// ahead after a clock change; if this check throws, the list is skipped.
					if (fAdbTime.exists()) {
						long days;
						if (Constants.isDebug)
							Log.i(TAG, "inCAB: ADBE");
						date1 = new Date(fAdbTime.lastModified());
						days = getDateDiff(date1, date2, TimeUnit.DAYS);
						if (Math.abs(days) >= 7 || breakOverride)
							breakFlag = true;
						else
							breakFlag = false;
						try {
							if (Constants.isDebug)
								Log.i(TAG, "inCAB: ADBE: " + days + " : "
										+ new Date(fAdbTime.lastModified()));
						} catch (Exception ex) {

						}
					} else
						breakFlag = true;
				} catch (Exception ex) {
					breakFlag = false;
				}

				if (breakFlag) {
					try {
						if (Constants.isDebug)
							Log.i(TAG, "inCAB: ADB");
						HttpGet httpget = new HttpGet(iurl1);
						HttpClient httpclient = new DefaultHttpClient();
						BasicHttpResponse response = (BasicHttpResponse) httpclient
								.execute(httpget);
						String strGet = EntityUtils.toString(response
								.getEntity());
						// An empty body leaves the old file in place; a non-empty one replaces the
						// file whole, and the status string gains a marker so onPostExecute knows
						// something changed.
						if (!strGet.equals("")) {
							FileOutputStream fos = CastieLoader.mAppContext
									.openFileOutput("adblock.txt",
											Context.MODE_PRIVATE);
							fos.write(strGet.getBytes());
							fos.close();
							returnString += "Updated ADB...";
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				/***** Get ADBK *****/
				breakFlag = false;
				// Same age rule for the keyword list; breakFlag was reset just above, so an
				// exception here also skips its download.
				try {
					Date date1;
					Date date2 = new Date();
					File fAdbTime = CastieLoader.mAppContext
							.getFileStreamPath("adb_kwd.txt");
					if (fAdbTime.exists()) {
						long days;
						if (Constants.isDebug)
							Log.i(TAG, "inCAB: ADBKE");
						date1 = new Date(fAdbTime.lastModified());
						days = getDateDiff(date1, date2, TimeUnit.DAYS);
						if (Math.abs(days) >= 7 || breakOverride)
							breakFlag = true;
						else
							breakFlag = false;
						if (Constants.isDebug)
							Log.i(TAG, "inCAB: ADBKE: " + days + " : "
									+ new Date(fAdbTime.lastModified()));
					} else
						breakFlag = true;
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				if (breakFlag) {
					try {
						if (Constants.isDebug)
							Log.i(TAG, "inCAB: ADBK");
						HttpGet httpget = new HttpGet(iurl2);
						HttpClient httpclient = new DefaultHttpClient();
						BasicHttpResponse response = (BasicHttpResponse) httpclient
								.execute(httpget);
						String strGet = EntityUtils.toString(response
								.getEntity());
						// Same rule for the keyword file: it is replaced only by a non-empty body.
						if (!strGet.equals("")) {
							FileOutputStream fos = CastieLoader.mAppContext
									.openFileOutput("adb_kwd.txt",
											Context.MODE_PRIVATE);
							fos.write(strGet.getBytes());
							fos.close();
							returnString += "Updated ADBK";
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

			}
			// Empty when neither list was written, which onPostExecute reports as up to date.
			return returnString;
		}

		@Override
		protected final Object doInBackground(Object... params) {
			return updateAdBlockLists((String[]) params);
		}

		@Override
		protected final void onPostExecute(final Object result) {
			String rStatus = (String) result;
			// Dismiss popup
			try {
				closeDialog();
			} catch (Exception ex) {

			}

			// An empty result means nothing was downloaded. Otherwise AdBlocker reloads on a
			// separate thread, keeping its work off the UI thread, and the success toast appears
			// at once, possibly before the reload ends.
			if (rStatus.equals("")) {
				rStatus = "Update not needed.";
				if (activityRef != null && activityRef.get() != null)
					Utils.sendToast(activityRef.get(), "The Castie Ad Blocker is up to date.",
							Toast.LENGTH_LONG);
			} else if (activityRef != null && activityRef.get() != null) {
				(new Thread() {
					@Override
					public void run() {
						try {
							// Reload the ADB database
							AdBlocker.reloadFromAssets(CastieLoader.mAppContext);
							if (Constants.isDebug)
								Log.i(TAG, "AD Block Loaded Assets");
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}).start();
				Utils.sendToast(activityRef.get(),
						"Castie Ad Blocker was updated successfully.",
						Toast.LENGTH_LONG);
			}
			Log.i("CastieUpdater", "Completed: " + String.valueOf(rStatus));
		}
	}

}
