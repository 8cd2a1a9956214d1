// Stand-in for the platform class org.cyberix.model.payments.RecordedInvoice.
package org.cyberix.model.payments;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderBy;

import org.cyberix.model.billing.Invoice;

import lombok.Getter;
import lombok.Setter;

@Entity
@DiscriminatorValue("I")
@Getter
@Setter
public class RecordedInvoice extends AccountOperation {

    private static final long serialVersionUID = 1L;

    @OneToOne
    @JoinColumn(name = "invoice_id")
    private Invoice invoice;

    @Column(name = "invoice_date")
    private Date invoiceDate;

    @OneToMany
    @JoinColumn(name = "recorded_invoice_id")
    @OrderBy("id")
    private List<PaymentHistory> paymentHistories = new ArrayList<>();

    public RecordedInvoice() {
        setType("I");
    }
}
