package se.galdavel.epas.connections.classes;

import se.galdavel.epas.connections.interfaces.IEpasClientConnect;
import se.galdavel.epas.connections.interfaces.IEpasClientReversal;
import se.galdavel.epas.connections.interfaces.IEpasClientSender;
import se.galdavel.epas.messages.EpasReversal;
import se.galdavel.epas.responses.TransactionResponse;
import se.galdavel.epas.services.ApiDefinitions;
import se.galdavel.epas.services.ApplicationSettings;
import se.galdavel.epas.utils.Logger;
import se.galdavel.epas.utils.export.Pair;

/**
 * EPAS Card and I/O Controller xml API
 *
 * Implementation for EPAS Client Reversal interface
 */
class EpasClientReversal implements IEpasClientReversal {

    private IEpasClientSender mEpasClientSender = null;
    protected ApplicationSettings mSettings;
    private IEpasClientConnect mConn = null;

    public EpasClientReversal(IEpasClientConnect conn, ApplicationSettings settings) {
        mConn = conn;
        mSettings = settings;
        mEpasClientSender = mConn.getEpasClientSender();
    }

    /**
     * Reversal is used to try to reverse a payment that was not answered.
     *
     * @param transactionReference Identifier for the transaction to be reversed, must be the same as for the original
     *                             transaction.
     * @return ApiResult and the parsed TransactionResponse
     */
    @Override
    public Pair<ApiDefinitions.ApiResult, TransactionResponse> reversal(String transactionReference) {
        Pair<ApiDefinitions.ApiResult, Object> result = null;
        ApiDefinitions.ApiResult apiResult = null;
        TransactionResponse response = null;
        // An empty reference sends nothing, and the result is a pair of two nulls rather than an
        // error code.
        if (!transactionReference.isEmpty()) {
            try {
                EpasReversal epasReversal = EpasReversal.generateReversalRequest(transactionReference);
                // The timeout is Long.MAX_VALUE, so this blocks until the reply notification
                // fires. Passing zero here would send without waiting, and no response would be
                // parsed.
                result = mEpasClientSender.sendAndParseResponse(epasReversal, Long.MAX_VALUE);
                // The parser's Object result is cast here. A result of any other type throws and
                // is reported as ErrorLibraryFailure by the catch below.
                response = (TransactionResponse)result.getValue();
                apiResult = result.getKey();
            } catch (Exception ex) {
                Logger.Error("Exception in Reversal: " + ex.getMessage());
                apiResult = ApiDefinitions.ApiResult.ErrorLibraryFailure;
            }
        }
        return new Pair<>(apiResult, response);

    }
}
