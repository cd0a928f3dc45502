package com.welrilia.widget;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

import com.welrilia.ssumtalk12.R;

/**
 * Keeps one shared loading dialog for the whole app. The user cannot cancel it by pressing back.
 */
public class CDialog {
	private static Dialog m_loadingDialog = null;
	
	public static void showLoading(Context context) {
		try {
			// The existing dialog is reused, so repeated calls do not stack dialogs. The first
			// caller's context stays its owner until hideLoading.
			if (m_loadingDialog == null) {
				m_loadingDialog = new Dialog(context, R.style.TransDialog);
				
				ProgressBar pb = new ProgressBar(context);
				ActionBar.LayoutParams params = new ActionBar.LayoutParams(
						ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
				m_loadingDialog.addContentView(pb, params);
				
				m_loadingDialog.setCancelable(false);
			}
			
			m_loadingDialog.show();
		} catch (Exception e) {}
	}

	/**
	 * Nulling the field makes the next showLoading build a fresh dialog with the new context, also
	 * when dismiss fails because the owner's window is gone. A call made when no dialog exists is
	 * swallowed by the catch.
	 */
	public static void hideLoading() {
		try {
			m_loadingDialog.dismiss();
		} catch (Exception e) {}
		m_loadingDialog = null;
	}
}
