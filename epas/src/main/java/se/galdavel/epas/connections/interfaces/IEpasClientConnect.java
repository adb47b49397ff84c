/*
 * Session side of the client: it joins the terminal's network, logs in with a terminal environment
 * and logs out. Login and logout return an ApiResult paired with the parsed answer. It also hands
 * out the sender for message traffic and the terminal's feature set, and can close the client.
 */
package se.galdavel.epas.connections.interfaces;

import se.galdavel.epas.responses.LoginResponse;
import se.galdavel.epas.responses.LogoutResponse;
import se.galdavel.epas.services.ApiDefinitions.ApiResult;
import se.galdavel.epas.services.ApiDefinitions.TerminalEnvironment;
import se.galdavel.epas.services.ApiDefinitions.TerminalNetworkConnection;
import se.galdavel.epas.utils.TerminalFeatures;
import se.galdavel.epas.utils.export.Pair;

public interface IEpasClientConnect {
    IEpasClientSender getEpasClientSender();

    TerminalFeatures getFeatures();

    ApiResult connectNetwork(TerminalNetworkConnection connectionDetails, Object... objects);

    ApiResult disconnect();

    Pair<ApiResult, LoginResponse> login(TerminalEnvironment environment);

    Pair<ApiResult, LogoutResponse> logout();

    void close();
}
