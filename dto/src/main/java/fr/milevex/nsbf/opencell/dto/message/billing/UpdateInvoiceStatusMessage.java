/*
 * Carries a payment status change for a bill, tagged BILL_STATUS_UPDATED, on top of the
 * identifiers held by AbstractMessage. Gson maps the three fields to fixed JSON keys, and the
 * payment date goes through DateOnlyAdapter. The payment date is copied on get and set, so a
 * caller's reference cannot change the stored value.
 */
package fr.milevex.nsbf.opencell.dto.message.billing;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import fr.milevex.nsbf.opencell.dto.message.AbstractMessage;
import fr.milevex.nsbf.opencell.dto.message.util.GenericMessage;
import fr.milevex.nsbf.opencell.dto.message.util.MessageType;
import fr.milevex.nsbf.opencell.dto.serdes.DateOnlyAdapter;

import java.util.Date;

import org.cyberix.model.billing.InvoicePaymentStatusEnum;

public class UpdateInvoiceStatusMessage extends AbstractMessage implements GenericMessage {

    private static final long serialVersionUID = -6129959157275977830L;

    @JsonAdapter(DateOnlyAdapter.class)
    @SerializedName(value = "paymentDate")
    private Date paymentDate;

    /**
     * Uses InvoicePaymentStatusEnum rather than the InvoiceStatusEnum of NewInvoiceMessage,
     * although both are written under the JSON key "status".
     */
    @SerializedName(value = "status")
    private InvoicePaymentStatusEnum status;

    @SerializedName(value = "paymentMeanReference")
    private String paymentMeanReference;

    /**
     * Returns a new copy, or null when no payment date was set.
     */
    public Date getPaymentDate() {
        if (paymentDate!= null){
            return new Date(paymentDate.getTime());
        }
        return null;
    }

    /**
     * Copies the argument. A null argument is ignored, so an existing payment date cannot be
     * cleared here.
     */
    public void setPaymentDate(Date paymentDate) {
        if (paymentDate != null){
            this.paymentDate = new Date(paymentDate.getTime());
        }
    }

    public InvoicePaymentStatusEnum getStatus() {
        return status;
    }

    public void setStatus(InvoicePaymentStatusEnum status) {
        this.status = status;
    }

    public String getPaymentMeanReference() {
        return paymentMeanReference;
    }

    public void setPaymentMeanReference(String paymentMeanReference) {
        this.paymentMeanReference = paymentMeanReference;
    }

    @Override
    public MessageType getType() {
        return MessageType.BILL_STATUS_UPDATED;
    }

    @Override
    public String toString() {
        // The payment date prints in raw Date.toString form, not the adapter format.
        return "UpdateInvoiceStatusMessage{" +
                "userReferenceHolder='" + getUserReferenceHolder() + '\'' +
                ", userReferencePayer='" + getUserReferencePayer() + '\'' +
                ", contractId='" + getContractId() + '\'' +
                ", billId='" + getBillId() + '\'' +
                ", paymentDate=" + paymentDate +
                ", status=" + status +
                ", paymentMeanReference=" + getPaymentMeanReference() +
                '}';
    }
}
