package com.welrilia.ssumtalk12;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;

import com.welrilia.common.Util;

// The tab row and settings button (on Talk), presence via set_login, leaving by a second back press.
public class TabsTest extends AppTestBase {
	@Test
	public void tabsAndSettingsSwitchSections() {
		signUpHere("TT탭", 1, "서울", "tok-tt-tab");
		int[] ids = { R.id.btn_top2_01, R.id.btn_top2_02, R.id.btn_top2_03, R.id.btn_top2_04, R.id.btn_top2_05, R.id.btn_top_more, R.id.btn_top2_01 };
		Class<?>[] want = { Main.class, Around.class, Talk.class, Msg.class, Recommend.class, Setting.class, Chat.class };
		for (int i = 0; i < ids.length; i++) {
			if (i == 6) Util.saveSharedPreferencesString(app, "se_loc", "서울");   // a region's chat was entered
			Talk talk = Robolectric.buildActivity(Talk.class).setup().get();
			talk.findViewById(ids[i]).performClick();
			assertEquals(want[i].getName(), shadowOf(talk).getNextStartedActivity().getComponent().getClassName());
			assertTrue(talk.isFinishing());
		}
	}

	static boolean present(String viewer) {
		return ask("xml_chat_list", "IDX=" + viewer + "&LOCATION=tt-room").stream().anyMatch(d -> "TT나".equals(d.getString("mmNick")));
	}

	@Test
	public void presenceFollowsPauseReturnAndLeaving() {
		String me = signUpHere("TT나", 1, "서울", "tok-tt-me");
		String other = signUp("TT너", 2, "서울", "tok-tt-other");
		ask("xml_chat_list", "IDX=" + me + "&LOCATION=tt-room&LOGIN=1");   // I entered a region's chat
		ActivityController<Talk> c = Robolectric.buildActivity(Talk.class).setup();
		assertTrue(present(other));

		c.pause();
		waitFor("absent after pause", () -> !present(other));
		c.resume();   // a popup over it closes
		waitFor("present when the popup closes", () -> present(other));
		c.pause();
		waitFor("absent after pause", () -> !present(other));
		c.stop().restart().resume();
		waitFor("present on return", () -> present(other));

		c.get().onBackPressed();
		assertEquals("'뒤로'버튼을 한번 더 누르시면 종료됩니다.", ShadowToast.getTextOfLatestToast());
		assertFalse(c.get().isFinishing());
		c.get().onBackPressed();
		assertTrue(c.get().isFinishing());
		waitFor("absent after leaving", () -> !present(other));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void closedTabScreensLeaveNoReceivers() {
		signUpHere("TT닫기", 1, "서울", "tok-tt-close");
		for (Class<?> screen : new Class<?>[] { Chat.class, Around.class, Talk.class, Msg.class, Recommend.class, Setting.class })
			Robolectric.buildActivity((Class<Activity>) screen).setup().pause().stop().destroy();
		assertTrue(shadowOf(app).getRegisteredReceivers().stream().noneMatch(r -> r.getBroadcastReceiver().getClass().isAnonymousClass()));   // the screens' own
	}
}
