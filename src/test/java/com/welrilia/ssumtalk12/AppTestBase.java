/*
 * Base for screen tests. Before each test it makes sure the in-JVM backend stub is running, routes
 * HTTP through it with proxy properties and registers a media provider stub. The static helpers
 * poll the main looper for results that request threads post, read rows out of list adapters, and
 * act as other phones by calling the backend directly. signUpHere also stores the new member in
 * the app's "app" preferences.
 */
package com.welrilia.ssumtalk12;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welrilia.common.Dictionary;
import com.welrilia.common.HttpRequest;
import com.welrilia.common.HttpRequestPostFile;
import com.welrilia.common.Util;
import com.welrilia.widget.PopupListDialog;

import stubs.media.MediaProviderStub;
import stubs.server.BackendStub;

/**
 * Runs the backend stand-in in this JVM and points the app at it through the HTTP proxy setting,
 * as a phone on a test network would be. Helpers act as the user, the device's push service, or
 * another member's phone.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * Static, so one backend serves every test in the JVM; it starts on port 0 and its real port
	 * is read back.
	 */
	static BackendStub server;
	Application app;

	@Before
	public void startBackend() throws IOException {
		if (server == null) server = BackendStub.start(0);
		// Set before every test, because other test classes in the same JVM point these properties
		// at their own servers.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		app = RuntimeEnvironment.getApplication();
		// Registers the stub under the "media" authority, so content URIs for picked photos
		// resolve inside the test.
		Robolectric.setupContentProvider(MediaProviderStub.class, "media");
	}

	/** Runs the main looper until the condition holds (requests answer on background threads). */
	static void waitFor(String what, BooleanSupplier condition) {
		// Idles before checking, so a callback that is already posted is seen without sleeping;
		// after 500 tries 10 ms apart it fails with the description.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
		assertTrue("timed out waiting for " + what, false);
	}

	static void waitForToast(String text) {
		// Only the newest toast is compared, so a matching toast followed by another one does not
		// count.
		waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	static int rows(ListView list) {
		// Gives 0 until the screen has set an adapter, so a poll can start before the first reply
		// arrives.
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
	}

	static View row(ListView list, int i) {
		// Builds a fresh row view from the adapter instead of reading an on-screen child, so it
		// works for rows that are not laid out.
		return list.getAdapter().getView(i, null, list);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** What the device's push service does with a message the backend sent. */
	void push(String message) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
		// The app's package is the category and the text goes under "msg"; idling afterwards lets
		// any registered receiver run before this returns.
		intent.addCategory(app.getPackageName());
		intent.putExtra("msg", message);
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The newest push the backend sent to token, waiting for it. */
	static String lastPushTo(String token, String type) {
		// A one-element array lets the lambda hand its result out.
		String[] found = new String[1];
		waitFor(type + " push to " + token, () -> {
			synchronized (server.pushes) {
				// Locks the list the backend fills while scanning all of it, so the last match,
				// the newest push, wins. Example: "tok-a CHAT_SEND/-/0/-/hi" gives
				// "CHAT_SEND/-/0/-/hi".
				for (String p : server.pushes) if (p.startsWith(token + " " + type)) found[0] = p.substring(token.length() + 1);
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** Taps a view that opens PopupListDialog, picks a row there and hands the result back. */
	static String pick(Activity from, int viewId, int row) {
		from.findViewById(viewId).performClick();
		// Takes the intent that the click started for a result and runs PopupListDialog with it,
		// then feeds its result code and data back to the calling activity.
		Intent request = shadowOf(from).getNextStartedActivityForResult().intent;
		PopupListDialog popup = Robolectric.buildActivity(PopupListDialog.class, request).setup().get();
		ListView list = popup.findViewById(R.id.popup_list_dialog_listview);
		shadowOf(list).performItemClick(row);
		Intent data = shadowOf(popup).getResultIntent();
		shadowOf(from).receiveResult(request, shadowOf(popup).getResultCode(), data);
		return data.getStringExtra("item");
	}

	/** Signs a member up on the backend as Join would, returning the new idx. */
	String signUp(String nick, int sex, String region, String token) {
		String[] idx = new String[1];
		// PHOTO has an empty name, so no file part is sent and the folder is never opened.
		new HttpRequestPostFile("http://203.0.113.10/mobile/set_member_add.php", 0,
				new String[] { "NICK", "AGE", "SEX", "LOCATION", "SUBJECT", "TOKEN_ID", "DEVICEID" },
				new String[] { nick, "20대 초반", "" + sex, region, "친구", token, "device-" + token },
				new String[] { "PHOTO" }, new String[] { "" }, "/sdcard/ssumtalk/", "list",
				new HttpRequestPostFile.HttpRequestPostFileListener() {
					public void httpRequestError() { idx[0] = "error"; }
					public void httpRequestComplete(ArrayList<Dictionary> list) {
						// The backend's first record carries the new member's m_idx.
						idx[0] = list.get(0).getString("m_idx");
					}
				});
		// An error is stored as the string "error" so the wait ends either way; the caller then
		// gets "error" as the idx.
		waitFor("sign-up of " + nick, () -> idx[0] != null);
		return idx[0];
	}

	/** What another phone gets from the backend for /mobile/<call>.php?<query>. */
	static ArrayList<Dictionary> ask(String call, String query) {
		ArrayList<ArrayList<Dictionary>> answer = new ArrayList<>();
		// A failed call throws AssertionError while waitFor idles the looper. isError is not
		// checked, so a reply cut short still returns its complete records.
		new HttpRequest("http://203.0.113.10/mobile/" + call + ".php?" + query, "list", new HttpRequest.HttpRequestListener() {
			public void httpRequestError() { throw new AssertionError(call + " failed"); }
			public void getRequestData(ArrayList<Dictionary> list, boolean isError) { answer.add(list); }
		});
		waitFor(call, () -> !answer.isEmpty());
		return answer.get(0);
	}

	/** Stores a joined member on this phone, as Join does after "ok". */
	String signUpHere(String nick, int sex, String region, String token) {
		String idx = signUp(nick, sex, region, token);
		String[][] prefs = { { "idx", idx }, { "nick", nick }, { "age", "20대 초반" }, { "sex", "" + sex },
				{ "location", region }, { "subject", "친구" }, { "login_state", "1" }, { "token_id", token } };
		// Writes each pair into the "app" preferences file that Util's loadSharedPreferences
		// reads.
		for (String[] kv : prefs) Util.saveSharedPreferencesString(app, kv[0], kv[1]);
		return idx;
	}
}
