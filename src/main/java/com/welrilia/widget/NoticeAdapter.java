/*
 * Binds a list of Dictionary records to notice rows for an AdapterView. Count, item and id are
 * taken from the list by position, and each row shows the record's n_subject as its title and
 * n_content as its body. Two buttons in each row show or hide the body section.
 */
package com.welrilia.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrilia.common.Dictionary;
import com.welrilia.ssumtalk12.R;

import java.util.ArrayList;

public class NoticeAdapter extends BaseAdapter {
	public interface NoticeOnClick {
		void onClickMessage(int idx);
	}

	Context mContext;
	LayoutInflater inflater;
	/**
	 * The caller's list is stored as given, not copied, so edits to it appear after
	 * notifyDataSetChanged.
	 */
	ArrayList<Dictionary> mDic;
	int resId;
	NoticeOnClick listener;
	Button btnMessage;

	public NoticeAdapter(Context context, ArrayList<Dictionary> dic, int id, NoticeOnClick callback) {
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
		// The id is the position itself, so a record's id shifts when records are inserted or
		// removed before it.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Passing parent with attachToRoot false applies the row layout's parameters but leaves
		// adding the row to the AdapterView.
		View v = inflater.inflate(resId, parent, false);
		final int pos = position;
		// Every call inflates a new row, so open or closed state never carries from one position to
		// another.

		final LinearLayout noticeDetail = (LinearLayout) v.findViewById(R.id.ll_notice);
		TextView txtTitle = (TextView) v.findViewById(R.id.txt_notice_title);
		LinearLayout btnMore = (LinearLayout) v.findViewById(R.id.btn_more);
		Button btnMore2 = (Button) v.findViewById(R.id.btn_more2);
		TextView txtContents = (TextView) v.findViewById(R.id.txt_notice_content);

		txtTitle.setText(mDic.get(pos).getString("n_subject"));
		txtContents.setText(mDic.get(pos).getString("n_content"));

		// Both buttons toggle the notice body open and closed
		btnMore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Here v is the clicked button, and findViewById returns a view whose own id
				// matches, so each button keeps its own selected flag. For example, tapping
				// btn_more selects it and shows the body. Tapping btn_more2 next finds its flag
				// clear, so it shows the body again. Tapping btn_more once more hides the body
				// while btn_more2 stays selected.
				if (v.findViewById(R.id.btn_more).isSelected()) {
					v.findViewById(R.id.btn_more).setSelected(false);
					noticeDetail.setVisibility(View.GONE);
				} else {
					v.findViewById(R.id.btn_more).setSelected(true);
					noticeDetail.setVisibility(View.VISIBLE);
				}
			}
		});
		btnMore2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (v.findViewById(R.id.btn_more2).isSelected()) {
					v.findViewById(R.id.btn_more2).setSelected(false);
					noticeDetail.setVisibility(View.GONE);
				} else {
					v.findViewById(R.id.btn_more2).setSelected(true);
					noticeDetail.setVisibility(View.VISIBLE);
				}
			}
		});

		return v;
	}

}
