// Stand-in for the platform class org.cyberix.service.billing.impl.InvoiceLineService.
package org.cyberix.service.billing.impl;

import java.util.List;

import javax.ejb.Stateless;

import org.cyberix.boot.Platform;

/** Invoice lines (table billing_invoice_line, no entity in the stand-in). */
@Stateless
public class InvoiceLineService {

    /** Deletes the lines of those invoices. */
    public void deleteByAssociatedInvoice(List<Long> invoiceIds) {
        Platform.entityManager().createNativeQuery("delete from billing_invoice_line where invoice_id in (:invoiceIds)")
                .setParameter("invoiceIds", invoiceIds).executeUpdate();
    }

    /** Detaches the lines still attached to those invoices, so the invoices can be removed. */
    public void cancelIlForRemoveByInvoices(List<Long> invoiceIds) {
        Platform.entityManager().createNativeQuery("update billing_invoice_line set invoice_id = null where invoice_id in (:invoiceIds)")
                .setParameter("invoiceIds", invoiceIds).executeUpdate();
    }
}
