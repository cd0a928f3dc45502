/*
 * Receives C2DM push broadcasts and turns them into in-app events. Registration results go back to
 * whichever Handler keyCreate or keyUnregister last stored, as Message codes 201 to 203. Incoming
 * messages carry a "msg" extra whose prefix selects an action code. The text is split on "/-/"
 * into the shared static arrays. Some codes raise a status-bar notification, and most are
 * rebroadcast inside the app package under their own action names. keyCreate or keyUnregister must
 * run first, or no handler is there to receive registration results.
 */
package com.welrilia.ssumtalk12;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.welrilia.common.Global;
import com.welrilia.common.MLog;

public class C2DMBroadcastReceiver extends BroadcastReceiver{
    private static final String TAG = "dydgnl";
    
    /**
     * These are the what codes sent to mHandler; only REGISTRATION_DEVICE also carries a value,
     * the registration id string in Message.obj.
     */
    public static final int REGISTRATION_DEVICE = 201;
    public static final int UNREGISTRATION_DEVICE = 202; 
    public static final int REGISTRATION_ERROR = 203;
    
    /**
     * This is static so that each receiver instance the system creates per broadcast can reach the
     * Handler stored by keyCreate or keyUnregister; while it is null, registration results are
     * silently dropped.
     */
    public static Handler mHandler = null;
    
    /**
     * It is rebuilt on every notification and holds the tap action of the most recent one.
     */
    PendingIntent contentIntent;
    
    /** chat broadcast list */
    public static String[] strChatArr;
    /**
     * strChatArr holds the split parts of the last CHAT_SEND, TARGET_CHAT_ROOM_ACCESSED,
     * READ_STATE_MODIFY or PARTTIME_SEND message, and strMsgArr holds those of the other types;
     * both are static, so each new message overwrites the previous split.
     */
    public static String[] strMsgArr;
    
    @Override
    public void onReceive(Context context, Intent intent) {
    	MLog.e("C2DMBroadcastReceiver.class","onReceive");
    	
        // Only these two actions are handled; any other action is ignored.
        if(intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")){
            handleRegistration (context, intent);
        }else if(intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")){          
           	handleMessage(context,intent);  
        }         
    }
    
    
 /**
  * The checks are ordered: an error extra wins over unregistered, which wins over a registration
  * id, so at most one Message reaches mHandler per broadcast. Each path builds a fresh Message
  * because a sent Message belongs to the Handler queue.
  */
 private void handleRegistration(Context context, Intent intent) {
		MLog.e("C2DMBroadcastReceiver.class","handleRegistration");

			String registration_id = intent.getStringExtra("registration_id");
			// The registration id is a credential, so only its presence is logged
			MLog.e("C2DMBroadcastReceiver.class","handleRegistration - : " + (registration_id != null));
			MLog.e("C2DMBroadcastReceiver.class","handleRegistration - : " + intent.getStringExtra("error"));
			MLog.e("C2DMBroadcastReceiver.class","handleRegistration - : " + intent.getStringExtra("unregistered"));
			
			if (intent.getStringExtra("error") != null) {
				// Registration failed
				if (mHandler != null) {
					Message msg = new Message();
					msg.what = REGISTRATION_ERROR;
					mHandler.sendMessage(msg);
				}
			} else if (intent.getStringExtra("unregistered") != null) {
				// unregistration done
				if (mHandler != null) {
					Message msg = new Message();
					msg.what = UNREGISTRATION_DEVICE;
					mHandler.sendMessage(msg);
				}
			} else if (registration_id != null) {
				// Pass the registration ID to the handler.
				if (mHandler != null) {
					Message msg = new Message();
					msg.what = REGISTRATION_DEVICE;
					msg.obj = registration_id; 
					mHandler.sendMessage(msg);
				}
			}
	}

    private void handleMessage(Context context, Intent intent) {
    	MLog.e("C2DMBroadcastReceiver.class","handleMessage");
	  		if(intent != null) {    		      			
				// Without a msg extra nothing further happens.
				String strMsg = intent.getExtras().getString("msg");
		     	
		     	if(strMsg != null) {
					MLog.d(TAG, "get handleMsg.." + strMsg);
					
					/**
					 * 메세지 타입별 일련번호
					 */
					String aliasDesc = null;
					// ACTION_CODE stays 0 when no prefix below matches.
					int ACTION_CODE = 0;
					// Prefixes are tested in this order and the first match wins. Every type
					// except OTHER_DEVICE_LOGIN is split on "/-/", with the type tag itself at
					// index 0.
					if(strMsg.startsWith("OTHER_DEVICE_LOGIN")) {
						aliasDesc = "다른기기에서 로그인하여 접속을 종료합니다.";
						ACTION_CODE = 1;
					} else if(strMsg.startsWith("CHAT_SEND")) {
						strChatArr = strMsg.split("/-/");
						// For example, "CHAT_SEND/-/T/-/hi/-/R/-/Kim/-/5/-/id/-/p/-/9" splits into
						// nine parts, and the notice text becomes index 4, " 님 : ", then index 2,
						// that is "Kim 님 : hi".
						aliasDesc = strChatArr[4] + " 님 : " + strChatArr[2];
						ACTION_CODE = 2;
					} else if(strMsg.startsWith("TARGET_CHAT_ROOM_ACCESSED")) {
						MLog.d(TAG, "get Msg..");
						strChatArr = strMsg.split("/-/");
						ACTION_CODE = 3;
					} else if(strMsg.startsWith("READ_STATE_MODIFY")) {
						strChatArr = strMsg.split("/-/");
						ACTION_CODE = 4;
					} else if(strMsg.startsWith("PARTTIME_SEND")) {
						strChatArr = strMsg.split("/-/");
						aliasDesc = strChatArr[1];
						ACTION_CODE = 5;
					} else if(strMsg.startsWith("MSG_SEND")) {
						strMsgArr = strMsg.split("/-/");
						aliasDesc = strMsgArr[4] + " 님 : " + strMsgArr[2];
						ACTION_CODE = 6;
					} else if(strMsg.startsWith("MSG_TARGET_CHAT_ROOM_ACCESSED")) {
						MLog.d(TAG, "get Msg..");
						strMsgArr = strMsg.split("/-/");
						ACTION_CODE = 7;
					} else if(strMsg.startsWith("MSG_READ_STATE_MODIFY")) {
						strMsgArr = strMsg.split("/-/");
						ACTION_CODE = 8;
					} else if(strMsg.startsWith("MSG_PARTTIME_SEND")) {
						strMsgArr = strMsg.split("/-/");
						aliasDesc = strMsgArr[1];
						ACTION_CODE = 9;
					} else if(strMsg.startsWith("CHAT_REQUEST")) {
						strMsgArr = strMsg.split("/-/");
						aliasDesc = strMsgArr[1];
						ACTION_CODE = 10;
					} else if(strMsg.startsWith("CHAT_ACK")) {
						strMsgArr = strMsg.split("/-/");
						aliasDesc = strMsgArr[1];
						ACTION_CODE = 11;
					} else if(strMsg.startsWith("CHAT_CANCEL")) {
						strMsgArr = strMsg.split("/-/");
						aliasDesc = strMsgArr[1];
						ACTION_CODE = 12;
					}
					
					// Notifications are raised only for codes 1, 5, 6 and 9, and for 0 when no
					// prefix matched; chat, read-state and request codes are delivered only by the
					// broadcasts below.
					if (ACTION_CODE != 2 && ACTION_CODE != 3 && ACTION_CODE != 4 && ACTION_CODE != 7 && ACTION_CODE != 8 
							&& ACTION_CODE != 10 && ACTION_CODE != 11 && ACTION_CODE != 12) {
						NotificationManager notificationManager = (NotificationManager) context
								.getSystemService(Context.NOTIFICATION_SERVICE);

						// This Notification only carries icon, time and defaults into the builder
						// further down, which replaces it.
						Notification notification = new Notification(R.drawable.ic_launcher, aliasDesc,
								System.currentTimeMillis());

						notification.flags = Notification.FLAG_AUTO_CANCEL;
						notification.defaults = Notification.DEFAULT_SOUND
								| Notification.DEFAULT_VIBRATE;

						Intent notificationIntent;
						
						// The default tap action wraps an empty intent.
						notificationIntent = new Intent();
						contentIntent = PendingIntent.getActivity(context, 0,
								notificationIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
						
						// Only code 6 opens Msg; SINGLE_TOP reuses it if it is already on top, and
						// FLAG_UPDATE_CURRENT refreshes any existing PendingIntent with request
						// code 0.
						if (ACTION_CODE == 6) {
							
							notificationIntent = new Intent(context,
									Msg.class);
							notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							
							contentIntent = PendingIntent.getActivity(context, 0, 
																				notificationIntent, 
																				PendingIntent.FLAG_UPDATE_CURRENT);
						}
						notification = new Notification.Builder(context).setSmallIcon(notification.icon).setTicker(aliasDesc)
								.setWhen(notification.when).setDefaults(notification.defaults).setAutoCancel(true)
								.setContentTitle(context.getResources().getString(R.string.notice_name)).setContentText(aliasDesc).setContentIntent(contentIntent).build();
						// The fixed id 1 means each new notification replaces the previous one
						// rather than stacking.
						notificationManager.notify(1, notification);
					}
					
					// Code 1 stores itself in Global.ACTION_CODE before starting Service_Notify,
					// so the service can read why it was started.
					if(ACTION_CODE == 1) {
						Global.ACTION_CODE = ACTION_CODE;
						Intent intent2  = new Intent(context, Service_Notify.class);
						context.startService(intent2);
					}else if(ACTION_CODE == 2) {
						MLog.d(TAG, "get chatMsg.."+strMsg);
						// setPackage keeps the broadcast inside this app. Indices 1 to 8 are all
						// read, so a CHAT_SEND message needs at least nine parts.
						Intent intent2 = new Intent("com.welrilia.ssumtalk.chat_send");
						intent2.setPackage(context.getPackageName());
						intent2.putExtra("CHAT_TYPE", strChatArr[1]);
						intent2.putExtra("CHAT_DESC", strChatArr[2]);
						intent2.putExtra("CHAT_REG", strChatArr[3]);
						intent2.putExtra("MMNICK", strChatArr[4]);
						intent2.putExtra("MMID", strChatArr[6]);
						intent2.putExtra("MMPICT", strChatArr[7]);
						intent2.putExtra("CGIDX", strChatArr[5]);
						intent2.putExtra("MMIDX", strChatArr[8]);
						context.sendBroadcast(intent2);
					} else if(ACTION_CODE == 3) {	// cgIdx를 추출해서 해당 채팅방에 대한 읽음 정보를 보드에 전송함.
						// This branch reads only index 1, the chat room index sent as CGIDX.
						MLog.d(TAG, "started ACTION_CODE(3) Action..get cgIdx.."+strChatArr[1]);
						Intent intent2 = new Intent("com.welrilia.ssumtalk.chat_read");
						intent2.setPackage(context.getPackageName());
						intent2.putExtra("CGIDX", strChatArr[1]);
						context.sendBroadcast(intent2);
					} else if(ACTION_CODE == 4) {	// cgIdx를 추출해서 해당 채팅방에 대한 읽음 정보를 업데이트 해줌.
						Intent intent2 = new Intent("com.welrilia.ssumtalk.chat_read_update");
						intent2.setPackage(context.getPackageName());
						intent2.putExtra("CGIDX", strChatArr[1]);
						context.sendBroadcast(intent2);
					} else if(ACTION_CODE == 6) {
						MLog.d(TAG, "get chatMsg.."+strMsg);
						Intent intent2 = new Intent("com.welrilia.ssumtalk.msg_send");
						intent2.setPackage(context.getPackageName());
						// MSG_SEND places its fields differently from CHAT_SEND: index 5 is CGIDX,
						// index 6 is MMIDX and index 7 is MSGCNT, so eight parts are needed.
						intent2.putExtra("CHAT_TYPE", strMsgArr[1]);
						intent2.putExtra("CHAT_DESC", strMsgArr[2]);
						intent2.putExtra("CHAT_REG", strMsgArr[3]);
						intent2.putExtra("MMNICK", strMsgArr[4]);
						intent2.putExtra("CGIDX", strMsgArr[5]);
						intent2.putExtra("MMIDX", strMsgArr[6]);
						intent2.putExtra("MSGCNT", strMsgArr[7]);
						context.sendBroadcast(intent2);
					} else if(ACTION_CODE == 7) {
						MLog.d(TAG, "started ACTION_CODE(3) Action..get cgIdx.."+strMsgArr[1]);
						Intent intent2 = new Intent("com.welrilia.ssumtalk.msg_read");
						intent2.setPackage(context.getPackageName());
						// Codes 7 and 8 send the index-1 value under MGIDX rather than CGIDX.
						intent2.putExtra("MGIDX", strMsgArr[1]);
						context.sendBroadcast(intent2);
					} else if(ACTION_CODE == 8) {
						Intent intent2 = new Intent("com.welrilia.ssumtalk.msg_read_update");
						intent2.setPackage(context.getPackageName());
						intent2.putExtra("MGIDX", strMsgArr[1]);
						context.sendBroadcast(intent2);
					} else if(ACTION_CODE == 10) {		// 대화신청
						Intent intent2 = new Intent("com.welrilia.ssumtalk.chat_requset");
						intent2.setPackage(context.getPackageName());
						// Requests and acknowledgements share one layout: indices 1 to 5 are
						// WHOIDX, MMIDX, NICK, AGE and SEX, so six parts are needed.
						intent2.putExtra("WHOIDX", strMsgArr[1]);
						intent2.putExtra("MMIDX", strMsgArr[2]);
						intent2.putExtra("NICK", strMsgArr[3]);
						intent2.putExtra("AGE", strMsgArr[4]);
						intent2.putExtra("SEX", strMsgArr[5]);
						context.sendBroadcast(intent2);
					} else if(ACTION_CODE == 11) {		// 대화신청 승낙
						Intent intent2 = new Intent("com.welrilia.ssumtalk.chat_ack");
						intent2.setPackage(context.getPackageName());
						intent2.putExtra("WHOIDX", strMsgArr[1]);
						intent2.putExtra("MMIDX", strMsgArr[2]);
						intent2.putExtra("NICK", strMsgArr[3]);
						intent2.putExtra("AGE", strMsgArr[4]);
						intent2.putExtra("SEX", strMsgArr[5]);
						context.sendBroadcast(intent2);
					} else if(ACTION_CODE == 12) {		// 대화신청 취소
						Intent intent2 = new Intent("com.welrilia.ssumtalk.chat_cancel");
						intent2.setPackage(context.getPackageName());
						
						// Only the nickname is forwarded, yet the message still needs at least
						// four parts for index 3.
						intent2.putExtra("NICK", strMsgArr[3]);
						context.sendBroadcast(intent2);
					}
		     	} 
	   	}
    }
    
    /**
     * It stores the handler for the later REGISTRATION broadcast, then asks the Google services
     * package to register. The "app" extra is a broadcast PendingIntent that identifies this app
     * to the registration service.
     */
    public static void keyCreate(Context context, Handler handler) {
    	MLog.e("C2DMBroadcastReceiver.class","keyCreate");

    		mHandler = handler;
    		
    		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
    		intent.setPackage("com.google.android.gsf");
    		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
    		intent.putExtra("sender", "YOUR_SENDER_ID");
    		context.startService(intent);
    }
    
    /**
     * It follows the same pattern as keyCreate but without a sender. The outcome arrives as a
     * REGISTRATION broadcast with unregistered or error set, and handleRegistration sends it to
     * the handler stored here.
     */
    public static void keyUnregister(Context context, Handler handler) {
    	MLog.e("C2DMBroadcastReceiver.class","keyUnregister");

    		mHandler = handler;
    		
			Intent intent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
			intent.setPackage("com.google.android.gsf");
			intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
			context.startService(intent); 
    }
}
