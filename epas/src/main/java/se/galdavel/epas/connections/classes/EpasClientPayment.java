/*
 * Runs payment operations against the terminal through the connection's sender: purchase, refund,
 * cash advance, last-transaction lookup, sending purchase amounts, and abort. The request-style
 * methods build an ePAS message and call sendAndParseResponse with Long.MAX_VALUE. They keep the
 * raw pair in mResult and split it into a result code and a typed response. sendPurchaseAmounts
 * and requestTransactionAbort use sendEpasMessage instead and return only a result code. An
 * exception thrown during building or sending is logged and reported as ErrorLibraryFailure.
 */
package se.galdavel.epas.connections.classes;

import se.galdavel.epas.connections.interfaces.IEpasClientConnect;
import se.galdavel.epas.connections.interfaces.IEpasClientPayment;
import se.galdavel.epas.connections.interfaces.IEpasClientSender;
import se.galdavel.epas.messages.EpasLastTransaction;
import se.galdavel.epas.messages.EpasPayment;
import se.galdavel.epas.requests.PurchaseRequest;
import se.galdavel.epas.requests.RefundRequest;
import se.galdavel.epas.responses.EpasAbort;
import se.galdavel.epas.responses.EpasInput;
import se.galdavel.epas.responses.LastTransactionResponse;
import se.galdavel.epas.responses.TransactionResponse;
import se.galdavel.epas.services.ApiDefinitions;
import se.galdavel.epas.services.ApplicationSettings;
import se.galdavel.epas.utils.Logger;
import se.galdavel.epas.utils.Utils;
import se.galdavel.epas.utils.export.Pair;

/**
 * ePAS Client payment helper
 */
 
class EpasClientPayment implements IEpasClientPayment {

	private IEpasClientSender mEpasClientSender = null;

	protected ApplicationSettings mSettings;

	private IEpasClientConnect mConn = null;
	
	public EpasClientPayment(IEpasClientConnect conn, ApplicationSettings settings){
		mConn = conn;
		mSettings = settings;
		// The sender is fetched once here, so the connection must already be able to supply it
		// when this object is constructed.
		mEpasClientSender = mConn.getEpasClientSender();
	}

	/**
	 * Holds the raw pair from the last request-style call; each such call resets it to null, and
	 * it stays null when validation fails or the send throws.
	 */
	Pair<ApiDefinitions.ApiResult, Object> mResult = null;

	/// Purchase
	//  Returns result and TransactionResponse, or just result code if data does not exist
	@Override
	public Pair<ApiDefinitions.ApiResult, TransactionResponse> purchase(PurchaseRequest purchaseRequest) {
		mResult = null;
		ApiDefinitions.ApiResult apiResult = null;
		TransactionResponse response = null;

		// A null or invalid request, or one that fails the MCC check, skips the send and returns
		// (null, null): no result code and no response.
		if (purchaseRequest != null && purchaseRequest.isValid(mConn.getFeatures()) && Utils.verifyMCC(purchaseRequest.merchantCategoryCode))
			try {
				EpasPayment epasPayment = EpasPayment.generatePurchaseRequest(purchaseRequest);
				mResult = mEpasClientSender.sendAndParseResponse(epasPayment, Long.MAX_VALUE);
				// If the parsed value is not a TransactionResponse, the cast throws and the catch
				// reports ErrorLibraryFailure.
				response = (TransactionResponse) mResult.getValue();
				apiResult = mResult.getKey();
			}
			catch (Exception ex) {
				Logger.Error("Exception in Purchase: " + ex.getMessage());
				apiResult = ApiDefinitions.ApiResult.ErrorLibraryFailure; // Unknown error
			}

		return new Pair<>(apiResult, response);
	}

	/// Refund
	//  Returns result and TransactionResponse, or just result code if data does not exist
	@Override
	public Pair<ApiDefinitions.ApiResult, TransactionResponse> refund(RefundRequest refundRequest) {
		mResult = null;
		ApiDefinitions.ApiResult apiResult = null;
		TransactionResponse response = null;

		// Same validation as purchase; failing it returns (null, null).
		if(refundRequest != null && refundRequest.isValid(mConn.getFeatures()) && Utils.verifyMCC(refundRequest.merchantCategoryCode))
			try {
				EpasPayment epasPayment = EpasPayment.generateRefundRequest(refundRequest);
				mResult = mEpasClientSender.sendAndParseResponse(epasPayment, Long.MAX_VALUE);
				response = (TransactionResponse) mResult.getValue();
				apiResult = mResult.getKey();
			}
			catch (Exception ex) {
				Logger.Error("Exception in Purchase: " + ex.getMessage());
				apiResult = ApiDefinitions.ApiResult.ErrorLibraryFailure; // Unknown error
			}

		return new Pair<>(apiResult, response);
	}

	/// Cash advance
	//  Returns result and TransactionResponse, or just result code if data does not exist
	@Override
	public Pair<ApiDefinitions.ApiResult, TransactionResponse> cashAdvance(double transactionAmount) {
		mResult = null;
		ApiDefinitions.ApiResult apiResult = null;
		TransactionResponse response = null;

		// Zero is accepted; a negative amount skips the send and returns (null, null).
		if (transactionAmount >= 0.0) { // Verify amount
			try {
				EpasPayment epasPayment = EpasPayment.generateCashAdvanceRequest(transactionAmount);
				mResult = mEpasClientSender.sendAndParseResponse(epasPayment, Long.MAX_VALUE);
				response = (TransactionResponse) mResult.getValue();
				apiResult = mResult.getKey();
			}
			catch (Exception ex) {
				Logger.Error("Exception in Cash Advance: " + ex.getMessage());
				apiResult = ApiDefinitions.ApiResult.ErrorLibraryFailure; // Unknown error
			}
		}

		return new Pair<>(apiResult, response);
	}

	/// Send amounts for processing of purchase
	//  Returns ErrorInvalidParameter if pre-check of input is refused
	@Override
	public ApiDefinitions.ApiResult sendPurchaseAmounts(ApiDefinitions.PurchaseTransactionAmounts transactionAmount) {
		// Starting from ErrorInvalidParameter means a rejected input returns that code, whereas
		// purchase, refund and cash advance return null.
		ApiDefinitions.ApiResult result = ApiDefinitions.ApiResult.ErrorInvalidParameter;

		// Verify amount
		if (transactionAmount != null && (transactionAmount.PurchaseAmount >= 0.0) && Utils.verifyMCC(transactionAmount.MerchantCategoryCode)) {
			try {
				EpasInput epasInput = EpasInput.generateAmountResponse(transactionAmount);
				// Sent without waiting for a parsed reply; only the send result comes back.
				result = mEpasClientSender.sendEpasMessage(epasInput);
			}
			catch (Exception ex) {
				Logger.Error("Exception in SendPurchaseAmounts: " + ex.getMessage());
				result = ApiDefinitions.ApiResult.ErrorLibraryFailure;
			}
		}

		return result;
	}

	/// Last transaction
	//  Returns result and LastTransactionResponse, or just result code if data does not exist
	@Override
	public Pair<ApiDefinitions.ApiResult, LastTransactionResponse> getLastTransactionRequest(String terminalId) {
		mResult = null;
		ApiDefinitions.ApiResult apiResult = null;
		LastTransactionResponse response = null;

		try {
			// terminalId goes straight into the request with no local check; this method always
			// attempts the send.
			EpasLastTransaction epasLastTransaction = EpasLastTransaction.generateLastTransactionRequest(terminalId);
			mResult = mEpasClientSender.sendAndParseResponse(epasLastTransaction, Long.MAX_VALUE);
			response = (LastTransactionResponse)mResult.getValue();
			apiResult = mResult.getKey();
		}
		catch (Exception ex) {
			Logger.Error("Exception in Last Transaction: " + ex.getMessage());
			apiResult = ApiDefinitions.ApiResult.ErrorLibraryFailure; // Unknown error
		}

		return new Pair<>(apiResult, response);
	}

	@Override
	public ApiDefinitions.ApiResult requestTransactionAbort() {
		// Returns the send result or ErrorLibraryFailure; unlike the request-style methods, it
		// leaves mResult untouched.
		ApiDefinitions.ApiResult result = null;
		try {
			EpasAbort epasAbort = EpasAbort.generateAbortRequest();
			result = mEpasClientSender.sendEpasMessage(epasAbort);
		}
		catch (Exception ex) {
			Logger.Error("Exception in Abort: " + ex.getMessage());
			result = ApiDefinitions.ApiResult.ErrorLibraryFailure; // Unknown error
		}
		return result;
	}

}
