/*
 * Drives ChatPopup, the card for one member, through its note form. The first test reaches the
 * card the way a user does, from a row of the region chat list. It checks the IDX extra, the
 * member line and the distance, then sends a note and checks the push, the note list and that the
 * card closes. The second test opens cards directly with IDX and KM extras to show that an empty
 * note, a note with a banned word and a note to one's own card are all kept back.
 */
package com.welrilia.ssumtalk12;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

// The member card and its note.
public class ChatPopupTest extends AppTestBase {
	/**
	 * Fills the comment box, then presses send, so every call goes through the same click handler
	 * a user would hit; the popup must already be set up.
	 */
	void send(ChatPopup popup, String note) {
		((EditText) popup.findViewById(R.id.ed_comment)).setText(note);
		popup.findViewById(R.id.btn_chat_send).performClick();
	}

	@Test
	public void noteFromChatRowReachesMember() {
		String me = signUpHere("카드A", 1, "서울", "tok-cp-a");
		String other = signUp("카드B", 2, "서울", "tok-cp-b");
		Chat chat = ChatRequestTest.chatWith(this, "cp-room", other);
		ListView list = chat.findViewById(R.id.chat_list);
		list.getAdapter().getView(0, null, list).findViewById(R.id.btn_chat_message).performClick();
		Intent card = shadowOf(chat).getNextStartedActivity();
		assertEquals(Integer.parseInt(other), card.getIntExtra("IDX", -1));
		ChatPopup popup = Robolectric.buildActivity(ChatPopup.class, card).setup().get();
		TextView info = popup.findViewById(R.id.txt_user_info);
		// The member line fills in asynchronously, so the test polls until nick, sex and age
		// appear before it reads the distance.
		waitFor("member info", () -> "카드B | 여자, 20".equals(info.getText().toString()));
		assertEquals("0km", ((TextView) popup.findViewById(R.id.txt_km)).getText().toString());

		send(popup, "안녕하세요");
		waitForToast("쪽지를 보냈습니다.");
		// The payload fields are joined by "/-/": the type, then 0, then the note text, so the
		// prefix check pins all three.
		assertTrue(lastPushTo("tok-cp-b", "MSG_SEND").startsWith("MSG_SEND/-/0/-/안녕하세요/-/"));
		assertEquals("카드A", ask("xml_msg_list", "IDX=" + other).get(0).getString("mm_nick"));
		assertTrue(popup.isFinishing());
	}

	@Test
	public void emptyBannedOrRefusedNoteIsNotSent() {
		String me = signUpHere("금칙A", 1, "서울", "tok-cq-a");
		String other = signUp("금칙B", 2, "서울", "tok-cq-b");
		ChatPopup popup = Robolectric.buildActivity(ChatPopup.class, new Intent(app, ChatPopup.class)
				.putExtra("IDX", Integer.parseInt(other)).putExtra("KM", 3)).setup().get();
		send(popup, "");
		// No waiting here: the empty note is turned away with an immediate toast, before anything
		// is asked of the server.
		assertEquals("내용을 입력해주세요.", ShadowToast.getTextOfLatestToast());
		send(popup, "광고문의 주세요");
		waitForToast("금칙어가 포함되어있습니다");
		// The banned-word note must leave the receiver's note list empty, not just show the toast.
		assertTrue(ask("xml_msg_list", "IDX=" + other).isEmpty());

		ChatPopup mine = Robolectric.buildActivity(ChatPopup.class, new Intent(app, ChatPopup.class)   // my own post's card
				.putExtra("IDX", Integer.parseInt(me)).putExtra("KM", 0)).setup().get();
		// Waits until the latest dialog is no longer showing, so the card has finished opening
		// before the note is sent.
		waitFor("my card", () -> !ShadowDialog.getLatestDialog().isShowing());
		send(mine, "안녕");
		waitFor("the refused note", () -> !ShadowDialog.getLatestDialog().isShowing());
		// A refused note keeps the card open and never shows the success toast.
		assertFalse(mine.isFinishing());
		assertFalse("쪽지를 보냈습니다.".equals(ShadowToast.getTextOfLatestToast()));
	}
}
