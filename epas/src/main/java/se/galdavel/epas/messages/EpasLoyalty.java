/*
 * Loyalty messages. One read from the terminal's XML arrives as a request, and
 * generateLoyaltyResponse makes the reply that accepts or refuses it. Only a RESPONSE renders; any
 * other type renders to null, so prepareForSending yields no bytes for it.
 */
package se.galdavel.epas.messages;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.galdavel.epas.utils.EpasDefinitions;
import se.galdavel.epas.utils.EpasMessage;
import se.galdavel.epas.utils.Logger;

/**
 * A loyalty request from the terminal, or the library's answer to one.
 */
public class EpasLoyalty extends EpasMessage {

    /**
     * Used only when rendering a response: true sends Result Success, false sends Failure.
     */
    private boolean mAccepted = false;

    public EpasLoyalty(EpasDefinitions.MessageType msgType) {
        super(msgType, EpasDefinitions.MessageClass.SERVICE, EpasDefinitions.MessageCategory.LOYALTY);
    }

    /**
     * The answer carries this request's ServiceID.
     */
    public EpasLoyalty generateLoyaltyResponse(boolean accepted) {
        EpasLoyalty response = new EpasLoyalty(EpasDefinitions.MessageType.RESPONSE);
        // Replaces the fresh ServiceID that the constructor drew, so the answer's header carries
        // the request's ServiceID.
        response.mAssignedServiceId = mAssignedServiceId;
        response.mAccepted = accepted;
        return response;
    }

    @Override
    protected Element renderToXml() {
        Element root = null;
        if (mMsgType == EpasDefinitions.MessageType.RESPONSE) {
            try {
                Document document = mDocumentBuilderFactory.newDocumentBuilder().newDocument();
                root = document.createElement("SaleToPOIResponse");
                root.appendChild(createSkeletonHeader(document));
                Element loyaltyResponse = document.createElement("LoyaltyResponse");
                Element response = document.createElement("Response");
                response.setAttribute("Result", mAccepted ? "Success" : "Failure");
                loyaltyResponse.appendChild(response);
                root.appendChild(loyaltyResponse);
            } catch (Exception exception) {
                // On any build error the root is null, so the caller gets nothing to send.
                Logger.Error("Unable to construct EPAS Loyalty response: " + exception.toString());
                root = null;
            }
        }
        return root;
    }
}
