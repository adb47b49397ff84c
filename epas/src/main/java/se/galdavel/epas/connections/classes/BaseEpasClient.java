/*
 * Holds the shared parts of a terminal client and wires them together in complete(). One
 * connection object is built from the settings and a handler for app callbacks. It is then passed
 * to the payment, property-update, administrative and reversal helpers, so they all share its
 * sender and connection lock. EpasClient fills mSettings through setParameter and checks
 * clientConnectionInitialized before delegating to these helpers.
 */
package se.galdavel.epas.connections.classes;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import se.galdavel.epas.connections.interfaces.IAdministrativeOperations;
import se.galdavel.epas.connections.interfaces.IEpasClient;
import se.galdavel.epas.connections.interfaces.IEpasClientConnect;
import se.galdavel.epas.connections.interfaces.IEpasClientPayment;
import se.galdavel.epas.connections.interfaces.IEpasClientPropertyUpdates;
import se.galdavel.epas.connections.interfaces.IEpasClientReversal;
import se.galdavel.epas.services.ApplicationSettings;
import se.galdavel.epas.services.IClientApp;
import se.galdavel.epas.utils.Logger;

abstract class BaseEpasClient implements IEpasClient
{
    private IClientApp mApp;

    /**
     * A fair reentrant lock that guards connect and disconnect. Because it is reentrant,
     * connectNetwork can call disconnect while it already holds the lock.
     */
    protected final Lock mConnLock = new ReentrantLock(true);

    protected IEpasClientConnect mEpasClientConnect = null;
    protected boolean clientConnectionInitialized = false;

    protected IEpasClientPayment mEpasClientPayment = null;
    protected IEpasClientPropertyUpdates mEpasClientPropertyUpdates = null;
    protected IAdministrativeOperations mAdministrativeOperations = null;
    protected IEpasClientReversal mEpasClientReversal = null;

    protected ApplicationSettings mSettings = null;

    private boolean mIsInitCompleted = false;

    protected BaseEpasClient(IClientApp app)
    {
        // A null app throws IllegalArgumentException before anything is set, including the
        // Logger's app.
        if (app!=null) {
            mApp = app;
            Logger.setApp(app);
            mIsInitCompleted = false;
        }
        else
            throw new IllegalArgumentException("A non-null IClientApp reference must be provided");
    }

    @Override
    public void complete()
    {
        // Runs only once, and later calls do nothing. mSettings is passed as it stands now, which
        // is null if setParameter was never called. A settings object first created after this
        // point never reaches the helpers.
        if (!mIsInitCompleted)
        {

            EpasClientHandler epasClientHandlers = new EpasClientHandler(mApp);
            mEpasClientConnect = new EpasClientConnect(mConnLock,mSettings, epasClientHandlers);

            mEpasClientPayment = new EpasClientPayment(mEpasClientConnect, mSettings);
            mEpasClientPropertyUpdates = new EpasClientPropertyUpdates(mEpasClientConnect);
            mAdministrativeOperations = new AdministrativeOperations(mEpasClientConnect);
            mEpasClientReversal = new EpasClientReversal(mEpasClientConnect, mSettings);

            // The handler monitor is started only after every helper has been built on the shared
            // connection.
            epasClientHandlers.runHandlerMonitor();

            mIsInitCompleted = true;
            clientConnectionInitialized = true;

        }
    }



}
