/*
 * Opens the built-in web screen and passes the whole JSON object to it as a string extra. Any
 * failure, such as a null json, is swallowed and reported as false.
 */
package cn.com.xy.sms.sdk.action;

import android.content.Context;
import android.content.Intent;

import cn.com.xy.sms.sdk.Iservice.ActionServiceImpl;

import org.json.JSONObject;

public abstract class AbsSdkDoAction {

	public static boolean openStartWebActivity(Context ctx, JSONObject json,
			String actionType, Object extend, Object extra) {
		try {
			Intent intent = new Intent(ctx, SdkWebActivity.class);
			intent.putExtra(SdkWebActivity.KEY_JSON_DATA, json.toString());
			ActionServiceImpl.setNewTaskIfNeed(ctx, intent);
			ctx.startActivity(intent);
			return true;
		} catch (Throwable e) {
		}
		return false;
	}
}
