/*
 * Shows a countdown in a TextView, driven by posting itself as a Runnable once a second. Elapsed
 * time is the active session's app time minus startTime, which reset records. The remaining time
 * is shown with an optional prefix coloured black, and "Expired" once it runs out. stop removes
 * pending callbacks. It is called on detach, when no session exists, and when the duration changes
 * while running.
 */
package com.lanbetro.gui;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lanbetro.wickr.WickrSession;
import com.lanbetro.wickr.WickrUtil;

public class ReverseChrono extends TextView implements Runnable {

	long startTime = 0;
	long overallDuration = 0;
	long warningDuration = 0;
	boolean isRunning = false;
	String prefixString = null;
	
	public ReverseChrono(Context context, AttributeSet attrs) {
		super(context, attrs);
		reset();
	}

	public void setPrefixString(String str){
		prefixString = str;
	}
	
	public void updateText(String text) {
		if (prefixString != null) {
			String str = prefixString + " " + text;
			Spannable spannableText = new SpannableString(str);

			// Only the prefix is coloured black; the time keeps the view's own text colour.
			spannableText.setSpan(new ForegroundColorSpan(Color.BLACK), 0,
					prefixString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			setText(spannableText);
		} else
			setText(text);
	}

	public void reset() {
		try {
			startTime = WickrSession.getActiveSession().getLocalAppTime();

		} catch (NullPointerException e) {
			stop();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		stop();
	}

	public void stop() {
		removeCallbacks(this);
		isRunning = false;
	}

	public void setOverallDuration(long dur) {
		if(isRunning)
			stop();
		overallDuration = dur;
	}

	public void setWarningDuration(long dur) {
		warningDuration = dur;
	}

	@Override
	public void run() {
		try {

		        isRunning = true;

			long appTime = WickrSession.getActiveSession().getLocalAppTime();

			long seconds = (appTime - startTime) / 1000;
			
			if (seconds < overallDuration) {
				long rem = overallDuration - seconds;
				String dS = WickrUtil.destructTimeToString(rem);
				updateText(dS);
				// Each tick lowers overallDuration by one and reposts itself after 1000ms. Once
				// the check fails no further tick is posted, so "Expired" stays shown.
				overallDuration--;
				postDelayed(this, 1000);
			} else {
				updateText("Expired");
			}
		} catch (NullPointerException e) {
			stop();
		}
	}
	
	public boolean isRunning(){
	    return isRunning;
	}
}
