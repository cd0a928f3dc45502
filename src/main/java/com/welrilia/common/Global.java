/*
 * Static state shared by all screens; values last until the process ends or some code assigns them
 * again.
 */
package com.welrilia.common;

import java.util.ArrayList;

import android.app.Activity;

// 화면간 공유 값
public class Global {
	public static int ACTION_CODE = 0;		// 푸시 메시지 타입
	public static ArrayList<Activity> actList = new ArrayList<Activity>();	// 강제 로그아웃때 닫을 화면
}
