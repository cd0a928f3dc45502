/*
 * Wraps a ProgressDialog that appears from the constructor; isLoading follows the constructor and
 * stop so callers can tell whether a request is still waiting.
 */
package com.welrilia.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

// 요청중 보여주는 로딩 다이얼로그. 생성하면 바로 보이고, setCancelable(false) 전까지는 뒤로 버튼으로 닫힌다
public class LoadingBar {
	/**
	 * Set true on creation and false only in stop; a back-button cancel leaves it true and is seen
	 * only by the caller's cancel listener.
	 */
	public boolean isLoading;
	private ProgressDialog dialog;

	public LoadingBar(Context context, String message, DialogInterface.OnCancelListener cancelListener) {
		dialog = ProgressDialog.show(context, null, message, true, true, cancelListener);
		isLoading = true;
	}

	public void setCancelable(boolean cancelable) {
		dialog.setCancelable(cancelable);
	}

	public void stop() {
		isLoading = false;
		// Skips dismiss when the dialog is already gone, for example after a back-button cancel or
		// a second stop.
		if (dialog.isShowing()) dialog.dismiss();
	}
}
