/*
 * Tests the chat room against the backend stub: a waiting first line, the banned-word check,
 * sending and receiving through pushes, leaving, loading earlier lines at the top, and read marks.
 * A room is opened with the other member's idx, age, sex and nick as extras. Other phones are
 * played by calling the backend directly and replaying its pushes into the app.
 */
package com.welrilia.ssumtalk12;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

// The chat room.
public class ChatDetailTest extends AppTestBase {
	ChatDetail open(String other, String nick) {
		// The header checked below is built from the NICK, SEX and AGE extras.
		return Robolectric.buildActivity(ChatDetail.class, new Intent(app, ChatDetail.class).putExtra("IDX", other)
				.putExtra("AGE", "20대 초반").putExtra("SEX", "2").putExtra("NICK", nick)).setup().get();
	}

	void send(ChatDetail d, String line) {
		((EditText) d.findViewById(R.id.ed_chat_content)).setText(line);
		d.findViewById(R.id.btn_chat_send).performClick();
	}

	@Test
	public void talkInRoomThenLeave() {
		String me = signUpHere("방A", 1, "서울", "tok-cd-a");
		String other = signUp("방B", 2, "서울", "tok-cd-b");
		// Adds a first line "hi" for the pair through the backend; the cgIdx it returns names the
		// room when the log is queried later.
		String cg = ask("set_chat_add", "WHOIDX=" + me + "&MMIDX=" + other + "&DESC=hi").get(0).getString("cgIdx");
		ChatDetail d = open(other, "방B");
		assertEquals("방B | 여, 20대 초반", ((TextView) d.findViewById(R.id.txt_message_comment1)).getText().toString());
		ListView list = d.findViewById(R.id.chat_detail_list);
		waitFor("the waiting line", () -> rows(list) == 1);
		assertEquals("hi", text(row(list, 0), R.id.txt_chat_receive));

		send(d, "너 바보");
		// The line with a banned word must raise the warning toast.
		waitForToast("금칙어가 포함되어있습니다");
		send(d, "안녕");
		waitFor("my line", () -> rows(list) == 2 && "안녕".equals(text(row(list, 1), R.id.txt_chat_send)));
		// Sending also pushes CHAT_SEND to the other member, with fields joined by "/-/".
		assertTrue(lastPushTo("tok-cd-b", "CHAT_SEND").startsWith("CHAT_SEND/-/0/-/안녕/-/"));
		// The backend's log for the room now holds both lines.
		assertEquals(2, ask("xml_chat_log", "WHOIDX=" + other + "&MMIDX=" + me + "&CGIDX=" + cg).size());

		ask("set_chat_add", "WHOIDX=" + me + "&MMIDX=" + other + "&CGIDX=" + cg + "&DESC=reply");
		// Replays the backend's newest push to my token into the app, as the push service would.
		push(lastPushTo("tok-cd-a", "CHAT_SEND"));
		waitFor("the reply", () -> rows(list) == 3 && "reply".equals(text(row(list, 2), R.id.txt_chat_receive)));

		// Leaving must push a leave line to the other member and delete the room's log.
		d.onBackPressed();
		waitFor("the leave line", () -> lastPushTo("tok-cd-b", "CHAT_SEND").startsWith("CHAT_SEND/-/0/-/상대방이 대화방을 나갔습니다./-/"));
		// the leave line and the delete go out together, so the leave line may or may not outlive the delete
		waitFor("the room's log deleted", () -> ask("xml_chat_log", "WHOIDX=" + other + "&MMIDX=" + me + "&CGIDX=" + cg)
				.stream().allMatch(l -> l.getString("ciDesc").startsWith("상대방이")));
	}

	@Test
	public void earlierLinesAndReadMarks() {
		String me = signUpHere("읽음A", 1, "서울", "tok-rd-a");
		String other = signUp("읽음B", 2, "서울", "tok-rd-b");
		String cg = "";
		for (int i = 0; i < 12; i++)
			cg = ask("set_chat_add", "WHOIDX=" + me + "&MMIDX=" + other + "&DESC=line" + i).get(0).getString("cgIdx");
		ChatDetail d = open(other, "읽음B");
		ListView list = d.findViewById(R.id.chat_detail_list);
		waitFor("the newest 10 lines", () -> rows(list) == 10 && "line2".equals(text(row(list, 0), R.id.txt_chat_receive)));
		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
		list.setSelection(0);                            // the user drags to the top
		shadowOf(Looper.getMainLooper()).idle();
		// Going idle with the first row at the top is what loads earlier lines.
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// line0 and line1 are added in front, making 12 rows.
		waitFor("earlier lines", () -> rows(list) == 12);
		assertTrue(list.getChildCount() > 0);
		for (int i = 0; i < list.getChildCount(); i++)   // every row on screen shows the line of its position
			assertEquals("line" + (list.getFirstVisiblePosition() + i), text(list.getChildAt(i), R.id.txt_chat_receive));

		send(d, "읽어줘");
		// The wait expects a reload of the newest 10 lines, with my line last at row 9 and its
		// unread check showing.
		waitFor("my unread line", () -> rows(list) == 10 && row(list, 9).findViewById(R.id.img_my_talk_check).getVisibility() == View.VISIBLE);
		ask("xml_chat_log", "WHOIDX=" + me + "&MMIDX=" + other + "&CGIDX=" + cg);   // the other phone reads it
		// The other phone's read makes the backend push TARGET_CHAT_ROOM_ACCESSED to me. Replaying
		// it leads to a READ_STATE_MODIFY push to the other member. Replaying that one reloads my
		// list, and the check on my last line must disappear.
		assertEquals("TARGET_CHAT_ROOM_ACCESSED/-/" + cg, lastPushTo("tok-rd-a", "TARGET_CHAT_ROOM_ACCESSED"));
		push("TARGET_CHAT_ROOM_ACCESSED/-/" + cg);   // push 3
		assertEquals("READ_STATE_MODIFY/-/" + cg, lastPushTo("tok-rd-b", "READ_STATE_MODIFY"));
		push("READ_STATE_MODIFY/-/" + cg);           // push 4: reload with the read marks
		waitFor("my line read", () -> row(list, rows(list) - 1).findViewById(R.id.img_my_talk_check).getVisibility() == View.GONE);
	}
}
