/*
 * Owns the link to the payment terminal. It builds the sender and a receiver wired to it, and
 * opens or replaces a socket connection under the shared lock. It then passes the current
 * connection to the sender so requests can go out. Login and logout build terminal messages, send
 * them through the sender, and return the result code with the parsed reply. A login with a parsed
 * reply also records the terminal's feature versions. close() drops the connection, stops the
 * logger and cancels pending replies.
 */
package se.galdavel.epas.connections.classes;

import java.util.concurrent.locks.Lock;

import se.galdavel.epas.connections.interfaces.IConnection;
import se.galdavel.epas.connections.interfaces.IEpasClientConnect;
import se.galdavel.epas.connections.interfaces.IEpasClientReceiver;
import se.galdavel.epas.connections.interfaces.IEpasClientSender;
import se.galdavel.epas.messages.EpasLogin;
import se.galdavel.epas.messages.EpasLogout;
import se.galdavel.epas.responses.LoginResponse;
import se.galdavel.epas.responses.LogoutResponse;
import se.galdavel.epas.services.ApiDefinitions.ApiResult;
import se.galdavel.epas.services.ApiDefinitions.TerminalEnvironment;
import se.galdavel.epas.services.ApiDefinitions.TerminalNetworkConnection;
import se.galdavel.epas.services.ApplicationSettings;
import se.galdavel.epas.utils.LanguageMetaData;
import se.galdavel.epas.utils.Logger;
import se.galdavel.epas.utils.StringLibrary;
import se.galdavel.epas.utils.StringUtils;
import se.galdavel.epas.utils.TerminalFeatures;
import se.galdavel.epas.utils.export.Globals;
import se.galdavel.epas.utils.export.Pair;

class EpasClientConnect implements IEpasClientConnect
{
    private Lock mConnLock = null;
    protected ApplicationSettings mSettings;

    private IEpasClientReceiver mEpasClientReceiver = null;
    private IEpasClientSender mEpasClientSender = null;
    private EpasClientHandler mAppScheduler = null;

    private TerminalFeatures mFeatures;

    @Override
    public IEpasClientSender getEpasClientSender()
    {
        return mEpasClientSender;
    }

    @Override
    public TerminalFeatures getFeatures()
    {
        return mFeatures;
    }

    public EpasClientConnect(Lock connLock, ApplicationSettings settings, EpasClientHandler epasClientHandlers)
    {
        mConnLock = connLock;
        mSettings = settings;
        mEpasClientSender = new EpasClientSender(mSettings);
        // The receiver is given this same sender instance, so both work with one sender for the
        // life of this object.
        mEpasClientReceiver = new EpasClientReceiver(mEpasClientSender, mSettings, epasClientHandlers);
        mAppScheduler = epasClientHandlers;
    }


    private IConnection mConn = null;

    private enum ConnectionType
    {
        UNKNOWN,
        NETWORK,
        USB
    }
    /**
     * Records what kind of link mConn is; connectNetwork reuses a link only when it is NETWORK.
     */
    private ConnectionType mConnectionType = ConnectionType.UNKNOWN;




    @Override
    public ApiResult connectNetwork(TerminalNetworkConnection connectionDetails, Object... objects)
    {
        ApiResult result = ApiResult.ErrorConnectionFailure;
        mConnLock.lock();

        // The first extra argument, when present, must be a Boolean, because the cast throws for
        // any other type.
        boolean forceReconnect=false;
        if (objects!=null && objects.length>0)
            forceReconnect = (boolean)objects[0];

        // An open network link is kept unless a reconnect is forced. For example,
        // connectNetwork(d) while connected returns OK with no new socket, but connectNetwork(d,
        // true) drops the link and dials again.
        if (mConn != null && mConn.isConnected() && !forceReconnect && mConnectionType == ConnectionType.NETWORK)
        {
            result = ApiResult.OK;
        }
        else
        {
            // Any old connection is closed before the new socket replaces it.
            if (mConn != null)
            {
                mConn.disconnect();
                mConn = null;
            }

            mConn = new SocketConnection(connectionDetails, mSettings, mEpasClientReceiver, mAppScheduler);

            // On failure, disconnect() runs while this lock is still held, which the reentrant
            // lock allows. It nulls mConn and resets the type to UNKNOWN.
            if (mConn.connect())
            {
                mConnectionType = ConnectionType.NETWORK;
                result = ApiResult.OK;
            }
            else
                disconnect();
        }

        mConnLock.unlock();
        // The sender receives the current mConn, which is null after a failed connect.
        mEpasClientSender.setTerminalConnection(mConn);
        return result;
    }

    @Override
    public ApiResult disconnect()
    {
        ApiResult result = ApiResult.OK;

        mConnLock.lock();

        // With no connection, this only resets the type and still returns OK.
        if (mConn != null)
        {
            mConn.disconnect();
            mConn = null;
        }

        // Set under the lock, so a connect on another thread cannot be marked unknown.
        mConnectionType = ConnectionType.UNKNOWN;

        mConnLock.unlock();

        return result;
    }


    @Override
    public Pair<ApiResult, LoginResponse> login(TerminalEnvironment environment)
    {
        ApiResult apiResult = ApiResult.ErrorInvalidParameter;
        Pair<ApiResult, Object> result = null;
        LoginResponse response = null;

        // A null or incomplete environment skips sending and returns ErrorInvalidParameter with a
        // null response.
        if (environment != null && environment.IsComplete())
        {

            if (StringUtils.isNoneEmpty(environment.GetLanguageCode()))
            {
                // If the language code has no matching entry, or the lookup throws, the merchant
                // and cardholder languages stay unchanged and login continues.
                try
                {
                    LanguageMetaData lmd = StringLibrary.getInstance().findByIso639_1(environment.GetLanguageCode());
                    if (lmd != null)
                    {
                        StringLibrary.getInstance().mMerchantLanguage = lmd.mLanguageId;
                        StringLibrary.getInstance().mCardholderLanguage = lmd.mLanguageId;
                    }
                }
                catch (Exception ex)
                {
                }
            }

            // The terminal and workstation identifiers are stored globally before the request is
            // built.
            Globals.getInstance().mTspId = environment.TerminalId;
            Globals.getInstance().mWorkstationId = environment.WorkstationId;

            try
            {
                EpasLogin el = EpasLogin.generateRequest(environment);

                result = mEpasClientSender.sendAndParseResponse(el, Long.MAX_VALUE);

                response = (LoginResponse) result.getValue();

                // Features are replaced only when a reply was parsed; otherwise the previous value
                // remains.
                if (response != null)
                    mFeatures = new TerminalFeatures(response.featureVersions);

                apiResult = result.getKey();
            }

            catch(Exception ex)
            {
                // Any exception, including a reply of another type failing the cast, is reported
                // as ErrorConnectionFailure.
                Logger.Error("Exception in Connect: " + ex.getMessage());
                apiResult = ApiResult.ErrorConnectionFailure;
            }
        }

        return new Pair<>(apiResult, response);
    }

    @Override
    public Pair<ApiResult, LogoutResponse> logout() {
        ApiResult apiResult;
        LogoutResponse response = null;

        try
        {
            // Exceptions from building, sending or casting the reply become ErrorConnectionFailure
            // with a null response.
            EpasLogout el = EpasLogout.generateRequest();
            Pair<ApiResult, Object> result = mEpasClientSender.sendAndParseResponse(el, Long.MAX_VALUE);

            response = (LogoutResponse) result.getValue();
            apiResult = result.getKey();
        }

        catch(Exception ex)
        {
            Logger.Error("Exception in Connect: " + ex.getMessage());
            apiResult = ApiResult.ErrorConnectionFailure;
        }
        return new Pair<>(apiResult, response);
    }

    @Override
    public void close()
    {
        disconnect();
        Logger.Stop();

        // Cancel any replies still awaited from the terminal
        mEpasClientReceiver.cancelExpectedReplies();
    }

}
