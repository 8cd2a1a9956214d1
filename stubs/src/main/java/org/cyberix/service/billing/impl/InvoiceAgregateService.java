// Stand-in for the platform class org.cyberix.service.billing.impl.InvoiceAgregateService.
package org.cyberix.service.billing.impl;

import java.util.List;

import javax.ejb.Stateless;

import org.cyberix.boot.Platform;

/** Invoice aggregates (table billing_invoice_agregate, no entity in the stand-in). */
@Stateless
public class InvoiceAgregateService {

    /** Deletes the aggregates of those invoices. */
    public void deleteInvoiceAgregates(List<Long> invoiceIds) {
        Platform.entityManager().createNativeQuery("delete from billing_invoice_agregate where invoice_id in (:invoiceIds)")
                .setParameter("invoiceIds", invoiceIds).executeUpdate();
    }
}
