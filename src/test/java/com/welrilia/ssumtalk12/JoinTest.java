/*
 * Drives the Join screen as a user would: nickname, the woman button, three list-popup choices
 * through pick, both agreement checks, then save. fill is the shared setup for the blocked-device
 * case. The success case repeats the steps inline to keep the labels pick returns. A blocked
 * device gets the toast, the screen finishes and no idx is stored. A sign-up creates the member on
 * the server, saves the chosen region as location and starts Main.
 */
package com.welrilia.ssumtalk12;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.welrilia.common.Util;

// Sign up, picking age, region and subject from the list popup.
public class JoinTest extends AppTestBase {
	Join fill(String nick) {
		Join join = Robolectric.buildActivity(Join.class).setup().get();
		((EditText) join.findViewById(R.id.ed_nikname)).setText(nick);
		join.findViewById(R.id.btn_woman_check).performClick();
		// Indexes 0, 1 and 2 choose the first age, second region and third subject entries of each
		// popup.
		pick(join, R.id.btn_age, 0);
		pick(join, R.id.btn_loc, 1);
		pick(join, R.id.btn_title, 2);
		join.findViewById(R.id.btn_check1).performClick();
		join.findViewById(R.id.btn_check2).performClick();
		return join;
	}

	@Test
	public void blockedDeviceIsTurnedAway() {
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setDeviceId("BLOCKED-DEVICE-1");   // on the stand-in's blocked list
		Join join = fill("차단됨");
		join.findViewById(R.id.btn_save).performClick();
		waitForToast("차단되어 이용하실 수 없습니다.");
		assertTrue(join.isFinishing());
		// No member id may be stored for a turned-away device.
		assertEquals("", Util.loadSharedPreferences(app, "idx"));
	}

	@Test
	public void signUpCreatesMemberAndOpensMain() {
		Util.saveSharedPreferencesString(app, "token_id", "token-join");
		Join join = Robolectric.buildActivity(Join.class).setup().get();
		((EditText) join.findViewById(R.id.ed_nikname)).setText("가입자");
		join.findViewById(R.id.btn_woman_check).performClick();
		// pick returns the chosen label; index 0 of the age list must start with "20".
		assertEquals("20", pick(join, R.id.btn_age, 0).substring(0, 2));
		String region = pick(join, R.id.btn_loc, 1);
		pick(join, R.id.btn_title, 2);
		join.findViewById(R.id.btn_check1).performClick();
		join.findViewById(R.id.btn_check2).performClick();
		join.findViewById(R.id.btn_save).performClick();

		waitForToast("가입이 완료 되었습니다.");
		// The idx Join stored is the key used to look the new member up on the server.
		String idx = Util.loadSharedPreferences(app, "idx");
		assertEquals("가입자", ask("xml_member_info", "IDX=" + idx).get(0).getString("mm_nick"));
		// The region label picked above must be what Join saved as location.
		assertEquals(region, Util.loadSharedPreferences(app, "location"));
		assertEquals(Main.class.getName(), shadowOf(join).getNextStartedActivity().getComponent().getClassName());
	}
}
