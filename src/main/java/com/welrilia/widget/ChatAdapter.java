/*
 * Builds member rows for an AdapterView from a shared list of Dictionary records, showing distance
 * in km, nick, a comment and a thumbnail chosen by mm_sex. Each row has a message button and a
 * chat button that pass the row's member index, plus either the distance or age, sex and nick, to
 * the ChatOnClick callback. All of these values are read when the row is bound.
 */
package com.welrilia.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrilia.common.Dictionary;
import com.welrilia.ssumtalk12.R;

import java.util.ArrayList;

public class ChatAdapter extends BaseAdapter {
	Context mContext;
	ArrayList<Dictionary> mDic;
	LayoutInflater inflater;
	ChatOnClick listener;
	int resId;
	
	Button btnChat;
	Button btnMessage;
	/**
	 * onClickMessage receives index and distance; onClickChat receives index, age, sex and nick in
	 * that order.
	 */
	public interface ChatOnClick{ 
		public void onClickChat(int idx, String age, String sex, String nick); 
		public void onClickMessage(int idx, int km);
		public void imageClick(String url);
	}

	
	public ChatAdapter(Context context, ArrayList<Dictionary> dic, int resId, ChatOnClick ChatOnClick)
	{
		mContext = context;
		mDic = dic;
		this.resId = resId;
		this.listener = ChatOnClick;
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
		// Ids are just positions, so they shift when rows are inserted or removed.
		return position;
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		
		// Each call inflates a new row and does not reuse convertView, so listeners never carry
		// over from another record.
		View v = inflater.inflate(resId, parent, false);
		final int pos = position;
		final int idx = mDic.get(pos).getInt("mmIdx");
		final int km = mDic.get(pos).getInt("dist");
		final String age = mDic.get(pos).getString("mm_age");
		final String sex = mDic.get(pos).getString("mm_sex");
		final String nick = mDic.get(pos).getString("mmNick");
		ImageView imgView = (ImageView)v.findViewById(R.id.img_chat);
		TextView txtKm = (TextView)v.findViewById(R.id.txt_chat_km);
		// dist is read as an int and suffixed, so a distance of 3 shows "3km".
		txtKm.setText(mDic.get(pos).getInt("dist") + "km");
		TextView txtNick = (TextView)v.findViewById(R.id.txt_chat_nick);
		txtNick.setText(mDic.get(pos).getString("mmNick"));
		TextView txtSubject = (TextView)v.findViewById(R.id.txt_chat_subject);
		txtSubject.setText(mDic.get(pos).getString("comment"));
		// Only mm_sex equal to "1" gets the man thumbnail; every other value gets the woman
		// thumbnail.
		if(sex.equals("1"))
			imgView.setBackgroundResource(R.drawable.thum_man);
		else
			imgView.setBackgroundResource(R.drawable.thum_woman);
		
		// These fields are replaced on every bind and only ever point at the most recent row's
		// buttons.
		btnMessage = (Button)v.findViewById(R.id.btn_chat_message);
		btnMessage.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v) 
			{
				listener.onClickMessage(idx, km);
			}
			
		});
		
		btnChat = (Button)v.findViewById(R.id.btn_chat_talk);
		btnChat.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0) {
				// idx, age, sex and nick are finals captured at bind time, so this call reports
				// the record that was shown.
				listener.onClickChat(idx, age, sex, nick);
			}
		});
		
		return v;
	}
}
