/*
 * Runs the talk screen: a list of talk posts from the server, a tab bar to sibling screens, and
 * live chat-request handling. onCreate registers three broadcast receivers, then init wires the
 * views and fetches the list through setHttpRequestList, whose callback fills mDic and hands it to
 * listSetting. Scrolling to the end raises the page field and fetches again. The lifecycle methods
 * report presence to the server with LOGIN=1 on resume or restart and LOGIN=0 on pause or exit.
 * ChatLoginFrag suppresses the pause report when the user moves to another screen.
 */
package com.welrilia.ssumtalk12;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.welrilia.common.Dictionary;
import com.welrilia.common.Global;
import com.welrilia.common.HttpRequest;
import com.welrilia.common.MLog;
import com.welrilia.common.Util;
import com.welrilia.widget.CDialog;
import com.welrilia.widget.DynamicImageView;
import com.welrilia.widget.TalkAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

public class Talk extends Activity implements View.OnClickListener {

	// 상단 탭 설정.
	Button btnTop2[] = new Button[5];
	FrameLayout fbtnTop2[] = new FrameLayout[5];

	// 메인 상단
	Button btnTopBack;
	Button btnTopMore;
	// 메인 탭 3가지 설정.
	Button btnTalk1;
	Button btnTalk2;
	Button btnTalk3;

	LinearLayout llTalk;

	ListView TalkList;
	TalkAdapter mAdapter;
	ArrayList<Dictionary> mDic = new ArrayList<Dictionary>();

	/**
	 * Sent as PAGE on every list request. It starts at 20 and grows by 10 each time the list is
	 * scrolled to its end.
	 */
	int page = 20;

	// onCreate변수
	boolean bHandlerFlag = true;
	/**
	 * Keeps only one chat-request dialog open at a time. It is cleared when a dialog appears, set
	 * again on decline, and after an accept it stays cleared until onRestart.
	 */
	boolean bAlertFlag = true;
	boolean lastItemVisibleFlag;
	/**
	 * While true, onPause reports LOGIN=0. Each tab or settings jump clears it before finishing,
	 * so a move between screens is not reported as going offline.
	 */
	boolean ChatLoginFrag = true;

	String strLoc = "";

	// 뒤로가기 종료 시간
	long backT;

	// 타입
	int type = 1;

	private static final int TALKREG = 11111;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Global.actList.add(this);	// 강제 로그아웃때 닫는다
		setContentView(R.layout.activity_chat);
		overridePendingTransition(0, 0);
		
		// The receivers are registered before init so a request that arrives during the first load
		// is still handled. onDestroy unregisters all three.
		registerChatRequest();
		registerChatAck();
		registerChatCancel();
				
		adSetting();		
		init();

		// Opens PopupPartner each time this activity is created, including when the talk tab
		// recreates it.
		startActivity(new Intent(getApplication(), PopupPartner.class).putExtra("TYPE",3));
	}
	
	private void adSetting() {
		DynamicImageView adBottom = (DynamicImageView) findViewById(R.id.ad_bottom);
		
		adBottom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent in = new Intent(Intent.ACTION_VIEW);
				Uri u = Uri.parse("http://ad-partner.example/?pid=YOUR_PARTNER_ID&type=2");
				in.setData(u);
				startActivity(in);
			}
		});
		
		Random random = new Random();
		int data = 0;
				
		// Only the last of the two draws is kept, so each image has an even chance.
		for (int i = 0; i < 2; i++) {
			data = random.nextInt(2);
		}
		if (data == 0) {
			adBottom.setImageResource(R.drawable.ad_bottom_1);			
		} else {
			adBottom.setImageResource(R.drawable.ad_bottom_2);
		}
	}

	private void registerChatRequest() {
		MLog.e("testq", "11111111");
		IntentFilter filter = new IntentFilter("com.welrilia.ssumtalk.chat_requset");
		registerAppReceiver(chatRequest, filter);
	}
	
	private void registerChatAck() {
		MLog.e("testq", "11111111");
		IntentFilter filter = new IntentFilter("com.welrilia.ssumtalk.chat_ack");
		registerAppReceiver(chatAck, filter);
	}
	
	private void registerChatCancel() {
		IntentFilter filter = new IntentFilter("com.welrilia.ssumtalk.chat_cancel");
		registerAppReceiver(chatCancel, filter);
	}

	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		Util.registerAppReceiver(this, receiver, filter);
	}
	
	private BroadcastReceiver chatRequest = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// getExtras is dereferenced directly, so a broadcast without extras throws here.
			// WHOIDX must be numeric because both dialog branches pass it to Integer.parseInt.
			final String strwhoidx = intent.getExtras().getString("WHOIDX");
			final String strnick = intent.getExtras().getString("NICK");
			final String strage = intent.getExtras().getString("AGE");
			final String strsex = intent.getExtras().getString("SEX");

			if (bAlertFlag) {
				bAlertFlag = false;
				Util.questionDialog(Talk.this, "대화요청", strnick + "님이 대화를 요청하셨습니다.\n대화하시겠습니까?", "수락", "거절", new Util.QuestionDialogCallback() {
					@Override
					public void onSelected(DialogInterface dialog, int num) {
						switch (num) {
						// Case 1 is accept: it acknowledges to the server and then opens
						// ChatDetail with the requester's details. Any other choice sends a cancel
						// and re-arms the dialog.
						case 1:
							setHttpChatAck(Integer.parseInt(strwhoidx));
							Intent in = new Intent(Talk.this, ChatDetail.class);
							in.putExtra("IDX", strwhoidx);
							in.putExtra("AGE", strage);
							in.putExtra("SEX", strsex);
							in.putExtra("NICK", strnick);
							startActivity(in);
							break;
						default:
							setHttpCancelRequest(Integer.parseInt(strwhoidx));
							bAlertFlag = true;
							break;
						}
					}
				});
			}
		}
	};

	/**
	 * Opens ChatDetail for the partner named in the broadcast, with no prompt and no check of
	 * bAlertFlag.
	 */
	private BroadcastReceiver chatAck = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String strwhoidx = intent.getExtras().getString("WHOIDX");
			final String strnick = intent.getExtras().getString("NICK");
			final String strage = intent.getExtras().getString("AGE");
			final String strsex = intent.getExtras().getString("SEX");

			Intent in = new Intent(Talk.this, ChatDetail.class);
			in.putExtra("IDX", strwhoidx);
			in.putExtra("AGE", strage);
			in.putExtra("SEX", strsex);
			in.putExtra("NICK", strnick);
			startActivity(in);
		}
	};

	private BroadcastReceiver chatCancel = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String strnick = intent.getExtras().getString("NICK");
			Util.toast(getApplication(), strnick + "님이 대화를 거절하셨습니다.", Toast.LENGTH_LONG);
		}
	};

	private void init() {

		btnTopBack = (Button) findViewById(R.id.btn_top_back);
		btnTopBack.setVisibility(View.GONE);
		btnTopMore = (Button) findViewById(R.id.btn_top_more);

		for (int i = 0; i < btnTop2.length; i++) {
			final int j = i;

			// Relies on the five frame ids and the five button ids each lying two apart from the
			// 01 id. Index i=3, for example, resolves to f_btn_top2_01 + 6.
			fbtnTop2[i] = (FrameLayout) findViewById(R.id.f_btn_top2_01 + (i * 2));
			btnTop2[i] = (Button) findViewById(R.id.btn_top2_01 + (i * 2));
			// The button and its frame get identical handlers, so a tap on either marks that tab
			// selected and navigates through pageSetting.
			btnTop2[i].setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					for (int k = 0; k < btnTop2.length; k++) {
						if (k == j)
							btnTop2[k].setSelected(true);
						else
							btnTop2[k].setSelected(false);
					}
					pageSetting(j);
				}
			});
			fbtnTop2[i].setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					for (int k = 0; k < btnTop2.length; k++) {
						if (k == j)
							btnTop2[k].setSelected(true);
						else
							btnTop2[k].setSelected(false);
					}
					pageSetting(j);
				}
			});
		}
		// Index 2 is this screen's own tab, matching the branch in pageSetting that reopens Talk.
		btnTop2[2].setSelected(true);

		llTalk = (LinearLayout) findViewById(R.id.ll_talk);
		llTalk.setVisibility(View.VISIBLE);
		TalkList = (ListView) findViewById(R.id.chat_list);
		TalkList.setDivider(null);
		
		btnTalk1 = (Button) findViewById(R.id.btn_talk1);
		btnTalk1.setSelected(true);
		btnTalk2 = (Button) findViewById(R.id.btn_talk2);
		btnTalk3 = (Button) findViewById(R.id.btn_talk3);

		btnTalk1.setOnClickListener(this);
		btnTalk2.setOnClickListener(this);
		btnTalk3.setOnClickListener(this);
		btnTopMore.setOnClickListener(this);
		
		setHttpRequestList(true);
	}

	/**
	 * The parameter is the tab index and hides the page field. Tab 0 goes to Main when the saved
	 * se_loc preference is empty and to Chat otherwise. Every branch finishes this activity after
	 * starting the next one.
	 */
	private void pageSetting(int page) {
		if (page == 0) {
			ChatLoginFrag = false;
			Intent in;
			if ("".equals(Util.loadSharedPreferences(getApplication(), "se_loc"))) {
				in = new Intent(getApplication(), Main.class);
			} else {
				in = new Intent(getApplication(), Chat.class);
			}
			startActivity(in);
			finish();
		} else if (page == 1) {
			ChatLoginFrag = false;
			Intent in = new Intent(getApplication(), Around.class);
			startActivity(in);
			finish();
		} else if (page == 2) {
			ChatLoginFrag = false;
			Intent in = new Intent(getApplication(), Talk.class);
			startActivity(in);
			finish();
		} else if (page == 3) {
			ChatLoginFrag = false;
			Intent in = new Intent(getApplication(), Msg.class);
			startActivity(in);
			finish();
		} else if (page == 4) {
			ChatLoginFrag = false;
			Intent in = new Intent(getApplication(), Recommend.class);
			startActivity(in);
			finish();
		}
	}


	/**
	 * FLAG_REFRESH_STATE is passed through to listSetting. True rebuilds the adapter; false only
	 * notifies it.
	 */
	private void setHttpRequestList(final boolean FLAG_REFRESH_STATE) {
		CDialog.showLoading(Talk.this);

		StringBuffer buffer = new StringBuffer();
		String idx = Util.loadSharedPreferences(Talk.this, "idx");
		buffer.append("IDX").append("=").append(idx).append("&");
		buffer.append("PAGE").append("=").append(page);

		String url = "http://203.0.113.10/mobile/xml_talk_list.php?" + buffer.toString();
		MLog.d("test", "get url::" + url);

		new HttpRequest(url, "list", new HttpRequest.HttpRequestListener() {

			@Override
			public void httpRequestError() {
				CDialog.hideLoading();
				Util.showDialog(Talk.this, "알림", "인터넷 환경이 불안정 합니다. 다시 시도해 주십시오.", null);
			}

			// The response replaces mDic as a whole and is not appended. An empty or null result
			// clears the list, so a failed later page leaves the view empty. The loading dialog is
			// hidden on both paths.
			public void getRequestData(ArrayList<Dictionary> dicArray, boolean isError) {
				if (dicArray != null && dicArray.size() > 0) {

					mDic.clear();
					for (Dictionary dic : dicArray) {
						mDic.add(dic);
					}

					if (type == 1) {
						Collections.sort(mDic, new DistanceCompare());
					}
					CDialog.hideLoading();
				} else {
					mDic.clear();
					CDialog.hideLoading();
				}
				listSetting(FLAG_REFRESH_STATE);
			};
		});

	}

	/**
	 * Always fills the adapter from the shared mDic list, so notifyDataSetChanged is enough once
	 * the adapter exists.
	 */
	private void listSetting(final boolean FLAG_REFRESH_STATE) {
		if (FLAG_REFRESH_STATE || mAdapter == null) {
			mAdapter = new TalkAdapter(this, mDic, R.layout.row_talk, new TalkAdapter.TalkOnClick() {

				@Override
				public void onClickMessage(int idx, int km) {
					Intent in = new Intent(Talk.this, ChatPopup.class);
					in.putExtra("IDX", idx);
					in.putExtra("KM", km);
					startActivity(in);	
				}

				@Override
				public void imageClick(String imgUrl) {
					Intent in = new Intent(Talk.this, ImageDetail.class);
					in.putExtra("imageUrl", imgUrl);
					startActivity(in);					
				}
				
			});
			TalkList.setAdapter(mAdapter);
		} else {
			mAdapter.notifyDataSetChanged();
		}

		TalkList.setDivider(null);

		// Reset on every fill so a new idle event does not fetch again until onScroll confirms the
		// last row is visible once more.
		lastItemVisibleFlag = false;
		TalkList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// With 10 rows in total, first visible at 6 and 4 visible, 6 + 4 >= 10 gives true.
				lastItemVisibleFlag = (totalItemCount > 0) && (firstVisibleItem + visibleItemCount >= totalItemCount);
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Fetches only when scrolling stops at the bottom. page goes from 20 to 30 and the
				// list is refreshed without rebuilding the adapter.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && lastItemVisibleFlag) {
					page += 10;
					setHttpRequestList(false);
				}

			}
		});
	}

	private void setHttpChatAck(int idx) {
		StringBuffer buffer = new StringBuffer();
		String stridx = Util.loadSharedPreferences(this, "idx");
		buffer.append("WHOIDX").append("=").append(stridx).append("&");
		buffer.append("IDX").append("=").append(idx).append("&");

		String url = "http://203.0.113.10/mobile/set_chat_ack.php?" + buffer.toString();
		MLog.d("test", "get url::" + url);

		new HttpRequest(url, "list", new HttpRequest.HttpRequestListener() {

			@Override
			public void httpRequestError() {
				Util.showDialog(Talk.this, "알림", "인터넷 환경이 불안정 합니다. 다시 시도해 주십시오.", null);
			}

			public void getRequestData(ArrayList<Dictionary> dicArray, boolean isError) {
			}
		});
	}

	private void setHttpCancelRequest(int idx) {
		StringBuffer buffer = new StringBuffer();
		String stridx = Util.loadSharedPreferences(this, "idx");
		buffer.append("WHOIDX").append("=").append(stridx).append("&");
		buffer.append("IDX").append("=").append(idx).append("&");

		String url = "http://203.0.113.10/mobile/set_chat_cancel.php?" + buffer.toString();
		MLog.d("test", "get url::" + url);

		new HttpRequest(url, "list", new HttpRequest.HttpRequestListener() {

			@Override
			public void httpRequestError() {
				Util.showDialog(Talk.this, "알림", "인터넷 환경이 불안정 합니다. 다시 시도해 주십시오.", null);
			}

			public void getRequestData(ArrayList<Dictionary> dicArray, boolean isError) {
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_talk1:
			btnTalk1.setSelected(true);
			btnTalk2.setSelected(false);
			btnTalk3.setSelected(false);
			type = 1;
			setHttpRequestList(true);
			break;
		case R.id.btn_talk2:
			btnTalk1.setSelected(false);
			btnTalk2.setSelected(true);
			btnTalk3.setSelected(false);
			type = 2;
			setHttpRequestList(true);
			break;
		// Opens TalkReg for a result. The highlight on btnTalk3 stays until onActivityResult
		// resets it on RESULT_OK.
		case R.id.btn_talk3:
			btnTalk1.setSelected(false);
			btnTalk2.setSelected(false);
			btnTalk3.setSelected(true);
			Intent in = new Intent(this, TalkReg.class);
			in.putExtra("TYPE", 0);
			startActivityForResult(in, TALKREG);
			break;
		// Clears ChatLoginFrag first, so the onPause that follows finish does not send LOGIN=0.
		case R.id.btn_top_more: // 설정버튼
			ChatLoginFrag = false;
			Intent in1 = new Intent(getApplication(), Setting.class);
			startActivity(in1);
			finish();
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK leaves btnTalk3 highlighted and type unchanged.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case TALKREG:
				btnTalk1.setSelected(true);
				btnTalk2.setSelected(false);
				btnTalk3.setSelected(false);
				type = 1;
				// Switches back to distance order and reloads into the existing adapter.
				setHttpRequestList(false);
				break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		// With a press at t=5000, the toast shows and backT becomes 5000. A press at 6500 is
		// within 7000, so it exits; a press at 7500 shows the toast again.
		if (System.currentTimeMillis() > backT + 2000) {
			backT = System.currentTimeMillis();
			Toast.makeText(getApplicationContext(), "'뒤로'버튼을 한번 더 누르시면 종료됩니다.",
					Toast.LENGTH_SHORT).show();
		} else if (System.currentTimeMillis() <= backT + 2000) {
			// Sends LOGIN=0 before finish. Because ChatLoginFrag is still true, the onPause that
			// follows sends LOGIN=0 again.
			setHttpLoginRequest(0);
			finish();
		}
	}

	/**
	 * Presence report: login 1 marks this user online and 0 marks them offline. The result is
	 * ignored and only a network failure shows a dialog.
	 */
	private void setHttpLoginRequest(int login) {
		StringBuffer buffer = new StringBuffer();
		String stridx = Util.loadSharedPreferences(this, "idx");
		buffer.append("IDX").append("=").append(stridx).append("&");
		buffer.append("LOGIN").append("=").append(login);

		String url = "http://203.0.113.10/mobile/set_login.php?" + buffer.toString();
		MLog.d("test", "get url::" + url);

		new HttpRequest(url, "list", new HttpRequest.HttpRequestListener() {

			@Override
			public void httpRequestError() {
				Util.showDialog(Talk.this, "알림", "인터넷 환경이 불안정 합니다. 다시 시도해 주십시오.", null);
			}

			public void getRequestData(ArrayList<Dictionary> dicArray, boolean isError) {
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (ChatLoginFrag) {
			setHttpLoginRequest(0);			
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		setHttpLoginRequest(1);	// also back from a popup, which pauses without onRestart
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		setHttpLoginRequest(1);
		// Re-arms the request dialog, so after returning from an accepted chat, new requests can
		// prompt again.
		bAlertFlag = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(chatRequest);
		unregisterReceiver(chatAck);
		unregisterReceiver(chatCancel);
	}
	
	static class DistanceCompare implements Comparator<Dictionary> {
		@Override
		public int compare(Dictionary arg0, Dictionary arg1) {
			MLog.e("test", "DistanceCompare");

			return Integer.parseInt(arg0.getString("dist")) < Integer.parseInt(arg1.getString("dist")) ? -1 : Integer.parseInt(arg0.getString("dist")) > Integer.parseInt(arg1.getString("dist")) ? 1 : 0;
		}
	}
}
