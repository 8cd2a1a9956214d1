// Stand-in for the platform class org.cyberix.model.billing.BillingRun.
package org.cyberix.model.billing;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

import org.cyberix.model.BaseEntity;

import lombok.Getter;
import lombok.Setter;

/** filters is null for a regular run and set for an exceptional one. */
@Entity
@Table(name = "billing_billing_run")
@Getter
@Setter
public class BillingRun extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @Enumerated(EnumType.STRING)
    @Column(name = "status")
    private BillingRunStatusEnum status;

    @Column(name = "filters")
    private String filters;

    @Column(name = "invoice_date")
    private Date invoiceDate;

    @Column(name = "last_transaction_date")
    private Date lastTransactionDate;
}
