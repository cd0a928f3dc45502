package com.welrilia.ssumtalk12;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.welrilia.common.Timer;

// Job 21: Timer ticks once after its delay; a stopped timer does not tick.
public class TimerTest extends AppTestBase {
	@Test
	public void ticksAfterDelayAndNotWhenStopped() throws Exception {
		int[] ticks = new int[2];
		new Timer(() -> ticks[0]++, 20);
		waitFor("the tick", () -> ticks[0] == 1);

		Timer stopped = new Timer(() -> ticks[1]++, 200);
		stopped.stop();
		Thread.sleep(300);
		waitFor("idle", () -> true);
		assertEquals(0, ticks[1]);
	}
}
