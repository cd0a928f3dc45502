/*
 * Shows the picture at the intent's "imageUrl" in one ImageView; Picasso downloads and decodes it
 * off the main thread and sets it when ready.
 */
package com.welrilia.ssumtalk12;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

// "imageUrl" 의 사진을 크게 보여주는 화면
public class ImageDetail extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_detail);
		Picasso.with(this).load(getIntent().getStringExtra("imageUrl"))
				.into((ImageView) findViewById(R.id.image_detail_img));
	}
}
