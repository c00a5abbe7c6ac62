package com.sellevo.seafight;

/**
 * Runs a worker thread that waits on this object's monitor until destroy sets the flag and wakes
 * it. startServiceThread creates the thread once and on later calls only notifies it. destroy
 * yields in a loop until the thread has exited.
 */
public class BaseRunnable implements Runnable {

	protected Thread thread;
	
	protected volatile boolean destroyed = false;

	public Thread destroy() {
		Thread localT = thread;
		destroyed = true;
		synchronized (this) {
			notifyAll();
		}
		if (localT != null) {
			while (localT.isAlive()) {
				Thread.yield();
			}
		}
		return thread;
	}
	
	protected synchronized void startServiceThread() {
		destroyed = false;
		if (thread == null) {
			thread = new Thread(this);
			Thread localT = thread;
			while (localT != null && localT.isAlive()) {
				Thread.yield();
			}
			thread.start();
		} else {
			notifyAll();
		}
	}
	
	public synchronized void run() {
		try {
			while (!destroyed) {
				if (!destroyed) {
					try {
						wait();
					} catch (Exception e) {
					}
				}
			}
		} catch (Throwable t) {

		}
		// Cleared on exit so that a later startServiceThread creates a new thread.
		thread = null;
	}
	
}
