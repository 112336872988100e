/*
 * Moves a ProgressBar forward on a Timer. start shows 1, then a tick every 500 ms sets 50, 75 and
 * 100, and the tick after 100 cancels the timer. requestStop makes the next tick jump to 100.
 * cancelTimer also clears the stop request, so a later start begins normally.
 */
package com.vallevex.wifione.utils;

import android.widget.ProgressBar;

import java.util.Timer;
import java.util.TimerTask;

public final class ProgressController {
	private ProgressBar progressBar;
	int maxProgress = 100;
	int stepValue = 50;
	Timer timer;
	int progressValue = -1;
	private boolean stopRequested = false;

	public ProgressController(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	public void start() {
		progressValue = -1;
		setProgressValue(1);
		new Thread(new Runnable() {
			@Override
			public void run() {
				timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						if (progressValue == 100) {
							cancelTimer();
						} else if (progressValue < 0) {
							// start
							progressValue = stepValue;
						} else {
							// Adds stepValue / 2, which is 25 with the defaults.
							progressValue += (stepValue / 2);
						}
						if (isStopRequested()) {
							progressValue = maxProgress;
						}
						// Runs on the Timer thread, so setProgress is called off the main thread.
						setProgressValue(progressValue);
					}
				}, 0, 500);
			}
		}).start();
	}

	public void requestStop() {
		this.stopRequested = true;
	}

	public boolean isStopRequested() {
		return this.stopRequested;
	}

	public void cancelTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		stopRequested = false;
	}

	public void setProgressValue(int value) {
		progressBar.setProgress(value);
	}
}
