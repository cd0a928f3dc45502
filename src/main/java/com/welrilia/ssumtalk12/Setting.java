/*
 * Runs the settings screen: it edits the user's profile, shows a notice list, and keeps the server
 * informed of the user's online state. Profile values are read from shared preferences into the
 * views and mirror fields. They are checked by saveCheck, posted by setHttpPostUpdateRequest, and
 * written back to preferences only after the server answers "ok". Three broadcast receivers,
 * registered in onCreate and removed in onDestroy, handle incoming chat requests, accepts and
 * declines while the screen is alive. Lifecycle callbacks send LOGIN=1 on resume and LOGIN=0 on
 * pause, unless the user is leaving through a bottom tab.
 */
package com.welrilia.ssumtalk12;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welrilia.common.Dictionary;
import com.welrilia.common.Global;
import com.welrilia.common.HttpRequest;
import com.welrilia.common.HttpRequestPostFile;
import com.welrilia.common.LoadingBar;
import com.welrilia.common.MLog;
import com.welrilia.common.Util;
import com.welrilia.widget.CDialog;
import com.welrilia.widget.NoticeAdapter;
import com.welrilia.widget.PopupListDialog;

import java.util.ArrayList;

public class Setting extends Activity implements View.OnClickListener{
	
	Button btnTopBack,btnTopMore,btnMan,btnWoman;
	/**
	 * Five bottom navigation tabs; each Button and its surrounding FrameLayout share one click
	 * behaviour that selects tab j and calls pageSetting(j).
	 */
	Button[] btnTop2 = new Button[5];
	FrameLayout[] fbtnTop2 = new FrameLayout[5];
	/**
	 * Three settings sub-tabs. Index 0 shows llSetting1, 1 shows the notice list llSetting2 and
	 * refreshes it, and 2 shows llSetting3.
	 */
	Button[] btnNemu = new Button[3];
	Button btnSeve;
	LinearLayout llSetting1,llSetting3;
	ListView llSetting2;
	FrameLayout btnAge,btnLoc,btnTitle;
	TextView txtAge,txtLoc,txtSubject;
	EditText edNikname;
	/**
	 * Mirror the chosen age, location and subject; saveCheck tests these fields, not the
	 * TextViews, so onActivityResult must update both.
	 */
	String strAge="",strLoc="",strTitle="";
	
	NoticeAdapter mAdapter;
	LoadingBar loadingBar;
	/**
	 * 1 when the man button is selected, 2 for woman; sent as SEX and saved back to the "sex"
	 * preference.
	 */
	int sex=0;
	
	/**
	 * Backing list for NoticeAdapter; it is cleared and refilled in place by setHttpRequestList.
	 */
	ArrayList<Dictionary> mDic = new ArrayList<Dictionary>();
	
	private String filename = "";
	
	/**
	 * Time of the last back press that showed the exit toast; starting at 0 means the first press
	 * always shows the toast.
	 */
	long backT;
	
	boolean bHandlerFlag = true;
	/**
	 * Only one chat-request dialog at a time: cleared when a dialog opens, set again on decline or
	 * in onRestart.
	 */
	boolean bAlertFlag = true;
	/**
	 * Stays true unless pageSetting moves to another tab; onPause sends LOGIN=0 only while it is
	 * true, so switching tabs does not report the user offline.
	 */
	boolean ChatLoginFrag = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Global.actList.add(this);	// 강제 로그아웃때 닫는다
		setContentView(R.layout.activity_setting);
		
		// Zero animation ids turn off the enter/exit transition, so tab switches look instant.
		overridePendingTransition(0, 0);
		
		// Receivers are registered before init so broadcasts arriving during setup are already
		// handled; onDestroy unregisters all three.
		registerChatRequest();
		registerChatAck();
		registerChatCancel();

		init();
		listSetting();
	}
	
	private BroadcastReceiver chatRequest = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, final Intent intent) {
			// WHOIDX must be numeric text, because both dialog branches pass it through
			// Integer.parseInt.
			final String strwhoidx = intent.getExtras().getString("WHOIDX");
			final String strnick = intent.getExtras().getString("NICK");
			final String strage = intent.getExtras().getString("AGE");
			final String strsex = intent.getExtras().getString("SEX");
			// While a request dialog is already up, further requests are dropped without any reply
			// to the server.
			if(bAlertFlag)
			{
				bAlertFlag = false;
				Util.questionDialog(Setting.this, "대화요청", strnick+"님이 대화를 요청하셨습니다.\n대화하시겠습니까?", "수락", "거절",
						new Util.QuestionDialogCallback() {
							
							@Override
							public void onSelected(DialogInterface dialog, int num) {
								switch(num)
								{
								// Accept: tell the server, then open ChatDetail with the
								// requester's data. bAlertFlag stays false until onRestart runs
								// after returning from the chat.
								case 1:
									setHttpChatAck(Integer.parseInt(strwhoidx));
									Intent in = new Intent(Setting.this, ChatDetail.class);
									in.putExtra("IDX", strwhoidx);
									in.putExtra("AGE", strage);
									in.putExtra("SEX", strsex);
									in.putExtra("NICK", strnick);
									
									startActivity(in);
									break;
								default:
									// Decline: report the cancel and reopen the gate so the next
									// request can show a dialog.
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
		IntentFilter filter = new IntentFilter("com.welrilia.ssumtalk.chat_requset");
		Util.registerAppReceiver(this, chatRequest, filter);
	}
	
	
	/**
	 * Fires when the other side accepts this user's request and opens the same ChatDetail screen
	 * with the partner's data.
	 */
	private BroadcastReceiver chatAck = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, final Intent intent) {
			final String strwhoidx = intent.getExtras().getString("WHOIDX");
			final String strnick = intent.getExtras().getString("NICK");
			final String strage = intent.getExtras().getString("AGE");
			final String strsex = intent.getExtras().getString("SEX");
			
			Intent in = new Intent(Setting.this, ChatDetail.class);
			in.putExtra("IDX", strwhoidx);
			in.putExtra("AGE", strage);
			in.putExtra("SEX", strsex);
			in.putExtra("NICK", strnick);
			startActivity(in);
		}
	};
	private void registerChatAck(){
		MLog.e("testq", "11111111");
		IntentFilter filter = new IntentFilter("com.welrilia.ssumtalk.chat_ack");
		Util.registerAppReceiver(this, chatAck, filter);
	}
	
	
	/**
	 * Only shows a toast naming the user who declined; no state changes.
	 */
	private BroadcastReceiver chatCancel = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, final Intent intent) {
			final String strnick = intent.getExtras().getString("NICK");
			Util.toast(getApplication(), strnick+"님이 대화를 거절하셨습니다.", Toast.LENGTH_LONG);
		}
	};
	private void registerChatCancel(){
		IntentFilter filter = new IntentFilter("com.welrilia.ssumtalk.chat_cancel");
		Util.registerAppReceiver(this, chatCancel, filter);
	}
	
	
	/**
	 * Builds a query pairing this user as WHOIDX with the partner as IDX, e.g. own idx "7" and
	 * partner 12 give "WHOIDX=7&IDX=12&". The reply is ignored, and only a network error is shown.
	 */
	private void setHttpChatAck(int idx) {
		StringBuffer buffer = new StringBuffer();
		String stridx = Util.loadSharedPreferences(Setting.this, "idx");
		buffer.append("WHOIDX").append("=").append(stridx).append("&");
		buffer.append("IDX").append("=").append(idx).append("&");
		String url = "http://203.0.113.10/mobile/set_chat_ack.php?"+buffer.toString();
		MLog.d("test", "get url::" + url);
	
		 new HttpRequest(url, "list", new HttpRequest.HttpRequestListener() {
			
			@Override
			public void httpRequestError() {
				Util.showDialog(Setting.this, "알림", "인터넷 환경이 불안정 합니다. 다시 시도해 주십시오.",
						null);
			}
			
			@Override
			public void getRequestData(ArrayList<Dictionary> dicArray,
					boolean isError) {
				
			}
		});
	}
	/**
	 * Same query shape as setHttpChatAck, sent to the cancel endpoint to decline the request.
	 */
	private void setHttpCancelRequest(int idx) {
		StringBuffer buffer = new StringBuffer();
		String stridx = Util.loadSharedPreferences(Setting.this, "idx");
		buffer.append("WHOIDX").append("=").append(stridx).append("&");
		buffer.append("IDX").append("=").append(idx).append("&");
		String url = "http://203.0.113.10/mobile/set_chat_cancel.php?"+buffer.toString();
		MLog.d("test", "get url::" + url);
	
		 new HttpRequest(url, "list", new HttpRequest.HttpRequestListener() {
			
			@Override
			public void httpRequestError() {
				Util.showDialog(Setting.this, "알림", "인터넷 환경이 불안정 합니다. 다시 시도해 주십시오.",
						null);
			}
			
			@Override
			public void getRequestData(ArrayList<Dictionary> dicArray,
					boolean isError) {
				
			}
		});
	}
	
	private void init() {
		
		btnTopBack = (Button)findViewById(R.id.btn_top_back);
		btnTopBack.setVisibility(View.GONE);
		btnTopMore = (Button)findViewById(R.id.btn_top_more);
		
		llSetting1 = (LinearLayout)findViewById(R.id.ll_setting1);
		llSetting3 = (LinearLayout)findViewById(R.id.ll_setting3);
		
		btnMan = (Button)findViewById(R.id.btn_man_check);
		btnWoman = (Button)findViewById(R.id.btn_woman_check);
		
		// Any stored value other than "1", including a missing one, selects woman (2), so one sex
		// button is always selected after init.
		if("1".equals(Util.loadSharedPreferences(Setting.this, "sex"))){
			btnMan.setSelected(true);
			sex = 1;
		}else{
			btnWoman.setSelected(true);
			sex = 2;
		}

		btnAge = (FrameLayout)findViewById(R.id.btn_age);
		btnLoc = (FrameLayout)findViewById(R.id.btn_loc);
		btnTitle = (FrameLayout)findViewById(R.id.btn_title);
		
		txtAge = (TextView)findViewById(R.id.txt_age);
		txtAge.setText(Util.loadSharedPreferences(Setting.this, "age"));
		strAge = Util.loadSharedPreferences(Setting.this, "age");
		
		txtLoc = (TextView)findViewById(R.id.txt_loc);
		txtLoc.setText(Util.loadSharedPreferences(Setting.this, "location"));
		strLoc = Util.loadSharedPreferences(Setting.this, "location");
		
		txtSubject = (TextView)findViewById(R.id.txt_title);
		txtSubject.setText(Util.loadSharedPreferences(Setting.this, "subject"));
		strTitle = Util.loadSharedPreferences(Setting.this, "subject");
		
		edNikname = (EditText)findViewById(R.id.ed_nikname);
		edNikname.setText(Util.loadSharedPreferences(Setting.this, "nick"));
		
		btnSeve = (Button)findViewById(R.id.btn_save);
		
		// menu buttons use consecutive view ids
		for(int i=0;i<btnNemu.length;i++)
		{
			final int j=i;
			// Menu ids are computed as btn_setting1 + i, so the three ids must stay consecutive in
			// the generated R class.
			btnNemu[i] = (Button)findViewById(R.id.btn_setting1+i);
			
			btnNemu[0].setSelected(true);
			btnNemu[i].setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					for(int i=0;i<btnNemu.length;i++)
					{
						btnNemu[i].setSelected(false);
					}
					btnNemu[j].setSelected(true);
					
					if(j==0)
					{
						llSetting1.setVisibility(View.VISIBLE);
						// llSetting2 is assigned further down in init; this works because the
						// listener only runs after init has finished.
						llSetting2.setVisibility(View.GONE);
						llSetting3.setVisibility(View.GONE);
					}else if(j==1){
						llSetting1.setVisibility(View.GONE);
						llSetting2.setVisibility(View.VISIBLE);
						llSetting3.setVisibility(View.GONE);
						setHttpRequestList();
					}else if(j==2){
						llSetting1.setVisibility(View.GONE);
						llSetting2.setVisibility(View.GONE);
						llSetting3.setVisibility(View.VISIBLE);

					}
				}
				
			});
		}
		
		llSetting2 = (ListView)findViewById(R.id.ll_setting2);
		llSetting2.setDivider(null);
		
		btnTopMore.setOnClickListener(this);
		btnMan.setOnClickListener(this);
		btnWoman.setOnClickListener(this);
		btnAge.setOnClickListener(this);
		btnLoc.setOnClickListener(this);
		btnTitle.setOnClickListener(this);
		btnSeve.setOnClickListener(this);

		// tab frame and button ids alternate, two ids per tab
		for(int i=0;i<btnTop2.length;i++)
		{
			final int j=i;
			// Tab i uses f_btn_top2_01 + 2i and btn_top2_01 + 2i, e.g. tab 3 is base+6, so frame
			// and button ids must keep alternating in R.
			fbtnTop2[i] = (FrameLayout)findViewById(R.id.f_btn_top2_01+i*2);
			btnTop2[i] = (Button)findViewById(R.id.btn_top2_01+i*2);
			btnTop2[i].setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					for(int i=0;i<btnTop2.length;i++)
					{
						if(i==j)
						{
							btnTop2[i].setSelected(true);
						}else{
							btnTop2[i].setSelected(false);
						}
					}
					pageSetting(j);
				}
			});
			
			fbtnTop2[i].setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					for(int i=0;i<btnTop2.length;i++)
					{
						if(i==j)
						{
							btnTop2[i].setSelected(true);
						}else{
							btnTop2[i].setSelected(false);
						}
					}
					pageSetting(j);
				}
			});
		}
		
		// Loads notices at startup even though the notice sub-tab is hidden, so the list is ready
		// when it is first shown.
		setHttpRequestList();
	}
	
	
	/**
	 * Navigates to the tab's activity and finishes this one; clearing ChatLoginFrag first keeps
	 * the following onPause from sending LOGIN=0. An index outside 0..4 does nothing.
	 */
	private void pageSetting(int page){
		if(page==0){
			ChatLoginFrag = false;
			Intent in = null;
			// An empty "se_loc" preference sends tab 0 to Main, otherwise to Chat.
			if("".equals(Util.loadSharedPreferences(getApplication(), "se_loc"))){
				in = new Intent(getApplication(), Main.class);
			}else{
				in = new Intent(getApplication(), Chat.class);
			}
			
			startActivity(in);
			finish();
		}else if(page==1){
			ChatLoginFrag = false;
			Intent in = new Intent(getApplication(), Around.class);
			startActivity(in);
			finish();
		}else if(page==2){
			ChatLoginFrag = false;
			Intent in = new Intent(getApplication(), Talk.class);
			startActivity(in);
			finish();
		}else if(page==3){
			ChatLoginFrag = false;
			Intent in = new Intent(getApplication(), Msg.class);
			startActivity(in);
			finish();
		}else if(page==4){
			ChatLoginFrag = false;
			Intent in = new Intent(getApplication(), Recommend.class);
			startActivity(in);
			finish();
		}
	}
	
	@SuppressLint("SdCardPath")
	private void setHttpPostUpdateRequest() {
		// Not cancellable, so the user waits for the upload to finish or fail.
		loadingBar = new LoadingBar(this, "잠시만 기다려 주세요...", null);
		loadingBar.setCancelable(false);
		
		final String strNick = edNikname.getText().toString();
		final String strAge = txtAge.getText().toString();
		final String strLoc = txtLoc.getText().toString();
		final String strSubject = txtSubject.getText().toString();
		String tokenId = Util.loadSharedPreferences(Setting.this, "token_id");
		String idx = Util.loadSharedPreferences(Setting.this, "idx");
		
		// keys and values are parallel arrays; each key pairs with the value at the same index, so
		// both must keep the same order and length.
		String[] keys = { "IDX", "NICK", "AGE","SEX","LOCATION", "SUBJECT", "TOKEN_ID"};
		String[] values = { idx, strNick, strAge,""+sex,strLoc,strSubject,tokenId};
		String[] fileKeys = { "PHOTO" };
		String[] fileNames = { filename };
		
		String url = "http://203.0.113.10/mobile/set_member_update.php";

		// The submitted values are snapshots taken from the views above, so later edits during the
		// upload do not change what gets saved.
		new HttpRequestPostFile(url, 0, keys,
				values, fileKeys, fileNames, "/sdcard/ssumtalk/", "list",
				new HttpRequestPostFile.HttpRequestPostFileListener() {

			@Override
			public void httpRequestError() {
				if(loadingBar.isLoading){
					loadingBar.stop(); 
				}
				Util.showDialog(Setting.this, "알림", "인터넷 환경이 불안정 합니다. 다시 시도해 주십시오.",
						null);
			}

			@Override
			public void httpRequestComplete(
					ArrayList<Dictionary> dicArray) {
				if(loadingBar.isLoading){
					loadingBar.stop(); 
				}
				
				// Preferences are overwritten only on "ok". Any other result shows an alert, and
				// an empty array does nothing beyond stopping the loading bar.
				if(dicArray.size() > 0) {
					String result = dicArray.get(0).getString("result");
					if("ok".equals(result)) {
						Util.saveSharedPreferencesString(Setting.this, "nick", strNick);
						Util.saveSharedPreferencesString(Setting.this, "age", strAge);
						Util.saveSharedPreferencesString(Setting.this, "sex", ""+sex);
						Util.saveSharedPreferencesString(Setting.this, "location", strLoc);
						Util.saveSharedPreferencesString(Setting.this, "subject", strSubject);
						Util.saveSharedPreferencesString(Setting.this, "login_state", "1");
						Util.toast(Setting.this, "수정이 완료 되었습니다.", Toast.LENGTH_LONG);
						
						// NEW_TASK with CLEAR_TASK drops every activity in the task, so Main
						// becomes the only screen left.
						Intent in = new Intent(Setting.this, Main.class);
						in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(in);
						finish();
						
					}else {
						Util.showDialog(Setting.this, "알림", "이미 가입되어 있는 핸드폰번호입니다.",
								null);
					}
				}
			}
		});
	}
	
	/**
	 * A null or empty reply clears the list. Either way listSetting rebuilds the adapter so the
	 * ListView shows the current mDic.
	 */
	private void setHttpRequestList(){
		CDialog.showLoading(this);
		String url = "http://203.0.113.10/mobile/xml_notice_list.php";
		MLog.d("test", "get url::" + url);
	
		 new HttpRequest(url, "list", new HttpRequest.HttpRequestListener() {
			 
			@Override
			public void httpRequestError() {
				CDialog.hideLoading();
				Util.showDialog(Setting.this, "알림", "인터넷 환경이 불안정 합니다. 다시 시도해 주십시오.",
						null);
			}
			
			@Override
			public void getRequestData(ArrayList<Dictionary> dicArray,
					boolean isError) {
	
				if(dicArray != null  && dicArray.size() > 0){
					mDic.clear();
					for(Dictionary dic : dicArray){
						mDic.add(dic);
					}
					CDialog.hideLoading();
				}else{
					mDic.clear();
					CDialog.hideLoading();
				}
				
				listSetting();
			}
		});
	}
	
	/**
	 * Creates a new adapter on every call: first with the empty list from onCreate, then after
	 * each fetch. Tapping any row opens ChatPopup, whatever the position.
	 */
	private void listSetting() {
		mAdapter = new NoticeAdapter(Setting.this, mDic, R.layout.row_notice, new NoticeAdapter.NoticeOnClick() {
			
			@Override
			public void onClickMessage(int position) {
				Intent in = new Intent(Setting.this, ChatPopup.class);
				startActivity(in);
			}
		});
		llSetting2.setAdapter(mAdapter);
		
	}
	
	@Override
	public void onClick(View v) {
		Intent in;
		switch(v.getId()){
		
		case R.id.btn_man_check:
			sex = 1;
			findViewById(R.id.btn_woman_check).setSelected(false);
			findViewById(R.id.btn_man_check).setSelected(true);
			break;
		case R.id.btn_woman_check:
			sex = 2;
			findViewById(R.id.btn_man_check).setSelected(false);
			findViewById(R.id.btn_woman_check).setSelected(true);
			break;
		case R.id.btn_age:
			in = new Intent(getApplication(), PopupListDialog.class);
			// Request codes 222, 111 and 444 are both the popup's list type and the key
			// onActivityResult uses to route the chosen item back to age, location or subject.
			in.putExtra("type", 222);
			startActivityForResult(in, 222);
			break;
		case R.id.btn_loc:
			in = new Intent(getApplication(), PopupListDialog.class);
			in.putExtra("type", 111);
			startActivityForResult(in, 111);
			break;
		case R.id.btn_title:
			in = new Intent(getApplication(), PopupListDialog.class);
			in.putExtra("type", 444);
			startActivityForResult(in, 444);
			break;
		case R.id.btn_save:
			// The upload starts only when every field passes validation; otherwise saveCheck has
			// already shown a toast.
			if(saveCheck()){
				setHttpPostUpdateRequest();
			}
			break;
		}
		
	}
	
	private boolean saveCheck(){
		boolean flag=false;
		String strNik = edNikname.getText().toString();
		// The nickname must be 1 to 8 characters; e.g. "abcdefghi" (9) is rejected, and so is an
		// empty one.
		if(strNik.length()>8 || strNik.isEmpty()){
			Util.toast(getApplication(), "대화명은 8글자까지 입력해주세요.", Toast.LENGTH_LONG);
		}else if(strAge.equals("")){
			Util.toast(getApplication(), "나이를 선택해주세요.", Toast.LENGTH_LONG);
		}else if(strLoc.isEmpty()){
			Util.toast(getApplication(), "지역를 선택해주세요.", Toast.LENGTH_LONG);
		}else if(strTitle.isEmpty()){
			Util.toast(getApplication(), "주제를 선택해주세요.", Toast.LENGTH_LONG);
		}else if(!findViewById(R.id.btn_man_check).isSelected() && !findViewById(R.id.btn_woman_check).isSelected()){
			Util.toast(getApplication(), "성별을 선택해주세요.", Toast.LENGTH_LONG);
		}else{
			flag=true;
		}
		
		return flag;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled popups or a missing Intent leave the previous age, location or subject
		// unchanged.
		if (RESULT_OK == resultCode) {
			switch (requestCode) {
			case 111:
				if(data != null){
					txtLoc.setText(data.getStringExtra("item"));
					strLoc = data.getStringExtra("item");
				}
				break;
			case 222:
				if(data != null){
					txtAge.setText(data.getStringExtra("item"));
					strAge = data.getStringExtra("item");
				}
				break;
			case 444:
				if(data != null){
					txtSubject.setText(data.getStringExtra("item"));
					strTitle = data.getStringExtra("item");
				}
				break;
			}
		}
		
		
	}
	
	@Override
	public void onBackPressed() {
		// a second press within two seconds logs out and closes
		if (System.currentTimeMillis() > backT + 2000) {
			backT = System.currentTimeMillis();
            Toast.makeText(getApplicationContext(), "'뒤로'버튼을 한번 더 누르시면 종료됩니다.", Toast.LENGTH_SHORT).show();
        } else if(System.currentTimeMillis() <= backT + 2000){
        	setHttpLoginRequest(0);
        	// finish triggers onPause with ChatLoginFrag still true, so LOGIN=0 is sent a second
        	// time.
        	finish();
        }
	}
	
	/**
	 * Reports online state for the stored idx, e.g. idx "7" with login 1 gives "IDX=7&LOGIN=1".
	 * The reply is ignored, and only a network error is shown.
	 */
	private void setHttpLoginRequest(int login) {
		StringBuffer buffer = new StringBuffer();
		String stridx = Util.loadSharedPreferences(Setting.this, "idx");
		buffer.append("IDX").append("=").append(stridx).append("&");
		buffer.append("LOGIN").append("=").append(login);
		String url = "http://203.0.113.10/mobile/set_login.php?"+buffer.toString();
		MLog.d("test", "get url::" + url);
	
		 new HttpRequest(url, "list", new HttpRequest.HttpRequestListener() {
			
			@Override
			public void httpRequestError() {
				Util.showDialog(Setting.this, "알림", "인터넷 환경이 불안정 합니다. 다시 시도해 주십시오.",
						null);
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
		
		if(ChatLoginFrag){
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
		
		// Coming back from ChatDetail or another activity also reopens the chat-request gate.
		setHttpLoginRequest(1);
		bAlertFlag = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistered through the Activity even though registered through
		// Util.registerAppReceiver, so both must act on the same receiver registry.
		unregisterReceiver(chatRequest);
		unregisterReceiver(chatAck);
		unregisterReceiver(chatCancel);
	}
	
	
}
