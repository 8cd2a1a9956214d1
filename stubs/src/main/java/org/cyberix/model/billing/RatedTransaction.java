// Stand-in for the platform class org.cyberix.model.billing.RatedTransaction.
package org.cyberix.model.billing;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.cyberix.model.BaseEntity;
import org.cyberix.model.rating.EDR;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "billing_rated_transaction")
@Getter
@Setter
public class RatedTransaction extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "code")
    private String code;

    @Column(name = "description")
    private String description;

    @Enumerated(EnumType.STRING)
    @Column(name = "status")
    private RatedTransactionStatusEnum status;

    @ManyToOne
    @JoinColumn(name = "edr_id")
    private EDR edr;

    @Column(name = "usage_date")
    private Date usageDate;

    @Column(name = "amount_with_tax")
    private BigDecimal amountWithTax;

    @Column(name = "amount_without_tax")
    private BigDecimal amountWithoutTax;

    @Column(name = "amount_tax")
    private BigDecimal amountTax;

    @Column(name = "tax_percent")
    private BigDecimal taxPercent;

    /** billing_invoice_line.id (table kept in schema.sql). */
    @Column(name = "invoice_line_id")
    private Long invoiceLineId;

    @Column(name = "subscription_id")
    private Long subscriptionId;
}
