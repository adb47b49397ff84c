/*
 * Maps ePAS EventNotification messages either to log output or to queued app actions. The
 * EventToNotify value selects a branch. EventLog, Initialised and Reject events only write status
 * text. Card and maintenance events choose an action type and fill a parameter list, but only when
 * the app reports that the matching notification kind is enabled. A single wrapAction at the end
 * queues the action. Unrecognised types, or notifications the app has disabled, leave actionType
 * at NON, so nothing is queued.
 */
package se.galdavel.epas.connections.classes;

import java.util.ArrayList;
import java.util.List;

import se.galdavel.epas.services.ApiDefinitions;
import se.galdavel.epas.utils.EpasMessage;
import se.galdavel.epas.utils.Logger;
import se.galdavel.epas.utils.StringUtils;
import se.galdavel.epas.utils.Utils;
import se.galdavel.epas.utils.export.BufferTools;

/**
 * ePAS Client events handler helper
 */
 
class EpasClientEvents {

	private EpasClientHandler mAppScheduler = null;

	public EpasClientEvents(EpasClientHandler epasClientHandlers) {
		mAppScheduler = epasClientHandlers;
	}

	/// Handle EventNotification
	 public void handleEpasEventMsg(EpasMessage epasMessage) {
		String eventType = epasMessage.elementValue("EventNotification.EventToNotify");

		Utils.ActionType actionType = Utils.ActionType.NON;
		List<Object> parameters = new ArrayList<>();
		if (eventType.equals("EventLog")) {
			String eventDetails = epasMessage.elementValue("EventDetails");
			if (StringUtils.isNoneEmpty(eventDetails)) {
				Logger.Status(eventDetails); // Report the terminal's event log entry
			}
		}
		else if (eventType.equals("CardAccepted")) {
			// CardAccepted is acted on only when the message keeps its source XML; the masked card
			// number comes from EventDetails and the alias from the CNA element.
			if (epasMessage.mSourceXml != null) {
                String cardNumber = epasMessage.elementValue("EventDetails");
				String cardNumberAlias = epasMessage.elementValue("CNA");
				if (StringUtils.isNoneEmpty(cardNumber) && mAppScheduler.getApp().IsCardAcceptedNotificationEnabled()) { // Only callback if enabled
					actionType = Utils.ActionType.CARD_ACCEPTED;
					byte[] cardNumberAliasByteArray = null;
					// The alias is hex-decoded into bytes; when CNA is empty the event is still
					// raised, with a null alias.
					if (StringUtils.isNoneEmpty(cardNumberAlias))
						cardNumberAliasByteArray = BufferTools.hexStringToByteArray(cardNumberAlias);

					ApiDefinitions apiDefinitions = new ApiDefinitions();
					// CardAcceptedEventArgs is an inner class, so an ApiDefinitions instance is
					// needed to create it.
					ApiDefinitions.CardAcceptedEventArgs arg = apiDefinitions.new CardAcceptedEventArgs();
					arg.cardNumberAlias = cardNumberAliasByteArray;
					arg.maskedCardNumber = cardNumber;
					parameters.add(arg);
				}
			}
		}
		else if (eventType.equals("CardInserted")) {
			if (mAppScheduler.getApp().IsCardActionNotificationEnabled()) {
				actionType = Utils.ActionType.CARD_STATUS;
				// CARD_STATUS carries true for an inserted card here and false for a removed card
				// below.
				parameters.add(true);
			}
		}
		else if (eventType.equals("CardRemoved")) {
			if (mAppScheduler.getApp().IsCardActionNotificationEnabled()) {
				actionType = Utils.ActionType.CARD_STATUS;
				parameters.add(false);
			}
		}
		else if (eventType.equals("BeginMaintenance")) {
			if (mAppScheduler.getApp().IsBusyStatusNotificationEnabled()) {
				actionType = Utils.ActionType.BUSY_STATUS;
				// BUSY_STATUS carries true when maintenance begins and false when it ends.
				parameters.add(true);
			}
		}
		else if (eventType.equals("EndMaintenance")) {
			if (mAppScheduler.getApp().IsBusyStatusNotificationEnabled()) {
				actionType = Utils.ActionType.BUSY_STATUS;
				parameters.add(false);
			}
		}
		else if (eventType.equals("Initialised")) {
			// Currently only handle the initialised event at terminal restart
			if (epasMessage.elementIs("EventDetails", "Startup")) {
				Logger.Status("Terminal has restarted");
			}
		}
		else if (eventType.equals("Reject"))
		{
			Logger.Status(epasMessage.elementValue("EventDetails")); // Report result of Reject events
		}

		// The Object[] from toArray fills the varargs directly, so the handler receives the
		// parameters as built above.
		if (actionType != Utils.ActionType.NON)
			mAppScheduler.wrapAction(actionType, parameters.toArray());
	}

}
