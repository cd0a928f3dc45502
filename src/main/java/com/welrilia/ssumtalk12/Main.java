/*
 * Serves as the home screen after launch. On creation it clears the saved region and chat login
 * state, logs the signing-key hashes, and makes sure a push token is stored before anything else.
 * When no token is saved, mHandler asks C2DMBroadcastReceiver to create one, and the registration
 * message lands in setPushReg, which stores it; either way control reaches loginCheck. A logged-in
 * user gets a location fix, the tab and button wiring, a GPS settings check, a location upload and
 * a partner popup; anyone else is sent to Join. The region picked in the list popup is kept in
 * strLoc and must be set before the chat screen can open.
 */
package com.welrilia.ssumtalk12;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welrilia.common.Dictionary;
import com.welrilia.common.Global;
import com.welrilia.common.HttpRequest;
import com.welrilia.common.LoadingBar;
import com.welrilia.common.MLog;
import com.welrilia.common.RequestCode;
import com.welrilia.common.Util;
import com.welrilia.widget.CDialog;
import com.welrilia.widget.PopupListDialog;

import java.security.MessageDigest;
import java.util.ArrayList;

/**
 * Acts as the click listener for the settings, region and start buttons; the five tab buttons get
 * their own anonymous listeners in init.
 */
public class Main extends Activity implements View.OnClickListener {
	Button btnTopBack, btnTopMore;// 상단 뒤로가기(숨김) 메시지 더보기
	TextView txtMsgCnt;// 쪽지 카운트
	
	FrameLayout btnLoc; TextView txtLoc;// 로그인버튼 화면들
	Button btnJoin;
	
	private LocationManager loc;
	/**
	 * lat and lng start at 0.0 and keep that value when no cached fix exists, so
	 * setHttpRequestList then sends 0.0 for both.
	 */
	Double lat = 0.0, lng = 0.0; String strLat, strLng;
	boolean isGPSEnabled = false; // GPS 상태값
	boolean isNetworkEnabled = false; // 네트워크 상태값
	
	/**
	 * Index i is the page number passed to pageSetting, so the order of these tabs decides which
	 * screen each one opens.
	 */
	Button btnTop2[] = new Button[5];// 인터넷뛰기|빨래하기|놀이터|쪽지하기|쓴소리하기
	FrameLayout fbtnTop2[] = new FrameLayout[5];
	
	/**
	 * Empty until a region comes back from the list popup in onActivityResult; pageSetting(0) and
	 * the start button refuse to continue while it is empty.
	 */
	String strLoc = "";
	
	/**
	 * Time in milliseconds of the last back press that showed the exit toast; it starts at 0, so
	 * the first press always shows the toast.
	 */
	long backT;
	private String version;
	private LoadingBar loadingBar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Global.actList.add(this);	// 강제 로그아웃때 닫는다
		setContentView(R.layout.activity_main);
		
		// Passing 0 for both animations shows this screen without a transition.
		overridePendingTransition(0,0);
					
		// Because se_loc is cleared on every creation, a region chosen earlier never carries over
		// and must be picked again before entering chat.
		Util.saveSharedPreferencesString(getApplication(),"se_loc", "");// 지역초기화
		Util.saveSharedPreferencesString(getApplication(),"chat_login_state", "");// 채팅 로그인 상태 초기화
		
		// getAppKeyHash also shows the loading dialog, which loginCheck hides once the token step
		// reaches it.
		getAppKeyHash();
		checkRegisterkey();
	}
	
	// 업데이트체크 리퀘스트===================
	private void setHttpVersionCheckRequest() {
		String url = "http://203.0.113.10/mobile/xml_version_info.php";
		MLog.e("test","get --> url..."+url);
		new HttpRequest(url, "list",new HttpRequest.HttpRequestListener() {
					@Override
					public void httpRequestError() {
						Util.showDialog(Main.this, "알림", "인터넷 환경이 불안정 합니다. 다시 시도해 주십시오."
								,new Util.DialogCallBack() {
									@Override
									public void onOk() {
										finish();
									}});
						
					}
					
					@Override
					public void getRequestData(ArrayList<Dictionary> dicArray, boolean isError) {
						if(dicArray.size()>0){
							Dictionary dic = dicArray.get(0);
							// Both start at 0, so if the server value fails to parse they stay
							// equal and the normal path runs; for example, server 1.3 against app
							// 1.2 takes the update branch.
							float serverVersion = 0; float appVersion = 0;
							try {
								serverVersion = Float.parseFloat(dic.getString("version"));
								appVersion = Float.parseFloat(version);
								
								MLog.e("test","get serverVersion--> "+serverVersion);
								MLog.e("test","get appVersion--> "+appVersion);
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							// The comparison is numeric, so a version written 1.10 parses as 1.1
							// and counts as lower than 1.2.
							if(appVersion < serverVersion){// 업데이트 해야 함
								Util.questionDialog(Main.this, "알림", "최신버전이 아닙니다.\r\n업데이트 하시겠습니까?", "예", "아니오", new Util.QuestionDialogCallback() {
									@Override
									public void onSelected(DialogInterface dialog, int num) {
										// Choice 0 stays in the app and only wires the screen
										// through init; choice 1 opens the store listing and
										// closes this activity.
										switch (num) {
										case 0:
											loadingBar.stop();
											init();
											break;
										case 1:{
											Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
	            							marketLaunch.setData(Uri.parse("market://details?id=com.welrilia.ssumtalk"));
	                            	        startActivity(marketLaunch);
	                            	        finish();
											}
	                        	        	break;
										}	
									}
								});
								
							}else{// 업데이트 없이 정상 실행 가능
								// Repeats the start-up sequence from onCreate: key hash logging,
								// then the token check that leads to loginCheck.
								loadingBar.stop();
								getAppKeyHash();
								checkRegisterkey();
							}
							
						}else{
							Util.showDialog(Main.this, "알림", "인터넷 환경이 불안정 합니다. 다시 시도해 주십시오."
									,new Util.DialogCallBack() {
										@Override
										public void onOk() {finish();
										}});
						}
						
					}
				});
	}
	
	/**
	 * Created during field initialisation, so it handles messages on the main thread. MSG_PUSH_ON
	 * starts token creation, REGISTRATION_DEVICE carries the new token as a String in obj, and
	 * MSG_PUSH_OFF unregisters.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if(msg.what == RequestCode.MSG_PUSH_ON){// 토큰 생성 요청
				C2DMBroadcastReceiver.keyCreate(Main.this, mHandler);
			}else if(msg.what == C2DMBroadcastReceiver.REGISTRATION_DEVICE){// 등록 키 수신
				setPushReg((String)msg.obj);
			}else if(msg.what == RequestCode.MSG_PUSH_OFF){// 토큰 해제 요청
				C2DMBroadcastReceiver.keyUnregister(Main.this, mHandler);
			}else if(msg.what == C2DMBroadcastReceiver.REGISTRATION_ERROR){
				MLog.e("test", "(String)Msg.obj  :  " + msg.obj);
			}
			super.handleMessage(msg);
		};
	};
	
	/**
	 * A null or empty stored token_id triggers token creation, and loginCheck then runs from
	 * setPushReg; a stored token goes straight to loginCheck.
	 */
	private void checkRegisterkey(){
		
		try {
			
			String registerkey  = Util.loadSharedPreferences(this, "token_id");
			MLog.e("test", "Registerkey : " + registerkey);
		
			if(registerkey == null || "".equals(registerkey)){
				// Sending through the handler queues the request, so it runs after onCreate
				// returns rather than inside it.
				Message msg = new Message();
				msg.what = RequestCode.MSG_PUSH_ON;
				mHandler.sendMessage(msg);
			}else{
				loginCheck();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	 /**
	  * Only the exact string "1" in login_state counts as logged in; null, empty or any other
	  * value sends the user to Join.
	  */
	 private void loginCheck(){
			
			CDialog.hideLoading();
			String strLoginstate = Util.loadSharedPreferences(getApplication(),"login_state");
			
			if("1".equals(strLoginstate)){
				// gpsSetting must run before setHttpRequestList, because that request reads the
				// lat and lng fields it fills.
				gpsSetting();
				init();// 초기화
				chkGpsService();
				setHttpRequestList();
				// 팝업
				Intent in = new Intent(getApplication(), PopupPartner.class);
				in.putExtra("TYPE", 0);
				startActivity(in);
			}else{
				Intent in = new Intent(getApplication(),Join.class);
				startActivity(in);
				finish();// 회원가입 이동
			}
	    }
	
	/**
	 * Storing token_id first means later launches skip token creation in checkRegisterkey.
	 */
	public void setPushReg(String regKey){
		Util.saveSharedPreferencesString(this, "token_id",regKey);//로컬에 키생성
		loginCheck();
	}
	
	public void setPushUnReg(){
		
	}
	
	/**
	 * Takes a SHA digest of each signing certificate and logs it Base64-encoded; any failure is
	 * only logged. The loading dialog it shows needs a later CDialog.hideLoading.
	 */
	private void getAppKeyHash(){
		CDialog.showLoading(this);
		try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                // Flag 0 is Base64.DEFAULT, whose output ends with a line break.
                String keyHash = new String(Base64.encode(md.digest(), 0));
                MLog.d("Hash key", "Hash key"+ keyHash);
            }
        } catch (Exception e) {
            MLog.d("Hash key", "name not found" + e.toString());
        }
	}
	
	private void gpsSetting(){
		// GPS 리스너 정보
		loc = (LocationManager)getSystemService(LOCATION_SERVICE);
		
		Criteria ct=new Criteria();
		ct.setAccuracy(Criteria.ACCURACY_COARSE);
		ct.setPowerRequirement(Criteria.POWER_LOW);
		ct.setAltitudeRequired(false);
		ct.setBearingRequired(false); 
		ct.setSpeedRequired(false);
		ct.setCostAllowed(true);
		// Passing true limits the choice to providers that are currently enabled.
		String provider = loc.getBestProvider(ct, true); // 사용 가능한 최적의 위치제공자
		
		// Uses only the cached last fix and requests no updates, so a device without a cached fix
		// gets the toast and keeps lat and lng at 0.0.
		Location location = loc.getLastKnownLocation(provider);
		
		if(location!=null){//계산시  Double 객체 적용(null 체크)
			lat = location.getLatitude(); // 위도
			lng = location.getLongitude(); // 경도
			
			// Stored as Double.toString text for other screens; for example, 37.5 is saved as
			// "37.5".
			Util.saveSharedPreferencesString(this, "my_lat", lat.toString());
			Util.saveSharedPreferencesString(this, "my_lng", lng.toString());
			
			MLog.e("test","get lat--> "+lat);
			MLog.e("test","get lng--> "+lng);
			
		}else{
			Util.toast(this, "GPS가 원활하지 않습니다.", Toast.LENGTH_LONG);
		}
	}
	
	/**
	 * Binds views and listeners. It is called from loginCheck and from the update prompt, and a
	 * second call just finds the same views and replaces their listeners.
	 */
	private void init(){
		btnTopBack = (Button)findViewById(R.id.btn_top_back);
		btnTopBack.setVisibility(View.GONE);
		btnTopMore = (Button)findViewById(R.id.btn_top_more);
		txtMsgCnt = (TextView)findViewById(R.id.txt_message_cnt);
		
		btnLoc = (FrameLayout)findViewById(R.id.btn_login_loc);
		txtLoc = (TextView)findViewById(R.id.txt_login_loc);
		btnJoin=(Button)findViewById(R.id.btn_join);
		
		btnTopMore.setOnClickListener(this);
		btnLoc.setOnClickListener(this);
		btnJoin.setOnClickListener(this);
		
		
		for(int i=0;i<btnTop2.length;i++){
			// j is a final copy of i, so each anonymous listener keeps its own tab index.
			final int j=i;
			// Tab view ids are found by arithmetic: tab i uses the first id plus 2*i, so tab 3 is
			// the first id plus 6. This relies on the generated ids for the tabs and frames being
			// spaced two apart.
			fbtnTop2[i] = (FrameLayout)findViewById(R.id.f_btn_top2_01+(i*2));
			btnTop2[i] = (Button)findViewById(R.id.btn_top2_01+(i*2));
			btnTop2[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only the tapped tab is marked selected before its page opens.
					for(int k=0;k<btnTop2.length;k++){// 주제탭 포커스신호
						if(k == j) btnTop2[k].setSelected(true);
						else	btnTop2[k].setSelected(false);
					}
					pageSetting(j);
				}
			});
			// The frame around each tab reacts exactly like the button, so a tap on either opens
			// the same page.
			fbtnTop2[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					for(int k=0;k<btnTop2.length;k++){// 주제탭 포커스신호
						if(k == j) btnTop2[k].setSelected(true);
						else	btnTop2[k].setSelected(false);
					}
					pageSetting(j);
				}
			});
		}	
	}
	
	/**
	 * Pages 1 to 4 open their screen and finish this activity; page 0 first requires a region and
	 * saves it as se_loc for Chat. Values outside 0 to 4 do nothing.
	 */
	private void pageSetting(int page){
		if(page == 0){ //인터넷 뛰기
			if(strLoc.isEmpty()){
				Util.toast(this, "지역을 선택해주세요.", Toast.LENGTH_LONG);
			}else{
				Util.saveSharedPreferencesString(getApplication(),"se_loc", strLoc);// 선택지역을 저장
				Intent in = new Intent(this, Chat.class);
				startActivity(in);
				finish();
			}
		}else if(page == 1){ // 빨래하기
			Intent in = new Intent(this,Around.class);
			startActivity(in);
			finish();
		}else if(page == 2){ // 놀이터
			Intent in = new Intent(getApplication(), Talk.class);
			startActivity(in);
			finish();
		}else if(page == 3){ // 쪽지하기
			Intent in = new Intent(getApplication(),Msg.class);
			startActivity(in);
			finish();
		}else if(page == 4){ // 쓴소리 하기
			Intent in = new Intent(getApplication(),Recommend.class);
			startActivity(in);
			finish();
		}
	}
	
	private boolean chkGpsService() {
		String gs = android.provider.Settings.Secure.getString(getContentResolver(), 
			android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		
		boolean result = true;
		
		// matches needs the whole string to match, so the .* on both sides turns it into a
		// contains test; for example, "network,gps" passes both checks.
		if(gs.matches(".*gps.*") && gs.matches(".*network.*")){// GPS와 네트워크 위치제공자 모두 활성화 상태라면, 
			
		}else{// GPS가 꺼져있다면,
			result = false;
			AlertDialog.Builder gsDialog = new AlertDialog.Builder(this);
			gsDialog.setTitle("위치 서비스 설정");
			gsDialog.setMessage("무선 네트워크 사용, GPS 위성 사용을 모두 체크하셔야 정확한 위치 서비스가 가능합니다.\n위치 서비스 기능을 설정하시겠습니까?");
			gsDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);// GPS설정 화면으로 이동
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					startActivity(intent);
				}
			}).setNegativeButton("NO", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					return;
				}
			}).create().show();
		}
		return result;
	}
	
	/**
	 * Sends the stored member idx and current position as query parameters, for example
	 * IDX=5&LAT=37.5&LNG=127.0, and closes the screen if the server answers result "false".
	 */
	private void setHttpRequestList(){
		CDialog.showLoading(this);
		StringBuffer url = new StringBuffer();
		String idx = Util.loadSharedPreferences(this, "idx");
		
		url.append("IDX").append("=").append(idx).append("&");
		url.append("LAT").append("=").append(lat).append("&");//위도
		url.append("LNG").append("=").append(lng);//경도
		
		String urlHttp = "http://203.0.113.10/mobile/set_member_loc_update.php?" + url.toString();
		MLog.d("test", "get url::" + urlHttp);

		new HttpRequest(urlHttp, "list",new HttpRequest.HttpRequestListener() {

			@Override
			public void httpRequestError() {
				CDialog.hideLoading();
				Util.showDialog(Main.this, "알림","인터넷 환경이 불안정 합니다. 다시 시도해 주십시오.",null);
				
			}

			@Override
			public void getRequestData(ArrayList<Dictionary> dicArray, boolean isError) {
				// A null or empty reply only hides the loading dialog.
				if (dicArray != null && dicArray.size() > 0) {
					Dictionary dic = dicArray.get(0);
					String result = dic.getString("result");
					
					if("false".equals(result)){
						Util.toast(getApplication(), "차단되어 이용하실 수 없습니다.", Toast.LENGTH_LONG);
						finish();
					}
				}

				CDialog.hideLoading();
			}
		});
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_login_loc:
			// Request code 111 is also sent as the type extra; onActivityResult reads the chosen
			// region from the "item" extra for this code.
			Intent in = new Intent(this, PopupListDialog.class);
			in.putExtra("type", 111);
    		startActivityForResult(in, 111);
			break;
		case R.id.btn_join:
			if(strLoc.isEmpty()){// 지역선택 필수
				Util.toast(this, "지역을 선택해주세요.", Toast.LENGTH_LONG);
			}else{
				Util.saveSharedPreferencesString(getApplication(),"se_loc", strLoc);// 선택지역을 저장
				Intent ina = new Intent(this, Chat.class);
				startActivity(ina);
				finish();
			}
			break;
		case R.id.btn_top_more:
			Intent inm = new Intent(getApplication(), Setting.class);
			startActivity(inm);
			finish();
			break;
		default: 
			break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Only RESULT_OK is read, so a cancelled popup leaves strLoc and txtLoc unchanged.
    	if(resultCode == Activity.RESULT_OK)
    		switch (requestCode) {
    		case 111:
    			if(data != null){
    				txtLoc.setText(data.getStringExtra("item"));// 로그인 화면에 지역값 설정
    				strLoc = data.getStringExtra("item");// 지역값
    			}
    			break;
    		default: 	break;
        }
	}
	
	@Override
	public void onBackPressed() {
		// Two presses within 2000 ms exit. A first press at t=10000 sets backT and shows the
		// toast; a second press at t=11500 is not past 12000, so logout is sent and the activity
		// finishes.
		if(System.currentTimeMillis() > backT +2000){
    		backT = System.currentTimeMillis();
    		Toast.makeText(getApplicationContext(), "'뒤로'버튼을 한번 더 누르시면 종료됩니다.", Toast.LENGTH_SHORT).show();
		}else if(System.currentTimeMillis() <= backT +2000){
			// The logout request starts before finish, and its response is ignored.
			setHttpLogoutRequest();
	    	finish();
		}
	}
	
	/**
	 * Reports LOGIN=0 for the stored idx; only a request failure produces anything the user sees.
	 */
	private void setHttpLogoutRequest() {
		StringBuffer url = new StringBuffer();
		String stridx = Util.loadSharedPreferences(this, "idx");// IDX
		url.append("IDX").append("=").append(stridx).append("&");
		url.append("LOGIN").append("=").append(0);
		
		String urlHttp = "http://203.0.113.10/mobile/set_login.php?" + url.toString();
		MLog.d("test", "get url::" + urlHttp);

		new HttpRequest(urlHttp, "list",new HttpRequest.HttpRequestListener() {

			@Override
			public void httpRequestError() {
				Util.showDialog(Main.this, "알림","인터넷 환경이 불안정 합니다. 다시 시도해 주십시오.",null);
				
			}

			@Override
			public void getRequestData(ArrayList<Dictionary> dicArray, boolean isError) {}
		});
	}
}
