/*
 * Callbacks raised when the terminal needs operator input; each gets the text to show, and two of
 * them also get a display id.
 */
package se.galdavel.epas.connections.interfaces;

public interface IEpasClientDisplayCallback {
    void checkSignature(String outputText);

    void doVoiceReferral(String outputText, int displayId);

    void getPaymentCode(String outputText);

    void getVatAmount(String outputText, int displayId);

    void checkDccOriginalPurchase(String outputText);

    void checkParameterDownload(String outputText);
}
