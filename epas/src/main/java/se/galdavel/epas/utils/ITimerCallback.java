/*
 * Declares one callback, onTimer, which is handed an application object.
 */
package se.galdavel.epas.utils;

public interface ITimerCallback {
    void onTimer(Object applicationObject);
}
