/*
 * Turns card acquisition on or off with the given options, returning the ApiResult and the
 * terminal's parsed answer.
 */
package se.galdavel.epas.connections.interfaces;

import se.galdavel.epas.responses.EnableReadersResponse;
import se.galdavel.epas.services.ApiDefinitions;
import se.galdavel.epas.utils.export.Pair;

public interface IEpasClientPropertyUpdates {
    Pair<ApiDefinitions.ApiResult, EnableReadersResponse> enableCardReaders(boolean enable, ApiDefinitions.EnableCardReaderOptions cardReaderOptions);
}
