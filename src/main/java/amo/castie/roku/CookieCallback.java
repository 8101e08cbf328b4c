/*
 * Handles an AQuery response by copying each response cookie onto this callback. When a body
 * string came back, it also passes each cookie's name and value to the owning CastieGUI's
 * debugCallback. Logging happens only while the owner's isDebug flag is set.
 */
package amo.castie.roku;

import android.util.Log;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.connectsdk.core.Util;

import java.util.List;

import org.apache.http.cookie.Cookie;

final class CookieCallback extends AjaxCallback {
	final CastieGUI owner;
	CookieCallback(CastieGUI owner) {
		super();
		this.owner = owner;
	}
	@Override
	public void callback(String url, Object obj, AjaxStatus status) {
		String str = (String) obj;
		List<Cookie> responseCookies;
		if (owner.isDebug)
			Log.i(CastieGUI.TAG, "gsv: " + status.getMessage());
		
		 responseCookies = status.getCookies();
		 // Registers every response cookie through the inherited cookie method, whether or not a
		 // body arrived.
		 for (Cookie c : responseCookies)
			 cookie(c.getName(), c.getValue());
		 
		            if (str != null) {
		                for (Cookie cookie : responseCookies) {
		                	if (owner.isDebug)
		                		Log.i(CastieGUI.TAG, "SM: " + cookie.getValue());
		                	owner.debugCallback.cookie(cookie.getName(), cookie.getValue());
		                }
		                Util.runOnUI(new Runnable() {
		                	@Override
		                	public void run() {
		                	}
		                });
		            }
	}
}
