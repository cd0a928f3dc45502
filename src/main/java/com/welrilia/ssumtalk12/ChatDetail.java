/*
 * Shows a one-to-one chat room: on creation it asks the server for the room index of this member
 * pair, then loads the latest messages into a list that grows upward as the user scrolls to its
 * top. Every server call builds its query string by hand and passes the parsed rows to a callback
 * that either rebuilds the list adapter or notifies it in place. mChatDic is the one message list
 * shared by the adapter, the loads and the broadcast receivers. strCgIdx must be set by the room
 * request before any message load, send or receiver match can work. Three receivers are registered
 * in onCreate and removed in onDestroy, and each reacts only when a broadcast's CGIDX equals the
 * open room.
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
import com.welrilia.widget.ListAdapter_Chat;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class ChatDetail extends Activity implements View.OnClickListener {
	ListView mList;
	ListAdapter_Chat mAdapter;
	
	/**
	 * Filled in the reverse of the server's row order and given to the adapter as is, so it is
	 * cleared and refilled in place rather than replaced; the adapter keeps reading this same
	 * list.
	 */
	ArrayList<Dictionary> mChatDic = new ArrayList<Dictionary>();
	String strPhotoName;
	String fileName;
	/**
	 * Set by onScroll when row 0 is the first visible row of a non-empty list, and read when
	 * scrolling stops to decide whether to load more messages.
	 */
	boolean lastItemVisibleFlag;
	
	/**
	 * Sent as PAGE with each log request. It starts at 10 and grows by 10 each time the user stops
	 * at the top (10, 20, 30...). It goes back to 10 after each word check or sent message.
	 */
	int pageIndex = 10;
	int visibleItem = 0;
	
	Button btnTopBack, btnTopMore, btnChatAdd;

	
	TextView txtTopTitle, txtUsercomment, txtMycomment, txtSubject;
	
	EditText editDesc;
	
	String strMmIdx; // 자신의 IDX
	
	String strWhoIdx; // 상대방의 IDX
	String strCgIdx; // 채팅 IDX
	String age;
	String usersex;
	String nick;
	
	String sex = "";
	/**
	 * 0 while the room is open. onBackPressed sets it to 1, which makes setChatAddRequest send a
	 * fixed departure text instead of the typed one; it is also sent as OUT with any later log
	 * request.
	 */
	int out = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Global.actList.add(this);	// 강제 로그아웃때 닫는다
		setContentView(R.layout.activity_chat_detail);
		
		// The extras are read before viewSetting because it builds the header from usersex, nick
		// and age.
		Intent get = getIntent();
		strWhoIdx = get.getExtras().getString("IDX");
		age = get.getExtras().getString("AGE");
		usersex = get.getExtras().getString("SEX");
		nick = get.getExtras().getString("NICK");
		strMmIdx = Util.loadSharedPreferences(this, "idx");
		
		
		MLog.d("test", "get WhoIdx.." + strWhoIdx + " // strMmIdx.." + strMmIdx);
		
		// Receivers are registered before strCgIdx exists. Until the room request answers,
		// strCgIdx is null, no broadcast CGIDX can equal it, and every broadcast is ignored.
		registerChatReceiver();
		registerReadStateReceiver();
		registerReadUpdateReceiver();

		// viewSetting must run before init, which uses the btnTopBack found there.
		viewSetting();
		init();
		
		xmlOrSetChatGroupRequest();
	}

	/**
	 * The first returned row's cgIdx becomes strCgIdx and triggers the first load of the latest
	 * messages, while an empty reply shows a toast and closes the screen.
	 */
	private void xmlOrSetChatGroupRequest(){
		StringBuffer sb = new StringBuffer();
		sb.append("WHOIDX").append("=").append(strWhoIdx).append("&");
		sb.append("MMIDX").append("=").append(strMmIdx).append("&");
		
		String url = "http://203.0.113.10/mobile/set_chatgroup_add.php?" + sb.toString();
		
		Log.e("dydgnl", getClass()+ "Url->" +url);
		new HttpRequest(url, "list", new HttpRequest.HttpRequestListener(){
				public void getRequestData(ArrayList<Dictionary> dicArray,boolean isError){
					if(dicArray != null && dicArray.size()>0){
							strCgIdx = dicArray.get(0).getString("cgIdx");
							xmlChatInfoRequest(false);
					}else{
						Util.toast(ChatDetail.this, "대화방 개설에 실패하였습니다. 관리자에게 문의해 주세요.", Toast.LENGTH_LONG);
						finish();
					}
				}
				
				public void httpRequestError(){
					httpRequestErrorMsg();
				}
		});
	}
	
	/**
	 * Replaces mChatDic with up to pageIndex messages, reversing the server's row order so the
	 * last row returned comes first. It passes the growth in row count to listSetting. With 10
	 * rows shown and 20 returned, the offset is 20 - 10 = 10, so the row that was at index 0 is
	 * now at index 10, and the list is positioned there.
	 */
	private void xmlChatInfoRequest(final boolean FLAG_REFRESH_STATE){
		// FALSE면 최근 채팅내용 불러오기 / TRUE면 페이지 증가 불러오기
		StringBuffer sb = new StringBuffer();
		sb.append("WHOIDX").append("=").append(strWhoIdx).append("&"); 
		sb.append("MMIDX").append("=").append(strMmIdx).append("&");
		sb.append("CGIDX").append("=").append(strCgIdx).append("&");
		sb.append("PAGE").append("=").append(pageIndex).append("&");
		sb.append("OUT").append("=").append(out).append("&");
		
		String url = "http://203.0.113.10/mobile/xml_chat_log.php?" + sb.toString();

		Log.e("dydgnl", getClass()+ "Url->" +url);
		new HttpRequest(url, "list", new HttpRequest.HttpRequestListener(){
				public void getRequestData(ArrayList<Dictionary> dicArray,boolean isError){
					// Taken before clear() so the size difference can still be computed after the
					// refill.
					final int originalSize = mChatDic.size();
					mChatDic.clear();
					
					if(dicArray != null && dicArray.size()>0){
						MLog.d("test", "get dicArraySize.." + dicArray.size());
						for(int i = dicArray.size() ; i > 0 ; i--){
							Dictionary dic = dicArray.get(i-1);
							mChatDic.add(dic);
						}
					}
					
					// A null reply counts as zero rows, so the offset can be negative: 10 rows
					// shown and nothing returned gives -10.
					int newSize = dicArray != null ? dicArray.size() : 0;
					listSetting(FLAG_REFRESH_STATE, newSize - originalSize);
				}

				public void httpRequestError(){
					httpRequestErrorMsg();
				}
		});
	}
	
	/**
	 * Sends the typed text to the server's word check before posting it. A result of "true" shows
	 * a toast and stops. Any other result posts the message through setChatAddRequest, and an
	 * empty reply does nothing.
	 */
	private void setChatCheck(){
		StringBuffer sb = new StringBuffer();
	
		sb.append("CONT").append("=").append(Util.enCoderUTF(editDesc.getText().toString())).append("&");
		
		String url = "http://203.0.113.10/mobile/set_block_check.php?" + sb.toString();
		
		Log.e("dydgnl", getClass()+ "Url->" +url);
		new HttpRequest(url, "list", new HttpRequest.HttpRequestListener(){
				public void getRequestData(ArrayList<Dictionary> dicArray,boolean isError){
					pageIndex = 10;
					if(dicArray != null && dicArray.size()>0){
						MLog.e("test", "test-->" + dicArray.get(0).getString("result"));
						
						if("true".equals(dicArray.get(0).getString("result"))){
							Util.toast(getApplication(), "금칙어가 포함되어있습니다", Toast.LENGTH_LONG);
						}else{
							setChatAddRequest(0);
						}
					}
				}

				public void httpRequestError(){
					httpRequestErrorMsg();
				}
		});
	}
	/**
	 * Posts one message, with chatType sent as CHATTYPE; only 0 is passed by the callers here. On
	 * a non-empty reply it clears the input box and reloads the latest messages with a new
	 * adapter.
	 */
	private void setChatAddRequest(int chatType){
		// chatType 0 : 기본 메시지 발송
		StringBuffer sb = new StringBuffer();
		sb.append("WHOIDX").append("=").append(strWhoIdx).append("&"); 
		sb.append("MMIDX").append("=").append(strMmIdx).append("&");
		sb.append("CGIDX").append("=").append(strCgIdx).append("&");
		sb.append("CHATTYPE").append("=").append(""+chatType).append("&");
		// When leaving, the input box is overwritten so that DESC carries the departure text.
		if(out == 1){
			editDesc.setText("상대방이 대화방을 나갔습니다.");
		}
		sb.append("DESC").append("=").append(Util.enCoderUTF(editDesc.getText().toString())).append("&");
				
		String url = "http://203.0.113.10/mobile/set_chat_add.php?" + sb.toString();
		
		Log.e("dydgnl", getClass()+ "Url->" +url);
		new HttpRequest(url, "list", new HttpRequest.HttpRequestListener(){
				public void getRequestData(ArrayList<Dictionary> dicArray,boolean isError){
					pageIndex = 10;
					if(dicArray != null && dicArray.size()>0){
						editDesc.setText(null);
						
						MLog.e("test", "test-->" + dicArray.get(0).getString("result"));
						xmlChatInfoRequest(false);
					}
				}

				public void httpRequestError(){
					httpRequestErrorMsg();
				}
		});
	}
	 
	
	/**
	 * There are two ways to show mChatDic. A paging load keeps the adapter, notifies it and moves
	 * to the row offset. Any other load builds a new adapter over the same list and jumps to the
	 * last row; with an empty list that selection is -1.
	 */
	private void listSetting(boolean FLAG_REFRESH_STATE, int dicArraySize){
		if(FLAG_REFRESH_STATE){
			MLog.d("test", "mAdapter..dataNoti, get LastItem Position.." + dicArraySize);
			mAdapter.notifyDataSetChanged();
			mList.setSelection(dicArraySize);
		}else{
			MLog.d("test", "mAdapter..setAdapter");
			mAdapter = new ListAdapter_Chat(this, R.layout.row_chat_detail, mChatDic);
			mList.setAdapter(mAdapter);
			mList.setSelection(mAdapter.getCount() - 1);
		}
	}
	
	// 목록 맨 위에서 스크롤이 멈추면 이전 채팅을 더 불러옴
	private AbsListView.OnScrollListener listOnScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			MLog.d("test", "get firstVisibleItem.." + firstVisibleItem + " // get visibleItemCount.." + visibleItemCount + 
					" // get totalItemCount.." + totalItemCount);
			// Row 0 counts as the top only when the list has rows, so an empty list never triggers
			// paging.
			lastItemVisibleFlag = (totalItemCount > 0) && (firstVisibleItem == 0);
		}
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Paging waits until scrolling stops, so one fling to the top sends one request rather
			// than one per scroll event.
			if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && lastItemVisibleFlag){	
				pageIndex += 10;	
				xmlChatInfoRequest(true);
			}
		}
	};
	
	private void setChatReadOkRequest(){
		// 대화방에 있는 동안 수신한 채팅을 곧바로 읽음 처리
		StringBuffer sb = new StringBuffer();
		// Sends only WHOIDX and CGIDX. The reply is ignored, and only a transport error is
		// reported.
		sb.append("WHOIDX").append("=").append(strWhoIdx).append("&");
		sb.append("CGIDX").append("=").append(strCgIdx).append("&");
		
		String url = "http://203.0.113.10/mobile/set_readstate_modify.php?" + sb.toString();
		Log.e("dydgnl", getClass()+ "Url->" +url);
		
		new HttpRequest(url, "list", new HttpRequest.HttpRequestListener(){
				public void getRequestData(ArrayList<Dictionary> dicArray,boolean isError){
				}
				
				public void httpRequestError(){
					httpRequestErrorMsg();
				}
		});
	}
	
	/**
	 * Reloads the latest messages when a chat_send broadcast names the open room.
	 */
	private BroadcastReceiver chatReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String strCgIdx_ = intent.getExtras().getString("CGIDX");
			if(strCgIdx_.equals(strCgIdx)){
				// 푸시로 받은 CGIDX가 현재 참가된 채팅방의 IDX값이 같으면 반응함.
				xmlChatInfoRequest(false);
			}
		}
	};
	
	private void registerChatReceiver(){
		MLog.e("testq", "11111111");
		// The action string must match the one the sender broadcasts. This receiver is registered
		// once in onCreate and removed in onDestroy.
		IntentFilter filter = new IntentFilter("com.welrilia.ssumtalk.chat_send");
		Util.registerAppReceiver(this, chatReceiver, filter);
	}
	
	private void unRegisterChatReceiver(){
		unregisterReceiver(chatReceiver);
	}
	
	private BroadcastReceiver readStateReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String strCgIdx_ = intent.getExtras().getString("CGIDX");
			MLog.d("test", "Started readStateReciever, get cgIdx.." + strCgIdx_);
			if(strCgIdx_.equals(strCgIdx)){
				// 푸시로 받은 CGIDX가 현재 참가된 채팅방의 IDX값이 같으면 반응함.
				MLog.d("test", "targetChatReaded..");
				setChatReadOkRequest();
			}
		}
	};
	
	/**
	 * On a read-update broadcast for the open room, fetches the log again and rebuilds the list
	 * with a new adapter scrolled to the last row. Unlike xmlChatInfoRequest it sends no PAGE or
	 * OUT, and a null reply leaves the list empty.
	 */
	private BroadcastReceiver readUpdateReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String strCgIdx_ = intent.getExtras().getString("CGIDX");
			if(strCgIdx_.equals(strCgIdx)){
				// 푸시로 받은 CGIDX가 현재 참가된 채팅방의 IDX값이 같으면 반응함.
				MLog.d("test", "targetChatReaded..");
				
				StringBuffer sb = new StringBuffer();
				sb.append("WHOIDX").append("=").append(strWhoIdx).append("&");
				sb.append("MMIDX").append("=").append(strMmIdx).append("&");
				sb.append("CGIDX").append("=").append(strCgIdx).append("&");
				
				String url = "http://203.0.113.10/mobile/xml_chat_log_read_update.php?" + sb.toString();
				Log.e("dydgnl", getClass()+ "Url->" +url);
				
				new HttpRequest(url, "list", new HttpRequest.HttpRequestListener(){
					public void getRequestData(ArrayList<Dictionary> dicArray,boolean isError){
						mChatDic.clear();
						
						if(dicArray != null && dicArray.size()>0){
							for(int i = dicArray.size() ; i > 0 ; i--){
								Dictionary dic = dicArray.get(i-1);
								mChatDic.add(dic);
							}
						}
						
						listSetting(false, 0);
					}					
					public void httpRequestError(){
						httpRequestErrorMsg();
					}
				});
			}
		}
	};
	
	private void registerReadStateReceiver(){
		MLog.e("testq", "22222222");
		IntentFilter filter = new IntentFilter("com.welrilia.ssumtalk.chat_read");
		Util.registerAppReceiver(this, readStateReceiver, filter);
	}
	
	private void unRegisterReadStateReceiver(){
		unregisterReceiver(readStateReceiver);
	}
	
	private void registerReadUpdateReceiver(){
		MLog.e("testq", "333333333333");
		IntentFilter filter = new IntentFilter("com.welrilia.ssumtalk.chat_read_update");
		Util.registerAppReceiver(this, readUpdateReceiver, filter);
	}
	
	private void unRegisterReadUpdateReceiver(){
		unregisterReceiver(readUpdateReceiver);
	}
	
	private void init(){
		btnTopBack.setVisibility(View.VISIBLE);
		
	}

	/**
	 * Empty input never reaches the server. The top back button calls finish() directly, so unlike
	 * the system back key it sends no departure message and does not delete the log.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_chat_send :
			if(editDesc.getText().toString().length() == 0){
				Util.toast(this, "내용을 입력해주세요.", Toast.LENGTH_LONG);
			}else{
				setChatCheck();
			}
			break;
		case R.id.btn_top_back :
			finish();
		}
	}
	
	private void viewSetting(){
		btnTopBack = (Button) findViewById(R.id.btn_top_back);
		btnTopBack.setVisibility(View.VISIBLE);
		btnTopBack.setOnClickListener(this);
		btnTopMore = (Button) findViewById(R.id.btn_top_more);
		btnTopMore.setVisibility(View.GONE);
		mList = (ListView) findViewById(R.id.chat_detail_list);
		mList.setDivider(null);
		btnChatAdd = (Button) findViewById(R.id.btn_chat_send);
		btnChatAdd.setOnClickListener(this);
		editDesc = (EditText) findViewById(R.id.ed_chat_content);

		txtUsercomment = (TextView) findViewById(R.id.txt_message_comment1);
		txtMycomment = (TextView) findViewById(R.id.txt_message_comment2);
		txtSubject = (TextView) findViewById(R.id.txt_message_comment3);
		
		 
		// Both the stored member sex and the partner's SEX extra map "1" to one label and anything
		// else, including null, to the other. usersex is overwritten with its label.
		if("1".equals(Util.loadSharedPreferences(getApplication(),"sex")))
		{
			sex = "남";
		}
		else
		{
			sex = "여";
		}
		
		if("1".equals(usersex))
		{
			usersex = "남";
		}
		else
		{
			usersex = "여";
		}
		
		
		txtUsercomment.setText(nick + " | " + usersex + ", " + age);
		txtMycomment.setText(Util.loadSharedPreferences(getApplication(),"nick") + " | " + sex + ", " + Util.loadSharedPreferences(getApplication(),"age"));
		txtSubject.setText(Util.loadSharedPreferences(getApplication(),"subject"));
		
		mList.requestFocusFromTouch();
		// This listener drives the paging of earlier messages through lastItemVisibleFlag and
		// pageIndex.
		mList.setOnScrollListener(listOnScrollListener);
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		overridePendingTransition(0, 0);
	}
	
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
		fileName = "jobworld" + String.valueOf(System.currentTimeMillis()) + ".jpg";
		Uri uri = Uri.fromFile(new File("/sdcard/jobworld/", fileName));
		return uri;
	}

	private File getImageFile(Uri uri) {
		String[] projection = new String[] { MediaStore.Images.Media.DATA };
		
		if(uri == null) {
			uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		}
		
		Cursor mCursor = getContentResolver().query(uri, projection, null, null, MediaStore.Images.Media.DATE_MODIFIED + " desc");
		if(mCursor == null || mCursor.getCount() < 1) {
			return null; // no cursor or no record
		}
		
		int column_index = mCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		mCursor.moveToFirst();
		
		String path = mCursor.getString(column_index);
		
		if (mCursor != null ) {
			mCursor.close();
			mCursor = null;
		}
		
		return new File(path);
	}
	
	/**
	 * Copies srcFile into destFile through copyToFile and closes the input in finally. Any
	 * IOException, including one from opening the source, yields false.
	 */
	public static boolean copyFile(File srcFile, File destFile) {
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
	/**
	 * Streams in 4096-byte chunks until read returns -1. It closes only the output it opened and
	 * leaves the input to the caller.
	 */
	private static boolean copyToFile(InputStream inputStream, File destFile) {
		try {
			OutputStream out = new FileOutputStream(destFile);
			try {
				byte[] buffer = new byte[4096];
				int bytesRead;
				while ((bytesRead = inputStream.read(buffer)) >= 0) {
					out.write(buffer, 0, bytesRead);
				}
			} finally {
				out.close();
			}
		} catch (IOException e) {
			return false;
		}
		return true;
	}
	
	private Uri mImageCaptureUri;

 
	/**
	 * Every request's error callback uses this method: it shows a toast and closes the screen. It
	 * acts only once, because later errors find the activity already finishing.
	 */
	private void httpRequestErrorMsg(){
		if(!isFinishing()){
			Util.toast(getApplicationContext(), "인터넷 환경이 불안정 합니다, 다시 시도해 주십시오.", Toast.LENGTH_LONG);
			finish();
		}
	}
	
	/**
	 * Sends CGIDX to the log-delete endpoint and finishes the activity when the reply has rows.
	 */
	private void setHttpChatDel(){
		StringBuffer sb = new StringBuffer(); 
		sb.append("CGIDX").append("=").append(strCgIdx).append("&");
		
		String url = "http://203.0.113.10/mobile/set_chat_log_del.php?" + sb.toString();
		
		Log.e("dydgnl", getClass()+ "Url->" +url);
		new HttpRequest(url, "list", new HttpRequest.HttpRequestListener(){
			public void getRequestData(ArrayList<Dictionary> dicArray,boolean isError){
				
				if(dicArray != null && dicArray.size()>0){
					finish();
				}
			}

			public void httpRequestError(){
				httpRequestErrorMsg();
			}
	});
		
	}
	
	/**
	 * Leaving by the back key sets out to 1 before the send, so the message carries the departure
	 * text. It then asks the server to delete the room's log. The two requests start one after the
	 * other, and neither waits for the other's reply.
	 */
	@Override
	public void onBackPressed(){
		super.onBackPressed();
		
		out = 1;
		
		setChatAddRequest(0); 
		setHttpChatDel();
	}

	/**
	 * Undoes the three registrations made in onCreate, one for each receiver.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unRegisterChatReceiver();
		unRegisterReadStateReceiver();
		unRegisterReadUpdateReceiver();
	}
}
