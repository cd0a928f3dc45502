/*
 * Walks Setting: three tab buttons each show one of three panes. The notice pane lists two notices
 * whose body opens and closes with its button. A profile edit saves the new nick and region: the
 * server has the new nick, location holds the region, and Main is started.
 */
package com.welrilia.ssumtalk12;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welrilia.common.Util;

// Settings: the three menu tabs, notices that open and close, editing the profile.
public class SettingTest extends AppTestBase {
	/**
	 * Asserts that exactly the given pane is VISIBLE and the other two are GONE.
	 */
	static void shown(Setting s, int visible) {
		for (int id : new int[] { R.id.ll_setting1, R.id.ll_setting2, R.id.ll_setting3 })
			assertEquals(id == visible ? View.VISIBLE : View.GONE, s.findViewById(id).getVisibility());
	}

	@Test
	public void tabsNoticesAndProfileEdit() {
		String me = signUpHere("설정나", 1, "서울", "tok-st-a");
		Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
		setting.findViewById(R.id.btn_setting2).performClick();
		shown(setting, R.id.ll_setting2);
		// The second pane is itself the notice ListView.
		ListView notices = setting.findViewById(R.id.ll_setting2);
		waitFor("notices", () -> notices.getAdapter() != null && notices.getAdapter().getCount() == 2);
		View row = notices.getAdapter().getView(0, null, notices);
		assertEquals("서비스 점검 안내", ((TextView) row.findViewById(R.id.txt_notice_title)).getText().toString());
		View body = row.findViewById(R.id.ll_notice);
		assertEquals(View.GONE, body.getVisibility());
		// One button both opens and closes the notice body.
		row.findViewById(R.id.btn_more2).performClick();
		assertEquals(View.VISIBLE, body.getVisibility());
		assertEquals("매주 화요일 새벽 4시에 점검이 있습니다.", ((TextView) body.findViewById(R.id.txt_notice_content)).getText().toString());
		row.findViewById(R.id.btn_more2).performClick();
		assertEquals(View.GONE, body.getVisibility());
		setting.findViewById(R.id.btn_setting3).performClick();
		shown(setting, R.id.ll_setting3);
		setting.findViewById(R.id.btn_setting1).performClick();
		shown(setting, R.id.ll_setting1);

		((EditText) setting.findViewById(R.id.ed_nikname)).setText("설정고침");
		// The label of region entry 2 is kept to compare with the saved location.
		String region = pick(setting, R.id.btn_loc, 2);
		setting.findViewById(R.id.btn_save).performClick();
		waitForToast("수정이 완료 되었습니다.");
		assertEquals("설정고침", ask("xml_member_info", "IDX=" + me).get(0).getString("mm_nick"));
		assertEquals(region, Util.loadSharedPreferences(app, "location"));
		// After a save, Setting starts Main.
		assertEquals(Main.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
	}
}
