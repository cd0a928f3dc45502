/*
 * Shows the message thread between the logged-in member and one other member, and lets the member
 * send, page back through and delete it. onCreate reads the partner's data from the intent and the
 * member's own idx from shared preferences, registers three broadcast receivers and builds the
 * views, then asks the server for the group idx. The log is fetched only once that idx arrives, so
 * strMgIdx must be set before any later request uses it. Every log response refills mDic, which
 * the list adapter shares, and listSetting either rebuilds the adapter or keeps the scroll
 * position after older messages are loaded. Request failures end the screen through
 * httpRequestErrorMsg.
 */
package com.welrilia.ssumtalk12;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welrilia.common.Dictionary;
import com.welrilia.common.Global;
import com.welrilia.common.HttpRequest;
import com.welrilia.common.MLog;
import com.welrilia.common.Util;
import com.welrilia.widget.CDialog;
import com.welrilia.widget.ListAdapter_Message;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * 쪽지 상세보기
 */
public class MsgDetail extends Activity implements View.OnClickListener{

	Button btnTopBack;
	Button btnTopMore;
	TextView txtTopTitle;
	Button btnMsgDel;
	ListView mList;
	Button btnMessageAdd;		//쪽지 보내기
	Button btnPhotoAdd;		//사진 선택
	EditText editDesc;			//쪽지 내용
	TextView txtUsercomment;		//상대방 정보
	TextView txtMycomment;		//내 정보
	TextView txtSubject;
	 
	String age;
	String usersex;
	String nick;
	String strPhotoName;
	String fileName;
	
	/**
	 * Set in onScroll and read in onScrollStateChanged; despite the name, it is true when row 0
	 * (the top of the list) is visible in a non-empty list.
	 */
	boolean lastItemVisibleFlag;								//리스트 맨 위 항목이 보이는지 여부
	
	ListAdapter_Message mAdapter;
	
	String strWhoIdx;
	String strMmIdx;
	String strMgIdx; 										//쪽지그룹idx 
	
	/**
	 * The adapter built in listSetting holds this same list, so responses clear and refill it in
	 * place rather than replacing it, and notifyDataSetChanged then shows the new rows.
	 */
	ArrayList<Dictionary> mDic = new ArrayList<Dictionary>();
	
	/**
	 * Number of messages requested as PAGE; each idle scroll at the top adds 10 (10, 20, 30…), and
	 * the send-check and send responses reset it to 10.
	 */
	int pageIndex = 10;
	int visibleItem = 0;
	String sex = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Global.actList.add(this);	// 강제 로그아웃때 닫는다
		setContentView(R.layout.activity_message_detail);

		Intent get = getIntent();
		

		// getExtras() returns null when the launching intent has no extras, so this screen must be
		// started with IDX, AGE, SEX and NICK supplied.
		strWhoIdx = get.getExtras().getString("IDX");
		age = get.getExtras().getString("AGE");
		usersex = get.getExtras().getString("SEX");
		nick = get.getExtras().getString("NICK");
		
		MLog.e("test", "get nick--> " + nick);
		
		strMmIdx = Util.loadSharedPreferences(MsgDetail.this, "idx");
		MLog.d("test", "get WhoIdx.." + strWhoIdx + " // strMmIdx.." + strMmIdx);

		//쪽지내용에 대한 broadcast 수신기 추가
		registerChatReceiver();
		registerReadStateReceiver();
		registerReadUpdateReceiver();
		
		// viewSetting must run before init, which uses btnTopBack; it also reads nick, age and
		// usersex, so it must run after the extras are read above.
		viewSetting();
		init();
		
		//쪽지그룹idx가 있다면, 세팅해주고 쪽지모두 가져오기.
		//없다면, 세팅 먼저 한 후, 이후 세팅 가져오기
		xmlOrSetChatGroupRequest();		
	}
	
	//쪽지그룹만들기 또는 기존 쪽지그룹 가져오기.
	private void xmlOrSetChatGroupRequest(){

		// Sends both member idxs; the server's first row carries the group idx for this pair.
		StringBuffer buffer = new StringBuffer();
		buffer.append("WHOIDX").append("=").append(strWhoIdx).append("&");
		buffer.append("MMIDX").append("=").append(strMmIdx).append("&");
		
		String url = "http://203.0.113.10/mobile/set_msggroup_add.php?" + buffer.toString();
		Log.e("devlog", getClass() + "Url->" + url);
		new HttpRequest(url, "list", new HttpRequest.HttpRequestListener() {

			@Override
			public void httpRequestError() {
				httpRequestErrorMsg();
			}

			@Override
			public void getRequestData(ArrayList<Dictionary> dicArray,
					boolean isError) {
				// Only the first row's mgIdx is used; the log is loaded only after it is stored,
				// and a null or empty response closes the screen.
				if ((dicArray != null) && (dicArray.size() > 0)){
					strMgIdx = dicArray.get(0).getString("mgIdx");
					xmlChatInfoRequest(false);
				}
				else{
					Util.toast(MsgDetail.this, "대화방 개설에 실패하였습니다. 관리자에게 문의해 주세요.", Toast.LENGTH_LONG);
					finish();
				}
			}
		});
		
	}
	
	/**
	 * FLAG_REFRESH_STATE true means older messages were requested by scrolling to the top, so the
	 * current adapter is kept; false rebuilds it and jumps to the newest row.
	 */
	private void xmlChatInfoRequest(final boolean FLAG_REFRESH_STATE){
		
		StringBuffer buffer = new StringBuffer();
		buffer.append("WHOIDX").append("=").append(strWhoIdx).append("&");
		buffer.append("MMIDX").append("=").append(strMmIdx).append("&");
		buffer.append("MGIDX").append("=").append(strMgIdx).append("&");
		buffer.append("PAGE").append("=").append(pageIndex).append("&");
		
		String url = "http://203.0.113.10/mobile/xml_msg_log.php?" + buffer.toString();
		Log.e("devlog", getClass() + "Url->" + url);
		
		MLog.e("test", "1");
		
		new HttpRequest(url, "list" , new HttpRequest.HttpRequestListener() {
			
			@Override
			public void httpRequestError() {
				httpRequestErrorMsg();
			}

			@Override
			public void getRequestData(ArrayList<Dictionary> dicArray,
					boolean isError) {
				
				// The old size is read before clearing so the number of added rows can be passed
				// on. Example: 10 rows are shown, PAGE=20 returns 20, so setSelection(10) puts the
				// previous top row back at the top.
				int originalSize = mDic.size();
				mDic.clear();
				
				if ((dicArray != null) && (dicArray.size() > 0)){
					MLog.d("test", "get dicArraySize.." + dicArray.size());
					// Walks the response backwards, so the row the server sends first ends up last
					// in mDic and at the bottom of the list.
					for (int i = dicArray.size(); i > 0; i--){
						Dictionary dic = dicArray.get(i-1);
						mDic.add(dic);
					}
				}
				
				// A null response counts as 0 rows; the difference can then be zero or negative.
				int newSize = (dicArray != null) ? dicArray.size() : 0;
				listSetting(FLAG_REFRESH_STATE , newSize - originalSize);
				
			}
			
		});
		
	}
	
	/**
	 * Sends the typed text to a check endpoint first; a "true" result only shows a toast, any
	 * other result sends the message as type 0, and a null or empty response sends nothing.
	 */
	private void setChatCheck(){
		StringBuffer buffer = new StringBuffer();

		buffer.append("CONT").append("=").append(Util.enCoderUTF(editDesc.getText().toString())).append("&");

		String url = "http://203.0.113.10/mobile/set_block_check.php?" + buffer.toString();
		Log.e("devlog", getClass() + "Url->" + url);
		new HttpRequest(url, "list", new HttpRequest.HttpRequestListener() {

			@Override
			public void httpRequestError() {
				httpRequestErrorMsg();
			}

			@Override
			public void getRequestData(ArrayList<Dictionary> dicArray, boolean isError) {
				pageIndex=10;
				if ((dicArray != null) && (dicArray.size() > 0)) {
						
					MLog.e("test", "test-->" + dicArray.get(0).getString("result"));
					
					if ("true".equals(dicArray.get(0).getString("result"))) {
						Util.toast(getApplication(), "금칙어가 포함되어있습니다", Toast.LENGTH_LONG);
					} else {
						setChatAddRequest(0);
					}
				}
			}

		});
	}
	
	//쪽지내용 추가하기
	private void setChatAddRequest(int chatType){
		
		// The text is read from editDesc again here; this request names the member idx IDX and the
		// group idx CGIDX, unlike the other requests.
		StringBuffer buffer = new StringBuffer();
		buffer.append("WHOIDX").append("=").append(strWhoIdx).append("&");
		buffer.append("IDX").append("=").append(strMmIdx).append("&");
		buffer.append("CGIDX").append("=").append(strMgIdx).append("&");
		buffer.append("CHATTYPE").append("=").append("" + chatType).append("&");
		buffer.append("CONT").append("=").append(Util.enCoderUTF(editDesc.getText().toString())).append("&");
				
		String url = "http://203.0.113.10/mobile/set_msg_add.php?" + buffer.toString();
		Log.e("devlog", getClass() + "Url->" + url);
		new HttpRequest(url, "list", new HttpRequest.HttpRequestListener() {
			
			@Override
			public void httpRequestError() {
				httpRequestErrorMsg();
			}
			
			@Override
			public void getRequestData(ArrayList<Dictionary> dicArray,
					boolean isError) {
				pageIndex=10;
				if ((dicArray != null ) && (dicArray.size() > 0 )){
					//성공하면, 해당 페이지 다시 로딩.
					editDesc.setText(null);
					MLog.e("test", "test-->" + dicArray.get(0).getString("result"));
					xmlChatInfoRequest(false);
				}
			}
		});
		
	}
	
	//리스트 업데이트
	private void listSetting(boolean FLAG_REFRESH_STATE, int dicArraySize){
		// The true branch needs the mAdapter created by an earlier false call; the first load
		// after the group lookup passes false.
		if (FLAG_REFRESH_STATE){
			//이전 내용을 불러왔다면, notifyDataSetChanged후 새로 추가된 개수 위치로 보내기.										
			MLog.d("test", "mAdapter..dataNoti, get LastItem Position.." + dicArraySize);		
			mAdapter.notifyDataSetChanged();
			// Here dicArraySize is the count of newly prepended rows, so selecting that index
			// keeps the view on the row that was at the top before.
			mList.setSelection(dicArraySize);
		}
		else{
			//처음 불러오는 것이면, setAdapter후 LastItem Position으로 보내기
			MLog.d("test", "mAdapter..setAdapter");
			mAdapter = new ListAdapter_Message(this, R.layout.row_message_detail, mDic);
			mList.setAdapter(mAdapter);
			mList.setSelection(mAdapter.getCount()-1);
		}
		
	}
	
	//쪽지내용 읽음 설정하기
	private void setChatReadOkRequest(){
		
		// The response is ignored; only a transport error has an effect, and that closes the
		// screen.
		StringBuffer buffer = new StringBuffer();
		buffer.append("WHOIDX").append("=").append(strWhoIdx).append("&");
		buffer.append("MGIDX").append("=").append(strMgIdx).append("&");
		
		String url = "http://203.0.113.10/mobile/set_msg_readstate_modify.php?" + buffer.toString();
		Log.e("devlog", getClass() + "Url->" + url);
		new HttpRequest(url, "list", new HttpRequest.HttpRequestListener() {
			
			@Override
			public void httpRequestError() {
				httpRequestErrorMsg();
			}
			
			@Override
			public void getRequestData(ArrayList<Dictionary> dicArray,
					boolean isError) {
			}
		});
	}
	
	//쪽지받기 채널 등록
	private BroadcastReceiver chatReceiver = new BroadcastReceiver(){
		
		
		@Override
		public void onReceive(Context context, Intent intent) {
			MLog.e("test", "1");
			
			String strCgIdx = intent.getExtras().getString("CGIDX");			//쪽지그룹idx가져오기
			
			// Refreshes only for broadcasts about this group; while strMgIdx is still null, equals
			// never matches, but a broadcast without CGIDX makes strCgIdx null and equals throws.
			if (strCgIdx.equals(strMgIdx)){
				xmlChatInfoRequest(false);
			}
		}
	};
	
	private void registerChatReceiver(){
		// Each receiver registered here is removed again in onDestroy, so register and unregister
		// must stay paired.
		IntentFilter filter = new IntentFilter("com.welrilia.ssumtalk.msg_send");
		Util.registerAppReceiver(this, chatReceiver, filter);
	}
	
	private void unRegisterChatReceiver(){
		unregisterReceiver(chatReceiver);
	}
	
	//쪽지 읽음 채널 등록
	private BroadcastReceiver readStateReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			MLog.e("test", "2");
			
			// This broadcast carries the group idx under MGIDX, while the message broadcast uses
			// CGIDX.
			String strCgIdx = intent.getExtras().getString("MGIDX");			//쪽지그룹idx가져오기
			
			MLog.d("test", "Started readStateReciever, get cgIdx.." + strCgIdx);
			
			if (strCgIdx.equals(strMgIdx)){
				MLog.d("test", "targetChatReaded..");
				setChatReadOkRequest();
			}
		}
	};
	
	private void registerReadStateReceiver(){
		IntentFilter filter = new IntentFilter("com.welrilia.ssumtalk.msg_read");
		Util.registerAppReceiver(this, readStateReceiver, filter);
	}
	
	private void unRegisterReadStateReceiver(){
		unregisterReceiver(readStateReceiver);
	}
	
	//쪽지 읽음 업데이트 채널 등록
	private BroadcastReceiver readUpdateReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			MLog.e("test", "3");
			
			String strCgIdx = intent.getExtras().getString("MGIDX");			//쪽지그룹idx가져오기
			
			if (strCgIdx.equals(strMgIdx)){
				MLog.d("test", "targetChatReaded..");		
				
				//지금 대화창에서 수신하는 글이라면, 읽음처리
				StringBuffer buffer = new StringBuffer();
				buffer.append("WHOIDX").append("=").append(strWhoIdx).append("&");
				buffer.append("MMIDX").append("=").append(strMmIdx).append("&");
				buffer.append("MGIDX").append("=").append(strMgIdx).append("&");

				String url = "http://203.0.113.10/mobile/xml_msg_log_read_update.php?" + buffer.toString();
				Log.e("devlog", getClass() + "Url->" + url);
				new HttpRequest(url, "list" , new HttpRequest.HttpRequestListener() {
					
					@Override
					public void httpRequestError() {
						httpRequestErrorMsg();
					}

					@Override
					public void getRequestData(ArrayList<Dictionary> dicArray,
							boolean isError) {
						mDic.clear();
						if ((dicArray != null) && (dicArray.size() > 0)){
							for (int i = dicArray.size(); i > 0; i--){
								Dictionary dic = dicArray.get(i-1);
								mDic.add(dic);
							}
						}
						
						listSetting(false, 0);
					}
			
				});
			}
		}
	};
	
	private void registerReadUpdateReceiver(){
		IntentFilter filter = new IntentFilter("com.welrilia.ssumtalk.msg_read_update");
		Util.registerAppReceiver(this, readUpdateReceiver, filter);
	}
	
	private void unRegisterReadUpdateReceiver(){
		unregisterReceiver(readUpdateReceiver);
	}
	
	private void init(){
		
		btnTopBack.setVisibility(View.VISIBLE);
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_top_back:
			finish();
			break;
		case R.id.btn_top_del:
			setHttpDelRequestList();
			break;
			
		case R.id.btn_message_send:
			// Only an empty field is refused; text made only of spaces still goes to the check
			// request.
			if (editDesc.getText().toString().length() == 0){
				Util.toast(this, "내용을 입력해주세요.", Toast.LENGTH_LONG);
				break;
			}
			setChatCheck();							
			break;
		}
		
	};
	
	/**
	 * The loading dialog is hidden on both outcomes; any server response closes the screen, with a
	 * toast only when rows come back, while a transport error shows a dialog and keeps the screen
	 * open.
	 */
	private void setHttpDelRequestList(){	
		CDialog.showLoading(MsgDetail.this);
			
		StringBuffer buffer = new StringBuffer();		
		buffer.append("MGIDX").append("=").append(strMgIdx).append("&");
				
		String url = "http://203.0.113.10/mobile/set_msg_detail_del.php?" + buffer.toString();
		MLog.d("test", "get url::" + url);
		new HttpRequest(url, "list" , new HttpRequest.HttpRequestListener() {
			
			@Override
				public void httpRequestError() {
				CDialog.hideLoading();
					Util.showDialog(MsgDetail.this, "알림", "인터넷 환경이 불안정 합니다. 다시 시도해 주십시오.", null);
				}

				@Override
				public void getRequestData(ArrayList<Dictionary> dicArray,
						boolean isError) {
					CDialog.hideLoading();
					if ((dicArray != null) && (dicArray.size() > 0)){
						Util.toast(getApplication(), "삭제 되었습니다.", Toast.LENGTH_LONG);
					}
					finish();
				}
				
		});
	}
	
	private void viewSetting(){
				
		
		btnTopBack = (Button) findViewById(R.id.btn_top_back);
		btnTopBack.setVisibility(View.VISIBLE);
		btnTopBack.setOnClickListener(this);
		btnTopMore = (Button) findViewById(R.id.btn_top_more);
		btnTopMore.setVisibility(View.GONE);
		
		
		btnMsgDel = (Button) findViewById(R.id.btn_top_del);
		btnMsgDel.setOnClickListener(this);
		mList = (ListView) findViewById(R.id.message_detail_list);
		mList.setDivider(null);
		
		
		btnMessageAdd = (Button) findViewById(R.id.btn_message_send);
		btnMessageAdd.setOnClickListener(this);
		editDesc = (EditText) findViewById(R.id.ed_message_content);
		
		
		txtUsercomment = (TextView) findViewById(R.id.txt_message_comment1);
		txtMycomment = (TextView) findViewById(R.id.txt_message_comment2); 
		txtSubject = (TextView) findViewById(R.id.txt_message_comment3);
		
		// "1" maps to one label; any other value, including null, maps to the other.
		if ("1".equals(Util.loadSharedPreferences(getApplication(), "sex") )){
			sex = "남";
		}
		else {
			sex = "여";
		}
		if ("1".equals(usersex)){
			usersex = "남";
		}
		else{
			usersex = "여";
		}
		// usersex was replaced with its label above, so the partner's text uses the label, not the
		// raw extra.
		txtUsercomment.setText(""+nick+" | "+usersex+", "+age+"");
		txtMycomment.setText(""+Util.loadSharedPreferences(getApplication(), "nick")+" | "+sex+", "+Util.loadSharedPreferences(getApplication(), "age")+"");

		txtSubject.setText( Util.loadSharedPreferences(getApplication(), "subject"));
		

		//리스트의 스크롤 관련 핸들러
		mList.requestFocusFromTouch();
		mList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
				MLog.d("test", "get firstVisibleItem.." + firstVisibleItem + " // get visibleItemCount.." + visibleItemCount + " // get totalItemCount.." + totalItemCount);
				// Recomputed on every scroll callback, so it reflects only the latest position.
				lastItemVisibleFlag = ((totalItemCount > 0) && (firstVisibleItem == 0));			
				
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				//맨 위에서 스크롤이 멈추면 이전 쪽지 더 불러오기
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {	
					// Each stop at the top asks for 10 more messages and reloads with the refresh
					// flag, so the adapter is kept and the position restored.
					if (lastItemVisibleFlag) {
						pageIndex+=10;
						xmlChatInfoRequest(true);
					}
				}
				
			}
		});
		

	}
		
	
	@Override
	protected void onResume() {
		super.onResume();
		// Passing 0 for both animations removes the transition when this screen returns to the
		// front.
		overridePendingTransition(0, 0);
	}
	
	/**
	 * Writes the bitmap as a JPEG at quality 100 to the given path; any exception is only printed,
	 * and the caller gets no result.
	 */
	private void storeCropImage(Bitmap bitmap, String filePath) {		
		
		File copyFile = new File(filePath);		
		
		
		BufferedOutputStream out = null;
		
		try {
			copyFile.createNewFile();
			out = new BufferedOutputStream(new FileOutputStream(copyFile));
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			
			out.flush();
			out.close();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private Uri createSaveCropFile() {
		// The current time in milliseconds makes the name; fileName keeps only the latest name
		// created.
		fileName = "jobworld" + String.valueOf(System.currentTimeMillis()) + ".jpg";
		Uri uri;
		uri = Uri.fromFile(new File("/sdcard/jobworld/", fileName));		
			
		return uri;
	}
	
	/**
	 * A null uri falls back to the whole external image store; rows are sorted by modification
	 * date, newest first, so the first row is the most recently changed image. Returns null when
	 * the query yields no cursor or no rows.
	 */
	private File getImageFile(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		if (uri == null) {
			uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		}
		Cursor mCursor = getContentResolver().query(uri, projection, null, null,
				MediaStore.Images.Media.DATE_MODIFIED + " desc");
		if (mCursor == null || mCursor.getCount() < 1) {
			return null; // no cursor or no record
		}
		int column_index = mCursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		mCursor.moveToFirst();

		String path = mCursor.getString(column_index);

		if (mCursor != null) {
			mCursor.close();
			mCursor = null;
		}

		return new File(path);

	}
	
	/**
	 * Returns true only when the whole copy finished; an IOException on opening, copying or
	 * closing gives false, and the input is closed in every case once opened.
	 */
	public static boolean copyFile(File srcFile, File destFile) 
	{
		boolean result = false;
	    try {
	        InputStream in = new FileInputStream(srcFile);
	        try {
	            result = copyToFile(in, destFile);
	        } finally {
	            in.close();
	        }
	    } catch (IOException e) {
	        result = false;
	    }
	    return result;
	}
	
	private static boolean copyToFile(InputStream inputStream, File destFile)
	{ 
	    boolean result = false;
		try 
	    {
	        OutputStream out = new FileOutputStream(destFile);
	        
	        try {
	            try {
	                byte[] buffer = new byte[4096];
	                int bytesRead;
	                // read returns -1 at the end of the stream, so a read of 0 bytes keeps the
	                // loop going.
	                while ((bytesRead = inputStream.read(buffer)) >= 0)
	                {
	                    out.write(buffer, 0, bytesRead);
	                }
	            } finally {
	                out.close();
	            }
	            result = true;
	        } catch (IOException e) {
	            result= false;
	        }
	    } catch (IOException e) {
	        result = false;
	    }    
	    return result;
	}
	
	/**
	 * isFinishing stops a second toast and finish when several requests fail for a screen that is
	 * already closing.
	 */
	private void httpRequestErrorMsg(){
		if (!isFinishing()){

			Util.toast(getApplicationContext(), "인터넷 환경이 불안정 합니다, 다시 시도해 주십시오.", Toast.LENGTH_LONG);
			
			finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		//채팅 받기 채널 해제
		unRegisterChatReceiver();
		unRegisterReadStateReceiver();
		unRegisterReadUpdateReceiver();
 
	}
}
