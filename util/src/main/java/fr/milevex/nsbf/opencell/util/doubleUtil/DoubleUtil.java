/*
 * Rounds a double to a given number of decimal places with half-up rounding, using BigDecimal's
 * exact binary value of the input.
 */
package fr.milevex.nsbf.opencell.util.doubleUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class DoubleUtil {

    public static Double roundDouble(double value, int precision) {
        BigDecimal bigDecimal = new BigDecimal(value);
        bigDecimal = bigDecimal.setScale(precision, RoundingMode.HALF_UP);
        return bigDecimal.doubleValue();
    }
}
