/*
 * Single-signal gate. set opens it and wakes all waiters, and the first waiter to take the monitor
 * closes it again, so each set releases one waitOne while the rest keep waiting. A set with no
 * waiters stays open for the next call.
 */
package se.galdavel.epas.utils;

public class AutoResetEvent {

	private final Object mMonitor = new Object();
	private volatile boolean mIsOpen = false;

	public AutoResetEvent(boolean open){
		mIsOpen = open;
	}

	public void waitOne() throws InterruptedException{
		synchronized (mMonitor) {
			while (!mIsOpen) {
				mMonitor.wait();
			}
			mIsOpen = false;
		}
	}

	/**
	 * Returns true only if signalled. The flag is cleared either way.
	 */
	public boolean waitOne(long timeout) throws InterruptedException {
		boolean isOpen = false;
		synchronized (mMonitor) {
			long t = System.currentTimeMillis();
			while (!mIsOpen){
				mMonitor.wait(timeout);
				if (System.currentTimeMillis() - t >= timeout){
					break;
				}
			}
			isOpen = mIsOpen;
			mIsOpen = false;
			return isOpen;
		}
	}

	public void set(){
		synchronized (mMonitor) {
			mIsOpen = true;
			mMonitor.notifyAll();
		}
	}

	public void reset(){
		mIsOpen = false;
	}

}
