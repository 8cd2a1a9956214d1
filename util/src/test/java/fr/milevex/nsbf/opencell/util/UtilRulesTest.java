/*
 * Checks the rules of the util helpers with fixed inputs: random value sizes, alphabets and
 * ranges, the OSAV deadline boundary, file-name handling, rounding and a payment tax share. Every
 * test calls the static helpers directly and needs no platform service.
 */
package fr.milevex.nsbf.opencell.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import org.junit.jupiter.api.Test;

import fr.milevex.nsbf.opencell.util.doubleUtil.DoubleUtil;
import fr.milevex.nsbf.opencell.util.file.FileUtil;
import fr.milevex.nsbf.opencell.util.generateRandom.GenerateRandomUtil;
import fr.milevex.nsbf.opencell.util.notification.OSAVNotificationUtil;
import fr.milevex.nsbf.opencell.util.payment.PaymentUtil;

/** Rules of the util helpers that platform scripts call directly. */
class UtilRulesTest {

    @Test
    void randomValuesKeepTheirSizeAlphabetAndRange() {
        assertTrue(GenerateRandomUtil.generateRandomNumericAsString(12).matches("[0-9]{12}"));
        assertTrue(GenerateRandomUtil.generateRandomAlphabeticAsString(8).matches("[A-Za-z]{8}"));
        // A length of zero must give an empty string, while a negative length must throw.
        assertEquals("", GenerateRandomUtil.generateRandomAlphanumericAsString(0));
        assertThrows(IllegalArgumentException.class, () -> GenerateRandomUtil.generateRandomNumericAsString(-1));
        assertEquals(5, GenerateRandomUtil.generateRandomInt(5, 5));
        // With bounds 3 and 6 the value must lie in 3 to 5, so the upper bound is exclusive, and
        // equal bounds give that bound.
        int value = GenerateRandomUtil.generateRandomInt(3, 6);
        assertTrue(value >= 3 && value < 6);
        assertThrows(IllegalArgumentException.class, () -> GenerateRandomUtil.generateRandomInt(6, 3));
    }

    @Test
    void osavDeadlineIsOverFromTheDeadlineDayOn() {
        Date tenDaysAgo = Date.from(Instant.now().minus(10, ChronoUnit.DAYS));
        // A date ten days back counts as over at a deadline of 10 days but not at 11, so the
        // deadline day itself is already over.
        assertTrue(OSAVNotificationUtil.OSAVDeadlineIsOver(10, tenDaysAgo));
        assertFalse(OSAVNotificationUtil.OSAVDeadlineIsOver(11, tenDaysAgo));
    }

    @Test
    void fileNamesAndRounding() {
        assertEquals("extract_1.csv", FileUtil.getFileNameFromAbsoluteFileName("/data/report/extract_1.csv"));
        assertEquals("extract_1", FileUtil.deleteCsvExtension("extract_1.csv"));
        // Only a .csv ending is stripped; any other extension stays.
        assertEquals("extract_1.txt", FileUtil.deleteCsvExtension("extract_1.txt"));
        assertThrows(IllegalArgumentException.class, () -> FileUtil.verifyMandatoryData("/data", "", "x"));
        assertEquals(2.35, DoubleUtil.roundDouble(2.345, 2));
    }

    @Test
    void paymentTaxShareTakesTheExactRatio() {
        // The expected value is 20 × 40 / 120 = 6.666…, rounded to 6.67, and BigDecimal equality
        // also requires scale 2.
        assertEquals(new BigDecimal("6.67"), PaymentUtil.calculateTaxAmount(new BigDecimal("20"), new BigDecimal("40"), new BigDecimal("120")));
    }
}
