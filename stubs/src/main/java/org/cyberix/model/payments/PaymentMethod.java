// Stand-in for the platform class org.cyberix.model.payments.PaymentMethod.
package org.cyberix.model.payments;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.cyberix.model.BaseEntity;

import lombok.Getter;
import lombok.Setter;

/** payment_type holds the kind (DIRECTDEBIT for a DDPaymentMethod). */
@Entity
@Table(name = "ar_payment_token")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "payment_type")
@Getter
@Setter
public abstract class PaymentMethod extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne
    @JoinColumn(name = "customer_account_id")
    private CustomerAccount customerAccount;

    @Column(name = "preferred", nullable = false, columnDefinition = "boolean default false")
    private boolean preferred;

    @Column(name = "info_3")
    private String info3;

    @Column(name = "info_4")
    private String info4;
}
