/*
 * Checks, without any network, how XML text becomes EpasMessage objects and response classes, and
 * how Utils.autoSplit wraps text. read wraps each body in a SaleToPOIResponse whose header carries
 * the given category and type and ServiceID 42.
 */
package se.galdavel.epas.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import se.galdavel.epas.messages.EpasLoyalty;
import se.galdavel.epas.responses.LastTransactionResponse;
import se.galdavel.epas.responses.LoginResponse;

class EpasMessageTest {

    private static final String HEADER = "<MessageHeader MessageClass=\"Service\" MessageCategory=\"%s\" MessageType=\"%s\" ServiceID=\"42\"/>";

    private static EpasMessage read(String category, String type, String body) {
        return EpasMessage.createFromXml("<SaleToPOIResponse>" + String.format(HEADER, category, type) + body + "</SaleToPOIResponse>");
    }

    @Test
    void valueLookupPrefersTheAttributeThenTheChildAndGivesEmptyWhenAbsent() {
        // Input has both a Required attribute (Yes) and a Required child (No), so the
        // Input.Required lookup shows that the attribute wins. OutputText appears twice to tell
        // elementValue, which gives the first match, from elementValues, which gives all of them.
        EpasMessage message = read("Display", "Request",
                "<Response Result=\"Success\"/><Input Required=\"Yes\"><Required>No</Required><Type>OptionList</Type></Input>"
                        + "<OutputText>one</OutputText><OutputText>two</OutputText><PromptId>662</PromptId>");
        assertEquals(EpasDefinitions.MessageCategory.DISPLAY, message.mMsgCat);
        assertEquals("42", message.mAssignedServiceId);
        assertTrue(message.mResponseResult);
        assertEquals("Yes", message.elementValue("Input.Required"));
        assertEquals("OptionList", message.elementValue("Input.Type"));
        assertEquals("one", message.elementValue("OutputText"));
        assertEquals(List.of("one", "two"), message.elementValues("OutputText"));
        assertEquals("", message.elementValue("Input.Missing"));
        assertEquals("", message.elementValue("Missing.Type"));
        assertFalse(message.containerExists("Missing"));
        // elementChar gives the first character, '6' of "662", and the NUL character when the
        // element is absent.
        assertEquals('6', message.elementChar("PromptId"));
        assertEquals('\0', message.elementChar("Missing"));
        assertEquals(662, message.parseAmount("PromptId"), 0.001);

        assertTrue(read("Loyalty", "Request", "<LoyaltyRequest/>") instanceof EpasLoyalty);
        assertFalse(read("Payment", "Response", "<Response Result=\"Failure\"/>").mResponseResult);
        // An unknown category and text that is not XML both give null rather than an exception.
        assertNull(read("NoSuchCategory", "Request", ""));
        assertNull(EpasMessage.createFromXml("not xml"));
    }

    @Test
    void loginResponseSplitsTheFeatureList() {
        LoginResponse response = new LoginResponse(read("Login", "Response",
                "<Response Result=\"Success\"/><POISoftware ManufacturerID=\"APM=1,DCC,X=a=b\"/>"));
        assertEquals(3, response.featureVersions.size());
        assertEquals("APM", response.featureVersions.get(0).getKey());
        assertEquals("1", response.featureVersions.get(0).getValue());
        assertEquals("", response.featureVersions.get(1).getValue());
        assertEquals("a=b", response.featureVersions.get(2).getValue());
        assertTrue(new TerminalFeatures(response.featureVersions).isAlternativePaymentMethodsAvailable());
        assertTrue(new LoginResponse(read("Login", "Response", "<Response Result=\"Success\"/>")).featureVersions.isEmpty());
    }

    @Test
    void lastTransactionReadsTheDccTipApartFromTheRate() {
        LastTransactionResponse response = new LastTransactionResponse(read("GetLastTransaction", "Response",
                "<Response Result=\"Success\"/><DCC Rate=\"0.0875\" Gratuity=\"2.50\"/>"));
        assertEquals(0.0875, response.mDCC.mRate, 0.00001);
        assertEquals(2.5, response.mDCC.mTip, 0.001);
    }

    @Test
    void autoSplitWrapsWordsAndBreaksLongOnes() {
        // With width 4, "ab" plus a space leaves one column, which the first letter of the long
        // word "cdefgh" fills; the rest of that word breaks into "defg" and "h". Runs of spaces
        // are dropped, and a word that exactly fills a line ends it.
        assertEquals(List.of("ab c", "defg", "h"), Utils.autoSplit("ab cdefgh", 4));
        assertEquals(List.of("ab", "cd"), Utils.autoSplit("ab  cd", 4));
        assertEquals(List.of("abcd", "ef"), Utils.autoSplit("abcd ef", 4));
        assertEquals(List.of(), Utils.autoSplit("", 4));
    }
}
