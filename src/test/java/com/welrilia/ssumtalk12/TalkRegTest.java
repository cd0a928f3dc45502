package com.welrilia.ssumtalk12;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import com.welrilia.common.Dictionary;

// Writing a post.
public class TalkRegTest extends AppTestBase {
	TalkReg open() {
		new File("/sdcard").mkdirs();
		TalkReg reg = Robolectric.buildActivity(TalkReg.class, new Intent(app, TalkReg.class).putExtra("TYPE", 0)).setup().get();
		Dialog spinner = ShadowDialog.getLatestDialog();   // the screen opens under a spinner that the back key closes
		spinner.onBackPressed();
		assertFalse(spinner.isShowing());
		return reg;
	}

	@Test
	public void postWithAlbumPhotoIsUploaded() {
		String me = signUpHere("글쓴이", 1, "서울", "tok-reg");
		TalkReg reg = open();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		Uri picked = Uri.parse("content://media/external/images/media/7");
		shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));

		reg.findViewById(R.id.btn_talk_photo1).performClick();
		Intent pick = shadowOf(reg).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(reg).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		((EditText) reg.findViewById(R.id.ed_talk_comment)).setText("사진 올려요");
		reg.findViewById(R.id.btn_talk_reg).performClick();

		waitForToast("등록 되었습니다.");
		assertEquals("사진 올려요", ask("xml_talk_list", "IDX=" + me + "&PAGE=1").get(0).getString("comment"));
		assertNotNull(ask("xml_talk_list", "IDX=" + me + "&PAGE=1").get(0).getString("img"));
	}

	@Test
	public void postWithCameraPhotoIsScaledAndUploaded() throws Exception {
		String me = signUpHere("찍은이", 1, "서울", "tok-cam");
		TalkReg reg = open();
		reg.findViewById(R.id.btn_talk_photo2).performClick();
		Intent capture = shadowOf(reg).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (FileOutputStream photo = new FileOutputStream(output.getPath())) {   // what the camera app writes there
			Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, photo);
		}
		shadowOf(reg).receiveResult(capture, Activity.RESULT_OK, null);
		((EditText) reg.findViewById(R.id.ed_talk_comment)).setText("찍어서 올려요");
		reg.findViewById(R.id.btn_talk_reg).performClick();

		waitForToast("등록 되었습니다.");
		Dictionary post = ask("xml_talk_list", "IDX=" + me + "&PAGE=1").get(0);
		assertEquals("찍어서 올려요", post.getString("comment"));
		assertEquals(600, ImageIO.read(new URL("http://203.0.113.10/mobile/photo/" + post.getString("img"))).getWidth());
	}

	@Test
	public void commentOverTwoHundredIsRefused() {
		signUpHere("긴글", 1, "서울", "tok-long");
		TalkReg reg = open();
		((EditText) reg.findViewById(R.id.ed_talk_comment)).setText(new String(new char[201]).replace('\0', '가'));
		reg.findViewById(R.id.btn_talk_reg).performClick();
		assertEquals("200자를 초과했습니다.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}
}
