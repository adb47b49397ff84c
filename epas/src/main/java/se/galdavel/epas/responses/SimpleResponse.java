package se.galdavel.epas.responses;

import java.text.NumberFormat;
import java.util.Locale;

import se.galdavel.epas.services.ApiDefinitions;
import se.galdavel.epas.utils.EpasMessage;
import se.galdavel.epas.utils.Logger;
import se.galdavel.epas.utils.StringUtils;
import se.galdavel.epas.utils.export.Pair;

/**
 * The base class all response objects sent by EPAS during the operation of the protocol and which have no extended
 * fields.
 */
public class SimpleResponse {

    /**
     * A null message leaves every field at its default: failed, None and "".
     */
    public SimpleResponse(EpasMessage epasMessage) {
        if (epasMessage != null ) {
            this.mResult = epasMessage.mResponseResult;
            // valueOf needs the exact, case-sensitive constant name. An absent or unknown value
            // throws here and is ignored, so the condition stays None.
            try           { this.mErrorCondition = ApiDefinitions.ErrorConditions.valueOf(epasMessage.elementValue("Response.ErrorCondition")); }
            catch (Exception exception) { }
            this.mAdditionalInformation = epasMessage.elementValue("AdditionalResponse");
        }
    }

    /**
     * The result of a simple operation, with no specific result fields to parse apart from success and error
     * responses.
     */
    protected boolean mResult = false;

    /**
     * The error condition set if mResult is false
     */
    public ApiDefinitions.ErrorConditions mErrorCondition = ApiDefinitions.ErrorConditions.None;

    /**
     * Additional information set by the remote site in the case of failure
     */
    public String mAdditionalInformation = "";

    /**
     * Parses an amount string. The key tells whether a number was read, and the value is 0.0
     * whenever it was not. An empty string gives (false, 0.0) without logging.
     */
    public static Pair<Boolean, Double> parseAmount(String amount)
    {
        boolean result = false;
        double parsed = 0;

        try {
            if(StringUtils.isNoneEmpty(amount)) {
                // Locale.ROOT fixes '.' as the decimal separator whatever the device locale. parse
                // reads the leading number, so "1,234.5" gives 1234.5 and "12.5kr" gives 12.5.
                NumberFormat nf = NumberFormat.getInstance(Locale.ROOT);
                parsed = (nf.parse(amount)).doubleValue();
                result = true;
            }
        } catch(Exception exception) {
            Logger.Error(exception.toString() + " Unable to convert string to int. value " + amount);
        }
        return new Pair<Boolean, Double>(result, parsed);
    }

    @Override
    public String toString() {

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(mResult ? "Success" : "Failed");

        // The error details appear only on failure.
        if (!mResult) {
            if (mErrorCondition != ApiDefinitions.ErrorConditions.None)
                stringBuilder.append(", err=" + mErrorCondition.toString());

            if (StringUtils.isNoneEmpty(mAdditionalInformation))
                stringBuilder.append(", info=" + mAdditionalInformation);
        }

        return stringBuilder.toString();
    }
}
