/*
 * Builds an AdminRequest naming one administrative operation and turns the terminal's answer into
 * an AdminResponse.
 */
package se.galdavel.epas.messages;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.galdavel.epas.responses.AdminResponse;
import se.galdavel.epas.services.ApiDefinitions.AdminOperation;
import se.galdavel.epas.utils.EpasDefinitions;

public class EpasAdmin extends EpasMessageWithResponse {

    private AdminOperation mOperation;

    private EpasAdmin(AdminOperation operation) {
        super(EpasDefinitions.MessageCategory.ADMIN);
        mOperation = operation;
    }

    /**
     * The only way to create the message; the base constructor draws the ServiceID that the reply
     * is matched on.
     */
    public static EpasAdmin generateAdminRequest(AdminOperation operation) {
        return new EpasAdmin(operation);
    }

    @Override
    protected Element renderRequest(Document document, Element header) {
        Element adminRequest = document.createElement("AdminRequest");
        // name() is the enum constant's declared identifier, so renaming an AdminOperation
        // constant changes the text sent to the terminal.
        adminRequest.setAttribute("ServiceIdentification", mOperation.name());
        return adminRequest;
    }

    @Override
    public Object parseResponse() {
        return mReply == null ? null : new AdminResponse(mReply);
    }
}
