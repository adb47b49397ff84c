/*
 * Serial queue that runs client app actions one at a time on a QueueProcessor thread. wrapAction
 * packages an action type and its arguments with the app and the two callback objects held at that
 * moment, then enqueues the result. runHandlerMonitor starts the thread that passes each queued
 * item to handle. setCallbacks should be called before any wrapAction, because an Action keeps the
 * callbacks it was built with.
 */
package se.galdavel.epas.connections.classes;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import se.galdavel.epas.connections.interfaces.IEpasClientDisplayCallback;
import se.galdavel.epas.connections.interfaces.IEpasClientMiscCallback;
import se.galdavel.epas.services.IClientApp;
import se.galdavel.epas.utils.Action;
import se.galdavel.epas.utils.Logger;
import se.galdavel.epas.utils.QueueProcessor;
import se.galdavel.epas.utils.Utils;

/**
 * ePAS Client Handler
 */

class EpasClientHandler extends QueueProcessor<Action> {

	private IClientApp mApp;

	public IClientApp getApp() {
		return mApp;
	}

	private IEpasClientDisplayCallback mEpasClientDisplayCallback;
	private IEpasClientMiscCallback mEpasClientMiscCallback;

	public void setCallbacks(IEpasClientDisplayCallback epasClientDisplayCallback, IEpasClientMiscCallback epasClientMiscCallback) {
		mEpasClientDisplayCallback = epasClientDisplayCallback;
		mEpasClientMiscCallback = epasClientMiscCallback;
	}

	public EpasClientHandler(IClientApp app) { mApp = app; }

	public void wrapAction(Utils.ActionType actionType, Object... objects) {
		// The callbacks are captured per action, so a later setCallbacks does not affect actions
		// already queued.
		enqueue(new Action(actionType, mApp, mEpasClientDisplayCallback, mEpasClientMiscCallback, objects));
	}

	/// Start thread to run application scheduler
	public void runHandlerMonitor() {
		startThreaded("Handler thread", null, 2000, Thread.NORM_PRIORITY);
	}

	/// Run a queued action under the client lock
	@Override
    protected void handle(Action item) {
		if (item != null) {
			// The action runs while this object's monitor and the fair lock are both held; any
			// exception from invoke is logged, so the queue thread keeps going, and finally always
			// releases the lock.
			synchronized (this) {
				try {
					mClientLock.lock();
					item.invoke();
				} catch (Exception ex) {
					Logger.Error("Exception in handler execution: " + ex.toString());
				}
				finally {
					mClientLock.unlock();
				}
			}
		}
	}

	/// Client access lock
	private Lock mClientLock = new ReentrantLock(true);

	/// Handle log message
	@Override
	protected void log(String logText) {
		Logger.Error("Handler monitor error: " + logText);
	}

}
