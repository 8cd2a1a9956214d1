/*
 * Exposes four fixed upper snake case string keys through static getters, each returning its
 * private constant unchanged.
 */
package fr.milevex.nsbf.opencell.util.constant.audit;

public class CustomFieldUtil {
  private static final String IS_CANCELLED = "IS_CANCELLED";
  private static final String SPS_REJECT_CODE = "SPS_REJECT_CODE";
  private static final String UNPAID_DATE = "UNPAID_DATE";
  /**
   * The value matches its constant name letter for letter, TRANSFERT included, so callers receive
   * exactly that spelling.
   */
  private static final String EXCEPTIONAL_TRANSFERT_DEADLINE = "EXCEPTIONAL_TRANSFERT_DEADLINE";

  public static String getIsCancelled() {
    return IS_CANCELLED;
  }

  public static String getSpsRejectCode() {
    return SPS_REJECT_CODE;
  }

  public static String getUnpaidDate() {
    return UNPAID_DATE;
  }

  public static String getExceptionalTransfertDeadline() {
    return EXCEPTIONAL_TRANSFERT_DEADLINE;
  }

}
