package com.welrilia.ssumtalk12;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welrilia.common.Util;

/**
 * The README's start command: opens the launcher (Main) as a user does, with the
 * backend stand-in reached through the proxy setting; answers the push registration as the device
 * would, and prints the screen it lands on and what it shows. A new user lands on Join.
 */
public class StartTest extends AppTestBase {
	@Test
	public void newUserGetsTokenAndLandsOnJoin() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Intent register = shadowOf(main.getApplication()).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());

		Intent result = new Intent("com.google.android.c2dm.intent.REGISTRATION");
		result.addCategory(main.getPackageName());
		result.putExtra("registration_id", "token-start");
		main.sendBroadcast(result);
		shadowOf(main.getMainLooper()).idle();

		assertEquals("token-start", Util.loadSharedPreferences(main, "token_id"));
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(Join.class.getName(), next.getComponent().getClassName());
		Activity screen = Robolectric.buildActivity(Join.class, next).setup().get();
		StringBuilder shown = new StringBuilder();
		texts(screen.getWindow().getDecorView(), shown);
		System.out.println("start: landed on " + screen.getLocalClassName() + "; it shows:" + shown);
	}

	static void texts(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append(" [").append(((TextView) v).getText()).append(']');
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
	}
}
