/*
 * Reads billing data for a single invoice through native SQL and turns each result row into a DTO,
 * and also runs table maintenance on the rated transaction table. The three read methods follow
 * the same path: build a native query from one of the SQL constants, bind the invoice id, hand
 * each positional row array to a mapper, and return the collected list. On argument, state or
 * persistence errors they log and return an empty list, so callers get an empty result instead of
 * an exception. The maintenance method runs in its own transaction and rethrows on failure.
 */
package fr.milevex.nsbf.opencell.service.billing;

import fr.milevex.nsbf.opencell.dto.invoice.CreditNoteNode;
import fr.milevex.nsbf.opencell.dto.invoice.GroupTripDto;
import fr.milevex.nsbf.opencell.mapper.invoice.CreditNodeMapper;
import fr.milevex.nsbf.opencell.mapper.invoice.GroupTripMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.PersistenceException;
import javax.persistence.Query;

import org.cyberix.jpa.JpaAmpNewTx;
import org.cyberix.model.billing.RatedTransaction;
import org.cyberix.service.base.PersistenceService;

@Stateless
public class CustomRatedTransactionService extends PersistenceService<RatedTransaction> {

    /**
     * The first branch collapses DEPLACEMENT transactions into one row per distinct combination of
     * EDR parameters, code, tax percent and EDR quantity, with a row count and summed amounts. The
     * second branch emits each PLAFOND_JOURNALIER transaction as its own row with a literal
     * quantity of 1. UNION ALL keeps duplicate rows. COALESCE turns a null decimal_parameter_3
     * into 0. Both branches must keep the same nine columns in the same order, because rows reach
     * the mapper as positional arrays.
     */
    private static final String RATED_TRANSACTION_REQUEST = "(select brt.code, count(*) as \"quantity\", sum(brt.amount_with_tax) as \"amountWithTax\", sum(brt.amount_without_tax) as \"amountWithoutTax\", re.parameter_8 , re.decimal_parameter_1 , re.decimal_parameter_2 , COALESCE(re.decimal_parameter_3, 0) as \"decimal_parameter_3\", brt.tax_percent  \n" +
            "from billing_rated_transaction brt \n" +
            "inner join rating_edr re on re.id = brt.edr_id \n" +
            "inner join billing_invoice_line bil on bil.id = brt.invoice_line_id \n" +
            "inner join billing_invoice bi on bi.id = bil.invoice_id \n" +
            "where code = 'DEPLACEMENT' \n" +
            "AND bil.invoice_id = :invoiceId \n" +
            "group by re.parameter_8, re.decimal_parameter_1 , re.decimal_parameter_2, re.decimal_parameter_3 ,brt.code, brt.tax_percent, re.quantity) \n" +
            "union all\n" +
            "(select brt.code,1, brt.amount_with_tax, brt.amount_without_tax, re.parameter_8 , re.decimal_parameter_1 , re.decimal_parameter_2 , COALESCE(re.decimal_parameter_3, 0) as \"decimal_parameter_3\", brt.tax_percent \n" +
            "from billing_rated_transaction brt  \n" +
            "inner join rating_edr re on re.id = brt.edr_id \n" +
            "inner join billing_invoice_line bil on bil.id = brt.invoice_line_id \n" +
            "inner join billing_invoice bi on bi.id = bil.invoice_id \n" +
            "where code = 'PLAFOND_JOURNALIER' \n" +
            "AND bil.invoice_id = :invoiceId)";

    /**
     * Combines two sources into one six-column shape: a date formatted DD/MM/YYYY, label, amount
     * without tax, tax rate, tax amount and amount with tax. Rated transactions are matched by
     * their own code, and invoice lines are matched by their accounting article code. The named
     * parameter appears in both branches, so the single binding in the caller fills both.
     */
    private static final String COM_RATED_TRANSACTION_CREDIT_NOTE_REQUEST =
            "select to_char(brt.usage_date, 'DD/MM/YYYY') , brt.description, brt.amount_without_tax, brt.tax_percent , brt.amount_tax, brt.amount_with_tax \n" +
                    "from billing_rated_transaction brt \n" +
                    "inner join billing_invoice_line bil on bil.id = brt.invoice_line_id \n" +
                    "inner join billing_invoice bi on bi.id = bil.invoice_id \n" +
                    "where bil.invoice_id = :invoiceId \n" +
                    "and brt.code in ('REMBOURSEMENT_DEPLACEMENT','REMBOURSEMENT_MONTANT_GLOBAL','REGULARISATION_DEPLACEMENT','REGULARISATION_MONTANT_GLOBAL','REGULARISATION_PLAFONNEMENT')\n" +
                    "\n" +
                    "union all \n" +
                    "\n" +
                    "select to_char(bil.value_date, 'DD/MM/YYYY')  , bil.label , bil.amount_without_tax , bil.tax_rate , bil.amount_tax , bil.amount_with_tax \n" +
                    "from billing_invoice_line bil \n" +
                    "inner join billing_accounting_article baa on baa.id = bil.accounting_article_id \n" +
                    "where bil.invoice_id = :invoiceId \n" +
                    "and baa.code in ('REGULARISATION_DEPLACEMENT','REGULARISATION_MONTANT_GLOBAL','REGULARISATION_PLAFONNEMENT')";

    /**
     * Uses the same six columns as the combined query but only the two REMBOURSEMENT codes from
     * rated transactions, so CreditNodeMapper can read rows from either query.
     */
    private static final String RATED_TRANSACTION_CREDIT_NOTE_REQUEST =
            "select to_char(brt.usage_date, 'DD/MM/YYYY'), brt.description, brt.amount_without_tax, brt.tax_percent , brt.amount_tax, brt.amount_with_tax \n" +
                    "from billing_rated_transaction brt \n" +
                    "inner join billing_invoice_line bil on bil.id = brt.invoice_line_id \n" +
                    "inner join billing_invoice bi on bi.id = bil.invoice_id \n" +
                    "where bil.invoice_id = :invoiceId \n" +
                    "and brt.code in ('REMBOURSEMENT_DEPLACEMENT','REMBOURSEMENT_MONTANT_GLOBAL')";

    /**
     * An empty list means either that no matching transactions exist or that a query error
     * occurred. Only the three caught exception types are swallowed, and an exception of one of
     * those types thrown by the mapper is swallowed as well.
     */
    public List<GroupTripDto> getGroupTripByInvoiceNumber(Long invoiceId) {
        try {
            Query query = getEntityManager().createNativeQuery(RATED_TRANSACTION_REQUEST);
            query.setParameter("invoiceId", invoiceId);

            // The query selects several columns, so each element comes back as an Object[] in
            // SELECT order.
            List<Object[]> result = query.getResultList();
            List<GroupTripDto> groupTripDtoList = new ArrayList<>();
            for (Object[] object : result) {
                GroupTripDto groupTripDto = GroupTripMapper.map(object);
                groupTripDtoList.add(groupTripDto);
            }
            return groupTripDtoList;
        } catch (IllegalArgumentException | IllegalStateException | PersistenceException e) {
            log.error("Error occurred during getGroupTripByInvoiceNumber", e);
            return Collections.emptyList();
        }
    }

    /**
     * Returns only refund rows taken from rated transactions, excluding regularisation entries.
     */
    public List<CreditNoteNode> getCreditNote(Long invoiceId) {
        try {
            Query query = getEntityManager().createNativeQuery(RATED_TRANSACTION_CREDIT_NOTE_REQUEST);
            query.setParameter("invoiceId", invoiceId);

            List<Object[]> result = query.getResultList();
            List<CreditNoteNode> creditNoteNodeList = new ArrayList<>();
            for (Object[] object : result) {
                CreditNoteNode creditNote = CreditNodeMapper.mapCreditNoteNode(object);
                creditNoteNodeList.add(creditNote);
            }
            return creditNoteNodeList;
        } catch (IllegalArgumentException | IllegalStateException | PersistenceException e) {
            log.error("Error occurred during getCreditNote", e);
            return Collections.emptyList();
        }
    }

    /**
     * Unlike getCreditNote, includes the regularisation codes and adds invoice lines whose
     * accounting article has a regularisation code, so the same invoice can yield more rows here.
     */
    public List<CreditNoteNode> getComCreditNote(Long invoiceId) {
        try {
            Query query = getEntityManager().createNativeQuery(COM_RATED_TRANSACTION_CREDIT_NOTE_REQUEST);
            query.setParameter("invoiceId", invoiceId);

            List<Object[]> result = query.getResultList();
            List<CreditNoteNode> comCreditNoteNodeList = new ArrayList<>();
            for (Object[] object : result) {
                CreditNoteNode comCreditNote = CreditNodeMapper.mapCreditNoteNode(object);
                comCreditNoteNodeList.add(comCreditNote);
            }
            return comCreditNoteNodeList;

        } catch (IllegalArgumentException | IllegalStateException | PersistenceException e) {
            log.error("Error occurred during getComCreditNote", e);
            return Collections.emptyList();
        }
    }

    /**
     * REQUIRES_NEW suspends any caller transaction, so this work commits or rolls back on its own.
     * The statement order is REINDEX first and ANALYSE second. The counts returned by
     * executeUpdate are ignored.
     */
    @JpaAmpNewTx
    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    public void executeReindexTableRatedTransactionAndAnalyse() {
        try {
            Query reindexQuery = this.getEntityManager().createNativeQuery("REINDEX TABLE billing_rated_transaction");
            reindexQuery.executeUpdate();
            Query analyseQuery = this.getEntityManager().createNativeQuery("ANALYSE billing_rated_transaction");
            analyseQuery.executeUpdate();
        } catch (Exception e) {
            log.error("an error occurred during executeReindexTableRatedEdr", e);
            throw e;
        }
    }
}
