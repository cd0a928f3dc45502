/*
 * Replays pushes queued for a member's token and checks where each type lands. MSG_SEND posts a
 * status-bar notification when no screen listens. CHAT_SEND becomes a chat_send broadcast and
 * posts nothing. MSG_TARGET_CHAT_ROOM_ACCESSED becomes a msg_read broadcast with the group idx. No
 * screen is built, so every delivery goes through the app alone.
 */
package com.welrilia.ssumtalk12;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Test;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

// Push: the stand-in's pushes become a status-bar notification or the app's in-app broadcasts.
public class PushTest extends AppTestBase {
	/**
	 * Keeps the last match while scanning, so the newest broadcast of that action wins; null when
	 * none was sent.
	 */
	static Intent lastBroadcast(List<Intent> sent, String action) {
		Intent found = null;
		for (Intent i : sent) if (action.equals(i.getAction())) found = i;
		return found;
	}

	@Test
	public void eachMessageTypeReachesItsTarget() {
		String me = signUp("푸시나", 1, "서울", "tok-pu-a"), other = signUp("푸시너", 2, "서울", "tok-pu-b");
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		ask("set_msg_add", "IDX=" + other + "&WHOIDX=" + me + "&CONT=hello");
		push(lastPushTo("tok-pu-a", "MSG_SEND"));      // no screen listens: the status bar shows it
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(app.getString(R.string.notice_name), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// The text is the sender's nick, " 님 : ", then the note.
		assertEquals("푸시너 님 : hello", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		String cg = ask("set_chat_add", "WHOIDX=" + me + "&MMIDX=" + other + "&DESC=hi").get(0).getString("cgIdx");
		push(lastPushTo("tok-pu-a", "CHAT_SEND"));
		Intent chat = lastBroadcast(shadowOf(app).getBroadcastIntents(), "com.welrilia.ssumtalk.chat_send");
		assertEquals("hi", chat.getStringExtra("CHAT_DESC"));
		assertEquals("푸시너", chat.getStringExtra("MMNICK"));
		assertEquals(cg, chat.getStringExtra("CGIDX"));
		assertEquals(other, chat.getStringExtra("MMIDX"));
		// Still one: only the earlier note's notification is posted.
		assertEquals(1, shadowOf(nm).size());                 // a chat line posts no notification

		// The group idx from this add is what the msg_read broadcast must carry as MGIDX.
		String mg = ask("set_msg_add", "IDX=" + me + "&WHOIDX=" + other + "&CONT=x").get(0).getString("mgIdx");
		ask("xml_msg_log", "WHOIDX=" + me + "&MMIDX=" + other);  // the other reads my note
		push(lastPushTo("tok-pu-a", "MSG_TARGET_CHAT_ROOM_ACCESSED"));
		assertEquals(mg, lastBroadcast(shadowOf(app).getBroadcastIntents(), "com.welrilia.ssumtalk.msg_read").getStringExtra("MGIDX"));
	}
}
