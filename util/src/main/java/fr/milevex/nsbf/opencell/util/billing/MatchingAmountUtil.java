/*
 * Derives matching dates from a recorded invoice's matching amounts, each read through the
 * matching code the amount carries. One path takes the first amount in the invoice's list, and the
 * other scans all amounts for the latest date. Both return null when the invoice, the amount or
 * its matching code is missing.
 */
package fr.milevex.nsbf.opencell.util.billing;

import fr.milevex.nsbf.opencell.util.date.DateUtil;
import fr.milevex.nsbf.opencell.util.list.ListUtil;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.cyberix.model.payments.MatchingAmount;
import org.cyberix.model.payments.RecordedInvoice;

public class MatchingAmountUtil {

  public static Date getFirstMatchingDateFromRecordedInvoice(RecordedInvoice recordedInvoice) {
    // The check guards RecordedInvoiceUtil.getFirstMatchingAmount, which reads the invoice's list
    // without checking for null.
    if (recordedInvoice != null) {
      MatchingAmount matchingAmount = RecordedInvoiceUtil.getFirstMatchingAmount(recordedInvoice);
      return getMatchingDate(matchingAmount);
    }
    return null;
  }

  public static Date getMatchingDate(MatchingAmount matchingAmount) {
    if (!Objects.isNull(matchingAmount) && !Objects.isNull(matchingAmount.getMatchingCode())) {
      return matchingAmount.getMatchingCode().getMatchingDate();
    }
    return null;
  }

  /**
   * Keeps a running maximum that starts at null, skipping amounts that lack a matching code, so an
   * invoice with no usable amounts gives null.
   */
  public static Date getMostRecentMatchingDateFromRecordedInvoice(RecordedInvoice recordedInvoice) {
    // A null invoice yields an empty list here, so no separate null check is needed.
    List<MatchingAmount> matchingAmountList = RecordedInvoiceUtil.getMatchingAmounts(recordedInvoice);
    Date mostRecentMatchingDate = null;
    
    if (ListUtil.checkIfListHasAtLeastOneElement(matchingAmountList)) {
      for (MatchingAmount matchingAmount : matchingAmountList) {
        if (!Objects.isNull(matchingAmount) && !Objects.isNull(matchingAmount.getMatchingCode())) {
          mostRecentMatchingDate =
              DateUtil.getTheMaxBetweenTwoDate(
                  matchingAmount.getMatchingCode().getMatchingDate(), mostRecentMatchingDate);
        }
      }
    }
    return mostRecentMatchingDate;
  }
}
