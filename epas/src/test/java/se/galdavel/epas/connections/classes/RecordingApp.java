/*
 * Test implementation of IClientApp: every callback becomes a text line, receipt or accepted-card
 * entry in lists the tests read while client threads write to them. The await methods poll those
 * lines with a ten-second limit, which lets a test wait for callbacks that arrive on other
 * threads. The volatile flags are set by the tests and decide what the prompts and enablement
 * queries answer.
 */
package se.galdavel.epas.connections.classes;

import static org.junit.jupiter.api.Assertions.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import se.galdavel.epas.services.ApiDefinitions.CardAcceptedEventArgs;
import se.galdavel.epas.services.ApiDefinitions.LogLevel;
import se.galdavel.epas.services.IClientApp;
import se.galdavel.epas.utils.export.Pair;

/**
 * The tests' IClientApp: records every callback as a line "kind: text" and answers the prompts
 * as set.
 */
class RecordingApp implements IClientApp {

    /**
     * Copy-on-write lists let the test thread iterate while client threads keep appending.
     */
    final List<String> mLines = new CopyOnWriteArrayList<>();
    final List<ReceiptData> mReceipts = new CopyOnWriteArrayList<>();
    final List<CardAcceptedEventArgs> mCardsAccepted = new CopyOnWriteArrayList<>();

    /** False: every prompt and the loyalty card are refused. */
    volatile boolean mAccept = true;
    /** The yes/no answer of the signature, DCC and loyalty prompts when accepted. */
    volatile boolean mYes = true;
    /**
     * Makes IsRawMessageHandlerEnabled true, so inbound messages come to EpasMessageReceiver as
     * "raw:" lines.
     */
    volatile boolean mRaw = false;
    /**
     * One flag answers all three enablement queries: accepted card, card action and busy status.
     */
    volatile boolean mNotifications = true;

    private void record(String line) {
        mLines.add(line);
    }

    /** Waits up to ten seconds for a line containing the text and returns it. */
    String await(String text) {
        // Returns the first matching line, not the newest one, because lines are kept in arrival
        // order.
        return awaitCount(text, 1).get(0);
    }

    /** Waits up to ten seconds for that many lines containing the text and returns them. */
    List<String> awaitCount(String text, int count) {
        // Polls every 20 ms until enough lines match; an interrupt ends the wait early and the
        // call fails.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            List<String> lines = linesWith(text);
            if (lines.size() >= count) {
                return lines;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        // fail always throws, and its generic return type lets it stand as this method's return
        // value.
        return fail(count + " callbacks with '" + text + "' expected in " + mLines);
    }

    /**
     * Matches by substring, so text such as "busy:" counts lines with either value.
     */
    List<String> linesWith(String text) {
        List<String> result = new ArrayList<>();
        for (String line : mLines) {
            if (line.contains(text)) {
                result.add(line);
            }
        }
        return result;
    }

    @Override public void Display(String message) { record("display: " + message); }
    @Override public void PrintReport(String report) { record("report: " + report); }
    @Override public void Log(LogLevel level, String message) { record("log " + level + ": " + message); }
    @Override public void CardActionNotification(boolean status) { record("card: " + status); }
    @Override public void BusyStatusNotification(boolean isBusy) { record("busy: " + isBusy); }
    @Override public void LinkStatusNotification(boolean linked) { record("link: " + linked); }
    @Override public void EpasMessageReceiver(String message) { record("raw: " + message); }
    @Override public boolean IsRawMessageHandlerEnabled() { return mRaw; }
    @Override public boolean IsCardAcceptedNotificationEnabled() { return mNotifications; }
    @Override public boolean IsCardActionNotificationEnabled() { return mNotifications; }
    @Override public boolean IsBusyStatusNotificationEnabled() { return mNotifications; }

    @Override
    public void PrintReceipt(ReceiptData receipt) {
        mReceipts.add(receipt);
        // The recorded line holds the whole 32-column receipt, which lets tests await any text
        // printed on it.
        record("receipt: " + receipt.generateSimpleReceipt(32));
    }

    @Override
    public void CardAcceptedNotification(CardAcceptedEventArgs args) {
        mCardsAccepted.add(args);
        record("accepted: " + args.maskedCardNumber);
    }

    private <T> Pair<Boolean, T> answer(String prompt, String message, T value) {
        record("prompt " + prompt + ": " + message);
        // The key tells the client whether the prompt was answered at all (mAccept), and the value
        // is the answer itself.
        return new Pair<>(mAccept, value);
    }

    /**
     * The yes/no prompts answer with mYes, and the others answer with fixed values that the tests
     * look for: referral code "VR4711", payment code "PC42" and VAT 25.0.
     */
    @Override public Pair<Boolean, Boolean> VerifySignature(String message) { return answer("signature", message, mYes); }
    @Override public Pair<Boolean, String> HandleVoiceReferral(String message) { return answer("referral", message, "VR4711"); }
    @Override public Pair<Boolean, String> PaymentCodeRequired(String message) { return answer("code", message, "PC42"); }
    @Override public Pair<Boolean, Double> VatAmountRequired(String message) { return answer("vat", message, 25.0); }
    @Override public Pair<Boolean, Boolean> LoyaltyCardPresented(String message) { return answer("loyalty", message, mYes); }
    @Override public Pair<Boolean, Boolean> CheckDccOnOriginalTransaction(String message) { return answer("dcc", message, mYes); }

    @Override
    public boolean ParameterDownloadAvailable(String message) {
        // Accepting the download follows mAccept like the other prompts, but there is no separate
        // value to return.
        record("prompt download: " + message);
        return mAccept;
    }
}
