package amo.castie.roku;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import androidx.mediarouter.media.MediaRouter;
import androidx.mediarouter.media.RemotePlaybackClient;

/**
 * Holds one process-wide RemotePlaybackClient for the current route; the service itself only keeps
 * the process started and allows no binding.
 */
public class CastieCCService extends Service {
    public static final String TAG = "CCS";
    
    public static RemotePlaybackClient mRemotePlaybackClient;
    
	public static RemotePlaybackClient getInstance() {
		return mRemotePlaybackClient;
	}

	/**
	 * Replaces any existing client without releasing it; a non-empty sessionId resumes that
	 * session. sessionId must not be null.
	 */
	public static RemotePlaybackClient setInstance(MediaRouter.RouteInfo route, String sessionId) {
		if (!sessionId.equals("")) {
			mRemotePlaybackClient = new RemotePlaybackClient(CastieLoader.tContext, route);
			mRemotePlaybackClient.setSessionId(sessionId);
		}
		else
			mRemotePlaybackClient = new RemotePlaybackClient(CastieLoader.tContext, route);

		return mRemotePlaybackClient;
	}
	
	/**
	 * Throws if no client was set; getInstance returns null afterwards.
	 */
	public static void RPStop() {
		mRemotePlaybackClient.release();
		mRemotePlaybackClient = null;
	}

    @Override
    public void onCreate() {
        super.onCreate();


        // The service is being created
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// The service is starting, due to a call to startService()

        Log.d(TAG, "onStarted");
        
        // Asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
    	return null;
    }
}
