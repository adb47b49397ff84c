/*
 * Builds a LogoutRequest and wraps the answer in a LogoutResponse.
 */
package se.galdavel.epas.messages;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.galdavel.epas.responses.LogoutResponse;
import se.galdavel.epas.utils.EpasDefinitions;

public class EpasLogout extends EpasMessageWithResponse {

    private EpasLogout() {
        super(EpasDefinitions.MessageCategory.LOGOUT);
    }

    public static EpasLogout generateRequest() {
        return new EpasLogout();
    }

    @Override
    protected Element renderRequest(Document document, Element header) {
        // The body element carries no attributes; the common header is all that identifies the
        // request.
        return document.createElement("LogoutRequest");
    }

    @Override
    public Object parseResponse() {
        return mReply == null ? null : new LogoutResponse(mReply);
    }
}
