// Stand-in for the platform class org.cyberix.model.payments.DDPaymentMethod.
package org.cyberix.model.payments;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Embedded;
import javax.persistence.Entity;

import org.cyberix.model.shared.BankCoordinates;

import lombok.Getter;
import lombok.Setter;

@Entity
@DiscriminatorValue("DIRECTDEBIT")
@Getter
@Setter
public class DDPaymentMethod extends PaymentMethod {

    private static final long serialVersionUID = 1L;

    @Embedded
    private BankCoordinates bankCoordinates;

    @Column(name = "mandate_identification")
    private String mandateIdentification;
}
