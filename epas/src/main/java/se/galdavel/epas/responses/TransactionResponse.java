/*
 * Builds a transaction response from an EpasMessage: approval from the response result, the final
 * amount from AmountsResp.AuthorizedAmount and the reference from POITransactionID.TransactionID.
 * toString combines these with error details for declines.
 */
package se.galdavel.epas.responses;

import java.text.DecimalFormat;

import se.galdavel.epas.services.ApiDefinitions;
import se.galdavel.epas.utils.EpasMessage;

public class TransactionResponse extends SimpleResponse {

    private boolean mApproved;

    public boolean isApproved() { return mApproved; }

    private String mTransactionReference;

    public String getTransactionReference() {
        return mTransactionReference;
    }

    private double mFinalAmount;

    public double getFinalAmount() {
        return mFinalAmount;
    }

    public TransactionResponse(EpasMessage epasMessage) {
        super(epasMessage);

        mApproved = epasMessage.mResponseResult;

        // Parsed twice: once to test that it is above zero, then to store it. Missing, unparseable
        // or non-positive amounts all become 0, which toString leaves out.
        if(parseAmount(epasMessage.elementValue("AmountsResp.AuthorizedAmount")).getValue() > 0) {
            mFinalAmount = parseAmount(epasMessage.elementValue("AmountsResp.AuthorizedAmount")).getValue();
        } else {
            mFinalAmount = 0;
        }
        mTransactionReference = epasMessage.elementValue("POITransactionID.TransactionID");
    }


    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(mApproved ? "Transaction approved" : "Transaction declined");
        // Calls isEmpty without a null check, so the reference read in the constructor must be
        // non-null.
        if(!mTransactionReference.isEmpty()) {
            stringBuilder.append(", ref=" + mTransactionReference);
        }

        if (mFinalAmount != 0 ) {
            // Shows two to four decimals: 12.5 becomes "12.50".
            DecimalFormat df = new DecimalFormat("0.00##");
            String formattedAmount = df.format(mFinalAmount);
            stringBuilder.append(", amount=" + formattedAmount);
        }
        if (!mApproved) {
            if (mErrorCondition != ApiDefinitions.ErrorConditions.None)
                stringBuilder.append(", err=" + mErrorCondition.toString());
            if (mAdditionalInformation != null && !mAdditionalInformation.isEmpty())
                stringBuilder.append(", info=" + mAdditionalInformation);
        }
        return stringBuilder.toString();
    }
}
