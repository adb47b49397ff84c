/*
 * Static helpers with no state and a private constructor: a case-insensitive enum lookup, a word
 * wrapper that turns text into lines no longer than a given width, and a range check for merchant
 * category codes.
 */
package se.galdavel.epas.utils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public final class Utils {
    private Utils() {}

    /**
     * Compares each constant's name with search ignoring case and returns the first match, or null
     * if none matches; for example searchEnum(ActionType.class, "print_receipt") yields
     * PRINT_RECEIPT.
     */
    public static <T extends Enum<?>> T searchEnum(Class<T> enumeration, String search) {
        for (T each : enumeration.getEnumConstants()) {
            if (each.name().compareToIgnoreCase(search) == 0) {
                return each;
            }
        }
        return null;
    }

    public static enum ActionType {
        NON,
        RAW_MESSAGE_HANDLER,
        LINK_STATUS,
        CARD_ACCEPTED,
        CARD_STATUS,
        BUSY_STATUS,
        DO_VOICE_REFERRAL,
        GET_PAYMENT_CODE,
        GET_VAT_AMOUNT,
        CHECK_DCC_ORIGINAL_PURCHASE,
        CHECK_PARAMETER_DOWNLOAD,
        CHECK_SIGNATURE,
        PRINT_RECEIPT,
        PRINT_REPORT,
        DISPLAY,
        HANDLE_LOYALTY_REQUEST;
    }

    /**
     * Text Wrapping algorithm, keep words together and split them if they are longer than maximum length
     *
     * @param input text to split
     * @param maxWidth rows max length
     */
    public static List<String> autoSplit(String input, int maxWidth) {
        List<String> result = new ArrayList<String>();

        if (StringUtils.isNoneEmpty(input)) {
            Queue<String> words = new LinkedList<String>();
            // Splitting on single spaces leaves empty pieces between repeated spaces; each trimmed
            // piece is queued only if it passes isNoneEmpty, so the queue holds just the words, in
            // order.
            String[] source = input.split(" ");

            if (source != null) {
                for (String word : source) {
                    String trimmed = word.trim();
                    if (StringUtils.isNoneEmpty(trimmed)) {
                        words.add(trimmed);
                    }
                }
            }

            // A line is emitted, with trailing whitespace stripped, when the next word does not
            // fit or the line is exactly full. With width 8, "hello world foo" gives "hello" (only
            // 2 columns are left for "world"), then "world", then "foo" once the queue empties.
            while (!words.isEmpty()) {
                String currentLine = "";
                while (currentLine.length() < maxWidth) {
                    String word = words.poll();

                    if (currentLine.length() > 0) {
                        currentLine += " ";
                    }

                    int lineSpaceAvailable = maxWidth - currentLine.length();
                    // word is longer than the rows max length
                    while (word.length() > maxWidth) {
                        if (lineSpaceAvailable > 0) {
                            currentLine += word.substring(0, lineSpaceAvailable);
                            word = word.substring(lineSpaceAvailable);
                        }
                        result.add(currentLine.replaceAll("\\s+$", ""));
                        currentLine = "";
                        lineSpaceAvailable = maxWidth - currentLine.length();
                    }
                    // is the length of the line exceeded with the following word
                    if (word.length() > lineSpaceAvailable) {
                        result.add(currentLine.replaceAll("\\s+$", ""));
                        currentLine = "";
                        lineSpaceAvailable = maxWidth - currentLine.length();
                    }

                    currentLine += word;

                    lineSpaceAvailable = maxWidth - currentLine.length();

                    if (lineSpaceAvailable == 0) {
                        result.add(currentLine.replaceAll("\\s+$", ""));
                        currentLine = "";
                        lineSpaceAvailable = maxWidth - currentLine.length();
                    }

                    // Stopping here matters because poll on an empty queue returns null, which the
                    // next pass would dereference.
                    if (words.isEmpty()) {
                        break;
                    }
                }
                // no more words, add last line to result
                if (words.isEmpty()) {
                    if (StringUtils.isNoneEmpty(currentLine)) {
                        result.add(currentLine.replaceAll("\\s+$", ""));
                    }
                    return result;
                }
            }
        }

        return result;
    }

    /**
     * Accepts null or any value from 1000 through 9999, that is, four digits with a nonzero first
     * digit; anything else is logged and rejected.
     */
    public static boolean verifyMCC(Integer merchantCategoryCode) {
        boolean isVerified =  merchantCategoryCode == null ||
                (merchantCategoryCode > 999 && merchantCategoryCode <= 9999);
        if (!isVerified) {
            Logger.Error("Invalid merchant category code");
        }
        return isVerified;
    }
}
