/*
 * Robolectric tests that pin down how ActionServiceImpl turns JSON into started activities, read
 * back from the shadow application's queue of started intents. startAppActionViewURL is checked
 * for its intent fields, the new-task flag, its refusals, the launch-intent fallback and clipboard
 * copying. doAction is checked for the "standard" action, whose services list is tried in priority
 * order until one service starts an activity. Each started() call consumes one queued intent, so a
 * following assertNull proves that nothing else was launched.
 */
package cn.com.xy.sms.sdk.Iservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebView;

import cn.com.xy.sms.sdk.action.SdkWebActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActionServiceImplTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final IActionService service = new ActionServiceImpl();

	/**
	 * Pops the next queued intent, or returns null when no activity was started since the last
	 * call.
	 */
	private Intent started() {
		return shadowOf(app).getNextStartedActivity();
	}

	/**
	 * Builds the payload doAction expects: the services array is stored inside a JSON string under
	 * extendVal, not as a nested object.
	 */
	private static JSONObject standard(JSONObject... services) throws Exception {
		JSONObject extendVal = new JSONObject().put("services",
				new JSONArray(java.util.Arrays.asList(services)));
		return new JSONObject().put("extendVal", extendVal.toString());
	}

	private static JSONObject serviceJson(String type, String appName,
			String url, int priority) throws Exception {
		return new JSONObject().put("service_type", type).put("appName", appName)
				.put("viewUrl", url).put("priority", priority);
	}

	@Test
	public void opensAppAtViewWithItsIntentFields() throws Exception {
		// Each field maps to an intent part: viewUrl to the data, type to the MIME type, and
		// className with appName to the component. Entries in flags are OR'd into the intent
		// flags, and extras are copied according to their value type.
		JSONObject obj = new JSONObject().put("viewUrl", "demo://screen/1")
				.put("type", "text/plain").put("className", "com.demo.Main")
				.put("flags", new JSONArray().put(Intent.FLAG_ACTIVITY_CLEAR_TOP))
				.put("extras", new JSONObject().put("s", "v").put("b", true).put("n", 7));
		assertTrue(service.startAppActionViewURL(app, "com.demo", null, obj));
		Intent intent = started();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("demo://screen/1", intent.getDataString());
		assertEquals("text/plain", intent.getType());
		assertEquals(new ComponentName("com.demo", "com.demo.Main"), intent.getComponent());
		// CLEAR_TOP comes from the flags array. NEW_TASK is added as well because the application
		// context is not an Activity.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK,
				intent.getFlags());
		assertEquals("v", intent.getStringExtra("s"));
		assertTrue(intent.getBooleanExtra("b", false));
		assertEquals(7, intent.getIntExtra("n", 0));

		// With a non-null viewURL argument and no viewUrl field, the argument becomes the data and
		// actionName replaces ACTION_VIEW.
		assertTrue(service.startAppActionViewURL(app, "com.demo", "demo://arg",
				new JSONObject().put("actionName", "demo.OPEN")));
		intent = started();
		assertEquals("demo.OPEN", intent.getAction());
		assertEquals("demo://arg", intent.getDataString());
	}

	@Test
	public void newTaskFlagOnlyOutsideAnActivity() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		assertTrue(service.startAppActionViewURL(activity, "com.demo", null,
				new JSONObject().put("viewUrl", "demo://x")));
		// When started from an Activity, the intent stays in the caller's task, so the NEW_TASK
		// bit must be clear.
		assertEquals(0, shadowOf(activity).getNextStartedActivity().getFlags()
				& Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	@Test
	public void refusesEmptyAppNameOrNullJson() throws Exception {
		assertFalse(service.startAppActionViewURL(app, "", "demo://x", new JSONObject()));
		assertFalse(service.startAppActionViewURL(app, "com.demo", "demo://x", null));
		// Neither refusal may launch anything.
		assertNull(started());
	}

	@Test
	public void opensLaunchIntentWithoutUrlActionOrType() throws Exception {
		ComponentName main = new ComponentName("com.demo", "com.demo.Main");
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		// Registers a MAIN/LAUNCHER activity so the package manager can supply a launch intent
		// when no url, action or type is given. A package without one makes the call return false.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
		assertTrue(service.startAppActionViewURL(app, "com.demo", null, new JSONObject()));
		assertEquals(main, started().getComponent());

		assertFalse(service.startAppActionViewURL(app, "com.none", null, new JSONObject()));
		assertNull(started());
	}

	@Test
	public void copiesPasswordUnlessEmptyOrNull() throws Exception {
		ClipboardManager clipboard = (ClipboardManager) app
				.getSystemService(Context.CLIPBOARD_SERVICE);
		service.startAppActionViewURL(app, "com.demo", null, new JSONObject()
				.put("viewUrl", "demo://x").put("copypassword", "8848"));
		assertEquals("8848", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		// A blank-padded NULL value and an empty value must both leave the earlier clip untouched,
		// so the clipboard still holds the first password.
		service.startAppActionViewURL(app, "com.demo", null, new JSONObject()
				.put("viewUrl", "demo://x").put("copypassword", " NULL "));
		service.startAppActionViewURL(app, "com.demo", null, new JSONObject()
				.put("viewUrl", "demo://x").put("copypassword", ""));
		assertEquals("8848", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void opensDidiCarBabyAtStartMain() throws Exception {
		// This package is special-cased: the viewURL argument is ignored and a fixed start
		// component is opened with a string extra of "1".
		assertTrue(service.startAppActionViewURL(app, "com.glsx.didicarbaby",
				"demo://ignored", new JSONObject()));
		Intent intent = started();
		assertEquals(new ComponentName("com.glsx.didicarbaby",
				"com.glsx.didicarbaby.ui.StartMain"), intent.getComponent());
		assertEquals("1", intent.getStringExtra("value "));
	}

	@Test
	public void standardActionTriesServicesByPriorityUntilOneStarts() throws Exception {
		assertTrue(service.doAction(app, "standard", standard(
				serviceJson("open_app", "com.demo", "demo://low", 1),
				serviceJson("open_h5", "", "", 9),
				serviceJson("unknown", "com.demo", "demo://x", 8),
				serviceJson("open_app", "com.none", "", 7),
				serviceJson("open_market", "com.demo", "", 3))));
		assertEquals("market://details?id=com.demo", started().getDataString());
		assertNull(started());
	}

	@Test
	public void standardActionRefusesOtherNamesOrMissingServices() throws Exception {
		JSONObject data = standard(serviceJson("open_market", "com.demo", "", 0));
		assertFalse(service.doAction(app, "", data));
		assertFalse(service.doAction(app, "other", data));
		// An empty object has no extendVal, and standard() with no arguments gives an empty
		// services array; both cases yield false.
		assertFalse(service.doAction(app, "standard", new JSONObject()));
		assertFalse(service.doAction(app, "standard", standard()));
		assertNull(started());
	}

	@Test
	public void openAppServiceOpensViewUrl() throws Exception {
		assertTrue(service.doAction(app, "standard",
				standard(serviceJson("open_app", "com.demo", "demo://view", 0))));
		Intent intent = started();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("demo://view", intent.getDataString());
	}

	@Test
	public void openH5ServiceShowsPageInWebScreen() throws Exception {
		assertTrue(service.doAction(app, "standard",
				standard(serviceJson("open_h5", "", "https://example.com/p", 0))));
		Intent intent = started();
		// open_h5 routes through SdkWebActivity. The test then builds that activity from the same
		// intent to check that its WebView loaded the url.
		assertEquals(SdkWebActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		SdkWebActivity web = Robolectric.buildActivity(SdkWebActivity.class, intent)
				.setup().get();
		WebView webView = (WebView) ((android.view.ViewGroup) web
				.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("https://example.com/p", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void openFastServiceNeedsAppNameAndUrl() throws Exception {
		// open_fast fails with an empty appName even when the url is set. With both set, the url
		// is opened as the intent data.
		assertFalse(service.doAction(app, "standard",
				standard(serviceJson("open_fast", "", "hap://app/com.demo", 0))));
		assertTrue(service.doAction(app, "standard",
				standard(serviceJson("open_fast", "com.demo", "hap://app/com.demo", 0))));
		assertEquals("hap://app/com.demo", started().getDataString());
		assertNull(started());
	}
}
