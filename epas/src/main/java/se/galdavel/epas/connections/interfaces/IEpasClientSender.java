/*
 * Outbound side of the client. It sends messages or raw XML over the IConnection given to
 * setTerminalConnection, either without waiting or waiting up to a timeout for the reply. Requests
 * still awaiting answers sit in an expected-replies list that is exposed together with a Lock for
 * guarding it.
 */
package se.galdavel.epas.connections.interfaces;

import java.util.List;
import java.util.concurrent.locks.Lock;

import se.galdavel.epas.messages.EpasMessageWithResponse;
import se.galdavel.epas.services.ApiDefinitions;
import se.galdavel.epas.utils.EpasMessage;
import se.galdavel.epas.utils.export.Pair;

public interface IEpasClientSender {
    void setTerminalConnection(IConnection connection);

    List<EpasMessage> getExpectedReplies();

    Lock getExpectedRepliesLock();

    void clearExpectedReplies();

    void removeExpectedReply(int index);

    Pair<ApiDefinitions.ApiResult, Object> sendAndParseResponse(EpasMessageWithResponse msg, long timeoutMilliseconds);

    ApiDefinitions.ApiResult sendEpasMessageAndWait(EpasMessage msg, long timeoutMilliseconds);

    ApiDefinitions.ApiResult sendEpasMessage(EpasMessage msg);

    ApiDefinitions.ApiResult sendRawXml(String xml);
}
