package com.welrilia.ssumtalk12;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.content.Intent;

import com.welrilia.common.Util;

// Job 1, start: Main asks the push service for a token; the device answers; a new user goes to Join.
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void newUserGetsTokenAndLandsOnJoin() {
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		Main main = controller.get();
		Intent register = shadowOf(main.getApplication()).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());

		Intent result = new Intent("com.google.android.c2dm.intent.REGISTRATION");
		result.addCategory(main.getPackageName());
		result.putExtra("registration_id", "token-1");
		main.sendBroadcast(result);
		shadowOf(main.getMainLooper()).idle();

		assertEquals("token-1", Util.loadSharedPreferences(main, "token_id"));
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(Join.class.getName(), next.getComponent().getClassName());
		System.out.println("start: Main -> " + next.getComponent().getShortClassName());
	}
}
