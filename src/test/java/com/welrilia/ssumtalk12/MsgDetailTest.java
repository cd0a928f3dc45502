package com.welrilia.ssumtalk12;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.content.Intent;
import android.widget.ListView;

// Job 13, the note thread.
public class MsgDetailTest extends AppTestBase {
	@Test
	public void readMarksFromPushesReachTheThread() {
		String me = signUpHere("쪽지나", 1, "서울", "tok-md-a");
		String other = signUp("쪽지너", 2, "서울", "tok-md-b");
		MsgDetail detail = Robolectric.buildActivity(MsgDetail.class, new Intent(app, MsgDetail.class)
				.putExtra("IDX", other).putExtra("AGE", "20대 초반").putExtra("SEX", "2").putExtra("NICK", "쪽지너")).setup().get();
		String mgIdx = ask("set_msggroup_add", "WHOIDX=" + other + "&MMIDX=" + me).get(0).getString("mgIdx");
		ask("set_msg_add", "IDX=" + other + "&WHOIDX=" + me + "&CONT=hi");

		push("MSG_TARGET_CHAT_ROOM_ACCESSED/-/" + mgIdx);   // push 7: my notes were read there
		assertEquals("MSG_READ_STATE_MODIFY/-/" + mgIdx, lastPushTo("tok-md-b", "MSG_READ_STATE_MODIFY"));

		push("MSG_READ_STATE_MODIFY/-/" + mgIdx);           // push 8: reload with the read marks
		ListView list = detail.findViewById(R.id.message_detail_list);
		waitFor("the thread's note", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
	}
}
