/*
 * Builds a ReversalRequest that names the transaction to undo by its POI transaction id and wraps
 * the answer in a TransactionResponse.
 */
package se.galdavel.epas.messages;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.galdavel.epas.responses.TransactionResponse;
import se.galdavel.epas.utils.EpasDefinitions;

public class EpasReversal extends EpasMessageWithResponse {

    private String mTransactionReference;

    private EpasReversal(String transactionReference) {
        super(EpasDefinitions.MessageCategory.REVERSAL);
        mTransactionReference = transactionReference;
    }

    public static EpasReversal generateReversalRequest(String transactionReference) {
        return new EpasReversal(transactionReference);
    }

    @Override
    protected Element renderRequest(Document document, Element header) {
        Element reversalRequest = document.createElement("ReversalRequest");
        // The reason is fixed; callers cannot choose another.
        reversalRequest.setAttribute("ReversalReason", "MerchantCancel");
        Element originalTransaction = document.createElement("OriginalPOITransaction");
        // Set without any emptiness check, unlike the refund's OriginalPOITransaction in
        // EpasPayment, so this element is always part of the request.
        originalTransaction.setAttribute("POITransactionID", mTransactionReference);
        reversalRequest.appendChild(originalTransaction);
        return reversalRequest;
    }

    @Override
    public Object parseResponse() {
        return mReply == null ? null : new TransactionResponse(mReply);
    }
}
