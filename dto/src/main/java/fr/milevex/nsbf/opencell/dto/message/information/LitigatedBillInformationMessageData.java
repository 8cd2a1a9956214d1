/*
 * Payload for a bill in litigation. It identifies the paying mobility account holder, the
 * subscription and the bill, and carries the amount with tax and the litigation date. Every field
 * is a plain settable property with no checks, so any of them may be null.
 */
package fr.milevex.nsbf.opencell.dto.message.information;

import java.math.BigDecimal;
import java.time.ZonedDateTime;

import lombok.Getter;
import lombok.Setter;

public class LitigatedBillInformationMessageData implements InformationMessageData {

    private static final long serialVersionUID = -4325710042571797872L;

    @Getter
    @Setter
    private String mobilityAccountTitlePayer;

    @Getter
    @Setter
    private String mobilityAccountLastNamePayer;

    @Getter
    @Setter
    private String mobilityAccountFirstNamePayer;

    @Getter
    @Setter
    private String subscriptionId;

    @Getter
    @Setter
    private String mobilityAccountIdPayer;

    @Getter
    @Setter
    private String userReferencePayer;

    @Getter
    @Setter
    private String billId;

    @Getter
    @Setter
    private BigDecimal amountWithTax;

    @Getter
    @Setter
    private ZonedDateTime litigationDate;

    @Override
    public String toString() {
        return "LitigatedBillInformationMessageData{mobilityAccountTitlePayer='" + mobilityAccountTitlePayer
                + "', mobilityAccountLastNamePayer='" + mobilityAccountLastNamePayer
                + "', mobilityAccountFirstNamePayer='" + mobilityAccountFirstNamePayer + "', subscriptionId='"
                + subscriptionId + "', mobilityAccountIdPayer='" + mobilityAccountIdPayer + "', userReferencePayer='"
                + userReferencePayer + "', billId='" + billId + "', amountWithTax=" + amountWithTax
                + ", litigationDate=" + litigationDate + "}";
    }
}
