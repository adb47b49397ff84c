package se.galdavel.epas.messages;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.galdavel.epas.utils.EpasDefinitions;
import se.galdavel.epas.utils.EpasMessage;
import se.galdavel.epas.utils.Logger;

/**
 * A service request that the terminal answers; parseResponse turns the answer (mReply) into its
 * response object.
 */
public abstract class EpasMessageWithResponse extends EpasMessage {

    protected EpasMessageWithResponse(EpasDefinitions.MessageCategory msgCat) {
        super(EpasDefinitions.MessageType.REQUEST, EpasDefinitions.MessageClass.SERVICE, msgCat);
    }

    /**
     * Null when no answer came.
     */
    public abstract Object parseResponse();

    /**
     * The request's body element; the header may still be changed here.
     */
    protected abstract Element renderRequest(Document document, Element header);

    @Override
    protected Element renderToXml() {
        Element root = null;
        try {
            Document document = mDocumentBuilderFactory.newDocumentBuilder().newDocument();
            root = document.createElement("SaleToPOIRequest");
            Element header = createSkeletonHeader(document);
            root.appendChild(header);
            root.appendChild(renderRequest(document, header));
        } catch (Exception exception) {
            Logger.Error("Unable to construct EPAS " + mMsgCat + " request: " + exception.toString());
            root = null;
        }
        return root;
    }
}
