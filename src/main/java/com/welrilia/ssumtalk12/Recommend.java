/*
 * Shows a list of ads fetched from the server, and serves as the fifth tab of a five-button top
 * bar that switches between the app's screens. setHttpRequestList loads rows into mDic, and
 * listSetting binds them through AdAdapter. When the list comes to rest scrolled to its end,
 * listSetting asks for another load with page raised by 10. Three broadcast receivers, registered
 * in onCreate and unregistered in onDestroy, handle incoming chat requests, acceptances and
 * refusals. The login state sent to the server follows the lifecycle: 1 on resume and restart, and
 * 0 on pause or a double back press unless ChatLoginFrag was cleared by navigating away.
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
import android.widget.ListView;
import android.widget.Toast;

import com.welrilia.common.Dictionary;
import com.welrilia.common.Global;
import com.welrilia.common.HttpRequest;
import com.welrilia.common.MLog;
import com.welrilia.common.Util;
import com.welrilia.widget.AdAdapter;
import com.welrilia.widget.CDialog;
import com.welrilia.widget.DynamicImageView;

import java.util.ArrayList;
import java.util.Random;

public class Recommend extends Activity implements View.OnClickListener{
	Button btnTopBack, btnTopMore;
	Button[] btnTop2 = new Button[5];
	FrameLayout[] fbtnTop2 = new FrameLayout[5];
	ListView RecommendList;
	AdAdapter mAdapter;
	ArrayList<Dictionary>mDic=new ArrayList<Dictionary>();
	/**
	 * Sent as PAGE on every list load; it starts at 20 and grows by 10 each time the user scrolls
	 * to the bottom, so the second load asks for 30.
	 */
	int page=20;
	
	/**
	 * Set by onScroll while the last row is on screen, and read when scrolling stops to decide
	 * whether to load more.
	 */
	boolean lastItemVisibleFlag;
	
	boolean bHandlerFlag=true;
	/**
	 * Allows only one chat-request dialog at a time; it is cleared when a dialog is shown and set
	 * again on a refusal or in onRestart.
	 */
	boolean bAlertFlag=true;
	
	//backkey
	long backT;
	
	/**
	 * While this is true, onPause tells the server the user has gone offline; every path that
	 * leaves for another screen clears it first so that hop is not reported as a logout.
	 */
	boolean ChatLoginFrag=true;
	
	String strLoc="";
	
	int type=1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Global.actList.add(this);	// 강제 로그아웃때 닫는다
		setContentView(R.layout.activity_chat);
		overridePendingTransition(0, 0);
		// All three receivers are registered here and unregistered in onDestroy, so the two places
		// must stay paired.
		registerChatRequest();
		registerChatAck();
		registerChatCancel();
		adSetting();
		
		init();
		
		startActivity(new Intent(getApplication(), PopupPartner.class)
		.putExtra("TYPE", 5));
	}
	private void adSetting() {
		DynamicImageView adBottom=(DynamicImageView)findViewById(R.id.ad_bottom);
		adBottom.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent in=new Intent(Intent.ACTION_VIEW);
				Uri u=Uri.parse("http://ad-partner.example/?pid=PARTNER_ID&type=2");
				in.setData(u);
				startActivity(in);
			}
		});
		// Picks one of the two bottom banners at random; only the last of the two draws decides,
		// which gives each banner even odds.
		Random random = new Random();
		int data=0;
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
		MLog.e("testq","11111111");
		IntentFilter filter=new IntentFilter("com.welrilia.ssumtalk.chat_requset");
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
	private void init() {
		btnTopBack=(Button)findViewById(R.id.btn_top_back);
		btnTopBack.setVisibility(View.GONE);
		btnTopMore=(Button)findViewById(R.id.btn_top_more);
		for (int i = 0; i <btnTop2.length; i++) {
			final int j=i;
			// Relies on the five frame ids and the five button ids lying two apart in the
			// generated R.id order, starting from the _01 ids.
			fbtnTop2[i]=(FrameLayout)findViewById(R.id.f_btn_top2_01+i*2);
			btnTop2[i]=(Button)findViewById(R.id.btn_top2_01+i*2);
			// The button and its surrounding frame do the same thing: mark only tab j as selected,
			// then switch screens.
			btnTop2[i].setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					for (int k = 0; k < btnTop2.length; k++) {
						if(k == j) {
							btnTop2[k].setSelected(true);
						}else{
							btnTop2[k].setSelected(false);
						}
					}
					pageSetting(j);
				}
			});
			fbtnTop2[i].setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					for (int k = 0; k < btnTop2.length; k++) {
						if(k == j) {
							btnTop2[k].setSelected(true);
						}else{
							btnTop2[k].setSelected(false);
						}
					}
					pageSetting(j);
				}
			});
		}
		// Tab 4 is this screen, so it starts selected.
		btnTop2[4].setSelected(true);
		
		
		RecommendList=(ListView)findViewById(R.id.chat_list);
		//divider 초기화
		RecommendList.setDivider(null);
		
		btnTopMore.setOnClickListener(this);
		
		// The first load builds a fresh adapter; later loads pass false and only refresh the
		// existing one.
		setHttpRequestList(true);
	}
	
	private void pageSetting(int page) {
		Intent in;
		// Every branch clears ChatLoginFrag so the onPause that follows does not send LOGIN=0,
		// then finishes this activity. Tab 0 goes to Main when no se_loc preference is saved and
		// to Chat otherwise, and tab 4 restarts this same screen.
		if(page == 0) {
			ChatLoginFrag=false;
			if("".equals(Util.loadSharedPreferences(getApplication(), "se_loc"))) {
				in = new Intent(getApplication(), Main.class);

			}else{
				in = new Intent(getApplication(), Chat.class);					
			}
			startActivity(in);
			finish();
		}else if(page == 1) {
			ChatLoginFrag=false;
			in = new Intent(getApplication(), Around.class);
			startActivity(in);
			finish();
		}else if(page == 2) {
			ChatLoginFrag=false;
			in = new Intent(getApplication(), Talk.class);
			startActivity(in);
			finish();
		}else if(page == 3) {
			ChatLoginFrag=false;
			in = new Intent(getApplication(), Msg.class);
			startActivity(in);
			finish();
		}else if(page == 4) {
			ChatLoginFrag=false;
			in = new Intent(getApplication(), Recommend.class);
			startActivity(in);
			finish();
		} 
	}
	private void setHttpRequestList(final boolean FLAG_REFRESH_STATE){
		// The loading dialog is hidden in both the error callback and the data callback.
		CDialog.showLoading(this);
		StringBuffer buffer= new StringBuffer();
		buffer.append("PAGE").append("=").append(page);
		String url="http://203.0.113.10/mobile/xml_ad_list.php?" + buffer.toString();
		MLog.d("test", "get url::" + url);
		new HttpRequest(url, "list", new HttpRequest.HttpRequestListener() {

			public void httpRequestError() {
				CDialog.hideLoading();
				Util.showDialog(Recommend.this, "알림", "인터넷 환경이 불안정 합니다. 다시 시도해 주십시오.", null);
			}

			public void getRequestData(ArrayList<Dictionary> dicArray,
					boolean isError) {
				// Each response replaces the whole list rather than adding to it; a null or empty
				// result leaves the list empty.
				mDic.clear();
				if (dicArray != null && dicArray.size() > 0) {
					mDic.clear();
					for (Dictionary dic : dicArray) {
						mDic.add(dic);
					}
				}
				CDialog.hideLoading();
				listSetting(FLAG_REFRESH_STATE);
			}
		});
	}
	private void listSetting(boolean FLAG_REFRESH_STATE) {
		// A refresh binds a new adapter over mDic; otherwise the existing adapter is told its data
		// changed, so mAdapter must already exist from an earlier refresh load.
		if (FLAG_REFRESH_STATE) {
			mAdapter = new AdAdapter(Recommend.this, mDic,R.layout.row_ad,
					new AdAdapter.adOnClick() {
						
						@Override
						public void onClick(String Url) {
							startActivity(new Intent(Intent.ACTION_VIEW).setData(
									Uri.parse(Url)));
						}
					});
			RecommendList.setAdapter(mAdapter);
		}else{
			mAdapter.notifyDataSetChanged();
		}
		
		//divider 초기화
		RecommendList.setDivider(null);
		
		//scroll
		lastItemVisibleFlag=false;
		// The scroll listener is installed again after every load, replacing the previous one.
		RecommendList.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// More rows are loaded only once scrolling has stopped with the last row visible.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& lastItemVisibleFlag) {
					page+=10;
					//데이터 list getting
					setHttpRequestList(false);
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Example: with 20 rows, a first visible row of 14 and 6 rows visible, 14 + 6 = 20
				// >= 20, so the flag is true; an empty list never sets it.
				lastItemVisibleFlag = (totalItemCount > 0)
						&& (firstVisibleItem + visibleItemCount >= totalItemCount);
			}
		});
	}
	
	
	//채팅 요청
	private BroadcastReceiver chatRequest=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The extras must be present, and WHOIDX must parse as an int once a choice is made,
			// or parseInt throws.
			final String strwhoidx=intent.getExtras().getString("WHOIDX");
			final String strnick=intent.getExtras().getString("NICK");
			final String strage=intent.getExtras().getString("AGE");
			final String strsex=intent.getExtras().getString("SEX");
			
			// While a dialog is open, further requests are dropped, not queued.
			if(bAlertFlag) {
				bAlertFlag=false;
				Util.questionDialog(Recommend.this, "대화요청", strnick+"님이 대화를 요청하셨습니다.\n대화하시겠습니까?",
						"수락","거절", new Util.QuestionDialogCallback() {
							
							@Override
							public void onSelected(DialogInterface dialog, int num) {
								switch(num) {
								// Choice 1 accepts: the server is told, then the chat screen opens
								// with the sender's details. bAlertFlag stays false until
								// onRestart.
								case 1 :
									setHttpChatAck(Integer.parseInt(strwhoidx));
									
									Intent in=new Intent(Recommend.this,ChatDetail.class);
									in.putExtra("IDX", strwhoidx);
									in.putExtra("AGE", strage);
									in.putExtra("SEX", strsex);
									in.putExtra("NICK", strnick);
									startActivity(in);
									break;
									
									// Any other choice declines: the server is told, and
									// bAlertFlag is reset so a new request can show a dialog
									// again.
									default : 
										setHttpCancelRequest(Integer.parseInt(strwhoidx));
										bAlertFlag=true;
										break;
								}
								
							}
						});
			}
			
		}
	};
	
	private void setHttpChatAck(int idx) {
		StringBuffer buffer=new StringBuffer();
		String stridx=Util.loadSharedPreferences(this, "idx");
		// WHOIDX carries this user's saved idx and IDX carries the requester's, the reverse of the
		// naming in the incoming broadcast.
		buffer.append("WHOIDX").append("=").append(stridx).append("&");
		buffer.append("IDX").append("=").append(idx).append("&");
		String url="http://203.0.113.10/mobile/set_chat_ack.php?"+buffer.toString();
		MLog.d("test", "get url::" + url);
		new HttpRequest(url, "list", new HttpRequest.HttpRequestListener() {
			
			@Override
			public void httpRequestError() {
				Util.showDialog(Recommend.this, "알림", "인터넷 환경이 불안정 합니다. 다시 시도해 주십시오.", null);
				
			}
			
			// The response is ignored; only a network error is shown to the user.
			@Override
			public void getRequestData(ArrayList<Dictionary> dicArray,
					boolean isError) {
				
			}
		});
	}
	
	
	//채팅 수락
	private BroadcastReceiver chatAck=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Sent when the other user accepted this user's request; it opens the chat screen
			// directly, with no dialog and no bAlertFlag check.
			String strwhoidx=intent.getExtras().getString("WHOIDX");
			final String strnick=intent.getExtras().getString("NICK");
			final String strage=intent.getExtras().getString("AGE");
			final String strsex=intent.getExtras().getString("SEX");
			
			Intent in=new Intent(Recommend.this,ChatDetail.class);
			in.putExtra("IDX", strwhoidx);
			in.putExtra("AGE", strage);
			in.putExtra("SEX", strsex);
			in.putExtra("NICK", strnick);
			startActivity(in);
			
		}
	};
	
	
	//채팅 거절
	private BroadcastReceiver chatCancel=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String strnick=intent.getExtras().getString("NICK");
			Util.toast(getApplication(), strnick+"님이 대화를 거절하셨습니다.", Toast.LENGTH_LONG);
		}
	};
	private void setHttpCancelRequest(int idx) {
		StringBuffer buffer=new StringBuffer();
		String stridx=Util.loadSharedPreferences(this, "idx");
		// Uses the same parameter layout as setHttpChatAck but calls the cancel endpoint.
		buffer.append("WHOIDX").append("=").append(stridx).append("&");
		buffer.append("IDX").append("=").append(idx).append("&");
		String url="http://203.0.113.10/mobile/set_chat_cancel.php?"+buffer.toString();
		MLog.d("test", "get url::" + url);

		new HttpRequest(url, "list", new HttpRequest.HttpRequestListener() {
			
			@Override
			public void httpRequestError() {
				Util.showDialog(Recommend.this, "알림", "인터넷 환경이 불안정 합니다. 다시 시도해 주십시오.", null);
				
			}
			
			@Override
			public void getRequestData(ArrayList<Dictionary> dicArray,
					boolean isError) {
				
			}
		});
	}




	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btn_top_more :
			// Cleared so that leaving for Setting is not reported as a logout.
			ChatLoginFrag=false;
			Intent in=new Intent(getApplication(),Setting.class);
			startActivity(in);
			finish();
			break;
		default :
			break;
		}
	}
	@Override
	public void onBackPressed() {
		// First press stores the time and shows a hint; a second press within 2000 ms exits.
		// Example: presses at 10000 and 11500 ms exit, since 11500 <= 12000, while a second press
		// at 12500 only shows the hint again. backT starts at 0, so the first press always shows
		// the hint.
		if (System.currentTimeMillis() > backT + 2000) {
			backT = System.currentTimeMillis();
			Toast.makeText(getApplicationContext(), "'뒤로'버튼을 한번 더 누르시면 종료됩니다.",
					Toast.LENGTH_SHORT).show();
		} else if (System.currentTimeMillis() <= backT + 2000) {
			// ChatLoginFrag is still true here, so the onPause that follows finish sends LOGIN=0 a
			// second time.
			setHttpLoginRequest(0);
			finish();
		}
	}
	/**
	 * Reports online state keyed by the saved idx: 1 from onResume and onRestart, 0 from onPause
	 * and the exit path.
	 */
	private void setHttpLoginRequest(int login) {
		StringBuffer buffer=new StringBuffer();
		String stridx=Util.loadSharedPreferences(this, "idx");
		buffer.append("IDX").append("=").append(stridx).append("&");
		buffer.append("LOGIN").append("=").append(login);

		String url="http://203.0.113.10/mobile/set_login.php?"+buffer.toString();
		MLog.d("test", "get url::" + url);
		new HttpRequest(url, "list", new HttpRequest.HttpRequestListener() {

			@Override
			public void httpRequestError() {
				Util.showDialog(Recommend.this, "알림", "인터넷 환경이 불안정 합니다. 다시 시도해 주십시오.", null);

			}

			@Override
			public void getRequestData(ArrayList<Dictionary> dicArray,
					boolean isError) {

			}
		});
	}
	@Override
	protected void onPause() {
		super.onPause();
		if(ChatLoginFrag) {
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
		// A restart runs this and then onResume, so LOGIN=1 is sent twice; this also re-enables
		// the chat-request dialog.
		setHttpLoginRequest(1);
		bAlertFlag=true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// All three receivers were registered in onCreate, and each must be unregistered here so
		// none outlives the activity.
		unregisterReceiver(chatRequest);
		unregisterReceiver(chatAck);
		unregisterReceiver(chatCancel);
	}
}
