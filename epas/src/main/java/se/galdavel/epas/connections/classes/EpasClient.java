package se.galdavel.epas.connections.classes;

import se.galdavel.epas.connections.interfaces.IEpasClientSender;
import se.galdavel.epas.requests.PurchaseRequest;
import se.galdavel.epas.requests.RefundRequest;
import se.galdavel.epas.responses.AdminResponse;
import se.galdavel.epas.responses.EnableReadersResponse;
import se.galdavel.epas.responses.LastTransactionResponse;
import se.galdavel.epas.responses.LoginResponse;
import se.galdavel.epas.responses.LogoutResponse;
import se.galdavel.epas.responses.TransactionResponse;
import se.galdavel.epas.services.ApiDefinitions.AdminOperation;
import se.galdavel.epas.services.ApiDefinitions.ApiResult;
import se.galdavel.epas.services.ApiDefinitions.AppParamIds;
import se.galdavel.epas.services.ApiDefinitions.EnableCardReaderOptions;
import se.galdavel.epas.services.ApiDefinitions.PurchaseTransactionAmounts;
import se.galdavel.epas.services.ApiDefinitions.TerminalEnvironment;
import se.galdavel.epas.services.ApiDefinitions.TerminalNetworkConnection;
import se.galdavel.epas.services.ApplicationSettings;
import se.galdavel.epas.services.IClientApp;
import se.galdavel.epas.utils.export.Pair;

/**
 * Public client API. Most calls return ErrorNotConnected until complete() has run. connectNetwork
 * and sendRawXml skip that check.
 */
public class EpasClient
        extends BaseEpasClient
{
    public EpasClient(IClientApp app)
    {
        super(app);
    }

    /**
     * Sets various SDK parameter values found in the enumerated AppParamIds list.
     * The settings object is created on first use.
     *
     * @param appParamId Parameter being stored.
     * @param parameterValue Value to be saved.
     * @return The result of updating the application settings.
     */
    @Override
    public ApplicationSettings setParameter(AppParamIds appParamId, Object parameterValue)
    {
        // Call before complete(): components built there keep the settings reference they were
        // given then.
        if (mSettings==null)
            mSettings = new ApplicationSettings(this);

        return mSettings.setParameter(appParamId, parameterValue);
    }


    /**
     * Opens a connection to the physical payment terminal.
     *
     * @param connectionDetails IP address (or resolvable domain name) and port number.
     * @param objects Optional; the first value, if given, is a Boolean that forces a reconnect.
     * @return An object detailing the current error status of the application.
     */
    public ApiResult connectNetwork(TerminalNetworkConnection connectionDetails, Object... objects)
    {
        // Not gated by the initialized flag; mEpasClientConnect is null until complete() runs, so
        // complete() must come first.
        return mEpasClientConnect.connectNetwork(connectionDetails,objects);
    }


    /**
     * Disconnects from the physical payment terminal.
     *
     * @return An object detailing the current error status of the application.
     */
    public ApiResult disconnect()
    {
        // Returns ErrorNotConnected only when complete() has not run, whether or not a terminal
        // link exists.
        if (clientConnectionInitialized)
            return mEpasClientConnect.disconnect();
        else
            return ApiResult.ErrorNotConnected;
    }

    /**
     * Login to a payment terminal. Required before any other operations can be used.
     *
     * @param environment Details of the POS locale, application name, application version, and any unique identifiers such as operator and workstation numbers.
     * @return An object detailing the current error status of the application.
     */
    public Pair<ApiResult, LoginResponse> login(TerminalEnvironment environment)
    {
        if (clientConnectionInitialized)
            return mEpasClientConnect.login(environment);
        else
            return new Pair<ApiResult, LoginResponse>(ApiResult.ErrorNotConnected, null);
    }


    /**
     * Logout of a payment terminal.
     *
     * @return An object detailing the current error status of the application and success / error details.
     */
    public Pair<ApiResult, LogoutResponse> logout()
    {
        if (clientConnectionInitialized)
            return mEpasClientConnect.logout();
        else
            return new Pair<ApiResult, LogoutResponse>(ApiResult.ErrorNotConnected, null);
    }

    // Allows setting a simple purchase amount
    // without creating a purchase request object.

    /**
     * Send a purchase amount to a payment terminal.
     *
     * @param purchaseAmount The total transaction amount.
     * @param paymentMethod Card payment method.
     * @return The response data from a payment terminal.
     */
    public Pair<ApiResult, TransactionResponse> purchase(double purchaseAmount, String paymentMethod) {
        // Cashback keeps the PurchaseRequest default; only amount and payment method are set.
        if (clientConnectionInitialized)
        {
            PurchaseRequest purchaseRequest = new PurchaseRequest();
            purchaseRequest.amount = purchaseAmount;
            purchaseRequest.paymentMethod = paymentMethod;

            // Goes through purchase(PurchaseRequest), which checks the flag again before reaching
            // the payment component.
            return purchase(purchaseRequest);
        }
        else
            return new Pair<>(ApiResult.ErrorNotConnected, null);
    }

    /**
     * Send a purchase amount to a payment terminal.
     *
     * @param transactionAmounts The purchase and cashback amounts.
     * @return The response data from a payment terminal.
     */
    public Pair<ApiResult, TransactionResponse> purchase(PurchaseTransactionAmounts transactionAmounts)
    {
        if (clientConnectionInitialized)
        {
            PurchaseRequest purchaseRequest = new PurchaseRequest();
            // transactionAmounts must be non-null. The payment method keeps its default here.
            purchaseRequest.amount = transactionAmounts.PurchaseAmount;
            purchaseRequest.cashbackAmount = transactionAmounts.CashbackAmount;
            return purchase(purchaseRequest);
        }
        else
            return new Pair<>(ApiResult.ErrorNotConnected, null);
    }

    /**
    * Send a purchase request to a payment terminal.
     *
     * @param purchaseRequest The purchase transaction object.
     * @return The response data from a payment terminal.
     */
    public Pair<ApiResult, TransactionResponse> purchase(PurchaseRequest purchaseRequest)
    {
        if (clientConnectionInitialized)
            return mEpasClientPayment.purchase(purchaseRequest);
        else
            return new Pair<>(ApiResult.ErrorNotConnected, null);
    }

    // Allows setting a simple refund amount
    // without creating a refund request object.

    /**
     * Issue a refund from a payment terminal.
     *
     * @param refundAmount Amount be refunded.
     * @return The response data from a payment terminal.
     */
    public Pair<ApiResult, TransactionResponse> refund(double refundAmount)
    {
        if (clientConnectionInitialized)
        {
            // Only the amount is set; every other refund field keeps the RefundRequest default.
            RefundRequest refundRequest = new RefundRequest();
            refundRequest.amount = refundAmount;
            return refund(refundRequest);
        }
        else
            return new Pair<>(ApiResult.ErrorNotConnected, null);
    }

    /**
     * Issue a refund from a payment terminal.
     *
     * @param refundRequest The refund request object.
     * @return The response data from a payment terminal.
     */
    public Pair<ApiResult, TransactionResponse> refund(RefundRequest refundRequest)
    {
        if (clientConnectionInitialized)
            return mEpasClientPayment.refund(refundRequest);
        else
            return new Pair<>(ApiResult.ErrorNotConnected, null);
    }

    /**
     * Process a cash advance.
     *
     * @param purchaseAmount The total cash advance amount.
     * @return The response data from a payment terminal.
     */
    public Pair<ApiResult, TransactionResponse> cashAdvance(double purchaseAmount)
    {
        // The raw amount goes to the payment component with no request object built here.
        if (clientConnectionInitialized)
            return mEpasClientPayment.cashAdvance(purchaseAmount);
        else
            return new Pair<>(ApiResult.ErrorNotConnected, null);
    }

    /**
     * Issue a reversal request to the payment terminal for a previous transaction using its transaction reference.
     *
     * @param transactionReference Transaction unique identifier returned from a payment terminal.
     * @return An object detailing the current error status of the application.
     */
    public Pair<ApiResult, TransactionResponse> reversal(String transactionReference)
    {
        if (clientConnectionInitialized)
            return mEpasClientReversal.reversal(transactionReference);
        else
            return new Pair<>(ApiResult.ErrorNotConnected, null);
    }

    /**
     * Sets the terminal into a Purchase mode, but sends a zero amount.
     *
     * @return The response data from a payment terminal.
     */
    public Pair<ApiResult, TransactionResponse> purchaseBeforeAmount()
    {
        if (clientConnectionInitialized)
        {
            PurchaseRequest purchaseRequest = new PurchaseRequest();
            // A zero amount puts the terminal in purchase mode; the amount follows later, for
            // example through sendPurchaseAmounts.
            purchaseRequest.amount = 0;

            // Calls the payment component directly rather than purchase(PurchaseRequest); the flag
            // check above already covers it.
            return mEpasClientPayment.purchase(purchaseRequest);
        }
        else
            return new Pair<>(ApiResult.ErrorNotConnected, null);
    }

    /**
     * Send purchase amounts to a payment terminal.
     *
     * @param purchaseAmount The transaction amounts.
     * @return An object detailing the current error status of the application.
     */
    public ApiResult sendPurchaseAmounts(PurchaseTransactionAmounts purchaseAmount)
    {
        if (clientConnectionInitialized)
            return mEpasClientPayment.sendPurchaseAmounts(purchaseAmount);
        else
            return ApiResult.ErrorNotConnected;
    }

    /**
     * Enable and disable card reader devices.
     *
     * @param enable Boolean flag to indicate if the card reader should be enabled or disabled
     * @param cardReaderOptions Card readers to enable / disable
     * @return An object detailing the current error status of the application and the state of the readers following the request.
     */
    public Pair<ApiResult, EnableReadersResponse> enableCardReaders(boolean enable, EnableCardReaderOptions cardReaderOptions)
    {
        if (clientConnectionInitialized)
            return mEpasClientPropertyUpdates.enableCardReaders(enable, cardReaderOptions);
        else
            return new Pair<>(ApiResult.ErrorNotConnected, null);
    }

    /**
     * Requests abort of any ongoing transaction processing.
     *
     * @return An object detailing the current error status of the application.
     */
    public ApiResult requestTransactionAbort()
    {
        if (clientConnectionInitialized)
            return mEpasClientPayment.requestTransactionAbort();
        else
            return ApiResult.ErrorNotConnected;
    }

    /**
     * Sends a raw XML string to a payment terminal.
     *
     * @param xml Contents of the message to be sent to a payment terminal.
     * @return An object detailing the current error status of the application.
     */
    public ApiResult sendRawXml(String xml)
    {
        // Default result: before complete(), or when no sender exists, the call returns
        // ErrorLibraryFailure rather than ErrorNotConnected.
        ApiResult result = ApiResult.ErrorLibraryFailure;

        if (mEpasClientConnect != null)
        {
            IEpasClientSender epasClientSender = mEpasClientConnect.getEpasClientSender();
            if (epasClientSender != null)
            {
                result = epasClientSender.sendRawXml(xml);
            }
        }

        return result;
    }

    /**
     * Request an administrative action from a payment terminal.
     *
     * @param operation An administrative control code.
     * @return An object detailing the current error status of the application and success / error details.
     */
    public Pair<ApiResult, AdminResponse> requestAdministrativeOperation(AdminOperation operation)
    {
        if (clientConnectionInitialized)
            return mAdministrativeOperations.requestAdministrativeOperation(operation);
        else
            return new Pair<>(ApiResult.ErrorNotConnected, null);
    }

    /**
     * Request the last transaction from a payment terminal.
     *
     * @param terminalId Terminal identifier.
     * @return An object detailing the current error status of the application and the last transaction details.
     */
    public Pair<ApiResult, LastTransactionResponse> getLastTransaction(String terminalId)
    {
        if (clientConnectionInitialized)
            return mEpasClientPayment.getLastTransactionRequest(terminalId);
        else
            return new Pair<>(ApiResult.ErrorNotConnected, null);
    }

    /**
     * Close a connection to the payment terminal.
     */
    public void close()
    {
        // Before complete() this does nothing, because no connection object exists yet.
        if (clientConnectionInitialized)
            mEpasClientConnect.close();
    }
}
