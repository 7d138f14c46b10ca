/*
 * Draws a strip 12 * scaleFactor px tall showing progress through a 60-second window, with
 * labelled ticks every 15 seconds. startUpdate runs a Timer that adds 0.2 s every 200 ms and posts
 * invalidate() through the hosting Activity, so the context must be an Activity. After 45 s the
 * bar holds at 75% width while the ticks slide left.
 */
package hk.teldato.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

public class TimeIndicatorView extends View {
	Timer updateTimer;
	TimerTask updateTimerTask;
	
	private static final int TIME_DURATION = 60;
	private static final int MOVING_DURATION = 45;
	private static final int TIME_INTERVAL = 200;
	
	/**
	 * Advanced on the timer thread and read by onDraw on the UI thread, hence volatile.
	 */
	volatile double curTime = 0;
	
	float scaleFactor;
	Paint boxPaint;
	
	public TimeIndicatorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialise();
	}
	
	public TimeIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialise();
	}
	
	public TimeIndicatorView(Context context) {
		super(context);
		initialise();
	}
	
	void initialise() {
		boxPaint = new Paint();
		boxPaint.setColor(Color.YELLOW);
		
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Only the large size class gets 1.45 times the density; xlarge and the rest use the
		// density alone.
		if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == 
		        Configuration.SCREENLAYOUT_SIZE_LARGE) {
			scaleFactor = metrics.density * 1.45f;
		}
		else
			scaleFactor = metrics.density;
	}

	public void startUpdate() {
		
		// Does nothing while a timer runs; a new start resets curTime, which stopUpdate leaves as
		// is.
		if(updateTimer == null) {
			updateTimerTask = new UpdateTask();
			curTime = 0;
			updateTimer = new Timer();
			updateTimer.scheduleAtFixedRate(updateTimerTask, 0, TIME_INTERVAL);
		}
	}
	
	public void stopUpdate() {
		if(updateTimer != null) {
			updateTimer.cancel();
			updateTimer = null;
		}
	}
		
	private class UpdateTask extends TimerTask {
		@Override
		public void run() {
			curTime += (double)TIME_INTERVAL / 1000;
			((Activity)getContext()).runOnUiThread(new Runnable() {
				@Override
				public void run() {	invalidate();	}
			});
		}
	}
	
	private int getColorAccordingToTime() {
		return curTime < (double)(TIME_DURATION) / 2 ? Color.YELLOW : Color.GREEN;
	}
	
	private int getWidthWithTime() {
		// 30 s gives half the width; from 45 s it stays at 45 / 60 = 0.75.
		return curTime < MOVING_DURATION ? (int) (curTime / TIME_DURATION * getWidth()) : (int)(getWidth() * 0.75f);
	}
	
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
				
		boxPaint.setColor(getColorAccordingToTime());	
		canvas.drawRect(0, 0, getWidthWithTime(), 12 * scaleFactor, boxPaint);
				
		int divCount =  TIME_DURATION / 15;
		// The window begins at 0 until 45 s, then trails curTime by 45 s.
		double startTime = curTime > MOVING_DURATION ? (curTime - MOVING_DURATION) : 0;
		
		// first tick is the next multiple of 15 seconds after the visible start time
		int startSec = 0;
		for(startSec = (int)(1 + startTime);startSec % 15 != 0; startSec++);
		for(int i = 0;i < divCount;i++) {
			int secEnd = startSec + 15 * i;
			
			// Start 0 gives ticks 15, 30, 45 and 60, and 60 lands at ratio 1 on the right edge and
			// is skipped; start 50.2 gives 60, 75, 90 and 105 at about 0.16, 0.41, 0.66 and 0.91.
			double ratio = (secEnd - startTime) / TIME_DURATION;
			if(ratio != 1) {
				float xcor = (float) (getWidth() * ratio);
				
				boxPaint.setColor(Color.WHITE);
				canvas.drawRect(xcor, 0, xcor + 2 * scaleFactor, 12 * scaleFactor, boxPaint);
				
				boxPaint.setColor(Color.BLACK);
				boxPaint.setTextSize(11 * scaleFactor);
				boxPaint.setTextAlign(Align.CENTER);
				canvas.drawText(getStringFromSec(secEnd), xcor, 21 * scaleFactor, boxPaint);
			}
		}
	}
	
	/**
	 * 75 gives "1m15s", 60 gives "1m", 45 gives "45s" and 0 gives "0s".
	 */
	private String getStringFromSec(int sec) {
		int min = (int) (sec / 60f);
		int s = sec % 60;
		String result = null;
		
		String str_min = min == 0 ? "" : String.format("%dm", min);
		String str_s = s == 0 ? "" : String.format("%ds", s);
		
		if(min != 0 || s != 0)
			result = String.format("%s%s", str_min, str_s);
		else
			result = "0s";
		
		return result;
	}
}
