/*
 * Helpers over recorded invoices: taking their first matching amount, fetching matching amounts,
 * summing unmatched amounts, ordering by invoice date and joining references into one string.
 * getMatchingAmounts, calculateTotalUnmatchingAmount and createReference turn null or empty input
 * into an empty list, zero or an empty string, while getFirstMatchingAmount expects a non-null
 * invoice.
 */
package fr.milevex.nsbf.opencell.util.billing;

import fr.milevex.nsbf.opencell.util.list.ListUtil;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.cyberix.model.payments.MatchingAmount;
import org.cyberix.model.payments.RecordedInvoice;

public class RecordedInvoiceUtil {
  /**
   * The invoice must be non-null, and null is returned when ListUtil finds no element in its
   * matching amounts.
   */
  public static MatchingAmount getFirstMatchingAmount(RecordedInvoice recordedInvoice) {
    List<MatchingAmount> matchingAmountList = recordedInvoice.getMatchingAmounts();
    if (ListUtil.checkIfListHasAtLeastOneElement(matchingAmountList)) {
      return matchingAmountList.get(0);
    }
    return null;
  }

  public static List<MatchingAmount> getMatchingAmounts(RecordedInvoice recordedInvoice) {
    if (!Objects.isNull(recordedInvoice)) {
      return recordedInvoice.getMatchingAmounts();
    } else {
      return Collections.emptyList();
    }
  }

  /**
   * Invoices whose unmatched amount is null are skipped, so 10.50, null and 4.25 sum to 14.75, and
   * a null or empty list gives zero.
   */
  public static BigDecimal calculateTotalUnmatchingAmount(List<RecordedInvoice> recordedInvoices) {
    if (recordedInvoices != null && !recordedInvoices.isEmpty()) {
      return recordedInvoices.stream()
          .filter(recordedInvoice -> recordedInvoice.getUnMatchingAmount() != null)
          .map(recordedInvoice -> recordedInvoice.getUnMatchingAmount())
          .reduce(BigDecimal.ZERO, BigDecimal::add);
    } else {
      return BigDecimal.ZERO;
    }
  }

  /**
   * Invoices with a null date are dropped, so the result can be shorter than the input, and a list
   * with no elements is returned as is rather than copied.
   */
  public static List<RecordedInvoice> sortByInvoiceDate(List<RecordedInvoice> recordedInvoices) {
    if (ListUtil.checkIfListHasAtLeastOneElement(recordedInvoices)) {
      return recordedInvoices.stream()
          .filter(recordedInvoice -> recordedInvoice.getInvoiceDate() != null)
          .sorted(Comparator.comparing(RecordedInvoice::getInvoiceDate))
          .collect(Collectors.toList());
    }
    return recordedInvoices;
  }

  /**
   * One invoice yields its own reference, several yield all references joined by hyphens, and null
   * or empty input yields an empty string.
   */
  public static String createReference(List<RecordedInvoice> recordedInvoices) {
    String reference = "";
    if (recordedInvoices != null && !recordedInvoices.isEmpty()) {
      switch (recordedInvoices.size()) {
        case 1:
          return recordedInvoices.get(0).getReference();
        default:
          reference = composeReference(recordedInvoices);
      }
    }

    return reference;
  }

  /**
   * Adds a hyphen after every reference except the last, so A1, B2 and C3 become A1-B2-C3, and a
   * null reference is concatenated as the text null.
   */
  private static String composeReference(List<RecordedInvoice> recordedInvoices) {
    String reference = "";
    for (int counter = 0; counter < recordedInvoices.size(); counter++) {
      if (counter != recordedInvoices.size() - 1) {
        reference += (recordedInvoices.get(counter).getReference() + "-");
      } else {
        reference += recordedInvoices.get(counter).getReference();
      }
    }
    return reference;
  }
}
