/*
 * Brings the app up at process start by installing the crash reporter and letting fixFinalize stop
 * the finalizer watchdog and wrap the crash handler. It then starts the Samba proxy, local proxy,
 * UPnP router and notification services, keeping each start intent in a static field. It also
 * swaps System.out for a filtering stream and initializes ad blocking, the notification channel
 * and device discovery. restartIfNeeded uses the contexts that onCreate stores, so onCreate must
 * have run first.
 */
package amo.castie.roku;

import amo.castie.http.LocalProxyService;
import amo.smb.SambaProxyService;
import amo.utils.Utils;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.connectsdk.discovery.DiscoveryManager;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.TimeoutException;

public class CastieLoader extends MultiDexApplication {
	public static final double VOLUME_INCREMENT = 0.05;
	static String license;
	static String installer;
	/**
	 * Holds the System.out in place when the class loads, before the filter below replaces it, so
	 * the filter prints to the original stream instead of calling itself.
	 */
	public static PrintStream ps = System.out;

	private static final String PROPERTY_ID = "UA-XXXXXXXX-X";

	public static int GENERAL_TRACKER = 0;

	public static Intent sambaProxyIntent;
	public static Intent localProxyIntent;
	public static Intent service3;
	public static Intent upnpRouterIntent;
	public static Intent notificationIntent;


	public static Context mAppContext;
	public static Application tContext;
	
	private static String APPLICATION_ID;
	public static String TAG = "CastieLoad";
	
	public enum TrackerName {
		APP_TRACKER,
		GLOBAL_TRACKER,
		ECOMMERCE_TRACKER
	}

	public CastieLoader() {
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
        // Runs before fixFinalize so the crash reporter's handler is the one fixFinalize captures
        // and falls back to.
        Fabric.with(this, new Crashlytics());
		
		fixFinalize();

		tContext = this;
		mAppContext = this;

		try {
			// Each start happens only while its static intent is still null; one exception in this
			// block skips every service after it, since they share one try.
			if(sambaProxyIntent == null){
				sambaProxyIntent = new Intent(this, SambaProxyService.class);
				startService(sambaProxyIntent);
			}

			if(localProxyIntent == null){
				localProxyIntent = new Intent(this, LocalProxyService.class);
				startService(localProxyIntent);
			}

			if(upnpRouterIntent == null){
				upnpRouterIntent = new Intent(this, CastieUpnpRouterService.class);
				startService(upnpRouterIntent);
			}
			if(notificationIntent == null){
				notificationIntent = new Intent(this, CastieNotificationService.class);
				startService(notificationIntent);
			}
		} catch (Exception e) {

			if (e.getMessage() != null)
				Log.e(TAG, "err: " + e.getMessage());
		}
		
		PackageManager packageManager = getPackageManager();
		PackageInfo packageInfo;
		try {
			packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
			String s = packageInfo.sharedUserId;
			if(Constants.isDebug)
				Log.i(TAG, "SUID: "+s);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		
		// getInstallerPackageName throws IllegalArgumentException when the package is not
		// installed; the field then stays null, and separate try blocks keep one failure from
		// skipping the other.
		try{
			installer = packageManager.getInstallerPackageName(
			  "amo.castie.app");
		}catch(Exception e){
		}
		try{
			license = packageManager.getInstallerPackageName(
			  "amo.castie.app.license");
		}catch(Exception e){
		}

		
		mAppContext = getApplicationContext();
		APPLICATION_ID = getString(R.string.castie_cid);

		// Filter noisy lines out of System.out
		Thread soutThread = new Thread(new Runnable() { 

            @Override
            public void run() { 

            	PrintStream defaultStream = System.out; 

            	// Only print(String) is overridden: text containing HTTPLog or detatch() is
            	// dropped and the rest goes to ps with a line break; other write methods reach
            	// defaultStream unchanged.
            	System.setOut(new PrintStream(defaultStream) { 

            	    @Override 
            	    public void print(String string) { 
            	    	if(!string.contains("HTTPLog") && !string.contains("detatch()"))
            	    		ps.println(string); 
            	    } 
            	}); 

            } 

          }, "CastieSOut") ;

        soutThread.start();

        AdBlocker.init(this);
		Utils.createNotificationChannel(this);
			try{
				DiscoveryManager.init(getApplicationContext());
			}catch(Exception e){
				e.printStackTrace();
			}
	}


	public void startCastieServices(int delay, Context context, Class<?> s) {
	}
	

	/**
	 * Starts each service again through mAppContext when its singleton is null, and asks the two
	 * proxies, when alive, to run their own restartIfNeeded. Each check has its own try, and the
	 * flags s0 (Samba), s1 (UPnP), s2 (local proxy) and s3 (notification) feed only the debug log.
	 */
	public static void restartIfNeeded(){
	    boolean s0 = false, s1 = false, s2 = false, s3 = false;

		try{
			if(CastieUpnpRouterService.getInstance() != null){
				s1=true;
			}else{
				upnpRouterIntent = new Intent(tContext, CastieUpnpRouterService.class);
				mAppContext.startService(upnpRouterIntent);
			}
		} catch (Exception e){
			if(Constants.isDebug){
				e.printStackTrace();
			}
		}
		
		try{
			if(LocalProxyService.getInstance() != null){
				LocalProxyService.getInstance().restartIfNeeded();
					s2 = true;
			} else {
				localProxyIntent = new Intent(tContext, LocalProxyService.class);
				mAppContext.startService(localProxyIntent);
				s2 = false;
			}
		} catch (Exception e){
			if(Constants.isDebug){
				e.printStackTrace();
			}
		}
		
		try{
			if(SambaProxyService.getInstance() != null){
				SambaProxyService.getInstance().restartIfNeeded();
				s0 = true;
			} else {
				sambaProxyIntent = new Intent(tContext, SambaProxyService.class);
				mAppContext.startService(sambaProxyIntent);
				s0 = false;
			}
		} catch (Exception e){
			if(Constants.isDebug){
				e.printStackTrace();
			}
		}		

		try{
			if(CastieNotificationService.getInstance() == null){
				notificationIntent = new Intent(tContext, CastieNotificationService.class);
				mAppContext.startService(notificationIntent);
				s3 = false;
			} else s3 = true;
		} catch (Exception e){
			if(Constants.isDebug){
				e.printStackTrace();
			}
		}
		
		if(Constants.isDebug)
		Log.i(TAG,"RIN s0: "+s0+" s1: "+s1+" s2: "+s2+" s3: "+s3);
	}

	public static Context CastieContext() {
		return mAppContext;
	}

	/**
	 * Captured again by fixFinalize just before it installs its own handler, after the crash
	 * reporter has installed its handler, so the fallback below passes to that one and not back
	 * to itself.
	 */
	Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread
			.getDefaultUncaughtExceptionHandler();


	// Stops the finalizer watchdog and swallows its timeout crashes
	public void fixFinalize() {

			// The watchdog is reached by reflection: stop() is looked up on its superclass and
			// invoked on the static INSTANCE field; if any step fails, the handler below is still
			// installed.
			try {
				Class<?> clazz = Class
						.forName("java.lang.Daemons$FinalizerWatchdogDaemon");

				Method method = clazz.getSuperclass().getDeclaredMethod("stop");
				method.setAccessible(true);

				Field field = clazz.getDeclaredField("INSTANCE");
				field.setAccessible(true);

				method.invoke(field.get(null));

			} catch (Exception e) {
				e.printStackTrace();
			} catch (Throwable e) {
				e.printStackTrace();
			}

		defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

			@Override
			public void uncaughtException(Thread thread, Throwable e) {

				String t = null;
				try {
					if (e.getMessage() != null) {
						t = e.getMessage();
					}
				} catch (Exception ezz) {
				}

				// Three cases are only logged and never reach the previous handler: a
				// TimeoutException on the thread named FinalizerWatchdogDaemon, a TimeoutException
				// whose message contains "timed out" on any thread, and any throwable whose
				// message contains "whisperlink". TimeoutException("read timed out") on a worker
				// thread takes the second branch.
				if (thread.getName().equals("FinalizerWatchdogDaemon") && e instanceof TimeoutException) {
						if(t != null)
						Log.e(TAG, t);
				} else if (t != null && t.contains("timed out") && e instanceof TimeoutException) {
						Log.e(TAG, t);
				} else if (t != null && t.contains("whisperlink")) {
						Log.e(TAG, t);
				} else {
					// Everything else goes to the handler captured just before this one was
					// installed.
					defaultUncaughtExceptionHandler.uncaughtException(thread, e);
				}
			}

		});

	}

}
