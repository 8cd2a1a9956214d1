// Stand-in for the platform class org.cyberix.model.shared.ContactInformation.
package org.cyberix.model.shared;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

import lombok.Getter;
import lombok.Setter;

@Embeddable
@Getter
@Setter
public class ContactInformation implements Serializable {

    private static final long serialVersionUID = 1L;

    @Column(name = "email")
    private String email;
}
