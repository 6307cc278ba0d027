/*
 * Base for loop-running components that share two one-way flags, stop and shut down, and wake
 * threads waiting on a lock the subclass supplies whenever either flag is raised.
 */
package com.peldatec.eve;

/**
 * a class that will run a loop. All of the loops will behave in a similar
 * manner, so they can all be treated in a similar manner. <br>
 * A request to stop will set {@link #isStopRequested()} to true, and will also
 * set {@link #isShuttingDown()} to true. A request to shut down will set
 * {@link #isShuttingDown()} to true. Both wake any threads waiting on the lock.
 * 
 */
public abstract class Stoppable implements Runnable {

	private boolean stopRequest = false;
	private boolean shutdownRequest = false;

	/**
	 * May return null, in which case the flags are still set but no waiting thread is woken.
	 */
	protected abstract Object getLock();

	/**
	 * @return true if a request has been sent to shut down, false otherwise
	 */
	public boolean isShuttingDown() {
		return shutdownRequest;
	}

	/**
	 * begin shutting the component down. Sets {@link #isShuttingDown()} to true
	 * and wakes any threads waiting on the lock
	 */
	public void requestShutDown() {
		shutdownRequest = true;

		Object lock = getLock();
		if (lock == null) {
			return;
		}
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	/**
	 * request to stop the current operation
	 */
	public void requestStop() {
		stopRequest = true;
		// Either branch makes sure the shutdown flag is set and notifies the lock exactly once;
		// neither flag is ever cleared.
		if (!shutdownRequest) {
			requestShutDown();
		}
		else {
			Object lock = getLock();
			if (lock == null) {
				return;
			}
			synchronized (lock) {
				lock.notifyAll();
			}
		}
	}

	/**
	 * @return true if a request has been sent to stop the current operation
	 */
	public boolean isStopRequested() {
		return stopRequest;
	}

}
