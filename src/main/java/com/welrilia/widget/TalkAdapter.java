/*
 * Binds a list of Dictionary records to talk rows. Each row shows a nickname with a label and
 * colour chosen from mm_sex, a comment, a distance in km and a date. When the record has an img
 * value, Picasso loads a photo resized to 112 pixels and rounded into a circle. Taps go to the
 * TalkOnClick callback: the message button reports the record's mmIdx and dist as ints, and the
 * photo reports the photo's URL.
 */
package com.welrilia.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.welrilia.common.Dictionary;
import com.welrilia.ssumtalk12.R;

import java.util.ArrayList;

public class TalkAdapter extends BaseAdapter {
	public interface TalkOnClick {
		void onClickMessage(int idx, int km);

		void imageClick(String url);
	}

	Context mContext;
	LayoutInflater inflater;
	ArrayList<Dictionary> mDic;
	int resId;
	TalkOnClick listener;

	public TalkAdapter(Context context, ArrayList<Dictionary> dic, int id, TalkOnClick callback) {
		mContext = context;
		mDic = dic;
		resId = id;
		this.listener = callback;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mDic.size();
	}

	@Override
	public Object getItem(int position) {
		return mDic.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is not reused, so each row starts
		// from the layout's defaults.
		View v = inflater.inflate(resId, parent, false);
		final int pos = position;
		// Read once when the row is bound and captured by the message listener, so later edits to
		// the record don't change what a tap reports. Here dist is read as an int, while the text
		// below shows it as a string.
		final int idx = mDic.get(pos).getInt("mmIdx");
		final int km = mDic.get(pos).getInt("dist");
		ImageView imgTalk = (ImageView) v.findViewById(R.id.img_talk);
		TextView txtNick = (TextView) v.findViewById(R.id.txt_talk_nick);
		TextView txtComment = (TextView) v.findViewById(R.id.txt_talk_comment);
		TextView txtKm = (TextView) v.findViewById(R.id.txt_km);
		TextView txtDate = (TextView) v.findViewById(R.id.txt_date);
		String sex;
		// Only the exact string "1" selects the first label and colour. Any other value, null
		// included, gets the second.
		if ("1".equals(mDic.get(pos).getString("mm_sex"))) {
			sex = "남";
			txtNick.setTextColor(mContext.getResources().getColor(R.drawable.txt_5490ff));
		} else {
			sex = "여";
			txtNick.setTextColor(mContext.getResources().getColor(R.drawable.txt_ff8854));
		}
		// For example, nick "abc" and age "25" give "abc | " followed by the label, a comma, a
		// space and "25".
		txtNick.setText(mDic.get(pos).getString("mmNick") + " | " + sex + ", " + mDic.get(pos).getString("mm_age"));
		txtComment.setText(mDic.get(pos).getString("comment"));
		txtKm.setText(mDic.get(pos).getString("dist") + "km");
		txtDate.setText(mDic.get(pos).getString("date"));

		Button btnMessage = (Button) v.findViewById(R.id.btn_talk_message);
		btnMessage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onClickMessage(idx, km);
			}
		});

		// Without an img value, no load starts and the photo view keeps the visibility set in the
		// layout.
		if (mDic.get(pos).getString("img") != null) {
			imgTalk.setVisibility(View.VISIBLE);
			Picasso.with(mContext).load("http://203.0.113.10/mobile/photo/" + mDic.get(pos).getString("img"))
					.transform(new Transformation() {

						// Crops the photo into a circle
						@Override
						public Bitmap transform(Bitmap source) {
							Paint paint = new Paint();
							paint.setAntiAlias(true);
							paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

							// The source is painted through a clamped BitmapShader onto a canvas
							// of the same size in ARGB_8888, so pixels outside the rounded shape
							// stay transparent.
							Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(),
									Bitmap.Config.ARGB_8888);
							Canvas canvas = new Canvas(output);
							// Picasso resizes before it runs custom transformations, so source is
							// 112 by 112 here. A radius of 1000 is more than half of either side
							// and is scaled down to fit, which rounds the square all the way.
							canvas.drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), 1000, 1000,
									paint);

							// Picasso expects a transformation that returns a new bitmap to
							// recycle its input. The check keeps the returned bitmap from being
							// recycled.
							if (source != output) {
								source.recycle();
							}

							return output;
						}

						@Override
						public String key() {
							// Picasso adds this key to the result's cache key, so it has to stay
							// the same for the same output.
							return "square()";
						}

					}).resize(112, 112).into(imgTalk);
		}
		imgTalk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The URL is rebuilt from the record when the tap happens, not when the row is
				// bound.
				listener.imageClick("http://203.0.113.10/mobile/photo/" + mDic.get(pos).getString("img"));

			}
		});
		return v;
	}

}
