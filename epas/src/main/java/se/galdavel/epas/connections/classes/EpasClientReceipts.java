/*
 * Turns an inbound print request into either a plain report text or a structured receipt, and
 * hands it to the scheduler for printing. The nested enums map the single characters carried in
 * authorisation fields to constants through a lookup table built once per enum. handlePrintRequest
 * fills each receipt section only when its container is present in the message. The entry mode is
 * read while filling the authorisation section and applied later when the card section is built,
 * so those two steps must stay in that order.
 */
package se.galdavel.epas.connections.classes;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import se.galdavel.epas.responses.SimpleResponse;
import se.galdavel.epas.utils.EpasDefinitions;
import se.galdavel.epas.utils.EpasMessage;
import se.galdavel.epas.utils.Logger;
import se.galdavel.epas.utils.StringUtils;
import se.galdavel.epas.utils.Utils;
import se.galdavel.epas.utils.export.Pair;

class EpasClientReceipts {


    /**
     * The Event scheduler handlers
     */
    private EpasClientHandler mAppScheduler = null;


    /**
     * The constructor
     */
    public EpasClientReceipts(EpasClientHandler epasClientHandlers) {
        // The same handler object receives every report and receipt this class produces.
        mAppScheduler = epasClientHandlers;
    }


    /**
     * Only three outcomes exist, so any transaction status other than authorised or cancelled is
     * shown as declined.
     */
    public enum TransactionOutcome {APPROVED, DECLINED, CANCELLED}
    public enum TransactionType {UNKNOWN, PURCHASE, REFUND, CASH_ADVANCE, PURCHASE_REVERSAL, REFUND_REVERSAL}
    /**
     * Each constant carries the character used for it in the PosEntryMode element.
     */
    public enum EntryMethod {
        CHIP_INSERTED('C'),
        SWIPED('D'),
        MANUAL('T'),
        CONTACTLESS('K'),
        UNKNOWN('?');

        public final char value;

        EntryMethod(char value) {
            this.value = value;
        }

        /**
         * The table is filled in a static block because enum constructors run before this static
         * field is initialised and cannot write to it.
         */
        private static final Map<Character, EntryMethod> mLookup = new HashMap<>();

        static {
            for (EntryMethod entryMethod : EntryMethod.values()) {
                mLookup.put(entryMethod.value, entryMethod);
            }
        }

        /**
         * A character with no matching constant gives null, not UNKNOWN. UNKNOWN is returned only
         * for '?' or when the caller substitutes it.
         */
        public static EntryMethod getEnumByConstantValue(char constantValue) {
            return mLookup.get(constantValue);
        }
    }

    /**
     * Each constant carries the character used for it in the IdMethod element. CVM_FAILED is keyed
     * by a space, so a blank character maps to it rather than to null.
     */
    public enum VerificationMethod {
        SIGNATURE('@'),
        PIN_ONLINE('A'),
        PIN_OFFLINE('a'),
        NO_VERIFICATION('-'),
        NO_CVM('/'),
        CVM_FAILED(' '),
        COMBINED('b'),
        CONSUMER_DEVICE('%');

        public final char value;

        VerificationMethod(char value) {
            this.value = value;
        }

        private static final Map<Character, VerificationMethod> mLookup = new HashMap<>();

        static {
            for (VerificationMethod verificationMethod : VerificationMethod.values()) {
                mLookup.put(verificationMethod.value, verificationMethod);
            }
        }

        /**
         * Returns null for any character not listed above.
         */
        public static VerificationMethod getEnumByConstantValue(char constantValue) {
            return mLookup.get(constantValue);
        }
    }

    /**
     * Each constant carries the character used for it in the Channel element. '-' marks a
     * transaction that was declined before authorisation.
     */
    public enum AuthorisationChannel {
        ONLINE('1'),
        OFFLINE('2'),
        PHONE('4'),
        NONE('5'),
        DECLINED_BEFORE_AUTH('-');

        public final char value;

        AuthorisationChannel(char value) {
            this.value = value;
        }

        private static final Map<Character, AuthorisationChannel> mLookup = new HashMap<>();

        static {
            for (AuthorisationChannel authorisationChannel : AuthorisationChannel.values()) {
                mLookup.put(authorisationChannel.value, authorisationChannel);
            }
        }

        /**
         * Returns null for any character not listed above.
         */
        public static AuthorisationChannel getEnumByConstantValue(char constantValue) {
            return mLookup.get(constantValue);
        }
    }
    public enum ReceiptVersion {MERCHANT, CARDHOLDER}

    /**
     * Each constant carries the character used for it in the Responder element. Digits and letters
     * share one table, so '5' and 'M' resolve independently.
     */
    public enum AuthorisingEntity {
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

        AuthorisingEntity(char value) {
            this.value = value;
        }

        private static final Map<Character, AuthorisingEntity> mLookup = new HashMap<>();

        static {
            for (AuthorisingEntity authorisingEntity : AuthorisingEntity.values()) {
                mLookup.put(authorisingEntity.value, authorisingEntity);
            }
        }

        /**
         * Returns null for any character not listed above.
         */
        public static AuthorisingEntity getEnumByConstantValue(char constantValue) {
            return mLookup.get(constantValue);
        }
    }

    /**
     * Handles one print request. The message either carries a report text to print as is, or
     * carries receipt fields that are collected into ReceiptData.
     */
    public void handlePrintRequest(EpasMessage epasMessage) {

        // A null message, or a message that is not a request, is ignored without any log.
        if ((epasMessage != null) && (epasMessage.mMsgType == EpasDefinitions.MessageType.REQUEST)) {

            // If the EPAS message contains a "Message" element it should be handled as a report request
            if (epasMessage.elementExists("Message")) {

                String reportText = epasMessage.elementValue("Message");
                // An empty or missing report text prints nothing. No receipt is built in that
                // case, because the receipt branch is only the else path.
                if (StringUtils.isNoneEmpty(reportText)) {
                    mAppScheduler.wrapAction(Utils.ActionType.PRINT_REPORT, reportText);
                }

            } else {

                ReceiptData rcpt = new ReceiptData();

                // Only the CashierReceipt qualifier gives the merchant copy. Any other value, or
                // no qualifier at all, gives the cardholder copy.
                if (epasMessage.elementIs("PrintOutput.DocumentQualifier", "CashierReceipt")) {
                    rcpt.setVersion(ReceiptVersion.MERCHANT);
                } else {
                    rcpt.setVersion(ReceiptVersion.CARDHOLDER);
                }

                String txnStatus = epasMessage.elementValue("Transaction.Status");
                // The comparison ignores case, so both "Authorised" and "AUTHORISED" count as
                // approved.
                if (txnStatus.equalsIgnoreCase("AUTHORISED")) {
                    rcpt.setTransactionOutcome(TransactionOutcome.APPROVED);
                } else if (txnStatus.equalsIgnoreCase("CANCELLED")) {
                    rcpt.setTransactionOutcome(TransactionOutcome.CANCELLED);
                } else {
                    rcpt.setTransactionOutcome(TransactionOutcome.DECLINED);
                }

                rcpt.setBankAgent(epasMessage.elementValue("BankAgentName"));
                rcpt.setAcquirerReference(epasMessage.elementValue("AcquirerReference"));
                rcpt.setTerminalId(epasMessage.elementValue("TerminalId"));
                rcpt.setOperatorId(epasMessage.elementValue("OperatorId"));

                String denial = epasMessage.elementValue("Transaction.DenialReason");
                // A denial reason is stored as a translated text entry only when it is non-empty,
                // so approved receipts usually carry no entry.
                if (StringUtils.isNoneEmpty(denial)) {
                    rcpt.mTranslations.put(ReceiptData.TranslatedTextId.DENIAL_REASON, denial);
                }

                if (epasMessage.containerExists("TransactionData")) {

                    rcpt.mTransaction = rcpt.new TransactionData();

                    String ttype = epasMessage.elementValue("TransactionData.Type");
                    // UNKNOWN is set first so that a type matching none of the five names below
                    // keeps a defined value.
                    rcpt.mTransaction.mTxnType = TransactionType.UNKNOWN;
                    if (ttype.equalsIgnoreCase("Debit")) {
                        rcpt.mTransaction.mTxnType = TransactionType.PURCHASE;
                    } else if (ttype.equalsIgnoreCase("Credit")) {
                        rcpt.mTransaction.mTxnType = TransactionType.REFUND;
                    } else if (ttype.equalsIgnoreCase("CashAdvance")) {
                        rcpt.mTransaction.mTxnType = TransactionType.CASH_ADVANCE;
                    } else if (ttype.equalsIgnoreCase("ReverseDebit")) {
                        rcpt.mTransaction.mTxnType = TransactionType.PURCHASE_REVERSAL;
                    } else if (ttype.equalsIgnoreCase("ReverseCredit")) {
                        rcpt.mTransaction.mTxnType = TransactionType.REFUND_REVERSAL;
                    }

                    rcpt.mTransaction.mIsoCurrencyCode = epasMessage.elementValue("TransactionData.CurrencyCode");

                    // Initialised to the current time so the variable is never left unset; the
                    // catch below also falls back to now.
                    OffsetDateTime txnTimestamp = OffsetDateTime.now();
                    try {
                        // The pattern expects exactly one fractional-second digit and an offset
                        // written with a colon, such as +01:00. Two fractional digits, or a
                        // missing offset, fail to parse and the receipt gets the local current
                        // time instead.
                        txnTimestamp = OffsetDateTime.parse(epasMessage.elementValue("TransactionData.DateTime"), DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.Sxxx"));
                    } catch (Exception ex) {
                        Logger.Error("Unable to parse transaction date / time from EPAS print request: " + ex.toString());
                        txnTimestamp = OffsetDateTime.now();
                    }
                    rcpt.mTransaction.mTimestamp = txnTimestamp;

                    rcpt.mTransaction.mReference = epasMessage.elementValue("TransactionData.ReferenceNumber");

                    // The message parses each amount field separately; the values are stored as
                    // returned and are not checked against Total.
                    rcpt.mTransaction.mNetAmount = epasMessage.parseAmount("TransactionData.Amount");
                    rcpt.mTransaction.mVat = epasMessage.parseAmount("TransactionData.Vat");
                    rcpt.mTransaction.mCashback = epasMessage.parseAmount("TransactionData.CashBack");
                    rcpt.mTransaction.mTip = epasMessage.parseAmount("TransactionData.Gratuity");
                    rcpt.mTransaction.mAdditionalCharges = epasMessage.parseAmount("TransactionData.CashAdvanceCharge");
                    rcpt.mTransaction.mTotal = epasMessage.parseAmount("TransactionData.Total");

                    rcpt.mTransaction.mAlternativePaymentMethod = epasMessage.elementValue("ExtAuth.Name");

                }

                if (epasMessage.containerExists("MerchantData")) {

                    rcpt.mMerchantDetails = rcpt.new MerchantData();

                    rcpt.mMerchantDetails.mName = epasMessage.elementValue("MerchantData.Name");
                    rcpt.mMerchantDetails.mAddress = epasMessage.elementValue("MerchantData.Address");
                    rcpt.mMerchantDetails.mCity = epasMessage.elementValue("MerchantData.City");
                    rcpt.mMerchantDetails.mZip = epasMessage.elementValue("MerchantData.ZipCode");
                    rcpt.mMerchantDetails.mPhoneNumber = epasMessage.elementValue("MerchantData.PhoneNumber");
                    rcpt.mMerchantDetails.mOrganisationNumber = epasMessage.elementValue("MerchantData.OrganisationNumber");

                }

                // Zero marks that no entry mode was read. It stays zero when AuthorisationData is
                // absent or when parsing fails before PosEntryMode is reached.
                char entryMethod = 0;
                if (epasMessage.containerExists("AuthorisationData")) {

                    rcpt.mAuthorisation = rcpt.new AuthorisationData();

                    rcpt.mAuthorisation.mApprovalCode = epasMessage.elementValue("AuthorisationData.ApprovalCode");
                    rcpt.mAuthorisation.mResponseCode = epasMessage.elementValue("AuthorisationData.ResponseCode");
                    rcpt.mAuthorisation.mFinancialInstitution = epasMessage.elementValue("AuthorisationData.FinancialInstitution");
                    // Only the text "true", in any case, sets the flag; a missing or different
                    // value leaves it false.
                    rcpt.mAuthorisation.mVerifiedByDevice = "true".equalsIgnoreCase(epasMessage.elementValue("AuthorisationData.VerifiedByDevice"));

                    // All four characters share one try block. If Responder fails, Channel,
                    // IdMethod and the entry mode are skipped, and the entry mode stays zero.
                    try {
                        rcpt.mAuthorisation.mResponder = AuthorisingEntity.getEnumByConstantValue(epasMessage.elementChar("AuthorisationData.Responder"));
                        rcpt.mAuthorisation.mChannel = AuthorisationChannel.getEnumByConstantValue(epasMessage.elementChar("AuthorisationData.Channel"));
                        // A character with no constant stores null here, because the lookups do
                        // not throw.
                        rcpt.mAuthorisation.mCardholderVerificationMethod = VerificationMethod.getEnumByConstantValue(epasMessage.elementChar("AuthorisationData.IdMethod"));
                        entryMethod = epasMessage.elementChar("AuthorisationData.PosEntryMode");
                    } catch (Exception ex) {
                        Logger.Error("Failed to parse authorisation data elements: " + ex.getMessage());
                    }

                }

                if (epasMessage.containerExists("CardData")) {

                    rcpt.mCard = rcpt.new CardData();

                    rcpt.mCard.mCardName = epasMessage.elementValue("CardData.Name");
                    rcpt.mCard.mMaskedCardNumber = epasMessage.elementValue("CardData.MaskedPan");

                    // With no entry mode read, UNKNOWN is used explicitly. A read character that
                    // matches no constant still yields null through the lookup.
                    if (entryMethod == 0) {
                        rcpt.mCard.mCardPresentation = EntryMethod.UNKNOWN;
                    } else {
                        rcpt.mCard.mCardPresentation = EntryMethod.getEnumByConstantValue(entryMethod);
                    }

                    rcpt.mCard.mPaymentCode = epasMessage.elementValue("CardData.PaymentCode");
                }

                if (epasMessage.containerExists("EmvData")) {

                    rcpt.mEMV = rcpt.new EmvData();

                    rcpt.mEMV.mApplicationId = epasMessage.elementValue("EmvData.ApplicationId");
                    rcpt.mEMV.mTerminalVerificationResults = epasMessage.elementValue("EmvData.Tvr");
                    rcpt.mEMV.mTransactionStatusIndicator = epasMessage.elementValue("EmvData.Tsi");
                }

                // Each numeric DCC field is parsed on its own, so one bad value is logged and left
                // unset without blocking the rest.
                if (epasMessage.containerExists("DCC")) {

                    rcpt.mDCC = rcpt.new DccData();

                    rcpt.mDCC.mProvider = epasMessage.elementValue("DCC.Provider");

                    // parseAmount returns a success flag with the value. The rate is copied only
                    // when the flag is true.
                    Pair<Boolean, Double> rate = SimpleResponse.parseAmount(epasMessage.elementValue("DCC.Rate"));
                    if (rate.getKey()) {
                        rcpt.mDCC.mRate = rate.getValue();
                    } else {
                        Logger.Error("Unable to parse DCC conversion rate from EPAS print request");
                    }

                    rcpt.mDCC.mSource = epasMessage.elementValue("DCC.Source");

                    try {
                        // Uses ISO local date-time with no offset, unlike the transaction
                        // timestamp. An unparsable value logs and falls back to the current local
                        // time.
                        rcpt.mDCC.mRateTimestamp = LocalDateTime.parse(epasMessage.elementValue("DCC.DateTime"));
                    } catch (Exception ex) {
                        Logger.Error("Unable to parse DCC conversion date / time from EPAS print request: " + ex.toString());
                        rcpt.mDCC.mRateTimestamp = LocalDateTime.now();
                    }

                    Pair<Boolean, Double> dccAmount = SimpleResponse.parseAmount(epasMessage.elementValue("DCC.Amount"));
                    if (dccAmount.getKey()) {
                        rcpt.mDCC.mAmount = dccAmount.getValue();
                    } else {
                        Logger.Error("Unable to parse DCC converted amount from EPAS print request");
                    }

                    try {
                        // The numeric currency code needs plain integer text; a missing or
                        // non-numeric value throws and leaves the field unset.
                        rcpt.mDCC.mIsoCurrencyNumber = Integer.parseInt(epasMessage.elementValue("DCC.CurrencyNum"));
                    } catch (Exception exception) {
                        Logger.Error(exception.toString() + " Unable to parse DCC currency number from EPAS print request");
                    }

                    rcpt.mDCC.mIsoCurrencyCode = epasMessage.elementValue("DCC.CurrencyCode");

                    try {
                        // The exponent is taken as given and not range-checked.
                        rcpt.mDCC.mExponent = Integer.parseInt(epasMessage.elementValue("DCC.Exponent"));
                    } catch (Exception exception) {
                        Logger.Error(exception.toString() + " Unable to parse DCC exponent from EPAS print request");
                    }

                    Pair<Boolean, Double> markup = SimpleResponse.parseAmount(epasMessage.elementValue("DCC.MarkUp"));
                    if (markup.getKey()) {
                        rcpt.mDCC.mMarkUp = markup.getValue();
                    } else {
                        Logger.Error("Unable to parse DCC conversion markup from EPAS print request");
                    }

                    rcpt.mDCC.mMarkUpDescription = epasMessage.elementValue("DCC.MarkUpDescription");

                    Pair<Boolean, Double> tip = SimpleResponse.parseAmount(epasMessage.elementValue("DCC.Gratuity"));
                    if (tip.getKey()) {
                        rcpt.mDCC.mTip = tip.getValue();
                    } else {
                        Logger.Error("Unable to parse DCC converted tip amount from EPAS print request");
                    }

                    rcpt.mDCC.mCardScheme = epasMessage.elementValue("DCC.Scheme");
                    rcpt.mDCC.mDisclaimer = epasMessage.elementValue("DCC.Disclaimer");
                }

                // The receipt is passed on whether or not any container was present. A message
                // with none still prints a receipt holding only the version, outcome and top-level
                // identifiers.
                mAppScheduler.wrapAction(Utils.ActionType.PRINT_RECEIPT, rcpt);
            }
        }
    }


}
