/*
 * Lists conversations per member, one row per Dictionary. Each row shows a thumbnail chosen by
 * mm_sex, a message count badge, distance, date, nick and subject. A tap on the row body passes
 * that member's index, age, nick and sex to the MessageOnClick callback given at construction. The
 * passed values are read when the row is bound.
 */
package com.welrilia.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrilia.common.Dictionary;
import com.welrilia.ssumtalk12.R;

import java.util.ArrayList;

public class MessageAdapter extends BaseAdapter {
	Context mContext;
	ArrayList<Dictionary> mDic;
	LayoutInflater inflater;
	MessageOnClick listener;
	int resId;
	
	Button btnMessage;
	public interface MessageOnClick{ 
		/**
		 * The arguments arrive in the order index, age, nick, sex, so implementations must not
		 * swap nick and sex.
		 */
		public void onClickMessage(int idx, String age, String nick, String sex);
	}

	
	public MessageAdapter(Context context, ArrayList<Dictionary> dic, int resId, MessageOnClick MessageOnClick)
	{
		mContext = context;
		mDic = dic;
		this.resId = resId;
		this.listener = MessageOnClick;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
		// The position is used as the id and moves with the list.
		return position;
	}
	
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		
		// Every call builds a new row and ignores convertView, so the click listener below is
		// bound to this row's record only.
		View v = inflater.inflate(resId, parent, false);
		final int pos = position;
		// This adapter reads underscore keys such as mm_idx and mm_nick.
		final int idx = mDic.get(pos).getInt("mm_idx");
		final String strCnt = mDic.get(pos).getString("msg_Cnt");
		final String age = mDic.get(pos).getString("mm_age");
		final String sex = mDic.get(pos).getString("mm_sex");
		final String nick = mDic.get(pos).getString("mm_nick");
		
		FrameLayout flImg = (FrameLayout)v.findViewById(R.id.fram_img_msg);
		LinearLayout llMsg = (LinearLayout)v.findViewById(R.id.ll_msg);
		TextView txtCnt = (TextView)v.findViewById(R.id.txt_message_cnt);
		TextView txtKm = (TextView)v.findViewById(R.id.txt_msg_km);
		TextView txtDate = (TextView)v.findViewById(R.id.txt_msg_date);
		TextView txtNick = (TextView)v.findViewById(R.id.txt_msg_nick);
		TextView txtSubject = (TextView)v.findViewById(R.id.txt_msg_subject);
		
		if(sex.equals("1"))
			flImg.setBackgroundResource(R.drawable.thum_man);
		else
			flImg.setBackgroundResource(R.drawable.thum_woman);
		
		// Counts longer than two characters switch the badge background and show "+100", so "123"
		// shows "+100" while "99" shows as is.
		if(strCnt.length() > 2)
		{
			txtCnt.setBackgroundResource(R.drawable.main05_number_2);
			txtCnt.setText("+100");
		}
		else
		{
			txtCnt.setText(mDic.get(pos).getString("msg_Cnt"));
		}
		// dist is read as a string here and suffixed, so "7" shows "7km".
		txtKm.setText(mDic.get(pos).getString("dist") + "km");
		txtDate.setText(mDic.get(pos).getString("date"));
		txtNick.setText(mDic.get(pos).getString("mm_nick"));
		txtSubject.setText(mDic.get(pos).getString("mm_subject"));
		
		llMsg.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// idx, age, nick and sex are finals captured at bind time and passed in the
				// interface's own order.
				listener.onClickMessage(idx, age, nick, sex);
			}
		});
		
		return v;
	}
}
