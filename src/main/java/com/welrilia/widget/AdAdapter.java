/*
 * Binds a shared list of Dictionary records to ad rows for an AdapterView. Each row shows the
 * title, the text and a Picasso image from al_img, and a tap on the row body hands that record's
 * al_url to the adOnClick callback given at construction.
 */
package com.welrilia.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.welrilia.common.Dictionary;
import com.welrilia.ssumtalk12.R;

import java.util.ArrayList;

public class AdAdapter extends BaseAdapter {
	Context mContext;
	ArrayList<Dictionary> mDic;
	LayoutInflater inflater;
	adOnClick listener;
	int resId;
	
	Button btnChat;
	Button btnMessage;
	/**
	 * Receives the al_url of the tapped ad; the host decides what to do with it.
	 */
	public interface adOnClick{ public void onClick(String url);}

	
	public AdAdapter(Context context, ArrayList<Dictionary> dic, int resId, adOnClick adOnClick)
	{
		mContext = context;
		mDic = dic;
		this.resId = resId;
		this.listener = adOnClick;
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
		// The position doubles as the id, so an id follows the slot, not the record, when the list
		// changes.
		return position;
	}
	
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		
		// Every call inflates a fresh row from resId and ignores convertView, so each row carries
		// its own listener bound to its own url.
		View v = inflater.inflate(resId, parent, false);
		final int pos = position;
		String title = mDic.get(pos).getString("al_title");
		String content = mDic.get(pos).getString("al_content");
		final String url = mDic.get(pos).getString("al_url");
		ImageView imgView = (ImageView)v.findViewById(R.id.img_ad);
		TextView txtTitle = (TextView)v.findViewById(R.id.txt_ad_title);
		TextView txtContent = (TextView)v.findViewById(R.id.txt_ad_content);
		LinearLayout llBody = (LinearLayout)v.findViewById(R.id.ll_ad_body);
		
		txtTitle.setText(title);
		txtContent.setText(content);
		// The al_img value is appended to a fixed base path; Picasso loads it off the main thread
		// and scales it to 112 by 112 pixels.
		Picasso.with(mContext).load("http://203.0.113.10/mobile/photo/" + mDic.get(pos).getString("al_img")).resize(112, 112).into(imgView);
		
		llBody.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v) {
				// url was captured as final when the row was bound, so the callback gets the value
				// read at that moment.
				listener.onClick(url);
			}
		});
		return v;
	}
}
