// Stand-in for the platform class org.cyberix.model.payments.DDRequestLOT.
package org.cyberix.model.payments;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

import org.cyberix.model.BaseEntity;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "ar_ddrequest_lot")
@Getter
@Setter
public class DDRequestLOT extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @Enumerated(EnumType.STRING)
    @Column(name = "payment_or_refund")
    private PaymentOrRefundEnum paymentOrRefundEnum;
}
