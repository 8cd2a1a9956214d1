// Stand-in for the platform class org.cyberix.model.payments.Payment.
package org.cyberix.model.payments;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

import lombok.Getter;
import lombok.Setter;

@Entity
@DiscriminatorValue("P")
@Getter
@Setter
public class Payment extends AccountOperation {

    private static final long serialVersionUID = 1L;

    @Enumerated(EnumType.STRING)
    @Column(name = "payment_method")
    private PaymentMethodEnum paymentMethod;

    @Column(name = "fees")
    private BigDecimal fees;

    @Column(name = "comment")
    private String comment;

    @Column(name = "payment_order")
    private String paymentOrder;

    @Column(name = "transactional_fees")
    private BigDecimal transactionalFees;

    public Payment() {
        setType("P");
    }
}
