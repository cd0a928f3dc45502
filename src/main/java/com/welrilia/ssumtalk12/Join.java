/*
 * Runs the sign-up screen: it collects a nickname, sex, age, location and subject plus two
 * agreement checkboxes, checks them, and posts them with the push token and device id as a
 * multipart request. Menu, tab and "more" buttons only show a toast saying sign-up is needed. Age,
 * location and subject come back from PopupListDialog through onActivityResult into both the
 * labels and the str fields that saveCheck reads. A Handler links push-token registration to
 * shared preferences. A successful reply saves the profile locally and replaces the task with
 * Main.
 */
package com.welrilia.ssumtalk12;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welrilia.common.Dictionary;
import com.welrilia.common.HttpRequestPostFile;
import com.welrilia.common.LoadingBar;
import com.welrilia.common.MLog;
import com.welrilia.common.Util;
import com.welrilia.widget.NoticeAdapter;
import com.welrilia.widget.PopupListDialog;

import java.security.MessageDigest;
import java.util.ArrayList;

public class Join extends Activity implements OnClickListener {
	/**
	 * Handler codes for the push flow; only MSG_PUSH_ON is sent from this class, and MSG_PUSH_SUCC
	 * and MSG_PUSH_UNSUCC are handled as no-ops.
	 */
	private final int MSG_PUSH_ON = 311;
	private final int MSG_PUSH_OFF = 312;
	private final int MSG_PUSH_SUCC = 313;
	private final int MSG_PUSH_UNSUCC = 314;
   Button btnTopBack;
   Button btnTopMore;
   FrameLayout fbtnTop2[] = new FrameLayout[5];
   Button btnTop2[] = new Button[5];
   LinearLayout llSetting1;
   LinearLayout llSetting3;
   ListView llSetting2;
   Button btnMan;
   Button btnWoman;
   Button btnCheck1;
   Button btnCheck2;
   Button btnNemu[]= new Button[3];
   FrameLayout btnAge;
   FrameLayout btnLoc;
   FrameLayout btnTitle;
   TextView txtAge;
   TextView txtLoc;
   TextView txtSubject;
   EditText edNikname;
   Button btnSeve;
   
   NoticeAdapter mAdapter; 
   LoadingBar loadingBar;
   private Bitmap bmp;
	
   /**
    * Filled only by onActivityResult; saveCheck tests these fields, not the TextView text.
    */
   String strAge  = "";
   String strLoc  = "";
   String strTitle  = "";
   String DeviceId  = "";
   float backT;
   /**
    * 0 until a sex button is tapped, then 1 for man or 2 for woman; sent as a string under SEX.
    */
   int sex = 0;
   ArrayList<Dictionary> mDic = new ArrayList<Dictionary>();
   private String filename = "";
   
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_join);
		// Clears the stored message count each time this screen is created.
		Util.saveSharedPreferencesString(getApplication(), "msgcnt", ""); //메시지 카운트 초기화
		
		TelephonyManager telManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		DeviceId = telManager.getDeviceId();
		MLog.e("test", "get DeviceId-->"+DeviceId);
		
		// Order matters: listSetting uses llSetting2, which init binds, so it must run after init.
		// checkRegisterkey only queues a handler message, which runs after onCreate returns.
		checkRegisterkey();
		getAppKeyHash();	
		init();
		listSetting();
	}
	
	private void init(){
		btnTopBack = (Button)findViewById(R.id.btn_top_back);
		btnTopBack.setVisibility(View.GONE);
		btnTopMore = (Button)findViewById(R.id.btn_top_more);
		llSetting1 = (LinearLayout)findViewById(R.id.ll_setting1);
		llSetting3 = (LinearLayout)findViewById(R.id.ll_setting3);
		btnMan = (Button)findViewById(R.id.btn_man_check);
		btnWoman = (Button)findViewById(R.id.btn_woman_check);
		btnCheck1 = (Button)findViewById(R.id.btn_check1);
		btnCheck2 = (Button)findViewById(R.id.btn_check2);
		btnAge = (FrameLayout)findViewById(R.id.btn_age);
		btnLoc = (FrameLayout)findViewById(R.id.btn_loc);
		btnTitle = (FrameLayout)findViewById(R.id.btn_title);
		txtAge = (TextView)findViewById(R.id.txt_age);
		txtLoc = (TextView)findViewById(R.id.txt_loc);
		txtSubject = (TextView)findViewById(R.id.txt_title);
		edNikname = (EditText)findViewById(R.id.ed_nikname);
		btnSeve = (Button)findViewById(R.id.btn_save);
		
		for(int i=0;i<btnNemu.length;i++){
			// Relies on the three menu button ids being consecutive; for example, i=2 resolves to
			// btn_setting1+2.
			btnNemu[i] =  (Button)findViewById(R.id.btn_setting1+i);
			btnNemu[i].setOnClickListener(new OnClickListener() {
  				@Override
  				public void onClick(View v) {
  					
  					Util.toast(Join.this, "가입을 하셔야 이용가능합니다.", Toast.LENGTH_LONG);	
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
		btnCheck1.setOnClickListener(this);
		btnCheck2.setOnClickListener(this);		
		for(int i=0;i<btnTop2.length;i++){
			final int j = i; 
			// Uses a stride of two because the frame and button ids alternate; for example, i=3
			// reads f_btn_top2_01+6 and btn_top2_01+6.
			fbtnTop2[i] = (FrameLayout)findViewById(R.id.f_btn_top2_01+(i*2));	
			btnTop2[i] =  (Button)findViewById(R.id.btn_top2_01+(i*2));
			btnTop2[i].setOnClickListener(new OnClickListener() {
  				@Override
  				public void onClick(View v) {
  					// Makes the tapped tab j the only selected one before showing the sign-up
  					// toast; the frame listener below does the same so either view works.
  					for(int i=0;i<btnTop2.length;i++){
  						if(i==j)btnTop2[i].setSelected(true);
  						else btnTop2[i].setSelected(false);
  					}
  					Util.toast(getApplication(), "가입을 하셔야 이용가능합니다.", Toast.LENGTH_LONG);		
  				}
  			});
			fbtnTop2[i].setOnClickListener(new Button.OnClickListener(){
				@Override
				public void onClick(View v) {
  					for(int i=0;i<btnTop2.length;i++){
  						if(i==j)btnTop2[i].setSelected(true);
  						else btnTop2[i].setSelected(false);
  					}
					Util.toast(getApplication(), "가입을 하셔야 이용가능합니다.", Toast.LENGTH_LONG);					
				}});
		}

	}
	// 디바이스의 토큰을 구한다
	private void checkRegisterkey() {

		try {
			String tokenId = Util.loadSharedPreferences(this, "token_id");
			// Asks for a token only when none is stored yet. The handler then calls keyCreate, and
			// a REGISTRATION_DEVICE reply stores the string in msg.obj.
			if(Util.isEmpty(tokenId)) {
				Message msg = new Message();
				msg.what = MSG_PUSH_ON;
				mHandler.sendMessage(msg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	// 토큰등록
	public void setPushReg(String regKey) {
		// Read back as TOKEN_ID in the join request; if registration never replies, the stored
		// value stays empty.
		Util.saveSharedPreferencesString(this, "token_id", regKey);		
	}

	public void setPushUnReg() {
	   
	}
	/**
	 * Dispatches both the local MSG_PUSH codes and the REGISTRATION_DEVICE and
	 * UNREGISTRATION_DEVICE codes, since this handler is passed to C2DMBroadcastReceiver.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_PUSH_ON) {
				C2DMBroadcastReceiver.keyCreate(Join.this, mHandler);
			} else if (msg.what == C2DMBroadcastReceiver.REGISTRATION_DEVICE) { // 토큰 등록 결과
				setPushReg((String) msg.obj);
			} else if (msg.what == MSG_PUSH_SUCC) {
			} else if (msg.what == MSG_PUSH_OFF) {
				C2DMBroadcastReceiver.keyUnregister(Join.this, mHandler);
			} else if (msg.what == C2DMBroadcastReceiver.UNREGISTRATION_DEVICE) { // 토큰 해제 결과
				setPushUnReg();
			} else if (msg.what == MSG_PUSH_UNSUCC) {
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Logs a Base64 SHA digest of each signing certificate for diagnostics only; any failure is
	 * logged and swallowed.
	 */
	private void getAppKeyHash(){ 
    	try { 
    		PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES); 
    		for(Signature signature : info.signatures) {  
    			MessageDigest md = MessageDigest.getInstance("SHA"); 
    			md.update(signature.toByteArray()); 
    			// Flag 0 is Base64.DEFAULT, so the logged string ends with a line break.
    			String keyHash = new String(Base64.encode(md.digest(), 0));
    			MLog.d("Hash key", "Hash key" + keyHash);			
    		} 
    	} 
    	catch (Exception e) { 
    		MLog.d("Hash key", "name not found" + e.toString()); 
    	} 
    }
	
 	@SuppressLint("SdCardPath")
	private void setHttpPostJoinRequest(){
		loadingBar = new LoadingBar(Join.this, "잠시만 기다려 주세요...", null);
		loadingBar.setCancelable(false);
		
		// These locals shadow the fields and read the visible labels; the callback below saves
		// these same values.
		String strNick = edNikname.getText().toString();
		String strAge = txtAge.getText().toString();
		String strLoc = txtLoc.getText().toString();
		String strSubject = txtSubject.getText().toString();
		String tokenId = Util.loadSharedPreferences(Join.this, "token_id");
		
		// key and value are parallel arrays, so position matters; for example, index 2 pairs SEX
		// with "1" or "2".
		String key[] ={"NICK","AGE","SEX","LOCATION","SUBJECT","TOKEN_ID","DEVICEID"};
		String value[] ={strNick,strAge,sex+"",strLoc,strSubject,tokenId,DeviceId};
		
		String photoF[] ={"PHOTO"};
		// filename is never assigned in this class, so the PHOTO part carries an empty name.
		String photoN[] ={filename};
		
		String urls = "http://203.0.113.10/mobile/set_member_add.php";
		
		new HttpRequestPostFile(urls, 0, key, value, photoF,photoN, "/sdcard/ssumtalk/", "list",
				new HttpRequestPostFile.HttpRequestPostFileListener() {
					@Override
					public void httpRequestError() {
						if(loadingBar.isLoading)loadingBar.stop();
						Util.showDialog(Join.this, "알림", "인터넷 환경이 불안정 합니다. 다시 시도해 주십시오.", null);
					}
					@Override
					public void httpRequestComplete(ArrayList<Dictionary> dicArray) {
						if(loadingBar.isLoading)loadingBar.stop();
						// Only the first dictionary in the reply is read; an empty reply just
						// closes the loading bar.
						if(dicArray.size() > 0){
							final Dictionary dic = dicArray.get(0);
							String result = dic.getString("result");	
							MLog.e("test", "debug --> "+ dic.getString("debug"));		
							// Any result other than "ok" is treated as a blocked account: it shows
							// the blocked message and closes the screen.
							if("ok".equals(result)){   
								Util.saveSharedPreferencesString(Join.this, "idx", dic.getString("m_idx")); //회원고유아이디
								Util.saveSharedPreferencesString(Join.this, "nick", strNick); //닉네임
								Util.saveSharedPreferencesString(Join.this, "age", strAge); //나이
								Util.saveSharedPreferencesString(Join.this, "sex", sex+""); //성별
								Util.saveSharedPreferencesString(Join.this, "location", strLoc); //지역
								Util.saveSharedPreferencesString(Join.this, "subject", strSubject); //주제
								// Marks the user as logged in; the values above become the locally
								// stored profile.
								Util.saveSharedPreferencesString(Join.this, "login_state", "1"); //로그인 상태
								Util.toast(Join.this, "가입이 완료 되었습니다.", Toast.LENGTH_LONG);		
								
								Intent in = new Intent(Join.this,Main.class);
								// Clearing the task means Back from Main cannot return to this
								// sign-up screen.
								in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								Join.this.startActivity(in);
								Join.this.finish();
							}else{
								Util.toast(getApplication(), "차단되어 이용하실 수 없습니다.", Toast.LENGTH_LONG);		
								finish();							
							}
						}
					}
				});
	}

	@Override
	@SuppressLint("SdCardPath")
	protected void onDestroy() {
		  // Empties the folder that the join request was given as its working directory before the
		  // bitmap is released.
		  Util.deleteAllFile("/sdcard/ssumtalk/");
		if(bmp != null){
			bmp.recycle();	
			bmp = null;
		}
		super.onDestroy();
	}
	
	private void listSetting(){
		// Two empty dictionaries act as placeholder rows so the notice list shows two items.
		Dictionary dic = new Dictionary();
		mDic.add(dic);
		Dictionary dic1 = new Dictionary();
		mDic.add(dic1);
		mAdapter = new NoticeAdapter(Join.this,mDic, R.layout.row_notice, new NoticeAdapter.NoticeOnClick() {
				
			@Override
			public void onClickMessage(final int position) {
				// Any row tap opens ChatPopup; the position is not used.
				Intent in = new Intent(Join.this, ChatPopup.class);
				startActivity(in);

			}


		});
		
		llSetting2.setAdapter(mAdapter);
	}
 
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_woman_check:
			sex = 2;
			findViewById(R.id.btn_man_check).setSelected(false);
			findViewById(R.id.btn_woman_check).setSelected(true);
			break;
		case R.id.btn_man_check:
			sex = 1;
			findViewById(R.id.btn_woman_check).setSelected(false);
			findViewById(R.id.btn_man_check).setSelected(true);
			break;

		case R.id.btn_age:
			// Each popup gets the same number as its "type" extra and its request code, so
			// onActivityResult can route the picked item: 222 is age, 111 is location and 444 is
			// subject.
			Intent in = new Intent(getApplication(),PopupListDialog.class);
			in.putExtra("type", 222);
			startActivityForResult(in, 222);
			break;
		case R.id.btn_loc:
			Intent  in1 = new Intent(getApplication(),PopupListDialog.class);
			in1.putExtra("type", 111);
			startActivityForResult(in1, 111);
			break; 
		case R.id.btn_title:
			Intent  in2 = new Intent(getApplication(),PopupListDialog.class);
			in2.putExtra("type", 444);
			startActivityForResult(in2, 444);
			break;
		case R.id.btn_check1:
			// The selected state is the checkbox value that saveCheck later requires.
			if(findViewById(R.id.btn_check1).isSelected()){
				findViewById(R.id.btn_check1).setSelected(false);
			}else{
				findViewById(R.id.btn_check1).setSelected(true);
			}
			break;
		case R.id.btn_check2:
			if(findViewById(R.id.btn_check2).isSelected()){
				findViewById(R.id.btn_check2).setSelected(false);
			}else{
				findViewById(R.id.btn_check2).setSelected(true);
			}
			break;
		case R.id.btn_save:{
			// Sends the request only when every check passes; otherwise saveCheck has already
			// shown a toast.
			if(saveCheck()){
				setHttpPostJoinRequest();
			}
		}
 			break;
		case R.id.btn_top_more:
			Util.toast(this, "가입을 하셔야 이용가능합니다.", Toast.LENGTH_LONG);	
			break;
		default:
			break;
		}
	}
	private boolean saveCheck(){
		String strNik = edNikname.getText().toString();
		// Checks run in order and stop at the first failure with its own toast. A nickname must be
		// 1 to 8 characters, so a 9-character name such as "abcdefghi" is rejected.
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
		}else if(!findViewById(R.id.btn_check1).isSelected()){
			Util.toast(getApplication(), "이용약관에 동의해주세요.", Toast.LENGTH_LONG);
		}else if(!findViewById(R.id.btn_check2).isSelected()){
			Util.toast(getApplication(), "위치정보이용약관에 동의해주세요.", Toast.LENGTH_LONG);
		}else{
			return true;
		}
		
		
		return false;
	}

 	
   @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled pickers or missing data leave the earlier label and field unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
   			case 444:{
   				if(data != null){
	   				txtSubject.setText(data.getStringExtra("item"));
	   				// Updates both the label and the field together so that the label text, which
	   				// is what gets sent, matches the field that saveCheck tests.
	   				strTitle = data.getStringExtra("item");
   				}
   				break;
   			}
   			case 111:{
   				if(data != null){
	   				txtLoc.setText(data.getStringExtra("item"));
	   				strLoc = data.getStringExtra("item");
   				}
   				break;
   			}
   			case 222:{
   				if(data != null){
	   				txtAge.setText(data.getStringExtra("item"));
	   				strAge = data.getStringExtra("item");
   				}
   				break;
   			}   				
			}
		}
   
	}  
 

}
