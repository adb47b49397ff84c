/*
 * Supplies the fixed receipt texts in seven languages and picks which language each text is
 * printed in. A table built once per instance maps each StringId to a row of translations, and
 * getString picks the column for a language. The one shared instance from getInstance holds a
 * merchant language and a cardholder language, and merchTxt and custTxt route through
 * getLanguageString to read the right one. A second table of language metadata can be searched by
 * two-letter code or read by enum constant.
 */
package se.galdavel.epas.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds two separate tables: the text map, whose rows are read by Languages.value, and
 * mLanguageData, which is read by Languages.ordinal(). Adding a language means touching both
 * tables and the enum.
 */
public class StringLibrary {

    /**
     * Map keys are taken from ordinal() when the table is built, so reordering these constants is
     * harmless. A constant with no matching put makes getString return an empty string.
     */
    public enum StringId {
        /**
         * Its ordinal, 0, is the key of the first map row, which getString finds through
         * containsKey.
         */
        receipt_CARDHOLDERCOPY,
        receipt_MERCHANTCOPY,
        receipt_approved_online,
        receipt_approved_offline,
        receipt_declined_online,
        receipt_declined_offline,
        receipt_purchase,
        /**
         * Its row prints "WITHDRAWAL" in English, not the constant's own wording.
         */
        receipt_cashadvance,


        receipt_payment_code,
        receipt_pin_used,
        receipt_VerifiedByDevice,



        receipt_reversal,
        /**
         * Its row prints "REFUND" in English.
         */
        receipt_return,
        receipt_comms_failure,
        receipt_not_allowed,
        receipt_application_blocked,
        receipt_card_blocked,
        receipt_contact_provider,
        receipt_force_parameter,
        receipt_locally_denied,
        receipt_denied,
        receipt_online_only,
        receipt_store_full,
        /**
         * Ordinal 23. In the worked lookup under getString, ordinals are counted from the top of
         * this enum, blank lines ignored.
         */
        receipt_technical_error,
        receipt_card_expired,
        receipt_pin_tries_exceeded,
        receipt_unable_to_verify_pin,
        receipt_debit_bank,
        receipt_credit_bank,
        receipt_ref_no,
        /**
         * Shares its English, Polish, Danish, Finnish and German text with receipt_cancelled. Only
         * the Swedish and Norwegian columns differ, so picking between the two changes the print
         * only in those languages.
         */
        receipt_AID,
        receipt_TVR,
        receipt_TSI,
        receipt_debit_authorisation,
        receipt_credit_authorisation,
        receipt_sign,
        receipt_cashier_signature,
        receipt_cashier_name,
        receipt_vat,
        receipt_acquirer_fee,
        receipt_cash_back,

        /**
         * Its row holds adjustment wording in every column, not a gratuity term.
         */
        receipt_gratuity_amount, //ADJUSTMENT

        receipt_total,
        receipt_organisation,
        receipt_acquirer,
        receipt_terminal,
        receipt_cashier_no,
        receipt_customer_care,
        receipt_login_fail,
        receipt_transaction_abort,
        receipt_cancelled,
        /**
         * Last constant, ordinal 51, so the map holds 52 keys, 0 to 51, when every constant has
         * its put.
         */
        receipt_contactless,
    }

    /**
     * value is the column index into every row of the string table. The declaration order
     * (ordinal) must follow mLanguageData, because getLanguageData indexes that array by ordinal.
     * Here the two happen to be equal.
     */
    public enum Languages
    {
        /**
         * Column 0, which both language fields use until they are changed.
         */
        en_GB(0),
        pl_PL(1),
        sv_SE(2), //swedish
        /**
         * Column 3 in the text table and the fourth entry in mLanguageData.
         */
        nn_NO(3), //norwegian
        da_DK(4), //danish
        fi_FI(5), //finnish
        /**
         * The highest value, 6, so a row needs seven entries for this language to return text.
         */
        de_DE(6); //german

        /**
         * Read by getString as the array index. It is not used to index mLanguageData.
         */
        public final int value;

        /**
         * Each constant passes its own column number, so value can be set apart from declaration
         * order if the column layout ever needs it.
         */
        private Languages(int value) {
            this.value = value;
        }
    }

    // Keyed by StringId ordinal; each array is indexed by Languages.value
    private Map<Integer, String[]> mStringLibrary = new HashMap<Integer, String[]>() {{
        // Each row holds seven entries in Languages.value order. For example, sv_SE has value 2,
        // so it picks the third entry, "KUNDENS KOPIA". A new language needs an extra entry in
        // every row, or lookups for it return an empty string.
        put(StringId.receipt_CARDHOLDERCOPY.ordinal(),    new String[] { "CARDHOLDER COPY"          ,"KOPIA DLA POSIADACZA KARTY"     ,"KUNDENS KOPIA"                  ,"KORTINNEHAVERS KOPI"            ,"KORTHOLDERS KOPI"               ,"ASIAKKAAN KAPPALE"              ,"KOPIE KARTENHALTER" } );
        put(StringId.receipt_MERCHANTCOPY.ordinal(),      new String[] { "MERCHANT COPY"            ,"KOPIA DLA HANDLOWCA"            ,"BUTIKENS KOPIA"                 ,"BUTIKKENS KOPI"                 ,"BUTIKKENS KOPI"                 ,"LIIKKEEN KAPPALE"               ,"KOPIE HÄNDLER" } );
        put(StringId.receipt_approved_online.ordinal(),   new String[] { "APPROVED ONLINE"          ,"ZATWIERDZOY ONLINE"             ,"GODKÄNT ONLINE"                 ,"GODKJENT"                       ,"GODKENDT ONLINE"                ,"HYVÄKSYTTY ONLINE"              ,"ONLINE GENEHMIGT" } );
        put(StringId.receipt_approved_offline.ordinal(),  new String[] { "APPROVED OFFLINE"         ,"ZATWIERDZOY OFFLINE"            ,"GODKÄNT OFFLINE"                ,"GODKJENT"                       ,"GODKENDT OFFLINE"               ,"HYVÄKSYTTY OFFLINE"             ,"OFFLINE GENEHMIGT" } );
        put(StringId.receipt_declined_online.ordinal(),   new String[] { "DECLINED ONLINE"          ,"ODMOWA ONLINE"                  ,"NEKAT ONLINE"                   ,"AVVIST ONLINE"                  ,"NÆGTET ONLINE"                  ,"SULJETTU ONLINE"                ,"VERWEIGERT ONLINE" } );
        put(StringId.receipt_declined_offline.ordinal(),  new String[] { "DECLINED OFFLINE"         ,"ODMOWA"                         ,"NEKAT OFFLINE"                  ,"AVVIST OFFLINE"                 ,"NÆGTET OFFLINE"                 ,"SULJETTU OFFLINE"               ,"VERWEIGERT OFFLINE" } );
        put(StringId.receipt_purchase.ordinal(),          new String[] { "PURCHASE"                 ,"ZAKUP"                          ,"KÖP"                            ,"KJØP"                           ,"KØB"                            ,"OSTO"                           ,"KAUF" } );
        put(StringId.receipt_cashadvance.ordinal(),       new String[] { "WITHDRAWAL"               ,"WYCOFANIE"                      ,"UTTAG"                          ,"UTTAK"                          ,"TILBAGETRÆKNING"                ,"IRTISANOMINEN"                  ,"RÜCKZUG" } );
        put(StringId.receipt_payment_code.ordinal(),      new String[] { "PaymentCode"              ,"KodPlatnosci"                   ,"BetalKod"                       ,"Betalingskode"                  ,"Betalingskode"                  ,"MaksuKoodi"                     ,"Zahlungscode" } );
        put(StringId.receipt_pin_used.ordinal(),          new String[] { "PIN Used"                 ,"Uzyty kod PIN"                  ,"Personlig kod"                  ,"PIN brukt"                      ,"PIN-kode anvendt"               ,"Käytetty tunnus"                ,"PIN verwendet" } );
        // Several columns keep the English wording, so those languages print English for this
        // line.
        put(StringId.receipt_VerifiedByDevice.ordinal(),  new String[] { "Verified by Device"       ,"Verified by Device"             ,"Verifierad av enhet"            ,"Verifisert av enhet"            ,"Verified by Device"             ,"Verified by Device"             ,"Verified by Device"} );

        put(StringId.receipt_reversal.ordinal(),          new String[] { "REVERSAL"                 ,"STORNO"                         ,"MAKULERAT"                      ,"OMGJØRING"                      ,"TILBAGEFØRSEL"                  ,"MITÄTÖINTI"                     ,"UMKEHRUNG" } );
        put(StringId.receipt_return.ordinal(),            new String[] { "REFUND"                   ,"ZWROT"                          ,"RETUR"                          ,"TILBAKEBETALING"                ,"TILBAGEBETALING"                ,"PALUU"                          ,"RÜCKERSTATTUNG" } );
        put(StringId.receipt_comms_failure.ordinal(),     new String[] { "COMMS FAILURE"            ,"BLAD ZLACZY"                    ,"KOMMUNIKATIONSFEL"              ,"KOMMUNIKASJONSFEIL"             ,"KOMMUNIKATIONSFEJL"             ,"TIEDONSIIRTOVIRHE"              ,"KOMMUNIKATIONSFEHLER" } );
        put(StringId.receipt_not_allowed.ordinal(),       new String[] { "NOT ALLOWED"              ,"NIEDOZWOLONY"                   ,"MEDGES EJ"                      ,"IKKE TILLATT"                   ,"IKKE TILLADT"                   ,"EI SALLITTU"                    ,"NICHT GESTATTET" } );
        put(StringId.receipt_application_blocked.ordinal(),new String[] {"APPLICATION BLOCKED"      ,"APLIKACJA ZABLOKOWANA"          ,"APPLIKATION SPÄRRAD"            ,"APPLIKASJON SPERRET"            ,"APPLIKATION BLOKERET"           ,"SOVELLUS ESTETTY"               ,"ANWENDUNG BLOCKIERT" } );
        put(StringId.receipt_card_blocked.ordinal(),      new String[] { "CARD BLOCKED"             ,"KARTA ZABLOKOWANA"              ,"KORT SPÄRRAD"                   ,"KORT SPERRET"                   ,"KORT BLOKERET"                  ,"KORTTI ESTETTY"                 ,"KARTE BLOCKIERT" } );
        put(StringId.receipt_contact_provider.ordinal(),  new String[] { "CONTACT PROVIDER"         ,"SKONTAKTUJ SIE Z DOSTAWCA"      ,"KONTAKTA DIN KORTUTGIVARE"      ,"KONTAKT LEVERANDØR"             ,"KONTAKT UDBYDER"                ,"OTA YHTEYTTÄ MYÖNTÄJÄÄN"        ,"ANBIETER KONTAKTIEREN" } );
        put(StringId.receipt_force_parameter.ordinal(),   new String[] { "FORCE PARAMETER LOAD"     ,"WYMUS LADOWANIE PARAMETRÓW"     ,"TVINGAD PARAMETERLADDNING"      ,"TVUNGET PARAMETERLASTING"       ,"GENNEMTVING PARAMETERINDLÆSNING","PAKOTETTU PARAMETRIEN LATAUS"   ,"LADEN DER PARAMETER FORCIEREN" } );
        put(StringId.receipt_locally_denied.ordinal(),    new String[] { "LOCALLY DENIED"           ,"ODMOWA LOKALNA"                 ,"LOKALT NEKAT"                   ,"AVVIST LOKALT"                  ,"NÆGTET LOKALT"                  ,"PAIKALLISESTI SULJETTU"         ,"LOKAL VERWEIGERT" } );
        put(StringId.receipt_denied.ordinal(),            new String[] { "DENIED"                   ,"ODMOWA"                         ,"NEKAT"                          ,"AVVIST"                         ,"NÆGTET"                         ,"SULJETTU"                       ,"VERWEIGERT" } );
        put(StringId.receipt_online_only.ordinal(),       new String[] { "ONLINE ONLY"              ,"TYLKO ONLINE"                   ,"ENDAST ONLINE"                  ,"KUN ONLINE"                     ,"KUN ONLINE"                     ,"VAIN ONLINE"                    ,"NUR ONLINE" } );
        // The columns mix abbreviated and spelled-out forms, so printed width varies by language.
        put(StringId.receipt_store_full.ordinal(),        new String[] { "S+F FULL"                 ,"P+P PELNY"                      ,"S+F FULL"                       ,"LAGRE OG VIDERESEND FULL"       ,"GEMTE TRANSAKTIONER FULD"       ,"S+F TÄYNNÄ"                     ,"S+F VOLL" } );
        put(StringId.receipt_technical_error.ordinal(),   new String[] { "TECHNICAL ERROR"          ,"BLAD TECHNICZNY"                ,"TEKNISKT FEL"                   ,"TEKNISK FEIL"                   ,"TEKNISK FEJL"                   ,"TEKNINEN VIRHE"                 ,"TECHNISCHER FEHLER" } );
        put(StringId.receipt_card_expired.ordinal(),      new String[] { "CARD EXPIRED"             ,"KARTA STRACILA WAZNOSC"         ,"KORT UTGÅNGET"                  ,"KORT UTLØPT"                    ,"KORT UDLØBET"                   ,"KORTTI VANHENTUNUT"             ,"KARTE ABGELAUFEN" } );
        put(StringId.receipt_pin_tries_exceeded.ordinal(),new String[] { "PIN ATTEMPTS EXCEEDED"    ,"PRZEKRÓJ PRÓBY PIN"             ,"INGA FLER KODFÖRSÖK"            ,"INGEN FLERE KODEFORSØK"         ,"INGEN FLERE KODE PRØV"          ,"PIN-YHTEYDET YLITTÄVÄT"          ,"PIN-VERSUCHE ÜBERSCHREITEN" } );
        put(StringId.receipt_unable_to_verify_pin.ordinal(),new String[] { "UNABLE TO VERIFY PIN"    ,"NIE MOZNA ZWERYFIK. KODU PIN"   ,"KAN INTE VERIFIERA PIN"        ,"KAN IKKE VERIFISERE PIN"        ,"KUNNE IKKE VERIFICERE PIN-KODE" ,"TUNNUKSEN VARMISTUS  EI ONNISTU" ,"KANN PIN NICHT VERIFIZIEREN" } );
        put(StringId.receipt_debit_bank.ordinal(),        new String[] { "Debit bank account"       ,"Debetowy rachunek bankowy"      ,"Belastat bankkonto"             ,"Belastet bankkonto"             ,"Bankkonto for betalingskort"    ,"Veloitettu pankkitili"          ,"Bankkonto belasten" } );
        put(StringId.receipt_credit_bank.ordinal(),       new String[] { "Credit bank account"      ,"Kredytowy rachunek bankowy"     ,"Krediterat bankkonto"           ,"Kreditert bankkonto"            ,"Bankkonto for kreditkort"       ,"Hyvitetty pankkitili"           ,"Bankkonto gutschreiben" } );
        put(StringId.receipt_ref_no.ordinal(),            new String[] { "Ref. nr"                  ,"Nr ozn."                        ,"Ref. nr"                        ,"Ref.nr"                         ,"Ref.-nr"                        ,"Viitenro"                       ,"Ref.-Nr."} );
        // This row and the next two repeat one code in all seven columns, so language choice never
        // changes them.
        put(StringId.receipt_AID.ordinal(),               new String[] { "AID"                      ,"AID"                            ,"AID"                            ,"AID"                            ,"AID"                            ,"AID"                            ,"AID" } );
        put(StringId.receipt_TVR.ordinal(),               new String[] { "TVR"                      ,"TVR"                            ,"TVR"                            ,"TVR"                            ,"TVR"                            ,"TVR"                            ,"TVR" } );
        put(StringId.receipt_TSI.ordinal(),               new String[] { "TSI"                      ,"TSI"                            ,"TSI"                            ,"TSI"                            ,"TSI"                            ,"TSI"                            ,"TSI" } );
        // These texts run far longer than the other rows. Anything laying them out on a receipt
        // must cope with that length in every language.
        put(StringId.receipt_debit_authorisation.ordinal(),      new String[] { "AUTHORISATION FOR DEBITING ABOVE ACCOUNT"  ,"AUTOR. DLA DEBETU POW. SALDA" ,"GODKÄNNES FÖR DEBITERING AV MITT KONTO ENLIGT OVAN" ,"AUTORISASJON FOR DEBITERING AV KONTO OVER"        ,"GODKENDELSE FOR DEBITERING AF OVENSTÅENDE KONTO"      ,"HYVÄKSYN, ETTÄ YLLÄ MAINITTU SUMMA VELOITETAAN TILILTÄNI"  ,"GENEHMIGUNG ZUR ABBUCHUNG VOM OBIGEN KONTO"} );
        put(StringId.receipt_credit_authorisation.ordinal(),     new String[] { "AUTHORISATION FOR CREDITING ABOVE ACCOUNT" ,"AUTOR. DLA KREDYTU POW. SALDA" ,"GODKÄNNES FÖR KREDITERING AV KONTO"             ,"AUTORISASJON FOR KREDITERING AV KONTO OVER"        ,"GODKENDELSE FOR KREDITERING AF OVENSTÅENDE KONTO"      ,"HYVÄKSYN, ETTÄ YLLÄ MAINITUN HYVITETÄÄN TILILLENI"  ,"GENEHMIGUNG ZUR BUCHUNG AUF DAS OBIGE KONTO"} );
        put(StringId.receipt_sign.ordinal(),              new String[] { "Sign"                     ,"Podpisz"                        ,"Signera"                        ,"Signer"                         ,"Signer"                         ,"Allekirjoita"                   ,"Unterschreiben" } );
        put(StringId.receipt_cashier_signature.ordinal(), new String[] { "Cashiers Signature"       ,"Podpis kasjera"                 ,"Kassörens namnteckning"         ,"Selgers signatur"               ,"Kassererens signatur"           ,"Kassan allekirjoitus"           ,"Unterschrift des Kassierers" } );
        put(StringId.receipt_cashier_name.ordinal(),      new String[] { "Cashiers Name"            ,"Imie i nazwisko kasjera"        ,"Kassörens namn"                 ,"Selgers navn"                   ,"Kassererens navn"               ,"Kassan nimi"                    ,"Name des Kassierers" } );
        put(StringId.receipt_vat.ordinal(),               new String[] { "Including VAT"            ,"Razem z VAT"                    ,"Varav moms"                     ,"Inkludert moms"                 ,"Inkl. moms"                     ,"Sis. ALV"                       ,"einschl. MwSt." } );
        put(StringId.receipt_acquirer_fee.ordinal(),      new String[] { "Acquirer fee"             ,"Oplata nabywcy"                 ,"Varav inlösenavgift"            ,"Innløsere gebyr"                ,"Indløsergebyr"                  ,"Hankkija maksu"                  ,"Erwerber Gebühr" } );
        put(StringId.receipt_cash_back.ordinal(),         new String[] { "CASHBACK"                 ,"CASHBACK"                       ,"KONTANT"                        ,"KONTANTUTTAK"                  ,"Kontant udbetaling?"            ,"Käteisnosto"                   ,"CASHBACK" } );
        // Keyed by receipt_gratuity_amount, so asking for the gratuity text yields this adjustment
        // wording.
        put(StringId.receipt_gratuity_amount.ordinal(),   new String[] { "ADJUSTMENT"               ,"KOREKTA"                        ,"ADJUSTMENT"                     ,"JUSTERING"                      ,"TILPASNING"                     ,"KORJAUS"                       ,"ANPASSUNG" } );
        put(StringId.receipt_total.ordinal(),             new String[] { "TOTAL"                    ,"RAZEM"                          ,"TOTALT"                         ,"TOTALT"                         ,"TOTALT"                         ,"YHTEENSÄ"                     ,"INSGESAMT" } );
        put(StringId.receipt_organisation.ordinal(),      new String[] { "Org. nr"                  ,"Nr org."                        ,"Org. nr"                        ,"Org.nr"                         ,"Org.-nr."                       ,"Y-tunnus"                      ,"Org.-Nr." } );
        put(StringId.receipt_acquirer.ordinal(),          new String[] { "Acq Ref"                   ,"Ozn. nab."                      ,"Butiksnr"                       ,"Butikkref."                     ,"Akkvis.-nr."                    ,"Liikkeen viite"                 ,"Erwerberreferenz" } );
        put(StringId.receipt_terminal.ordinal(),          new String[] { "Termid"                   ,"Termid"                         ,"Termid"                         ,"Term-ID"                        ,"Termid"                         ,"Päätetunnus"                    ,"Term-ID" } );
        put(StringId.receipt_cashier_no.ordinal(),        new String[] { "Cashier No"               ,"Nr kasjera"                     ,"Kassörsnr"                      ,"Selgernr."                     ,"Kasserer nr."                   ,"Kassan nro"                   ,"Kassierernummer" } );
        put(StringId.receipt_customer_care.ordinal(),     new String[] { "CALL CUSTOMER CARE"       ,"ZADZWON DO OBSLUGI KLIENTA"     ,"RING KUNDTJÄNST"                ,"RING KUNDESERVICE"              ,"KONTAKT KUNDESERVICE"           ,"SOITA ASIAKASTUKEEN"            ,"KUNDENDIENST ANRUFEN" } );
        put(StringId.receipt_login_fail.ordinal(),        new String[] { "LOGON FAILED"             ,"BLAD DANYCH LOGOWANIA"          ,"LOGON MISSLYCKAD"               ,"KUNNE IKKE LOGGE PÅ"            ,"LOGON MISLYKKEDES"               ,"KYTKEYTYMINEN EPÄONNISTUI"     ,"LOGIN FEHLGESCHLAGEN" } );
        // Shares its English text with the receipt_cancelled row below.
        put(StringId.receipt_transaction_abort.ordinal(), new String[] { "TRANSACTION CANCELLED"    ,"TRANSAKCJA ANULOWANA"           ,"TRANSAKTION AVBRUTEN"           ,"TRANSAKSJON AVBRUTT"           ,"TRANSAKTION ANNULLERET"         ,"TAPAHTUMA PERUUTETTU"          ,"TRANSAKTION ABGEBROCHEN" } );

        // Swedish and Norwegian print a shorter word here than in the transaction_abort row.
        put(StringId.receipt_cancelled.ordinal(),         new String[] { "TRANSACTION CANCELLED"    ,"TRANSAKCJA ANULOWANA"           ,"AVBRUTEN"                      ,"AVBRUTT"                       ,"TRANSAKTION ANNULLERET"         ,"TAPAHTUMA PERUUTETTU"          ,"TRANSAKTION ABGEBROCHEN" } );
        // Last put, for ordinal 51, the final constant.
        put(StringId.receipt_contactless.ordinal(),       new String[] { "CONTACTLESS"              ,"ZBLIZENIOWO"                    ,"KONTAKTLÖS"                    ,"KONTAKTLØS"                    ,"KONTAKTFRI"                    ,"KOSKETUKSETON"                  ,"KONTAKTLOS" } );
    }};

    /**
     * Picks whose language setting getLanguageString uses.
     */
    public enum Who
    {
        /**
         * getLanguageString compares the constant itself against Cardholder and never reads this
         * number.
         */
        Cardholder(1),
        /**
         * Any Who other than Cardholder, this one included, resolves to mMerchantLanguage.
         */
        Merchant(2);

        /**
         * Set only by the constructor below.
         */
        public final int value;

        /**
         * Each constant gets a fixed number, 1 or 2.
         */
        private Who(int value) {
            this.value = value;
        }
    }
    /**
     * Null until the first getInstance call builds the instance. It then holds that instance for
     * the life of the class.
     */
    private static StringLibrary mStringLibraryInstance = null;

    /**
     * Returns the one shared instance, built on the first call, so the languages set at login
     * reach every later text.
     */
    public static synchronized StringLibrary getInstance()
    {
        // Runs inside the synchronized method, so two threads making the first call at once cannot
        // both see null and build two instances.
        if (mStringLibraryInstance == null)
        {
            // Builds the text map and mLanguageData, and sets both language fields to en_GB.
            mStringLibraryInstance = new StringLibrary();
        }
        // Later calls return the same object, so language changes made through it are seen by
        // merchTxt and custTxt.
        return mStringLibraryInstance;
    }

    /**
     * Returns an empty string, never null, when the id has no row or the row is too short for the
     * language. A null language or null textId throws NullPointerException.
     */
    public String getString(Languages language, StringId textId)
    {
        // Stays the result whenever either check below fails.
        String retStr = "";
        // Same integer the map was keyed with during construction.
        int txtId = textId.ordinal();
        // Column index taken from value, not ordinal. For de_DE that is 6.
        int langId = language.value;

        // The containsKey check comes first, so a missing row yields the empty default rather than
        // a null array.
        if (mStringLibrary.containsKey(txtId))
        {
            // Worked lookup: getString(Languages.de_DE, StringId.receipt_total) gives txtId 42 and
            // langId 6. Row 42 has seven entries, so 7 > 6 passes and strings[6] is "INSGESAMT".
            String[] strings = mStringLibrary.get(txtId);
            // The length check guards the array index. A row with fewer columns than
            // language.value + 1 falls back to the empty string.
            if (strings != null && strings.length > langId)
            {
                // Returns the stored reference from the row, not a copy.
                retStr = strings[langId];
            }
        }
        // Never null when the row's elements are non-null.
        return retStr;
    }

    /**
     * Only Cardholder selects the cardholder language. Every other value, including null, uses the
     * merchant language.
     */
    public String getLanguageString(Who whoFor, StringId stringId)
    {
        // Enum constants are singletons, so == is a correct comparison here. A null whoFor is
        // simply not equal and falls through to the merchant branch.
        if (whoFor == Who.Cardholder)
        {
            // Reads the field at call time, so a cardholder language set after login applies to
            // every later custTxt call.
            return getString(mCardholderLanguage, stringId);
        }
        else
        {
            // Merchant text, in mMerchantLanguage.
            return getString(mMerchantLanguage, stringId);
        }
    }

    /**
     * The text in the shared instance's merchant language, en_GB until a login sets it.
     */
    public static String merchTxt( StringId stringId)
    {
        // Creates the shared instance if no earlier call has, with both languages at en_GB.
        StringLibrary strLib = getInstance();
        // For example, with mMerchantLanguage set to sv_SE, merchTxt(receipt_MERCHANTCOPY) reads
        // column 2 and returns "BUTIKENS KOPIA".
        return strLib.getLanguageString( Who.Merchant, stringId);
    }

    /**
     * Like merchTxt, but in the shared instance's cardholder language.
     */
    public static String custTxt( StringId stringId)
    {
        // Same shared instance as merchTxt, so the two helpers can print one receipt in two
        // languages.
        StringLibrary strLib = getInstance();
        // With mCardholderLanguage at fi_FI, custTxt(receipt_CARDHOLDERCOPY) reads column 5 and
        // returns "ASIAKKAAN KAPPALE".
        return strLib.getLanguageString( Who.Cardholder, stringId);
    }

    /**
     * Both languages default to en_GB, column 0 of every row. These fields are public and belong
     * to the shared instance.
     */
    public Languages mMerchantLanguage = Languages.en_GB;
    /**
     * Separate from mMerchantLanguage. The cardholder copy and the merchant copy can differ in
     * language, and changing one field leaves the other as it was.
     */
    public Languages mCardholderLanguage = Languages.en_GB;

    /**
     * Private, so the one instance comes only from getInstance.
     */
    private StringLibrary()
    {}

    /**
     * The entries must stay in Languages ordinal order, because getLanguageData reads this array
     * by ordinal.
     */
    public LanguageMetaData[] mLanguageData = new LanguageMetaData[] {
            new LanguageMetaData( Languages.en_GB, "en-GB", "en", "eng"),
            new LanguageMetaData( Languages.pl_PL, "pl-PL", "pl", "pol"),
            new LanguageMetaData( Languages.sv_SE, "sv-SE", "sv", "swe"),
            new LanguageMetaData( Languages.nn_NO, "nn-NO", "no", "nor"),
            new LanguageMetaData( Languages.da_DK, "da-DK", "da", "dan"),
            new LanguageMetaData( Languages.fi_FI, "fi-FI", "fi", "fin"),
            new LanguageMetaData( Languages.de_DE, "de-DE", "de", "deu")
    };

    /**
     * Linear search with an exact, case-sensitive equals, and the first match wins. Returns null
     * when nothing matches, including for a null argument.
     */
    public LanguageMetaData findByIso639_1( String iso639_1)
    {
        // Stays null unless an entry matches, which gives the null result.
        LanguageMetaData lmd = null;

        // Walks all seven entries in enum order, so en_GB is checked first.
        for( int i = 0; i< mLanguageData.length; i++)
        {
            // equals is called on the stored field, not on the argument, so a null argument does
            // not throw here.
            if( mLanguageData[i].Iso639_1.equals(iso639_1))
            {
                // Returns the shared metadata object held in mLanguageData, not a copy.
                lmd = mLanguageData[i];
                // Stops at the first hit, so if two entries had the same code the later one could
                // never be returned.
                break;
            }
        }
        // Callers must handle null before reading any field of the result.
        return lmd;
    }

    /**
     * Indexes by ordinal, not by value, so it relies on mLanguageData keeping enum order. A null
     * lang throws NullPointerException.
     */
    public LanguageMetaData getLanguageData( Languages lang)
    {
        // For example, getLanguageData(Languages.sv_SE) uses ordinal 2 and returns the third
        // entry, the sv-SE metadata. Reordering the enum without reordering this array would
        // return metadata for the wrong language.
        return mLanguageData[lang.ordinal()];
    }
}
