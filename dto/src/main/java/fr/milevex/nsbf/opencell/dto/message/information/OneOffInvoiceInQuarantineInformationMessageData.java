package fr.milevex.nsbf.opencell.dto.message.information;

import java.math.BigDecimal;
import java.time.ZonedDateTime;

import lombok.Getter;
import lombok.Setter;

/**
 * Payload for one-off bills held in quarantine. It carries the run dates, the counts and ratio for
 * the run, a single threshold, the signed totals and a link. It declares no toString, so logging
 * it prints only the class name and hash code, unlike the other payloads.
 */
public class OneOffInvoiceInQuarantineInformationMessageData implements InformationMessageData {

    private static final long serialVersionUID = -6106043176673737046L;

    @Getter
    @Setter
    private ZonedDateTime lastNotificationDate;

    @Getter
    @Setter
    private ZonedDateTime billingDate;

    @Getter
    @Setter
    private ZonedDateTime maxValidationDate;

    @Getter
    @Setter
    private ZonedDateTime oldestBillingRunDate;

    /**
     * Wrapper types let any count or ratio stay null when it is unknown.
     */
    @Getter
    @Setter
    private Long totalBillCountInTheRun;

    @Getter
    @Setter
    private Long quarantinedBillCountInTheRun;

    @Getter
    @Setter
    private Double quarantinedBillRatioInTheRun;

    @Getter
    @Setter
    private Long overNegativeThresholdBillCountInTheRun;

    @Getter
    @Setter
    private Long overPositiveThresholdBillCountInTheRun;

    @Getter
    @Setter
    private Long threshold;

    @Getter
    @Setter
    private Long quarantinedBillCount;

    @Getter
    @Setter
    private BigDecimal negativeBillTotalAmount;

    @Getter
    @Setter
    private BigDecimal positiveBillTotalAmount;

    @Getter
    @Setter
    private String link;
}
