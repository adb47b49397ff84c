/*
 * Keeps process-wide mutable values in one lazily created instance from getInstance: identifier
 * strings, operating parameters, and counters for transaction and service ids.
 */
package se.galdavel.epas.utils.export;

import se.galdavel.epas.services.ApiDefinitions;

public class Globals {
    static private Globals mGlobals = null;
    static synchronized public Globals getInstance() {
        if (mGlobals == null) {
            mGlobals = new Globals();
        }
        return mGlobals;
    }

    public String mTspId = "";
    public String mWorkstationId = "";
    public int mTransactionNumber = 0;
    public ApiDefinitions.OperatingParameters mTxnEnv = new ApiDefinitions().new OperatingParameters();

    /**
     * Pre-increments, so the first id is "1"; after 9999999 it wraps to 1, keeping ids at most
     * seven digits.
     */
    public String newTransactionId() {
        mTransactionNumber++;
        if (mTransactionNumber > 9999999)
            mTransactionNumber = 1;
        return String.valueOf(mTransactionNumber);
    }

    public int mServiceId = 0;

    /**
     * Same scheme, wrapping after 99999.
     */
    public String newServiceId() {
        mServiceId++;
        if (mServiceId > 99999)
            mServiceId = 1;
        return String.valueOf(mServiceId);
    }
}
