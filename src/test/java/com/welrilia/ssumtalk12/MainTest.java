/*
 * Covers Main and what it opens. located fakes both GPS and network fixes. The first test checks
 * that Main, on start, opens PopupPartner with TYPE 0, shows the tab bar and reports its location,
 * so the other member's around list shows a distance of 325. An idx no member has gets the blocked
 * toast, and Main finishes. Two region-chat tests check that Chat lists only the other sex, picks
 * up newcomers on its one-second refresh and recovers after both opening lists fail. The last
 * checks PopupPartner's picture, link and close.
 */
package com.welrilia.ssumtalk12;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welrilia.common.Util;

// Main: the joined start and its blocked branch, the region chat list and the partner popup.
public class MainTest extends AppTestBase {
	/**
	 * Gives both providers the same enabled fix, so whichever one Main asks returns these
	 * coordinates.
	 */
	void located(double lat, double lng) {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		for (String p : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			Location l = new Location(p);
			l.setLatitude(lat);
			l.setLongitude(lng);
			shadowOf(lm).setProviderEnabled(p, true);   // also gives Settings.Secure "gps,network"
			shadowOf(lm).setLastKnownLocation(p, l);
		}
	}

	@Test
	public void joinedMemberSendsLocationAndSeesPopupAndTabs() {
		String me = signUpHere("MT서울", 1, "서울", "tok-mt-loc");
		String other = signUp("MT부산", 2, "부산", "tok-mt-loc2");
		ask("set_member_loc_update", "IDX=" + other + "&LAT=35.1796&LNG=129.0756");
		located(37.5665, 126.978);
		Main main = Robolectric.buildActivity(Main.class).setup().get();

		Intent popup = shadowOf(main).getNextStartedActivity();
		assertEquals(PopupPartner.class.getName(), popup.getComponent().getClassName());
		assertEquals(0, popup.getIntExtra("TYPE", -1));
		assertTrue(main.findViewById(R.id.btn_top2_05).isShown());
		// From (37.5665, 126.978) to (35.1796, 129.0756): about 2.39° of latitude and 2.10° of
		// longitude, which is 1.69° at this latitude, so roughly 2.92° or 325 km. The check passes
		// only once Main's location update has reached the server.
		waitFor("my distance from Busan", () -> ask("xml_around_list", "IDX=" + other).stream()
				.anyMatch(d -> me.equals(d.getString("mmIdx")) && d.getInt("dist") == 325));
		assertFalse(main.isFinishing());
	}

	@Test
	public void unknownMemberIsTurnedAway() {
		located(37.5665, 126.978);
		// 999999 is taken as an id with no member behind it, while login_state says logged in.
		String[][] prefs = { { "idx", "999999" }, { "login_state", "1" }, { "token_id", "tok-mt-gone" } };
		for (String[] kv : prefs) Util.saveSharedPreferencesString(app, kv[0], kv[1]);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		waitForToast("차단되어 이용하실 수 없습니다.");
		assertTrue(main.isFinishing());
	}

	/**
	 * Joins each row's nick with a trailing comma, so no adapter gives "" and one row gives
	 * "MT제주녀,".
	 */
	static String nicks(ListView list) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			s.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.txt_chat_nick)).getText()).append(',');
		return s.toString();
	}

	@Test
	public void regionChatListsOtherSexAndRefreshes() throws Exception {
		signUpHere("MT제주남", 1, "서울", "tok-mt-c1");
		String she = signUp("MT제주녀", 2, "서울", "tok-mt-c2"), he = signUp("MT같은성", 1, "서울", "tok-mt-c3");
		String late = signUp("MT늦은녀", 2, "서울", "tok-mt-c4");
		// The room name goes into a query string, so it is URL-encoded.
		String room = "&LOGIN=1&LOCATION=" + URLEncoder.encode("제주", StandardCharsets.UTF_8);
		ask("xml_chat_list", "IDX=" + she + room);
		ask("xml_chat_list", "IDX=" + he + room);

		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// Entry 16 of the region popup is the room 제주.
		assertEquals("제주", pick(main, R.id.btn_login_loc, 16));
		main.findViewById(R.id.btn_top2_01).performClick();   // the region tab enters the same room
		assertEquals("제주", Util.loadSharedPreferences(app, "se_loc"));
		main.findViewById(R.id.btn_join).performClick();
		// Chat is built from the Intent Main started and paused at once, as if the partner popup
		// it opens were covering it.
		ActivityController<Chat> c = Robolectric.buildActivity(Chat.class, shadowOf(main).getNextStartedActivity()).setup().pause();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // under the partner popup it opens, for a while
		Chat chat = c.resume().get();
		ListView list = chat.findViewById(R.id.chat_list);
		// Only she shows: he has the same sex value (1) as this phone's member, and the late
		// member has not entered yet.
		waitFor("her row", () -> nicks(list).equals("MT제주녀,"));
		Thread.sleep(200);   // let the opening requests finish before the late one enters

		ask("xml_chat_list", "IDX=" + late + room);
		// Advancing the clock one second lets Chat's refresh run and fetch the list again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitFor("the late one after the 1 s refresh", () -> nicks(list).contains("MT늦은녀,") && !nicks(list).contains("MT같은성"));
	}

	@Test
	public void regionChatShowsMembersOnTheRefreshAfterFailedFirstLists() {
		signUpHere("MT끊김남", 1, "서울", "tok-mt-d1");
		String she = signUp("MT끊김녀", 2, "서울", "tok-mt-d2");
		ask("xml_chat_list", "IDX=" + she + "&LOGIN=1&LOCATION=mt-down");
		Util.saveSharedPreferencesString(app, "se_loc", "mt-down");
		System.setProperty("http.proxyPort", "1");   // no network: nothing answers there
		Chat chat = Robolectric.buildActivity(Chat.class).setup().get();
		// Two shown dialogs mean both opening list requests failed.
		waitFor("both opening lists failed", () -> ShadowDialog.getShownDialogs().size() == 2);
		// Restores the proxy to the test server, so the refresh that follows can succeed.
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ListView list = chat.findViewById(R.id.chat_list);
		waitFor("her row after the refresh", () -> nicks(list).equals("MT끊김녀,"));
	}

	@Test
	public void partnerPopupPictureLinkAndClose() {
		PopupPartner p = Robolectric.buildActivity(PopupPartner.class, new Intent(app, PopupPartner.class).putExtra("TYPE", 0)).setup().get();
		ImageView img = p.findViewById(R.id.img_partner);
		int pic = shadowOf(img.getDrawable()).getCreatedFromResId();
		// TYPE 0 may show any of three pictures, so any of them is accepted.
		assertTrue(pic == R.drawable.lovewar1 || pic == R.drawable.lovewar2 || pic == R.drawable.lovewar3);
		img.performClick();
		Intent view = shadowOf(p).getNextStartedActivity();
		// Tapping the picture opens the link with ACTION_VIEW and finishes the popup.
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://partner.dating-a.example/?p_id=PARTNER_ID_1&ad_code=m_intro", view.getDataString());
		assertTrue(p.isFinishing());

		p = Robolectric.buildActivity(PopupPartner.class, new Intent(app, PopupPartner.class).putExtra("TYPE", 2)).setup().get();
		pic = shadowOf(((ImageView) p.findViewById(R.id.img_partner)).getDrawable()).getCreatedFromResId();
		assertTrue(pic == R.drawable.somehaeyo1 || pic == R.drawable.somehaeyo2);
		p.findViewById(R.id.btn_popup_close).performClick();
		assertTrue(p.isFinishing());
		// Closing starts nothing.
		assertNull(shadowOf(p).getNextStartedActivity());
	}
}
