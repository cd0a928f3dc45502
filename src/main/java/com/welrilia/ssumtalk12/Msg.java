/*
 * Shows the user's message list and lets them switch between the five bottom tabs. The list is
 * fetched over HTTP and fetched again whenever a message-sent broadcast arrives or the screen
 * restarts. Four broadcast receivers, registered in onCreate and unregistered in onDestroy, handle
 * incoming messages, chat requests, acceptances and refusals. A request opens an accept/decline
 * dialog, and the answer is reported back to the server. setHttpRequestList refills the shared
 * mDic and listSetting rebuilds the adapter over it. ChatLoginFrag decides whether a pause is
 * reported to the server as a logout.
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.welrilia.common.Dictionary;
import com.welrilia.common.Global;
import com.welrilia.common.HttpRequest;
import com.welrilia.common.MLog;
import com.welrilia.common.Util;
import com.welrilia.widget.CDialog;
import com.welrilia.widget.DynamicImageView;
import com.welrilia.widget.MessageAdapter;

import java.util.ArrayList;
import java.util.Random;

public class Msg extends Activity implements View.OnClickListener{

	Button 				btnTopBack, btnTopMore;
	/**
	 * These are the five bottom tab buttons and their surrounding frames. Index 3 is this screen's
	 * own tab, and init preselects it.
	 */
	Button 				btnTop2[] = new Button[5];
	FrameLayout 		fbtnTop2[] = new FrameLayout[5];	
	
	/**
	 * These are four action labels. Labels 0 and 1 load the list with MSG 0 or 1, label 2 marks
	 * everything read and label 3 deletes everything.
	 */
	TextView 			txtNemu[] = new TextView[4];
	Runnable r;
	/**
	 * Holds the time in ms of the back press that last showed the exit toast. It starts at 0, so
	 * the first press always shows the toast.
	 */
	long backT;
	
	String strLoc = "";
	
	/**
	 * Holds the rows of the current list. setHttpRequestList clears and refills this same
	 * instance, and listSetting hands it to each new adapter.
	 */
	ArrayList<Dictionary> mDic = new ArrayList<Dictionary>();
	/**
	 * Sent as the PAGE parameter of every list request and never changed here.
	 */
	int 				page = 100;
	
	Handler 			mHandler;
	boolean 			bHandlerFlag = true;
	/**
	 * Stays true while no chat request dialog is open. While it is false, new requests are
	 * ignored. It is set back to true on decline and in onRestart.
	 */
	boolean 			bAlertFlag = true;
	
	/**
	 * While this is true, onPause reports LOGIN=0. Tab and settings navigation set it false before
	 * finishing, so switching screens is not reported as a logout.
	 */
	boolean 			ChatLoginFrag = true;
	
	MessageAdapter	 	mAdapter;
	
	ListView			MsgList;
	
	/**
	 * chatAck sets this to 1 when a partner accepts.
	 */
	int 				chatState = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Global.actList.add(this);	// 강제 로그아웃때 닫는다
		setContentView(R.layout.activity_message);
		overridePendingTransition(0,0);
		
		// Each receiver registered here is unregistered in onDestroy, so adding a receiver means
		// adding both calls.
		registerMsgReceiver();
		registerChatRequest();
		registerChatAck();
		registerChatCancel();
		
		adSetting();
		// init looks up views in the layout and issues the first list request, so it must run
		// after setContentView.
		init();
		addInterstitialView();
		
		// Opens PopupPartner with TYPE 4 on top of this screen every time the screen is created.
		startActivity(new Intent(getApplication(), PopupPartner.class).putExtra("TYPE",4));
	}
	/**
	 * Makes the bottom banner open an external page through ACTION_VIEW and picks one of two
	 * banner images.
	 */
	private void adSetting(){
		DynamicImageView adBottom = (DynamicImageView)findViewById(R.id.ad_bottom);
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
		int data=0;
		// Only the last draw is kept. Each draw is 0 or 1, so each image appears with equal odds.
		for(int i=0;i<2; i++)
			data = random.nextInt(2);
		
		if(data==0)
			adBottom.setImageResource(R.drawable.ad_bottom_1);
		else
			adBottom.setImageResource(R.drawable.ad_bottom_2);
	}

	InterstitialAd interstialAd;
	void addInterstitialView(){
		// The null check makes repeat calls do nothing. The listener shows the ad as soon as it
		// finishes loading.
		if(interstialAd == null){
			interstialAd = new InterstitialAd(this);
			interstialAd.setAdUnitId(getResources().getString(R.string.ad_unit_id));
			interstialAd.setAdListener(new AdListener(){
				@Override
				public void onAdOpened() {
					super.onAdOpened();
				}
				
				@Override
				public void onAdFailedToLoad(int errorCode) {
					super.onAdFailedToLoad(errorCode);
				}
				
				@Override
				public void onAdLoaded() {
					interstialAd.show();
					super.onAdLoaded();
				}
			});
			AdRequest adRequest = new AdRequest.Builder().build();
			interstialAd.loadAd(adRequest);
			interstialAd.show();
		}
	}
	
	
	private BroadcastReceiver chatRequest = new BroadcastReceiver(){
	    public void onReceive(Context context, Intent intent) {
	    	// WHOIDX must be a decimal number, because both dialog branches pass it to
	    	// Integer.parseInt, which throws otherwise.
	    	final String strwhoidx = intent.getExtras().getString("WHOIDX");
	    	final String strnick = intent.getExtras().getString("NICK");
	    	final String strage = intent.getExtras().getString("AGE");
	    	final String strsex = intent.getExtras().getString("SEX");
	    	
	    	// After an accept, the flag stays false until onRestart, so further requests are
	    	// dropped while the chat screen is open.
	    	if(bAlertFlag == true){
	    		bAlertFlag = false;
	    		Util.questionDialog(Msg.this, "대화요청", strnick+"님이 대화를 요청하셨습니다.\n대화하시겠습니까?", "수락", "거절",
						new Util.QuestionDialogCallback() {
							public void onSelected (DialogInterface dialog,int num) {
								switch (num) {
								case 1:
									// Choice 1 reports acceptance and opens ChatDetail with the
									// same four extras. Any other choice reports a refusal and
									// re-arms the dialog.
									setHttpChatAck(Integer.parseInt(strwhoidx));
									
									Intent in = new Intent(Msg.this, ChatDetail.class);
									in.putExtra("IDX", strwhoidx);
									in.putExtra("AGE", strage);
									in.putExtra("SEX", strsex);
									in.putExtra("NICK",strnick);
									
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
	private void registerChatRequest(){
		MLog.e("testq", "11111111");
		// The action string must match the one used by the broadcast sender, character for
		// character.
		IntentFilter filter = new IntentFilter("com.welrilia.ssumtalk.chat_requset");
		Util.registerAppReceiver(this, chatRequest, filter);
	}
	
	private BroadcastReceiver chatAck = new BroadcastReceiver(){
	    // The partner has accepted this user's request, so ChatDetail opens at once with the
	    // partner's details and no dialog.
	    public void onReceive(Context context, Intent intent) {
	    	final String strwhoidx = intent.getExtras().getString("WHOIDX");
	    	final String strnick = intent.getExtras().getString("NICK");
	    	final String strage = intent.getExtras().getString("AGE");
	    	final String strsex = intent.getExtras().getString("SEX");
	    	
	    	chatState = 1;
	    	
	    	Intent in = new Intent(Msg.this, ChatDetail.class);
			in.putExtra("IDX", strwhoidx);
			in.putExtra("AGE", strage);
			in.putExtra("SEX", strsex);
			in.putExtra("NICK",strnick);
			
			startActivity(in);
	    }
	};
	private void registerChatAck(){
		MLog.e("testq", "11111111");
		IntentFilter filter = new IntentFilter("com.welrilia.ssumtalk.chat_ack");
		Util.registerAppReceiver(this, chatAck, filter);
	}
	
	private BroadcastReceiver chatCancel = new BroadcastReceiver(){
	    public void onReceive(Context context, Intent intent) {
	    	// Only NICK is read here. It is shown in a long toast about the refusal.
	    	final String strnick = intent.getExtras().getString("NICK");
	    	Util.toast(getApplication(), strnick+"님이 대화를 거절하셨습니다.", Toast.LENGTH_LONG);
	    }
	};
	private void registerChatCancel(){
		IntentFilter filter = new IntentFilter("com.welrilia.ssumtalk.chat_cancel");
		Util.registerAppReceiver(this, chatCancel, filter);
	}
	
	/**
	 * Sends this user's stored idx as WHOIDX and the requester as IDX. For example, own idx 7 and
	 * requester 42 give WHOIDX=7&IDX=42&. Only a network error is surfaced; the response rows are
	 * ignored.
	 */
	private void setHttpChatAck(int idx){
		StringBuffer buffer = new StringBuffer();
		String stridx = Util.loadSharedPreferences(this, "idx");
		
		buffer.append("WHOIDX").append("=").append(stridx).append("&"); 
		buffer.append("IDX").append("=").append(idx).append("&"); 
		
		String url = "http://203.0.113.10/mobile/set_chat_ack.php?"+buffer.toString();
		MLog.d("test", "get url::"+url);
		new HttpRequest(url, "list",new HttpRequest.HttpRequestListener() {
			@Override
			public void httpRequestError() {
				Util.showDialog(Msg.this, "알림", "인터넷 환경이 불안정 합니다. 다시 시도해 주십시오.", null);
			}
			@Override
			public void getRequestData(ArrayList<Dictionary> dicArray, boolean isError) {}
		});
	}
	/**
	 * Uses the same parameter layout as setHttpChatAck but targets the cancel endpoint.
	 */
	private void setHttpCancelRequest(int idx){
		StringBuffer buffer = new StringBuffer();
		String stridx = Util.loadSharedPreferences(this, "idx");
		
		buffer.append("WHOIDX").append("=").append(stridx).append("&"); 
		buffer.append("IDX").append("=").append(idx).append("&"); 
		
		String url = "http://203.0.113.10/mobile/set_chat_cancel.php?"+buffer.toString();
		MLog.d("test", "get url::"+url);
		new HttpRequest(url, "list",new HttpRequest.HttpRequestListener() {
			@Override
			public void httpRequestError() {
				Util.showDialog(Msg.this, "알림", "인터넷 환경이 불안정 합니다. 다시 시도해 주십시오.", null);
			}
			@Override
			public void getRequestData(ArrayList<Dictionary> dicArray, boolean isError) {}
		});
	}
	private void init(){
		btnTopBack = (Button)findViewById(R.id.btn_top_back);
		btnTopBack.setVisibility(View.GONE);
		btnTopMore = (Button)findViewById(R.id.btn_top_more);
		
		for(int i=0; i<btnTop2.length; i++){
			final int j = i;
			// Each view id is computed as the first id plus i*2. This relies on the generated ids
			// for the frames and buttons being two apart and in tab order.
			fbtnTop2[i] = (FrameLayout)findViewById(R.id.f_btn_top2_01+(i*2));
			btnTop2[i]  = (Button)findViewById(R.id.btn_top2_01+(i*2));
			// The button and its frame share one handler: it selects only tab j, then navigates
			// through pageSetting.
			btnTop2[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					for(int k=0; k<btnTop2.length; k++){
						if(k == j){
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
					for(int k=0; k<btnTop2.length; k++){
						if(k == j){
							btnTop2[k].setSelected(true);
						}else{
							btnTop2[k].setSelected(false);
						}
					}
					pageSetting(j);
				}
			});
		}
		btnTop2[3].setSelected(true);
		
		for(int i=0; i<txtNemu.length; i++){
			final int j = i;
			// This relies on the four label ids being consecutive.
			txtNemu[i] = (TextView)findViewById(R.id.txt_message_nemu1+i);
			txtNemu[0].setSelected(true);
			txtNemu[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// This loop's j shadows the captured index only inside the loop. After the
					// loop, j is again the tapped label's index.
					for(int j=0; j<txtNemu.length; j++){
						txtNemu[j].setSelected(false);
					}
					txtNemu[j].setSelected(true);
					
					if(j==0){
						setHttpRequestList(0);
					}else if(j==1){
						setHttpRequestList(1);
					}else if(j==2){
						// Choice 1 marks everything read, and that call reloads list 0 when it
						// finishes. Any other choice reloads list 0 directly. Either way, the
						// selection returns to label 0.
						Util.questionDialog(Msg.this, "알림", "전체 읽음 처리하시겠습니까?", "예", "아니오",
								new Util.QuestionDialogCallback() {
									
									@Override
									public void onSelected(DialogInterface dialog, int num) {
										switch (num) {
										case 1:
											setHttpReadRequestList();
											
											for(int j=0; j<txtNemu.length; j++){
												txtNemu[j].setSelected(false);
											}
											txtNemu[0].setSelected(true);
											break;

										default:
											setHttpRequestList(0);
											for(int j=0; j<txtNemu.length; j++){
												txtNemu[j].setSelected(false);
											}
											txtNemu[0].setSelected(true);
											break;
										}
									}
								});
					}else if(j==3){
						Util.questionDialog(Msg.this, "삭제", "전체삭제 하시겠습니까?", "예", "아니오",
								new Util.QuestionDialogCallback() {
									
									@Override
									public void onSelected(DialogInterface dialog, int num) {
										switch (num) {
										case 1:
											// The list is also requested right away, while the
											// delete callback requests it again after the server
											// answers. The two responses may arrive in either
											// order.
											setHttpDelRequestList();
											
											for(int j=0; j<txtNemu.length; j++){
												txtNemu[j].setSelected(false);
											}
											txtNemu[0].setSelected(true);
											
											setHttpRequestList(0);
											break;

										default:
											setHttpRequestList(0);
											for(int j=0; j<txtNemu.length; j++){
												txtNemu[j].setSelected(false);
											}
											txtNemu[0].setSelected(true);
											
											setHttpRequestList(0);
											break;
										}
									}
								});
					}
				}
			});
		}
		
		MsgList = (ListView)findViewById(R.id.message_list);
		MsgList.setDivider(null);
		
		btnTopMore.setOnClickListener(this);
		
		// The first load always uses MSG=0, matching label 0, which is preselected.
		setHttpRequestList(0);
	}
	/**
	 * Every index clears ChatLoginFrag, starts a screen and finishes this one. Index 0 goes to
	 * Main when the stored se_loc value is empty and to Chat otherwise. Index 3 starts this same
	 * screen again.
	 */
	private void pageSetting(int i){
		if(i == 0){
			ChatLoginFrag = false;
			Intent in;
			if("".equals(Util.loadSharedPreferences(getApplication(), "se_loc"))){
				in = new Intent(getApplication(),Main.class);
			}else{
				in = new Intent(getApplication(),Chat.class);
			}
			startActivity(in);
			finish();
		}else if(i == 1){
			ChatLoginFrag = false;
			Intent in = new Intent(getApplication(),Around.class);
			startActivity(in);
			finish();
		}else if(i==2){
			ChatLoginFrag = false;
			Intent in = new Intent(getApplication(),Talk.class);
			startActivity(in);
			finish();
		}else if(i==3){
			ChatLoginFrag = false;
			Intent in = new Intent(getApplication(),Msg.class);
			startActivity(in);
			finish();
		}else if(i == 4){
			ChatLoginFrag = false;
			Intent in = new Intent(getApplication(),Recommend.class);
			startActivity(in);
			finish();
		}
	}
	
	/***
	 * 쪽지 리시브
	 */
	private BroadcastReceiver chatReceiver = new BroadcastReceiver(){
	    // Any message broadcast reloads with MSG=0, whichever label is currently selected.
	    public void onReceive(Context context, Intent intent) {
	    	setHttpRequestList(0);
	    }
	};
	/**
	 * For example, stored idx 7 and msg 1 give IDX=7&MSG=1&PAGE=100. A non-empty response replaces
	 * mDic's contents, and a null or empty one clears it. listSetting runs in both cases, so the
	 * view always matches mDic.
	 */
	private void setHttpRequestList(int msg){
		StringBuffer buffer = new StringBuffer();
		String idx = Util.loadSharedPreferences(this, "idx");
		
		buffer.append("IDX").append("=").append(idx).append("&"); 
		buffer.append("MSG").append("=").append(msg).append("&"); 
		buffer.append("PAGE").append("=").append(page); 
		String url = "http://203.0.113.10/mobile/xml_msg_list.php?"+buffer.toString();
		MLog.d("test", "get url::"+url);
		new HttpRequest(url, "list",new HttpRequest.HttpRequestListener() {
			@Override
			public void httpRequestError() {
				Util.showDialog(Msg.this, "알림", "인터넷 환경이 불안정 합니다. 다시 시도해 주십시오.", null);
			}
			@Override
			public void getRequestData(ArrayList<Dictionary> dicArray, boolean isError) {
				if(dicArray != null && dicArray.size() > 0){
					mDic.clear();
					for(Dictionary dic : dicArray){
						mDic.add(dic);
					}
				}else{
					mDic.clear();
				}
				listSetting();
			}
		});
	}
	private void setHttpDelRequestList(){
		// The loading dialog is hidden on both the error path and the data path. The toast appears
		// only when the response has at least one row, and the list is reloaded either way.
		CDialog.showLoading(this);
		StringBuffer buffer = new StringBuffer();
		String idx = Util.loadSharedPreferences(this, "idx");
		
		buffer.append("IDX").append("=").append(idx).append("&"); 
		String url = "http://203.0.113.10/mobile/set_msg_del.php?"+buffer.toString();
		MLog.d("test", "get url::"+url);
		new HttpRequest(url, "list",new HttpRequest.HttpRequestListener() {
			@Override
			public void httpRequestError() {
				CDialog.hideLoading();
				Util.showDialog(Msg.this, "알림", "인터넷 환경이 불안정 합니다. 다시 시도해 주십시오.", null);
			}
			@Override
			public void getRequestData(ArrayList<Dictionary> dicArray, boolean isError) {
				if(dicArray != null && dicArray.size() > 0){
					Util.toast(getApplication(), "삭제 되었습니다.", Toast.LENGTH_LONG);
					CDialog.hideLoading();
				}else{
					CDialog.hideLoading();
				}
				setHttpRequestList(0);
			}
		});//setHttpDelRequestList
	}
	private void setHttpReadRequestList(){
		// Works like setHttpDelRequestList but against the read-update endpoint.
		CDialog.showLoading(this);
		StringBuffer buffer = new StringBuffer();
		String idx = Util.loadSharedPreferences(this, "idx");
		
		buffer.append("IDX").append("=").append(idx).append("&"); 
		String url = "http://203.0.113.10/mobile/set_msg_read_update.php?"+buffer.toString();
		MLog.d("test", "get url::"+url);
		new HttpRequest(url, "list",new HttpRequest.HttpRequestListener() {
			@Override
			public void httpRequestError() {
				CDialog.hideLoading();
				Util.showDialog(Msg.this, "알림", "인터넷 환경이 불안정 합니다. 다시 시도해 주십시오.", null);
			}
			@Override
			public void getRequestData(ArrayList<Dictionary> dicArray, boolean isError) {
				if(dicArray != null && dicArray.size() > 0){
					Util.toast(getApplication(), "처리되었습니다.", Toast.LENGTH_LONG);
					CDialog.hideLoading();
				}else{
					CDialog.hideLoading();
				}
				setHttpRequestList(0);
			}
		});//setHttpReadRequestList
	}
	private void listSetting(){
		// Builds a new adapter over the shared mDic on each call. The int idx is sent as a String
		// IDX extra, like the one the chat receivers pass to ChatDetail.
		mAdapter = new MessageAdapter(this, mDic, R.layout.row_message, new MessageAdapter.MessageOnClick() {
			@Override
			public void onClickMessage(int idx,String age, String nick, String sex) {
				Intent in = new Intent(getApplication(), MsgDetail.class);
				String strIdx = "" + idx;
				in.putExtra("IDX", strIdx);
				in.putExtra("AGE", age);
				in.putExtra("SEX", sex);
				in.putExtra("NICK", nick);
				
				MLog.e("test", "get nick--> "+nick);
				startActivity(in);
			}
		});
		
		MsgList.setAdapter(mAdapter);
	}
	private void registerMsgReceiver(){
		MLog.e("testq", "11111111");
		IntentFilter filter = new IntentFilter("com.welrilia.ssumtalk.msg_send");
		Util.registerAppReceiver(this, chatReceiver, filter);
	}
	
	@Override
	public void onClick(View v) {
		// Only the settings button is routed here. It clears ChatLoginFrag before leaving, just as
		// tab navigation does.
		switch (v.getId()) {
		case R.id.btn_top_more:
			ChatLoginFrag = false;
			Intent in = new Intent(getApplication(), Setting.class);
			startActivity(in);
			finish();
			break;
		}
	}
	@Override
	public void onBackPressed() {
		// A press more than 2000 ms after the last toast shows the toast again and records the
		// time. A press within 2000 ms reports LOGIN=0 and finishes. For example, with a toast at
		// 10000, a press at 11500 exits and a press at 12500 shows the toast again.
		if(System.currentTimeMillis() > backT + 2000)
	    {
	        backT = System.currentTimeMillis();
	        Toast.makeText(getApplicationContext(), "'뒤로'버튼을 한번 더 누르시면 종료됩니다.", Toast.LENGTH_SHORT).show();
	    }
	    else if(System.currentTimeMillis() <= backT + 2000)
	    {
	    	setHttpLoginRequest(0);
	        finish();
	    }
	}
	/**
	 * LOGIN is 1 from onResume and onRestart, and 0 from onPause and the back-press exit.
	 */
	private void setHttpLoginRequest(int login){
		StringBuffer buffer = new StringBuffer();
		String stridx = Util.loadSharedPreferences(this, "idx");
		
		buffer.append("IDX").append("=").append(stridx).append("&"); 
		buffer.append("LOGIN").append("=").append(login); 
		
		String url = "http://203.0.113.10/mobile/set_login.php?"+buffer.toString();
		MLog.d("test", "get url::"+url);
		new HttpRequest(url, "list",new HttpRequest.HttpRequestListener() {
			@Override
			public void httpRequestError() {
				Util.showDialog(Msg.this, "알림", "인터넷 환경이 불안정 합니다. 다시 시도해 주십시오.", null);
			}
			@Override
			public void getRequestData(ArrayList<Dictionary> dicArray, boolean isError) {}
		});
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Any pause that tab or settings navigation did not cause sends LOGIN=0. This includes
		// starting ChatDetail or MsgDetail from this screen.
		if(ChatLoginFrag == true){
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
		// onResume runs after this and also sends LOGIN=1. Reloading list 0 and resetting both
		// flags lets new chat requests show a dialog again.
		super.onRestart();
		setHttpLoginRequest(1);
		
		setHttpRequestList(0);
		
		bHandlerFlag = true;
		bAlertFlag = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Must mirror the four registrations made in onCreate.
		unregisterReceiver(chatReceiver);
		unregisterReceiver(chatRequest);
		unregisterReceiver(chatAck);
		unregisterReceiver(chatCancel);
	}
}
