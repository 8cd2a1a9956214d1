// Stand-in for the platform class org.cyberix.service.billing.impl.RatedTransactionService.
package org.cyberix.service.billing.impl;

import java.util.List;

import javax.ejb.Stateless;

import org.cyberix.model.billing.RatedTransaction;
import org.cyberix.model.billing.RatedTransactionStatusEnum;
import org.cyberix.service.base.PersistenceService;

/** Rated transactions; an invoiced one points at its invoice line (billing_invoice_line). */
@Stateless
public class RatedTransactionService extends PersistenceService<RatedTransaction> {

    /**
     * Deletes the rated transactions generated while invoicing those invoices. The stand-in's
     * invoicing generates none (its rated transactions all come from rating), so nothing is deleted.
     */
    public void deleteSupplementalRTs(List<Long> invoiceIds) {
        log.debug("No supplemental rated transaction to delete for invoices {}", invoiceIds);
    }

    /** Puts the rated transactions of those invoices back to OPEN, detached from their invoice lines. */
    public void uninvoiceRTs(List<Long> invoiceIds) {
        getEntityManager().createNativeQuery("update billing_rated_transaction set invoice_line_id = null, status = :status"
                + " where invoice_line_id in (select id from billing_invoice_line where invoice_id in (:invoiceIds))")
                .setParameter("status", RatedTransactionStatusEnum.OPEN.name()).setParameter("invoiceIds", invoiceIds).executeUpdate();
    }
}
