// Stand-in for the platform class org.cyberix.model.payments.DDRequestItem.
package org.cyberix.model.payments;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.cyberix.model.BaseEntity;

import lombok.Getter;
import lombok.Setter;

/** reference is the invoice number the direct debit is for. */
@Entity
@Table(name = "ar_ddrequest_item")
@Getter
@Setter
public class DDRequestItem extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "reference")
    private String reference;
}
