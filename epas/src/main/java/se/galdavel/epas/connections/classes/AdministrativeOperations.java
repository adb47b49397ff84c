/*
 * Turns an administrative operation code into a terminal request and sends it through the
 * connection's sender. It hands back the result code together with the parsed reply. Any exception
 * is caught and reported as a library-failure result instead of being thrown.
 */
package se.galdavel.epas.connections.classes;

import se.galdavel.epas.connections.interfaces.IAdministrativeOperations;
import se.galdavel.epas.connections.interfaces.IEpasClientConnect;
import se.galdavel.epas.connections.interfaces.IEpasClientSender;
import se.galdavel.epas.messages.EpasAdmin;
import se.galdavel.epas.responses.AdminResponse;
import se.galdavel.epas.services.ApiDefinitions.AdminOperation;
import se.galdavel.epas.services.ApiDefinitions.ApiResult;
import se.galdavel.epas.utils.Logger;
import se.galdavel.epas.utils.export.Pair;

class AdministrativeOperations implements IAdministrativeOperations {
    private IEpasClientSender mEpasClientSender = null;
    private IEpasClientConnect mConn = null;

    public AdministrativeOperations(IEpasClientConnect conn)
    {
        mConn = conn;
        // The sender is fetched once here. EpasClientConnect assigns its sender only in its
        // constructor, so this cached reference stays the one in use.
        mEpasClientSender = mConn.getEpasClientSender();
    }

    @Override
    public Pair<ApiResult, AdminResponse> requestAdministrativeOperation(AdminOperation operation) {
        ApiResult apiResult;

        AdminResponse response = null;

        try
        {
            EpasAdmin epasAdmin = EpasAdmin.generateAdminRequest(operation);

            Pair<ApiResult, Object> result = mEpasClientSender.sendAndParseResponse(epasAdmin, Long.MAX_VALUE);

            // If the parsed value is not an AdminResponse, this cast throws, and the catch below
            // reports ErrorLibraryFailure with a null response.
            response = (AdminResponse) result.getValue();
            apiResult = result.getKey();
        }

        catch(Exception ex)
            {
            Logger.Error("Exception in RequestAdministrativeOperation: " + ex.getMessage());
            apiResult = ApiResult.ErrorLibraryFailure;
        }

        return new Pair<>(apiResult, response);
    }
}
