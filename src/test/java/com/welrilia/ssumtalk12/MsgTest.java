/*
 * Exercises the Msg list. waitRows polls until the list has the given count. The first test seeds
 * notes from two members, one marked read through xml_msg_log. It then checks the unread filter,
 * opening the thread with the right IDX and NICK, and reloading on a MSG_SEND push. The second
 * checks that read-all and delete-all, each behind a confirm dialog, reach the server and the
 * list.
 */
package com.welrilia.ssumtalk12;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

// The notes list (with the interstitial ad stand-in, which fails quietly on open).
public class MsgTest extends AppTestBase {
	static void waitRows(ListView list, int n) {
		waitFor(n + " rows", () -> rows(list) == n);
	}

	@Test
	public void listFiltersUnreadOpensThreadAndReloadsOnPush() {
		String me = signUpHere("목록나", 1, "서울", "tok-ml-a");
		String other = signUp("목록너", 2, "서울", "tok-ml-b"), read = signUp("목록셋", 2, "서울", "tok-ml-c");
		ask("set_msg_add", "IDX=" + read + "&WHOIDX=" + me + "&CONT=a");
		// Marked read, so the unread filter below drops this member's row.
		ask("xml_msg_log", "WHOIDX=" + read + "&MMIDX=" + me);   // read on this phone before
		ask("set_msg_add", "IDX=" + other + "&WHOIDX=" + me + "&CONT=b");
		Msg msg = Robolectric.buildActivity(Msg.class).setup().get();
		ListView list = msg.findViewById(R.id.message_list);
		waitRows(list, 2);

		// The unread filter leaves one of the two rows.
		msg.findViewById(R.id.txt_message_nemu2).performClick();
		waitRows(list, 1);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("목록너", ((TextView) row.findViewById(R.id.txt_msg_nick)).getText().toString());
		row.findViewById(R.id.ll_msg).performClick();
		Intent open = shadowOf(msg).getNextStartedActivity();
		assertEquals(MsgDetail.class.getName(), open.getComponent().getClassName());
		assertEquals(other, open.getStringExtra("IDX"));
		assertEquals("목록너", open.getStringExtra("NICK"));

		ask("set_msg_add", "IDX=" + other + "&WHOIDX=" + me + "&CONT=c");
		push(lastPushTo("tok-ml-a", "MSG_SEND"));
		// Two rows after the push: the reload brings back both conversations, not only the unread
		// one.
		waitRows(list, 2);
	}

	/**
	 * Asserts the latest dialog asks exactly this question, then presses its positive button.
	 */
	static void answerYes(String question) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(question, shadowOf(d).getMessage().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void readAllAndDeleteAllReachTheBackend() {
		String me = signUpHere("전체나", 1, "서울", "tok-ma-a");
		String other = signUp("전체너", 2, "서울", "tok-ma-b");
		ask("set_msg_add", "IDX=" + other + "&WHOIDX=" + me + "&CONT=a");
		Msg msg = Robolectric.buildActivity(Msg.class).setup().get();
		ListView list = msg.findViewById(R.id.message_list);
		waitRows(list, 1);

		msg.findViewById(R.id.txt_message_nemu3).performClick();
		answerYes("전체 읽음 처리하시겠습니까?");
		waitForToast("처리되었습니다.");
		// MSG=1 comes back empty after read-all, yet the row stays, since read notes are still
		// listed.
		assertTrue(ask("xml_msg_list", "IDX=" + me + "&MSG=1").isEmpty());
		waitRows(list, 1);

		msg.findViewById(R.id.txt_message_nemu4).performClick();
		answerYes("전체삭제 하시겠습니까?");
		waitForToast("삭제 되었습니다.");
		// Delete-all empties both the screen and the server.
		waitRows(list, 0);
		assertTrue(ask("xml_msg_list", "IDX=" + me).isEmpty());
	}
}
