/*
 * Payment operations for the client. Purchase, refund and cash advance each return an ApiResult
 * paired with the terminal's TransactionResponse. Purchase amounts can also be sent on their own,
 * the last transaction can be fetched for a terminal id, and a running transaction can be aborted.
 */
package se.galdavel.epas.connections.interfaces;

import se.galdavel.epas.requests.PurchaseRequest;
import se.galdavel.epas.requests.RefundRequest;
import se.galdavel.epas.responses.LastTransactionResponse;
import se.galdavel.epas.responses.TransactionResponse;
import se.galdavel.epas.services.ApiDefinitions;
import se.galdavel.epas.utils.export.Pair;

public interface IEpasClientPayment {
    Pair<ApiDefinitions.ApiResult, TransactionResponse> purchase(PurchaseRequest purchaseRequest);

    Pair<ApiDefinitions.ApiResult, TransactionResponse> refund(RefundRequest refundRequest);

    Pair<ApiDefinitions.ApiResult, TransactionResponse> cashAdvance(double transactionAmount);

    ApiDefinitions.ApiResult sendPurchaseAmounts(ApiDefinitions.PurchaseTransactionAmounts transactionAmount);

    Pair<ApiDefinitions.ApiResult, LastTransactionResponse> getLastTransactionRequest(String terminalId);

    ApiDefinitions.ApiResult requestTransactionAbort();
}
