/*
 * Builds a PaymentRequest for a purchase, refund or cash advance and wraps the answer in a
 * TransactionResponse. Each factory sets the PaymentType text and copies what it needs from its
 * request. The shared constructor stores this message's ServiceID in the static mLastServiceId,
 * and a purchase also stores it in EpasInput.mAmountServiceId. Rendering reads the currency,
 * card-removal and tip settings from the global transaction environment and draws a new
 * transaction id each time.
 */
package se.galdavel.epas.messages;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.galdavel.epas.requests.PurchaseRequest;
import se.galdavel.epas.requests.RefundRequest;
import se.galdavel.epas.requests.TransactionRequest;
import se.galdavel.epas.responses.EpasInput;
import se.galdavel.epas.responses.TransactionResponse;
import se.galdavel.epas.utils.EpasDefinitions;
import se.galdavel.epas.utils.StringUtils;
import se.galdavel.epas.utils.export.Globals;

/**
 * A payment of one of the three types. Each records its ServiceID as the one an abort names.
 */
public class EpasPayment extends EpasMessageWithResponse {

    /**
     * Wire value for PaymentData's PaymentType: Normal, Refund or CashAdvance.
     */
    private String mPaymentType;
    private double mAmount;
    /**
     * Only a purchase sets it, so refunds and cash advances send CashBackAmount 0.00.
     */
    private double mCashbackAmount;
    private String mPaymentMethod;
    /**
     * Boxed so that null means the MerchantCategoryCode attribute is left out.
     */
    private Integer mMerchantCategoryCode;
    private String mTerminalId;
    private String mOriginalReference;

    private EpasPayment(String paymentType, TransactionRequest request) {
        super(EpasDefinitions.MessageCategory.PAYMENT);
        mPaymentType = paymentType;
        // A cash advance passes null, so the fields keep their defaults (0 and null) and the
        // factory sets the amount afterwards.
        if (request != null) {
            mAmount = request.amount;
            mPaymentMethod = request.paymentMethod;
            mMerchantCategoryCode = request.merchantCategoryCode;
            mTerminalId = request.terminalId;
        }
        // Each new payment overwrites this static value, so an abort names the most recently
        // constructed payment, whether or not it was sent.
        mLastServiceId = mAssignedServiceId;
    }

    /**
     * The purchase's ServiceID is also the one that an amount reply completes.
     */
    public static EpasPayment generatePurchaseRequest(PurchaseRequest purchaseRequest) {
        EpasPayment payment = new EpasPayment("Normal", purchaseRequest);
        payment.mCashbackAmount = purchaseRequest.cashbackAmount;
        EpasInput.mAmountServiceId = payment.mAssignedServiceId;
        return payment;
    }

    public static EpasPayment generateRefundRequest(RefundRequest refundRequest) {
        EpasPayment payment = new EpasPayment("Refund", refundRequest);
        payment.mOriginalReference = refundRequest.reference;
        return payment;
    }

    public static EpasPayment generateCashAdvanceRequest(double amount) {
        EpasPayment payment = new EpasPayment("CashAdvance", null);
        payment.mAmount = amount;
        return payment;
    }

    @Override
    protected Element renderRequest(Document document, Element header) {
        // A payment for another terminal names it as POIID.
        if (StringUtils.isNoneEmpty(mTerminalId)) {
            header.setAttribute("POIID", mTerminalId);
        }

        Element paymentRequest = document.createElement("PaymentRequest");

        Element saleData = document.createElement("SaleData");
        Element saleTransactionId = document.createElement("SaleTransactionID");
        saleTransactionId.setAttribute("TransactionID", Globals.getInstance().newTransactionId());
        // Local time with offset: the single S gives one tenths-of-a-second digit, and xxx writes
        // the offset as +HH:MM, including +00:00 at zero offset.
        saleTransactionId.setAttribute("TimeStamp", OffsetDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.Sxxx")));
        saleData.appendChild(saleTransactionId);
        paymentRequest.appendChild(saleData);

        Element paymentTransaction = document.createElement("PaymentTransaction");
        Element amountsReq = document.createElement("AmountsReq");
        amountsReq.setAttribute("Currency", Globals.getInstance().mTxnEnv.TransactionCurrency.name());
        amountsReq.setAttribute("RequestedAmount", epasAmount(mAmount));
        // Always written, so a purchase without cashback still carries CashBackAmount 0.00.
        amountsReq.setAttribute("CashBackAmount", epasAmount(mCashbackAmount));
        paymentTransaction.appendChild(amountsReq);
        Element transactionConditions = document.createElement("TransactionConditions");
        transactionConditions.setAttribute("WaitCardRemoval", String.valueOf(Globals.getInstance().mTxnEnv.WaitForCardRemoval));
        // Inverted: EnableTip true is sent as DisableTip false.
        transactionConditions.setAttribute("DisableTip", String.valueOf(!Globals.getInstance().mTxnEnv.EnableTip));
        if (mMerchantCategoryCode != null) {
            transactionConditions.setAttribute("MerchantCategoryCode", String.valueOf(mMerchantCategoryCode.intValue()));
        }
        paymentTransaction.appendChild(transactionConditions);
        paymentRequest.appendChild(paymentTransaction);

        Element paymentData = document.createElement("PaymentData");
        paymentData.setAttribute("PaymentType", mPaymentType);
        setAttributeIfPresent(paymentData, "PaymentMethod", mPaymentMethod);
        paymentRequest.appendChild(paymentData);

        // Only refunds set a reference; a null or empty one leaves OriginalPOITransaction out
        // entirely.
        if (StringUtils.isNoneEmpty(mOriginalReference)) {
            Element originalTransaction = document.createElement("OriginalPOITransaction");
            originalTransaction.setAttribute("POITransactionID", mOriginalReference);
            paymentRequest.appendChild(originalTransaction);
        }
        return paymentRequest;
    }

    @Override
    public Object parseResponse() {
        return mReply == null ? null : new TransactionResponse(mReply);
    }
}
