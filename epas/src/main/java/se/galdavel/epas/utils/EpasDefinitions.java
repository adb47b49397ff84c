/*
 * Shared constants for building and reading messages. The message class, category and type enums
 * each carry an exact string form, which toString returns, so concatenation writes e.g.
 * "EnableService" rather than ENABLESERVICE. DisplayId maps numeric display identifiers to named
 * cases through a lookup table built once when the enum loads.
 */
package se.galdavel.epas.utils;

import java.util.HashMap;
import java.util.Map;

public class EpasDefinitions {
	/**
	 * Platform line separator: "\n" on Unix-like systems and "\r\n" on Windows.
	 */
	public static final String NEW_LINE = System.getProperty("line.separator");
	public enum MessageClass {
		SERVICE("Service"),
		DEVICE("Device"),
		EVENT("Event");
		public final String value;
		private MessageClass(String value){
			this.value = value;
		}
		public String toString(){
			return value;
		}
	}
	public enum MessageCategory {
		ABORT("Abort"),
		ADMIN("Admin"),
		ENABLESERVICE("EnableService"),
		EVENT("Event"),
		LOGIN("Login"),
		LOGOUT("Logout"),
		LOYALTY("Loyalty"),
		PAYMENT("Payment"),
		REVERSAL("Reversal"),
		DISPLAY("Display"),
		PRINT("Print"),
		INPUT("Input"),
		GETLASTTRANSACTION("GetLastTransaction"),
		PPL_DOWNLOAD("PPLDownload"),
		SPDH_AUTH("SPDHAuth");
		public final String value;
		private MessageCategory(String category){
			this.value = category;
		}
		public String toString(){
			return value;
		}
	}

	public enum MessageType {
		REQUEST("Request"),
		RESPONSE("Response"),
		NOTIFICATION("Notification"),
		PUBLISH("Publish"),
		ACKNOWLEDGE("Acknowledge");
		public final String value;
		private MessageType(String value){
			this.value = value;
		}
		public String toString(){
			return value;
		}
	}
	public enum DisplayId {
		DCC_ON_ORIGINAL_PURCHASE(134),
		PAYMENT_CODE_REQUIRED(642),
		VAT_AMOUNT_REQUIRED(6410),
		VAT_AMOUNT_TOO_HIGH(645),
		SIGNATURE_REQUIRED(662),
		VOICE_REFERRAL_REQUIRED(664),
		VOICE_REFERRAL_CODE_WRONG(6619),
		PARAMETER_DOWNLOAD_NEEDED(676);
		public final int value;
		private DisplayId(int value){
			this.value = value;
		}
		/**
		 * Filled by the static block below once all constants exist. Every value is distinct, so
		 * no entry overwrites another.
		 */
		private static final Map<Integer, DisplayId> lookup = new HashMap<Integer, EpasDefinitions.DisplayId>();

		static {
			for (DisplayId s : DisplayId.values()) {
				lookup.put(s.value, s);
			}
		}

		/**
		 * Returns null for an unknown id: 642 gives PAYMENT_CODE_REQUIRED, but 643 gives null.
		 * Callers must check the result before switching on it.
		 */
		public static DisplayId getEnumByConstantValue(int constantValue) {
			return lookup.get(constantValue);
		}
	}
}
