/*
 * Runs a callback repeatedly on a java.util.Timer background thread, passing it the same
 * application object each time; the schedule can be replaced with change or ended with stop.
 */
package se.galdavel.epas.utils;

import java.util.Timer;
import java.util.TimerTask;

public class ThreadTimer
{
	public ThreadTimer (ITimerCallback timerCallback, long delayTimeInMillis, long timerIntervalInMillis, Object applicationObject) 
	{
		mTimerCallback = timerCallback;
		mApplicationObject = applicationObject;
		TimerTask timerTask = new TimerTask()
		{
		    @Override
		    public void run()
		    {
		    	// Runs on the timer's thread, not the caller's.
		    	mTimerCallback.onTimer(mApplicationObject);
		    }
		};
		mTimer = new Timer();	
		mTimer.schedule(timerTask, delayTimeInMillis, timerIntervalInMillis);
	}
	
	public void change (long delayTimeInMillis, long timerIntervalInMillis) 
	{
		TimerTask timerTask = new TimerTask()
		{
		    @Override
		    public void run()
		    {
		    	mTimerCallback.onTimer(mApplicationObject);
		    }
		};
		// A cancelled Timer accepts no new tasks, so the old one is stopped and a fresh one built.
		mTimer.cancel();
		mTimer = new Timer();	
		mTimer.schedule(timerTask, delayTimeInMillis, timerIntervalInMillis);
	}
	
	public void stop () 
	{
		mTimer.cancel();
	}
	
	private ITimerCallback mTimerCallback = null;
	private Object mApplicationObject = null;
	private Timer mTimer = null;
}
