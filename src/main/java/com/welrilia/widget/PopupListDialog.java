/*
 * Lists one fixed set of strings, chosen by the int extra "type". A tap finishes the screen with
 * RESULT_OK and the tapped string under "item". Callers start it for a result and read that extra;
 * leaving with back returns no data.
 */
package com.welrilia.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.welrilia.ssumtalk12.R;

/**
 * 목록 하나를 보여주고 고른 항목을 "item" 으로 돌려주는 팝업.
 * type 111 지역, 222 나이, 444 대화 주제, 555 카테고리
 */
public class PopupListDialog extends Activity {
	private static final String[] REGIONS = { "서울", "경기", "인천", "강원", "충북", "충남", "대전", "세종", "전북", "전남",
			"광주", "경북", "경남", "대구", "울산", "부산", "제주" };
	private static final String[] AGES = { "20대 초반", "20대 중반", "20대 후반", "30대 초반", "30대 중반", "30대 후반",
			"40대", "50대 이상" };
	private static final String[] SUBJECTS = { "친구", "연애", "고민상담", "취미", "수다" };
	private static final String[] CATEGORIES = { "패션", "뷰티", "음식", "생활", "기타" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popup_list_dialog);

		// A missing type defaults to 111, and any value other than 222, 444 or 555 also shows the
		// region list.
		int type = getIntent().getIntExtra("type", 111);
		final String[] items = type == 222 ? AGES : type == 444 ? SUBJECTS : type == 555 ? CATEGORIES : REGIONS;

		ListView listView = (ListView) findViewById(R.id.popup_list_dialog_listview);
		listView.setAdapter(new ArrayAdapter<String>(this, R.layout.popup_list_dialog_list_row,
				R.id.popup_list_dialog_list_row_txt, items));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent();
				// The text itself is returned, not its position, so callers compare strings.
				data.putExtra("item", items[position]);
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}
}
