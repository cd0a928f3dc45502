package com.welrilia.ssumtalk12;

import static com.welrilia.ssumtalk12.AroundTest.place;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.welrilia.common.Dictionary;
import com.welrilia.common.HttpRequestPostFile;

// The talk board, with the photo view from a post's photo and the daily post limit from its write button.
public class TalkTest extends AppTestBase {
	/** Another phone posts as TalkReg does; photo is a file name in the files folder or null. */
	void post(String idx, String comment, String photo) {
		String[] result = new String[1];
		new HttpRequestPostFile("http://203.0.113.10/mobile/set_talk_add.php", 0, new String[] { "IDX", "COMMENT", "TYPE" },
				new String[] { idx, comment, "" }, new String[] { "PHOTO" }, new String[] { photo }, app.getFilesDir().getPath(),
				"list", new HttpRequestPostFile.HttpRequestPostFileListener() {
					public void httpRequestError() { result[0] = "error"; }
					public void httpRequestComplete(ArrayList<Dictionary> list) { result[0] = list.get(0).getString("result"); }
				});
		waitFor("post " + comment, () -> result[0] != null);
		assertEquals("true", result[0]);
	}

	@Test
	public void postsByDistanceOrNewestMoreOnScrollNoteAndPhoto() throws IOException {
		place(signUpHere("게시판나", 1, "서울", "tok-tk-me"), -60.0);
		String near = signUp("게시판옆", 2, "서울", "tok-tk-near"), far = signUp("게시판먼", 2, "서울", "tok-tk-far");
		place(near, -59.9);
		place(far, -59.7);
		for (int m = 0; m < 4; m++) {
			String idx = signUp("게시판" + m, 2, "서울", "tok-tk-" + m);
			for (int i = 0; i < 5; i++) post(idx, "채움" + m + i, null);
		}
		try (FileOutputStream out = new FileOutputStream(app.getFilesDir() + "/tk.png")) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		post(near, "옆글", null);
		post(far, "먼글", "tk.png");

		Talk talk = Robolectric.buildActivity(Talk.class).setup().get();
		ListView list = talk.findViewById(R.id.chat_list);
		waitFor("posts", () -> list.getAdapter() != null && list.getAdapter().getCount() == 20);
		assertEquals("옆글", text(row(list, 18), R.id.txt_talk_comment));   // first tab: nearest first
		assertEquals("먼글", text(row(list, 19), R.id.txt_talk_comment));
		AroundTest.scrollDown(list);
		waitFor("more posts", () -> list.getAdapter().getCount() > 20);

		talk.findViewById(R.id.btn_talk2).performClick();                      // second tab: newest first
		waitFor("newest first", () -> text(row(list, 0), R.id.txt_talk_comment).equals("먼글"));
		assertEquals("옆글", text(row(list, 1), R.id.txt_talk_comment));

		row(list, 1).findViewById(R.id.btn_talk_message).performClick();
		Intent note = shadowOf(talk).getNextStartedActivity();
		assertEquals(ChatPopup.class.getName(), note.getComponent().getClassName());
		assertEquals(Integer.parseInt(near), note.getIntExtra("IDX", 0));
		assertEquals(11, note.getIntExtra("KM", 0));

		View photo = row(list, 0).findViewById(R.id.img_talk);
		assertEquals(View.VISIBLE, photo.getVisibility());
		photo.performClick();
		Intent show = shadowOf(talk).getNextStartedActivity();
		assertEquals(ImageDetail.class.getName(), show.getComponent().getClassName());
		ImageDetail detail = Robolectric.buildActivity(ImageDetail.class, show).setup().get();
		ImageView big = detail.findViewById(R.id.image_detail_img);
		waitFor("the photo", () -> {   // Picasso hands results over in 200 ms batches: let the clock run
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return big.getDrawable() != null;
		});
	}

	@Test
	public void sixthPostOfTheDayGetsTheLimitDialog() {
		String me = signUpHere("도배", 1, "서울", "tok-tk-max");
		for (int i = 0; i < 5; i++) post(me, "오늘" + i, null);
		Talk talk = Robolectric.buildActivity(Talk.class).setup().get();
		talk.findViewById(R.id.btn_talk3).performClick();
		Intent write = shadowOf(talk).getNextStartedActivityForResult().intent;
		assertEquals(0, write.getIntExtra("TYPE", -1));
		TalkReg reg = Robolectric.buildActivity(TalkReg.class, write).setup().get();
		((EditText) reg.findViewById(R.id.ed_talk_comment)).setText("여섯번째");
		reg.findViewById(R.id.btn_talk_reg).performClick();
		waitFor("the limit dialog", () -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && "글도배방지를 위해 일일글등록은\r\n5개로 제한되어 있습니다.".equals(shadowOf(d).getMessage().toString());
		});
	}

	@Test
	public void writingAfterAFailedFirstListShowsThePosts() {
		String me = signUpHere("실패뒤", 1, "서울", "tok-tk-fail");
		post(me, "다시보기", null);
		System.setProperty("http.proxyPort", "1");   // no network: nothing answers there
		Talk talk = Robolectric.buildActivity(Talk.class).setup().get();
		waitFor("the error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		talk.findViewById(R.id.btn_talk3).performClick();
		shadowOf(talk).receiveResult(shadowOf(talk).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		ListView list = talk.findViewById(R.id.chat_list);
		waitFor("the posts", () -> rows(list) > 0);
	}
}
