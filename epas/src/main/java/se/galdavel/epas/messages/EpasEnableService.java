/*
 * Builds an EnableServiceRequest for card acquisition. The enable flag picks StartTransaction or
 * AbortTransaction, and the options supply the service type and the notify-on-cancel flag. The
 * reply is wrapped in an EnableReadersResponse.
 */
package se.galdavel.epas.messages;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.galdavel.epas.responses.EnableReadersResponse;
import se.galdavel.epas.services.ApiDefinitions.EnableCardReaderOptions;
import se.galdavel.epas.utils.EpasDefinitions;

/**
 * Starts (enables) or aborts (disables) card acquisition on the terminal.
 */
public class EpasEnableService extends EpasMessageWithResponse {

    private boolean mEnable;
    /**
     * Read without a null check when rendering; if it is null, the exception is caught by the base
     * renderToXml, which logs it and yields no XML.
     */
    private EnableCardReaderOptions mOptions;

    private EpasEnableService(boolean enable, EnableCardReaderOptions options) {
        super(EpasDefinitions.MessageCategory.ENABLESERVICE);
        mEnable = enable;
        mOptions = options;
    }

    public static EpasEnableService createRequest(boolean enable, EnableCardReaderOptions options) {
        return new EpasEnableService(enable, options);
    }

    @Override
    protected Element renderRequest(Document document, Element header) {
        Element enableServiceRequest = document.createElement("EnableServiceRequest");
        enableServiceRequest.setAttribute("TransactionAction", mEnable ? "StartTransaction" : "AbortTransaction");
        enableServiceRequest.setAttribute("ServicesEnabled", "CardAcquisition");
        // The enum constant's identifier is the wire value, so renaming a TransactionType constant
        // changes what the terminal receives.
        enableServiceRequest.setAttribute("ServiceType", mOptions.TransactionType.name());
        enableServiceRequest.setAttribute("NotifyOnCancel", String.valueOf(mOptions.NotifyOnCancel));
        return enableServiceRequest;
    }

    @Override
    public Object parseResponse() {
        return mReply == null ? null : new EnableReadersResponse(mReply);
    }
}
