// Stand-in for the platform class org.cyberix.service.payments.impl.RecordedInvoiceService.
package org.cyberix.service.payments.impl;

import java.util.List;

import javax.ejb.Stateless;

import org.cyberix.model.billing.InvoiceType;
import org.cyberix.model.payments.RecordedInvoice;
import org.cyberix.service.base.PersistenceService;

/** Recorded invoices: the account operations of invoices, whose reference is the invoice number. */
@Stateless
public class RecordedInvoiceService extends PersistenceService<RecordedInvoice> {

    /** Every recorded invoice with that invoice number, by id. */
    public List<RecordedInvoice> getRecordedInvoice(String invoiceNumber) {
        return getEntityManager().createQuery("select ri from RecordedInvoice ri where ri.reference = :reference order by ri.id",
                RecordedInvoice.class).setParameter("reference", invoiceNumber).getResultList();
    }

    /** The recorded invoice of that invoice number and invoice type (the first by id), or null. */
    public RecordedInvoice getRecordedInvoice(String invoiceNumber, InvoiceType invoiceType) {
        List<RecordedInvoice> found = getEntityManager().createQuery(
                "select ri from RecordedInvoice ri where ri.reference = :reference and ri.invoice.invoiceType = :invoiceType order by ri.id",
                RecordedInvoice.class).setParameter("reference", invoiceNumber).setParameter("invoiceType", invoiceType)
                .setMaxResults(1).getResultList();
        return found.isEmpty() ? null : found.get(0);
    }

    public boolean isRecordedInvoiceExist(String invoiceNumber, InvoiceType invoiceType) {
        return getRecordedInvoice(invoiceNumber, invoiceType) != null;
    }
}
