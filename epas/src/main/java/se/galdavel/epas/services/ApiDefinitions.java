/*
 * Groups the value types the payment API passes around: result, log-level, error and denial enums,
 * plus mutable holder classes for the terminal connection, environment, amounts, operating
 * parameters and alternative-method transactions. The holders are non-static inner classes, so
 * each instance must be created through an ApiDefinitions instance. Their fields are public and
 * set directly by callers. Only TerminalEnvironment guards a field behind a setter, its language
 * code. The AppParamIds constants are the keys that ApplicationSettings stores its values under.
 */
package se.galdavel.epas.services;

import java.text.DecimalFormat;

import se.galdavel.epas.utils.StringUtils;
import se.galdavel.epas.utils.export.IPEndPoint;

public class ApiDefinitions {
	public enum LogLevel{
		Status,
		Error,
		Debug
	}
	public enum ApiResult{
		OK,
		ErrorInvalidParameter,
		ErrorConnectionFailure,
		ErrorNotConnected,
		ErrorCommunicationsFailure,
		ErrorLibraryFailure,
		ErrorParseFailure,
		ErrorResponseTimeout
	}
	public enum NetworkConnectionOptions{
		None(0),
		UseKeepAlive(1);
		public final int value;
		private NetworkConnectionOptions(int value){
			this.value = value;
		}
	}
	public class TerminalNetworkConnection{
		public IPEndPoint TerminalConnectionDetails;
		public boolean UseKeepAlive = false;
	}
	public class EnableCardReaderOptions{
		public boolean NotifyOnCancel = false;
		/**
		 * Defaults to None until a caller picks Payment or Refund.
		 */
		public ServiceEnableType TransactionType = ServiceEnableType.None;
	}
	public class TerminalEnvironment{
		/**
		 * Every environment starts in Swedish with an empty operator id. TerminalId and
		 * ConfigurationServer stay null until set, so IsComplete cannot pass until both are given.
		 */
		public TerminalEnvironment(){
			languageCode = LangSwedish;
			OperatorId = "";
		}
		/**
		 * Checks only TerminalId and ConfigurationServer. Store, workstation, authorisation server
		 * and secondary ids may all be unset and the environment still counts as complete.
		 */
		public boolean IsComplete(){
			return StringUtils.isNoneEmpty(TerminalId) && ConfigurationServer != null;
		}
		public String TerminalId;
		public String StoreId;
		public String WorkstationId;
		public IPEndPoint ConfigurationServer;
		public IPEndPoint AuthorisationServer;
		public String[] SecondaryTerminalIds;
		public String OperatorId;
		private String languageCode;
		public String GetLanguageCode(){
			return languageCode;
		}
		public void	SetLanguageCode(String value){
			// Accepts any two-character value, not only the Lang constants below. "sv" or "fi"
			// pass, while "swe" or "s" throw IllegalArgumentException and leave the previous code
			// in place.
			if (StringUtils.isNoneEmpty(value) && value.length() == 2){
				languageCode = value;
			} else throw new IllegalArgumentException("Language code must be a two-letter ISO639-1 value");
		}
		/**
		 * Instance constants offered as arguments to SetLanguageCode; LangSwedish is the
		 * constructor's default.
		 */
		public final String LangSwedish = "sv";
		public final String LangEnglish = "en";
		public final String LangPolish = "pl";
		public final String LangNorwegian = "no";
		public final String LangDanish = "da";
		public final String LangFinnish = "fi";
		public final String LangGerman = "de";
	}
	public class PurchaseTransactionAmounts{
		/**
		 * With this constructor, cashback is zero and MerchantCategoryCode stays null.
		 */
		public PurchaseTransactionAmounts(double purchaseAmount) {
			PurchaseAmount = purchaseAmount;
			CashbackAmount = 0;
		}
		public PurchaseTransactionAmounts(double purchaseAmount,double cashbackAmount, Integer mcc) {
			PurchaseAmount = purchaseAmount;
			CashbackAmount = cashbackAmount;
			MerchantCategoryCode = mcc;
		}
		public double PurchaseAmount;
		public double CashbackAmount;
		public Integer MerchantCategoryCode;
		/**
		 * Sum of purchase and cashback, e.g. 100.0 + 20.5 = 120.5.
		 */
		public double TotalAmount(){
			return PurchaseAmount + CashbackAmount;
		}
		/**
		 * Formats the total with two to four decimals, using the default locale's symbols. 120.5
		 * gives "120.50" and 9.87654 gives "9.8765", since DecimalFormat rounds half-even. Because
		 * of the capital T this is a separate method, so string concatenation still uses
		 * Object.toString.
		 */
		public String ToString(){
			DecimalFormat decimalFormat = new DecimalFormat("0.00##");
			return decimalFormat.format(TotalAmount());
		}
	}
	public class OperatingParameters{
		public boolean EnableTip = false;
		/**
		 * Defaults to SEK. WaitForCardRemoval is the only option here that starts true.
		 */
		public CurrencyCodes TransactionCurrency = CurrencyCodes.SEK;
		public boolean WaitForCardRemoval = true;
		public boolean LogXmlMessages = false;
	}
	public enum CurrencyCodes{
		AED(784),
		AFN(971),
		ALL(8),
		AMD(51),
		ARS(32),
		AUD(36),
		AZN(944),
		BAM(977),
		BDT(50),
		BGN(975),
		BHD(48),
		BND(96),
		BOB(68),
		BRL(986),
		BYR(974),
		BZD(84),
		CAD(124),
		CHF(756),
		CLP(152),
		CNY(156),
		COP(170),
		CRC(188),
		CZK(203),
		DKK(208),
		DOP(214),
		DZD(12),
		EEK(233),
		EGP(818),
		ETB(230),
		EUR(978),
		GBP(826),
		GEL(981),
		GTQ(320),
		HKD(344),
		HNL(340),
		HRK(191),
		HUF(348),
		IDR(360),
		ILS(376),
		INR(356),
		IQD(368),
		IRR(364),
		ISK(352),
		JMD(388),
		JOD(400),
		JPY(392),
		KES(404),
		KGS(417),
		KHR(116),
		KRW(410),
		KWD(414),
		KZT(398),
		LAK(418),
		LBP(422),
		LKR(144),
		LTL(440),
		LVL(428),
		LYD(434),
		MAD(504),
		MKD(807),
		MNT(496),
		MOP(446),
		MVR(462),
		MXN(484),
		MYR(458),
		NIO(558),
		NOK(578),
		NPR(524),
		NZD(554),
		OMR(512),
		PAB(590),
		PEN(604),
		PHP(608),
		PKR(586),
		PLN(985),
		PYG(600),
		QAR(634),
		RON(946),
		RSD(941),
		RUB(643),
		RWF(646),
		SAR(682),
		SEK(752),
		SGD(702),
		SYP(760),
		THB(764),
		TJS(972),
		TND(788),
		TRY(949),
		TTD(780),
		TWD(901),
		UAH(980),
		USD(840),
		UYU(858),
		UZS(860),
		VEF(937),
		VND(704),
		XOF(952),
		YER(886),
		ZAR(710),
		ZWL(932);
		/**
		 * Numeric code paired with each alphabetic currency constant, read as e.g. SEK.value.
		 */
		public final int value;
		private CurrencyCodes(int value){
			this.value = value;
		}
	}
	public enum ErrorConditions{
		None,
		Aborted,
		Busy,
		Cancel,
		DeviceOut,
		InProgress,
		LoggedOut,
		MessageFormat,
		NotAllowed,
		NotFound,
		PaymentRestriction,
		Refusal,
		UnavailableDevice,
		UnavailableService,
		InvalidCard,
		UnreachableHost,
		WrongPIN
	}
	public enum DenialReasons{
		None,
		LocallyDenied,
		TechnicalError,
		ContactYourIssuer,
		StoreAndForwardFull,
		OnlineOnly,
		ForcedParameterLoading,
		CardBlocked,
		ApplicationBlocked,
		AttemptWithSignature,
		CancelledByECR,
		CancelledByCardholder,
		DeclinedByHost,
		ExpiredCard,
		HostLoginFailed,
		CardIsNotValidHere,
		PinTriesExceeded,
		UnableToVerifyPin,
		MobilePassCodeRequired,
		CommunicationError,
		NoAnswerFromHost
	}
	public enum AdminOperation{
		HostLogin,
		UpdateParameters,
		PrintConfiguration,
		ModeSwitch
	}
	public enum AltMethod{
		Undefined(0),
		Swish(1);
		public final int value;
		private AltMethod(int value){
			this.value = value;
		}
	}
	public abstract class AltMethodTransaction{
		/**
		 * Set once by the subclass constructor and fixed afterwards, e.g. Swish for
		 * SwishTransaction.
		 */
		private final AltMethod Method;
		public String Reference;
		public double TransactionAmount;
		public AltMethodTransaction(AltMethod method) {
			Method = method;
		}
	}
	public class SwishTransaction extends AltMethodTransaction{
		private String CustomerPhone;
		/**
		 * Fills the inherited amount and reference fields and keeps the phone number in a private
		 * field.
		 */
		public SwishTransaction(double amount, String transactionReference, String phoneNumber) {
			super(AltMethod.Swish);
			TransactionAmount = amount;
			Reference = transactionReference;
			CustomerPhone = phoneNumber;
		}
	}
	/**
	 * Keys for ApplicationSettings parameter values; the type of each value is not fixed here.
	 */
	public enum AppParamIds{
		TIMER_INTERVAL_FOR_TERMINAL_KEEPALIVE_TIMER,
		DUE_TIME_FOR_TERMINAL_KEEPALIVE_TIMER,
		MAX_ACCEPTABLE_MESSAGE_LENGTH,
		MAX_TERMINAL_CONNECTION_CHECK_RETRY_COUNT,
	}
	public class CardAcceptedEventArgs{
		public String maskedCardNumber;
		public byte[] cardNumberAlias;
	}
	public enum ServiceEnableType{
		None,
		Payment,
		Refund
	}
}
