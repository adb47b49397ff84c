/*
 * Builds a LoginRequest from a TerminalEnvironment and wraps the answer in a LoginResponse. String
 * fields that are null or empty are left out. The two server objects are sent through toString
 * only when they are non-null. Each secondary terminal id becomes its own SecondaryTerminal child.
 */
package se.galdavel.epas.messages;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.galdavel.epas.responses.LoginResponse;
import se.galdavel.epas.services.ApiDefinitions.TerminalEnvironment;
import se.galdavel.epas.utils.EpasDefinitions;

public class EpasLogin extends EpasMessageWithResponse {

    /**
     * Read only while rendering; if it is null, the dereference throws, and the base renderToXml
     * logs the exception and returns no root.
     */
    private TerminalEnvironment mEnvironment;

    private EpasLogin(TerminalEnvironment environment) {
        super(EpasDefinitions.MessageCategory.LOGIN);
        mEnvironment = environment;
    }

    public static EpasLogin generateRequest(TerminalEnvironment environment) {
        return new EpasLogin(environment);
    }

    @Override
    protected Element renderRequest(Document document, Element header) {
        Element loginRequest = document.createElement("LoginRequest");
        setAttributeIfPresent(loginRequest, "OperatorID", mEnvironment.OperatorId);
        setAttributeIfPresent(loginRequest, "OperatorLanguage", mEnvironment.GetLanguageCode());
        setAttributeIfPresent(loginRequest, "StoreID", mEnvironment.StoreId);
        setAttributeIfPresent(loginRequest, "WorkstationID", mEnvironment.WorkstationId);
        if (mEnvironment.ConfigurationServer != null) {
            loginRequest.setAttribute("ConfigurationServer", mEnvironment.ConfigurationServer.toString());
        }
        if (mEnvironment.AuthorisationServer != null) {
            loginRequest.setAttribute("AuthorisationServer", mEnvironment.AuthorisationServer.toString());
        }
        // A null list adds no children. A null or empty id still adds a SecondaryTerminal element,
        // but without a TerminalID attribute.
        if (mEnvironment.SecondaryTerminalIds != null) {
            for (String terminalId : mEnvironment.SecondaryTerminalIds) {
                Element secondaryTerminal = document.createElement("SecondaryTerminal");
                setAttributeIfPresent(secondaryTerminal, "TerminalID", terminalId);
                loginRequest.appendChild(secondaryTerminal);
            }
        }
        return loginRequest;
    }

    @Override
    public Object parseResponse() {
        return mReply == null ? null : new LoginResponse(mReply);
    }
}
