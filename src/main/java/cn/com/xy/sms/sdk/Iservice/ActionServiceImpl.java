/*
 * Starts other apps' activities from JSON descriptions, either directly from one object's fields
 * or through a "standard" action whose extendVal string lists candidate services. doAction sends
 * "standard" to doStandardAction, which wraps each service in an ActionWrapper, sorts by
 * descending priority, and looks up a handler by service_type in a static map. The first handler
 * that reports support and whose handle returns true ends the search. A handler stores the values
 * read in setValueAndCheckSupport in its own fields and handle reads them, so the check must run
 * before handle. The handler instances are static and shared by every caller.
 */
package cn.com.xy.sms.sdk.Iservice;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import cn.com.xy.sms.sdk.action.AbsSdkDoAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActionServiceImpl implements IActionService {

	/**
	 * Keys that BaseActionHandler reads from each service object.
	 */
	public static final String KEY_APP_NAME = "appName";
	public static final String KEY_URL = "viewUrl";
	public static final String KEY_EXTEND = "extend";

	/**
	 * service_type values, each mapped to one handler in ActionHandlerFactory.
	 */
	public static final String OPEN_APP = "open_app";
	public static final String OPEN_MARKET = "open_market";
	public static final String OPEN_H5 = "open_h5";
	public static final String OPEN_FAST = "open_fast";

	public static final String KEY_PRIORITY = "priority";
	public static final String KEY_SERVICE_TYPE = "service_type";
	public static final String KEY_SERVICES = "services";

	/**
	 * Text under this key is copied to the clipboard before launch, unless it is empty or, once
	 * trimmed, equals "null" in any case.
	 */
	private static final String KEY_COPY_CONTENT = "copypassword";

	private static final String NULL = "null";

	public boolean startAppActionViewURL(Context ctx, String appName,
			String viewURL, JSONObject obj) {
		return doStartAppActionViewURL(ctx, appName, viewURL, obj);
	}

	/**
	 * Returns true once startActivity returns without throwing. Returns false for a null ctx, an
	 * empty appName or a null obj, and for any throwable. One fixed package, when installed, is
	 * launched through a fixed component and extra, ignoring obj and skipping the clipboard copy.
	 */
	public static boolean doStartAppActionViewURL(Context ctx, String appName,
			String viewURL, JSONObject obj) {
		try {
			if (ctx == null || TextUtils.isEmpty(appName) || obj == null) {
                return false;
            }
			if (appName.equals("com.glsx.didicarbaby")
					&& isInstallPackageName(ctx, "com.glsx.didicarbaby")) {
				ComponentName componentName = new ComponentName(
						"com.glsx.didicarbaby",
						"com.glsx.didicarbaby.ui.StartMain");
				Intent intent = new Intent();
				Bundle b = new Bundle();
				b.putString("value ", "1");
				intent.putExtras(b);
				intent.setComponent(componentName);
				setNewTaskIfNeed(ctx, intent);
				ctx.startActivity(intent);
			} else {
				// without url, action or type fall back to the launch intent of the package
				String viewUrl = obj.optString("viewUrl", viewURL);
				String className = obj.optString("className");
				JSONArray flags = obj.optJSONArray("flags");
				String actionName = obj.optString("actionName");
				JSONObject extras = obj.optJSONObject("extras");
				String type = obj.optString("type");
				Intent intent = null;
				// Example: obj holding only className "X" takes the launch intent of appName, and
				// the component is then set to appName/X below.
				if (TextUtils.isEmpty(viewUrl) && TextUtils.isEmpty(actionName)
						&& TextUtils.isEmpty(type)) {
					if (!TextUtils.isEmpty(appName)) {
                        intent = ctx.getPackageManager()
                                .getLaunchIntentForPackage(appName);
                    }
				} else {
					intent = new Intent();
					// A URL or type given without an action defaults to ACTION_VIEW.
					if (TextUtils.isEmpty(actionName)) {
                        actionName = Intent.ACTION_VIEW;
                    }
					if (!TextUtils.isEmpty(viewUrl)) {
                        intent.setData(Uri.parse(viewUrl));
                    }
					if (!TextUtils.isEmpty(type)) {
                        // setDataAndType is used because setType alone would clear the data set
                        // just above.
                        intent.setDataAndType(intent.getData(), type);
                    }
					intent.setAction(actionName);
				}
				// Null here means there was no launch intent for appName, for example because the
				// package is not installed or has no launcher activity.
				if (intent == null) {
                    return false;
                }
				// An explicit component replaces whatever component the launch intent carried.
				if (!TextUtils.isEmpty(appName)
						&& !TextUtils.isEmpty(className)) {
					ComponentName componentName = new ComponentName(appName,
							className);
					intent.setComponent(componentName);
				}
				if (flags != null && flags.length() > 0) {
					for (int i = 0; i < flags.length(); i++) {
						// Every flag entry must be an int; a non-numeric entry throws and is
						// caught below, so nothing starts and false is returned.
						intent.addFlags(flags.getInt(i));
					}
				}

				if (extras != null && extras.length() > 0) {
					Iterator<?> i = extras.keys();
					while (i.hasNext()) {
						String key = i.next().toString();
						if (!TextUtils.isEmpty(key)) {
							Object val = extras.get(key);
							// Only String, Boolean and Integer values are copied; longs, doubles,
							// nested objects and arrays are skipped silently.
							if (val instanceof String) {
								intent.putExtra(key, (String) val);
							} else if (val instanceof Boolean) {
								intent.putExtra(key,
										(Boolean) val);
							} else if (val instanceof Integer) {
								intent.putExtra(key,
										(Integer) val);
							}
						}
					}

				}
				// The copy happens before startActivity, so it stays on the clipboard even if the
				// launch then throws.
				copyContentToClipboardIfNeed(ctx, obj);
				setNewTaskIfNeed(ctx, intent);
				ctx.startActivity(intent);
			}
			return true;
		} catch (Throwable e) {

		}
		return false;
	}

	@SuppressWarnings("deprecation")
	private static void copyContentToClipboardIfNeed(Context context,
			JSONObject obj) {
		String copyContent = obj.optString(KEY_COPY_CONTENT);
		if (!TextUtils.isEmpty(copyContent)
				&& !copyContent.trim().equalsIgnoreCase(NULL)) {
			// API 11 and above use the content ClipboardManager; older releases use the deprecated
			// text one, hence the warning suppression.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				ClipboardManager clipboardManager = (ClipboardManager) context
						.getSystemService(Context.CLIPBOARD_SERVICE);
				clipboardManager.setPrimaryClip(ClipData.newPlainText(null,
						copyContent));
			} else {
				android.text.ClipboardManager clipboardManager = (android.text.ClipboardManager) context
						.getSystemService(Context.CLIPBOARD_SERVICE);
				clipboardManager.setText(copyContent);
			}
		}
	}

	/**
	 * Only "standard", matched case-insensitively, is handled; any other name returns false.
	 */
	public boolean doAction(Context ctx, String actionName, JSONObject data) {
		try {
			if (TextUtils.isEmpty(actionName)) {
                return false;
            }
			if ("standard".equalsIgnoreCase(actionName)) {
                return doStandardAction(ctx, actionName, data);
            }
		} catch (Throwable e) {

		}
		return false;
	}

	/**
	 * Example: extendVal holds services with open_h5 at priority 1 and open_app for package p at
	 * priority 5. open_app is tried first; if p is not installed, open_h5 runs next. A null data
	 * throws on the first line, which is caught, and false is returned.
	 */
	public boolean doStandardAction(Context ctx, String actionName,
			JSONObject data) {
		try {
			String extendVal = data.optString("extendVal");
			if (TextUtils.isEmpty(extendVal)) {
                return false;
            }
			JSONObject jsonObject = new JSONObject(extendVal);
			JSONArray services = jsonObject.optJSONArray(KEY_SERVICES);
			if (services == null || services.length() <= 0) {
                return false;
            }
			List<ActionWrapper> actionWrappers = new ArrayList<ActionWrapper>();
			int servicesLength = services.length();
			for (int i = 0; i < servicesLength; i++) {
				// Entries that are not JSON objects are skipped.
				JSONObject serviceJson = services.optJSONObject(i);
				if (serviceJson != null) {
					actionWrappers.add(new ActionWrapper(serviceJson));
				}
			}
			// Collections.sort is stable, so entries with equal priority keep their array order.
			Collections.sort(actionWrappers);
			int wrapSize = actionWrappers.size();
			for (int i = 0; i < wrapSize; i++) {
				ActionWrapper actionWrapper = actionWrappers.get(i);
				// An empty or unknown service_type gives no handler, and that entry is skipped.
				ActionHandler actionHandler = ActionHandlerFactory
						.getActionHandler(actionWrapper.getServiceType());
				if (actionHandler != null) {
					// Check and handle run back to back on the same shared instance because handle
					// reads the fields that the check has just set.
					if (actionHandler.setValueAndCheckSupport(ctx,
							actionWrapper.mServiceJson)) {
						if (actionHandler.handle(ctx,
								actionWrapper.mServiceJson)) {
                            return true;
                        }
					}
				}
			}
		} catch (Throwable e) {
		}
		return false;
	}

	/**
	 * Pairs a service object with the priority and type read from it once, at construction.
	 */
	public static class ActionWrapper implements Comparable<ActionWrapper> {
		JSONObject mServiceJson;
		/**
		 * A missing or non-numeric priority reads as 0.
		 */
		int mPriority = 0;
		String mServiceType;

		public ActionWrapper(JSONObject serviceJson) {
			mServiceJson = serviceJson;
			mPriority = serviceJson.optInt(KEY_PRIORITY);
			mServiceType = serviceJson.optString(KEY_SERVICE_TYPE);
		}

		// higher priority sorts first
		public int compareTo(ActionWrapper arg) {
			// Example: comparing priority 5 with priority 1 gives 1 - 5 = -4, so 5 sorts before 1.
			return arg.mPriority - this.mPriority;
		}

		public String getServiceType() {
			return mServiceType;
		}
	}

	/**
	 * Filled once in the static initializer, so each type maps to a single handler instance that
	 * all threads share.
	 */
	public static class ActionHandlerFactory {
		private static ConcurrentHashMap<String, ActionHandler> sActionHandlerMap = new ConcurrentHashMap<String, ActionHandler>();
		static {
			sActionHandlerMap.put(OPEN_APP, new OpenAppHandler());
			sActionHandlerMap.put(OPEN_MARKET, new OpenMarketHandler());
			sActionHandlerMap.put(OPEN_H5, new OpenH5Handler());
			sActionHandlerMap.put(OPEN_FAST, new OpenFastHandler());
		}

		public static ActionHandler getActionHandler(String serviceType) {
			if (TextUtils.isEmpty(serviceType)) {
                return null;
            }
			return sActionHandlerMap.get(serviceType);
		}
	}

	/**
	 * The fields hold the last values read by setValueAndCheckSupport and are overwritten on every
	 * check.
	 */
	public static abstract class ActionHandler {
		String mAppName;
		String mUrl;
		JSONObject mExtendJson;

		public abstract boolean handle(Context ctx, JSONObject callerAppJson);

		public abstract boolean setValueAndCheckSupport(
				Context context, JSONObject callerAppJson);
	}

	public static class BaseActionHandler extends ActionHandler {
		@Override
		public boolean handle(Context ctx, JSONObject callerAppJson) {
			return false;
		}

		@Override
		public boolean setValueAndCheckSupport(Context context, JSONObject json) {
			mAppName = json.optString(KEY_APP_NAME);
			mUrl = json.optString(KEY_URL);
			mExtendJson = json.optJSONObject(KEY_EXTEND);
			return false;
		}
	}

	public static class OpenAppHandler extends BaseActionHandler {
		@Override
		public boolean handle(Context ctx, JSONObject callerAppJson) {
			// Passes the service object itself, so its className, flags, extras, type and copy
			// text shape the launch, and mUrl is only the fallback URL.
			return doStartAppActionViewURL(ctx, mAppName,
					mUrl, callerAppJson);
		}

		@Override
		public boolean setValueAndCheckSupport(Context context, JSONObject json) {
			super.setValueAndCheckSupport(context, json);
			// Supported only when appName is set and that package is installed.
			return !TextUtils.isEmpty(mAppName) && isInstallPackageName(context, mAppName);
		}
	}

	public static class OpenMarketHandler extends BaseActionHandler {
		@Override
		public boolean handle(Context ctx, JSONObject callerAppJson) {
			boolean result = false;
			try {
				// When nothing can open the market URI, startActivity throws, and the handler
				// returns false.
				Uri uri = Uri.parse("market://details?id=" + mAppName);
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				setNewTaskIfNeed(ctx, it);
				ctx.startActivity(it);
				result = true;
			} catch (Throwable e) {
				result = false;
			}
			return result;
		}

		@Override
		public boolean setValueAndCheckSupport(Context context, JSONObject json) {
			super.setValueAndCheckSupport(context, json);
			return !TextUtils.isEmpty(mAppName);
		}
	}

	public static class OpenH5Handler extends BaseActionHandler {
		@Override
        public boolean handle(Context ctx, JSONObject obj) {
            boolean result = false;
            try {
                JSONObject json = new JSONObject();
				// The result is whatever openStartWebActivity returns for this url and the WEB_URL
				// type.
				json.put("url", mUrl);
                json.put("type", "WEB_URL");
                result = AbsSdkDoAction.openStartWebActivity(ctx, json, "WEB_URL", null, null);
            } catch (Throwable e) {
            }
            return result;
        }
	
		@Override
		public boolean setValueAndCheckSupport(Context context, JSONObject json) {
			super.setValueAndCheckSupport(context, json);
			return !TextUtils.isEmpty(mUrl);
		}
	}
	
	
	public static class OpenFastHandler extends BaseActionHandler {
		@Override
        public boolean handle(Context ctx, JSONObject obj) {
            boolean result = false;
            try {
                // The intent carries only data, with no action and no package, so which activity
                // receives it depends on how that URI resolves.
                Intent intent = new Intent();
                if (!TextUtils.isEmpty(mUrl)) {
                    intent.setData(Uri.parse(mUrl));
                }
                setNewTaskIfNeed(ctx, intent);
                ctx.startActivity(intent);
                result = true;
            } catch (Throwable e) {
            }
            return result;
        }
	
		@Override
		public boolean setValueAndCheckSupport(Context context, JSONObject json) {
			super.setValueAndCheckSupport(context, json);
			// Needs an installed appName and a URL, but handle puts only the URL into the intent.
			return !TextUtils.isEmpty(mAppName) && isInstallPackageName(context, mAppName)
					&& !TextUtils.isEmpty(mUrl);
		}
	}
	
	

	/**
	 * Tests for installation by calling getPackageGids, which throws for unknown packages; any
	 * throwable, including one from a null context, yields false.
	 */
	public static boolean isInstallPackageName(Context context,
			String packageName) {
		try {
			PackageManager packageManager = context
					.getPackageManager();
			// throws when the package is not installed
			packageManager.getPackageGids(packageName);
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * Starting an activity from a context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK,
	 * while an Activity context leaves the flags unchanged.
	 */
	public static void setNewTaskIfNeed(Context ctx, Intent intent) {
		try {
			if (ctx == null || intent == null) {
                return;
            }
			if (!(ctx instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
		} catch (Throwable e) {
		}
	}

}
