/*
 * Lays out a message thread, one Dictionary per row. A row whose mmIdx matches the "idx" stored in
 * shared preferences goes in the own-message block with its send time, and any other row goes in
 * the partner block with its receive time. A parseReg date line shows on the first row and
 * wherever parseReg changes from the previous row, so the list must already be in display order.
 * Universal Image Loader is configured during each bind, but no view here is loaded through it.
 */
package com.welrilia.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.welrilia.common.Dictionary;
import com.welrilia.common.MLog;
import com.welrilia.common.Util;
import com.welrilia.ssumtalk12.R;

import java.util.ArrayList;

public class ListAdapter_Message extends BaseAdapter {
	Context mContext;	
	int resId;
	ArrayList<Dictionary> mDic;
	LayoutInflater inflater;

	public ListAdapter_Message(Context context, int resId, ArrayList<Dictionary> dic)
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
		// The signed-in member's idx comes from shared preferences on every bind and is compared
		// with the row's mmIdx to pick the side.
		final String strMmIdx = Util.loadSharedPreferences(mContext, "idx");
		// A fresh row is inflated on every call; convertView is not reused.
		View v = inflater.inflate(resId, parent, false);
		LinearLayout llTarget = (LinearLayout)v.findViewById(R.id.ll_message_detail_who);
		LinearLayout llMy = (LinearLayout)v.findViewById(R.id.ll_message_detail_my);
		TextView txtReceive = (TextView)v.findViewById(R.id.txt_message_comment1);
		TextView txtSend = (TextView)v.findViewById(R.id.txt_message_comment2);
		TextView txtReceiveDate = (TextView)v.findViewById(R.id.txt_msg_receive_date);
		TextView txtSendDate = (TextView)v.findViewById(R.id.txt_msg_send_date);
		TextView txtDate = (TextView)v.findViewById(R.id.txt_msg_regdate);

		
		// Keeps only hours and minutes from the part of regdate after the first space, so 09:05:30
		// becomes 09:05. It throws if regdate has no space or that part has no colon.
		String[] strMyChatTime_ = mDic.get(pos).getString("regdate").split(" ")[1].split(":");
		
		// Both blocks start hidden, and the sender test below makes exactly one of them visible.
		llMy.setVisibility(View.GONE);
		llTarget.setVisibility(View.GONE);
		
		// UIL
    	ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(mContext)
	    	.threadPriority(Thread.NORM_PRIORITY - 2)
	    	.denyCacheImageMultipleSizesInMemory()
	    	.discCacheFileNameGenerator(new Md5FileNameGenerator())
	    	.tasksProcessingOrder(QueueProcessingType.LIFO)
	    	.writeDebugLogs()
	        .build();
    	
    	// Configures the global ImageLoader singleton with reduced thread priority, MD5-named disc
    	// cache files and last-in-first-out task order.
    	ImageLoader.getInstance().init(config);

		// These options cache in memory and on disc and honour EXIF orientation.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
			    .cacheInMemory(true)
			    .cacheOnDisc(true)
			    .considerExifParams(true)
			    .build();
		
		if(mDic.get(pos).getString("mmIdx").equals(strMmIdx))
		{
			llMy.setVisibility(View.VISIBLE);
			txtSendDate.setText(strMyChatTime_[0] + ":" + strMyChatTime_[1]);
			
			// ciType "1" hides the text; other types show ciDesc as the message body.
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
		}
		// Example: parseReg values X, X, Y show the date on row 0, hide it on row 1 and show it
		// again on row 2.
		if(pos == 0)
		{
			txtDate.setVisibility(View.VISIBLE);
			txtDate.setText(mDic.get(pos).getString("parseReg"));
		}
		else if(pos > 0)
		{
			MLog.d("dydgnl","get currentPos.." + pos);
			MLog.d("dydgnl","get pos-1 date.." + mDic.get(pos - 1).getString("parseReg"));
			MLog.d("dydgnl","get pos date.." + mDic.get(pos).getString("parseReg"));

			// Rows are compared only with their direct predecessor, so an unsorted list can repeat
			// a date line.
			if(mDic.get(pos - 1).getString("parseReg").equals(mDic.get(pos).getString("parseReg")))
				txtDate.setVisibility(View.GONE);
			else
			{
				txtDate.setVisibility(View.VISIBLE);
				txtDate.setText(mDic.get(pos).getString("parseReg"));
			}
		}

		
		return v;
	}
}
