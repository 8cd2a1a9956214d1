// Stand-in for the platform class org.cyberix.service.billing.impl.InvoiceService.
package org.cyberix.service.billing.impl;

import java.io.File;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.ejb.Stateless;
import javax.inject.Inject;

import org.cyberix.commons.utils.ParamBeanFactory;
import org.cyberix.model.billing.Invoice;
import org.cyberix.model.billing.InvoicePaymentStatusEnum;
import org.cyberix.model.billing.InvoiceStatusEnum;
import org.cyberix.service.base.PersistenceService;

/** Invoices. Their documents are files under the provider root: invoices/xml and invoices/pdf. */
@Stateless
public class InvoiceService extends PersistenceService<Invoice> {

    @Inject
    private RatedTransactionService ratedTransactionService;

    /** The invoice with that number, or null (also for a null number). */
    public Invoice findByInvoiceNumber(String invoiceNumber) {
        if (invoiceNumber == null) {
            return null;
        }
        List<Invoice> found = getEntityManager().createQuery("select i from Invoice i where i.invoiceNumber = :invoiceNumber order by i.id",
                Invoice.class).setParameter("invoiceNumber", invoiceNumber).setMaxResults(1).getResultList();
        return found.isEmpty() ? null : found.get(0);
    }

    /** Same as findByInvoiceNumber. */
    public Invoice getInvoiceByNumber(String invoiceNumber) {
        return findByInvoiceNumber(invoiceNumber);
    }

    /** Moves the invoice from payment status from to payment status to, when it is in from and to differs. */
    public void checkAndUpdatePaymentStatus(Invoice invoice, InvoicePaymentStatusEnum from, InvoicePaymentStatusEnum to) {
        if (invoice.getPaymentStatus() == from && from != to) {
            invoice.setPaymentStatus(to);
            invoice.setPaymentStatusDate(new Date());
        }
    }

    /** Cancels the invoice: its rated transactions go back to OPEN and it takes status CANCELED. */
    public void cancelInvoice(Invoice invoice) {
        ratedTransactionService.uninvoiceRTs(Collections.singletonList(invoice.getId()));
        update(updateStatus(invoice, InvoiceStatusEnum.CANCELED));
    }

    /** Deletes those invoices. */
    public void deleteInvoices(List<Long> invoiceIds) {
        for (Long invoiceId : invoiceIds) {
            remove(invoiceId);
        }
        getEntityManager().flush();
    }

    public Invoice updateStatus(Long invoiceId, InvoiceStatusEnum status) {
        return updateStatus(findById(invoiceId), status);
    }

    /**
     * The stand-in knows no payment terms or billing cycle to derive the dates from, so the
     * invoice keeps its invoice and due dates.
     */
    public void recalculateDates(Long invoiceId) {
        log.debug("Dates of invoice {} kept", invoiceId);
    }

    /**
     * Sets the invoice amounts to the sums of its invoice lines (billing_invoice_line) and writes
     * them; an invoice without lines keeps its amounts. The flag's meaning is not known from the
     * callers and is not used.
     */
    public void calculateInvoice(Invoice invoice, boolean flag) {
        Object[] sums = (Object[]) getEntityManager().createNativeQuery("select count(*) as n, sum(amount_without_tax) as without_tax,"
                + " sum(amount_tax) as tax, sum(amount_with_tax) as with_tax from billing_invoice_line where invoice_id = :invoiceId")
                .setParameter("invoiceId", invoice.getId()).getSingleResult();
        if (((Number) sums[0]).longValue() > 0) {
            invoice.setAmountWithoutTax((BigDecimal) sums[1]);
            invoice.setAmountTax((BigDecimal) sums[2]);
            invoice.setAmountWithTax((BigDecimal) sums[3]);
            update(invoice);
            getEntityManager().flush();
        }
    }

    /** The invoice as the database now has it. */
    public Invoice refreshOrRetrieve(Invoice invoice) {
        if (getEntityManager().contains(invoice)) {
            getEntityManager().refresh(invoice);
            return invoice;
        }
        return findById(invoice.getId());
    }

    public boolean isInvoiceXmlExist(Invoice invoice) {
        return invoice.getXmlFilename() != null && document("xml", invoice.getXmlFilename()).isFile();
    }

    /** Deletes the XML document file of the invoice. */
    public Invoice deleteInvoiceXml(Invoice invoice) {
        delete(document("xml", invoice.getXmlFilename()));
        return invoice;
    }

    public boolean isInvoicePdfExist(Invoice invoice) {
        return invoice.getPdfFilename() != null && document("pdf", invoice.getPdfFilename()).isFile();
    }

    /** Deletes the PDF document file of the invoice. */
    public Invoice deleteInvoicePdf(Invoice invoice) {
        delete(document("pdf", invoice.getPdfFilename()));
        return invoice;
    }

    private Invoice updateStatus(Invoice invoice, InvoiceStatusEnum status) {
        invoice.setStatus(status);
        invoice.setStatusDate(new Date());
        return invoice;
    }

    private File document(String kind, String fileName) {
        return new File(ParamBeanFactory.getAppScopeInstance().getChrootDir("") + File.separator + "invoices" + File.separator + kind,
                fileName);
    }

    private void delete(File file) {
        if (!file.delete() && file.exists()) {
            throw new IllegalStateException("Cannot delete " + file);
        }
    }
}
