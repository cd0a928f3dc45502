/*
 * Tests the nearby-member screen end to end against the backend stub: the list order by distance,
 * paging after scrolling to the end, the chat request push and the member card popup. Placed
 * members all share one longitude, so their distances depend on latitude alone.
 */
package com.welrilia.ssumtalk12;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

// The nearby list: nearest first, more on scroll, chat and note from a row.
public class AroundTest extends AppTestBase {
	/** Puts a member at latitude lat on a meridian no other test uses (0.1 degree = 11 km). */
	static void place(String idx, double lat) {
		// Example: -54.8 against -54.7 is 0.1 degree, about 11 km, and against -54.5 it is 0.3,
		// about 33 km; the test expects these as "11km" and "33km".
		ask("set_member_loc_update", "IDX=" + idx + "&LAT=" + lat + "&LNG=-68.3");
	}

	/** What the list reports when the user scrolls to its end and lets go. */
	static void scrollDown(ListView list) {
		// Reads the private field so the test calls whatever scroll listener the screen set.
		AbsListView.OnScrollListener l = ReflectionHelpers.getField(list, "mOnScrollListener");
		int n = list.getAdapter().getCount();
		// Reports every row as visible, so the last visible item is the last row, and then goes
		// idle; that pair is what asks for more.
		l.onScroll(list, 0, n, n);
		l.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	@Test
	public void nearestFirstMoreOnScrollChatAndNote() {
		String me = signUpHere("주변나", 1, "서울", "tok-ar-me");
		place(me, -54.8);
		// These 21 members and the two placed below give more than 20 candidates, so the first
		// page is full and a scroll has more to fetch.
		for (int i = 0; i < 21; i++) signUp("주변" + i, 2, "서울", "tok-ar-" + i);
		place(signUp("주변먼", 2, "서울", "tok-ar-far"), -54.5);
		place(signUp("주변옆", 2, "서울", "tok-ar-near"), -54.7);

		Around around = Robolectric.buildActivity(Around.class).setup().get();
		ListView list = around.findViewById(R.id.chat_list);
		waitFor("the list", () -> list.getAdapter() != null && list.getAdapter().getCount() == 20);
		// The two placed members must come first, nearest first, with their distances shown.
		View near = list.getAdapter().getView(0, null, list), far = list.getAdapter().getView(1, null, list);
		assertEquals("주변옆 | 20대 초반", text(near, R.id.txt_chat_nick));
		assertEquals("11km", text(near, R.id.txt_chat_km));
		assertEquals("주변먼 | 20대 초반", text(far, R.id.txt_chat_nick));
		assertEquals("33km", text(far, R.id.txt_chat_km));

		scrollDown(list);
		waitFor("more rows", () -> list.getAdapter().getCount() > 20);

		// Uses the row view built earlier for position 0, so both buttons act for the nearest
		// member.
		near.findViewById(R.id.btn_chat_talk).performClick();
		waitForToast("주변옆 님에게 대화를 신청하였습니다.");
		// The push to the near member starts with its type and then this member's idx, with fields
		// joined by "/-/".
		assertTrue(lastPushTo("tok-ar-near", "CHAT_REQUEST").startsWith("CHAT_REQUEST/-/" + me + "/-/"));

		near.findViewById(R.id.btn_chat_message).performClick();
		Intent note = shadowOf(around).getNextStartedActivity();
		assertEquals(ChatPopup.class.getName(), note.getComponent().getClassName());
		ChatPopup popup = Robolectric.buildActivity(ChatPopup.class, note).setup().get();
		waitFor("the member card", () -> text(popup.getWindow().getDecorView(), R.id.txt_user_info).equals("주변옆 | 여자, 20"));
		assertEquals("11km", text(popup.getWindow().getDecorView(), R.id.txt_km));
	}
}
