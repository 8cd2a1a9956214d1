/*
 * Looks up billing account data through the invoices that point to it: one method returns the
 * billing account of a single invoice number, and another maps many invoice numbers to their
 * billing accounts' externalRef1 values. Both return null when the query fails.
 */
package fr.milevex.nsbf.opencell.service.billing;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ejb.Stateless;
import javax.persistence.PersistenceException;
import javax.persistence.Query;

import org.cyberix.admin.util.CollectionUtil;
import org.cyberix.model.billing.BillingAccount;
import org.cyberix.model.billing.Invoice;
import org.cyberix.service.base.PersistenceService;

@Stateless
public class CustomBillingAccountService extends PersistenceService<Invoice> {

    /**
     * Returns null when no invoice has the number, when several do, or on another persistence
     * error, because the exceptions from getSingleResult are caught and logged.
     */
    public BillingAccount getBillingAccountFromInvoice(String invoiceNumber) {

        try {
            String sqlString = "SELECT i.billingAccount from Invoice i where i.invoiceNumber = :invoiceNumber";

            Query query = getEntityManager().createQuery(sqlString);
            query.setParameter("invoiceNumber", invoiceNumber);

            return (BillingAccount) query.getSingleResult();
        } catch (IllegalStateException | IllegalArgumentException | PersistenceException e) {
            log.warn("an error occurred during getBillingAccountFromInvoice", e);
            return null;
        }
    }
    
    /**
     * Returns a map from invoice number to externalRef1. Pairs with a null on either side are
     * dropped, since Collectors.toMap rejects null values, and a repeated invoice number keeps its
     * first value. No matching invoices give an empty map, and any exception gives null.
     */
    public Map<String, String> getBillingAccountExternalRef1FromInvoice(Collection<String> invoicesNumber) {
        try {
            String sqlString = "SELECT i.invoiceNumber, i.billingAccount.externalRef1 from Invoice i where i.invoiceNumber in (:invoicesNumber)";

            Query query = getEntityManager().createQuery(sqlString);
            query.setParameter("invoicesNumber", invoicesNumber);
            if(query != null && query.getResultList() != null) {
            	 List<Object[]> results = query.getResultList();
            	 if(!CollectionUtil.isNullOrEmpty(results)) {
                  return results.stream()
                  		.filter(result -> result[0] != null && result[1] != null)
                  		.collect(Collectors.toMap(
                          result -> (String) result[0],
                          result -> (String) result[1],
                          (existing, replacement) -> existing 
                          ));
            	 }
            }
           return new HashMap<>();
            
        } catch (Exception e) {
            log.warn("an error occurred during getBillingAccountFromInvoice", e);
            return null;
        }
    }
    
}
