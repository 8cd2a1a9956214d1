/*
 * Summarises a monthly billing run whose bills were quarantined. It holds counts of quarantined
 * bills, split into those off the median and those past the positive or negative threshold, and
 * the total amount for each sign. It also holds the thresholds, median and margin that were used,
 * the dates of this run and the previous run, the validation deadline, and a link. Nothing here
 * derives one value from another: every count, total and ratio is stored exactly as set.
 */
package fr.milevex.nsbf.opencell.dto.message.information;

import java.math.BigDecimal;
import java.time.ZonedDateTime;

import lombok.Getter;
import lombok.Setter;

public class MonthlyInvoiceInQuarantineInformationMessageData implements InformationMessageData {

    private static final long serialVersionUID = 5902002151840104987L;

    /**
     * The counts use Long rather than long, so a count that was never set stays null instead of
     * reading as zero.
     */
    @Getter
    @Setter
    private Long quarantinedBillCount;

    @Getter
    @Setter
    private Long offMedianBillCount;

    @Getter
    @Setter
    private Long overNegativeThresholdBillCount;

    @Getter
    @Setter
    private Long overPositiveThresholdBillCount;

    @Getter
    @Setter
    private BigDecimal positiveBillTotalAmount;

    @Getter
    @Setter
    private BigDecimal negativeBillTotalAmount;

    @Getter
    @Setter
    private Long positiveThreshold;

    @Getter
    @Setter
    private Long negativeThreshold;

    /**
     * The median and margin are Double and are likewise null until set.
     */
    @Getter
    @Setter
    private Double positiveMedian;

    @Getter
    @Setter
    private Double positiveMargin;

    @Getter
    @Setter
    private ZonedDateTime maxValidationDate;

    @Getter
    @Setter
    private ZonedDateTime billingDate;

    @Getter
    @Setter
    private String link;

    @Getter
    @Setter
    private ZonedDateTime previousBillingRunDate;

    @Getter
    @Setter
    private Long totalBillCount;

    /**
     * This ratio is kept as given and is not recomputed from quarantinedBillCount and
     * totalBillCount, so changing either count does not update it.
     */
    @Getter
    @Setter
    private Double quarantinedBillRatio;

    @Override
    public String toString() {
        return "MonthlyInvoiceInQuarantineInformationMessageData{quarantinedBillCount=" + quarantinedBillCount
                + ", offMedianBillCount=" + offMedianBillCount + ", overNegativeThresholdBillCount="
                + overNegativeThresholdBillCount + ", overPositiveThresholdBillCount=" + overPositiveThresholdBillCount
                + ", positiveBillTotalAmount=" + positiveBillTotalAmount + ", negativeBillTotalAmount="
                + negativeBillTotalAmount + ", positiveThreshold=" + positiveThreshold + ", negativeThreshold="
                + negativeThreshold + ", positiveMedian=" + positiveMedian + ", positiveMargin=" + positiveMargin
                + ", maxValidationDate=" + maxValidationDate + ", billingDate=" + billingDate + ", link='" + link
                + "', previousBillingRunDate=" + previousBillingRunDate + ", totalBillCount=" + totalBillCount
                + ", quarantinedBillRatio=" + quarantinedBillRatio + "}";
    }
}
