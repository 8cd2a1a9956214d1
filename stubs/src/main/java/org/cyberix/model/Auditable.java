// Stand-in for the platform class org.cyberix.model.Auditable (creator and creation date of an entity).
package org.cyberix.model;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Embeddable;

import lombok.Getter;
import lombok.Setter;

@Embeddable
@Getter
@Setter
public class Auditable implements Serializable {

    private static final long serialVersionUID = 1L;

    @Column(name = "creator")
    private String creator;

    @Column(name = "created")
    private Date created;
}
