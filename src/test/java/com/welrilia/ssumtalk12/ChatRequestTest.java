/*
 * Covers the 1:1 chat request in both directions. chatWith puts a member into a region room
 * through xml_chat_list, points se_loc at that room and opens Chat until the list holds exactly
 * that member; ChatPopupTest reuses it. answer plays the asked phone: it records a request,
 * replays its push and presses one button of the dialog that appears. The tests check the
 * CHAT_REQUEST, CHAT_CANCEL and CHAT_ACK pushes, the ChatDetail Intent opened on acceptance, and
 * that each tab screen still answers after returning from an accepted chat.
 */
package com.welrilia.ssumtalk12;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.welrilia.common.Util;

// Asking a member for a 1:1 chat from the Chat list, and answering the request.
public class ChatRequestTest extends AppTestBase {
	/** Chat (region room) showing the member other, who is logged in to that room. */
	static Chat chatWith(AppTestBase t, String room, String other) {
		// The member must be logged in to the room and se_loc saved before Chat is built, since
		// its list is loaded on setup.
		ask("xml_chat_list", "IDX=" + other + "&LOCATION=" + room + "&LOGIN=1");
		Util.saveSharedPreferencesString(t.app, "se_loc", room);
		Chat chat = Robolectric.buildActivity(Chat.class).setup().get();
		ListView list = chat.findViewById(R.id.chat_list);
		// Callers click row 0, so waiting for exactly one row makes sure that row is the member
		// other.
		waitFor("the member's row", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		return chat;
	}

	@Test
	public void chatButtonSendsRequest() {
		String me = signUpHere("요청A", 1, "서울", "tok-rq-a");
		String other = signUp("요청B", 2, "서울", "tok-rq-b");
		Chat chat = chatWith(this, "rq-room", other);
		ListView list = chat.findViewById(R.id.chat_list);
		list.getAdapter().getView(0, null, list).findViewById(R.id.btn_chat_talk).performClick();
		waitForToast("요청B 님에게 대화를 신청하였습니다.");
		// Fields joined by "/-/": type, asker id, asked id, asker nick, so the prefix pins who
		// asked whom.
		assertTrue(lastPushTo("tok-rq-b", "CHAT_REQUEST").startsWith("CHAT_REQUEST/-/" + me + "/-/" + other + "/-/요청A/-/"));
	}

	/** The request from asker reaches this phone's Chat screen; the dialog's button is pressed. */
	void answer(String asker, String me, int button) {
		ask("set_chat_request", "IDX=" + asker + "&WHOIDX=" + me);
		// The push is taken from the queue of tok-an-b, the token both answering tests give the
		// answering member, so answer only works for members signed up with it.
		push(lastPushTo("tok-an-b", "CHAT_REQUEST"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The expected message carries the nick 답신A, so the asker must be signed up under that
		// nick.
		assertEquals("답신A님이 대화를 요청하셨습니다.\n대화하시겠습니까?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(button).performClick();
	}

	/**
	 * Asserts the Intent targets ChatDetail, then joins IDX, AGE, SEX and NICK with spaces; an
	 * asker with id 12 gives "12 20대 초반 2 답신A".
	 */
	static String extras(Intent room) {
		assertEquals(ChatDetail.class.getName(), room.getComponent().getClassName());
		return room.getStringExtra("IDX") + " " + room.getStringExtra("AGE") + " " + room.getStringExtra("SEX") + " " + room.getStringExtra("NICK");
	}

	@Test
	public void declineThenAcceptRequest() {
		String asker = signUp("답신A", 2, "서울", "tok-an-a");
		String me = signUpHere("답신B", 1, "서울", "tok-an-b");
		Chat chat = Robolectric.buildActivity(Chat.class).setup().get();
		// Declining first, then accepting, shows that a new request raises a new dialog after a
		// refused one.
		answer(asker, me, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(lastPushTo("tok-an-a", "CHAT_CANCEL").startsWith("CHAT_CANCEL/-/" + me + "/-/" + asker + "/-/답신B/-/"));
		answer(asker, me, AlertDialog.BUTTON_POSITIVE);
		assertTrue(lastPushTo("tok-an-a", "CHAT_ACK").startsWith("CHAT_ACK/-/" + me + "/-/" + asker + "/-/답신B/-/"));
		// Chat itself, not the dialog, starts the room, so the Intent is read from the Chat
		// activity.
		Intent room = shadowOf(chat).getNextStartedActivity();
		assertEquals(asker + " 20대 초반 2 답신A", extras(room));
	}

	@Test
	public void askerSeesAnswers() {
		String me = signUpHere("신청A", 1, "서울", "tok-as-a");
		String who = signUp("신청B", 2, "서울", "tok-as-b");
		// Chat pauses at once under the partner popup it opens, then comes back
		Chat chat = Robolectric.buildActivity(Chat.class).setup().pause().resume().get();
		ask("set_chat_request", "IDX=" + me + "&WHOIDX=" + who);
		ask("set_chat_cancel", "WHOIDX=" + who + "&IDX=" + me);
		// This time the test is on the asker's side: the cancel and the ack are replayed to
		// tok-as-a.
		push(lastPushTo("tok-as-a", "CHAT_CANCEL"));
		waitForToast("신청B님이 대화를 거절하셨습니다.");
		ask("set_chat_ack", "WHOIDX=" + who + "&IDX=" + me);
		push(lastPushTo("tok-as-a", "CHAT_ACK"));
		// getNextStartedActivity hands back the most recent start first, so the room comes out
		// before the partner popup that Chat started on setup.
		Intent room = shadowOf(chat).getNextStartedActivity();
		assertEquals(who + " 20대 초반 2 신청B", extras(room));
		// one ack, one room: before it, only the partner popup was started
		assertEquals(PopupPartner.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void tabScreensAskAgainAfterAnAcceptedChat() {
		String asker = signUp("답신A", 2, "서울", "tok-an-c");
		String me = signUpHere("답신B", 1, "서울", "tok-an-b");
		// For each tab screen: accept, return through restart and resume, then decline. The second
		// answer asserts that a dialog shows again after the return. Each screen is destroyed
		// before the next is built.
		for (Class<?> screen : new Class<?>[] { Chat.class, Around.class, Talk.class, Msg.class, Recommend.class, Setting.class }) {
			ActivityController<Activity> c = Robolectric.buildActivity((Class<Activity>) screen).setup();
			answer(asker, me, AlertDialog.BUTTON_POSITIVE);
			c.pause().stop().restart().resume();   // back from the chat room
			answer(asker, me, AlertDialog.BUTTON_NEGATIVE);
			c.pause().stop().destroy();
		}
	}
}
