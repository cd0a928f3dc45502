/*
 * Checks forced logout end to end. With a Setting screen open and the task list reporting Chat on
 * top, an OTHER_DEVICE_LOGIN push must start Service_Notify. Creating that service must finish the
 * open screen, show the toast and start Main.
 */
package com.welrilia.ssumtalk12;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

// Forced logout: OTHER_DEVICE_LOGIN starts Service_Notify, which closes the open screens, shows the
// toast and goes back to Main.
public class ForcedLogoutTest extends AppTestBase {
	@Test
	public void loginElsewhereReturnsToMain() {
		signUpHere("밀려남", 1, "서울", "tok-out");
		Setting open = Robolectric.buildActivity(Setting.class).setup().get();
		// ActivityManager is made to report a single task whose top activity is Chat, while
		// Setting is the screen actually built.
		ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
		top.topActivity = new ComponentName(app, Chat.class);
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(Collections.singletonList(top));

		push("OTHER_DEVICE_LOGIN");
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(Service_Notify.class.getName(), started.getComponent().getClassName());
		// Robolectric only records started services, so the service is built from the captured
		// Intent and created here to run its work.
		Robolectric.buildService(Service_Notify.class, started).create();

		assertTrue(open.isFinishing());
		assertEquals("다른 단말기에서 로그인되었습니다.", ShadowToast.getTextOfLatestToast());
		assertEquals(Main.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
