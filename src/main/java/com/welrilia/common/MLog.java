/*
 * Forwards debug and error messages to android.util.Log under the caller's tag.
 */
package com.welrilia.common;

import android.util.Log;

// 앱 공용 로그
public class MLog {
	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
