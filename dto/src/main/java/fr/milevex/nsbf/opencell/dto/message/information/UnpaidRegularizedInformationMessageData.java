/*
 * Carries the details of a bill whose unpaid amount is being regularized, as an
 * InformationMessageData payload: bill id, dispatch date, amount with tax, currency and expected
 * regularization date. Only dispatchDate, the one mutable Date, is copied on read and write; the
 * other fields are stored and returned as given.
 */
package fr.milevex.nsbf.opencell.dto.message.information;

import com.google.gson.annotations.JsonAdapter;

import fr.milevex.nsbf.opencell.dto.serdes.DateOnlyAdapter;

import java.math.BigDecimal;
import java.time.ZonedDateTime;
import java.util.Currency;
import java.util.Date;

public class UnpaidRegularizedInformationMessageData  implements InformationMessageData {

    private static final long serialVersionUID = 2955980687613821540L;

    private String billId;

    /**
     * Gson uses DateOnlyAdapter for this field instead of its default Date handling.
     */
    @JsonAdapter(DateOnlyAdapter.class)
    private Date dispatchDate;
    private BigDecimal amountWithTax;
    private Currency currency;
    private ZonedDateTime expectedRegularizedDate;

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public Date getDispatchDate() {
        // Hands back a fresh Date so callers cannot change the stored instant; stays null when
        // never set.
        if(this.dispatchDate != null) {
            return new Date(dispatchDate.getTime());
        }
        return null;
    }

    public void setDispatchDate(Date dispatchDate) {
        // A null argument leaves the current value in place rather than clearing it, so once set,
        // dispatchDate cannot be reset to null through this setter.
        if(dispatchDate != null) {
            this.dispatchDate = new Date(dispatchDate.getTime());
        }
    }

    public BigDecimal getAmountWithTax() {
        return amountWithTax;
    }

    public void setAmountWithTax(BigDecimal amountWithTax) {
        this.amountWithTax = amountWithTax;
    }

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public ZonedDateTime getExpectedRegularizedDate() {
        return expectedRegularizedDate;
    }

    public void setExpectedRegularizedDate(ZonedDateTime expectedRegularizedDate) {
        this.expectedRegularizedDate = expectedRegularizedDate;
    }

    @Override
    public String toString() {
        return "UnpaidRegularizedInformationMessageData{" +
                "billId='" + billId + '\'' +
                ", dispatchDate=" + dispatchDate +
                ", expectedRegularizedDate=" + expectedRegularizedDate +
                ", amountWithTax=" + amountWithTax +
                ", currency=" + currency +
                '}';
    }
}
