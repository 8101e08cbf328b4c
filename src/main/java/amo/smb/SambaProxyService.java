/*
 * Android service that keeps one SambaProxy in static fields and keeps it running. The proxy is
 * built on a background thread named CastieSPS, started from onStartCommand or startServer. On
 * success the proxy is stored and serverStarted is set; on failure another startServer is posted
 * to the shared Handler 30 seconds later. The externally set running flag gates startServer, and
 * switching it from true to false schedules reStart 30 seconds later unless a start is still
 * pending. onDestroy cancels queued posts and stops the proxy.
 */
package amo.smb;

import amo.castie.roku.Constants;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

public class SambaProxyService extends Service {
	public static final String TAG = "SPS";
	private static SambaProxy proxy;
	private static SambaProxyService instance;
	private static boolean serverStarted = false;
	private static boolean running = false;
	/**
	 * Created when the class loads, so it posts to the Looper of the thread that first loads this
	 * class, and every delayed restart runs there.
	 */
	private static Handler handler  = new Handler();
	/**
	 * Set while onStartCommand's start thread runs, so that setRunning does not queue a restart on
	 * top of it.
	 */
	private static boolean startPending = false;

	/** Get a reference to the singleton instance of this service. */
	public static SambaProxyService getInstance() { return instance; }

	public static boolean getRunning() {return running;}
	public static void setRunning(boolean run)
	{
		if(SambaProxyService.running && !run)
		{
			if(!startPending)
			{
				// Clears every queued post, including earlier retries, so that only this restart
				// stays pending.
				handler.removeCallbacksAndMessages(null);
				handler.postDelayed(new Runnable() {
									@Override
									public void run()
									{
										if(Constants.isDebug)Log.i(TAG, "Setting restart in 30 (!running)");
										SambaProxyService.reStart();
									}

									}
						, 30000);
			}
		}
		SambaProxyService.running = run;
	}

	/**
	 * Starts a new proxy only while running is false.
	 */
	public static void reStart()
	{

		if(!SambaProxyService.running)
		{
			serverStarted=false;
			startServer();
		}
	}

	/**
	 * Queues a start 30 seconds out when neither running nor serverStarted is set, replacing any
	 * post already queued.
	 */
	public static void restartIfNeeded()
	{
		if(!SambaProxyService.running && !serverStarted)
		{
			handler.removeCallbacksAndMessages(null);
			if(Constants.isDebug)Log.i(TAG, "Setting restart in 30");
			handler.postDelayed(new Runnable() {
				@Override
				public void run()
				{
					startServer();
				}
			}, 30000);
		}
	}

	public static void stopServer()
	{
		if(proxy != null)
		{
			proxy.stop();
			serverStarted = false;
		}
	}

	private static Thread serverThread;
	public static void startServer() {
		Log.d(TAG, "onRestart");
		// While running is true no proxy is created and the call only marks serverStarted.
		// Otherwise the current proxy is stopped and a new one is built on a fresh thread.
		if(serverStarted && SambaProxyService.running)
		{
			return;
		}
		if(SambaProxyService.running)
		{
			serverStarted=true;
			return;
		}



		try {
			stopServer();
			serverThread = new Thread(){
				@Override
				public void run()

				{

					SambaProxy tp = null;
					boolean started = false;
					try {
						tp = new SambaProxy();
						started = true;

					} catch (Exception e) {
					}
					if(started) {
						instance.proxy = tp;
						instance.serverStarted = true;
					}
					else
					{
						if(Constants.isDebug)Log.i(TAG, "Setting restart in 30");
						instance.serverStarted = false;
						handler.postDelayed(new Runnable() {
												 @Override
												 public void run()
												 {
													 startServer();
												 }
											 }
																			 , 30000
						);
					}

				}
			};
			serverThread.setName("CastieSPS");
			serverThread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		Log.d(TAG, "onCreated");
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		if (proxy != null) {
			proxy.stop();
			serverStarted = false;
		}

		super.onDestroy();
		Log.d(TAG, "onDestroyed");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStarted");
		// Builds the proxy only when none has started; START_STICKY asks Android to recreate the
		// service if it is killed.
		if(!serverStarted)
		{
			try {
				startPending = true;
				serverThread = new Thread(){
					@Override
					public void run() {

						SambaProxy tp = null;
						boolean started = false;
						try {
							tp = new SambaProxy();
							started = true;

						} catch (Exception e) {
						}
						if(started) {
							instance.proxy = tp;
							instance.serverStarted = true;
						}
						else
						{
							if(Constants.isDebug)Log.i(TAG, "Setting restart in 30");
							instance.serverStarted = false;
							handler.postDelayed(new Runnable() {
													 @Override
													 public void run()
													 {
														 startServer();
													 }
												 }
									, 30000
							);
						}
						startPending = false;
					}
				};
				serverThread.setName("CastieSPS");
				serverThread.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return START_STICKY;
	}


}
