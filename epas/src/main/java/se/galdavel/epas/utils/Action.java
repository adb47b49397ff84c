/*
 * Packages one deferred callback. The constructor records an ActionType and its arguments, and
 * invoke later routes them to the host IClientApp or to a display or misc callback. Each type
 * reads a fixed number of arguments by position and casts them, so whoever creates the Action must
 * pass them in the order and types the matching case expects.
 */
package se.galdavel.epas.utils;

import java.util.Arrays;
import java.util.List;

import se.galdavel.epas.connections.classes.ReceiptData;
import se.galdavel.epas.connections.interfaces.IEpasClientDisplayCallback;
import se.galdavel.epas.connections.interfaces.IEpasClientMiscCallback;
import se.galdavel.epas.services.ApiDefinitions;
import se.galdavel.epas.services.IClientApp;
import se.galdavel.epas.utils.Utils.ActionType;

public class Action {
	private ActionType mActionType;
	private List<Object> mParameters = null;
	private IClientApp mApp;
	private IEpasClientDisplayCallback mEpasClientDisplayCallback;
	private IEpasClientMiscCallback mEpasClientMiscCallback;

	public Action(ActionType actionType,
			IClientApp app,
			IEpasClientDisplayCallback epasClientDisplayCallback,
			IEpasClientMiscCallback epasClientMiscCallback,
			Object ...objects){
		mActionType = actionType;
		// Fixed-size list view over the varargs array. A call with no extra arguments gives an
		// empty list, and any case that then reads index 0 throws IndexOutOfBoundsException.
		mParameters = Arrays.asList(objects);
		mApp = app;
		mEpasClientDisplayCallback = epasClientDisplayCallback;
		mEpasClientMiscCallback = epasClientMiscCallback;
	}

	public void invoke(){
		// All three receivers must be non-null, even for types that use only mApp; otherwise
		// invoke silently does nothing.
		if(mApp != null
				&& mEpasClientDisplayCallback != null
				&& mEpasClientMiscCallback != null){
			switch (mActionType) {
			case RAW_MESSAGE_HANDLER:
				mApp.EpasMessageReceiver((String) mParameters.get(0));
				break;
			case BUSY_STATUS:
				mApp.BusyStatusNotification((Boolean)mParameters.get(0));
				break;
			case LINK_STATUS:
				mApp.LinkStatusNotification((Boolean)mParameters.get(0));
				break;
			case CARD_ACCEPTED:
				mApp.CardAcceptedNotification((ApiDefinitions.CardAcceptedEventArgs) mParameters.get(0));
				break;
			case CARD_STATUS:
				mApp.CardActionNotification((Boolean) mParameters.get(0));
				break;
			case PRINT_RECEIPT:
				mApp.PrintReceipt((ReceiptData) mParameters.get(0));
				break;
			case PRINT_REPORT:
				mApp.PrintReport((String) mParameters.get(0));
				break;
			case CHECK_DCC_ORIGINAL_PURCHASE:
				mEpasClientDisplayCallback.checkDccOriginalPurchase((String) mParameters.get(0));
				break;
			case DISPLAY:
				mApp.Display((String) mParameters.get(0));
				break;
			case CHECK_SIGNATURE:
				mEpasClientDisplayCallback.checkSignature((String) mParameters.get(0));
				break;
			case DO_VOICE_REFERRAL:
				// Takes two arguments in order: ("Call issuer", 5) calls doVoiceReferral("Call
				// issuer", 5). An Integer in slot 0 would throw ClassCastException.
				mEpasClientDisplayCallback.doVoiceReferral((String) mParameters.get(0),(Integer) mParameters.get(1));
				break;
			case GET_PAYMENT_CODE:
				mEpasClientDisplayCallback.getPaymentCode((String) mParameters.get(0));
				break;
			case GET_VAT_AMOUNT:
				mEpasClientDisplayCallback.getVatAmount((String) mParameters.get(0), (Integer) mParameters.get(1));
				break;
			case CHECK_PARAMETER_DOWNLOAD:
				mEpasClientDisplayCallback.checkParameterDownload((String) mParameters.get(0));
				break;
			case HANDLE_LOYALTY_REQUEST:
				mEpasClientMiscCallback.handleLoyaltyRequest((EpasMessage) mParameters.get(0));
				break;
			// Types without a case here are ignored.
			default:
				break;
			}
		}
		
	}

}
