package com.welrilia.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

// 요청중 보여주는 로딩 다이얼로그. 생성하면 바로 보인다
public class LoadingBar {
	public boolean isLoading;
	private ProgressDialog dialog;

	public LoadingBar(Context context, String message, DialogInterface.OnCancelListener cancelListener) {
		dialog = ProgressDialog.show(context, null, message, true, cancelListener != null, cancelListener);
		isLoading = true;
	}

	public void setCancelable(boolean cancelable) {
		dialog.setCancelable(cancelable);
	}

	public void stop() {
		isLoading = false;
		if (dialog.isShowing()) dialog.dismiss();
	}
}
