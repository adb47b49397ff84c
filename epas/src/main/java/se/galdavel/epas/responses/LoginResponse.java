/*
 * Builds a login response from an EpasMessage: the logged-in flag comes from the message's
 * response result, and the POISoftware.ManufacturerID text is split into a list of feature name
 * and version pairs. toString reports success or failure, adding the error condition and extra
 * information only on failure.
 */
package se.galdavel.epas.responses;

import java.util.ArrayList;
import java.util.List;

import se.galdavel.epas.services.ApiDefinitions;
import se.galdavel.epas.utils.EpasMessage;
import se.galdavel.epas.utils.StringUtils;
import se.galdavel.epas.utils.export.Pair;

public class LoginResponse extends SimpleResponse {

    private boolean mLoggedIn;

    public boolean isLoggedIn() { return mLoggedIn; }

    public List<Pair<String,String>> featureVersions = null;


    public LoginResponse(EpasMessage epasMessage) {
        super(epasMessage);

        mLoggedIn = epasMessage.mResponseResult;

        String manufacturerID = epasMessage.elementValue("POISoftware.ManufacturerID");
        // The manufacturer ID must be non-null, since GetFeatures calls isEmpty on it.
        featureVersions = GetFeatures(manufacturerID);
    }

    private List<Pair<String,String>> GetFeatures(String manufacturerID)
    {
        List<Pair<String,String>> result = new ArrayList<Pair<String,String>>();

        // Empty text gives an empty list; without this check, splitting "" would yield one empty
        // feature.
        if(!manufacturerID.isEmpty()) {
            String[] features = manufacturerID.split(",");

            // Can be zero even for non-empty text: ",".split(",") drops trailing empty strings and
            // returns no elements.
            if(features.length > 0) {
                for(String feature : features) {
                    int separatorIndex = feature.indexOf("=");
                    // The index must be above zero, so "A=1" gives ("A","1"), "B" gives ("B",""),
                    // and "=x" keeps the whole text as its name with an empty version; nothing is
                    // trimmed, so " B=2" keeps the leading space.
                    if(separatorIndex>0) {
                        result.add(new Pair<String,String>(feature.substring(0, separatorIndex), feature.substring(separatorIndex+1)));
                    } else {
                        result.add(new Pair<String,String>(feature,""));
                    }
                }
            }
        }

        return result;
    }


    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();

        if (mLoggedIn){
            stringBuilder.append("Login successful");
        } else {
            stringBuilder.append("Login failed");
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
