/*
 * Reverses an earlier transaction named by its reference, returning the ApiResult with the
 * terminal's TransactionResponse.
 */
package se.galdavel.epas.connections.interfaces;

import se.galdavel.epas.responses.TransactionResponse;
import se.galdavel.epas.services.ApiDefinitions;
import se.galdavel.epas.utils.export.Pair;

public interface IEpasClientReversal {
    Pair<ApiDefinitions.ApiResult, TransactionResponse> reversal(String transactionReference);
}
