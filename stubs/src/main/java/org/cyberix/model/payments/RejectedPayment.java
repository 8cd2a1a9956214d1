// Stand-in for the platform class org.cyberix.model.payments.RejectedPayment.
package org.cyberix.model.payments;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import lombok.Getter;
import lombok.Setter;

@Entity
@DiscriminatorValue("OCC")
@Getter
@Setter
public class RejectedPayment extends AccountOperation {

    private static final long serialVersionUID = 1L;

    public RejectedPayment() {
        setType("OCC");
    }
}
