/*
 * Fires onTick once after a delay. The constructor stores the listener and period and calls start,
 * whose thread sleeps nTime milliseconds and then sends message 0 to the handler. The handler is
 * built on the constructing thread's Looper, so onTick runs on that thread. stop interrupts the
 * sleep so no tick is sent, and each start schedules exactly one tick.
 */
package com.welrilia.common;

import android.os.Handler;
import android.os.Message;

public class Timer implements Runnable {

	public interface TimerListener { 
		public void onTick();
	} 
	  
	private Thread thread; 

	TimerListener eventListener;    /* 이벤트 리스너 */  
	private long nTime;     /* 타이머 주기  */
	
	
	public Timer(TimerListener event, long time) 
	{ 
		eventListener = event; 
		nTime = time;   
		start(); 
	} 
	
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if(msg.what == 0)
			{
				if(eventListener != null) eventListener.onTick();    // 리스너에 onTick 함수 실행 
			}  
		}
	};   
	
	public void start() //스레드 시작
	{ 	
		synchronized(this) 
		{ 
			thread = new Thread(this); 
			thread.start(); 
		} 
	} 
	 
	public void stop()  //스레드 종료 
	{ 
		synchronized(this) 
		{ 
			thread.interrupt();     // 인터럽트를 걸어 중지 
			thread = null; 
		} 
	} 

	@Override
	public void run()   //스레드 함수.. 
	{ 
		try { 
			Thread.sleep(nTime); 
		} catch (InterruptedException e) { return; }  // stop() 로 끊기면 tick 하지 않는다
			
		// UI 관련한 내용은 스레드에서는 건들 수 없다.. 그래서 메시지를 쓴다 
		handler.sendEmptyMessage(0); 
	} 
}
