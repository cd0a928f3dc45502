/*
 * Shows a popup for sending a message to one member: onCreate reads the target member's index and
 * distance from the launching intent, builds the views and fetches that member's profile into the
 * header labels. Pressing send runs two chained server requests. setChatCheck first asks the
 * server whether the text holds a banned word, and only a non-"true" answer goes on to
 * sendHttpRequestList, which posts the message and closes the popup on success. All requests share
 * one loading dialog, which each path must hide when it ends.
 */
package com.welrilia.ssumtalk12;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.welrilia.common.Dictionary;
import com.welrilia.common.HttpRequest;
import com.welrilia.common.MLog;
import com.welrilia.common.Util;
import com.welrilia.widget.CDialog;

import java.util.ArrayList;

public class ChatPopup extends Activity implements View.OnClickListener {
    
    /**
     * Every row from the member-info response is appended here; a second load would add to the
     * rows instead of replacing them.
     */
    ArrayList<Dictionary> mDic = new ArrayList<Dictionary>();
    
    EditText edComment;
    Button btnSend;
    Button btnClose;

    TextView txtKm;
    TextView txtInfo;
    TextView txtSubject;
    
    /**
     * km is only shown as the distance label; whoidx is the target member, sent as IDX when
     * loading the profile and as WHOIDX when posting the message.
     */
    int km;
    int whoidx;
    int idx;
    
    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Activity title bar visible false
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.popup_chat);

        // Activity background color transparent
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Activity setFinishOnTouchOutside to false
        setFinishOnTouchOutside(false);

        // read target member and distance from intent extras
        Intent get_intent = getIntent();
        Bundle extras = get_intent.getExtras();
        // getInt returns 0 for an absent key, so a missing IDX makes the profile request ask for
        // member 0.
        whoidx = extras.getInt("IDX");
        km = extras.getInt("KM");
        
        // init must run first, because the profile callback writes into txtInfo and txtSubject,
        // which init looks up.
        init();
        setHttpRequestList();
    }

    private void init() {
        btnClose = (Button) findViewById(R.id.btn_chat_close);
        btnClose.setOnClickListener(this);
        edComment = (EditText) findViewById(R.id.ed_comment);
        btnSend = (Button) findViewById(R.id.btn_chat_send);
        btnSend.setOnClickListener(this);
        
        txtKm = (TextView) findViewById(R.id.txt_km);
        txtKm.setText(km + "km");
        txtInfo = (TextView) findViewById(R.id.txt_user_info);
        txtSubject = (TextView) findViewById(R.id.txt_subject);
    }

    private void setHttpRequestList() {
        CDialog.showLoading(this);

        StringBuffer sb = new StringBuffer();
        // The query ends with a trailing separator, e.g. whoidx 42 gives "IDX=42&".
        sb.append("IDX").append("=").append(whoidx).append("&");

        String url = "http://203.0.113.10/mobile/xml_member_info.php?" + sb.toString();

        MLog.d("test", "get url::" + url);
        new HttpRequest(url, "list", new HttpRequest.HttpRequestListener() {
            
            @Override
            public void httpRequestError() {
                CDialog.hideLoading();
                Util.showDialog(ChatPopup.this, "알림", "인터넷 환경이 불안정 합니다. 다시 시도해 주십시오.", null);
            }

            @Override
            public void getRequestData(ArrayList<Dictionary> dicArray, boolean isError) {
                // Only the first row fills the labels; a null or empty response leaves them blank
                // and just closes the loading dialog.
                if (dicArray != null && dicArray.size() > 0) {
                    for (Dictionary dic : dicArray) {
                        mDic.add(dic);
                    }
                    String sex="";
                    // Only the exact value "1" picks the first label; any other value, including
                    // an empty one, picks the second.
                    if (dicArray.get(0).getString("mm_sex").equals("1")) {
                        sex = "남자";
                    } else {
                        sex = "여자";
                    }
                    // The header reads nick, sex and the first two characters of mm_age, e.g. an
                    // age of "27" shows as "nick | sex, 27".
                    txtInfo.setText(dicArray.get(0).getString("mm_nick") + " | " + sex + ", " + dicArray.get(0).getString("mm_age").substring(0, 2));
                    txtSubject.setText(dicArray.get(0).getString("mm_subject"));
                    CDialog.hideLoading();
                } else {
                    CDialog.hideLoading();
                }
            }
        });
    }
    
    /**
     * First step of sending: the loading dialog opened here stays up on the pass path and is
     * closed by sendHttpRequestList, so these two must keep running in this order.
     */
    private void setChatCheck(){
        CDialog.showLoading(this);

        StringBuffer sb = new StringBuffer();
        // The text is encoded before it goes into the query string, just as it is again when the
        // message is posted.
        sb.append("CONT").append("=").append(Util.enCoderUTF(edComment.getText().toString())).append("&");

        String url = "http://203.0.113.10/mobile/set_block_check.php?" + sb.toString();

        Log.e("dydgnl",getClass()+"Url->"+url);
        new HttpRequest(url, "list", new HttpRequest.HttpRequestListener() {
            
            @Override
            public void httpRequestError() {
                CDialog.hideLoading();
                Util.showDialog(ChatPopup.this, "알림", "인터넷 환경이 불안정 합니다. 다시 시도해 주십시오.", null);
            }

            @Override
            public void getRequestData(ArrayList<Dictionary> dicArray, boolean isError) {
                if (dicArray != null && dicArray.size() > 0) {
                    MLog.e("test", "test-->"+dicArray.get(0).getString("result"));
                    String result = dicArray.get(0).getString("result");
                    // "true" means the message contains a banned word
                    if("true".equals(result)){
                        CDialog.hideLoading();
                        Util.toast(getApplication(), "금칙어가 포함되어있습니다", Toast.LENGTH_LONG);
                    }else{
                        // No hideLoading here on purpose, because the next request keeps using the
                        // dialog that is already open.
                        sendHttpRequestList();
                    }
                } else {
                    CDialog.hideLoading();
                }
            }
        });
    }
    
    private void sendHttpRequestList() {
        // The sender's own index comes from shared preferences under the key "idx".
        String idx = Util.loadSharedPreferences(getApplication(), "idx");
        
        StringBuffer sb = new StringBuffer();
        sb.append("IDX").append("=").append(idx).append("&");
        sb.append("WHOIDX").append("=").append(whoidx).append("&");
        sb.append("CONT").append("=").append(Util.enCoderUTF(edComment.getText().toString())).append("&");

        String url = "http://203.0.113.10/mobile/set_msg_add.php?" + sb.toString();

        MLog.d("test", "get url::" + url);
        new HttpRequest(url, "list", new HttpRequest.HttpRequestListener() {
            
            @Override
            public void httpRequestError() {
                CDialog.hideLoading();
                Util.showDialog(ChatPopup.this, "알림", "인터넷 환경이 불안정 합니다. 다시 시도해 주십시오.", null);
            }

			@Override
            public void getRequestData(ArrayList<Dictionary> dicArray, boolean isError) {
                // The popup closes only when the server answers "true"; any other answer just
                // hides the dialog and keeps the typed text so the user can try again.
                if (dicArray != null && dicArray.size() > 0 && "true".equals(dicArray.get(0).getString("result"))) {
                    Util.toast(ChatPopup.this, "쪽지를 보냈습니다.", Toast.LENGTH_LONG);
                    CDialog.hideLoading();
                    finish();
                } else {
                    CDialog.hideLoading();
                }
            }
        });
    }

    @Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_chat_send:
			// Only zero-length text is refused here; text made of spaces still goes on to the
			// banned-word check.
			if(edComment.getText().toString().isEmpty()){
				 Util.toast(this, "내용을 입력해주세요.", Toast.LENGTH_LONG);
			}else{
			 setChatCheck();
			}
			break;
		case R.id.btn_chat_close:
			finish();
			break;
		}
	}
}
