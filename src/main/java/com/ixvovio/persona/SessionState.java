/*
 * Abstract base that holds a session's item list, its ready and paused flags and four counters.
 */
package com.ixvovio.persona;

import java.util.Vector;

public abstract class SessionState {

	public boolean enabled;

	public String label;

	private Vector items;
	private boolean ready;
	private boolean paused;
	private boolean keepOpen;

	private int totalCount;
	private int readCount;
	private int failCount;
	private int queueCount;


	public SessionState(boolean keepOpen) {

		// reset runs first and does not touch keepOpen, so the constructor's value is set after it
		// and later reset calls leave it as it is.
		reset();
		this.keepOpen = keepOpen;
	}

	public void reset() {

		ready = true;
		items = new Vector(0, 1);

		paused = false;
		queueCount = 0;
		failCount = 0;
		readCount = 0;
		totalCount = 0;
	}
}
