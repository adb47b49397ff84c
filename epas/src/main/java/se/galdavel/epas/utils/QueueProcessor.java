package se.galdavel.epas.utils;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implementerar en generisk trådad kö (med trådat interface mot kön)
 * Kräver att subklass implementerar handle som används mot kö elementen
 *
 * @param <T> Klass typen
 */
public abstract class QueueProcessor<T> {
    private Queue<T> mDataQueue;					// Kön
    /**
     * Static, so every instance shares this lock: queue operations and handle() calls of all
     * processors run one at a time.
     */
    private static Lock mQueueLock = new ReentrantLock(true);	// Lås för kö operationer, delat mellan alla instanser
    private AutoResetEvent mMonitorActivity;		// flagga för kö hanterings tråden
    private AutoResetEvent mThreadStart;			// Startar kömonitor
    private AutoResetEvent mThreadStop;				// Stoppar kömonitor
    private volatile boolean mRunMonitorThread; 	// Monitor tråden ska fortsätta köra
    private volatile boolean mMonitorThreadRunning; // Monitor tråden kör
    private Thread mMonitorThread;					// Monitor tråden

    /**
     * Konstruktor
     */
    public QueueProcessor() {
        mDataQueue = new LinkedList<>();
        mMonitorThreadRunning = false;
        mRunMonitorThread = true;
        mMonitorThread = null;
        mMonitorActivity = new AutoResetEvent(false);
        mThreadStart = new AutoResetEvent(false);
        mThreadStop = new AutoResetEvent(false);
    }

    /**
     * Frågar om (trådad context) kön används
     *
     * @return True om den används
     */
    protected boolean isActive() {
        return mRunMonitorThread;
    }

    /**
     * Startar trådad hantering av kön
     *
     * @param name              Namn på trådad monitorn
     * @param applicationObj    Applications objekt
     * @param timeoutMs         Timeout värde för operation
     * @param priority          Trådprioritet för kömonitorn
     * @return True om starten lyckades
     */
    public boolean startThreaded(String name, Object applicationObj, long timeoutMs, int priority) {
        boolean result = false;

        mQueueLock.lock();

        mMonitorActivity.reset();
        mRunMonitorThread = true;
        mMonitorThread = new Thread(() -> monitorWrapper(applicationObj));
        mMonitorThread.setPriority(priority);
        mMonitorThread.setName(name);
        mMonitorThread.start();

        mQueueLock.unlock();

        try {
            // The result is true only if the monitor thread signalled its start within timeoutMs.
            if (mThreadStart.waitOne(timeoutMs)) {
                result = mMonitorThreadRunning;
            } else {
                result = false;
            }
        } catch (Exception e) {
            // Intentionally left empty
        }
        return result;
    }

    /**
     * Stoppar trådad kömonitor
     * Nollställer kön innan anropet returnerar
     * Dvs om processningen av vissa element avbryts i en handler så försvinner dessa återstående element
     *
     * @param timeoutMs Timeout för att stoppa kömonitorn
     * @return True om kömonitorn stoppades
     */
    public boolean stop(int timeoutMs) {
        boolean result = false;

        mQueueLock.lock();

        if (mMonitorThreadRunning && (mMonitorThread != null)) {
            // Rensa inkommande data
            this.clear();

            mThreadStop.reset();
            mRunMonitorThread = false;
            // Wakes the wait in monitorWrapper so the loop sees mRunMonitorThread as false and
            // exits; the thread is interrupted only when it has not stopped in time.
            mMonitorActivity.set();
            // The lock is let go while waiting, so a monitor thread about to take it can end its
            // loop.
            mQueueLock.unlock();

            try {
                Thread.sleep(1);

                if (mThreadStop.waitOne(timeoutMs)) {
                    result = !mMonitorThreadRunning;
                } else if (mMonitorThread != null) {
                    mMonitorThread.interrupt();
                }
            } catch (InterruptedException ignored) {
                Logger.Error("QueueProcessor::Stop throw Exception in mThreadStop.waitOne");
            }
            mQueueLock.lock();
        } else {
            // Stopping a monitor that is not running counts as success.
            result = true;
        }

        // Reset even when the wait timed out.
        mMonitorThread = null;
        mMonitorThreadRunning = false;
        mQueueLock.unlock();

        return result;
    }

    /**
     * Trådad context för monitor operation
     *
     * @param parameter Applikationsobjektet
     */
    private void monitorWrapper(final Object parameter) {
        // Set before mThreadStart is signalled, so startThreaded() reads true once the wait
        // returns.
        mMonitorThreadRunning = true;
        mThreadStart.set();

        while (mRunMonitorThread) {
            try {
                mMonitorActivity.waitOne();

                // Checked without the lock, so the queue is checked again under the lock before
                // remove().
                while (!mDataQueue.isEmpty() && mRunMonitorThread) {
                    try {
                        T item = null;

                        // The lock is held across handle(), so enqueue() on any instance waits
                        // until handle() returns. A handle() that calls enqueue() on the same
                        // thread still proceeds because the lock is reentrant.
                        mQueueLock.lock();

                        if (!mDataQueue.isEmpty()) {
                            item = mDataQueue.remove();
                        }

                        if (item != null) {
                            handle(item);
                        }
                    } catch (Exception ex) {
                        log(ex.toString());
                    } finally {
                        // Locked inside the try, so the lock is released even when handle()
                        // throws.
                        mQueueLock.unlock();
                    }
                }
            } catch (Exception ignored) {
                Logger.Error("QueueProcessor::Stop throw Exception in mThreadStop.MonitorWrapper");
            }
        }

        // Flags are cleared before mThreadStop is signalled, so stop() reads the thread as no
        // longer running. A thread that a later start has replaced leaves them to the new one.
        if (mMonitorThread == Thread.currentThread()) {
            mMonitorThreadRunning = false;
            mMonitorThread = null;
        }
        mThreadStop.set();
    }

    /**
     * Tömmer kön
     */
    private void clear() {
        mQueueLock.lock();
        mDataQueue.clear();
        mQueueLock.unlock();
    }

    /**
     * Abstrakt metod för hantering av den interna kön
     *
     * @param obj Subklassens format
     */
    protected abstract void handle(T obj);

    /**
     * Generell abstrakt log metod som kan appliceras även mot icke trådad context
     *
     * @param message Loggmeddelandet
     */
    protected abstract void log(String message);

    /**
     * Lägger till ett element i den interna kön
     * Signalerar att detta skall hanteras i en handler via monitortråden
     *
     * @param data Elementet
     */
    public void enqueue(T data) {
        mQueueLock.lock();
        mDataQueue.add(data);
        mQueueLock.unlock();

        mMonitorActivity.set();
    }
}
