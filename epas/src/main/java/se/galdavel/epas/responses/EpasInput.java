/*
 * Builds the cashier's reply to an input request from the terminal as a SaleToPOIResponse DOM
 * element. Static factories set the input type, the text and the display id being answered, and
 * renderToXml turns that state into XML: an AMOUNT reply carries the purchase and cashback amounts
 * plus transaction conditions, while a CASHIER_INPUT reply carries a yes/no or typed text answer
 * keyed by the display id. Rendering returns null when the chosen branch produces no usable
 * content or an exception is thrown.
 */
package se.galdavel.epas.responses;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.galdavel.epas.services.ApiDefinitions;
import se.galdavel.epas.utils.EpasDefinitions;
import se.galdavel.epas.utils.EpasMessage;
import se.galdavel.epas.utils.Logger;
import se.galdavel.epas.utils.StringUtils;
import se.galdavel.epas.utils.export.Globals;
import se.galdavel.epas.utils.export.Pair;

public class EpasInput extends EpasMessage {

  /**
   * Purchase and cashback amounts for an AMOUNT reply; when null, rendering an AMOUNT reply yields
   * null.
   */
  public ApiDefinitions.PurchaseTransactionAmounts  mAmounts;
  public String                                     mTextInput          = null;
  /**
   * Display id 0 means no prompt is being answered, so a CASHIER_INPUT reply with id 0 renders to
   * null.
   */
  public int                                        mEpasDisplayId      = 0;
  public Integer                                    mMerchantCategoryCode;

  public enum                 InputType  {AMOUNT, CASHIER_INPUT};
  public InputType            mRequestType;

  /**
   * Static, so one value is shared by every instance; when set it replaces the assigned service id
   * in the header of AMOUNT replies only.
   */
  public static String        mAmountServiceId  = null;

  public EpasInput(EpasDefinitions.MessageType msgType) {
    super(msgType, EpasDefinitions.MessageClass.DEVICE, EpasDefinitions.MessageCategory.INPUT);
  }

  @Override
  protected Element renderToXml() {
    Element root = null;

    try {
      Document             document      = null;
      String               diagnostic    = "";
      DocumentBuilder      documentBuilder;
      // Stays false unless the amount or cashier-input branch succeeds; a false value discards the
      // whole element and returns null.
      boolean              isOK          = false;

      documentBuilder = mDocumentBuilderFactory.newDocumentBuilder();
      document        = documentBuilder.newDocument();

      root = document.createElement("SaleToPOIResponse");
      Element header = createSkeletonHeader(document);

      // An AMOUNT reply with mAmountServiceId set uses that value, while a CASHIER_INPUT reply
      // uses mAssignedServiceId even when mAmountServiceId is set.
      if(mRequestType == InputType.AMOUNT && StringUtils.isNoneEmpty(mAmountServiceId)) {
        header.setAttribute("ServiceID", mAmountServiceId);
      } else {
        header.setAttribute("ServiceID", mAssignedServiceId);
      }

      header.setAttribute("POIID",     Globals.getInstance().mTspId);
      root.appendChild(header);

      Element  inputResponse = document.createElement("InputResponse");
      Element  inputResult   = document.createElement("InputResult");
      inputResult.setAttribute("Device",      "CashierInput");
      inputResult.setAttribute("InfoQualify", "Input");
      Element  response = document.createElement("Response");
      // The result is reported as Success in every rendered reply; failure is signalled by
      // returning null instead.
      response.setAttribute("Result", "Success");
      inputResult.appendChild(response);

      Element  input = document.createElement("Input");

      if (mRequestType == InputType.AMOUNT) {
        Pair<Boolean, Element> booleanElementPair = fillInAmounts(document);
        isOK = booleanElementPair.getKey();
        if (isOK) {
          input.setAttribute("InputCommand", "TransactionAmount");
          input.appendChild(booleanElementPair.getValue());

          Element  transactionConditions = document.createElement("TransactionConditions");
          // DisableTip is the inverse of the global EnableTip flag, so EnableTip true writes
          // DisableTip="false".
          transactionConditions.setAttribute("WaitCardRemoval", String.valueOf(Globals.getInstance().mTxnEnv.WaitForCardRemoval));
          transactionConditions.setAttribute("DisableTip",      String.valueOf(! Globals.getInstance().mTxnEnv.EnableTip));
          if (mMerchantCategoryCode != null) {
            transactionConditions.setAttribute("MerchantCategoryCode", String.valueOf(mMerchantCategoryCode.intValue()));
          }
          input.appendChild(transactionConditions);
        }
      }

      // Both a non-zero display id and a non-empty text are required; with either missing isOK
      // stays false and the reply is dropped. InputCommand here is the numeric display id, not a
      // command name.
      if (mRequestType == InputType.CASHIER_INPUT && mEpasDisplayId != 0) {
        if (StringUtils.isNoneEmpty(mTextInput)) {
          Element textInput = document.createElement("TextInput");
          textInput.setTextContent(mTextInput);
          input.appendChild(textInput);
          input.setAttribute("InputCommand", String.valueOf(mEpasDisplayId));
          isOK = true;
        }
      }

      // The input element is attached even when empty, but the check below replaces root with null
      // in that case.
      inputResult.appendChild(input);
      inputResponse.appendChild(inputResult);
      root.appendChild(inputResponse);

      if (! isOK) {
        Logger.Error("Error processing Input request: " + diagnostic);
        root = null;
      }
    } catch (Exception exception) {
      Logger.Error("Unable to construct SaleToPOIResponse: " + exception.toString());
      root = null;
    }

    return root;
  }

  /**
   * Reads the merchant category code from amounts, so amounts must be non-null here even though
   * fillInAmounts tolerates null.
   */
  public static EpasInput generateAmountResponse(ApiDefinitions.PurchaseTransactionAmounts amounts) {
    EpasInput amountResponse = new EpasInput(EpasDefinitions.MessageType.RESPONSE);
    amountResponse.mRequestType         = InputType.AMOUNT;
    amountResponse.mAmounts             = amounts;
    amountResponse.mMerchantCategoryCode = amounts.MerchantCategoryCode;
    return amountResponse;
  }

  /**
   * Answers the signature prompt with "yes" or "no" under the SIGNATURE_REQUIRED display id; the
   * parameter download and DCC replies follow the same yes/no pattern.
   */
  public static EpasInput generateSignatureResponse(boolean signatureOk) {
    EpasInput signatureResponse = new EpasInput(EpasDefinitions.MessageType.RESPONSE);
    signatureResponse.mRequestType = InputType.CASHIER_INPUT;
    signatureResponse.mTextInput   = signatureOk ? "yes" : "no";
    signatureResponse.mEpasDisplayId = EpasDefinitions.DisplayId.SIGNATURE_REQUIRED.value;
    return signatureResponse;
  }

  public static EpasInput generateParameterDownloadResponse(boolean doDownload) {
    EpasInput parameterDownloadResponse = new EpasInput(EpasDefinitions.MessageType.RESPONSE);
    parameterDownloadResponse.mRequestType = InputType.CASHIER_INPUT;
    parameterDownloadResponse.mTextInput   = doDownload ? "yes" : "no";
    parameterDownloadResponse.mEpasDisplayId = EpasDefinitions.DisplayId.PARAMETER_DOWNLOAD_NEEDED.value;
    return parameterDownloadResponse;
  }

  /**
   * The caller supplies the display id; a null or empty approval code makes renderToXml return
   * null.
   */
  public static EpasInput generateVoiceReferralResponse(int displayId, String approvalCode) {
    EpasInput voiceReferralResponse = new EpasInput(EpasDefinitions.MessageType.RESPONSE);
    voiceReferralResponse.mRequestType   = InputType.CASHIER_INPUT;
    voiceReferralResponse.mTextInput     = approvalCode;
    voiceReferralResponse.mEpasDisplayId = displayId;
    return voiceReferralResponse;
  }

  public static EpasInput generatePaymentCodeResponse(String paymentCode) {
    EpasInput paymentCodeResponse = new EpasInput(EpasDefinitions.MessageType.RESPONSE);
    paymentCodeResponse.mRequestType   = InputType.CASHIER_INPUT;
    paymentCodeResponse.mTextInput     = paymentCode;
    paymentCodeResponse.mEpasDisplayId = EpasDefinitions.DisplayId.PAYMENT_CODE_REQUIRED.value;
    return paymentCodeResponse;
  }

  /**
   * The caller supplies the display id, and the VAT amount travels as the text answer rather than
   * as an amount attribute.
   */
  public static EpasInput generateVatAmountResponse(int displayId, double vatAmount) {
    // Always at least two decimals and at most four, with a '.' separator whatever the locale,
    // e.g. 12.5 gives "12.50" and 1.23456 gives "1.2346".
    DecimalFormat df  = new DecimalFormat("0.00##", DecimalFormatSymbols.getInstance(Locale.ROOT));

    EpasInput vatAmountResponse = new EpasInput(EpasDefinitions.MessageType.RESPONSE);
    vatAmountResponse.mRequestType   = InputType.CASHIER_INPUT;
    vatAmountResponse.mTextInput     = df.format(vatAmount);
    vatAmountResponse.mEpasDisplayId = displayId;
    return vatAmountResponse;
  }

  public static EpasInput generateDccOnOriginalPurchaseResponse(boolean dccUsed) {
    EpasInput dccOnOriginalPurchaseResponse = new EpasInput(EpasDefinitions.MessageType.RESPONSE);
    dccOnOriginalPurchaseResponse.mRequestType   = InputType.CASHIER_INPUT;
    dccOnOriginalPurchaseResponse.mTextInput     = dccUsed ? "yes" : "no";
    dccOnOriginalPurchaseResponse.mEpasDisplayId = EpasDefinitions.DisplayId.DCC_ON_ORIGINAL_PURCHASE.value;
    return dccOnOriginalPurchaseResponse;
  }

  /**
   * Returns (true, element) when amounts are set and (false, null) otherwise. VatAmount is written
   * as "0" in every case, and the currency is the enum name of the global transaction currency.
   */
  private Pair<Boolean, Element> fillInAmounts(Document document) {
    boolean result    = false;
    Element amountsReq = null ;

    if (mAmounts != null) {
      amountsReq = document.createElement("AmountsReq");
      amountsReq.setAttribute("Currency",        Globals.getInstance().mTxnEnv.TransactionCurrency.name());
      amountsReq.setAttribute("RequestedAmount", epasAmount(mAmounts.PurchaseAmount));
      amountsReq.setAttribute("CashBackAmount",  epasAmount(mAmounts.CashbackAmount));
      amountsReq.setAttribute("VatAmount",       "0");
      result = true;
    }

    return new Pair<>(result, amountsReq);
  }
}
