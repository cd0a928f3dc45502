/*
 * Checks the Recommend ads list. The server's ad list is reached by reflection and padded with 20
 * entries so that a second page exists. The first page shows 20, scrolling down loads the rest,
 * and tapping an ad opens its URL with ACTION_VIEW. The finally block trims the list back, so
 * later tests see only the seed.
 */
package com.welrilia.ssumtalk12;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import android.content.Intent;
import android.widget.ListView;

// The ads list.
public class RecommendTest extends AppTestBase {
	@Test
	public void seedAdsShowMoreOnScrollAndTapOpensUrl() {
		List<String[]> ads = ReflectionHelpers.getField(server, "ads");   // the seed has 3: add more for a second page
		int seeded = ads.size();
		for (int i = 0; i < 20; i++) ads.add(new String[] { "더보기" + i, "", "http://ads.example/" + i, "ad1.png" });
		try {
			Recommend rec = Robolectric.buildActivity(Recommend.class).setup().get();
			ListView list = rec.findViewById(R.id.chat_list);
			// The first page is capped at 20 although 3 + 20 = 23 ads exist.
			waitFor("the ads", () -> list.getAdapter() != null && list.getAdapter().getCount() == 20);
			assertEquals("이벤트", text(list.getAdapter().getView(0, null, list), R.id.txt_ad_title));
			assertEquals("여행 특가", text(list.getAdapter().getView(2, null, list), R.id.txt_ad_title));

			AroundTest.scrollDown(list);
			// After the scroll, all 23 show: the 3 seeded plus the 20 added.
			waitFor("more ads", () -> list.getAdapter().getCount() == seeded + 20);

			// Row 1 is a seeded ad, whose own URL is what the started Intent must carry.
			list.getAdapter().getView(1, null, list).findViewById(R.id.ll_ad_body).performClick();
			Intent open = shadowOf(rec).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, open.getAction());
			assertEquals("http://ads.example/food", open.getDataString());
		} finally {
			ads.subList(seeded, ads.size()).clear();
		}
	}
}
