/*
 * Renders a chat conversation with one message per Dictionary. A message whose mmIdx equals the
 * "idx" value in shared preferences goes in the own-message block with its send time and an unread
 * mark. Any other message goes in the partner block with its receive time and a thumbnail chosen
 * by mm_sex. A parseReg date header appears above row 0 and above each row whose parseReg differs
 * from the row before it, so the list must already be in display order.
 */
package com.welrilia.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrilia.common.Dictionary;
import com.welrilia.common.MLog;
import com.welrilia.common.Util;
import com.welrilia.ssumtalk12.R;

import java.util.ArrayList;

public class ListAdapter_Chat extends BaseAdapter {
	Context mContext;	
	int resId;
	ArrayList<Dictionary> mDic;
	LayoutInflater inflater;

	public ListAdapter_Chat(Context context, int resId, ArrayList<Dictionary> dic)
	{
		mContext = context;
		this.resId = resId;
		mDic = dic;
		inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() 
	{
		return mDic.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mDic.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		final int pos = position;
		// The signed-in member's idx is reread from shared preferences on each bind; comparing it
		// with the row's mmIdx decides which side the message is drawn on.
		final String strMmIdx = Util.loadSharedPreferences(mContext, "idx");
		View v = inflater.inflate(resId, parent, false);
		LinearLayout llTarget = (LinearLayout)v.findViewById(R.id.ll_user);
		LinearLayout llMy = (LinearLayout)v.findViewById(R.id.ll_my);
		LinearLayout llRegdate = (LinearLayout)v.findViewById(R.id.ll_date);
		TextView txtTopRegdate = (TextView)v.findViewById(R.id.txt_chat_date);
		TextView txtReceive = (TextView)v.findViewById(R.id.txt_chat_receive);
		TextView txtReceiveDate = (TextView)v.findViewById(R.id.txt_chat_receive_date);
		TextView txtSend = (TextView)v.findViewById(R.id.txt_chat_send);
		TextView txtSendDate = (TextView)v.findViewById(R.id.txt_chat_send_date);
		ImageView imgMyTalkCheck = (ImageView)v.findViewById(R.id.img_my_talk_check);
		ImageView imgSex = (ImageView)v.findViewById(R.id.img_chat_detail);

		
		// All three blocks start hidden so that only the branches below decide what appears.
		llMy.setVisibility(View.GONE);
		llTarget.setVisibility(View.GONE);
		llRegdate.setVisibility(View.GONE);
		
		// Takes the part of regdate after the first space and splits it on colons, so a time part
		// of 13:45:10 shows as 13:45. regdate needs a space and at least one colon after it, or
		// the indexing throws.
		String[] strMyChatTime_ = mDic.get(pos).getString("regdate").split(" ")[1].split(":");
		String sex = mDic.get(pos).getString("mm_sex");
		
		MLog.e("test", "get sex--> " + sex);
		if(mDic.get(pos).getString("mmIdx").equals(strMmIdx))
		{
			llMy.setVisibility(View.VISIBLE);
			txtSendDate.setText(strMyChatTime_[0] + ":" + strMyChatTime_[1]);
			// ciReadState "0" shows the check image beside the own message; any other value hides
			// it.
			if(mDic.get(pos).getString("ciReadState").equals("0"))
				imgMyTalkCheck.setVisibility(View.VISIBLE);
			else
				imgMyTalkCheck.setVisibility(View.GONE);
			
			// When ciType is "1" the text bubble is hidden; for any other type it shows ciDesc.
			if("1".equals(mDic.get(pos).getString("ciType")))
				txtSend.setVisibility(View.GONE);
			else
			{
				txtSend.setVisibility(View.VISIBLE);
				txtSend.setText(mDic.get(pos).getString("ciDesc"));
			}
		}
		else
		{			
			llTarget.setVisibility(View.VISIBLE);
			txtReceive.setText(mDic.get(pos).getString("ciDesc"));
			txtReceiveDate.setText(strMyChatTime_[0] + ":" + strMyChatTime_[1]);
			if("1".equals(mDic.get(pos).getString("ciType")))
				txtReceive.setVisibility(View.GONE);
			else
			{
				txtReceive.setVisibility(View.VISIBLE);
				txtReceive.setText(mDic.get(pos).getString("ciDesc"));
			}
			
			// A thumbnail is set only on partner messages: "1" gives the man image and anything
			// else the woman image.
			if(sex.equals("1"))
				imgSex.setBackgroundResource(R.drawable.thum_man);				
			else
				imgSex.setBackgroundResource(R.drawable.thum_woman);
		}
		// Example: parseReg values A, A, B give a header on row 0, none on row 1 and one on row 2.
		if(pos == 0)
		{
			llRegdate.setVisibility(View.VISIBLE);
			txtTopRegdate.setText(mDic.get(pos).getString("parseReg"));
			
		}		
		else if(pos > 0)
		{
			MLog.d("dydgnl","get currentPos.." + pos);
			MLog.d("dydgnl","get pos-1 date.." + mDic.get(pos - 1).getString("parseReg"));
			MLog.d("dydgnl","get pos date.." + mDic.get(pos).getString("parseReg"));

			if(mDic.get(pos - 1).getString("parseReg").equals(mDic.get(pos).getString("parseReg")))
				llRegdate.setVisibility(View.GONE);
			else
			{				
				llRegdate.setVisibility(View.VISIBLE);
				txtTopRegdate.setText(mDic.get(pos).getString("parseReg"));
			}
		}

		
		return v;
	}
}
