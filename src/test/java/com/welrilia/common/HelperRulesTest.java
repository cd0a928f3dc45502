/*
 * Robolectric tests of the shared helpers and some list widgets. They check the question dialog's
 * answer codes, the shared loading dialog, request success and failure, timer ticks, scroll
 * paging, the unread badge and the date headers. Work finished on background threads is posted to
 * the main looper, so tests idle that looper while they poll. Requests aimed at a fixed address
 * reach a local HttpServer because the http.proxyHost and http.proxyPort properties route them
 * there.
 */
package com.welrilia.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.welrilia.ssumtalk12.R;
import com.welrilia.widget.CDialog;
import com.welrilia.widget.ListAdapter_Chat;
import com.welrilia.widget.ListAdapter_Message;
import com.welrilia.widget.MessageAdapter;

// The rules the screens rest on: dialogs, requests, paging, badges and date headers, and the shared helpers.
@RunWith(RobolectricTestRunner.class)
public class HelperRulesTest {
	/**
	 * JUnit makes a new test instance for each test, so every test gets a fresh started activity
	 * to use as the context for dialogs and adapters.
	 */
	Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * Reads arguments two at a time as key and value; it sits in this package so it can call the
	 * package-private put.
	 */
	static Dictionary row(String... kv) {
		Dictionary d = new Dictionary();
		for (int i = 0; i < kv.length; i += 2) d.put(kv[i], kv[i + 1]);
		return d;
	}

	@Test
	public void questionDialogAnswersOneForFirstButtonAndZeroForSecond() {
		ArrayList<Integer> answers = new ArrayList<>();
		// Each pass opens a new dialog and clicks positive, then negative; idling runs the click
		// handler, so the answers arrive as 1 then 0.
		for (int button : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE }) {
			Util.questionDialog(activity, "t", "m", "예", "아니오", (dialog, num) -> answers.add(num));
			ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(Arrays.asList(1, 0), answers);
	}

	@Test
	public void loadingDialogIsSharedUntilHidden() {
		// A second showLoading must hand back the same dialog, and hideLoading must close it.
		CDialog.showLoading(activity);
		Dialog first = ShadowDialog.getLatestDialog();
		CDialog.showLoading(activity);
		assertSame(first, ShadowDialog.getLatestDialog());
		CDialog.hideLoading();
		assertFalse(first.isShowing());
	}

	/** A failed request calls httpRequestError; an answer cut short keeps its whole records and says so. */
	@Test
	public void requestErrorAndUnreadableAnswer() throws Exception {
		// Port 0 lets the system pick a free port; the handler's body stops inside the second
		// <list>.
		HttpServer cut = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		cut.createContext("/", ex -> {
			// Traced through parse: the first <list> closes with a=1 and is added, but the second
			// never closes. The result is one record with isError true, recorded as "1 true".
			byte[] body = "<?xml version=\"1.0\"?><data><list><a>1</a></list><list><a>2".getBytes();
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream o = ex.getResponseBody()) { o.write(body); }
		});
		cut.start();
		// With the proxy set, HttpURLConnection sends the request for the fixed address to this
		// local server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(cut.getAddress().getPort()));
		ArrayList<Object> got = new ArrayList<>();
		HttpRequest.HttpRequestListener listener = new HttpRequest.HttpRequestListener() {
			public void httpRequestError() { got.add("error"); }
			public void getRequestData(ArrayList<Dictionary> list, boolean isError) { got.add(list.size() + " " + isError); }
		};
		new HttpRequest("http://203.0.113.10/mobile/x.php", "list", listener);
		waitFor(got, 1);
		// Once the server stops, connecting to the proxy port fails, so the second request reports
		// httpRequestError.
		cut.stop(0);
		new HttpRequest("http://203.0.113.10/mobile/x.php", "list", listener);
		waitFor(got, 2);
		assertEquals(Arrays.asList("1 true", "error"), got);
	}

	/**
	 * Polls up to 500 times every 10 ms, about 5 s, idling the main looper each time; on timeout
	 * it returns quietly and leaves the failure to the assertion.
	 */
	static void waitFor(ArrayList<Object> got, int size) throws InterruptedException {
		for (int i = 0; i < 500 && got.size() < size; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void timerTicksAfterDelayAndNotWhenStopped() throws Exception {
		ArrayList<Object> ticks = new ArrayList<>();
		// The first timer must tick after its 20 ms. The second is stopped before its 100 ms run
		// out, then the test waits past that and runs pending main work, so only "tick" may be
		// recorded.
		new Timer(() -> ticks.add("tick"), 20);
		waitFor(ticks, 1);
		Timer stopped = new Timer(() -> ticks.add("stopped tick"), 100);
		stopped.stop();
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("tick"), ticks);
	}

	@Test
	public void moreDownListAsksForMoreOnlyWhenIdleAtTheBottom() {
		MoreDownListView list = new MoreDownListView(activity);
		list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new String[20]));
		ArrayList<Integer> asked = new ArrayList<>();
		list.setOnMoreDownListener(asked::add);
		AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
		// First the list reports it is at the top (first 0, 10 visible of 20) and goes idle, which
		// must not ask for more.
		scroll.onScroll(list, 0, 10, 20);
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// Next it reports the bottom (first 10, 10 visible of 20). A fling must not ask, and the
		// idle after it asks once, passing 20.
		scroll.onScroll(list, 10, 10, 20);
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals(Arrays.asList(20), asked);
	}

	@Test
	public void unreadBadgeShowsPlusHundredFromThreeDigits() {
		ArrayList<Dictionary> rows = new ArrayList<>();
		// msg_Cnt 99 must show as is, and 100 must show as "+100".
		for (String cnt : new String[] { "99", "100" })
			rows.add(row("mm_idx", "1", "msg_Cnt", cnt, "mm_sex", "1", "mm_nick", "n", "dist", "3", "date", "d"));
		MessageAdapter adapter = new MessageAdapter(activity, rows, R.layout.row_message, null);
		assertEquals("99", text(adapter, 0, R.id.txt_message_cnt));
		assertEquals("+100", text(adapter, 1, R.id.txt_message_cnt));
	}

	/** A date header shows on the first line and then only where parseReg changes. */
	@Test
	public void dateHeaderOnlyWhereTheDayChanges() {
		ArrayList<Dictionary> rows = new ArrayList<>();
		// Two rows share one day and the third is the next day, so headers are expected only at
		// rows 0 and 2 in both adapters.
		for (String day : new String[] { "2026-12-14", "2026-12-14", "2026-12-15" })
			rows.add(row("mmIdx", "2", "mm_sex", "1", "ciDesc", "hi", "ciType", "0", "ciReadState", "1",
					"regdate", day + " 10:00:00", "parseReg", day));
		BaseAdapter chat = new ListAdapter_Chat(activity, R.layout.row_chat_detail, rows);
		BaseAdapter note = new ListAdapter_Message(activity, R.layout.row_message_detail, rows);
		boolean[] expected = { true, false, true };
		for (int i = 0; i < 3; i++) {
			assertEquals(expected[i], shown(chat, i, R.id.ll_date));
			assertEquals(expected[i], shown(note, i, R.id.txt_msg_regdate));
		}
		// The received row's time shows as hours and minutes taken from regdate.
		assertEquals("10:00", text(chat, 0, R.id.txt_chat_receive_date));
	}

	String text(BaseAdapter adapter, int pos, int id) {
		// convertView is null and each call gets a new parent, so every row is inflated fresh with
		// no recycled state.
		return ((TextView) adapter.getView(pos, null, new FrameLayout(activity)).findViewById(id)).getText().toString();
	}

	boolean shown(BaseAdapter adapter, int pos, int id) {
		return adapter.getView(pos, null, new FrameLayout(activity)).findViewById(id).getVisibility() == View.VISIBLE;
	}
}
