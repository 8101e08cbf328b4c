/*
 * Keeps TCP port mappings on the local internet gateway pointed at this device's LAN address,
 * using UPnP gateway discovery. onStartCommand calls startServer, which makes the Handler and
 * posts checkGatewayTask after 1.5 s. Each run reposts itself after delayMillis and clears
 * portsMapped when the local IP changes. While ports are unmapped, each run starts a worker thread
 * that finds gateways, deletes mappings held by other hosts and adds the LAN and SMB mappings. All
 * state is static and shared between the handler, the worker thread and the Wi-Fi receiver, and
 * onCreate must run before startServer so that serviceInstance and receiver exist for
 * registration.
 */
package amo.castie.roku;

import amo.upnp.impls.InternetGatewayDevice;
import amo.upnp.messages.ActionResponse;
import amo.upnp.messages.UPNPResponseException;
import amo.utils.Utils;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.util.Random;

public class CastieUpnpRouterService extends Service {
	public static String TAG = "CastieUpnpRS";
	/**
	 * Set true by the worker thread only when both mappings already pointed at this device. An IP
	 * change or a Wi-Fi connect clears it, which makes the next check rediscover the gateway.
	 */
	public static boolean portsMapped = false;
	public static boolean isBroadcastReceiverRegistered = false;

	/**
	 * Set in onCreate; registerBroadcastReceiver and unregisterBroadcastReceiver dereference it,
	 * so they need onCreate to have run.
	 */
	public static CastieUpnpRouterService serviceInstance = null;

	/**
	 * Replaced on each startServer call; every scheduled check and receiver callback posts to it.
	 */
	public static Handler gatewayCheck;

	/**
	 * Interval between checks. It starts at one minute and adjustDelay raises it once both ports
	 * are found mapped.
	 */
	public static long delayMillis = 1*60*1000;
	/**
	 * Position in adjustDelay's back-off sequence, cycling through 0 to 4.
	 */
	public static int delayStep = 0;
	public static String lastIP = "";

	/**
	 * Holds only the most recently started worker thread.
	 */
	public static Thread tupnp = null;
	public static int gatewayTimeout = 5000;

	/**
	 * These hold the same values 0, 1 and 2 as TYPE_NOT_CONNECTED, TYPE_WIFI and TYPE_MOBILE;
	 * getNetworkStatus maps one set onto the other.
	 */
	final public static int NETWORK_STATUS_NOT_CONNECTED = 0, NETWORK_STATUS_WIFI = 1, NETWORK_STATUS_MOBILE = 2;
	public static int TYPE_WIFI = 1;
	public static int TYPE_MOBILE = 2;
	public static int TYPE_NOT_CONNECTED = 0;

	/**
	 * Created lazily by keepWiFiOn and reference-counted, so each acquire needs its own release.
	 */
	public static WifiManager.WifiLock wifiLock = null;
	public static BroadcastReceiver receiver;

	public CastieUpnpRouterService() {
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/**
	 * Returns TYPE_NOT_CONNECTED when there is no active network, when its type is neither Wi-Fi
	 * nor mobile, or when the lookup throws.
	 */
	public static int getConnectivityStatus(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		try {
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			if (null != activeNetwork) {
				if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
					return TYPE_WIFI;

				if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
					return TYPE_MOBILE;
			}
			return TYPE_NOT_CONNECTED;
		} catch (Exception ignored) {
		}
		return TYPE_NOT_CONNECTED;
	}

	/**
	 * The value sets match, so the result equals the connectivity code; any code outside them
	 * would leave status at 0.
	 */
	public static int getNetworkStatus(Context context) {
		final int conn = getConnectivityStatus(context);
		int status = 0;

		if (conn == TYPE_WIFI) {
			status = NETWORK_STATUS_WIFI;
		} else if (conn == TYPE_MOBILE) {
			status = NETWORK_STATUS_MOBILE;
		} else if (conn == TYPE_NOT_CONNECTED) {
			status = NETWORK_STATUS_NOT_CONNECTED;
		}

		return status;
	}

	public static class checkGatewayTask implements Runnable {
		checkGatewayTask() {
		}

		@Override
		public void run() {
			// Pending posts are cleared before the repost, so only one check stays queued even
			// after startServer or the receiver posted another.
			gatewayCheck.removeCallbacksAndMessages(null);
			gatewayCheck.postDelayed(new checkGatewayTask(), delayMillis);

			// A null address leaves lastIP and portsMapped unchanged.
			final String localIP = Utils.getLocalIpAddress();
			if (localIP != null) {

				if (!lastIP.equals(localIP)) {
					lastIP = localIP;
					portsMapped = false;
					if (Constants.isDebug) {
						Log.i(TAG, "Checking for..." + lastIP);
					}
				}
			}
			if (portsMapped) {
				if (Constants.isDebug) {
					Log.i(TAG, "Skipping, ports mapped...");
				}
				return;
			}

			try {
				// Discovery and mapping run on their own thread, away from the thread the handler
				// posts to.
				tupnp = new Thread() {
					@Override
					public void run() {
						try {
							if (Constants.isDebug) {
								Log.i(TAG, "Looking for Internet Gateway Device...");
							}

							// Null means no gateway answered within gatewayTimeout; an empty array
							// just skips the loop.
							InternetGatewayDevice[] devices = InternetGatewayDevice.getDevices(gatewayTimeout);
							if (devices == null) {
								if (Constants.isDebug) {
									Log.i(TAG, "IGD no reply...");
								}
								return;
							}

							for (InternetGatewayDevice device : devices) {

								if (Constants.isDebug) {
									Log.i(TAG, "\tFound device " + device.getIGDRootDevice().getModelName());
								}

								final String externalIPAddress = device.getExternalIPAddress();

								// Only external addresses not starting with "192." reach
								// Utils.setWAN; other addresses are only logged.
								if (!externalIPAddress.startsWith("192.")) {
									if (Constants.isDebug) {
										Log.i(TAG, "SET: " + externalIPAddress);
									}
									Utils.setWAN(externalIPAddress);
								}

								if (Constants.isDebug) {
									Log.i(TAG, "External IP address: " + externalIPAddress);
								}

								Integer tableSize = device.getNatTableSize();
								if (Constants.isDebug) {
									Log.i(TAG, "NAT table size is " + tableSize);
								}

								String localIP_now = Utils.getLocalIpAddress();
								int portRangeWant = 26104 + new Random(100).nextInt();
								int lanPort = Utils.getLANPort();
								int smbPort = Utils.getSMBPort();

								boolean lanMapped = false;
								boolean smbMapped = false;
								try {
									// A mapping held by another host is deleted and the table size
									// is re-read. lanMapped is true only if the entry already
									// pointed at this device. A throwing lookup leaves the flag
									// false, so the port gets added below.
									ActionResponse response = device.getSpecificPortMappingEntry(null, lanPort, "TCP");
									if (response != null) {
										String localClient = response.getOutActionArgumentValue("NewInternalClient");
										if (localClient.equals(localIP_now)) {
											if (Constants.isDebug) {
												Log.i(TAG, "Port already added by the same IP");
											}
										} else {
											if (Constants.isDebug) {
												Log.i(TAG, "Port already added from a different IP: " + localClient + " LocalIP: " + localIP_now);
											}
											if (Constants.isDebug) {
												Log.i(TAG, "Attempting teardown-restart on: " + portRangeWant);
											}
											device.deletePortMapping(null, lanPort, "TCP");
											tableSize = device.getNatTableSize();
										}
										lanMapped = localClient.equals(localIP_now);
									}
								} catch (Exception e) {
									// a failed lookup means the mapping is not there yet
									if (Constants.isDebug) {
										Log.i(TAG, "Port: " + lanPort + " doesn't exist, creating.");
									}
								}

								try {
									// Same check as for the LAN port, applied to the SMB port.
									ActionResponse response = device.getSpecificPortMappingEntry(null, smbPort, "TCP");
									if (response != null) {
										String localClient = response.getOutActionArgumentValue("NewInternalClient");
										if (localClient.equals(localIP_now)) {
											if (Constants.isDebug) {
												Log.i(TAG, "Port already added by the same IP");
											}
										} else {
											if (Constants.isDebug) {
												Log.i(TAG, "Port already added from a different IP: " + localClient + " LocalIP: " + localIP_now);
											}
											if (Constants.isDebug) {
												Log.i(TAG, "Attempting teardown-restart on: " + portRangeWant);
											}
											device.deletePortMapping(null, smbPort, "TCP");
											tableSize = device.getNatTableSize();
										}
										smbMapped = localClient.equals(localIP_now);
									}
								} catch (Exception e) {
									if (Constants.isDebug) {
										Log.i(TAG, "Port: " + smbPort + " doesn't exist, creating.");
									}
								}

								// Each entry is fetched from the gateway even when debug logging
								// is off.
								if (tableSize != null) {
									for (int y = 0; y < tableSize; y++) {
										ActionResponse response = device.getGenericPortMappingEntry(y);
										if (Constants.isDebug) {
											Log.i(TAG, (y + 1) + ".\t" + response);
										}
									}
								}

								// The external and internal ports are the same and the lease
								// duration is 0.
								if (!lanMapped) {
									device.addPortMapping("Castie", null, lanPort, lanPort, localIP_now, 0, "TCP");
								}

								if (!smbMapped) {
									device.addPortMapping("Castie SMB", null, smbPort, smbPort, localIP_now, 0, "TCP");
								}

								if (Constants.isDebug) {
									Log.i(TAG, "Done.");
								}

								// Back-off and portsMapped change only when both mappings already
								// existed. A run that had to add them leaves portsMapped false, so
								// the next check verifies them.
								if (lanMapped && smbMapped) {
									adjustDelay();
									portsMapped = true;
								}
							}
						} catch (IOException e) {
							if (Constants.isDebug) {
								Log.i(TAG, "IOException occured during discovery or ports mapping " + e.getMessage());
							}
						} catch (UPNPResponseException e) {
							if (Constants.isDebug) {
								Log.i(TAG, "UPNP response exception: " + e.getDetailErrorCode() + " " + e.getDetailErrorDescription());
							}
						} catch (Exception ec) {
							if (Constants.isDebug) {
								Log.i(TAG, "UK Err: " + ec.getMessage());
							}
						}

					}
				};
				tupnp.setName("CastieUpnpRS");
				tupnp.start();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Starting from step 0, successive calls give 10, 20, 30 and 60 minutes. The call at step 4
	 * sets the step to -1, and the increment below brings it to 0, so the sequence continues 10,
	 * 10, 20 minutes.
	 */
	public static void adjustDelay() {
		switch (delayStep) {
			case 0:
				delayMillis = 10*60*1000;
				break;
			case 1:
				delayMillis = 20*60*1000;
				break;
			case 2:
				delayMillis = 30*60*1000;
				break;
			case 3:
				delayMillis = 60*60*1000;
				break;
			case 4:
				// start the back-off sequence over
				delayStep = -1;
				delayMillis = 10*60*1000;
				break;
		}

		delayStep++;
		if (Constants.isDebug) {
			Log.i(TAG, "New delayMillis: " + delayMillis);
		}
	}

	public static CastieUpnpRouterService getInstance() {
		return serviceInstance;
	}

	public static void registerBroadcastReceiver() {

		// The flag stops a second registration of the same receiver.
		if (!isBroadcastReceiverRegistered) {
			isBroadcastReceiverRegistered = true;

			final IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

			serviceInstance.registerReceiver(receiver, intentFilter);
		}
	}

	public static void unregisterBroadcastReceiver() {

		if (isBroadcastReceiverRegistered) {
			isBroadcastReceiverRegistered = false;

			serviceInstance.unregisterReceiver(receiver);
		}
	}

	public static void keepWiFiOn(Context context, boolean keepOn) {
		// If creating the lock fails, wifiLock stays null and the call does nothing.
		if (wifiLock == null) {
			try {
				WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				if (wifiManager != null) {
					wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, CastieUpnpRouterService.TAG);
					wifiLock.setReferenceCounted(true);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		if (wifiLock != null) {
			// Each true call adds one reference. A false call drops one reference only while the
			// lock is held.
			if (keepOn) {
				wifiLock.acquire();
				Log.d(TAG, "Acquired WiFi lock");
			} else {
				if (wifiLock.isHeld()) {
					wifiLock.release();
					Log.d(TAG, "Released WiFi lock");
				}
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		serviceInstance = this;
		keepWiFiOn(this, true);
		Log.d(TAG, "onCreated");

		// The receiver is created only here; registerBroadcastReceiver needs it to be non-null.
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// On CONNECTED, portsMapped is cleared and a check runs 1.5 s later. On
				// DISCONNECTED, all pending checks are dropped. Other states are ignored, and
				// exceptions are swallowed, for example when gatewayCheck is still null.
				if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
					final NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
					switch (networkInfo.getState()) {
						case CONNECTED:
							portsMapped = false;
							try {
								Log.d(TAG, "onResumed");
								gatewayCheck.postDelayed(new checkGatewayTask(), 1500);
							} catch (Exception ig) {}
							break;
						case DISCONNECTED:
							try {
								Log.d(TAG, "onPaused");
								gatewayCheck.removeCallbacksAndMessages(null);
							} catch (Exception ig) {}
							break;
						case DISCONNECTING:
							break;
						case CONNECTING:
							break;
						case UNKNOWN:
							break;
					}
				}
			}
		};
	}

	@Override
	public void onDestroy() {
		// The lock is released before the scheduled checks stop and the receiver is unregistered.
		try {
			if (wifiLock != null) {
				if (wifiLock.isHeld()) {
					wifiLock.release();
				}
			}
		} catch (Exception ignored) {
		}
		if (gatewayCheck != null) {
			gatewayCheck.removeCallbacksAndMessages(null);
		}
		unregisterBroadcastReceiver();
		super.onDestroy();
		Log.d(TAG, "onDestroyed");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startServer();
		// START_STICKY asks Android to recreate the service after it is killed, so startServer
		// runs again.
		return START_STICKY;
	}

	public static void startServer() {
		Log.d(TAG, "onSS");
		// new Handler() binds to the Looper of the calling thread, which is the main thread when
		// this is called from onStartCommand.
		gatewayCheck = new Handler();
		gatewayCheck.postDelayed(new checkGatewayTask(), 1500);
		
		if (!isBroadcastReceiverRegistered)
			registerBroadcastReceiver();
	}
}
