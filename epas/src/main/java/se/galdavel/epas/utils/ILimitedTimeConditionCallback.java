/*
 * Supplies a single yes-or-no condition for a caller to test.
 */
package se.galdavel.epas.utils;

public interface ILimitedTimeConditionCallback {
    boolean checkCondition();
}
