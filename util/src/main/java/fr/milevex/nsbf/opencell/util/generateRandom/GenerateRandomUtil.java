package fr.milevex.nsbf.opencell.util.generateRandom;

import java.security.SecureRandom;

import org.apache.commons.lang3.Validate;

/**
 * Static helpers that all draw from one shared SecureRandom.
 */
public final class GenerateRandomUtil {

    private final static String CHARACTERS_ALPHA = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private final static String CHARACTERS_NUMERIC = "0123456789";
    private final static String CHARACTERS_ALPHANUMERIC = CHARACTERS_ALPHA + CHARACTERS_NUMERIC;
    private static final SecureRandom SECURERANDOM = new SecureRandom();

    /**
     * Generate Generic Random String with a size and exclusive String caracteres
     *
     * @param size            : size of return
     * @param characterString : string of exclusive character. (Example : abc)
     * @return Generate Generic Random String
     */
    private static String generateRandomGenrericAsString(int size, String characterString) {

        // A zero size returns "" before the character set is checked, so a null or empty set is
        // accepted in that case.
        if (size == 0) {
            return "";
        } else if (size < 0) {
            throw new IllegalArgumentException("La longueur doit être supérieure à zéro.");
        } else if (characterString == null || characterString.length() == 0) {
            throw new IllegalArgumentException("La chaine des characters est nulle ou vide.");
        }

        final StringBuilder randomString = new StringBuilder(size);

        for (int i = 0; i < size; i++) {
            // nextInt(bound) is uniform over [0, bound), so every position in the set is equally
            // likely. A character repeated in the set is drawn more often.
            int randomIndex = SECURERANDOM.nextInt(characterString.length());
            char randomChar = characterString.charAt(randomIndex);
            randomString.append(randomChar);
        }

        return randomString.toString();
    }

    /**
     * Generate random alphabetic String with a size
     *
     * @param size : size of return
     * @return Generate  random alphabetic String
     */
    public static String generateRandomAlphabeticAsString(int size) {
        return generateRandomGenrericAsString(size, CHARACTERS_ALPHA);
    }

    /**
     * Generate random alphanumeric String with a size
     *
     * @param size : size of return
     * @return Generate  random alphanumeric String
     */
    public static String generateRandomAlphanumericAsString(int size) {
        return generateRandomGenrericAsString(size, CHARACTERS_ALPHANUMERIC);
    }

    /**
     * Generate random Numeric String with a size
     *
     * @param size : size of return
     * @return Generate  random numeric String
     */
    public static String generateRandomNumericAsString(int size) {
        return generateRandomGenrericAsString(size, CHARACTERS_NUMERIC);
    }

    /**
     * Generate long pseudorandom number with signe positive
     *
     * @return pseudorandom number positive
     */
    public static Long generateRandomLong() {
        return Math.abs(SECURERANDOM.nextLong());

    }

    /**
     * Generate float pseudorandom number with signe positive
     *
     * @return pseudorandom number positive
     */
    public static Float generateRandomFloat() {
        return Math.abs(SECURERANDOM.nextFloat());

    }

    /**
     * Generate Cryptographically strong random number between two range
     *
     * @param startInclusive range number included
     * @param endExclusive   range number not included
     * @return random integer between two range
     */
    public static int generateRandomInt(final int startInclusive, final int endExclusive) {
        // The end bound is exclusive, so (3, 7) yields 3 to 6. Equal bounds return start without
        // drawing a number.
        Validate.isTrue(endExclusive >= startInclusive, "Start value must be smaller or equal to end value.");
        // Requiring a non-negative start keeps end minus start within int range, so the bound
        // passed to nextInt stays positive.
        Validate.isTrue(startInclusive >= 0, "Both range values must be non-negative.");

        if (startInclusive == endExclusive) {
            return startInclusive;
        }
        return startInclusive + SECURERANDOM.nextInt(endExclusive - startInclusive);
    }
}
