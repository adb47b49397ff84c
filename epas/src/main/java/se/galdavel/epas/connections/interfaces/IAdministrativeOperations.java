/*
 * Asks the terminal to run one administrative operation and returns the call's ApiResult paired
 * with the terminal's parsed AdminResponse.
 */
package se.galdavel.epas.connections.interfaces;

import se.galdavel.epas.responses.AdminResponse;
import se.galdavel.epas.services.ApiDefinitions.AdminOperation;
import se.galdavel.epas.services.ApiDefinitions.ApiResult;
import se.galdavel.epas.utils.export.Pair;

public interface IAdministrativeOperations {
    Pair<ApiResult, AdminResponse> requestAdministrativeOperation(AdminOperation operation);
}
