/*
 * Callback contract a host application implements to show text, print receipts and reports, log,
 * receive raw messages and status notifications, and answer terminal prompts. Action.invoke calls
 * the display, print, raw-message and notification methods.
 */
package se.galdavel.epas.services;

import se.galdavel.epas.connections.classes.ReceiptData;
import se.galdavel.epas.services.ApiDefinitions.CardAcceptedEventArgs;
import se.galdavel.epas.services.ApiDefinitions.LogLevel;
import se.galdavel.epas.utils.export.Pair;

public interface IClientApp {
	void Display(String message);
	void PrintReceipt(ReceiptData receipt);
	void PrintReport(String report);
	/**
	 * Each prompt method gets the prompt text and returns two values as a Pair, with the second
	 * typed per prompt: a Boolean, a String code or a Double VAT amount.
	 */
	Pair<Boolean, Boolean> VerifySignature(String message);
	Pair<Boolean, String> HandleVoiceReferral(String message);
	Pair<Boolean, String> PaymentCodeRequired(String message);
	Pair<Boolean, Double> VatAmountRequired(String message);
	Pair<Boolean, Boolean> LoyaltyCardPresented(String message);
	Pair<Boolean, Boolean> CheckDccOnOriginalTransaction(String message);
	boolean ParameterDownloadAvailable(String message);
	void Log(LogLevel level, String message);
	void CardActionNotification(boolean status);
	void CardAcceptedNotification(CardAcceptedEventArgs args);
	void BusyStatusNotification(boolean isBusy);
	void LinkStatusNotification(boolean isTerminalLinkedNotification);
	void EpasMessageReceiver(String message);
	/**
	 * Action.invoke does not consult these flags.
	 */
	boolean IsRawMessageHandlerEnabled();
	boolean IsCardAcceptedNotificationEnabled();
	boolean IsCardActionNotificationEnabled();
	boolean IsBusyStatusNotificationEnabled();
}
