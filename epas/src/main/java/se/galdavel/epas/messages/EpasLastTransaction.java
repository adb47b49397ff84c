/*
 * Builds a GetLastTransactionRequest that can be aimed at one terminal and wraps the answer in a
 * LastTransactionResponse.
 */
package se.galdavel.epas.messages;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.galdavel.epas.responses.LastTransactionResponse;
import se.galdavel.epas.utils.EpasDefinitions;
import se.galdavel.epas.utils.StringUtils;

public class EpasLastTransaction extends EpasMessageWithResponse {

    private String mTerminalId;

    private EpasLastTransaction(String terminalId) {
        super(EpasDefinitions.MessageCategory.GETLASTTRANSACTION);
        mTerminalId = terminalId;
    }

    /**
     * An empty terminal id asks for the login's terminal.
     */
    public static EpasLastTransaction generateLastTransactionRequest(String terminalId) {
        return new EpasLastTransaction(terminalId);
    }

    @Override
    protected Element renderRequest(Document document, Element header) {
        Element lastTransactionRequest = document.createElement("GetLastTransactionRequest");
        // With an id, it overwrites the POIID that createSkeletonHeader took from the global
        // terminal id and is also sent as TerminalID. With a null or empty id, the header keeps
        // its own POIID and no TerminalID attribute is sent.
        if (StringUtils.isNoneEmpty(mTerminalId)) {
            header.setAttribute("POIID", mTerminalId);
            lastTransactionRequest.setAttribute("TerminalID", mTerminalId);
        }
        return lastTransactionRequest;
    }

    @Override
    public Object parseResponse() {
        return mReply == null ? null : new LastTransactionResponse(mReply);
    }
}
