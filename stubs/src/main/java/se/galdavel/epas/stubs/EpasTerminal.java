/*
 * STAND-IN for the payment terminal. A real terminal is a device and is not rebuilt here: this is a
 * plain TCP server on 127.0.0.1 that speaks the library's wire protocol (4-byte length-framed EPAS
 * XML) so that the library's jobs can run and be tested. It uses no class of the library and works
 * out each answer from what it is sent. Its card, merchant and DCC data are constants.
 */
package se.galdavel.epas.stubs;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EpasTerminal {

    private static final String CARD_NUMBER = "4000123412341234";
    private static final String CARD_NAME = "VISA";
    private static final String MERCHANT_NAME = "Galdavel Test Shop";
    private static final double DCC_RATE = 0.0875;
    /** The merchant block of receipts and last-transaction answers. */
    private static final String MERCHANT_DATA = el("MerchantData", null, "Name", MERCHANT_NAME, "Address", "Storgatan 1",
            "ZipCode", "11122", "City", "Stockholm", "PhoneNumber", "08-123 45 67", "OrganisationNumber", "556000-0000");
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.Sxxx");

    private int mPort = 4100;
    private String mFeatures = "APM=1";
    private final List<Integer> mPrompts = new ArrayList<>();
    private String mLoyaltyId = null;
    private boolean mDcc = false;

    private ServerSocket mServer;
    private Thread mAcceptThread;
    private final List<Session> mSessions = new CopyOnWriteArrayList<>();
    private final AtomicInteger mKeepAlives = new AtomicInteger();
    private final AtomicInteger mServiceIds = new AtomicInteger();
    private final AtomicInteger mTransactionIds = new AtomicInteger(1000);

    /** The login: null while logged out. */
    private volatile Login mLogin = null;
    private final List<Transaction> mTransactions = new CopyOnWriteArrayList<>();
    /** The ServiceType that card acquisition is on for, or "off". */
    private volatile String mCardReaders = "off";

    private static class Login {
        String terminalId, operatorId, language, workstationId, configurationServer, authorisationServer;
        List<String> terminals = new ArrayList<>();
    }

    private static class Transaction {
        String id, terminalId, type, currency, time, paymentMethod, approvalCode, paymentCode = "";
        double amount, cashback, vat;
        boolean approved, reversed, signed;
    }

    public EpasTerminal(String[] args) {
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port": mPort = Integer.parseInt(args[++i]); break;
                case "--features": mFeatures = args[++i]; break;
                case "--prompt": mPrompts.add(Integer.parseInt(args[++i])); break;
                case "--loyalty": mLoyaltyId = args[++i]; break;
                case "--dcc": mDcc = true; break;
                default: throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        new EpasTerminal(args).start();
    }

    /** Listens on 127.0.0.1 and returns the port. */
    public int start() throws IOException {
        mServer = new ServerSocket(mPort, 10, InetAddress.getLoopbackAddress());
        System.out.println("listening on 127.0.0.1:" + mServer.getLocalPort());
        mAcceptThread = new Thread(this::acceptLoop, "terminal-accept");
        mAcceptThread.start();
        return mServer.getLocalPort();
    }

    public void close() throws IOException {
        mServer.close();
        try {
            // The port stops taking connections only once the blocked accept has returned.
            mAcceptThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (Session session : mSessions) {
            session.close();
        }
    }

    /** Empty frames received so far. */
    public int keepAlives() {
        return mKeepAlives.get();
    }

    private void acceptLoop() {
        try {
            while (true) {
                Session session = new Session(mServer.accept());
                mSessions.add(session);
                new Thread(session::readLoop, "terminal-session").start();
            }
        } catch (IOException closed) {
            // The server socket was closed.
        }
    }

    // ---- XML helpers ----

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** An element; attributes come as name/value pairs and are left out when null or empty. */
    private static String el(String name, String body, String... attributes) {
        StringBuilder sb = new StringBuilder("<").append(name);
        for (int i = 0; i + 1 < attributes.length; i += 2) {
            if (attributes[i + 1] != null && !attributes[i + 1].isEmpty()) {
                sb.append(' ').append(attributes[i]).append("=\"").append(esc(attributes[i + 1])).append('"');
            }
        }
        return body == null ? sb.append("/>").toString() : sb.append('>').append(body).append("</").append(name).append('>').toString();
    }

    private static String text(String name, String value) {
        return el(name, esc(value == null ? "" : value));
    }

    private static Element first(Document document, String name) {
        NodeList nodes = document.getElementsByTagName(name);
        return nodes.getLength() > 0 ? (Element) nodes.item(0) : null;
    }

    /** Attribute of the first element with that name; "" when absent. */
    private static String attr(Document document, String element, String attribute) {
        Element e = first(document, element);
        return e == null ? "" : e.getAttribute(attribute);
    }

    private static String amount(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    private static double parseAmount(String value) {
        return value == null || value.isEmpty() ? 0 : Double.parseDouble(value.replace(',', '.'));
    }

    private static String response(boolean success, String errorCondition) {
        return el("Response", null, "Result", success ? "Success" : "Failure", "ErrorCondition", success ? null : errorCondition);
    }

    private static String maskedPan() {
        return "************" + CARD_NUMBER.substring(CARD_NUMBER.length() - 4);
    }

    private static String cardNumberAlias() {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(CARD_NUMBER.getBytes(StandardCharsets.US_ASCII))) {
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** One connection from the library. */
    private class Session {
        private final Socket mSocket;
        private final DataOutputStream mOut;
        private final Map<String, CompletableFuture<Document>> mWaits = new ConcurrentHashMap<>();
        private final Map<String, Payment> mPayments = new ConcurrentHashMap<>();

        Session(Socket socket) throws IOException {
            mSocket = socket;
            mOut = new DataOutputStream(socket.getOutputStream());
        }

        void close() {
            try {
                mSocket.close();
            } catch (IOException ignored) {
                // Already closed.
            }
        }

        void readLoop() {
            try (DataInputStream in = new DataInputStream(mSocket.getInputStream())) {
                event("Initialised", "Startup", null);
                while (true) {
                    int length = in.readInt();
                    if (length == 0) {
                        mKeepAlives.incrementAndGet();
                        continue;
                    }
                    byte[] frame = new byte[length];
                    in.readFully(frame);
                    try {
                        handle(new String(frame, StandardCharsets.UTF_8));
                    } catch (RuntimeException ex) {
                        reject("Cannot take message: " + ex);
                    }
                }
            } catch (IOException closed) {
                // The library closed the link.
            } finally {
                mSessions.remove(this);
                mWaits.values().forEach(wait -> wait.complete(null));
            }
        }

        synchronized void send(String xml) {
            try {
                byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
                mOut.writeInt(bytes.length);
                mOut.write(bytes);
                mOut.flush();
            } catch (IOException ignored) {
                // The link is gone; the read loop ends the session.
            }
        }

        /** A message of the terminal's own, with a new ServiceID. */
        void sendRequest(String msgClass, String category, String type, String body) {
            sendMessage("SaleToPOIRequest", msgClass, category, type, String.valueOf(mServiceIds.incrementAndGet()), body);
        }

        void sendMessage(String root, String msgClass, String category, String type, String serviceId, String body) {
            Login login = mLogin;
            String header = el("MessageHeader", null, "MessageClass", msgClass, "MessageCategory", category, "MessageType", type,
                    "ServiceID", serviceId, "POIID", login == null ? null : login.terminalId,
                    "SaleID", login == null ? null : login.workstationId);
            send(el(root, header + body));
        }

        void event(String eventToNotify, String details, String extra) {
            sendRequest("Event", "Event", "Notification",
                    el("EventNotification", text("EventDetails", details) + (extra == null ? "" : extra), "EventToNotify", eventToNotify));
        }

        void reject(String what) {
            event("Reject", what, null);
        }

        void display(String line, int promptId, boolean required, String type) {
            sendRequest("Service", "Display", "Request", el("DisplayRequest",
                    el("DisplayOutput", text("OutputText", line) + text("PromptId", String.valueOf(promptId)))
                    + el("Input", null, "Required", required ? "Yes" : "No", "Type", type)));
        }

        void handle(String xml) {
            Document document;
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
            } catch (Exception ex) {
                reject("Unreadable message: " + ex.getMessage());
                return;
            }
            Element header = first(document, "MessageHeader");
            if (header == null) {
                reject("Message without MessageHeader");
                return;
            }
            String msgClass = header.getAttribute("MessageClass");
            String category = header.getAttribute("MessageCategory");
            String type = header.getAttribute("MessageType");
            String serviceId = header.getAttribute("ServiceID");

            if (type.equals("Response")) {
                String key = category.equals("Input")
                        ? (attr(document, "Input", "InputCommand").equals("TransactionAmount")
                            ? "Amount:" + serviceId : "Input:" + attr(document, "Input", "InputCommand"))
                        : category + ":" + serviceId;
                CompletableFuture<Document> wait = mWaits.remove(key);
                if (wait == null) {
                    reject(category + " reply " + key + " answers nothing waiting");
                } else {
                    wait.complete(document);
                }
                return;
            }
            if (!msgClass.equals("Service") || !type.equals("Request")) {
                reject("Unknown message " + msgClass + "/" + category + "/" + type);
                return;
            }
            if (category.equals("Abort")) {
                Payment payment = mPayments.get(attr(document, "MessageReference", "ServiceID"));
                if (payment == null) {
                    reject("Abort of no running payment");
                } else {
                    payment.abort();
                }
                return;
            }

            String element = category + "Response";
            Login login = mLogin;
            if (!category.equals("Login") && login == null && isKnownRequest(category)) {
                answer(category, serviceId, el(element, response(false, "LoggedOut")));
                return;
            }
            switch (category) {
                case "Login":
                    answer(category, serviceId, el(element, login(document, header)));
                    break;
                case "Logout":
                    mLogin = null;
                    answer(category, serviceId, el(element, response(true, null)));
                    break;
                case "Payment":
                    Payment payment = new Payment(document, header, serviceId);
                    mPayments.put(serviceId, payment);
                    new Thread(payment::run, "terminal-payment").start();
                    break;
                case "Reversal":
                    answer(category, serviceId, el(element, reversal(document)));
                    break;
                case "EnableService":
                    answer(category, serviceId, el(element, enableService(attr(document, "EnableServiceRequest", "TransactionAction"),
                            attr(document, "EnableServiceRequest", "ServiceType"))));
                    break;
                case "Admin":
                    answer(category, serviceId, el(element, admin(attr(document, "AdminRequest", "ServiceIdentification"), login)));
                    break;
                case "GetLastTransaction":
                    answer(category, serviceId, el(element, lastTransaction(attr(document, "GetLastTransactionRequest", "TerminalID"), login)));
                    break;
                default:
                    reject("Unknown category " + category);
            }
        }

        boolean isKnownRequest(String category) {
            return List.of("Logout", "Payment", "Reversal", "EnableService", "Admin", "GetLastTransaction").contains(category);
        }

        void answer(String category, String serviceId, String body) {
            sendMessage("SaleToPOIResponse", "Service", category, "Response", serviceId, body);
        }

        String login(Document document, Element header) {
            Element request = first(document, "LoginRequest");
            String terminalId = header.getAttribute("POIID");
            if (terminalId.isEmpty() || request == null || request.getAttribute("ConfigurationServer").isEmpty()) {
                return response(false, "MessageFormat");
            }
            Login login = new Login();
            login.terminalId = terminalId;
            login.terminals.add(terminalId);
            NodeList secondary = document.getElementsByTagName("SecondaryTerminal");
            for (int i = 0; i < secondary.getLength(); i++) {
                login.terminals.add(((Element) secondary.item(i)).getAttribute("TerminalID"));
            }
            login.operatorId = request.getAttribute("OperatorID");
            login.language = request.getAttribute("OperatorLanguage");
            login.workstationId = header.getAttribute("SaleID");
            login.configurationServer = request.getAttribute("ConfigurationServer");
            login.authorisationServer = request.getAttribute("AuthorisationServer");
            mLogin = login;
            return response(true, null) + el("POISystemData", el("POISoftware", null, "ManufacturerID", mFeatures));
        }

        String reversal(Document document) {
            String reference = attr(document, "OriginalPOITransaction", "POITransactionID");
            Transaction original = null;
            for (Transaction transaction : mTransactions) {
                if (transaction.id.equals(reference)) {
                    original = transaction;
                }
            }
            if (original == null || original.reversed || original.type.startsWith("Reverse")) {
                return response(false, "NotFound");
            }
            original.reversed = true;
            Transaction reversal = new Transaction();
            reversal.id = String.valueOf(mTransactionIds.incrementAndGet());
            reversal.terminalId = original.terminalId;
            reversal.type = original.type.equals("Credit") ? "ReverseCredit" : "ReverseDebit";
            reversal.currency = original.currency;
            reversal.time = OffsetDateTime.now().format(TIME_FORMAT);
            reversal.amount = original.amount;
            reversal.cashback = original.cashback;
            reversal.approvalCode = original.approvalCode;
            reversal.approved = true;
            mTransactions.add(reversal);
            return response(true, null) + el("POIData", el("POITransactionID", null, "TransactionID", reversal.id))
                    + el("AmountsResp", null, "AuthorizedAmount", amount(reversal.amount + reversal.cashback));
        }

        String enableService(String action, String serviceType) {
            if (action.equals("StartTransaction")) {
                mCardReaders = serviceType;
            } else if (action.equals("AbortTransaction")) {
                mCardReaders = "off";
            } else {
                return response(false, "MessageFormat");
            }
            return response(true, null);
        }

        String admin(String operation, Login login) {
            if (operation.equals("UpdateParameters")) {
                event("BeginMaintenance", "UpdateParameters", null);
                event("EndMaintenance", "UpdateParameters", null);
            } else if (operation.equals("PrintConfiguration")) {
                String report = "TERMINAL CONFIGURATION\n"
                        + "Terminal ids: " + String.join(", ", login.terminals) + "\n"
                        + "Features: " + mFeatures + "\n"
                        + "Configuration server: " + login.configurationServer + "\n"
                        + "Authorisation server: " + login.authorisationServer + "\n"
                        + "Operator: " + login.operatorId + "\n"
                        + "Language: " + login.language + "\n"
                        + "Card readers: " + mCardReaders;
                sendRequest("Device", "Print", "Request",
                        el("PrintRequest", el("PrintOutput", text("Message", report), "DocumentQualifier", "Document")));
            } else if (!operation.equals("HostLogin") && !operation.equals("ModeSwitch")) {
                return response(false, "MessageFormat");
            }
            return response(true, null);
        }

        String lastTransaction(String terminalId, Login login) {
            String wanted = terminalId.isEmpty() ? login.terminalId : terminalId;
            Transaction last = null;
            for (Transaction transaction : mTransactions) {
                if (transaction.terminalId.equals(wanted)) {
                    last = transaction;
                }
            }
            if (last == null) {
                return response(false, "NotFound");
            }
            return response(last.approved, "Refusal")
                    + el("Transaction", null, "Type", last.type, "TransactionID", last.id, "TimeStamp", last.time,
                            "CurrencyCode", last.currency, "AuthorizedAmount", amount(last.approved ? last.amount + last.cashback : 0),
                            "VATAmount", amount(last.vat), "CashBackAmount", amount(last.cashback),
                            "GratuityAmount", amount(0), "CashAdvanceChargeAmount", amount(0))
                    + MERCHANT_DATA
                    + el("Card", null, "Name", CARD_NAME, "MerchantPAN", maskedPan(), "CustomerPAN", maskedPan())
                    + el("Auth", null, "PosEntryMode", "C", "IdMethod", last.signed ? "@" : "a", "Channel", "1", "Responder", "5",
                            "ResponseCode", "00", "FinancialInstitution", CARD_NAME, "ApprovalCode", last.approvalCode, "VerifiedByDevice", "false")
                    + el("EMV", null, "AID", "A0000000031010", "TVR", "0000008000", "TSI", "F800")
                    + text("MerchantReceipt", receiptText(last, "MERCHANT COPY"))
                    + text("CustomerReceipt", receiptText(last, "CARDHOLDER COPY"));
        }

        String receiptText(Transaction transaction, String copy) {
            return MERCHANT_NAME + "\n" + transaction.type + " " + transaction.currency + " " + amount(transaction.amount + transaction.cashback)
                    + "\n" + (transaction.approved ? "APPROVED" : "DECLINED") + "\nRef " + transaction.id + "\n" + copy;
        }

        /** One payment, run on a thread of its own so that its replies can be read meanwhile. */
        private class Payment {
            private final String mServiceId;
            private final Transaction mTransaction = new Transaction();
            private final String mPaymentType;
            private volatile boolean mAborted = false;
            private volatile CompletableFuture<Document> mCurrentWait = null;
            private boolean mMaintenanceAfter = false;

            Payment(Document document, Element header, String serviceId) {
                mServiceId = serviceId;
                mPaymentType = attr(document, "PaymentData", "PaymentType");
                mTransaction.terminalId = header.getAttribute("POIID");
                mTransaction.type = mPaymentType.equals("Refund") ? "Credit" : mPaymentType.equals("CashAdvance") ? "CashAdvance" : "Debit";
                mTransaction.currency = attr(document, "AmountsReq", "Currency");
                mTransaction.amount = parseAmount(attr(document, "AmountsReq", "RequestedAmount"));
                mTransaction.cashback = parseAmount(attr(document, "AmountsReq", "CashBackAmount"));
                mTransaction.paymentMethod = attr(document, "PaymentData", "PaymentMethod");
            }

            void abort() {
                mAborted = true;
                CompletableFuture<Document> wait = mCurrentWait;
                if (wait != null) {
                    wait.complete(null);
                }
            }

            /**
             * Sends the question once its reply is expected; the reply for the key, or null when
             * the payment was aborted meanwhile.
             */
            Document ask(String key, Runnable question) {
                CompletableFuture<Document> wait = new CompletableFuture<>();
                mCurrentWait = wait;
                mWaits.put(key, wait);
                question.run();
                if (mAborted) {
                    wait.complete(null);
                }
                try {
                    return wait.get();
                } catch (Exception ex) {
                    return null;
                } finally {
                    mWaits.remove(key, wait);
                    mCurrentWait = null;
                }
            }

            void run() {
                try {
                    Login login = mLogin;
                    if (!login.terminals.contains(mTransaction.terminalId)) {
                        answer("Payment", mServiceId, el("PaymentResponse", response(false, "NotAllowed")));
                        return;
                    }
                    String errorCondition = process();
                    finish(login, errorCondition);
                } finally {
                    mPayments.remove(mServiceId);
                }
            }

            /** Runs the card steps; returns the error condition, or null when approved. */
            String process() {
                display("PRESENT CARD", 0, false, null);
                event("CardInserted", "Chip", null);
                event("CardAccepted", maskedPan(), text("CNA", cardNumberAlias()));

                if (mPaymentType.equals("Normal") && mTransaction.amount == 0) {
                    Document reply = ask("Amount:" + mServiceId, () -> display("WAITING FOR AMOUNT", 0, false, null));
                    if (reply == null) {
                        return "Aborted";
                    }
                    mTransaction.amount = parseAmount(attr(reply, "AmountsReq", "RequestedAmount"));
                    mTransaction.cashback = parseAmount(attr(reply, "AmountsReq", "CashBackAmount"));
                }

                for (int prompt : mPrompts) {
                    boolean yesNo = prompt == 662 || prompt == 134 || prompt == 676;
                    Document reply = ask("Input:" + prompt, () -> display(promptText(prompt), prompt, true, yesNo ? "OptionList" : "TextString"));
                    if (reply == null) {
                        return "Aborted";
                    }
                    Element input = first(reply, "TextInput");
                    String answer = input == null ? "" : input.getTextContent();
                    if (prompt == 662) {
                        if (answer.equals("no")) {
                            return "Refusal";
                        }
                        mTransaction.signed = true;
                    } else if (prompt == 664 || prompt == 6619) {
                        mTransaction.approvalCode = answer;
                    } else if (prompt == 642) {
                        mTransaction.paymentCode = answer;
                    } else if (prompt == 6410 || prompt == 645) {
                        mTransaction.vat = parseAmount(answer);
                    } else if (prompt == 676) {
                        mMaintenanceAfter = answer.equals("yes");
                    }
                }

                if (mLoyaltyId != null) {
                    String loyaltyServiceId = String.valueOf(mServiceIds.incrementAndGet());
                    if (ask("Loyalty:" + loyaltyServiceId, () -> sendMessage("SaleToPOIRequest", "Service", "Loyalty", "Request",
                            loyaltyServiceId, el("LoyaltyRequest", text("LoyaltyID", mLoyaltyId)))) == null) {
                        return "Aborted";
                    }
                }
                return mAborted ? "Aborted" : null;
            }

            String promptText(int prompt) {
                switch (prompt) {
                    case 662: return "SIGNATURE OK?";
                    case 134: return "DCC ON ORIGINAL PURCHASE?";
                    case 676: return "PARAMETER DOWNLOAD AVAILABLE";
                    case 664: return "CALL FOR AUTHORISATION";
                    case 6619: return "WRONG CODE, CALL AGAIN";
                    case 642: return "ENTER PAYMENT CODE";
                    case 645: return "VAT AMOUNT TOO HIGH";
                    default: return "ENTER VAT AMOUNT";
                }
            }

            void finish(Login login, String errorCondition) {
                Transaction t = mTransaction;
                t.id = String.valueOf(mTransactionIds.incrementAndGet());
                t.time = OffsetDateTime.now().format(TIME_FORMAT);
                t.approved = errorCondition == null;
                if (t.approvalCode == null) {
                    t.approvalCode = String.format("%06d", Integer.parseInt(t.id));
                }
                String status = t.approved ? "Authorised" : errorCondition.equals("Aborted") ? "Cancelled" : "Declined";
                printReceipt("CashierReceipt", status, errorCondition, login);
                printReceipt("CustomerReceipt", status, errorCondition, login);
                event("CardRemoved", "Chip", null);
                mTransactions.add(t);

                answer("Payment", mServiceId, el("PaymentResponse", response(t.approved, errorCondition)
                        + el("POIData", el("POITransactionID", null, "TransactionID", t.id, "TimeStamp", t.time))
                        + el("PaymentResult", el("AmountsResp", null, "Currency", t.currency,
                                "AuthorizedAmount", amount(t.approved ? t.amount + t.cashback : 0)))));
                event("EventLog", "Transaction " + t.id + " " + (t.approved ? "approved" : errorCondition), null);
                if (mMaintenanceAfter) {
                    event("BeginMaintenance", "ParameterDownload", null);
                    event("EndMaintenance", "ParameterDownload", null);
                }
            }

            void printReceipt(String qualifier, String status, String errorCondition, Login login) {
                Transaction t = mTransaction;
                StringBuilder body = new StringBuilder();
                body.append(el("PrintOutput", null, "DocumentQualifier", qualifier));
                body.append(el("Transaction", null, "Status", status, "DenialReason", status.equals("Declined") ? errorCondition : null));
                body.append(text("BankAgentName", CARD_NAME + " Acquiring"));
                body.append(text("AcquirerReference", "7712345"));
                body.append(text("TerminalId", t.terminalId));
                body.append(text("OperatorId", login.operatorId));
                body.append(el("TransactionData", null, "Type", t.type, "CurrencyCode", t.currency, "DateTime", t.time,
                        "ReferenceNumber", t.id, "Amount", amount(t.amount), "Vat", amount(t.vat), "CashBack", amount(t.cashback),
                        "Gratuity", amount(0), "CashAdvanceCharge", amount(0), "Total", amount(t.amount + t.cashback)));
                if (!t.paymentMethod.isEmpty()) {
                    body.append(el("ExtAuth", null, "Name", t.paymentMethod));
                }
                body.append(MERCHANT_DATA);
                body.append(el("AuthorisationData", null, "ApprovalCode", t.approvalCode, "ResponseCode", t.approved ? "00" : "05",
                        "FinancialInstitution", CARD_NAME, "VerifiedByDevice", "false", "Responder", "5", "Channel", "1",
                        "IdMethod", t.signed ? "@" : "a", "PosEntryMode", "C"));
                body.append(el("CardData", null, "Name", CARD_NAME, "MaskedPan", maskedPan(), "PaymentCode", t.paymentCode));
                body.append(el("EmvData", null, "ApplicationId", "A0000000031010", "Tvr", "0000008000", "Tsi", "F800"));
                if (mDcc) {
                    double total = t.amount + t.cashback;
                    body.append(el("DCC", null, "Provider", "Stand-in DCC", "Rate", String.format(Locale.ROOT, "%.4f", DCC_RATE),
                            "Source", "ECB", "DateTime", LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString(),
                            "Amount", amount(total * DCC_RATE * 1.03), "Gratuity", amount(0), "CurrencyNum", "978", "CurrencyCode", "EUR", "Exponent", "2",
                            "MarkUp", "3.00", "MarkUpDescription", "Includes 3.00% mark-up on the exchange rate", "Scheme", CARD_NAME,
                            "Disclaimer", "I accept that I have been offered a choice of currencies.\nEUR " + amount(total * DCC_RATE * 1.03)
                                    + " is the final amount."));
                }
                sendRequest("Device", "Print", "Request", el("PrintRequest", body.toString()));
            }
        }
    }
}
