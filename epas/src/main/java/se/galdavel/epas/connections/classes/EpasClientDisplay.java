/*
 * Turns ePAS display messages into queued handler actions, and answers the terminal when those
 * actions come back through the callback methods. handleDisplayMessage joins the OutputText lines
 * and decides whether the message only reports progress or asks for input. It then queues either a
 * DISPLAY action or an input action chosen by prompt id, through mAppScheduler.wrapAction. Each
 * callback asks the client app for an answer and replies through mEpasClientSender with
 * sendEpasMessageAndWait. Every callback except checkParameterDownload falls back to an abort
 * request when the app gives no usable answer or throws.
 */
package se.galdavel.epas.connections.classes;

import java.util.ArrayList;
import java.util.List;

import se.galdavel.epas.connections.interfaces.IEpasClientDisplayCallback;
import se.galdavel.epas.connections.interfaces.IEpasClientSender;
import se.galdavel.epas.responses.EpasAbort;
import se.galdavel.epas.responses.EpasInput;
import se.galdavel.epas.utils.EpasDefinitions;
import se.galdavel.epas.utils.EpasMessage;
import se.galdavel.epas.utils.Logger;
import se.galdavel.epas.utils.StringUtils;
import se.galdavel.epas.utils.Utils;
import se.galdavel.epas.utils.export.Pair;

/**
 * ePAS Client display handler helper
 */

class EpasClientDisplay implements IEpasClientDisplayCallback {

	/**
	 * Used both to queue actions with wrapAction and to reach the client app through getApp; the
	 * callbacks query the app through it.
	 */
	private EpasClientHandler mAppScheduler = null;
	/**
	 * Each callback sends exactly one message through this: an input response or an abort request.
	 */
	private IEpasClientSender mEpasClientSender = null;
	
	public EpasClientDisplay(EpasClientHandler epasClientHandlers, IEpasClientSender epasClientSender) {
		mAppScheduler = epasClientHandlers;
		mEpasClientSender = epasClientSender;
	}

	/// Handle ePAS DISPLAY
	public void handleDisplayMessage(EpasMessage epasMessage) {
		// Each OutputText element becomes one line, so "Insert card" and "Enter PIN" join to
		// "Insert card\nEnter PIN"; with no OutputText elements the message is ignored and nothing
		// is queued.
		List<String> textLines = new ArrayList<String>();
		for (String elementValue : epasMessage.elementValues("OutputText"))
			textLines.add(elementValue);

		if (!textLines.isEmpty()) {
			String outputText = StringUtils.join(textLines, "\n");
			// Stays 0 when PromptId is missing or not numeric; the parse failure is only logged
			// and handling goes on with 0.
			int displayId = 0;
			try {
				displayId = Integer.parseInt(epasMessage.elementValue("PromptId"));
			}
			catch (Exception exception) {
				Logger.Error("HandleDisplayMessage Unable to convert PromptId value to integer: " + exception.toString());
			}

			// Only an Input.Required value of "Yes" makes this a request for input; anything else
			// is treated as progress text.
			boolean inputRequired = epasMessage.elementIs("Input.Required", "Yes");

			// Sign is used on some lists where it should not be -
			// if this is the only option on these lists that are of interest then do not
			// treat this as asking for input
			if ((epasMessage.elementIs("Input.Type", "OptionList") || epasMessage.elementIs("Input.Type", "TextString")) && inputRequired) {
				// Check if the option is Sign
				switch (displayId) {
					// Only these four prompt ids are checked; for any other prompt id the Option
					// element is not looked at and inputRequired stays as read.
					case 652:
					case 6610:
					case 6612:
					case 6620:
						if (epasMessage.elementValue("Option").equals("sign"))
							inputRequired = false;
						break;
				}
			}

			if (!inputRequired) { // ePAS informs us of progress
				// Progress text is only passed on to the app; no reply is sent to ePAS for it.
				mAppScheduler.wrapAction(Utils.ActionType.DISPLAY, outputText);
			} else {
				// ePAS requests input from the POS app
				EpasDefinitions.DisplayId displayIdEnum = EpasDefinitions.DisplayId.getEnumByConstantValue(displayId);

				// A prompt id whose enum constant is not one of the cases below queues nothing, so
				// no callback runs and no reply is sent from here.
				switch (displayIdEnum) {
				case DCC_ON_ORIGINAL_PURCHASE:
					mAppScheduler.wrapAction(Utils.ActionType.CHECK_DCC_ORIGINAL_PURCHASE, outputText);
					break;

				case PAYMENT_CODE_REQUIRED:
					mAppScheduler.wrapAction(Utils.ActionType.GET_PAYMENT_CODE, outputText);
					break;

				case VAT_AMOUNT_REQUIRED:
				case VAT_AMOUNT_TOO_HIGH:
					// The prompt id travels with the action so that getVatAmount can pass it to
					// generateVatAmountResponse.
					mAppScheduler.wrapAction(Utils.ActionType.GET_VAT_AMOUNT, outputText, displayId);
					break;

				case SIGNATURE_REQUIRED:
					mAppScheduler.wrapAction(Utils.ActionType.CHECK_SIGNATURE, outputText);
					break;

				case VOICE_REFERRAL_REQUIRED:
				case VOICE_REFERRAL_CODE_WRONG:
					// As with VAT, the prompt id is carried along for
					// generateVoiceReferralResponse.
					mAppScheduler.wrapAction(Utils.ActionType.DO_VOICE_REFERRAL, outputText, displayId);
					break;

				case PARAMETER_DOWNLOAD_NEEDED:
					mAppScheduler.wrapAction(Utils.ActionType.CHECK_PARAMETER_DOWNLOAD, outputText);
					break;
				}
			}
		}
	}

	/// Display callback for signature verification
	@Override
	public void checkSignature(String outputText) {
	    // Response message to be sent to ePAS
		boolean responseOk = false;
		// These defaults mean that a null pair or an exception ends in an abort request, not a
		// signature response.
		boolean signatureOk = false;

		try {
		    // The key says whether the app answered and the value whether the signature is
		    // accepted: (true, false) sends a rejected-signature input, and (false, anything)
		    // sends an abort.
		    Pair<Boolean, Boolean> booleanBooleanPair = mAppScheduler.getApp().VerifySignature(outputText);
		    if (booleanBooleanPair != null) {
				responseOk = booleanBooleanPair.getKey();
				signatureOk = booleanBooleanPair.getValue();
			}
		} catch (Exception ex) {
			Logger.Error("Exception in VerifySignature: " + ex.getMessage());
			responseOk = false;
		}

		if (responseOk) {
			EpasInput epasInput = EpasInput.generateSignatureResponse(signatureOk);
			mEpasClientSender.sendEpasMessageAndWait(epasInput, 0);
		}
		else {
			EpasAbort epasAbort = EpasAbort.generateAbortRequest();
			mEpasClientSender.sendEpasMessageAndWait(epasAbort, 0);
		}
	}

	/// Display callback for voice referral
	@Override
	public void doVoiceReferral(String outputText, int displayId) {
		String approvalCode = null;
		boolean responseOk = false;

		// Ask the client app for the approval code
		try {
			// The key says whether the app answered and the value is the approval code: (true,
			// "123456") sends a voice referral response with the prompt id, while (true, "") or
			// (true, null) aborts.
			Pair<Boolean, String> booleanStringPair = mAppScheduler.getApp().HandleVoiceReferral(outputText);
			if (booleanStringPair != null) {
				responseOk = booleanStringPair.getKey();
				approvalCode = booleanStringPair.getValue();
			}
		} catch (Exception ex) {
			Logger.Error("Exception in DoVoiceReferral: " + ex.getMessage());
			responseOk = false;
		}

		if (responseOk && StringUtils.isNoneEmpty(approvalCode)) {
			EpasInput epasInput = EpasInput.generateVoiceReferralResponse(displayId, approvalCode);
			mEpasClientSender.sendEpasMessageAndWait(epasInput, 0);
		}
		else { // Abort the transaction
			EpasAbort epasAbort = EpasAbort.generateAbortRequest();
			mEpasClientSender.sendEpasMessageAndWait(epasAbort, 0);
		}
	}

	/// Display callback for payment code
	@Override
	public void getPaymentCode(String outputText) {
		boolean responseOk = false;
		String paymentCode = null;

		try {
			// On a true key the returned code is sent as is; unlike doVoiceReferral, it is not
			// checked for emptiness.
			Pair<Boolean, String> booleanStringPair = mAppScheduler.getApp().PaymentCodeRequired(outputText);
			if (booleanStringPair != null) {
				responseOk = booleanStringPair.getKey();
				paymentCode = booleanStringPair.getValue();
			}
		} catch (Exception ex) {
			Logger.Error("Exception in GetPaymentCode: " + ex.getMessage());
			responseOk = false;
		}

		if (responseOk) {
			EpasInput epasInput = EpasInput.generatePaymentCodeResponse(paymentCode);
			mEpasClientSender.sendEpasMessageAndWait(epasInput, 0);
		}
		else { // Abort the transaction
			EpasAbort epasAbort = EpasAbort.generateAbortRequest();
			mEpasClientSender.sendEpasMessageAndWait(epasAbort, 0);
		}
	}

	/// Display callback for VAT amount
	@Override
	public void getVatAmount(String outputText, int displayId) {
		boolean responseOk = false;
		double vatAmount = 0.00;

		try {
			// The Double value is unboxed into vatAmount; a pair of (true, null) throws after
			// responseOk is set, and the catch resets it, so the call ends in an abort.
			Pair<Boolean, Double> booleanDoublePair = mAppScheduler.getApp().VatAmountRequired(outputText);
			if (booleanDoublePair != null) {
				responseOk = booleanDoublePair.getKey();
				vatAmount = booleanDoublePair.getValue();
			}
		} catch (Exception ex) {
			Logger.Error("Exception in GetVatAmount: " + ex.getMessage());
			responseOk = false;
		}

		if (responseOk) {
			EpasInput epasInput = EpasInput.generateVatAmountResponse(displayId, vatAmount);
			mEpasClientSender.sendEpasMessageAndWait(epasInput, 0);
		}
		else { // Abort the transaction
			EpasAbort epasAbort = EpasAbort.generateAbortRequest();
			mEpasClientSender.sendEpasMessageAndWait(epasAbort, 0);
		}
	}

	/// Display callback for DCC on original purchase
	@Override
	public void checkDccOriginalPurchase(String outputText) {
		boolean responseOk = false;
		boolean dccWasUsed = false;

		try {
			// The key says whether the app answered and the value whether DCC was used on the
			// original purchase.
			Pair<Boolean, Boolean> booleanBooleanPair = mAppScheduler.getApp().CheckDccOnOriginalTransaction(outputText);
			if (booleanBooleanPair != null) {
				responseOk = booleanBooleanPair.getKey();
				dccWasUsed = booleanBooleanPair.getValue();
			}
		} catch (Exception ex) {
			Logger.Error("Exception in CheckDccOriginalPurchase: " + ex.getMessage());
			responseOk = false;
		}

		if (responseOk) {
			EpasInput epasInput = EpasInput.generateDccOnOriginalPurchaseResponse(dccWasUsed);
			mEpasClientSender.sendEpasMessageAndWait(epasInput, 0);
		} else { // Abort the transaction
			// This is the only abort path in the class that also writes a status log line.
			Logger.Status("Transaction aborted due to DCC on original purchase response");
			EpasAbort epasAbort = EpasAbort.generateAbortRequest();
			mEpasClientSender.sendEpasMessageAndWait(epasAbort, 0);
		}
	}

	/// Display callback to check parameter download
	@Override
	public void checkParameterDownload(String outputText) {
		// Defaults to refusal, so if the app throws, a "no download" response is still sent; this
		// callback never sends an abort.
		boolean permitDownload = false;

		try {
			permitDownload = mAppScheduler.getApp().ParameterDownloadAvailable(outputText);
		} catch (Exception ex) {
			Logger.Error("Exception in parameter download check: " + ex.getMessage());
		}

		EpasInput epasInput = EpasInput.generateParameterDownloadResponse(permitDownload);
		mEpasClientSender.sendEpasMessageAndWait(epasInput, 0);
	}
	
}
