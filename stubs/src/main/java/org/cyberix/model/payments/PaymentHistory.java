// Stand-in for the platform class org.cyberix.model.payments.PaymentHistory.
package org.cyberix.model.payments;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.cyberix.model.BaseEntity;

import lombok.Getter;
import lombok.Setter;

/** Linked to its recorded invoice by ar_payment_history.recorded_invoice_id. */
@Entity
@Table(name = "ar_payment_history")
@Getter
@Setter
public class PaymentHistory extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "payment_method_name")
    private String paymentMethodName;

    @Column(name = "operation_date")
    private Date operationDate;
}
