/*
 * Tests each public job of EpasClient against the test terminal: setup and connection, keep-alive,
 * login and logout, purchase, refund, cash advance, reversal, card readers, abort, administration,
 * last transaction, raw XML, prompts, receipts and events. Most tests call the base class's
 * loggedIn, then check both the ApiResult key and the response in each returned Pair. Calls that
 * block until the terminal or another call answers are run on a CompletableFuture, and the test
 * thread then drives them from outside. RecordingApp's awaited lines serve as the sync points
 * between the callback threads and the assertions.
 */
package se.galdavel.epas.connections.classes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import se.galdavel.epas.requests.PurchaseRequest;
import se.galdavel.epas.requests.RefundRequest;
import se.galdavel.epas.responses.AdminResponse;
import se.galdavel.epas.responses.EnableReadersResponse;
import se.galdavel.epas.responses.LastTransactionResponse;
import se.galdavel.epas.responses.LoginResponse;
import se.galdavel.epas.responses.LogoutResponse;
import se.galdavel.epas.responses.TransactionResponse;
import se.galdavel.epas.services.ApiDefinitions;
import se.galdavel.epas.services.ApiDefinitions.AdminOperation;
import se.galdavel.epas.services.ApiDefinitions.ApiResult;
import se.galdavel.epas.services.ApiDefinitions.ErrorConditions;
import se.galdavel.epas.utils.export.Globals;
import se.galdavel.epas.utils.export.Pair;

/**
 * One test a job of the library, from EpasClient through the stand-in and back.
 */
class EpasClientJobsTest extends TerminalTestBase {

    /**
     * Checks a successful transaction in one step: OK key, approved response, final amount within
     * 0.001 and a reference that is not empty; it returns the response so later calls can use its
     * reference.
     */
    private TransactionResponse approved(Pair<ApiResult, TransactionResponse> result, double amount) {
        assertEquals(ApiResult.OK, result.getKey());
        assertTrue(result.getValue().isApproved(), result.getValue().toString());
        assertEquals(amount, result.getValue().getFinalAmount(), 0.001);
        assertFalse(result.getValue().getTransactionReference().isEmpty());
        return result.getValue();
    }

    @Test
    void setUpAnswersNotConnectedBeforeCompleteAndWithoutLink() throws Exception {
        // A client that has not been completed, or completed but not connected, must answer
        // ErrorNotConnected to login, purchase and disconnect.
        startTerminal();
        EpasClient client = new EpasClient(mApp);
        assertEquals(ApiResult.ErrorNotConnected, client.login(environment("en")).getKey());
        assertEquals(ApiResult.ErrorNotConnected, client.purchase(10, null).getKey());
        assertEquals(ApiResult.ErrorNotConnected, client.disconnect());

        // The setters chain, and complete() must come after them; both keep-alive timers are set
        // to 30 s so that no keep-alive fires during the test.
        client.setParameter(ApiDefinitions.AppParamIds.TIMER_INTERVAL_FOR_TERMINAL_KEEPALIVE_TIMER, 30000L)
                .setParameter(ApiDefinitions.AppParamIds.DUE_TIME_FOR_TERMINAL_KEEPALIVE_TIMER, 30000L)
                .complete();
        assertEquals(ApiResult.ErrorNotConnected, client.login(environment("en")).getKey());
        // The client is kept in mClient like the clients created in the other tests.
        mClient = client;
        assertEquals(ApiResult.OK, client.connectNetwork(connection(false)));
        assertEquals(ApiResult.OK, client.login(environment("en")).getKey());
    }

    @Test
    void connectReconnectDisconnectReportTheLink() throws Exception {
        startTerminal();
        // Each connect adds a "link: true" line and each drop adds a "link: false" line, so the
        // counts awaited below add up across the whole test.
        mClient = newClient(30000L);
        assertEquals(ApiResult.OK, mClient.connectNetwork(connection(false)));
        mApp.await("link: true");
        // Reconnecting with the second argument true takes the link down and up again, which is
        // why the disconnect that follows brings the "link: false" count to 2 rather than 1.
        assertEquals(ApiResult.OK, mClient.connectNetwork(connection(false), true));
        mApp.awaitCount("link: true", 2);
        assertEquals(ApiResult.OK, mClient.disconnect());
        mApp.awaitCount("link: false", 2);

        mTerminal.close();
        assertEquals(ApiResult.ErrorConnectionFailure, mClient.connectNetwork(connection(false)));

        // A peer that closes before it has sent anything takes the link down, so the next connect
        // connects anew.
        try (ServerSocket silent = new ServerSocket(0)) {
            // Port 0 takes a free port, and mPort points connection() at it; the 5 s accept
            // timeout turns a connect that never arrives into an exception instead of a hang.
            silent.setSoTimeout(5000);
            mPort = silent.getLocalPort();
            assertEquals(ApiResult.OK, mClient.connectNetwork(connection(false)));
            silent.accept().close();
            mApp.awaitCount("link: false", 3);
            assertEquals(ApiResult.OK, mClient.connectNetwork(connection(false)));
            silent.accept().close();
        }
    }

    @Test
    void keepAliveSendsEmptyFramesWhileIdle() throws Exception {
        startTerminal();
        // With a 100 ms timer, waiting 800 ms leaves room for several keep-alives, and the test
        // asks for at least two so that the exact timing does not matter.
        mClient = newClient(100L);
        assertEquals(ApiResult.OK, mClient.connectNetwork(connection(true)));
        Thread.sleep(800);
        assertTrue(mTerminal.keepAlives() >= 2, "keep-alives: " + mTerminal.keepAlives());
    }

    @Test
    void loginReportsFeaturesAndLogoutEndsTheSession() throws Exception {
        // featureVersions keeps the terminal's order, so "APM=1,DCC=2" gives APM first and the
        // version "2" second.
        LoginResponse login = loggedIn("en", "--features", "APM=1,DCC=2");
        assertEquals("APM", login.featureVersions.get(0).getKey());
        assertEquals("2", login.featureVersions.get(1).getValue());

        ApiDefinitions.TerminalEnvironment incomplete = environment("en");
        // Clearing one required field of the environment is enough for login to refuse it with
        // ErrorInvalidParameter.
        incomplete.ConfigurationServer = null;
        assertEquals(ApiResult.ErrorInvalidParameter, mClient.login(incomplete).getKey());

        Pair<ApiResult, LogoutResponse> logout = mClient.logout();
        assertEquals(ApiResult.OK, logout.getKey());
        assertTrue(logout.getValue().isLoggedOut());
        // After logout, the purchase still gets a response, but it is declined with LoggedOut as
        // its error condition.
        TransactionResponse afterLogout = mClient.purchase(10, null).getValue();
        assertFalse(afterLogout.isApproved());
        assertEquals(ErrorConditions.LoggedOut, afterLogout.mErrorCondition);
    }

    @Test
    void purchaseThroughItsThreeEntryPoints() throws Exception {
        loggedIn("en");
        approved(mClient.purchase(125.50, null), 125.50);
        // With the amounts object, the final amount is the purchase plus cashback: 100 + 20 = 120.
        approved(mClient.purchase(mDefinitions.new PurchaseTransactionAmounts(100, 20, null)), 120);

        PurchaseRequest request = new PurchaseRequest();
        request.amount = 30;
        request.paymentMethod = "Swish";
        // T2 is one of the terminal's IDs ("T1, T2" in the configuration report), and the receipt
        // shows it; T9 is not one of them and is refused as NotAllowed.
        request.terminalId = "T2";
        approved(mClient.purchase(request), 30);
        mApp.await("Termid: T2");

        request.terminalId = "T9";
        assertEquals(ErrorConditions.NotAllowed, mClient.purchase(request).getValue().mErrorCondition);
    }

    @Test
    void refundByAmountAndByRequest() throws Exception {
        loggedIn("en");
        // A refund by amount alone is approved without a reference, while the Swish refund by
        // request gets the earlier purchase's reference.
        approved(mClient.refund(40), 40);
        String reference = approved(mClient.purchase(50, "Swish"), 50).getTransactionReference();

        RefundRequest request = new RefundRequest();
        request.amount = 50;
        request.paymentMethod = "Swish";
        request.reference = reference;
        approved(mClient.refund(request), 50);
        assertEquals(LastTransactionResponse.TransactionType.REFUND,
                mClient.getLastTransaction("").getValue().mTransaction.mTxnType);
    }

    @Test
    void cashAdvance() throws Exception {
        loggedIn("en");
        approved(mClient.cashAdvance(500), 500);
        assertEquals(LastTransactionResponse.TransactionType.CASH_ADVANCE,
                mClient.getLastTransaction("").getValue().mTransaction.mTxnType);
    }

    @Test
    void reversalOfAPurchaseOnceOnly() throws Exception {
        loggedIn("en");
        String reference = approved(mClient.purchase(75, null), 75).getTransactionReference();
        approved(mClient.reversal(reference), 75);

        // The first reversal uses up the reference, so repeating it is declined as NotFound.
        TransactionResponse again = mClient.reversal(reference).getValue();
        assertFalse(again.isApproved());
        assertEquals(ErrorConditions.NotFound, again.mErrorCondition);
    }

    @Test
    void purchaseBeforeAmountTakesTheAmountsSentFromAnotherThread() throws Exception {
        loggedIn("en");
        // purchaseBeforeAmount blocks until amounts arrive, so it runs on another thread and the
        // test sends 80 + 20 after the waiting prompt appears; this gives a final amount of 100.
        CompletableFuture<Pair<ApiResult, TransactionResponse>> purchase =
                CompletableFuture.supplyAsync(() -> mClient.purchaseBeforeAmount());
        mApp.await("display: WAITING FOR AMOUNT");
        assertEquals(ApiResult.OK, mClient.sendPurchaseAmounts(mDefinitions.new PurchaseTransactionAmounts(80, 20, 5411)));
        approved(purchase.get(10, TimeUnit.SECONDS), 100);
    }

    @Test
    void enableCardReaders() throws Exception {
        loggedIn("en");
        ApiDefinitions.EnableCardReaderOptions options = mDefinitions.new EnableCardReaderOptions();
        options.TransactionType = ApiDefinitions.ServiceEnableType.Payment;
        // The PrintConfiguration report is used to read back the reader state the terminal now
        // holds, first "Payment" and then "off".
        Pair<ApiResult, EnableReadersResponse> result = mClient.enableCardReaders(true, options);
        assertEquals(ApiResult.OK, result.getKey());
        assertTrue(result.getValue().isSuccess());
        mClient.requestAdministrativeOperation(AdminOperation.PrintConfiguration);
        assertTrue(mApp.await("report: ").contains("Card readers: Payment"));

        assertTrue(mClient.enableCardReaders(false, options).getValue().isSuccess());
        mClient.requestAdministrativeOperation(AdminOperation.PrintConfiguration);
        assertTrue(mApp.awaitCount("report: ", 2).get(1).contains("Card readers: off"));
    }

    @Test
    void abortEndsTheWaitingPaymentDeclined() throws Exception {
        loggedIn("en");
        // Abort is requested while the purchase waits for its amount, and the blocked call then
        // returns declined with Aborted within ten seconds.
        CompletableFuture<Pair<ApiResult, TransactionResponse>> purchase =
                CompletableFuture.supplyAsync(() -> mClient.purchaseBeforeAmount());
        mApp.await("display: WAITING FOR AMOUNT");
        assertEquals(ApiResult.OK, mClient.requestTransactionAbort());

        TransactionResponse response = purchase.get(10, TimeUnit.SECONDS).getValue();
        assertFalse(response.isApproved());
        assertEquals(ErrorConditions.Aborted, response.mErrorCondition);
    }

    @Test
    void administrationPrintsTheReportAndReportsMaintenance() throws Exception {
        loggedIn("en", "--features", "APM=1");
        Pair<ApiResult, AdminResponse> report = mClient.requestAdministrativeOperation(AdminOperation.PrintConfiguration);
        assertTrue(report.getValue().isSuccess());
        String text = mApp.await("report: ");
        assertTrue(text.contains("T1, T2") && text.contains("APM=1") && text.contains("Operator: 17"), text);

        // Exactly two busy lines, true then false, are expected for the parameter update, which
        // awaiting "busy: false" first makes safe to count.
        assertTrue(mClient.requestAdministrativeOperation(AdminOperation.UpdateParameters).getValue().isSuccess());
        mApp.await("busy: false");
        assertEquals(2, mApp.linesWith("busy:").size());
        assertTrue(mApp.linesWith("busy:").get(0).endsWith("true"));
    }

    @Test
    void lastTransactionCarriesItsBlocksAndReceipts() throws Exception {
        loggedIn("en");
        String reference = approved(mClient.purchase(60, null), 60).getTransactionReference();

        Pair<ApiResult, LastTransactionResponse> result = mClient.getLastTransaction("");
        LastTransactionResponse last = result.getValue();
        assertEquals(ApiResult.OK, result.getKey());
        assertTrue(last.toString().contains("ref=" + reference), last.toString());
        assertEquals(60, last.mTransaction.mNetAmount, 0.001);
        assertEquals(LastTransactionResponse.EntryMethod.CHIP_INSERTED, last.mCard.mCardPresentation);
        // The approval code is the reference zero-padded to six digits, so reference "7" would
        // give "000007".
        assertEquals(String.format("%06d", Integer.parseInt(reference)), last.mAuthorisationData.mApprovalCode);
        assertEquals("A0000000031010", last.mEMV.mApplicationId);
        assertTrue(last.mMerchantReceipt.contains("Ref " + reference));
        assertNotNull(last.mCustomerReceipt);

        // The last transaction above was made on T1, so asking for T2 finds nothing.
        assertEquals(ErrorConditions.NotFound, mClient.getLastTransaction("T2").getValue().mErrorCondition);
    }

    @Test
    void rawXmlGoesOutAndEveryInboundMessageReachesTheHandler() throws Exception {
        // mRaw is set before login so that every inbound message, the login response included,
        // reaches EpasMessageReceiver as a "raw:" line.
        mApp.mRaw = true;
        loggedIn("en");
        assertEquals(ApiResult.OK, mClient.sendRawXml(
                "<SaleToPOIRequest><MessageHeader MessageClass=\"Service\" MessageCategory=\"EnableService\""
                        + " MessageType=\"Request\" ServiceID=\"77777\" POIID=\"T1\"/>"
                        + "<EnableServiceRequest TransactionAction=\"StartTransaction\"/></SaleToPOIRequest>"));
        // ServiceID 77777 singles out the reply to this raw request among the logged lines; an
        // empty string is refused before anything is sent.
        assertTrue(mApp.await("ServiceID=\"77777\"").contains("Result=\"Success\""));
        mApp.await("raw: <SaleToPOIResponse><MessageHeader MessageClass=\"Service\" MessageCategory=\"Login\"");
        assertEquals(ApiResult.ErrorInvalidParameter, mClient.sendRawXml(""));
    }

    @Test
    void displayTextAndACashierPromptAnsweredGoBackToTheTerminal() throws Exception {
        // This terminal option makes the terminal ask for a signature, and the verification method
        // of the last transaction then records SIGNATURE.
        loggedIn("en", "--prompt", "662");
        approved(mClient.purchase(20, null), 20);
        mApp.await("display: PRESENT CARD");
        assertEquals("prompt signature: SIGNATURE OK?", mApp.await("prompt signature"));
        assertEquals(LastTransactionResponse.VerificationMethod.SIGNATURE,
                mClient.getLastTransaction("").getValue().mAuthorisationData.mCardholderVerificationMethod);
    }

    @Test
    void receiptsReachTheAppInTheLoginsLanguage() throws Exception {
        loggedIn("sv");
        approved(mClient.purchase(125.50, null), 125.50);
        mApp.await("KUNDENS KOPIA");
        String merchantCopy = mApp.mReceipts.get(0).generateSimpleReceipt(32);
        assertTrue(merchantCopy.contains("GODKÄNT ONLINE") && merchantCopy.contains("KÖP"), merchantCopy);
        // String.format uses the default locale here, so the expected amount has the same decimal
        // separator that the receipt is expected to print under that locale.
        assertTrue(merchantCopy.contains("BUTIKENS KOPIA") && merchantCopy.contains(String.format("%.2f", 125.50)), merchantCopy);
    }

    @Test
    void cardAndTerminalEventsReachTheAppAndTheLog() throws Exception {
        loggedIn("en");
        TransactionResponse response = approved(mClient.purchase(10, null), 10);
        // Awaiting the card removal first guarantees that the insertion line is already recorded
        // and comes first.
        mApp.await("card: false");
        assertEquals("card: true", mApp.linesWith("card:").get(0));
        assertEquals("accepted: ************1234", mApp.await("accepted:"));
        // The masked number is shown, and the card alias is checked as 32 bytes long.
        assertEquals(32, mApp.mCardsAccepted.get(0).cardNumberAlias.length);
        mApp.await("log Status: Terminal has restarted");
        mApp.await("log Status: Transaction " + response.getTransactionReference() + " approved");

        // Amounts sent with no purchase waiting are only logged and do not start anything.
        mClient.sendPurchaseAmounts(mDefinitions.new PurchaseTransactionAmounts(5));
        mApp.await("answers nothing waiting");

        // With notifications off, waiting for the log line of the next reference (previous + 1)
        // makes sure the second purchase is finished before checking that it added no card lines.
        mApp.mNotifications = false;
        approved(mClient.purchase(11, null), 11);
        mApp.await("Transaction " + (Integer.parseInt(response.getTransactionReference()) + 1));
        assertEquals(2, mApp.linesWith("card:").size());
    }

    @Test
    void loyaltyCardAcceptedLetsThePaymentGoOn() throws Exception {
        loggedIn("en", "--loyalty", "LOY-1");
        approved(mClient.purchase(30, null), 30);
        assertEquals("prompt loyalty: LOY-1", mApp.await("prompt loyalty"));
    }

    @Test
    void logLinesAndXmlMessagesReachTheApp() throws Exception {
        startTerminal();
        mClient = newClient(30000L);
        // XML logging is turned on after connecting and before login, so the first outbound
        // message logged is the LoginRequest.
        mClient.connectNetwork(connection(false));
        Globals.getInstance().mTxnEnv.LogXmlMessages = true;
        mClient.login(environment("en"));
        assertTrue(mApp.await(">>>> OUT").contains("<LoginRequest"));
        assertTrue(mApp.await("<<<< IN <SaleToPOIResponse").contains("Result=\"Success\""));
    }
}
