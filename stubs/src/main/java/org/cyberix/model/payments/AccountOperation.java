// Stand-in for the platform class org.cyberix.model.payments.AccountOperation.
package org.cyberix.model.payments;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.PrePersist;
import javax.persistence.Table;

import org.cyberix.model.Auditable;
import org.cyberix.model.CustomFieldEntity;
import org.cyberix.model.billing.TradingCurrency;
import org.hibernate.annotations.Proxy;

import lombok.Getter;
import lombok.Setter;

/**
 * One table for every kind of operation; transaction_type is the discriminator and is read as
 * {@code type}: I recorded invoice, P payment, R refund, OCC rejected payment, W write-off,
 * AO any other operation. No proxies, so instanceof on a loaded operation always sees its kind.
 */
@Entity
@Table(name = "ar_account_operation")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "transaction_type")
@DiscriminatorValue("AO")
@Proxy(lazy = false)
@Getter
@Setter
public class AccountOperation extends CustomFieldEntity {

    private static final long serialVersionUID = 1L;

    /** Mirrors the discriminator; each kind sets it in its constructor. */
    @Column(name = "transaction_type", insertable = false, updatable = false)
    private String type = "AO";

    @Column(name = "code")
    private String code;

    @Column(name = "description")
    private String description;

    @Column(name = "reference")
    private String reference;

    @Column(name = "transaction_date")
    private Date transactionDate;

    @Column(name = "due_date")
    private Date dueDate;

    @Enumerated(EnumType.STRING)
    @Column(name = "transaction_category")
    private OperationCategoryEnum transactionCategory;

    @Column(name = "amount")
    private BigDecimal amount;

    @Column(name = "amount_without_tax")
    private BigDecimal amountWithoutTax;

    @Column(name = "tax_amount")
    private BigDecimal taxAmount;

    @Column(name = "matching_amount")
    private BigDecimal matchingAmount;

    @Column(name = "un_matching_amount")
    private BigDecimal unMatchingAmount;

    @Enumerated(EnumType.STRING)
    @Column(name = "matching_status")
    private MatchingStatusEnum matchingStatus;

    @ManyToOne
    @JoinColumn(name = "customer_account_id")
    private CustomerAccount customerAccount;

    @ManyToOne
    @JoinColumn(name = "ddrequest_item_id")
    private DDRequestItem ddRequestItem;

    @ManyToOne
    @JoinColumn(name = "rejected_payment_id")
    private RejectedPayment rejectedPayment;

    @Column(name = "payment_info")
    private String paymentInfo;

    @Column(name = "payment_info1")
    private String paymentInfo1;

    @Column(name = "bank_reference")
    private String bankReference;

    /** crm_seller.id, read by the CRE SQL. */
    @Column(name = "seller_id")
    private Long sellerId;

    @Column(name = "account_code_client_side")
    private String accountCodeClientSide;

    @Column(name = "accounting_code")
    private String accountingCode;

    @Column(name = "transactional_amount")
    private BigDecimal transactionalAmount;

    @Column(name = "transactional_tax_amount")
    private BigDecimal transactionalTaxAmount;

    @Column(name = "transactional_amount_without_tax")
    private BigDecimal transactionalAmountWithoutTax;

    @Column(name = "transactional_matching_amount")
    private BigDecimal transactionalMatchingAmount;

    @Column(name = "transactional_un_matching_amount")
    private BigDecimal transactionalUnMatchingAmount;

    @ManyToOne
    @JoinColumn(name = "transactional_currency_id")
    private TradingCurrency transactionalCurrency;

    @Embedded
    private Auditable auditable;

    @OneToMany(mappedBy = "accountOperation")
    @OrderBy("id")
    private List<MatchingAmount> matchingAmounts = new ArrayList<>();

    @PrePersist
    void fillAuditable() {
        if (auditable == null) {
            auditable = new Auditable();
        }
        if (auditable.getCreator() == null) {
            auditable.setCreator("system"); // the stand-in has no login: every write is made by this user
        }
        if (auditable.getCreated() == null) {
            auditable.setCreated(new Date());
        }
    }
}
