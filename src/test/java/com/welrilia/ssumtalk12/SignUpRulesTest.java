package com.welrilia.ssumtalk12;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.widget.EditText;

import com.welrilia.common.Util;

// The sign-up and settings checks: each missing or wrong field is refused with its own message.
public class SignUpRulesTest extends AppTestBase {
	static void save(Activity screen, String expected) {
		screen.findViewById(R.id.btn_save).performClick();
		assertEquals(expected, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void joinRefusesEachMissingFieldInTurn() {
		Join join = Robolectric.buildActivity(Join.class).setup().get();
		EditText nick = join.findViewById(R.id.ed_nikname);
		save(join, "대화명은 8글자까지 입력해주세요.");
		nick.setText("아홉글자의대화명이");
		save(join, "대화명은 8글자까지 입력해주세요.");
		nick.setText("여덟글자대화명임");
		save(join, "나이를 선택해주세요.");
		pick(join, R.id.btn_age, 0);
		save(join, "지역를 선택해주세요.");
		pick(join, R.id.btn_loc, 0);
		save(join, "주제를 선택해주세요.");
		pick(join, R.id.btn_title, 0);
		save(join, "성별을 선택해주세요.");
		join.findViewById(R.id.btn_man_check).performClick();
		save(join, "이용약관에 동의해주세요.");
		join.findViewById(R.id.btn_check1).performClick();
		save(join, "위치정보이용약관에 동의해주세요.");
	}

	@Test
	public void settingRefusesLongNickAndUnknownMember() {
		signUpHere("설정전", 2, "부산", "tok-set");
		Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
		EditText nick = setting.findViewById(R.id.ed_nikname);
		nick.setText("아홉글자의대화명이");
		save(setting, "대화명은 8글자까지 입력해주세요.");

		Util.saveSharedPreferencesString(app, "idx", "99999");
		nick.setText("설정후");
		setting.findViewById(R.id.btn_save).performClick();
		waitFor("the refusal", () -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
	}
}
