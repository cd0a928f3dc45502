/*
 * Closes the app's screens when another device has logged in: the service stops itself as soon as
 * it is created and acts only when Global.ACTION_CODE is 1. In that case it finishes every
 * activity recorded in Global.actList. If this app is in front, it also shows a notice and opens
 * Main in a new task.
 */
package com.welrilia.ssumtalk12;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import com.welrilia.common.Global;
import com.welrilia.common.MLog;
import com.welrilia.common.Util;

import java.util.List;

public class Service_Notify extends Service {
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		//서비스 스탑
		stopService(new Intent(getApplicationContext(), Service_Notify.class));
		// The code is reset first, so a later start of the service does nothing unless the flag is
		// set again.
		if(Global.ACTION_CODE == 1) {
			Global.ACTION_CODE = 0;
			
			for(int i=0; i<Global.actList.size(); i++) {
				Activity act = Global.actList.get(i);
				if(act != null) {
					Global.actList.get(i).finish();
				}
			}
			Global.actList.clear();
			
			ActivityManager am = 
			        (ActivityManager) getSystemService(ACTIVITY_SERVICE);

			final List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
			final ComponentName topActivity = taskInfo.get(0).topActivity;
			
			MLog.d("dydgnl", "get top package.." + topActivity.getPackageName());
			
			//상위패키지확인
			if(getPackageName().equals(topActivity.getPackageName())) {
				Util.showCenterToast(getApplicationContext(), "다른 단말기에서 로그인되었습니다.");	
				
				Intent logoutIntent = new Intent(getApplicationContext(), 
						Main.class);
				logoutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);		           
		        startActivity(logoutIntent);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

}
