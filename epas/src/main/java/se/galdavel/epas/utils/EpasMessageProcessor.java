package se.galdavel.epas.utils;

import se.galdavel.epas.connections.interfaces.IEpasClientReceiver;

/**
 * Hands each inbound frame to the receiver on a thread of its own, in the order received.
 */
public class EpasMessageProcessor {

    private final IEpasClientReceiver mEpasClientReceiver;
    private volatile boolean mRunning = false;

    private final QueueProcessor<byte[]> mQueue = new QueueProcessor<byte[]>() {
        @Override
        protected void handle(byte[] message) {
            mEpasClientReceiver.handleInboundEpas(message);
        }

        @Override
        protected void log(String message) {
            Logger.Error("EpasMessageProcessor error: " + message);
        }
    };

    public EpasMessageProcessor(IEpasClientReceiver epasClientReceiver) {
        mEpasClientReceiver = epasClientReceiver;
    }

    public void start() {
        mRunning = mQueue.startThreaded("EpasMessageProcessor", null, 2000, Thread.NORM_PRIORITY);
    }

    public void stop() {
        mRunning = false;
        mQueue.stop(2000);
    }

    /**
     * False when the processor is not running.
     */
    public boolean enqueue(byte[] message) {
        if (!mRunning) {
            return false;
        }
        mQueue.enqueue(message);
        return true;
    }
}
