/*
 * Holds a secret char array that overwrites itself with '*' once it has gone unread for period
 * milliseconds. Each read records the access time and schedules another check, and a check only
 * wipes the value when a full period has passed since the last read. All state changes lock on the
 * array itself.
 */
package com.meldetix.podpisuj.desktopapp.crypto;

import java.util.Arrays;
import java.util.Date;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class VolatileValue {
	
	private final char[] value;
	
	private final Date accessed = new Date();
	
	private final Timer timer = new Timer();
	
	private final long period;
	
	private boolean vaporized;
	
	private TimerTask newTimerTask() {
		return new TimerTask() {
			@Override
			public void run() {
				synchronized (value) {
					if (System.currentTimeMillis() >= accessed.getTime() + period) {
						vaporize();
					}
				}
			}				
		};
	}

	public char[] getValue() {
		synchronized (value) {
			if (vaporized) {
				return null;
			}
			accessed.setTime(System.currentTimeMillis());
			timer.schedule(newTimerTask(), period);
			return value;
		}
	}
	
	/**
	 * Fills the array that was passed in, not a copy, and stops the timer; every later getValue
	 * call returns null.
	 */
	public void vaporize() {
		synchronized (value) {
			Arrays.fill(value, '*');
			vaporized = true;
			timer.cancel();
		}
	}

	public VolatileValue(char[] value, long period) {
		Objects.requireNonNull(value);
		if (period < 0) {
			throw new IllegalArgumentException("Period must be non-negative.");
		}
		this.value = value;
		this.period = period;
		timer.schedule(newTimerTask(), period);
	}
}
