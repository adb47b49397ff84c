/*
 * Sends a request that turns the terminal's card readers on or off and returns the outcome with
 * the parsed reply. The sender is taken from the connection once, at construction, and reused for
 * every request.
 */
package se.galdavel.epas.connections.classes;

import se.galdavel.epas.connections.interfaces.IEpasClientConnect;
import se.galdavel.epas.connections.interfaces.IEpasClientPropertyUpdates;
import se.galdavel.epas.connections.interfaces.IEpasClientSender;
import se.galdavel.epas.messages.EpasEnableService;
import se.galdavel.epas.responses.EnableReadersResponse;
import se.galdavel.epas.services.ApiDefinitions;
import se.galdavel.epas.utils.Logger;
import se.galdavel.epas.utils.export.Pair;

@SuppressWarnings("unused")
class EpasClientPropertyUpdates implements IEpasClientPropertyUpdates {

    private IEpasClientSender mEpasClientSender = null;

    private IEpasClientConnect mConn = null;

    /**
     * The constructor
     */
    public EpasClientPropertyUpdates(IEpasClientConnect conn) {
        mConn = conn;
        // The connection must be non-null and already able to supply its sender, because the
        // sender is fetched here and never refreshed.
        mEpasClientSender = mConn.getEpasClientSender();
    }

    /*
       Enabling Card Reader
    */
    @Override
    public Pair<ApiDefinitions.ApiResult, EnableReadersResponse> enableCardReaders(boolean enable, ApiDefinitions.EnableCardReaderOptions cardReaderOptions) {

        ApiDefinitions.ApiResult apiResult;
        EnableReadersResponse response = null;

        try {
            EpasEnableService es = EpasEnableService.createRequest(enable, cardReaderOptions);
            // The largest long is passed as the timeout, so no finite deadline is set for the
            // reply.
            Pair<ApiDefinitions.ApiResult, Object> result = mEpasClientSender.sendAndParseResponse(es, Long.MAX_VALUE);
            // The generic reply is cast to the reader response; a reply of another type throws and
            // is caught below.
            response = (EnableReadersResponse) result.getValue();
            apiResult = result.getKey();
        } catch (Exception ex) {
            Logger.Error("Exception in EnableCardReaders: " + ex.getMessage());
            // Any failure, including a bad cast, gives ErrorLibraryFailure with a null response. A
            // result from the sender that was already received is not returned.
            apiResult = ApiDefinitions.ApiResult.ErrorLibraryFailure;
        }

        return new Pair<>(apiResult, response);
    }

}
