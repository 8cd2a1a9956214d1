/*
 * Rounds monetary amounts to two decimal places and subtracts BigDecimal values while tolerating
 * null operands.
 */
package fr.milevex.nsbf.opencell.util.bigDecimal;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class BigDecimalUtil {

  private static final Integer SCALE_VALUE = 2;

  public static BigDecimal scaleAmount(BigDecimal amount) {
    // HALF_UP rounding turns 10.125 into 10.13 and 10.124 into 10.12, and a null amount throws
    // NullPointerException.
    return amount.setScale(SCALE_VALUE, RoundingMode.HALF_UP);
  }

  public static BigDecimal subtractWithNullCheck(BigDecimal number1, BigDecimal number2) {
    // If either operand is null, number1 comes back unchanged, so null minus 5 gives null and 7
    // minus null gives 7.
    return (number1 != null && number2 != null) ? number1.subtract(number2) : number1;
  }
}
