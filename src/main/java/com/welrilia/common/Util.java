/*
 * Static helpers shared by the screens, with no state of their own beyond the name of the
 * preference file. Saved strings live in one private preferences file. Dialogs come with fixed
 * answer codes, and receiver registration depends on the platform level. The photo helpers work as
 * a pair: getImageOrientation gives a rotation in degrees that imageSave can apply while it
 * re-encodes a picked image as a size-limited JPEG.
 */
package com.welrilia.common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Build;
import android.view.Gravity;
import android.widget.Toast;

// 앱 공용 도우미
public class Util {
	/**
	 * Every preference helper uses this one file, so keys share a single namespace across the app.
	 */
	private static final String PREF_NAME = "app";

	public interface DialogCallBack {
		public void onOk();
	}

	public interface QuestionDialogCallback {
		public void onSelected(DialogInterface dialog, int num);
	}

	// 저장된 값. 없으면 ""
	public static String loadSharedPreferences(Context context, String key) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(key, "");
	}

	public static void saveSharedPreferencesString(Context context, String key, String value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
		editor.putString(key, value);
		// commit writes to disk before returning, on the calling thread.
		editor.commit();
	}

	// 확인 버튼 하나짜리 알림창
	public static void showDialog(Context context, String title, String msg, final DialogCallBack callBack) {
		// Not cancelable, so the dialog closes only through its button; callBack may be null.
		new AlertDialog.Builder(context).setTitle(title).setMessage(msg).setCancelable(false)
				.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (callBack != null) callBack.onOk();
					}
				}).show();
	}

	// 첫번째 버튼은 1, 두번째 버튼은 0 으로 답한다
	public static void questionDialog(Context context, String title, String msg, String btn1, String btn2,
			final QuestionDialogCallback callback) {
		// Not cancelable, so the user must press one of the two buttons; callback must not be
		// null.
		new AlertDialog.Builder(context).setTitle(title).setMessage(msg).setCancelable(false)
				.setPositiveButton(btn1, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						callback.onSelected(dialog, 1);
					}
				}).setNegativeButton(btn2, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						callback.onSelected(dialog, 0);
					}
				}).show();
	}

	// 앱 안에서 보낸 방송만 받는다. 다른 앱이 같은 이름으로 보낸 방송은 받지 않는다
	public static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		// RECEIVER_NOT_EXPORTED exists from API 33; older devices take the two-argument overload.
		if (Build.VERSION.SDK_INT >= 33) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
	}

	public static void toast(Context context, String msg, int duration) {
		Toast.makeText(context, msg, duration).show();
	}

	public static void showCenterToast(Context context, String msg) {
		Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	public static boolean isEmpty(String str) {
		// null and "" both count as empty; a string of spaces does not.
		return str == null || str.length() == 0;
	}

	public static String enCoderUTF(String str) {
		try {
			// null encodes as ""; spaces become + and non-ASCII letters become %XX bytes of UTF-8,
			// so "a b" gives "a+b".
			return URLEncoder.encode(str == null ? "" : str, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	// 폴더 안의 파일을 모두 지운다
	public static void deleteAllFile(String path) {
		File[] files = new File(path).listFiles();
		// listFiles gives null when the path is missing or is not a folder, and then nothing
		// happens; File.delete fails on a sub-folder that is not empty, so such folders stay.
		if (files == null) return;
		for (File file : files) file.delete();
	}

	/**
	 * 앨범에서 고른 사진(data 의 Uri)을 dir 에 JPEG 로 저장하고 파일 이름을 돌려준다. degree 만큼 돌리고,
	 * quality 에서 시작해 limitSize 바이트 안에 들 때까지 화질을 낮춘다. 실패하면 "".
	 */
	public static String imageSave(Context context, Intent data, String dir, int limitSize, int degree, int quality) {
		try {
			InputStream in = context.getContentResolver().openInputStream(data.getData());
			// decodeStream returns null for data it cannot decode; the next use of bmp then
			// throws, and the method returns "".
			Bitmap bmp = BitmapFactory.decodeStream(in);
			in.close();
			if (degree != 0) {
				Matrix matrix = new Matrix();
				matrix.postRotate(degree);
				// The filter flag smooths the rotated pixels; at 90 or 270 degrees width and
				// height swap.
				bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// Example: with quality 90 it tries 90, 80, 70 and so on, stopping at the first result
			// within limitSize. After the try at 10, quality reaches 0 and the loop ends even if
			// the image is still too big. At least one encoding always happens.
			do {
				// reset drops the previous attempt, so bytes holds only the last encoding.
				bytes.reset();
				bmp.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
				quality -= 10;
			} while (bytes.size() > limitSize && quality > 0);

			// The result of mkdirs is not checked; a folder that cannot be made shows up as an
			// exception from FileOutputStream.
			new File(dir).mkdirs();
			// The timestamp has one-second resolution, so a second save into the same dir within
			// that second uses the same file name.
			String fileName = "Ssum_" + new SimpleDateFormat("yyyy-MM-dd HH-mm-ss").format(new Date()) + ".jpg";
			FileOutputStream out = new FileOutputStream(new File(dir, fileName));
			bytes.writeTo(out);
			out.close();
			return fileName;
		} catch (Exception e) {
			MLog.e("Util", "imageSave failed: " + e);
			return "";
		}
	}

	// 사진의 EXIF 회전 각도
	public static int getImageOrientation(String path) {
		try {
			// A missing or unreadable file lands in the catch and reads as 0; flipped and
			// transposed orientations also fall through to 0.
			int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90) return 90;
			if (orientation == ExifInterface.ORIENTATION_ROTATE_180) return 180;
			if (orientation == ExifInterface.ORIENTATION_ROTATE_270) return 270;
		} catch (Exception e) {
			MLog.e("Util", "getImageOrientation failed: " + e);
		}
		return 0;
	}
}
