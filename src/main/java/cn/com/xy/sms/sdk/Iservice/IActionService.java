/*
 * Contract for opening another app's screen from JSON data and for running a named action on JSON
 * data.
 */
package cn.com.xy.sms.sdk.Iservice;

import android.content.Context;

import org.json.JSONObject;

public interface IActionService {

	public boolean startAppActionViewURL(Context ctx, String appName,
			String viewURL, JSONObject obj);

	public boolean doAction(Context ctx, String actionName, JSONObject data);
}
