package se.galdavel.epas.utils.export;

import se.galdavel.epas.services.ApiDefinitions;

/**
 * Global instance variables
 */
public class Globals {

    // get the instance
    private static Globals mGlobals = null;
    public static Globals getInstance() {
        if (mGlobals == null) {
            mGlobals = new Globals();
        }
        return mGlobals;
    }

    public String mTspId = "";

    public int mTransactionNumber = 0;
    public String newTransactionId() {
        mTransactionNumber++;
        // Wraps to 1 after 9999999, so ids stay within 1..9999999 (at most seven digits) and never
        // return 0.
        if (mTransactionNumber > 9999999) {
            mTransactionNumber = 1;
        }
        return String.valueOf(mTransactionNumber);
    }

    public ApiDefinitions.OperatingParameters mTxnEnv = new ApiDefinitions().new OperatingParameters();

    public int mServiceId = 0;
    public String newServiceId() {
        mServiceId++;
        // Wraps to 1 after 99999, keeping service ids at five digits or fewer.
        if (mServiceId > 99999) {
            mServiceId = 1;
        }

        return String.valueOf(mServiceId);
    }

}
