/*
 * Turns an EpasMessage describing the last transaction into a response object. The approval flag,
 * reference and authorised amount feed toString. Optional groups (transaction, merchant, card,
 * authorisation, EMV, DCC and the two receipts) are each filled only when the message has the
 * matching container or element, so any of them can stay null. Single-character codes become enums
 * through a lookup table in each enum. Values that fail to parse are logged and replaced by the
 * current time or by zero, so the constructor keeps going through malformed input.
 */
package se.galdavel.epas.responses;

import java.text.DecimalFormat;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import se.galdavel.epas.services.ApiDefinitions;
import se.galdavel.epas.utils.EpasDefinitions;
import se.galdavel.epas.utils.EpasMessage;
import se.galdavel.epas.utils.Logger;
import se.galdavel.epas.utils.StringUtils;
import se.galdavel.epas.utils.export.Pair;

/**
 * Response from EPAS describing the last transaction.
 */
public class LastTransactionResponse extends SimpleResponse {

    /**
     * Taken from the message's response result, the same source the base class uses for mResult;
     * it picks the approved or declined wording in toString and decides whether error details are
     * added.
     */
    private boolean mApproved;
    /**
     * Read from Transaction.TransactionID whether or not a Transaction container exists; toString
     * prints it only when it is non-null and non-empty.
     */
    private String mTransactionReference;
    /**
     * Never negative: zero when the element is missing, cannot be parsed or is not above zero, and
     * toString then leaves the amount out.
     */
    private double mAuthorizedAmount;




    /**
     * Each group below stays null unless its container exists in the message (this one has no
     * initializer, so it defaults to null too), so callers must null-check before reading fields.
     */
    public AuthorisationData mAuthorisationData;
    public CardData mCard = null;
    public EmvData mEMV = null;
    public DccData mDCC = null;
    public TransactionData mTransaction = null;
    public MerchantData mMerchantDetails = null;
    /**
     * Both receipts stay null, not empty, when their element is missing from the message.
     */
    public String mMerchantReceipt;
    public String mCustomerReceipt;



    /**
     * Chosen in the constructor from the Transaction.Type text; any text that is not recognised,
     * or is empty, leaves UNKNOWN.
     */
    public enum TransactionType { UNKNOWN, PURCHASE, REFUND, CASH_ADVANCE, PURCHASE_REVERSAL, REFUND_REVERSAL }




    /**
     * Non-static inner class, so an instance needs an enclosing response; only the constructor
     * creates one, when a Card container is present.
     */
    public class CardData
    {
        /**
         * The PAN which may be printed on merchant receipts
         */
        public String mMerchantPAN = "";

        /**
         * The PAN which may be printed on customer receipts
         */
        public String mCustomerPAN = "";

        /**
         * The card scheme name, such as "Visa" or "MasterCard"
         */
        public String mCardName = "";

        /**
         * The method used to enter the card
         */
        public EntryMethod mCardPresentation = EntryMethod.UNKNOWN;
    }


    /**
     * Holds the three EMV strings exactly as the message carries them; nothing is decoded or
     * checked.
     */
    public class EmvData
    {
        /**
         * A code that identifies the application on a chip used during the transaction
         */
        public String mApplicationId = "";

        /**
         * Results of the chip application tests
         */
        public String mTerminalVerificationResults = "";

        /**
         * Transaction Status Indicator
         */
        public String mTransactionStatusIndicator = "";
    }


    /**
     * The constructor overwrites these defaults with enum lookups, which give null for an unknown
     * code, so after parsing the three enum fields may be null rather than their defaults.
     */
    public class AuthorisationData
    {
        /**
         * The method used to verify the cardholder
         */
        public VerificationMethod mCardholderVerificationMethod = VerificationMethod.NO_VERIFICATION;

        /**
         * The information provided by the terminal to the authorisation service
         */
        public AuthorisationChannel mChannel = AuthorisationChannel.NONE;

        /**
         * The entity which provided the authorisation response
         */
        public AuthorisingEntity mResponder = AuthorisingEntity.MANUAL_ENTRY;

        /**
         * The response code provided in the authorisation reply
         */
        public String mResponseCode = "";

        /**
         * The name of the authorising financial institution
         */
        public String mFinancialInstitution = "";

        /**
         * Authorisation identity (authId) provided by the card scheme; may be displayed to the cardholder
         * and used for subsequent reversals
         */
        public String mApprovalCode = "";

        /**
         * Set if a device local to the EPAS/POI application performed the verification of a PIN
         */
        public boolean mVerifiedByDevice = false;
    }


    /**
     * Numeric fields keep zero when their text fails to parse (the failure is logged), and the
     * rate timestamp falls back to the current local time, so zero here may mean "missing" rather
     * than a real value.
     */
    public class DccData
    {
        /**
         * Name of the DCC rate provider
         */
        public String mProvider = "";

        /**
         * DCC rate source indicator
         */
        public String mSource = "";

        /**
         * The exchange rate provided to the customer
         */
        public double mRate;

        /**
         * DCC amount in foreign currency, excluding tip amount, but including provider markup
         */
        public double mAmount;

        /**
         * Date and time of the DCC rate
         */
        public LocalDateTime mRateTimestamp = null;

        /**
         * DCC currency number in ISO-4217 format
         */
        public int mIsoCurrencyNumber;

        /**
         * DCC currency code in ISO-4217 format
         */
        public String mIsoCurrencyCode = "";

        /**
         * Number of decimals in DCC amount and DCC rate
         */
        public int mExponent;

        /**
         * Additional markup used by the DCC provider for their invoice to the merchant
         */
        public double mMarkUp;

        /**
         * Reason for the additional markup
         */
        public String mMarkUpDescription = "";

        /**
         * Tip amount in DCC currency
         */
        public double mTip;

        /**
         * Card scheme used to find the DCC rate
         */
        public String mCardScheme = "";

        /**
         * Disclaimer for the customer
         */
        public String mCustomerDisclaimer = "";

        /**
         * Disclaimer for the merchant
         */
        public String mMerchantDisclaimer = "";
    }


    /**
     * mNetAmount and the other amounts come from EpasMessage.parseAmount, not from the static
     * parser used for the top-level authorised amount.
     */
    public class TransactionData
    {
        /**
         * The type of transaction
         */
        public TransactionType mTxnType = TransactionType.UNKNOWN;

        /**
         * Date and time of the transaction
         */
        public OffsetDateTime mTimestamp = null;

        /**
         * Transaction reference
         */
        public String mReference = "";

        /**
         * Transaction currency code in ISO-4217 format
         */
        public String mIsoCurrencyCode = "";

        /**
         * Name of an alternative payment method, for example Swish
         */
        public String mAlternativePaymentMethod = "";

        /**
         * The amount for the purchase and cashback, if any. Excluding VAT, Tip, Convenience Fee and Cash Advance
         * Charge (if any)
         */
        public double mNetAmount;

        /**
         * The cashback amount, if any
         */
        public double mCashback;

        /**
         * The VAT amount included in the purchase amount
         */
        public double mVat;

        /**
         * The tip amount added to the purchase amount
         */
        public double mTip;

        /**
         * The Convenience Fee or Cash Advance Charge amount
         */
        public double mAdditionalCharges;
    }


    /**
     * The organisation number is parsed but left out of merchantSummary.
     */
    public class MerchantData
    {
        /* The name of the merchant operating the POI */
        public String mName = "";

        /* The address of the merchant operating the POI */
        public String mAddress = "";

        /* The Zip code associated with the merchant address */
        public String mZip = "";

        /* The city associated with the merchant address */
        public String mCity = "";

        /* The phone number for the merchant associated with the POI */
        public String mPhoneNumber = "";

        /* The corporate ID number of the merchant operating the POI */
        public String mOrganisationNumber = "";

        /**
         * Builds one line per present part, each ending with EpasDefinitions.NEW_LINE, in the
         * order name, address, zip and city, phone; if every part is empty the result is an empty
         * string.
         */
        public String merchantSummary() {
            StringBuilder result = new StringBuilder();

            if (StringUtils.isNoneEmpty(mName)) {
                result.append(mName);
                result.append(EpasDefinitions.NEW_LINE);
            }
            if (StringUtils.isNoneEmpty(mAddress)) {
                result.append(mAddress);
                result.append(EpasDefinitions.NEW_LINE);
            }
            // Joining before trimming keeps a lone zip or city free of a stray space: with mZip
            // empty and mCity "X" the text " X" trims to "X", and with both empty the line is
            // skipped.
            String zipAndCity = (mZip + " " + mCity).trim();
            if (StringUtils.isNoneEmpty(zipAndCity)) {
                result.append(zipAndCity);
                result.append(EpasDefinitions.NEW_LINE);
            }
            if (StringUtils.isNoneEmpty(mPhoneNumber)) {
                result.append(mPhoneNumber);
                result.append(EpasDefinitions.NEW_LINE);
            }
            return result.toString();
        }
    }


    /**
     * Codes are case-sensitive: 'A' maps to PIN_ONLINE and 'a' to PIN_OFFLINE, and CVM_FAILED uses
     * the space character.
     */
    public enum VerificationMethod
    {
        SIGNATURE('@'),
        PIN_ONLINE('A'),
        PIN_OFFLINE('a'),
        NO_VERIFICATION('-'),
        NO_CVM('/'),
        CVM_FAILED(' '),
        COMBINED('b'),
        CONSUMER_DEVICE('%');

        public final char value;

        /**
         * Filled in the static block, which runs after every constant exists, so values() is
         * complete; each code in this enum is distinct, so no entry overwrites another.
         */
        private static final Map<Character, VerificationMethod> mLookup
                = new HashMap<Character, VerificationMethod>();
        static {
            for (VerificationMethod verificationMethod : VerificationMethod.values()) {
                mLookup.put(verificationMethod.value, verificationMethod);
            }
        }

        VerificationMethod(char value) {
            this.value = value;
        }

        /**
         * HashMap.get gives null for a code that is not in the table, so callers receive null
         * rather than an exception.
         */
        public static VerificationMethod getEnumByConstantValue(char constantValue)
        {
            return mLookup.get(constantValue);
        }
    }



    public enum AuthorisationChannel
    {
        ONLINE('1'),
        OFFLINE('2'),
        PHONE('4'),
        NONE('5'),
        /**
         * '-' is also an AuthorisingEntity code; each enum has its own lookup map, so the two
         * never collide.
         */
        DECLINED_BEFORE_AUTH('-');

        public final char value;

        private static final Map<Character, AuthorisationChannel> mLookup
                = new HashMap<Character, AuthorisationChannel>();
        static {
            for (AuthorisationChannel authorisationChannel : AuthorisationChannel.values()) {
                mLookup.put(authorisationChannel.value, authorisationChannel);
            }
        }

        AuthorisationChannel(char value) {
            this.value = value;
        }

        public static AuthorisationChannel getEnumByConstantValue(char constantValue)
        {
            return mLookup.get(constantValue);
        }
    }



    /**
     * Reverse lookup through mLookup works as in the other enums; an unlisted code yields null.
     */
    public enum AuthorisingEntity
    {
        DPC0('0'),
        LOCAL_DEVICE('1'),
        DPC3('3'),
        DPC4('4'),
        CARD_ISSUER('5'),
        INTERCHANGE_INTERFACE('6'),
        INTERCHANGE_VISA_EPSS('7'),
        MERCHANT('9'),
        MANUAL_ENTRY('M'),
        DECLINED_BEFORE_AUTH('-');

        public final char value;

        private static final Map<Character, AuthorisingEntity> mLookup
                = new HashMap<Character, AuthorisingEntity>();
        static {
            for (AuthorisingEntity authorisingEntity : AuthorisingEntity.values()) {
                mLookup.put(authorisingEntity.value, authorisingEntity);
            }
        }

        AuthorisingEntity(char value) {
            this.value = value;
        }

        public static AuthorisingEntity getEnumByConstantValue(char constantValue)
        {
            return mLookup.get(constantValue);
        }
    }


    /**
     * UNKNOWN ('?') is only the field default; an unlisted code from the message yields null, not
     * UNKNOWN.
     */
    public enum EntryMethod
    {
        CHIP_INSERTED('C'),
        SWIPED('D'),
        MANUAL('T'),
        CONTACTLESS('K'),
        UNKNOWN('?');

        public final char value;

        private static final Map<Character, EntryMethod> mLookup = new HashMap<>();
        static {
            for (EntryMethod cardPresentation : EntryMethod.values()) {
                mLookup.put(cardPresentation.value, cardPresentation);
            }
        }

        EntryMethod(char value) {
            this.value = value;
        }

        public static EntryMethod getEnumByConstantValue(char constantValue)
        {
            return mLookup.get(constantValue);
        }
    }


    /**
     * The message must be non-null, since its fields are read directly right after the base
     * constructor.
     */
    public LastTransactionResponse(EpasMessage epasMessage) {
        super(epasMessage);

        mApproved = epasMessage.mResponseResult;
        // The first parse decides whether the amount is positive and the second stores it: "12.50"
        // gives 12.5, while "-3", "" or unparseable text give 0.
        if(parseAmount(epasMessage.elementValue("Transaction.AuthorizedAmount")).getValue() > 0) {
            mAuthorizedAmount = parseAmount(epasMessage.elementValue("Transaction.AuthorizedAmount")).getValue();
        } else {
            mAuthorizedAmount = 0;
        }
        mTransactionReference = epasMessage.elementValue("Transaction.TransactionID");

        // Parse transaction data
        if (epasMessage.containerExists("Transaction")) {
            this.mTransaction = new TransactionData();

            // Matching ignores case, so "debit" and "DEBIT" both give PURCHASE.
            String ttype = epasMessage.elementValue("Transaction.Type");
            this.mTransaction.mTxnType = TransactionType.UNKNOWN;
            if (StringUtils.isNoneEmpty(ttype)) {
                if(ttype.equalsIgnoreCase("Debit")) {
                    this.mTransaction.mTxnType = TransactionType.PURCHASE;
                }
                else if(ttype.equalsIgnoreCase("Credit")) {
                    this.mTransaction.mTxnType = TransactionType.REFUND;
                }
                else if(ttype.equalsIgnoreCase("CashAdvance")) {
                    this.mTransaction.mTxnType = TransactionType.CASH_ADVANCE;
                }
                else if(ttype.equalsIgnoreCase("ReverseDebit")) {
                    this.mTransaction.mTxnType = TransactionType.PURCHASE_REVERSAL;
                }
                else if(ttype.equalsIgnoreCase("ReverseCredit")) {
                    this.mTransaction.mTxnType = TransactionType.REFUND_REVERSAL;
                }
            }

            this.mTransaction.mIsoCurrencyCode = epasMessage.elementValue("Transaction.CurrencyCode");

            // The current time is the fallback if parsing throws; the catch sets it again so the
            // result does not depend on this initial value.
            OffsetDateTime txnTimestamp = OffsetDateTime.now();
            try {
                // The pattern expects exactly one fraction-of-second digit and an offset written
                // as +HH:MM; more fraction digits or a bare Z make parsing fail and the current
                // time is used.
                txnTimestamp = OffsetDateTime.parse(epasMessage.elementValue("Transaction.TimeStamp"), DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.Sxxx"));
            } catch (Exception ex) {
                Logger.Error("Unable to parse transaction date / time from EPAS print request: "+ ex.toString());
                txnTimestamp = OffsetDateTime.now();
            }
            this.mTransaction.mTimestamp = txnTimestamp;

            this.mTransaction.mReference = epasMessage.elementValue("Transaction.TransactionID");

            // Reads the same element as mAuthorizedAmount, but through EpasMessage's own parser
            // and without the zero floor.
            this.mTransaction.mNetAmount = epasMessage.parseAmount("Transaction.AuthorizedAmount");
            this.mTransaction.mVat       = epasMessage.parseAmount("Transaction.VATAmount");
            this.mTransaction.mCashback  = epasMessage.parseAmount("Transaction.CashBackAmount");
            this.mTransaction.mTip       = epasMessage.parseAmount("Transaction.GratuityAmount");

            // Additional charges come only from CashAdvanceChargeAmount; no convenience-fee
            // element is read.
            this.mTransaction.mAdditionalCharges = epasMessage.parseAmount("Transaction.CashAdvanceChargeAmount");
        }

        if(epasMessage.containerExists("MerchantData")) {
            this.mMerchantDetails = new MerchantData();

            this.mMerchantDetails.mName               = epasMessage.elementValue("MerchantData.Name");
            this.mMerchantDetails.mAddress            = epasMessage.elementValue("MerchantData.Address");
            this.mMerchantDetails.mCity               = epasMessage.elementValue("MerchantData.City");
            this.mMerchantDetails.mZip                = epasMessage.elementValue("MerchantData.ZipCode");
            this.mMerchantDetails.mPhoneNumber        = epasMessage.elementValue("MerchantData.PhoneNumber");
            this.mMerchantDetails.mOrganisationNumber = epasMessage.elementValue("MerchantData.OrganisationNumber");
        }

        if(epasMessage.containerExists("Card")) {
            mCard = new CardData();
            mCard.mCardName = epasMessage.elementValue("Card.Name");
            mCard.mMerchantPAN = epasMessage.elementValue("Card.MerchantPAN");
            mCard.mCustomerPAN = epasMessage.elementValue("Card.CustomerPAN");
            // The entry method is read from the Auth container even though this block only checks
            // for Card, and the lookup may give null.
            mCard.mCardPresentation = EntryMethod.getEnumByConstantValue(epasMessage.elementChar("Auth.PosEntryMode"));
        }

        if(epasMessage.containerExists("Auth")) {
            mAuthorisationData = new AuthorisationData();
            // Each code is the single character from the element; a character not in the enum's
            // table leaves the field null.
            mAuthorisationData.mCardholderVerificationMethod = VerificationMethod.getEnumByConstantValue(epasMessage.elementChar("Auth.IdMethod"));
            mAuthorisationData.mChannel = AuthorisationChannel.getEnumByConstantValue(epasMessage.elementChar("Auth.Channel"));
            mAuthorisationData.mResponder = AuthorisingEntity.getEnumByConstantValue(epasMessage.elementChar("Auth.Responder"));
            mAuthorisationData.mResponseCode = epasMessage.elementValue("Auth.ResponseCode");
            mAuthorisationData.mFinancialInstitution = epasMessage.elementValue("Auth.FinancialInstitution");
            mAuthorisationData.mApprovalCode = epasMessage.elementValue("Auth.ApprovalCode");
            // True only for the text "true" in any case; any other value, missing or not, gives
            // false because the literal is the receiver.
            mAuthorisationData.mVerifiedByDevice = "true".equalsIgnoreCase(epasMessage.elementValue("Auth.VerifiedByDevice"));

        }

        if(epasMessage.containerExists("EMV")) {
            mEMV = new EmvData();
            mEMV.mApplicationId = epasMessage.elementValue("EMV.AID");
            mEMV.mTerminalVerificationResults = epasMessage.elementValue("EMV.TVR");
            mEMV.mTransactionStatusIndicator = epasMessage.elementValue("EMV.TSI");
        }

        if(epasMessage.containerExists("DCC")) {
            mDCC = new DccData();

            mDCC.mProvider = epasMessage.elementValue("DCC.Provider");

            // SimpleResponse.parseAmount uses Locale.ROOT, so '.' is the decimal mark; on failure
            // it gives (false, 0), the field keeps zero and an error is logged.
            Pair<Boolean, Double> rate = SimpleResponse.parseAmount(epasMessage.elementValue("DCC.Rate"));
            if (rate.getKey()) {
                mDCC.mRate = rate.getValue();
            } else {
                Logger.Error("Unable to parse DCC conversion rate from EPAS print request");
            }

            mDCC.mSource = epasMessage.elementValue("DCC.Source");

            LocalDateTime rateTimestamp = LocalDateTime.now();
            try {
                // ISO local date-time format with no offset; anything else, including an offset
                // suffix, falls back to the current local time.
                rateTimestamp = LocalDateTime.parse(epasMessage.elementValue("DCC.DateTime"));
            } catch (Exception ex) {
                Logger.Error("Unable to parse DCC conversion date / time from EPAS print request: "+ ex.toString());
                rateTimestamp = LocalDateTime.now();
            }
            mDCC.mRateTimestamp = rateTimestamp;

            Pair<Boolean, Double> dccAmount = SimpleResponse.parseAmount(epasMessage.elementValue("DCC.Amount"));
            if (dccAmount.getKey()) {
                mDCC.mAmount = dccAmount.getValue();
            } else {
                Logger.Error("Unable to parse DCC converted amount from EPAS print request");
            }

            try {
                // Integer.parseInt throws on empty or non-numeric text; the exception is logged
                // and the field keeps zero. mExponent below follows the same rule.
                mDCC.mIsoCurrencyNumber = Integer.parseInt(epasMessage.elementValue("DCC.CurrencyNum"));
            } catch (Exception exception) {
                Logger.Error(exception.toString() + " Unable to parse DCC currency number from EPAS print request");
            }

            mDCC.mIsoCurrencyCode = epasMessage.elementValue("DCC.CurrencyCode");

            try {
                mDCC.mExponent = Integer.parseInt(epasMessage.elementValue("DCC.Exponent"));
            } catch (Exception exception) {
                Logger.Error(exception.toString() + " Unable to parse DCC exponent from EPAS print request");
            }

            Pair<Boolean, Double> markup = SimpleResponse.parseAmount(epasMessage.elementValue("DCC.MarkUp"));
            if (markup.getKey()) {
                mDCC.mMarkUp = markup.getValue();
            } else {
                Logger.Error("Unable to parse DCC conversion markup from EPAS print request");
            }

            mDCC.mMarkUpDescription = epasMessage.elementValue("DCC.MarkUpDescription");

            Pair<Boolean, Double> tip = SimpleResponse.parseAmount(epasMessage.elementValue("DCC.Gratuity"));
            if (tip.getKey()) {
                mDCC.mTip = tip.getValue();
            } else {
                Logger.Error("Unable to parse DCC converted tip amount from EPAS print request");
            }

            mDCC.mCardScheme = epasMessage.elementValue("DCC.Scheme");

            mDCC.mCustomerDisclaimer = epasMessage.elementValue("DCC.CustomerDisclaimer");

            mDCC.mMerchantDisclaimer = epasMessage.elementValue("DCC.MerchantDisclaimer");
        }

        // Checked with elementExists rather than containerExists, because a receipt is a single
        // element and not a group.
        if(epasMessage.elementExists("MerchantReceipt")) {
            mMerchantReceipt = epasMessage.elementValue("MerchantReceipt");
        }

        if(epasMessage.elementExists("CustomerReceipt")) {
            mCustomerReceipt = epasMessage.elementValue("CustomerReceipt");
        }

    }


    /**
     * Produces one line such as "Transaction approved, ref=R1, amount=12.50"; error condition and
     * info are appended only when declined.
     */
    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(mApproved ? "Transaction approved" : "Transaction declined");
        if(mTransactionReference != null && !mTransactionReference.isEmpty()) {
            stringBuilder.append(", ref=" + mTransactionReference);
        }

        if (mAuthorizedAmount != 0 ) {
            // At least two and at most four decimals: 12.5 becomes "12.50", 12.3456 stays
            // "12.3456", and 12.34567 is rounded to "12.3457".
            DecimalFormat df = new DecimalFormat("0.00##");
            String formattedAmount = df.format(mAuthorizedAmount);
            stringBuilder.append(", amount=" + formattedAmount);
        }
        // Error details are shown only for declines, and each one only when it is set and not the
        // None condition or empty text.
        if (!mApproved) {
            if (mErrorCondition != ApiDefinitions.ErrorConditions.None)
                stringBuilder.append(", err=" + mErrorCondition.toString());
            if (mAdditionalInformation != null && !mAdditionalInformation.isEmpty())
                stringBuilder.append(", info=" + mAdditionalInformation);
        }
        return stringBuilder.toString();
    }


}
