/*
 * Holds the data for one card payment receipt and renders it as fixed-width plain text. Callers
 * fill the top-level fields and the nested data blocks (transaction, merchant, authorisation,
 * card, EMV, DCC), set the version and outcome, and then call generateSimpleReceipt with the
 * printer width in characters. Rendering runs section by section, top to bottom, and skips any
 * block that is still null. Every label is resolved through getTranslatedText, which prefers
 * mTranslations and otherwise falls back to StringLibrary texts. Private helpers align each
 * label/value pair within the given width.
 */
package se.galdavel.epas.connections.classes;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import se.galdavel.epas.utils.EpasDefinitions;
import se.galdavel.epas.utils.Logger;
import se.galdavel.epas.utils.StringLibrary;
import se.galdavel.epas.utils.StringUtils;
import se.galdavel.epas.utils.Utils;

/**
 * Mutable holder with no validation. Every field can be changed before rendering, and
 * generateSimpleReceipt reads the current state on each call.
 */
public class ReceiptData {

    /**
     * Decides which copy-specific blocks appear. The signature area goes only on MERCHANT copies
     * and the refund cashier lines only on CARDHOLDER copies. Any value other than CARDHOLDER,
     * including null, gets the merchant copy tag.
     */
    private EpasClientReceipts.ReceiptVersion   mVersion;
    /**
     * Chooses the outcome text and the extra blocks. Only APPROVED enables the signature and
     * refund blocks, and only DECLINED adds the denial reason line.
     */
    private EpasClientReceipts.TransactionOutcome mOutcome;

    public void setVersion(EpasClientReceipts.ReceiptVersion receiptVersion) {
        mVersion = receiptVersion;
    }

    public EpasClientReceipts.ReceiptVersion getVersion() {
        return mVersion;
    }

    public void setTransactionOutcome(EpasClientReceipts.TransactionOutcome transactionOutcome) {
        mOutcome = transactionOutcome;
    }

    public EpasClientReceipts.TransactionOutcome getTransactionOutcome() {
        return mOutcome;
    }

    /**
     * Applied with String.format to every printed amount, so amounts get two decimals: 12.5 prints
     * as 12.50. String.format uses the default locale, so the decimal separator depends on it.
     */
    private String mAmountFormatSpecifier   = "%.2f";

    /**
     * Empty by default. appendLine skips an empty value, so an unset terminal ID produces no line
     * at all rather than a bare label.
     */
    private String mTerminalID              = "";

    public void setTerminalId(String terminalId) {
        mTerminalID = terminalId;
    }

    public String getTerminalId() {
        return mTerminalID;
    }

    private String mOperatorID              = "";

    public void setOperatorId(String operatorId) {
        mOperatorID = operatorId;
    }

    public String getOperatorId() {
        return mOperatorID;
    }

    /**
     * Printed on its own line without any label.
     */
    private String mBankAgent               = "";

    public void setBankAgent(String bankAgent) {
        mBankAgent = bankAgent;
    }

    public String getBankAgent() {
        return mBankAgent;
    }

    private String mAcquirerReference   = "";

    public void setAcquirerReference(String acquirerReference) {
        mAcquirerReference = acquirerReference;
    }

    public String getAcquirerReference() {
        return mAcquirerReference;
    }

    /**
     * The nested data blocks stay null until a caller assigns them. They are inner (non-static)
     * classes, so an instance must be created through an outer object, for example receipt.new
     * CardData(). generateSimpleReceipt checks each block for null; codeString does not.
     */
    public TransactionData mTransaction                 = null;
    public MerchantData mMerchantDetails                = null;

    public AuthorisationData mAuthorisation             = null;
    public CardData mCard                               = null;
    public EmvData mEMV                                 = null;
    public DccData mDCC                                 = null;

    // Builds the compact entry/verification/authorisation code line; returns null if any part is missing.
    public String codeString() {
        String result = null;

        try
        {
            // Layout: entry method, verification method and channel values run together with no
            // separator, then the responder, response code, institution and approval code follow,
            // separated by single spaces. Empty string fields still get their separating space, so
            // every field keeps its position.
            StringBuilder codeString = new StringBuilder();

            codeString.append( mCard.mCardPresentation.value );
            // An alternative payment method forces the NO_VERIFICATION value, whatever
            // verification method was recorded.
            if ( StringUtils.isNoneEmpty( mTransaction.mAlternativePaymentMethod ) )
            {
                codeString.append( EpasClientReceipts.VerificationMethod.NO_VERIFICATION.value );
            }
            else if ( mAuthorisation.mCardholderVerificationMethod == EpasClientReceipts.VerificationMethod.CONSUMER_DEVICE )
            {
                // CONSUMER_DEVICE verification is printed with the PIN_OFFLINE value rather than
                // its own.
                codeString.append( EpasClientReceipts.VerificationMethod.PIN_OFFLINE.value );
            }
            else
            {
                codeString.append( mAuthorisation.mCardholderVerificationMethod.value );
            }
            codeString.append( mAuthorisation.mChannel.value );
            codeString.append( " " );
            codeString.append( mAuthorisation.mResponder.value );
            codeString.append( " " );
            codeString.append( mAuthorisation.mResponseCode );
            codeString.append( " " );
            codeString.append( mAuthorisation.mFinancialInstitution );
            codeString.append( " " );
            codeString.append( mAuthorisation.mApprovalCode );

            result = codeString.toString();
        }
        catch ( Exception ex )
        {
            // The catch covers the NullPointerException thrown when mCard, mTransaction or
            // mAuthorisation, or an enum field inside them, is unset. generateSimpleReceipt prints
            // a null result as an empty line.
            result = null;
        }

        return result;
    }

    /**
     * Amounts are plain doubles in the currency named by mIsoCurrencyCode. The simple receipt
     * always prints mNetAmount and mTotal, but prints VAT, cashback and additional charges only
     * when they are greater than zero.
     */
    public class TransactionData {
        public EpasClientReceipts.TransactionType mTxnType  = EpasClientReceipts.TransactionType.UNKNOWN;
        public OffsetDateTime mTimestamp                     = null;
        public String mReference                        = "";
        public String mIsoCurrencyCode                  = "";
        public String mAlternativePaymentMethod         = "";

        public double mNetAmount;
        public double mCashback;
        public double mVat;
        public double mTip;
        public double mAdditionalCharges;
        public double mTotal;
    }

    public class MerchantData {
        public String mName                          = "";
        public String mAddress                       = "";
        public String mCity                          = "";
        public String mZip                           = "";
        public String mPhoneNumber                   = "";
        public String mOrganisationNumber            = "";

        /**
         * Puts each non-empty part on its own line, each line ending in a newline. When every part
         * is empty the result is an empty string, and the organisation number is never included.
         */
        public String merchantSummary() {
            StringBuilder result = new StringBuilder();

            if ( StringUtils.isNoneEmpty( mName ) )
            {
                result.append( mName );
                result.append( EpasDefinitions.NEW_LINE );
            }
            if ( StringUtils.isNoneEmpty( mAddress ) )
            {
                result.append( mAddress );
                result.append( EpasDefinitions.NEW_LINE );
            }
            // Trimming drops the joining space when either part is empty: zip "12345" with an
            // empty city gives "12345". When both are empty, the single space trims to nothing and
            // the line is skipped.
            String zipAndCity = ( mZip + " " + mCity ).trim();
            if ( StringUtils.isNoneEmpty( zipAndCity ) )
            {
                result.append( zipAndCity );
                result.append( EpasDefinitions.NEW_LINE );
            }
            if ( StringUtils.isNoneEmpty( mPhoneNumber ) )
            {
                result.append( mPhoneNumber );
                result.append( EpasDefinitions.NEW_LINE );
            }

            return result.toString();
        }
    }

    public class AuthorisationData {
        /**
         * The defaults describe an unverified, manually entered authorisation with no channel.
         * Because NONE differs from ONLINE, a default channel makes the fallback outcome text read
         * as offline.
         */
        public EpasClientReceipts.VerificationMethod mCardholderVerificationMethod  = EpasClientReceipts.VerificationMethod.NO_VERIFICATION;
        public EpasClientReceipts.AuthorisationChannel mChannel                     = EpasClientReceipts.AuthorisationChannel.NONE;
        public EpasClientReceipts.AuthorisingEntity mResponder                      = EpasClientReceipts.AuthorisingEntity.MANUAL_ENTRY;
        public String mResponseCode                 = "";
        public String mFinancialInstitution         = "";
        public String mApprovalCode                 = "";

        /**
         * In generateSimpleReceipt this flag takes precedence over the PIN line, so at most one of
         * the two is printed.
         */
        public boolean mVerifiedByDevice            = false;

        public boolean pinUsed() {
            // COMBINED counts both as PIN and as signature, so a COMBINED authorisation can print
            // the PIN line and the signature block together.
            return mCardholderVerificationMethod == EpasClientReceipts.VerificationMethod.PIN_OFFLINE ||
                    mCardholderVerificationMethod == EpasClientReceipts.VerificationMethod.PIN_ONLINE ||
                    mCardholderVerificationMethod == EpasClientReceipts.VerificationMethod.COMBINED;
        }

        public boolean signatureRequired() {
            return mCardholderVerificationMethod == EpasClientReceipts.VerificationMethod.SIGNATURE ||
                    mCardholderVerificationMethod == EpasClientReceipts.VerificationMethod.COMBINED;
        }
    }

    public class CardData {
        public String mMaskedCardNumber         = "";
        public String mCardName                 = "";
        public EpasClientReceipts.EntryMethod mCardPresentation     = EpasClientReceipts.EntryMethod.UNKNOWN;
        public String mPaymentCode              = "";
    }

    public class EmvData {
        public String mApplicationId                         = "";
        public String mTerminalVerificationResults           = "";
        public String mTransactionStatusIndicator            = "";

        /**
         * Both texts print the labels even when the values are empty. generateSimpleReceipt uses
         * only compactReceiptText, which puts TVR and TSI on one shared line.
         */
        public String longReceiptText() {
            StringBuilder result = new StringBuilder();

            result.append( "AID: " ).append( mApplicationId ).append( EpasDefinitions.NEW_LINE );
            result.append( "TVR: " ).append( mTerminalVerificationResults ).append( EpasDefinitions.NEW_LINE );
            result.append( "TSI: " ).append( mTransactionStatusIndicator ).append( EpasDefinitions.NEW_LINE );

            return result.toString();
        }

        public String compactReceiptText() {
            StringBuilder result = new StringBuilder();

            result.append( "AID: " ).append( mApplicationId ).append( EpasDefinitions.NEW_LINE );
            result.append( "TVR / TSI: " ).append( mTerminalVerificationResults ).append( " / " ).append( mTransactionStatusIndicator ).append( EpasDefinitions.NEW_LINE );

            return result.toString();
        }
    }

    /**
     * The simple receipt reads only mDisclaimer and mMarkUpDescription from this block, and prints
     * both only when the disclaimer is non-empty.
     */
    public class DccData {
        public String mProvider                             = "";
        public String mSource                               = "";

        public double mRate;
        public double mAmount;

        public LocalDateTime mRateTimestamp               = null;

        public int mIsoCurrencyNumber;
        public String mIsoCurrencyCode                      = "";
        public int mExponent;
        public double mMarkUp;
        public String mMarkUpDescription                    = "";
        public double mTip;

        public String mCardScheme                           = "";
        public String mDisclaimer                           = "";
    }

    /**
     * Keys for mTranslations. Each constant has its own fallback case in getTranslatedText, so
     * adding a constant without a case reaches the logged default branch there.
     */
    public enum TranslatedTextId {
        OUTCOME,
        DENIAL_REASON,
        TRANSACTION_TYPE,
        PIN_USED,
        SIGN,
        CONTACTLESS,
        VERIFIED_BY_DEVICE,
        REFERENCE_NUMBER,
        ORGANISATION_NUMBER,
        CASHIER_ID,
        CASHIER_SIGNATURE,
        CASHIER_NAME,
        TOTAL,
        VAT_AMOUNT,
        CASHBACK_AMOUNT,
        ACQUIRER_FEE,
        ACQUIRER_REFERENCE_NUMBER,
        TERMINAL_ID,
        RECIPIENT_TAG,
        PAYMENT_CODE,
        APPROVAL_MESSAGE,
        DEBIT_OR_CREDIT
    }

    /**
     * Supplied texts override the fallbacks per key. A key mapped to an empty string is treated as
     * missing and falls back as well.
     */
    public Map<TranslatedTextId, String> mTranslations  = new EnumMap<TranslatedTextId, String>( TranslatedTextId.class );

    public String mCardholderLanguage   = "";

    /**
     * Returns null only when mTranslations itself is null; otherwise it returns the supplied text,
     * the fallback text or an empty string. The suffix is appended only to a non-empty result, so
     * a missing label never becomes a lone ":". For example, TOTAL with suffix ":" gives the total
     * text followed by a colon.
     */
    public String getTranslatedText(TranslatedTextId textId, String suffix) {
        String result = null;

        if ( mTranslations != null )
        {
            if ( mTranslations.containsKey( textId ) )
            {
                result = mTranslations.get( textId );
            }

            // Fall back to the merchant language texts when no translation is supplied
            if ( !StringUtils.isNoneEmpty(result) )
            {
                    switch ( textId )
                    {
                        case OUTCOME:
                            // APPROVED gives the online text unless authorisation data exists with
                            // a channel other than ONLINE. With mAuthorisation null, an approval
                            // reads as online.
                            if ( mOutcome == EpasClientReceipts.TransactionOutcome.APPROVED )
                            {
                                result = StringLibrary.merchTxt( StringLibrary.StringId.receipt_approved_online );
                                if ( mAuthorisation != null && mAuthorisation.mChannel != EpasClientReceipts.AuthorisationChannel.ONLINE )
                                {
                                    result = StringLibrary.merchTxt( StringLibrary.StringId.receipt_approved_offline );
                                }
                            }
                            else if ( mOutcome == EpasClientReceipts.TransactionOutcome.CANCELLED )
                            {
                                result = StringLibrary.merchTxt( StringLibrary.StringId.receipt_cancelled );
                            }
                            else if ( mAuthorisation != null && mAuthorisation.mChannel != EpasClientReceipts.AuthorisationChannel.ONLINE )
                            {
                                result = StringLibrary.merchTxt( StringLibrary.StringId.receipt_declined_offline );
                            }
                            else
                            {
                                result = StringLibrary.merchTxt( StringLibrary.StringId.receipt_declined_online );
                            }
                            break;
                        case DENIAL_REASON:
                            // There is no fallback text, so the denial line stays empty unless a
                            // translation is supplied.
                            result = "";
                            break;
                        case TRANSACTION_TYPE:
                            // Transaction types other than these five, such as UNKNOWN, give an
                            // empty string, and appendLine then omits the type line.
                            result = "";
                            if ( mTransaction != null )
                            {
                                if ( mTransaction.mTxnType == EpasClientReceipts.TransactionType.PURCHASE_REVERSAL )
                                {
                                    result = StringLibrary.merchTxt( StringLibrary.StringId.receipt_purchase ) + " " + StringLibrary.merchTxt( StringLibrary.StringId.receipt_reversal );
                                }
                                else if ( mTransaction.mTxnType == EpasClientReceipts.TransactionType.REFUND_REVERSAL )
                                {
                                    result = StringLibrary.merchTxt( StringLibrary.StringId.receipt_return ) + " " + StringLibrary.merchTxt( StringLibrary.StringId.receipt_reversal );
                                }
                                else if ( mTransaction.mTxnType == EpasClientReceipts.TransactionType.PURCHASE )
                                {
                                    result = StringLibrary.merchTxt( StringLibrary.StringId.receipt_purchase );
                                }
                                else if ( mTransaction.mTxnType == EpasClientReceipts.TransactionType.REFUND )
                                {
                                    result = StringLibrary.merchTxt( StringLibrary.StringId.receipt_return );
                                }
                                else if ( mTransaction.mTxnType == EpasClientReceipts.TransactionType.CASH_ADVANCE )
                                {
                                    result = StringLibrary.merchTxt( StringLibrary.StringId.receipt_cashadvance );
                                }
                            }
                            break;
                        case PIN_USED:
                            result = StringLibrary.merchTxt( StringLibrary.StringId.receipt_pin_used );
                            break;
                        case SIGN:
                            result = StringLibrary.merchTxt( StringLibrary.StringId.receipt_sign );
                            break;
                        case CONTACTLESS:
                            result = StringLibrary.merchTxt( StringLibrary.StringId.receipt_contactless );
                            break;
                        case VERIFIED_BY_DEVICE:
                            result = StringLibrary.merchTxt( StringLibrary.StringId.receipt_VerifiedByDevice );
                            break;
                        case REFERENCE_NUMBER:
                            result = StringLibrary.merchTxt( StringLibrary.StringId.receipt_ref_no );
                            break;
                        case ORGANISATION_NUMBER:
                            result = StringLibrary.merchTxt( StringLibrary.StringId.receipt_organisation );
                            break;
                        case CASHIER_ID:
                            result = StringLibrary.merchTxt( StringLibrary.StringId.receipt_cashier_no );
                            break;
                        case CASHIER_SIGNATURE:
                            result = StringLibrary.merchTxt( StringLibrary.StringId.receipt_cashier_signature );
                            break;
                        case CASHIER_NAME:
                            result = StringLibrary.merchTxt( StringLibrary.StringId.receipt_cashier_name );
                            break;
                        case TOTAL:
                            result = StringLibrary.merchTxt( StringLibrary.StringId.receipt_total );
                            break;
                        case VAT_AMOUNT:
                            result = StringLibrary.merchTxt( StringLibrary.StringId.receipt_vat );
                            break;
                        case CASHBACK_AMOUNT:
                            result = StringLibrary.merchTxt( StringLibrary.StringId.receipt_cash_back );
                            break;
                        case ACQUIRER_FEE:
                            result = StringLibrary.merchTxt( StringLibrary.StringId.receipt_acquirer_fee );
                            break;
                        case ACQUIRER_REFERENCE_NUMBER:
                            result = StringLibrary.merchTxt( StringLibrary.StringId.receipt_acquirer );
                            break;
                        case TERMINAL_ID:
                            result = StringLibrary.merchTxt( StringLibrary.StringId.receipt_terminal );
                            break;
                        case RECIPIENT_TAG:
                            if ( mVersion == EpasClientReceipts.ReceiptVersion.CARDHOLDER )
                            {
                                result = StringLibrary.merchTxt( StringLibrary.StringId.receipt_CARDHOLDERCOPY );
                            }
                            else
                            {
                                result = StringLibrary.merchTxt( StringLibrary.StringId.receipt_MERCHANTCOPY );
                            }
                            break;
                        case PAYMENT_CODE:
                            result = StringLibrary.merchTxt( StringLibrary.StringId.receipt_payment_code );
                            break;
                        case APPROVAL_MESSAGE:
                            // Only REFUND counts as a credit; REFUND_REVERSAL and every other type
                            // get the debit wording.
                            if ( mTransaction != null && mTransaction.mTxnType == EpasClientReceipts.TransactionType.REFUND )
                            {
                                result = StringLibrary.merchTxt( StringLibrary.StringId.receipt_credit_authorisation );
                            }
                            else
                            {
                                result = StringLibrary.merchTxt( StringLibrary.StringId.receipt_debit_authorisation );
                            }
                            break;
                        case DEBIT_OR_CREDIT:
                            // Empty by default, so generateSimpleReceipt prints this line only
                            // when a translation provides it.
                            result = "";
                            break;
                        default:
                            // Unreachable while every enum constant has a case above. The empty
                            // result keeps rendering going.
                            Logger.Error( "GetTranslatedText has no case for a default translation of text ID " + textId.toString() );
                            result = "";
                            break;
                    }
            }

            if ( StringUtils.isNoneEmpty(result) && StringUtils.isNoneEmpty(suffix))
            {
                result = result + suffix;
            }
        }

        return result;
    }

    /**
     * Builds the receipt top to bottom: merchant block, reference lines, date and amounts, card,
     * outcome, verification, code line, reference number, EMV, DCC disclaimer and copy tag.
     * receiptFixedWidthChars sets the line width used by every alignment helper, and it must not
     * be negative, since it sizes char arrays here and in padString.
     */
    public String generateSimpleReceipt(int receiptFixedWidthChars) {
        StringBuilder sb = new StringBuilder();

        if ( mMerchantDetails != null )
        {
            sb.append(mMerchantDetails.merchantSummary());
        }

        // Blank line separating the merchant header from the identifiers, printed even when there
        // is no merchant block.
        sb.append( EpasDefinitions.NEW_LINE );

        appendLine( sb, mBankAgent, null, " " );

        appendLine(
                sb,
                mAcquirerReference,
                getTranslatedText( TranslatedTextId.ACQUIRER_REFERENCE_NUMBER, null ),
                ": "
        );

        appendLine(
                sb,
                mTerminalID,
                getTranslatedText( TranslatedTextId.TERMINAL_ID, null ),
                ": "
        );

        appendLine(
                sb,
                mOperatorID,
                getTranslatedText( TranslatedTextId.CASHIER_ID, null ),
                ": "
        );

        if ( mTransaction != null )
        {
            String formattedDate = null;
            String formattedTime = null;

            // The pattern formats the timestamp in its own stored offset; no zone conversion is
            // done.
            if ( mTransaction.mTimestamp != null )
            {
                DateTimeFormatter dateTimeFormatterForDate =
                        DateTimeFormatter.ofPattern("yyyy-MM-dd");
                DateTimeFormatter dateTimeFormatterForTime =
                        DateTimeFormatter.ofPattern("HH:mm");
                formattedDate = mTransaction.mTimestamp.format(dateTimeFormatterForDate);
                formattedTime = mTransaction.mTimestamp.format(dateTimeFormatterForTime);
            }

            if ( StringUtils.isNoneEmpty( formattedDate) && StringUtils.isNoneEmpty(formattedTime))
            {
                // The date goes on the left and the time is pushed to the right edge of the line.
                appendLine(
                        sb,
                        spaceString(formattedDate,
                                formattedTime,
                                receiptFixedWidthChars),
                        null,
                        " "
                );
            }

            appendLine(
                    sb,
                    getTranslatedText( TranslatedTextId.TRANSACTION_TYPE, null ),
                    null,
                    " "
            );

            // Always printed when transaction data exists, even for a zero amount. For example,
            // with width 32, "SEK" (3 characters) and "125.00" (6 characters), 23 spaces are
            // inserted between them.
            sb.append(
                    spaceString(
                            mTransaction.mIsoCurrencyCode,
                            String.format(mAmountFormatSpecifier, mTransaction.mNetAmount),
                            receiptFixedWidthChars
                    )
            );
            sb.append( EpasDefinitions.NEW_LINE );

            // Zero and negative values are omitted; only strictly positive amounts get a line.
            if ( mTransaction.mVat > 0 )
            {
                sb.append(
                        spaceString(
                                getTranslatedText( TranslatedTextId.VAT_AMOUNT, ":" ),
                                String.format(mAmountFormatSpecifier, mTransaction.mVat),
                                receiptFixedWidthChars
                        )
                );
                sb.append( EpasDefinitions.NEW_LINE );
            }
            if ( mTransaction.mCashback > 0) {

                sb.append(
                        spaceString(
                                getTranslatedText(TranslatedTextId.CASHBACK_AMOUNT, ":"),
                                String.format(mAmountFormatSpecifier, mTransaction.mCashback),
                                receiptFixedWidthChars
                        )
                );
                sb.append(EpasDefinitions.NEW_LINE);
            }
            if ( mTransaction.mAdditionalCharges > 0) {

                sb.append(
                        spaceString(
                                getTranslatedText(TranslatedTextId.ACQUIRER_FEE, ":"),
                                String.format(mAmountFormatSpecifier, mTransaction.mAdditionalCharges),
                                receiptFixedWidthChars
                        )
                );
                sb.append(EpasDefinitions.NEW_LINE);
            }

            sb.append(
                    spaceString(
                            getTranslatedText(TranslatedTextId.TOTAL, ":" ),
                            String.format(mAmountFormatSpecifier, mTransaction.mTotal),
                            receiptFixedWidthChars
                    )
            );
            sb.append(EpasDefinitions.NEW_LINE);
        }
        sb.append( EpasDefinitions.NEW_LINE );

        if ( mCard != null )
        {
            // Masked number, blank line, then card name, printed even when these strings are
            // empty.
            sb.append( mCard.mMaskedCardNumber );
            sb.append( EpasDefinitions.NEW_LINE );
            sb.append( EpasDefinitions.NEW_LINE );

            sb.append( mCard.mCardName );
            sb.append( EpasDefinitions.NEW_LINE );

            // The contactless label is shown only for a card payment: an alternative payment
            // method suppresses it even when the entry method is CONTACTLESS.
            if ( mTransaction != null &&
                    !StringUtils.isNoneEmpty( mTransaction.mAlternativePaymentMethod ) &&
                    mCard.mCardPresentation == EpasClientReceipts.EntryMethod.CONTACTLESS )
            {
                sb.append( getTranslatedText( TranslatedTextId.CONTACTLESS, null ) );
                sb.append( EpasDefinitions.NEW_LINE );
            }

            if ( StringUtils.isNoneEmpty( mCard.mPaymentCode ) )
            {
                sb.append( getTranslatedText(TranslatedTextId.PAYMENT_CODE, null ) + ": " + mCard.mPaymentCode );
                sb.append( EpasDefinitions.NEW_LINE );
            }
        }
        String debitCredit = getTranslatedText( TranslatedTextId.DEBIT_OR_CREDIT, null );
        if ( StringUtils.isNoneEmpty( debitCredit ) )
        {
            sb.append( debitCredit );
            sb.append( EpasDefinitions.NEW_LINE );
        }

        sb.append(
                centreString(
                        getTranslatedText( TranslatedTextId.OUTCOME, null ),
                        receiptFixedWidthChars
                )
        );
        sb.append( EpasDefinitions.NEW_LINE );

        // A CANCELLED transaction has no denial line; only DECLINED gets one.
        if ( mOutcome == EpasClientReceipts.TransactionOutcome.DECLINED )
        {
            sb.append(
                    centreString(
                            getTranslatedText( TranslatedTextId.DENIAL_REASON, null ),
                            receiptFixedWidthChars
                    )
            );
            sb.append( EpasDefinitions.NEW_LINE );
        }

        if ( mAuthorisation != null )
        {
            if ( mAuthorisation.mVerifiedByDevice )
            {
                sb.append( EpasDefinitions.NEW_LINE );
                sb.append( getTranslatedText( TranslatedTextId.VERIFIED_BY_DEVICE, null ) );
                sb.append( EpasDefinitions.NEW_LINE );
            }
            else if ( mAuthorisation.pinUsed() )
            {
                sb.append( EpasDefinitions.NEW_LINE );
                sb.append( getTranslatedText( TranslatedTextId.PIN_USED, null ) );
                sb.append( EpasDefinitions.NEW_LINE );
            }

            // The signature area appears only on the merchant copy of an approved transaction
            // whose verification method asks for a signature.
            if ( mAuthorisation.signatureRequired() &&
                    mVersion == EpasClientReceipts.ReceiptVersion.MERCHANT &&
                    mOutcome == EpasClientReceipts.TransactionOutcome.APPROVED )
            {
                List<String> msg = Utils.autoSplit(
                        getTranslatedText(TranslatedTextId.APPROVAL_MESSAGE, null),
                        receiptFixedWidthChars
                );
                // The null check guards against autoSplit returning null; the list is used only
                // when one is returned.
                if ( msg != null )
                {
                    for ( String s: msg )
                    {
                        sb.append( s );
                        sb.append( EpasDefinitions.NEW_LINE );
                    }
                }
                // Four blank lines leave room for the handwritten signature above the labelled
                // underline.
                sb.append( EpasDefinitions.NEW_LINE );
                sb.append( EpasDefinitions.NEW_LINE );
                sb.append( EpasDefinitions.NEW_LINE );
                sb.append( EpasDefinitions.NEW_LINE );
                sb.append( padString(
                        getTranslatedText(
                                TranslatedTextId.SIGN,
                                null
                        ),
                        '_',
                        receiptFixedWidthChars
                ) );
                sb.append( EpasDefinitions.NEW_LINE );
            }

            // The cardholder copy of an approved refund gets two underlined fields, one for the
            // cashier's signature and one for the cashier's name.
            if ( mTransaction != null &&
                    mTransaction.mTxnType == EpasClientReceipts.TransactionType.REFUND &&
                    mVersion == EpasClientReceipts.ReceiptVersion.CARDHOLDER &&
                    mOutcome == EpasClientReceipts.TransactionOutcome.APPROVED )
            {
                sb.append( EpasDefinitions.NEW_LINE );
                sb.append( EpasDefinitions.NEW_LINE );
                sb.append( EpasDefinitions.NEW_LINE );
                sb.append( EpasDefinitions.NEW_LINE );
                // A new char array of width length is filled with '\0', and each '\0' becomes '_',
                // giving exactly receiptFixedWidthChars underscores. A width of 0 gives an empty
                // line.
                sb.append( new String( new char[receiptFixedWidthChars] ).replace('\0', '_') );
                sb.append( EpasDefinitions.NEW_LINE );
                sb.append( getTranslatedText( TranslatedTextId.CASHIER_SIGNATURE, null ) );
                sb.append( EpasDefinitions.NEW_LINE );
                sb.append( EpasDefinitions.NEW_LINE );
                sb.append( EpasDefinitions.NEW_LINE );
                sb.append( EpasDefinitions.NEW_LINE );
                sb.append( EpasDefinitions.NEW_LINE );
                sb.append( new String(new char[receiptFixedWidthChars]).replace('\0', '_') );
                sb.append( EpasDefinitions.NEW_LINE );
                sb.append( getTranslatedText( TranslatedTextId.CASHIER_NAME, null ));
                sb.append( EpasDefinitions.NEW_LINE );
            }

            sb.append( EpasDefinitions.NEW_LINE );
            // The code line comes after the verification and signature parts and is printed only
            // when authorisation data exists. A line that cannot be built stays empty.
            sb.append( Objects.toString( codeString(), "" ) );
            sb.append( EpasDefinitions.NEW_LINE );
        }

        sb.append( EpasDefinitions.NEW_LINE );
        // prefixString ends with its own newline, so with the next append the reference is
        // followed by a blank line. An empty or absent reference leaves only that blank line.
        sb.append( prefixString(
                mTransaction != null ? mTransaction.mReference : null,
                getTranslatedText( TranslatedTextId.REFERENCE_NUMBER, null ),
                ":"
        ) );
        sb.append( EpasDefinitions.NEW_LINE );

        // An extra blank line comes before the compact AID/TVR/TSI text, which ends with its own
        // newline.
        if ( mEMV != null )
        {
            sb.append( EpasDefinitions.NEW_LINE );
            sb.append( mEMV.compactReceiptText() );
        }

        if ( mDCC != null &&  StringUtils.isNoneEmpty( mDCC.mDisclaimer ) )
        {
            sb.append( EpasDefinitions.NEW_LINE );
            List<String> dccLines = new ArrayList<>();
            // Splitting on a single CR or LF turns a CRLF into an empty piece, which the filter
            // drops: "A\r\nB" gives "A", "", "B" and then just "A" and "B". Each remaining piece
            // is wrapped on its own, so the disclaimer's own line breaks are kept.
            String[] parts = mDCC.mDisclaimer.split( "[\n\r]" );
            String[] nonEmptyParts = Arrays.stream(parts).filter(value ->
                    value != null && value.length() > 0
            ).toArray(String[]::new);


            for (String part : nonEmptyParts) {
                dccLines.addAll( Utils.autoSplit( part, receiptFixedWidthChars ) );
            }

            for ( String s : dccLines )
            {
                sb.append( s );
                sb.append( EpasDefinitions.NEW_LINE );
            }

            if ( StringUtils.isNoneEmpty( mDCC.mMarkUpDescription ) )
            {
                sb.append( EpasDefinitions.NEW_LINE );
                // The markup description is printed as is, without wrapping to the width.
                sb.append( mDCC.mMarkUpDescription );
                sb.append( EpasDefinitions.NEW_LINE );
            }
        }

        sb.append( EpasDefinitions.NEW_LINE );
        // The copy tag is always the last line, centred, after a blank line.
        sb.append(
                centreString(
                        getTranslatedText( TranslatedTextId.RECIPIENT_TAG, null ),
                        receiptFixedWidthChars
                )
        );
        sb.append( EpasDefinitions.NEW_LINE );

        return sb.toString();
    }

    /**
     * Writes nothing at all when the value is empty. A label and separator go in front only when
     * the label is non-empty, so a label text resolved to empty still prints the bare value.
     */
    private void appendLine(StringBuilder sb, String line, String prefix, String separator) {
        if ( StringUtils.isNoneEmpty( line ) )
        {
            if ( StringUtils.isNoneEmpty( prefix ) )
            {
                sb.append( prefix );
                sb.append( separator );
            }

            sb.append( line );
            sb.append( EpasDefinitions.NEW_LINE );
        }
    }

    /**
     * Pads between left and right so that right ends at the width: width 10, "VAT:" and "5.00"
     * give 2 spaces. When the two already fill or pass the width no space is added, so they touch
     * and the line runs past the width. An empty right returns left unchanged.
     */
    private String spaceString(String left, String right, int width) {
        StringBuilder result = new StringBuilder(left);

        if ( StringUtils.isNoneEmpty( right ) )
        {
            int spaceRemaining = width - result.length();
            spaceRemaining -= right.length();

            // The guard keeps the count positive, so the built pattern is always a valid "%Ns"
            // producing N spaces.
            if ( spaceRemaining > 0 )
            {
                result.append( String.format("%"+spaceRemaining+"s",""));
            }

            result.append( right );
        }

        return result.toString();
    }

    /**
     * Only pads on the left, with half the free space rounded down, and adds nothing on the right.
     * For example, width 32 and a 10-character text give 11 leading spaces. With a single free
     * column no padding is added, and an empty text returns an empty string, which the callers'
     * newline turns into a blank line.
     */
    private String centreString(String txt, int width) {
        StringBuilder result = new StringBuilder();

        if ( StringUtils.isNoneEmpty( txt ) )
        {
            int spaceRemaining = width - txt.length();

            if ( spaceRemaining > 1 )
            {
                result.append( String.format("%"+spaceRemaining / 2 +"s","") );
            }

            result.append( txt );
        }

        return result.toString();
    }

    /**
     * Same rule as appendLine, but returns the text instead of appending it, so the caller can
     * place the line anywhere.
     */
    private String prefixString(String txt, String prefix, String separator) {
        StringBuilder sb = new StringBuilder();

        if ( StringUtils.isNoneEmpty( txt ) )
        {
            if ( StringUtils.isNoneEmpty( prefix ) )
            {
                sb.append( prefix );
                sb.append( separator );
            }

            sb.append( txt );
            sb.append( EpasDefinitions.NEW_LINE );
        }

        return sb.toString();
    }

    /**
     * Follows the text with one space and then padding characters up to the width: "Sign" at width
     * 12 gives "Sign " plus 7 underscores. An empty text returns an empty string, so no underline
     * is drawn at all, and a text at or past the width gets only the trailing space.
     */
    private String padString(String txt, char padding, int width) {
        StringBuilder sb = new StringBuilder( txt );

        if (sb.length() > 0 )
        {
            sb.append( " " );

            int spaceRemaining = width - sb.length();
            if ( spaceRemaining > 0 )
            {
                sb.append( new String(new char[spaceRemaining]).replace( '\0', padding) );
            }
        }

        return sb.toString();
    }
}
