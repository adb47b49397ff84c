/*
 * Runs one card purchase against a terminal from the command line, and acts itself as the
 * IClientApp whose callbacks the client calls. main sets the client's parameters and calls
 * complete() before any connection. It then connects, logs in, buys, reads the last transaction
 * back, logs out and closes, printing every result. Each callback prints its message with a tag,
 * and every prompt is answered at once with a fixed pair, so the run never waits for a person.
 */
package se.galdavel.epas.example;

import se.galdavel.epas.connections.classes.EpasClient;
import se.galdavel.epas.connections.classes.ReceiptData;
import se.galdavel.epas.responses.LoginResponse;
import se.galdavel.epas.responses.TransactionResponse;
import se.galdavel.epas.services.ApiDefinitions;
import se.galdavel.epas.services.ApiDefinitions.ApiResult;
import se.galdavel.epas.services.ApiDefinitions.AppParamIds;
import se.galdavel.epas.services.ApiDefinitions.CardAcceptedEventArgs;
import se.galdavel.epas.services.ApiDefinitions.LogLevel;
import se.galdavel.epas.services.IClientApp;
import se.galdavel.epas.utils.export.IPEndPoint;
import se.galdavel.epas.utils.export.Pair;

/**
 * What a point-of-sale program does: connect, log in, take one purchase, read it back, log out.
 * Usage: Example HOST PORT AMOUNT. Exits with 0 only when the purchase was approved.
 */
public class Example implements IClientApp {

    public static void main(String[] args) {
        // Arguments are not checked: fewer than three throw ArrayIndexOutOfBoundsException, and a
        // port or amount that does not parse throws NumberFormatException.
        String host = args[0];
        int port = Integer.parseInt(args[1]);
        double amount = Double.parseDouble(args[2]);

        EpasClient client = new EpasClient(new Example());
        // These are the same keep-alive values and message limit that the tests' newClient uses
        // with a 30000 keep-alive.
        client.setParameter(AppParamIds.TIMER_INTERVAL_FOR_TERMINAL_KEEPALIVE_TIMER, 30000L)
                .setParameter(AppParamIds.DUE_TIME_FOR_TERMINAL_KEEPALIVE_TIMER, 30000L)
                .setParameter(AppParamIds.MAX_ACCEPTABLE_MESSAGE_LENGTH, 80000)
                .complete();

        ApiDefinitions definitions = new ApiDefinitions();
        ApiDefinitions.TerminalNetworkConnection connection = definitions.new TerminalNetworkConnection();
        connection.TerminalConnectionDetails = new IPEndPoint(host, port);
        // Keep-alive is on here, unlike in the tests' loggedIn helper, which connects with it off.
        connection.UseKeepAlive = true;
        // The result is only printed, so login, purchase and the later calls still run when the
        // connection was not OK.
        ApiResult connected = client.connectNetwork(connection);
        System.out.println("connectNetwork: " + connected);

        ApiDefinitions.TerminalEnvironment environment = definitions.new TerminalEnvironment();
        environment.TerminalId = "T1";
        environment.StoreId = "S1";
        environment.WorkstationId = "W1";
        environment.OperatorId = "1";
        // The configuration server is the terminal's own address.
        environment.ConfigurationServer = new IPEndPoint(host, port);
        environment.SetLanguageCode(environment.LangEnglish);
        Pair<ApiResult, LoginResponse> login = client.login(environment);
        System.out.println("login: " + login.getKey() + ", " + login.getValue());

        Pair<ApiResult, TransactionResponse> purchase = client.purchase(amount, null);
        System.out.println("purchase: " + purchase.getKey() + ", " + purchase.getValue());

        // getValue() of this call and of logout goes straight into the text, so a missing response
        // prints as null.
        System.out.println("getLastTransaction: " + client.getLastTransaction("").getValue());
        System.out.println("logout: " + client.logout().getValue());
        client.close();

        // A missing purchase response counts as not approved, and the program exits with 1.
        boolean approved = purchase.getValue() != null && purchase.getValue().isApproved();
        System.exit(approved ? 0 : 1);
    }

    @Override
    public void Display(String message) {
        System.out.println("[display] " + message);
    }

    @Override
    public void PrintReceipt(ReceiptData receipt) {
        System.out.println("[receipt]\n" + receipt.generateSimpleReceipt(32));
    }

    @Override
    public void PrintReport(String report) {
        System.out.println("[report]\n" + report);
    }

    @Override
    public Pair<Boolean, Boolean> VerifySignature(String message) {
        System.out.println("[prompt] " + message);
        // Answers every signature prompt with (true, true). The other prompt handlers below also
        // answer with fixed pairs, either (false, null) or (true, false).
        return new Pair<>(true, true);
    }

    @Override
    public Pair<Boolean, String> HandleVoiceReferral(String message) {
        System.out.println("[prompt] " + message);
        return new Pair<>(false, null);
    }

    @Override
    public Pair<Boolean, String> PaymentCodeRequired(String message) {
        System.out.println("[prompt] " + message);
        return new Pair<>(false, null);
    }

    @Override
    public Pair<Boolean, Double> VatAmountRequired(String message) {
        System.out.println("[prompt] " + message);
        return new Pair<>(false, null);
    }

    @Override
    public Pair<Boolean, Boolean> LoyaltyCardPresented(String message) {
        System.out.println("[loyalty] " + message);
        return new Pair<>(true, false);
    }

    @Override
    public Pair<Boolean, Boolean> CheckDccOnOriginalTransaction(String message) {
        System.out.println("[prompt] " + message);
        return new Pair<>(true, false);
    }

    @Override
    public boolean ParameterDownloadAvailable(String message) {
        System.out.println("[prompt] " + message);
        // Always declines the offered parameter download.
        return false;
    }

    @Override
    public void Log(LogLevel level, String message) {
        System.out.println("[log " + level + "] " + message);
    }

    @Override
    public void CardActionNotification(boolean status) {
        System.out.println("[event] card " + (status ? "inserted" : "removed"));
    }

    @Override
    public void CardAcceptedNotification(CardAcceptedEventArgs args) {
        System.out.println("[event] card accepted " + args.maskedCardNumber);
    }

    @Override
    public void BusyStatusNotification(boolean isBusy) {
        System.out.println("[event] terminal " + (isBusy ? "busy" : "ready"));
    }

    @Override
    public void LinkStatusNotification(boolean isTerminalLinkedNotification) {
        System.out.println("[event] link " + (isTerminalLinkedNotification ? "up" : "down"));
    }

    @Override
    public void EpasMessageReceiver(String message) {
        System.out.println("[raw] " + message);
    }

    @Override
    public boolean IsRawMessageHandlerEnabled() {
        // Raw message handling is off, while the card accepted, card action and busy status
        // notifications are on.
        return false;
    }

    @Override
    public boolean IsCardAcceptedNotificationEnabled() {
        return true;
    }

    @Override
    public boolean IsCardActionNotificationEnabled() {
        return true;
    }

    @Override
    public boolean IsBusyStatusNotificationEnabled() {
        return true;
    }
}
