/*
 * Sends a GET on a new thread, turns the XML body into Dictionary records and hands them to the
 * listener on the main thread. Creating an instance starts the request at once; there is nothing
 * else to call. open and parse are also used by HttpRequestPostFile, so the timeouts and parsing
 * rules apply to both. An exception while connecting or opening the stream ends in
 * httpRequestError only. A body that parses only partly still reaches getRequestData, with the
 * records read so far and isError true.
 */
package com.welrilia.common;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

import android.os.Handler;
import android.os.Looper;
import android.util.Xml;

/**
 * GET 요청을 스레드에서 보내고 XML 응답을 읽는다. tag 이름의 엘리먼트 하나가 레코드 하나(Dictionary)이고,
 * 그 자식 엘리먼트들이 키가 된다. 결과는 메인 스레드에서 돌려준다.
 */
public class HttpRequest {
	/**
	 * Milliseconds, used for both the connect and the read timeout.
	 */
	private static final int TIMEOUT = 5000;

	public interface HttpRequestListener {
		public void httpRequestError();
		public void getRequestData(ArrayList<Dictionary> dicArray, boolean isError);
	}

	public HttpRequest(final String url, final String tag, final HttpRequestListener listener) {
		// Bound to the main looper rather than the caller's thread, so both callbacks run on the
		// UI thread wherever the request was built.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ArrayList<Dictionary> list = new ArrayList<Dictionary>();
				// Final so the posted Runnable can read it; it is assigned only on the path that
				// reaches getRequestData.
				final boolean isError;
				try {
					HttpURLConnection conn = open(url);
					isError = !parse(conn.getInputStream(), tag, list);
					conn.disconnect();
				} catch (Exception e) {
					MLog.e("HttpRequest", "request failed: " + e);
					handler.post(new Runnable() {
						public void run() { listener.httpRequestError(); }
					});
					// Returning here makes sure each request fires exactly one of the two
					// callbacks.
					return;
				}
				handler.post(new Runnable() {
					public void run() { listener.getRequestData(list, isError); }
				});
			}
		}).start();
	}

	// 연결이 없을 때 오래 기다리지 않도록 시간 제한을 둔 연결
	static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		return conn;
	}

	// 응답을 끝까지 읽으면 true. 읽다 실패하면 그때까지의 레코드만 list 에 남기고 false
	static boolean parse(InputStream in, String tag, ArrayList<Dictionary> list) {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			Dictionary dic = null;
			String key = null;
			int depth = 0;
			// Example with tag "list" and <data><list><a>1</a></list></data>: depth goes 1, 2, 3
			// and back to 0; the <a> start sets key to "a", its text stores a=1, and </list> adds
			// the record.
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					depth++;
					// Elements outside a record are ignored because dic is still null; a start tag
					// with the record name always begins a fresh Dictionary.
					if (tag.equals(parser.getName())) dic = new Dictionary();
					else if (dic != null) key = parser.getName();
				} else if (event == XmlPullParser.TEXT && dic != null && key != null) {
					// Only text inside a child of a record is stored; a second text event under
					// the same key overwrites the first.
					dic.put(key, parser.getText());
				} else if (event == XmlPullParser.END_TAG) {
					depth--;
					if (tag.equals(parser.getName()) && dic != null) {
						list.add(dic);
						dic = null;
					}
					// Clearing key at every end tag keeps whitespace between children from being
					// stored under the previous child's name.
					key = null;
				}
			}
			in.close();
			return depth == 0;	// 끝나지 않은 엘리먼트가 있으면 잘린 응답
		} catch (Exception e) {
			MLog.e("HttpRequest", "answer unreadable: " + e);
			return false;
		}
	}
}
