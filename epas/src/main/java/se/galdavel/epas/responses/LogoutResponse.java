/*
 * Builds a logout response from an EpasMessage, taking the logged-out flag from its response
 * result and rendering it in toString.
 */
package se.galdavel.epas.responses;

import se.galdavel.epas.services.ApiDefinitions;
import se.galdavel.epas.utils.EpasMessage;
import se.galdavel.epas.utils.StringUtils;

/**
 * Response from EPAS upon completion of a logout operation.
 */
public class LogoutResponse extends SimpleResponse {

    private boolean mLoggedOut;
    public boolean isLoggedOut() { return mLoggedOut; }

    public LogoutResponse(EpasMessage epasMessage) {
        super(epasMessage);

        mLoggedOut = epasMessage.mResponseResult;
    }


    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();

        // On success only "Logout successful" is shown; on failure the error condition goes in
        // brackets and extra information in parentheses, each only when set.
        if (mLoggedOut){
            stringBuilder.append("Logout successful");
        } else {
            stringBuilder.append("Logout failed");
            if (mErrorCondition != ApiDefinitions.ErrorConditions.None) {
                stringBuilder.append(" [");
                stringBuilder.append(mErrorCondition.toString());
                stringBuilder.append("]");
            }
            if (StringUtils.isNoneEmpty(mAdditionalInformation)) {
                stringBuilder.append(" (");
                stringBuilder.append(mAdditionalInformation);
                stringBuilder.append(")");
            }
        }

        return stringBuilder.toString();
    }


}
