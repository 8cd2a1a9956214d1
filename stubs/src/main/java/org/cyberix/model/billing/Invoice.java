// Stand-in for the platform class org.cyberix.model.billing.Invoice.
package org.cyberix.model.billing;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.cyberix.model.CustomFieldEntity;
import org.cyberix.model.payments.RecordedInvoice;

import lombok.Getter;
import lombok.Setter;

/** recordedInvoice and RecordedInvoice.invoice are two owning links; callers set both. */
@Entity
@Table(name = "billing_invoice")
@Getter
@Setter
public class Invoice extends CustomFieldEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "invoice_number")
    private String invoiceNumber;

    @ManyToOne
    @JoinColumn(name = "invoice_type_id")
    private InvoiceType invoiceType;

    @ManyToOne
    @JoinColumn(name = "billing_account_id")
    private BillingAccount billingAccount;

    @ManyToOne
    @JoinColumn(name = "billing_run_id")
    private BillingRun billingRun;

    @OneToOne
    @JoinColumn(name = "recorded_invoice_id")
    private RecordedInvoice recordedInvoice;

    @Enumerated(EnumType.STRING)
    @Column(name = "status")
    private InvoiceStatusEnum status;

    @Column(name = "status_date")
    private Date statusDate;

    @Enumerated(EnumType.STRING)
    @Column(name = "payment_status")
    private InvoicePaymentStatusEnum paymentStatus;

    @Column(name = "payment_status_date")
    private Date paymentStatusDate;

    @Column(name = "invoice_date")
    private Date invoiceDate;

    @Column(name = "due_date")
    private Date dueDate;

    @Column(name = "amount_with_tax")
    private BigDecimal amountWithTax;

    @Column(name = "amount_without_tax")
    private BigDecimal amountWithoutTax;

    @Column(name = "amount_tax")
    private BigDecimal amountTax;

    @Column(name = "reject_reason")
    private String rejectReason;

    @Column(name = "pdf_filename")
    private String pdfFilename;

    @Column(name = "pdf_date")
    private Date pdfDate;

    @Column(name = "xml_filename")
    private String xmlFilename;

    @Column(name = "xml_date")
    private Date xmlDate;
}
