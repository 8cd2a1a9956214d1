/*
 * Payload for an unpaid bill. It holds the bill id, when the bill was sent, the expected
 * suspension date, the amount with tax and its Currency, plus a DunningCause and a
 * RejectReasonCode root cause. The dispatch date is a mutable java.util.Date, so it is copied on
 * every get and set. Gson reads and writes it through DateOnlyAdapter rather than its default date
 * handling.
 */
package fr.milevex.nsbf.opencell.dto.message.information;

import com.google.gson.annotations.JsonAdapter;

import fr.milevex.nsbf.opencell.dto.message.dunning.DunningCause;
import fr.milevex.nsbf.opencell.dto.serdes.DateOnlyAdapter;
import fr.milevex.nsbf.opencell.dto.sps.RejectReasonCode;

import java.math.BigDecimal;
import java.time.ZonedDateTime;
import java.util.Currency;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;

public class UnpaidBillInformationMessageData implements InformationMessageData {

    private static final long serialVersionUID = -7238504279038402883L;

    @Getter
    @Setter
    private String billId;

    @JsonAdapter(DateOnlyAdapter.class)
    private Date dispatchDate;

    @Getter
    @Setter
    private ZonedDateTime expectedSuspensionDate;

    @Getter
    @Setter
    private BigDecimal amountWithTax;

    @Getter
    @Setter
    private Currency currency;

    @Getter
    @Setter
    private DunningCause cause;

    @Getter
    @Setter
    private RejectReasonCode rootCause;


    /**
     * Returns a fresh Date, so changes the caller makes to it cannot alter this object; a null
     * date stays null.
     */
    public Date getDispatchDate() {
        if (dispatchDate != null) {
            return new Date(dispatchDate.getTime());
        }
        return null;
    }

    public void setDispatchDate(Date dispatchDate) {
        // A null argument is ignored, so an earlier dispatch date is kept rather than cleared.
        if (dispatchDate != null) {
            this.dispatchDate = new Date(dispatchDate.getTime());
        }
    }

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return "UnpaidBillInformationMessageData{billId='" + billId + "', dispatchDate=" + dispatchDate
                + ", expectedSuspensionDate=" + expectedSuspensionDate + ", amountWithTax=" + amountWithTax
                + ", currency=" + currency + ", cause=" + cause + ", rootCause=" + rootCause + "}";
    }
}
