/*
 * A ListView that tells a listener when scrolling stops with the last row on screen. onScroll
 * keeps listDownFlag true while the last item is visible, and onScrollStateChanged calls
 * scrollDown with the adapter's row count once scrolling goes idle in that state.
 */
package com.welrilia.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

//리스트뷰 아래로 더 스크롤 했을 경우 Event 처리를 위한 ListView
public class MoreDownListView extends ListView {
	private boolean listDownFlag;
	private MoreDownListViewListener listener;
	
	public interface MoreDownListViewListener {
		public void scrollDown(int count);
	}
	
	public MoreDownListView(Context context) {
		super(context);
	}

	public MoreDownListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MoreDownListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	
	/**
	 * Replaces any scroll listener set earlier. An adapter must be attached before scrolling stops
	 * at the bottom, because its count is read at that moment.
	 */
	public void setOnMoreDownListener(MoreDownListViewListener listener) {
		this.listener = listener;

		setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && listDownFlag) {
					MoreDownListView.this.listener.scrollDown(getAdapter().getCount());
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
					listDownFlag = (totalItemCount > 0) && (firstVisibleItem + visibleItemCount >= totalItemCount);
			}
		});
	}
}
