package com.welrilia.ssumtalk12;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.widget.EditText;

import com.welrilia.common.Util;

// Job 3, sign up, with job 2 (picking from a list) for age, region and subject.
public class JoinTest extends AppTestBase {
	@Test
	public void signUpCreatesMemberAndOpensMain() {
		Util.saveSharedPreferencesString(app, "token_id", "token-join");
		Join join = Robolectric.buildActivity(Join.class).setup().get();
		((EditText) join.findViewById(R.id.ed_nikname)).setText("가입자");
		join.findViewById(R.id.btn_woman_check).performClick();
		assertEquals("20", pick(join, R.id.btn_age, 0).substring(0, 2));
		String region = pick(join, R.id.btn_loc, 1);
		pick(join, R.id.btn_title, 2);
		join.findViewById(R.id.btn_check1).performClick();
		join.findViewById(R.id.btn_check2).performClick();
		join.findViewById(R.id.btn_save).performClick();

		waitForToast("가입이 완료 되었습니다.");
		String idx = Util.loadSharedPreferences(app, "idx");
		assertEquals("가입자", ask("xml_member_info", "IDX=" + idx).get(0).getString("mm_nick"));
		assertEquals(region, Util.loadSharedPreferences(app, "location"));
		assertEquals(Main.class.getName(), shadowOf(join).getNextStartedActivity().getComponent().getClassName());
	}
}
