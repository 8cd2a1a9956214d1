// Stand-in for the platform class org.cyberix.model.billing.InvoiceType.
package org.cyberix.model.billing;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.cyberix.model.BaseEntity;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "billing_invoice_type")
@Getter
@Setter
public class InvoiceType extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "code")
    private String code;
}
