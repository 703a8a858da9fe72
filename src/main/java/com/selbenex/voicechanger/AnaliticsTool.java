/*
 * Holds one activity and reports its analytics session start or stop to EasyTracker, each call on
 * a new background thread so the caller's thread does not wait for it.
 */
package com.selbenex.voicechanger;

import android.app.Activity;

import com.google.analytics.tracking.android.EasyTracker;

public class AnaliticsTool {
	Activity act;
	
	public AnaliticsTool(Activity activity) {
		act= activity;
	}
	
	public void startSession() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				EasyTracker.getInstance(act).activityStart(act);				
			}
		});		
		thread.start();
	}
	
	public void stopSession() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				EasyTracker.getInstance(act).activityStop(act); 
			}
		});
		thread.start();
	}
	
}
