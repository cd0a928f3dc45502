/*
 * Works MsgDetail, the note thread with one member, opened with IDX, AGE, SEX and NICK extras. The
 * first test follows read marks: a MSG_TARGET_CHAT_ROOM_ACCESSED push makes the screen push
 * MSG_READ_STATE_MODIFY to the other member, and that push reloads the thread. The second seeds 11
 * notes to check paging on a top scroll. It then checks that a banned-word note is not sent while
 * a plain one is pushed and shown, that a MSG_SEND push reloads the thread, and that delete clears
 * the notes.
 */
package com.welrilia.ssumtalk12;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.content.Intent;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

// The note thread: read marks; paging, banned-word check, send, reload on push, delete.
public class MsgDetailTest extends AppTestBase {
	@Test
	public void readMarksFromPushesReachTheThread() {
		String me = signUpHere("쪽지나", 1, "서울", "tok-md-a");
		String other = signUp("쪽지너", 2, "서울", "tok-md-b");
		MsgDetail detail = Robolectric.buildActivity(MsgDetail.class, new Intent(app, MsgDetail.class)
				.putExtra("IDX", other).putExtra("AGE", "20대 초반").putExtra("SEX", "2").putExtra("NICK", "쪽지너")).setup().get();
		// The group idx returned here is the one both replayed pushes must carry.
		String mgIdx = ask("set_msggroup_add", "WHOIDX=" + other + "&MMIDX=" + me).get(0).getString("mgIdx");
		ask("set_msg_add", "IDX=" + other + "&WHOIDX=" + me + "&CONT=hi");

		push("MSG_TARGET_CHAT_ROOM_ACCESSED/-/" + mgIdx);   // push 7: my notes were read there
		// The screen answers the first push by pushing the read mark on to the other member's
		// token.
		assertEquals("MSG_READ_STATE_MODIFY/-/" + mgIdx, lastPushTo("tok-md-b", "MSG_READ_STATE_MODIFY"));

		push("MSG_READ_STATE_MODIFY/-/" + mgIdx);           // push 8: reload with the read marks
		ListView list = detail.findViewById(R.id.message_detail_list);
		waitFor("the thread's note", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
	}

	/**
	 * Reads the given view of the last adapter row, where the newest note lands.
	 */
	static String lastRow(ListView list, int id) {
		return text(row(list, rows(list) - 1), id);
	}

	@Test
	public void threadPagesSendsAfterCheckReloadsAndDeletes() {
		String me = signUpHere("스레드나", 1, "서울", "tok-mt-a");
		String other = signUp("스레드너", 2, "서울", "tok-mt-b");
		// Eleven notes, one more than the first page of ten, so the top scroll must load exactly
		// one more.
		for (int i = 0; i < 11; i++) ask("set_msg_add", "IDX=" + other + "&WHOIDX=" + me + "&CONT=n" + i);
		MsgDetail detail = Robolectric.buildActivity(MsgDetail.class, new Intent(app, MsgDetail.class)
				.putExtra("IDX", other).putExtra("AGE", "20대 초반").putExtra("SEX", "2").putExtra("NICK", "스레드너")).setup().get();
		ListView list = detail.findViewById(R.id.message_detail_list);
		waitFor("first page", () -> list.getAdapter() != null && list.getAdapter().getCount() == 10);
		list.setSelection(0);                                // the user scrolls to the top
		shadowOf(Looper.getMainLooper()).idle();
		AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
		// The listener is driven by hand: first visible 0 of 10 total marks the top of the list,
		// then IDLE lets the screen ask for earlier notes.
		scroll.onScroll(list, 0, 5, 10);
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitFor("earlier notes", () -> list.getAdapter().getCount() == 11);
		assertTrue(list.getChildCount() > 0);
		// Once the older note is put in front, row i must show note n(first + i); rows left out of
		// step by the insert would fail here.
		for (int i = 0; i < list.getChildCount(); i++)   // every row on screen shows the note of its position
			assertEquals("n" + (list.getFirstVisiblePosition() + i), text(list.getChildAt(i), R.id.txt_message_comment1));

		EditText edit = detail.findViewById(R.id.ed_message_content);
		edit.setText("너 바보야");
		detail.findViewById(R.id.btn_message_send).performClick();
		waitForToast("금칙어가 포함되어있습니다");
		edit.setText("잘 지내?");
		detail.findViewById(R.id.btn_message_send).performClick();
		assertTrue(lastPushTo("tok-mt-b", "MSG_SEND").contains("/-/잘 지내?/-/"));
		waitFor("my line", () -> lastRow(list, R.id.txt_message_comment2).equals("잘 지내?"));
		// No push to the other member ever carried the banned word.
		assertTrue(server.pushes.stream().noneMatch(p -> p.startsWith("tok-mt-b") && p.contains("바보")));

		ask("set_msg_add", "IDX=" + other + "&WHOIDX=" + me + "&CONT=again");
		// Replays the note to this phone's token, so the open thread reloads.
		push(lastPushTo("tok-mt-a", "MSG_SEND"));
		waitFor("pushed note", () -> lastRow(list, R.id.txt_message_comment1).equals("again"));

		detail.findViewById(R.id.btn_top_del).performClick();
		waitForToast("삭제 되었습니다.");
		assertTrue(detail.isFinishing());
		// Delete removes the whole thread from this member's note list.
		assertTrue(ask("xml_msg_list", "IDX=" + me).isEmpty());
	}
}
