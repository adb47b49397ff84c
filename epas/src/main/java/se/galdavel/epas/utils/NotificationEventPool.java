package se.galdavel.epas.utils;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Reuses the events on which a sender waits for its reply.
 */
public final class NotificationEventPool {
    private NotificationEventPool() {}

    /**
     * An AutoResetEvent whose timed wait ends as a timeout when the thread is interrupted.
     */
    public static class Event extends AutoResetEvent {
        public Event() {
            super(false);
        }

        @Override
        public boolean waitOne(long timeout) {
            try {
                return super.waitOne(timeout);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    private static final Deque<Event> mFreeEvents = new ArrayDeque<>();

    /**
     * Hands out a closed event.
     */
    public static synchronized Event get() {
        Event event = mFreeEvents.poll();
        if (event == null) {
            event = new Event();
        }
        event.reset();
        return event;
    }

    public static synchronized void release(Event event) {
        if (event != null) {
            mFreeEvents.push(event);
        }
    }
}
