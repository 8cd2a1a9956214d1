/*
 * Masks an IBAN-like string for display. Spaces and dashes are stripped first, then the first four
 * and last four characters are kept, every character between them becomes X, and the output is
 * regrouped in blocks of four.
 */
package fr.milevex.nsbf.opencell.service.util;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SecurityUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(SecurityUtil.class);
    private static final int IBAN_LENGTH = 16;
    private static final int IBAN_GROUP_LENGTH = 4;
    private static final String IBAN_MASK = "X";
    private static final String SPACE_SEPARATOR = " ";
    private static final String DASH_SEPARATOR = "-";

    private SecurityUtil() {
    }

    /**
     * Null or empty input returns null with a warning, because StringUtils.isEmpty is true for
     * both.
     */
    public static String maskIban(String iban) {
        if(StringUtils.isEmpty(iban)){
            LOGGER.warn("IBAN is empty");
            return null;
        }
        // Separators are removed before the length check, so "FR76 1234-5678 9012" still counts as
        // 16 characters.
        var cleanedIban = iban.replace(SPACE_SEPARATOR, "").replace(DASH_SEPARATOR, "");
        if(cleanedIban.length()<IBAN_LENGTH){
            LOGGER.warn("IBAN length must be greater than {}", IBAN_LENGTH);
            return null;
        }
        var result = new StringBuilder();
        for (int i = 0; i < cleanedIban.length(); i++) {
            var c = cleanedIban.charAt(i);
            // Only indexes from 4 to length-5 are masked. For 16 characters, 0-3 and 12-15 stay
            // visible, so "FR76123456789012" becomes "FR76 XXXX XXXX 9012".
            if(i>=IBAN_GROUP_LENGTH && i<=cleanedIban.length() - IBAN_GROUP_LENGTH -1){
                result.append(IBAN_MASK);
            } else {
                result.append(c);
            }
            // A space follows every fourth character, but not the final one, so there is no
            // trailing space when the length is a multiple of four.
            if(isChunkEnd(i) && !isLastChar(i,cleanedIban)){
                result.append(SPACE_SEPARATOR);
            }
        }
        return result.toString();
    }

    private static boolean isChunkEnd(int index) {
        return (index +1) % IBAN_GROUP_LENGTH == 0;
    }

    private static boolean isLastChar(int index, String cleanedIban) {
        return index == cleanedIban.length() - 1;
    }
}
