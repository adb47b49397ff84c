/*
 * Tests that each refused request stops before anything is sent, that every cashier prompt answer
 * reaches the transaction and its receipt, and that refusing a prompt aborts the payment. They
 * also check which receipt copies are printed, and what happens when a frame is longer than the
 * limit. Each test logs in through the base class's loggedIn with terminal options. reconnect is
 * used wherever one test needs several terminal setups. Outbound XML logging is switched on, so
 * the number of ">>>> OUT" lines shows whether a request went to the terminal.
 */
package se.galdavel.epas.connections.classes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

import se.galdavel.epas.requests.PurchaseRequest;
import se.galdavel.epas.requests.RefundRequest;
import se.galdavel.epas.responses.TransactionResponse;
import se.galdavel.epas.services.ApiDefinitions.ApiResult;
import se.galdavel.epas.services.ApiDefinitions.ErrorConditions;
import se.galdavel.epas.utils.export.Globals;

/**
 * The rules, branches and error paths that the jobs rest on.
 */
class EpasClientFaultsTest extends TerminalTestBase {

    /**
     * Builds a request from the four values as given, so a test can combine cashback with a
     * payment method, or pass an MCC that the client will refuse.
     */
    private PurchaseRequest purchaseRequest(double amount, double cashback, String paymentMethod, Integer mcc) {
        PurchaseRequest request = new PurchaseRequest();
        request.amount = amount;
        request.cashbackAmount = cashback;
        request.paymentMethod = paymentMethod;
        request.merchantCategoryCode = mcc;
        return request;
    }

    /**
     * Closes the current client and terminal before logging in again, so each set of terminal
     * options starts with a new connection.
     */
    private void reconnect(String... terminalArgs) throws Exception {
        closeClientAndTerminal();
        loggedIn("en", terminalArgs);
    }

    /** Calls before complete() and an incomplete environment are refused in the job tests. */
    @Test
    void badRequestsAreRefusedAndSendNothing() throws Exception {
        // The XML logging flag is set after loggedIn, so only the requests made by this test are
        // counted as outbound lines.
        loggedIn("en");
        Globals.getInstance().mTxnEnv.LogXmlMessages = true;

        // Each refused call gives a Pair whose key is null, and the log line it awaits shows which
        // check refused it.
        assertNull(mClient.purchase(-1, null).getKey());
        mApp.await("log Debug: Invalid purchase amount!");
        assertNull(mClient.purchase(mDefinitions.new PurchaseTransactionAmounts(10, -5, null)).getKey());
        mApp.await("log Debug: Invalid cashback amount!");
        assertNull(mClient.purchase(purchaseRequest(10, 5, "Swish", null)).getKey());
        mApp.await("CashBack is not allowed");
        assertNull(mClient.purchase(purchaseRequest(10, 0, null, 99)).getKey());
        mApp.await("log Error: Invalid merchant category code");
        RefundRequest refund = new RefundRequest();
        refund.amount = 10;
        refund.paymentMethod = "Swish";
        assertNull(mClient.refund(refund).getKey());
        mApp.await("requires a reference");
        assertNull(mClient.refund(-1).getKey());
        assertNull(mClient.cashAdvance(-1).getKey());
        assertNull(mClient.reversal("").getKey());
        // sendPurchaseAmounts returns a plain ApiResult rather than a Pair, so a negative amount
        // shows up as ErrorInvalidParameter.
        assertEquals(ApiResult.ErrorInvalidParameter, mClient.sendPurchaseAmounts(mDefinitions.new PurchaseTransactionAmounts(-1)));
        // No outbound XML was logged, which shows that none of the refused calls above reached the
        // terminal.
        assertEquals(0, mApp.linesWith(">>>> OUT").size());

        // The new login resets the client, so XML logging has to be switched on again; this
        // terminal reports only DCC and no APM, so a Swish purchase is refused on the client side.
        reconnect("--features", "DCC=1");
        Globals.getInstance().mTxnEnv.LogXmlMessages = true;
        assertNull(mClient.purchase(10, "Swish").getKey());
        mApp.await("does not support alternative payment methods");
        assertEquals(0, mApp.linesWith(">>>> OUT").size());
    }

    @Test
    void everyCashierPromptAnsweredReachesTheTransaction() throws Exception {
        // These terminal options make the terminal ask the app for each of its answers, and the
        // assertions below look for those answers in the transaction and the receipt.
        loggedIn("en", "--prompt", "664", "--prompt", "642", "--prompt", "6410", "--prompt", "134", "--prompt", "676");
        Globals.getInstance().mTxnEnv.LogXmlMessages = true;
        Locale locale = Locale.getDefault();
        // The Swedish default locale shows that the outbound VAT text still uses a decimal point
        // ("25.00") while the receipt prints "25,00"; finally restores the locale so later tests
        // are not affected.
        Locale.setDefault(new Locale("sv", "SE"));
        TransactionResponse response;
        String receipt;
        try {
            response = mClient.purchase(100, null).getValue();
            mApp.await("<TextInput>25.00</TextInput>");
            receipt = mApp.await("receipt:");
        } finally {
            Locale.setDefault(locale);
        }
        assertTrue(response.isApproved(), response.toString());

        // "VR4711" is RecordingApp's referral answer, and here it appears as the approval code.
        assertEquals("VR4711", mClient.getLastTransaction("").getValue().mAuthorisationData.mApprovalCode);
        assertTrue(receipt.contains("PaymentCode: PC42"), receipt);
        assertTrue(receipt.contains("Including VAT:") && receipt.contains("25,00"), receipt);
        mApp.await("prompt dcc: DCC ON ORIGINAL PURCHASE?");
        mApp.await("busy: false");
    }

    @Test
    void promptsAndLoyaltyRefusedByTheAppAbortThePayment() throws Exception {
        // With mAccept false, RecordingApp refuses every prompt and the loyalty card, so each
        // option below must end the purchase as Aborted.
        mApp.mAccept = false;
        for (String[] options : List.of(new String[] { "--prompt", "664" }, new String[] { "--prompt", "642" },
                new String[] { "--prompt", "6410" }, new String[] { "--prompt", "134" }, new String[] { "--prompt", "662" },
                new String[] { "--loyalty", "LOY-9" })) {
            reconnect(options);
            TransactionResponse response = mClient.purchase(10, null).getValue();
            assertFalse(response.isApproved(), String.join(" ", options));
            assertEquals(ErrorConditions.Aborted, response.mErrorCondition, String.join(" ", options));
        }

        // Refusing this prompt does not stop the payment; the test awaits the download prompt and
        // checks that no busy notification was sent.
        reconnect("--prompt", "676");
        assertTrue(mClient.purchase(10, null).getValue().isApproved());
        mApp.await("prompt download");
        assertEquals(0, mApp.linesWith("busy:").size());
    }

    @Test
    void receiptCopiesForApprovedDeclinedRefundAndDcc() throws Exception {
        // Three transactions give six receipts in this order: merchant and cardholder copies of
        // the approved DCC purchase, then of the purchase declined after mYes refuses the
        // signature, then of the refund.
        loggedIn("en", "--prompt", "662", "--dcc");
        mClient.purchase(100, null);
        mApp.mYes = false;
        mClient.purchase(100, null);
        mApp.mYes = true;
        mClient.refund(40);
        mApp.awaitCount("receipt:", 6);
        List<ReceiptData> receipts = mApp.mReceipts;

        String approvedMerchant = receipts.get(0).generateSimpleReceipt(32);
        assertTrue(approvedMerchant.contains("APPROVED ONLINE") && approvedMerchant.contains("PURCHASE"), approvedMerchant);
        assertTrue(approvedMerchant.contains("AUTHORISATION FOR DEBITING ABOVE\nACCOUNT"), approvedMerchant);
        assertTrue(approvedMerchant.contains("Sign ___________________________\n"), approvedMerchant);
        assertTrue(approvedMerchant.contains("C@1 5 00 VISA "), approvedMerchant);
        assertTrue(approvedMerchant.contains("I accept that I have been\noffered a choice of currencies."), approvedMerchant);
        assertTrue(approvedMerchant.contains("Includes 3.00% mark-up"), approvedMerchant);
        assertTrue(approvedMerchant.endsWith("MERCHANT COPY\n"), approvedMerchant);
        // The DCC data is read back as numbers: exponent 2, 3.0 % mark-up and no tip.
        assertEquals(2, receipts.get(0).mDCC.mExponent);
        assertEquals(3.0, receipts.get(0).mDCC.mMarkUp, 0.001);
        assertEquals(0.0, receipts.get(0).mDCC.mTip, 0.001);
        // Only the merchant copy of the approved purchase has a signature line, and the same goes
        // for the refund's cashier fields, which appear on the cardholder copy at index 5 but not
        // the merchant copy at index 4.
        assertFalse(receipts.get(1).generateSimpleReceipt(32).contains("Sign _"));

        String declined = receipts.get(2).generateSimpleReceipt(32);
        assertTrue(declined.contains("DECLINED ONLINE\n") && declined.contains("Refusal\n"), declined);
        assertFalse(declined.contains("Sign _"), declined);

        String refundCardholder = receipts.get(5).generateSimpleReceipt(32);
        assertTrue(refundCardholder.contains("REFUND") && refundCardholder.contains("CARDHOLDER COPY"), refundCardholder);
        assertTrue(refundCardholder.contains("Cashiers Signature") && refundCardholder.contains("Cashiers Name"), refundCardholder);
        assertFalse(receipts.get(4).generateSimpleReceipt(32).contains("Cashiers Name"));

        // Clearing mTransaction checks that the receipt is still generated without printing "null"
        // for the missing data.
        receipts.get(5).mTransaction = null;
        String noTransaction = receipts.get(5).generateSimpleReceipt(32);
        assertTrue(noTransaction.contains("VISA") && !noTransaction.contains("null"), noTransaction);
    }

    @Test
    void framesPastTheLengthLimitAreSkipped() throws Exception {
        // The limit is set before loggedIn so that it applies to the new connection; with DCC, the
        // frames carrying the receipts exceed 1000 and are skipped, so the purchase is still
        // approved with no receipt.
        mMaxMessageLength = 1000;
        loggedIn("en", "--dcc");
        // assertTimeoutPreemptively fails the test after ten seconds if skipping a frame stalls
        // the purchase.
        TransactionResponse response = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> mClient.purchase(10, null).getValue());
        assertTrue(response.isApproved(), response.toString());
        assertTrue(mApp.mReceipts.isEmpty());
    }
}
