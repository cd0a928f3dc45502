/*
 * Shows a list of chat users fetched from the server and refreshes it once a second through a
 * Handler task that keeps running only while bHandlerFlag is true. Tab buttons and the settings
 * button open other screens and finish this one. Three broadcast receivers handle an incoming chat
 * request, the partner's acceptance and the partner's refusal. Lifecycle callbacks report login
 * state to the server, and ChatLoginFrag decides whether pausing sends a logout.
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
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.welrilia.common.Dictionary;
import com.welrilia.common.Global;
import com.welrilia.common.HttpRequest;
import com.welrilia.common.MLog;
import com.welrilia.common.Util;
import com.welrilia.widget.ChatAdapter;
import com.welrilia.widget.DynamicImageView;

import java.util.ArrayList;
import java.util.Random;

public class Chat extends Activity implements View.OnClickListener {

	/**********HEADER************/
	Button btnTopBack, btnTopMore;

	/**
	 * Five tabs indexed 0 to 4; the index is passed unchanged to pageSetting, so array order must
	 * match the branches there.
	 */
	Button[] btnTop2 = new Button[5];
	FrameLayout[] fbtnTop2 = new FrameLayout[5];

	/**********CHAT************/
	LinearLayout llChat;

	/**********SELECTOR************/
	TextView txtLoc;
	String strLoc = "";
	TextView txtMsgCnt;

	ListView ChatList;
	/**
	 * Owned by this activity and handed to ChatAdapter, so it is refilled in place rather than
	 * replaced; this lets notifyDataSetChanged pick up new rows.
	 */
	ArrayList<Dictionary> mDic = new ArrayList<Dictionary>();
	ChatAdapter mAdapter;

	Handler mHandler;
	Runnable refreshTask;
	/**
	 * Sent as the PAGE query parameter and never changed here; pageSetting's parameter of the same
	 * name shadows it.
	 */
	int page = 10;

	/**
	 * The refresh task reposts itself only while this is true, so clearing it stops the loop at
	 * the next tick instead of at once.
	 */
	boolean bHandlerFlag = true;
	/**
	 * Allows only one incoming-request dialog at a time; a decline or onRestart sets it back to
	 * true, but an acceptance leaves it false.
	 */
	boolean bAlertFlag = true;
	
	/**
	 * While true, onPause sends LOGIN=0; leaving through tabs 1 to 4 or settings clears it so the
	 * server keeps the login.
	 */
	boolean ChatLoginFrag=true;
	
	float backT;
	
	/**********AD************/
	protected AdView ad;
	protected boolean bGotAd = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Global.actList.add(this);	// 강제 로그아웃때 닫는다

		setContentView(R.layout.activity_chat);

		overridePendingTransition(0, 0);
		
		Util.saveSharedPreferencesString(getApplication(), "chat_login_state", "1");
		
		/**NOTIFICATION**/
		registerChatRequest();
		registerChatAck();
		registerChatCancel();
		/**END**/
		
		adSetting();
		
		init();


		// Created on the main thread, so the refresh runs on the UI thread and may touch the list
		// directly.
		mHandler = new Handler();
		// refreshes the chat list every second while the flag is set
		refreshTask = new Runnable() {
			@Override
			public void run() {
				if(bHandlerFlag) {
					// Reposting before the request keeps the one-second rhythm; FLAG false makes
					// listSetting reuse the existing adapter.
					mHandler.postDelayed(this, 1000);
					setHttpRequestList(1, false);
				}
			}
		};

		if(bHandlerFlag)
			mHandler.postDelayed(refreshTask, 1000);

	
		// This popup covers the screen and pauses it, so onPause and then onResume run again
		// afterwards.
		startActivity(new Intent(getApplication(), PopupPartner.class).putExtra("TYPE", 1));

	}
	
	private void adSetting() {
		DynamicImageView adBottom = (DynamicImageView)findViewById(R.id.ad_bottom);
		adBottom.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent in = new Intent(Intent.ACTION_VIEW);
				Uri u = Uri.parse("http://partner.example/?pid=YOUR_PARTNER_ID&type=2");
				in.setData(u);
				startActivity(in);
			}});
		
		Random random = new Random();
		int data = 0;
		// Only the last of the two draws is kept, so data is 0 or 1 with equal chance, choosing
		// one of two banner images.
		for(int i=0;i<2;i++) {
			data = random.nextInt(2);
		}

        if( data == 0 ) {
            adBottom.setImageResource(R.drawable.ad_bottom_1);
        } else {
            adBottom.setImageResource(R.drawable.ad_bottom_2);
        }
	}

	private void registerChatRequest() {
		MLog.e("testq", "11111111");
		// The action string must match the one the sender broadcasts, spelled exactly as here.
		IntentFilter filter = new IntentFilter("com.welrilia.ssumtalk.chat_requset");
		Util.registerAppReceiver(this, chatRequest, filter);
	}

	private void registerChatAck() {
		MLog.e("testq", "11111111");
		IntentFilter filter = new IntentFilter("com.welrilia.ssumtalk.chat_ack");
		Util.registerAppReceiver(this, chatAck, filter);
	}

	private void registerChatCancel() {
		IntentFilter filter = new IntentFilter("com.welrilia.ssumtalk.chat_cancel");
		Util.registerAppReceiver(this, chatCancel, filter);
	}

	private BroadcastReceiver chatRequest = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// WHOIDX arrives as a string and is parsed with Integer.parseInt in both dialog
			// branches.
			final String strwhoidx = intent.getExtras().getString("WHOIDX");
			final String strnick = intent.getExtras().getString("NICK");
			final String strage = intent.getExtras().getString("AGE");
			final String strsex = intent.getExtras().getString("SEX");

			// A second request arriving while a dialog is open is ignored rather than queued.
			if(bAlertFlag) {
				bAlertFlag = false;
				Util.questionDialog(Chat.this, "대화요청", strnick + "님이 대화를 요청하셨습니다.\n대화하시겠습니까?", "수락", "거절", new Util.QuestionDialogCallback() {
					@Override
					public void onSelected(DialogInterface dialog, int num) {
						switch(num) {
						// Choice 1 accepts: the server is told first, then ChatDetail opens with
						// the same four extras the broadcast carried.
						case 1: 
							setHttpChatAck(Integer.parseInt(strwhoidx));
							Intent in = new Intent(Chat.this, ChatDetail.class);
							in.putExtra("IDX", strwhoidx);
							in.putExtra("AGE", strage);
							in.putExtra("SEX", strsex);
							in.putExtra("NICK", strnick);
							startActivity(in);
							break;
						default:
							// Any other choice counts as a refusal and re-enables the dialog for
							// the next request.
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
	 * Fires when a partner accepts a request sent from this screen; it opens ChatDetail directly,
	 * with no dialog.
	 */
	private BroadcastReceiver chatAck = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String strwhoidx = intent.getExtras().getString("WHOIDX");
			String strnick = intent.getExtras().getString("NICK");
			String strage = intent.getExtras().getString("AGE");
			String strsex = intent.getExtras().getString("SEX");

			Intent in = new Intent(Chat.this, ChatDetail.class);
			in.putExtra("IDX", strwhoidx);
			in.putExtra("AGE", strage);
			in.putExtra("SEX", strsex);
			in.putExtra("NICK", strnick);
			startActivity(in);	
		}
	};

	/**
	 * Fires when a partner refuses; only a toast with their nickname is shown.
	 */
	private BroadcastReceiver chatCancel = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String strnick = intent.getExtras().getString("NICK");
			Util.toast(getApplication(), strnick + "님이 대화를 거절하셨습니다.", Toast.LENGTH_LONG);		
		}
	};

	private void init() {
		btnTopBack = (Button)findViewById(R.id.btn_top_back);
		btnTopBack.setVisibility(View.GONE);
		btnTopMore = (Button)findViewById(R.id.btn_top_more);

		for(int i=0; i<btnTop2.length; i++) {
			final int j = i;
			// tab frame and button ids alternate in the layout
			fbtnTop2[i] = (FrameLayout)findViewById(R.id.f_btn_top2_01 + i*2);
			// With i=3 this resolves to btn_top2_01 + 6, the fourth button, and its frame to
			// f_btn_top2_01 + 6.
			btnTop2[i] = (Button)findViewById(R.id.btn_top2_01 + i*2);
			btnTop2[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					for(int k = 0 ; k<btnTop2.length; k++) {
						if(k==j)
							btnTop2[j].setSelected(true);
						else
							btnTop2[k].setSelected(false);
					}
					pageSetting(j);
				}
			});

			// The frame repeats the button's handler, so tapping either the tab area or the button
			// itself selects tab j and navigates.
			fbtnTop2[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					for(int k = 0; k<btnTop2.length; k++) {
						if(k==j)
							btnTop2[j].setSelected(true);
						else
							btnTop2[k].setSelected(false);
					}
					pageSetting(j);
				}});
		}
		btnTop2[0].setSelected(true);

		txtMsgCnt = (TextView)findViewById(R.id.txt_message_cnt);

		ChatList = (ListView)findViewById(R.id.chat_list);
		ChatList.setDivider(null);
		
		btnTopMore.setOnClickListener(this);

		// FLAG true builds the adapter on first load.
		setHttpRequestList(1, true);
	}

	/**
	 * Index 0 returns to Main but leaves ChatLoginFrag true, so onPause still sends LOGIN=0;
	 * indexes 1 to 4 clear it first. Every branch stops the refresh and finishes this activity.
	 */
	private void pageSetting(int page) {
		if(page == 0) {
			bHandlerFlag = false;
			Intent in = new Intent(getApplication(), Main.class);
			startActivity(in);
			finish();
		}
		else if(page == 1) {
			bHandlerFlag = false;
			ChatLoginFrag = false;
			Intent in = new Intent(getApplication(), Around.class);
			startActivity(in);
			finish();
		}
		else if(page == 2) {
			bHandlerFlag = false;
			ChatLoginFrag = false;
			Intent in = new Intent(getApplication(), Talk.class);
			startActivity(in);
			finish();
		}
		else if(page == 3) {
			bHandlerFlag = false;
			ChatLoginFrag = false;
			Intent in = new Intent(getApplication(), Msg.class);
			startActivity(in);
			finish();
		}
		else if(page == 4) {
			bHandlerFlag = false;
			ChatLoginFrag = false;
			Intent in = new Intent(getApplication(), Recommend.class);
			startActivity(in);
			finish();
		}
	}

	/**
	 * Builds a GET query such as IDX=7&LOCATION=..&SEX=..&LOGIN=1&PAGE=10; location and sex go
	 * through Util.enCoderUTF, while idx is appended as stored.
	 */
	private void setHttpRequestList(int login, boolean FLAG) {
		String url = "";
		StringBuffer buffer = new StringBuffer();
		String idx = Util.loadSharedPreferences(this, "idx");
		String loc = Util.loadSharedPreferences(getApplication(),
				"se_loc");
		String sex = Util.loadSharedPreferences(getApplication(), "sex");

		buffer.append("IDX").append("=").append(idx).append("&");
		buffer.append("LOCATION").append("=")
		.append(Util.enCoderUTF(loc)).append("&");
		buffer.append("SEX").append("=")
		.append(Util.enCoderUTF(sex)).append("&");
		buffer.append("LOGIN").append("=").append(login)
		.append("&");
		buffer.append("PAGE").append("=").append(page);

		url = "http://203.0.113.10/mobile/xml_chat_list.php";
		url += "?" + buffer.toString();

		MLog.d("test", "get url::" + url);

		new HttpRequest(url, "list", new HttpRequest.HttpRequestListener() {

			@Override
			public void httpRequestError() {
				Util.showDialog(Chat.this, "알림",
						"인터넷 환경이 불안정 합니다. 다시 시도해 주십시오.", null);
			}

			@Override
			public void getRequestData(ArrayList<Dictionary> dicArray,
					boolean isError) {
				MLog.e("test", "dicarray size -->" + dicArray.size());
				// A non-empty result replaces the rows; anything else empties the list, so the
				// screen then shows no users.
				if (dicArray != null && dicArray.size() > 0) {
					mDic.clear();
					MLog.e("test", "test111");
					for (Dictionary dic : dicArray) {
						mDic.add(dic);
						MLog.e("test", "test222");
					}	
				} else {
					MLog.e("test", "test3333");
					mDic.clear();
				}
				listSetting(FLAG);
			}

		});	
	}

	private void listSetting(boolean FLAG) {
		// Setting a new adapter resets the list view, so only the first load and onResume rebuild
		// it, and the per-second refresh just notifies.
		if(FLAG || mAdapter == null) {
			mAdapter = new ChatAdapter(this, mDic, R.layout.row_chat, new ChatAdapter.ChatOnClick() {

				@Override
				public void onClickMessage(int idx, int km) {
					Intent in = new Intent(Chat.this, ChatPopup.class);
					in.putExtra("IDX", idx);
					in.putExtra("KM", km);
					startActivity(in);
				}

				@Override
				public void onClickChat(int idx, String age, String sex,
						String nick) {

					// Tapping chat only sends the request; ChatDetail opens later, when the
					// chatAck broadcast arrives.
					setHttpChatRequst(idx);

				}

				@Override
				public void imageClick(String imageUrl) {
				}});
			ChatList.setAdapter(mAdapter);
		}else {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * IDX is this user and WHOIDX the target, the reverse of the layout in setHttpChatAck and
	 * setHttpCancelRequest.
	 */
	private void setHttpChatRequst(int idx) {
		String url = "";
		StringBuffer buffer = new StringBuffer();
		String stridx = Util.loadSharedPreferences(this, "idx");

		buffer.append("IDX").append("=").append(stridx).append("&");
		buffer.append("WHOIDX").append("=").append(idx).append("&");

		url = "http://203.0.113.10/mobile/set_chat_request.php";
		url += "?" + buffer.toString();

		MLog.d("test", "get url::" + url);

		new HttpRequest(url, "list", new HttpRequest.HttpRequestListener() {

			@Override
			public void httpRequestError() {
				Util.showDialog(Chat.this, "알림",
						"인터넷 환경이 불안정 합니다. 다시 시도해 주십시오.", null);
			}

			@Override
			public void getRequestData(ArrayList<Dictionary> dicArray,
					boolean isError) {
				// The nickname for the toast comes from the first row of the response.
				Util.toast(getApplication(), dicArray.get(0).getString("whoNick")+" 님에게 대화를 신청하였습니다." , Toast.LENGTH_LONG);
			}
		});	
	}

	/**
	 * Here WHOIDX is this user and IDX the requester; setHttpCancelRequest sends the same layout.
	 */
	private void setHttpChatAck(int idx) {
		String url = "";
		StringBuffer buffer = new StringBuffer();
		String stridx = Util.loadSharedPreferences(this, "idx");

		buffer.append("WHOIDX").append("=").append(stridx).append("&");
		buffer.append("IDX").append("=").append(idx).append("&");

		url = "http://203.0.113.10/mobile/set_chat_ack.php";
		url += "?" + buffer.toString();

		MLog.d("test", "get url::" + url);

		new HttpRequest(url, "list", new HttpRequest.HttpRequestListener() {

			@Override
			public void httpRequestError() {
				Util.showDialog(Chat.this, "알림",
						"인터넷 환경이 불안정 합니다. 다시 시도해 주십시오.", null);
			}

			@Override
			public void getRequestData(ArrayList<Dictionary> dicArray,
					boolean isError) {
			}
		});	
	}

	private void setHttpCancelRequest(int idx) {
		String url = "";
		StringBuffer buffer = new StringBuffer();
		String stridx = Util.loadSharedPreferences(this, "idx");

		buffer.append("WHOIDX").append("=").append(stridx).append("&");
		buffer.append("IDX").append("=").append(idx).append("&");

		url = "http://203.0.113.10/mobile/set_chat_cancel.php";
		url += "?" + buffer.toString();

		MLog.d("test", "get url::" + url);

		new HttpRequest(url, "list", new HttpRequest.HttpRequestListener() {

			@Override
			public void httpRequestError() {
				Util.showDialog(Chat.this, "알림",
						"인터넷 환경이 불안정 합니다. 다시 시도해 주십시오.", null);
			}

			@Override
			public void getRequestData(ArrayList<Dictionary> dicArray,
					boolean isError) {
			}});	
	}

	@Override
	public void onClick(View v) {
		Intent in;
		switch(v.getId()) {
		case R.id.btn_top_more:
			// Leaving for settings keeps the server login, because ChatLoginFrag is cleared before
			// finish triggers onPause.
			bHandlerFlag = false;
			ChatLoginFrag = false;
			in = new Intent(getApplication(), Setting.class);
			startActivity(in);
			finish();
			break;
		}
	}

	/**로그인,로그아웃**/

	private void setHttpLoginRequest(int login) {
		String url = "";
		StringBuffer buffer = new StringBuffer();
		String stridx = Util.loadSharedPreferences(this, "idx");

		buffer.append("IDX").append("=").append(stridx).append("&");
		buffer.append("LOGIN").append("=").append(login);

		url = "http://203.0.113.10/mobile/set_login.php";
		url += "?" + buffer.toString();

		MLog.d("test", "get url::" + url);

		new HttpRequest(url, "list", new HttpRequest.HttpRequestListener() {

			@Override
			public void httpRequestError() {
				Util.showDialog(Chat.this, "알림",
						"인터넷 환경이 불안정 합니다. 다시 시도해 주십시오.", null);
			}

			@Override
			public void getRequestData(ArrayList<Dictionary> dicArray,
					boolean isError) {
			}
		});	
	}

	@Override
	protected void onResume() {
		super.onResume();
		// FLAG true rebuilds the adapter each time the screen returns to the foreground.
		setHttpRequestList(1, true);
		bHandlerFlag = true;
		// a popup over this screen pauses it without onRestart: the refresh starts again here
		mHandler.removeCallbacks(refreshTask);
		mHandler.postDelayed(refreshTask, 1000);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Pausing for a popup or a new screen while the flag is true reports this user as logged
		// out.
		if(ChatLoginFrag)
			setHttpLoginRequest(0);
		
		bHandlerFlag = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Re-enables refresh and dialogs and logs back in; the task posted here is replaced by the
		// one onResume posts next.
		bHandlerFlag = true;
		bAlertFlag =true;
		setHttpLoginRequest(1);
		mHandler.postDelayed(refreshTask, 1000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(chatRequest);
		unregisterReceiver(chatAck);
		unregisterReceiver(chatCancel);
	}

	@Override
	public void onBackPressed() {
		// Back always sends LOGIN=0 here, and because ChatLoginFrag stays true, onPause sends it a
		// second time.
		setHttpLogoutRequest();
		Intent in = new Intent(this, Main.class);
		startActivity(in);
		finish();
	}
	
	/**
	 * Sends the same request as setHttpLoginRequest(0).
	 */
	private void setHttpLogoutRequest() {
		String url = "";
		StringBuffer buffer = new StringBuffer();
		String stridx = Util.loadSharedPreferences(this, "idx");

		buffer.append("IDX").append("=").append(stridx).append("&");
		buffer.append("LOGIN").append("=").append(0);

		url = "http://203.0.113.10/mobile/set_login.php";
		url += "?" + buffer.toString();

		MLog.d("test", "get url::" + url);

		new HttpRequest(url, "list", new HttpRequest.HttpRequestListener() {

			@Override
			public void httpRequestError() {
				Util.showDialog(Chat.this, "알림",
						"인터넷 환경이 불안정 합니다. 다시 시도해 주십시오.", null);
			}

			@Override
			public void getRequestData(ArrayList<Dictionary> dicArray,
					boolean isError) {
			}
		});	
	}
}
