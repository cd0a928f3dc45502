/*
 * Shows members as rows for an AdapterView, one per Dictionary in the shared list: distance in km,
 * nick with age, a comment line and a thumbnail picked by mm_sex. Two buttons per row forward that
 * member's values to the ChatOnClick callback given at construction, which decides what a message
 * or chat tap does. The values are read once when the row is bound and captured by the listeners.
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

public class AroundAdapter extends BaseAdapter {
	Context mContext;
	ArrayList<Dictionary> mDic;
	LayoutInflater inflater;
	ChatOnClick listener;
	int resId;
	
	Button btnChat;
	Button btnMessage;
	/**
	 * onClickMessage gets the member index and the distance in km; onClickChat gets the index with
	 * age, sex and nick as strings.
	 */
	public interface ChatOnClick{ 
		public void onClickChat(int idx, String age, String sex, String nick); 
		public void onClickMessage(int idx, int km);
		public void imageClick(String url);
	}

	
	public AroundAdapter(Context context, ArrayList<Dictionary> dic, int resId, ChatOnClick ChatOnClick)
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
		return position;
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		
		// A new row is inflated on every call from the layout in resId, and convertView is not
		// reused.
		View v = inflater.inflate(resId, parent, false);
		final int pos = position;
		final int idx = mDic.get(pos).getInt("mmIdx");
		final int km = mDic.get(pos).getInt("dist");
		final String age = mDic.get(pos).getString("mm_age");
		final String sex = mDic.get(pos).getString("mm_sex");
		final String nick = mDic.get(pos).getString("mmNick");
		ImageView imgView = (ImageView)v.findViewById(R.id.img_chat);
		TextView txtKm = (TextView)v.findViewById(R.id.txt_chat_km);
		txtKm.setText(mDic.get(pos).getInt("dist") + "km");
		TextView txtNick = (TextView)v.findViewById(R.id.txt_chat_nick);
		if("1".equals(mDic.get(pos).getString("mm_sex")))
		{
			
		}
		// The label is nick, a bar, then age, so nick abc with age 25 reads "abc | 25".
		txtNick.setText(mDic.get(pos).getString("mmNick") + " | " + mDic.get(pos).getString("mm_age"));
		TextView txtSubject = (TextView)v.findViewById(R.id.txt_chat_subject);
		txtSubject.setText(mDic.get(pos).getString("comment"));
		// Only the exact string "1" selects the man thumbnail; any other mm_sex value gets the
		// woman thumbnail.
		if(sex.equals("1"))
			imgView.setBackgroundResource(R.drawable.thum_man);
		else
			imgView.setBackgroundResource(R.drawable.thum_woman);
		
		// btnMessage and btnChat are fields overwritten on each bind, so they hold only the last
		// bound row's buttons; each listener still keeps its own row's captured values.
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
				listener.onClickChat(idx, age, sex, nick);
			}
		});
		
		return v;
	}
}
