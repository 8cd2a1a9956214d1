// Stand-in for the platform class org.cyberix.model.payments.WriteOff.
package org.cyberix.model.payments;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import lombok.Getter;
import lombok.Setter;

@Entity
@DiscriminatorValue("W")
@Getter
@Setter
public class WriteOff extends AccountOperation {

    private static final long serialVersionUID = 1L;

    public WriteOff() {
        setType("W");
    }
}
