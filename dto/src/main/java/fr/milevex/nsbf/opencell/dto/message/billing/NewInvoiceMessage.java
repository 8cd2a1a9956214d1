/*
 * Carries the data of a newly created invoice as a Gson-serialisable message whose type is always
 * BILL_CREATED. The holder, payer, contract and bill identifiers come from AbstractMessage through
 * its getters. This class adds the invoice dates, status, amount, currency and document
 * references. Getters and setters copy the four Date fields, so a caller cannot change a stored
 * date through a reference it holds.
 */
package fr.milevex.nsbf.opencell.dto.message.billing;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import fr.milevex.nsbf.opencell.dto.message.AbstractMessage;
import fr.milevex.nsbf.opencell.dto.message.util.GenericMessage;
import fr.milevex.nsbf.opencell.dto.message.util.MessageType;
import fr.milevex.nsbf.opencell.dto.serdes.DateOnlyAdapter;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Date;

import org.cyberix.model.billing.InvoiceStatusEnum;

public class NewInvoiceMessage extends AbstractMessage implements GenericMessage {

    /**
     * A fixed serialVersionUID keeps Java-serialised instances readable as long as the field
     * layout stays compatible.
     */
    private static final long serialVersionUID = -4262969908769061478L;

    /**
     * Each Date field goes through DateOnlyAdapter instead of Gson's default Date handling. The
     * SerializedName values fix the JSON keys, so renaming a Java field leaves the wire format
     * unchanged.
     */
    @JsonAdapter(DateOnlyAdapter.class)
    @SerializedName(value = "dispatchDate")
    private Date dispatchDate;

    @JsonAdapter(DateOnlyAdapter.class)
    @SerializedName(value = "dueDate")
    private Date dueDate;

    @JsonAdapter(DateOnlyAdapter.class)
    @SerializedName(value = "billingPeriodStart")
    private Date billingPeriodStart;

    @JsonAdapter(DateOnlyAdapter.class)
    @SerializedName(value = "billingPeriodEnd")
    private Date billingPeriodEnd;

    @SerializedName(value = "status")
    private InvoiceStatusEnum status;

    /**
     * Kept as a BigDecimal so the amount stays an exact decimal rather than a binary
     * floating-point approximation.
     */
    @SerializedName(value = "amountWithTax")
    private BigDecimal amountWithTax;

    /**
     * Gson's built-in Currency support writes and reads the ISO 4217 currency code string.
     */
    @SerializedName(value = "currency")
    private Currency currency;

    @SerializedName(value = "billPath")
    private String billPath;

    @SerializedName(value = "invoiceTypeCode")
    private String invoiceTypeCode;

    /**
     * Returns a new copy, or null when no date was ever set, so mutating the result leaves this
     * message unchanged.
     */
    public Date getDispatchDate() {
        if (dispatchDate!= null){
            return new Date(dispatchDate.getTime());
        }
        return null;
    }

    /**
     * Stores a copy of the argument and ignores null. A date that is already set therefore cannot
     * be cleared: setDispatchDate(d) followed by setDispatchDate(null) still returns a copy of d.
     */
    public void setDispatchDate(Date dispatchDate) {
        if (dispatchDate != null){
            this.dispatchDate = new Date(dispatchDate.getTime());
        }
    }

    public Date getDueDate() {
        if (dueDate!= null){
            return new Date(dueDate.getTime());
        }
        return null;
    }

    /**
     * Uses the same rule as the dispatch date: it copies on set, and null keeps the current value.
     */
    public void setDueDate(Date dueDate) {
        if (dueDate != null){
            this.dueDate = new Date(dueDate.getTime());
        }
    }

    public Date getBillingPeriodStart() {
        if (billingPeriodStart!= null){
            return new Date(billingPeriodStart.getTime());
        }
        return null;
    }

    /**
     * Uses the same rule: it copies on set, and null keeps the current value.
     */
    public void setBillingPeriodStart(Date billingPeriodStart) {
        if (billingPeriodStart != null){
            this.billingPeriodStart = new Date(billingPeriodStart.getTime());
        }
    }

    public Date getBillingPeriodEnd() {
        if (billingPeriodEnd!= null){
            return new Date(billingPeriodEnd.getTime());
        }
        return null;
    }

    /**
     * Uses the same rule: it copies on set, and null keeps the current value.
     */
    public void setBillingPeriodEnd(Date billingPeriodEnd) {
        if (billingPeriodEnd != null){
            this.billingPeriodEnd = new Date(billingPeriodEnd.getTime());
        }
    }

    public InvoiceStatusEnum getStatus() {
        return status;
    }

    public void setStatus(InvoiceStatusEnum status) {
        this.status = status;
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

    public String getBillPath() {
        return billPath;
    }

    public void setBillPath(String billPath) {
        this.billPath = billPath;
    }

    public String getInvoiceTypeCode() {
        return invoiceTypeCode;
    }

    public void setInvoiceTypeCode(String invoiceTypeCode) {
        this.invoiceTypeCode = invoiceTypeCode;
    }

    @Override
    public MessageType getType() {
        // The tag depends on no field value, so every instance reports BILL_CREATED.
        return MessageType.BILL_CREATED;
    }

    @Override
    public String toString() {
        // Reads the parent identifiers through their getters and this class's fields directly.
        // Dates print in Date.toString form rather than the DateOnlyAdapter JSON form, and unset
        // fields print as null.
        return "NewInvoiceMessage{" +
                "userReferenceHolder='" + getUserReferenceHolder() + '\'' +
                ", userReferencePayer='" + getUserReferencePayer() + '\'' +
                ", contractId='" + getContractId() + '\'' +
                ", billId='" + getBillId() + '\'' +
                ", dispatchDate=" + dispatchDate +
                ", dueDate=" + dueDate +
                ", billingPeriodStart=" + billingPeriodStart +
                ", billingPeriodEnd=" + billingPeriodEnd +
                ", status=" + status +
                ", amountWithTax=" + amountWithTax +
                ", currency=" + currency +
                ", billPath='" + billPath + '\'' +
                ", invoiceTypeCode=" + invoiceTypeCode +
                '}';
    }
}
