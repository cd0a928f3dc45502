/*
 * Activity for composing a talk post (TYPE extra 0) or a shop post (TYPE 1), with an optional
 * photo and, for shop posts, a required category. The photo comes either from the album or from
 * the camera. Either way it is stored under /sdcard/SsumTalk/, and its name is kept in fileName,
 * which is later sent as the PHOTO file. Pressing register runs a local length check, then a
 * category check for shop posts, then a server banned-word check (setChatCheck). Only a clean
 * result leads to the multipart upload (setHttpPostRegisterRequest). The photo directory is
 * emptied in onDestroy.
 */
package com.welrilia.ssumtalk12;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welrilia.common.Dictionary;
import com.welrilia.common.HttpRequest;
import com.welrilia.common.HttpRequestPostFile;
import com.welrilia.common.LoadingBar;
import com.welrilia.common.MLog;
import com.welrilia.common.Util;
import com.welrilia.widget.CDialog;
import com.welrilia.widget.PopupListDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class TalkReg extends Activity implements View.OnClickListener
{
	/**
	 * Request codes that onActivityResult uses to tell album and camera results apart; the
	 * category popup uses the literal 555 instead.
	 */
	private final int PICK_FROM_ALBUM = 1111;
	private final int CAMERA          = 2222;
	
	
	Button btnTopBack;
	Button btnTopMore;
    LinearLayout llCategory;
    TextView txtCate;
	FrameLayout btnCategory;
	Button btnPhoto1;
	Button btnPhoto2;
	EditText edTalkComment;
	TextView txtTalkRegImg;
	Button btnJoin;
	TextView txtMyinfo;
	TextView txtSubject;
	TextView txtBottom;
	
	private LoadingBar loadingBar;
	
	private Bitmap bmp;
	/**
	 * Size limit handed to Util.imageSave for album images only; camera images are instead scaled
	 * to a width of 600 px.
	 */
	private final int LIMIT_SIZE = 500000;
	String sex = "";
	String strCate = "";
	String age;
	int type = 0; // 타입 톡(0) , 샵애드(1)
	String nick;
	String usersex;
	String strLoc = "";
	float backT;
	/**
	 * Bare file name inside /sdcard/SsumTalk/, not a full path. The camera button sets it before
	 * capture and an album result replaces it; it stays null when no photo was attached.
	 */
	private String fileName;
	
	
	
	
	String[] arrNormalFilePath = new String[8];
	String[] arrNormalRealFilePath = new String[8];	


	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_talk_reg);
		
		
		// The camera writes its capture into this directory and the upload reads from it, so it
		// has to exist first.
		File dir = new File("/sdcard/SsumTalk/");
		if (!dir.isDirectory()) {
			dir.mkdir();
		}
		
		Intent get = getIntent();
		// Bundle.getInt returns 0 when the TYPE key is absent, so a missing key means a talk post.
		type = get.getExtras().getInt("TYPE");
		
		loadingBar = new LoadingBar(this, "잠시만 기다려 주세요...", null);
		
	
		init();
	}
	
	private void init()
	{		
		btnTopBack = (Button)findViewById(R.id.btn_top_back);
		btnTopBack.setVisibility(View.VISIBLE);
		btnTopMore = (Button)findViewById(R.id.btn_top_more);
		btnTopMore.setVisibility(View.GONE);
		llCategory = (LinearLayout)findViewById(R.id.ll_shop_category);
		txtCate = (TextView)findViewById(R.id.txt_cate);
		btnCategory = (FrameLayout)findViewById(R.id.btn_category);
		btnPhoto1 = (Button)findViewById(R.id.btn_talk_photo1);
		btnPhoto2 = (Button)findViewById(R.id.btn_talk_photo2);
		edTalkComment = (EditText)findViewById(R.id.ed_talk_comment);
		txtTalkRegImg = (TextView)findViewById(R.id.txt_talk_img_reg);
	
		btnJoin = (Button)findViewById(R.id.btn_talk_reg);
		txtMyinfo = (TextView)findViewById(R.id.txt_my_info);
		txtSubject = (TextView)findViewById(R.id.txt_my_subject);
		
		// Only the stored value "1" gives the first label; any other value, including a missing
		// one, gives the second.
		if("1".equals(Util.loadSharedPreferences(getApplication(), "sex"))) {
			sex = "남";
		}else{
			sex = "여";
		}
		if("1".equals(usersex)){
			usersex = "남";
		}else{
			usersex = "여";
		}		
		txtMyinfo.setText(Util.loadSharedPreferences(getApplication(), "nick")+" | "+sex+", "+Util.loadSharedPreferences(getApplication(), "age"));
		txtSubject.setText(Util.loadSharedPreferences(getApplication(), "subject"));
		// The post type picks which footer text is shown, and only shop posts show the category
		// row.
		if(type == 0) {
			txtBottom = (TextView)findViewById(R.id.txt_talk_bottom);	
		}else{
			txtBottom = (TextView)findViewById(R.id.txt_shop_bottom);
			llCategory.setVisibility(View.VISIBLE);
		}
		txtBottom.setVisibility(View.VISIBLE);	
		
		btnCategory.setOnClickListener(this);
		btnTopBack.setOnClickListener(this);
		btnPhoto1.setOnClickListener(this);
		btnPhoto2.setOnClickListener(this);
		btnTopMore.setOnClickListener(this);
		btnJoin.setOnClickListener(this);
	}
	
	/**
	 * Sends the comment, URL-encoded, as a GET parameter to the block-check endpoint. A result of
	 * "true" means a banned word was found: the loading indicator is hidden, a toast is shown and
	 * nothing is posted. Any other result goes on to the upload with the loading indicator still
	 * showing. An empty or null response only hides the indicator.
	 */
	private void setChatCheck() {
		CDialog.showLoading(this);
		StringBuffer params = new StringBuffer();
		params.append("CONT").append("=").append(Util.enCoderUTF(edTalkComment.getText().toString())).append("&");

		String strUrl = "http://203.0.113.10/mobile/set_block_check.php?" + params.toString();
		Log.e("devlog", this.getClass() + "Url->" + strUrl);
		new HttpRequest(strUrl, "list", new HttpRequest.HttpRequestListener() {

			@Override
			public void httpRequestError() {
				CDialog.hideLoading();
				Util.showDialog(TalkReg.this, "알림", "인터넷 환경이 불안정 합니다. 다시 시도해 주십시오.", null);
			}

			@Override
			public void getRequestData(ArrayList<Dictionary> dicArray, boolean bIsNext) {
				if (dicArray != null && dicArray.size() > 0) {
					MLog.e("test", "test-->" + dicArray.get(0).getString("result"));
					if("true".equals(dicArray.get(0).getString("result"))){
						CDialog.hideLoading();
						Util.toast(getApplication(), "금칙어가 포함되어있습니다", Toast.LENGTH_LONG);
					}else{
						// The loading indicator is left up here; the upload listener hides it in
						// both of its callbacks.
						setHttpPostRegisterRequest();
					}
				} else {
					CDialog.hideLoading();
				}
			}
		});
	}
	
	@SuppressLint("SdCardPath")
	private void setHttpPostRegisterRequest() {

		String strIDX = Util.loadSharedPreferences(this, "idx");
		// The field names line up by index with arrStringData. TYPE carries the chosen category,
		// which stays empty for talk posts.
		String[] arrString = { "IDX", "COMMENT", "TYPE" };
		String[] arrStringData = { strIDX, edTalkComment.getText().toString(), strCate };
		String[] arrFileString = new String[] { "PHOTO" };
		String[] arrFileData = new String[] { fileName };
		String strUrl = "";

		// The endpoint depends on the post type; any other type leaves the URL empty.
		if (type == 0) {
			strUrl = "http://203.0.113.10/mobile/set_talk_add.php";
		} else if (type == 1) {
			strUrl = "http://203.0.113.10/mobile/set_shop_add.php";
		}

		new HttpRequestPostFile(strUrl, 0, arrString, arrStringData, arrFileString, arrFileData, "/sdcard/SsumTalk/",
				"list", new HttpRequestPostFile.HttpRequestPostFileListener() {

					@Override
					public void httpRequestError() {
						CDialog.hideLoading();
						Util.showDialog(TalkReg.this, "알림", "인터넷 환경이 불안정 합니다. 다시 시도해 주십시오.", null);
					}

					@Override
					public void httpRequestComplete(ArrayList<Dictionary> dicArray) {

						CDialog.hideLoading();
						// A result of "true" returns RESULT_OK and closes the screen, "max" shows
						// the daily-limit dialog, and anything else shows the user-info error
						// dialog. An empty list does nothing beyond hiding the loading indicator.
						if (dicArray.size() > 0) {
							String strResult = dicArray.get(0).getString("result");

							if ("true".equals(strResult)) {
								Util.toast(TalkReg.this, "등록 되었습니다.", Toast.LENGTH_LONG);

								setResult(RESULT_OK);
								finish();
							}else if("max".equals(strResult)){

								Util.showDialog(TalkReg.this, "알림", "글도배방지를 위해 일일글등록은\r\n5개로 제한되어 있습니다.",
										null);

							} else {

								Util.showDialog(TalkReg.this, "알림", "잘못되 유저 정보 입니다.\r\n관리자에 문의 해주십시오.",
										null);
							}
						}
					}
				});
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.btn_top_back:
			setResult(RESULT_OK);
			finish();
			
			break;
		case R.id.btn_category:
			
			Intent CateIntent = new Intent(getApplication(), PopupListDialog.class);	 
			CateIntent.putExtra("type", 555);
			startActivityForResult(CateIntent, 555);
			break;		
		case R.id.btn_talk_photo1:
			Intent pickIntent = new Intent(Intent.ACTION_PICK); 
			pickIntent.setType(MediaStore.Images.Media.CONTENT_TYPE);
			startActivityForResult(pickIntent, PICK_FROM_ALBUM);
			
			break;		
		case R.id.btn_talk_photo2:
			
			// The name is built from the capture time to the second. The camera writes to that
			// file through EXTRA_OUTPUT, and the CAMERA result then reads the same fileName back.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
			fileName = "Ssum_"+formatter.format(new Date())+".jpg";
			File photoFile = new File("/sdcard/SsumTalk/"+fileName);
			Uri photoUri = Uri.fromFile(photoFile);
			
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);				// 카메라 intent 생성
	         intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
	         startActivityForResult(intent, CAMERA);
			
			
			break;
		case R.id.btn_talk_reg:
			// The checks run in this order: the 200-character limit, then the category for shop
			// posts, and only then the server banned-word check.
			if (edTalkComment.getText().toString().length() > 200) {

				Util.toast(this, "200자를 초과했습니다.", Toast.LENGTH_LONG);
				break;
			}
			if(type == 1 && strCate.isEmpty()){
				Util.toast(this, "카테고리를 선택해주세요.", Toast.LENGTH_LONG);
			}else{
				setChatCheck();
			}
			break;
		default:
			break;
		}
		
	}

	@SuppressLint("SdCardPath")
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch(requestCode) {
			case PICK_FROM_ALBUM: {
				// Util.imageSave stores the picked image in the directory within LIMIT_SIZE and
				// returns the name that the upload will send.
				fileName = Util.imageSave(this, data, "/sdcard/SsumTalk/", LIMIT_SIZE,0, 100);
				bmp = BitmapFactory.decodeFile("/sdcard/SsumTalk/" + fileName);
				txtTalkRegImg.setText("사진첨부 : 첨부됨");
				
				 
				break;
			}
			case CAMERA:       //카메라 인텐트
			{
				try{
				// The rotation comes from the photo's orientation, so the saved image is upright.
				Matrix matrix = new Matrix();
				matrix.postRotate(Util.getImageOrientation("/sdcard/SsumTalk/" + fileName));
				bmp = BitmapFactory.decodeFile("/sdcard/SsumTalk/" + fileName);
				
				// scale to a width of 600 px, then apply the EXIF rotation
				float ratio = bmp.getWidth()/600f;
				// For example, a 1200x900 capture gives a ratio of 2.0, so it is scaled to 600x450
				// before rotation.
				bmp = Bitmap.createScaledBitmap(bmp, 600, (int)(bmp.getHeight()/ratio), true);
				bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
				
				// Overwrites the raw capture with the scaled, rotated JPEG, so the upload sends
				// the processed image under the same name.
				FileOutputStream fos = new FileOutputStream("/sdcard/SsumTalk/" + fileName);
				bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.close();
				
				Util.toast(this, "사진이 첨부되었습니다.", Toast.LENGTH_LONG);
				txtTalkRegImg.setText("사진첨부 : 첨부됨");
				
				}catch(Exception e){
					Util.showDialog(this, "알림", "사진을 가져오는데 실패했습니다.\r\n다시 시도해주십시오.", null);
				}
			break;
			}
			
			case 555:
				// The popup returns the category in the "item" extra. It is both shown on screen
				// and stored for the TYPE upload field.
				if (data != null) {
					
					txtCate.setText(data.getStringExtra("item"));
					strCate = data.getStringExtra("item");
				}
				break;
			
			}
		}
	}

	
	@SuppressLint("SdCardPath")
	@Override
	protected void onDestroy() {
			// Deletes every file in the photo directory, including attached images, before the
			// bitmap is recycled.
			Util.deleteAllFile("/sdcard/SsumTalk/");		
		
		if(bmp != null) {
			bmp.recycle();
			bmp = null;	
		}
		super.onDestroy();
	}
	/**
	 * Back behaves like the top back button and also reports RESULT_OK.
	 */
	public void onBackPressed() {
		setResult(RESULT_OK);
		finish();
	}

}
