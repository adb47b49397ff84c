/*
 * Answers terminal loyalty requests by asking the client app whether a presented loyalty card is
 * accepted. handleLoyaltyRequest acts only on non-null REQUEST messages that are EpasLoyalty
 * instances and carry a non-empty LoyaltyID. It builds the loyalty response from the original
 * request and sends it. It sends an abort request instead when the app gives no answer or throws,
 * or when the response send does not return OK.
 */
package se.galdavel.epas.connections.classes;

import se.galdavel.epas.connections.interfaces.IEpasClientMiscCallback;
import se.galdavel.epas.connections.interfaces.IEpasClientSender;
import se.galdavel.epas.messages.EpasLoyalty;
import se.galdavel.epas.responses.EpasAbort;
import se.galdavel.epas.services.ApiDefinitions;
import se.galdavel.epas.utils.EpasDefinitions;
import se.galdavel.epas.utils.EpasMessage;
import se.galdavel.epas.utils.Logger;
import se.galdavel.epas.utils.StringUtils;
import se.galdavel.epas.utils.export.Pair;

/**
 * ePAS Client Misc handler helper
 */

class EpasClientMisc implements IEpasClientMiscCallback {

	private EpasClientHandler mAppScheduler = null;
	private IEpasClientSender mEpasClientSender = null;

	public EpasClientMisc(EpasClientHandler epasClientHandlers, IEpasClientSender epasClientSender) {
		mAppScheduler = epasClientHandlers;
		mEpasClientSender = epasClientSender;
	}

	/// Callback for loyalty request
	@Override
	public void handleLoyaltyRequest(EpasMessage msg) {
		if (msg != null && msg.mMsgType == EpasDefinitions.MessageType.REQUEST && msg instanceof EpasLoyalty) {
			EpasLoyalty epasLoyalty = (EpasLoyalty) msg;

			String cardNumber = msg.elementValue("LoyaltyID");
			// When LoyaltyID is empty, nothing is sent at all: neither a response nor an abort.
			if (StringUtils.isNoneEmpty(cardNumber)) {
			    boolean responseOk = false;
				boolean loyaltyCardAccepted = false;

				// Ask client app if this loyalty card is accepted
				try {
					// The key says whether the app answered and the value whether the card is
					// accepted; (true, false) still sends a response, declining the card.
					Pair<Boolean, Boolean> booleanBooleanPair = mAppScheduler.getApp().LoyaltyCardPresented(cardNumber);
					if (booleanBooleanPair != null) {
						responseOk = booleanBooleanPair.getKey();
						loyaltyCardAccepted = booleanBooleanPair.getValue();
					}
				}
				catch (Exception ex) {
					Logger.Error("Exception in HandleLoyaltyRequest: " + ex.getMessage());
					responseOk = false;
				}

				if (responseOk) {
					EpasLoyalty el = epasLoyalty.generateLoyaltyResponse(loyaltyCardAccepted);
					ApiDefinitions.ApiResult result = mEpasClientSender.sendEpasMessageAndWait(el, 0);
					// A send result other than OK is treated like a failed answer, so the block
					// below aborts the transaction.
					responseOk = (result == ApiDefinitions.ApiResult.OK);
				}

				if (!responseOk) {
					Logger.Status("Transaction aborted due to loyalty card handler response");
					EpasAbort epasAbort = EpasAbort.generateAbortRequest();
					mEpasClientSender.sendEpasMessageAndWait(epasAbort, 0);
				}
			}
		}
	}

}
