/*
 * Starts an EpasTerminal on a free loopback port and builds an EpasClient against it for JUnit
 * tests. connection() and environment() read mPort, so startTerminal must run first. loggedIn
 * chains start, client, connect and login, and fails the test at the first step that is not OK.
 */
package se.galdavel.epas.connections.classes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;

import se.galdavel.epas.responses.LoginResponse;
import se.galdavel.epas.services.ApiDefinitions;
import se.galdavel.epas.services.ApiDefinitions.ApiResult;
import se.galdavel.epas.services.ApiDefinitions.AppParamIds;
import se.galdavel.epas.stubs.EpasTerminal;
import se.galdavel.epas.utils.export.Globals;
import se.galdavel.epas.utils.export.IPEndPoint;
import se.galdavel.epas.utils.export.Pair;

/**
 * Starts the terminal stand-in in-process and an EpasClient as a caller sets it up.
 */
abstract class TerminalTestBase {

    protected final ApiDefinitions mDefinitions = new ApiDefinitions();
    protected final RecordingApp mApp = new RecordingApp();
    protected EpasTerminal mTerminal;
    protected int mPort;
    protected EpasClient mClient;
    /**
     * Read by newClient when it builds the client, so a subclass must change it before calling
     * newClient or loggedIn.
     */
    protected int mMaxMessageLength = 80000;

    protected void startTerminal(String... args) throws IOException {
        // Port 0 lets the server socket pick any free port. It comes first so that a --port among
        // the caller's args, which the EpasTerminal constructor parses later, overrides it.
        List<String> all = new ArrayList<>(Arrays.asList("--port", "0"));
        all.addAll(Arrays.asList(args));
        mTerminal = new EpasTerminal(all.toArray(new String[0]));
        // start returns the port actually bound, not the requested 0.
        mPort = mTerminal.start();
    }

    protected EpasClient newClient(long keepAliveMs) {
        EpasClient client = new EpasClient(mApp);
        // keepAliveMs sets both the keep-alive interval and its first due time.
        client.setParameter(AppParamIds.TIMER_INTERVAL_FOR_TERMINAL_KEEPALIVE_TIMER, keepAliveMs)
                .setParameter(AppParamIds.DUE_TIME_FOR_TERMINAL_KEEPALIVE_TIMER, keepAliveMs)
                .setParameter(AppParamIds.MAX_ACCEPTABLE_MESSAGE_LENGTH, mMaxMessageLength)
                .complete();
        return client;
    }

    protected ApiDefinitions.TerminalNetworkConnection connection(boolean keepAlive) {
        // TerminalNetworkConnection is an inner class, so it must be created from an
        // ApiDefinitions instance.
        ApiDefinitions.TerminalNetworkConnection connection = mDefinitions.new TerminalNetworkConnection();
        connection.TerminalConnectionDetails = new IPEndPoint("127.0.0.1", mPort);
        connection.UseKeepAlive = keepAlive;
        return connection;
    }

    protected ApiDefinitions.TerminalEnvironment environment(String language) {
        ApiDefinitions.TerminalEnvironment environment = mDefinitions.new TerminalEnvironment();
        environment.TerminalId = "T1";
        environment.SecondaryTerminalIds = new String[] { "T2" };
        environment.WorkstationId = "W1";
        environment.OperatorId = "17";
        environment.ConfigurationServer = new IPEndPoint("127.0.0.1", mPort);
        environment.SetLanguageCode(language);
        return environment;
    }

    /** A stand-in with these options, a client connected to it and logged in. */
    protected LoginResponse loggedIn(String language, String... terminalArgs) throws IOException {
        startTerminal(terminalArgs);
        mClient = newClient(30000L);
        assertEquals(ApiResult.OK, mClient.connectNetwork(connection(false)));
        Pair<ApiResult, LoginResponse> login = mClient.login(environment(language));
        assertEquals(ApiResult.OK, login.getKey());
        assertTrue(login.getValue().isLoggedIn());
        return login.getValue();
    }

    @AfterEach
    void closeClientAndTerminal() throws IOException {
        // Globals is a process-wide singleton, so a test that switched XML logging on would
        // otherwise leave it on for the tests that follow.
        Globals.getInstance().mTxnEnv.LogXmlMessages = false;
        // Either may still be null when a test failed, or never got as far as creating it.
        if (mClient != null) {
            mClient.close();
        }
        if (mTerminal != null) {
            mTerminal.close();
        }
    }
}
