/*
 * Searches invoices for an API using a hand-built native SQL query and count, runs native update
 * statements, cancels batches of invoices, and sets or clears a per-invoice reactivation flag
 * stored as a custom field. The search builds an inner query with one row per invoice and payment
 * combination. It appends the same filter text to both a paged select and a count query, which
 * share one parameter map, then groups the inner rows per invoice and maps the page through
 * mapObject. The count is checked against a provider custom-field limit before the page is read.
 * Cancellation and the flag setters have variants that open a new transaction, whose work commits
 * apart from the caller's.
 */
package fr.milevex.nsbf.opencell.service.billing;

import fr.milevex.nsbf.opencell.dto.apiManagement.InvoiceSortDto;
import fr.milevex.nsbf.opencell.dto.apiManagement.PageDto;
import fr.milevex.nsbf.opencell.dto.invoice.CustomInvoiceDto;
import fr.milevex.nsbf.opencell.dto.invoice.InvoiceApiResponseDto;
import fr.milevex.nsbf.opencell.dto.invoice.InvoiceColumnToSort;
import fr.milevex.nsbf.opencell.dto.invoice.InvoiceFilterDto;
import fr.milevex.nsbf.opencell.dto.invoice.InvoiceTypeCode;
import fr.milevex.nsbf.opencell.dto.payment.PaymentMean;
import fr.milevex.nsbf.opencell.dto.util.SortOrderEnum;
import fr.milevex.nsbf.opencell.mapper.invoice.CustomInvoiceMapper;
import fr.milevex.nsbf.opencell.service.util.QueryUtil;
import fr.milevex.nsbf.opencell.util.list.ListUtil;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.persistence.FlushModeType;
import javax.persistence.PersistenceException;
import javax.persistence.Query;
import javax.transaction.Transactional;
import javax.ws.rs.NotFoundException;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.admin.exception.BusinessException;
import org.cyberix.jpa.JpaAmpNewTx;
import org.cyberix.model.BaseEntity;
import org.cyberix.model.billing.Invoice;
import org.cyberix.model.shared.DateUtils;
import org.cyberix.service.base.PersistenceService;
import org.cyberix.service.billing.impl.BillingRunService;
import org.cyberix.service.billing.impl.InvoiceAgregateService;
import org.cyberix.service.billing.impl.InvoiceLineService;
import org.cyberix.service.billing.impl.InvoiceService;
import org.cyberix.service.billing.impl.RatedTransactionService;
import org.cyberix.service.crm.impl.ProviderService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * Stateless bean; getEntityManager and the log used by the query methods come from
 * PersistenceService, while the injected services below do the cancellation and flag updates.
 */
@Stateless
public class CustomInvoiceService extends PersistenceService<Invoice> {

    @Inject
    private ProviderService providerService;

    /**
     * Used only to check each invoice's billing run before a cancel, when the caller asks for it.
     */
    @Inject
    private CustomBillingRunService customBillingRunService;

    @Inject
    private BillingRunService billingRunService;

    @Inject
    private RatedTransactionService ratedTransactionService;

    @Inject
    private InvoiceService invoiceService;

    @Inject
    private InvoiceLineService invoiceLineService;

    @Inject
    private InvoiceAgregateService invoiceAgregateService;



    /**
     * Logger of this class, used by the cancellation and reactivation methods; the search and
     * update methods write to the inherited log instead.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(CustomInvoiceService.class);

    /**
     * limit and offset page only the select, while the count covers every match, so the page total
     * stays right. A null filter gives a bare query: no filters, no VALIDATED restriction and no
     * ORDER BY. Throws BusinessException when the count passes the provider limit, and rethrows
     * query errors after logging them.
     */
    @SuppressWarnings("unchecked")
    public InvoiceApiResponseDto getCustomInvoiceDto(Integer limit, Integer offset, InvoiceFilterDto invoiceFilterDto) {


        // Named parameters shared by the select and the count. Each filter appends identical text
        // to both queries, so every key put here exists in both and can be bound on both.
        Map<String, Object> parameters = new HashMap<>();
        try {

            // Counts distinct invoice numbers straight over the joined rows, because the joins can
            // repeat one invoice many times.
            String selectCount = " SELECT count(DISTINCT bi.invoice_number) ";
            String selectCountMultiple = " SELECT count(DISTINCT result.invoice_number) ";
            // Outer select over the inner rows, grouped per invoice. Inside a group the distinct
            // rows differ only in payment mean, reference and date, so count(1) is the number of
            // payments. With one payment, these three values are shown. With more, payment_mode
            // becomes MULTIPLE and reference and payment_date are null. Example: an invoice
            // matched by card operations 10 and 11 gives rows OC10 and OC11, so count(1) is 2 and
            // payment_mode is MULTIPLE.
            String select = "SELECT DISTINCT result.invoice_number, \n" +
                    " result.invoice_type, \n" +
                    " result.invoice_status, \n" +
                    " result.amount_with_tax,  \n" +
                    " result.invoice_date,  \n" +
                    " result.payer_Id,  \n" +
                    " result.last_name,  \n" +
                    " result.first_name,  \n" +
                    " result.contract_id,  \n" +
                    " result.to_status,  \n" +
                    " result.from_status, \n" +
                    " case when count(1)>1 then '" + PaymentMean.MULTIPLE.name() + "' else string_agg(result.payment_mean,'-') end as \"payment_mode\", \n" +
                    " case when count(1) = 1 then string_agg(result.transaction_reference, '-') end as \"reference\", \n" +
                    " case when count(1) = 1 then max(result.payment_date) end as \"payment_date\",  \n" +
                    " result.amount_without_tax, \n" +
                    " result.tax_amount, \n" +
                    " result.tax_percent, \n" +
                    " result.trader \n ";

            // invoice_status shows the invoice status while payment_status is NONE or PENDING, and
            // the payment status otherwise. contract_id is the billing account code up to the
            // first underscore, so C123_02 gives C123. payment_mean is null for WRITE_OFF and
            // PRO_DIV and otherwise falls back from the operation description to its template
            // description to its code. Direct-debit references join invoice number, recorded
            // operation id and request item id. Card references are OC plus the operation id.
            // Cheque dates use the due date instead of the matching date.
            String selectSubQuery = " \n SELECT DISTINCT " +
                    "bi.invoice_number as \"invoice_number\", " +
                    "it.code as \"invoice_type\", " +
                    "case when bi.payment_status IN ('NONE', 'PENDING') then bi.status else bi.payment_status end as \"invoice_status\", " +
                    "bi.amount_with_tax as \"amount_with_tax\", " +
                    "to_char(bi.invoice_date,'yyyy-MM-dd') as \"invoice_date\", " +
                    "bba.description as \"payer_id\", " +
                    "bba.lastname as \"last_name\", " +
                    "bba.firstname as \"first_name\", " +
                    "split_part(bba.code,'_',1) as \"contract_id\", " +
                    "wih.to_status as \"to_status\", " +
                    "wih.from_status as \"from_status\", " +
                    "case when (opPayment.code <> 'WRITE_OFF' and opPayment.code <> 'PRO_DIV') then coalesce(opPayment.description, " +
                    "(select aot_st2.description  from ar_occ_template aot_st2 where opPayment.code is not null and aot_st2.code=opPayment.code), opPayment.code) end as \"payment_mean\", " +
                    "case when (opPayment.code = 'PAY_DDT' or opPayment.code = 'REF_DDT') then concat(bi.invoice_number, '-',opFacture.id,'-',opFacture.ddrequest_item_id)" +
                    " when opPayment.code = 'PAY_CRD' then concat('OC',opPayment.id) else opPayment.payment_info end as \"transaction_reference\", " +
                    "to_char(case when (opPayment.code = 'PAY_CHK' or opPayment.code = 'REF_CHK') then opPayment.due_date when " +
                    "(opPayment.code <> 'WRITE_OFF' and opPayment.code <> 'PRO_DIV') then mcP.matching_date end,'yyyy-MM-dd') as \"payment_date\", \n" +
                    "bi.amount_without_tax as \"amount_without_tax\"," +
                    "bi.amount_tax as \"tax_amount\"," +
                    "coalesce(bia.tax_percent,0) as \"tax_percent\", " +
                    "opPayment.payment_info1 as \"trader\" " ;

            String sqlFrom = "from billing_invoice bi " +
                    "inner JOIN billing_billing_account bba ON bba.id = bi.billing_account_id  \n " +
                    "inner JOIN billing_invoice_type it ON it.id = bi.invoice_type_id  \n " +
                    "left join ar_account_operation opFacture ON bi.recorded_invoice_id = opFacture.id \n " +
                    "left join billing_invoice_line bil on bil.invoice_id = bi.id \n " +
                    "left join billing_accounting_article baa on bil.accounting_article_id = baa.id \n " +
                    "left join billing_rated_transaction brt on bil.id = brt.invoice_line_id \n " +
                    "left join wf_instance wi on bi.invoice_number = wi.entity_instance_code \n " +
                    "left join wf_instance_history wih on wi.id = wih.wf_instance_id \n " +
                    "left join ar_matching_amount amaF on amaF.account_operation_id = opFacture.id \n " +
                    "left join ar_matching_code amcF on amcF.id = amaF.matching_code_id \n " +
                    "left join ar_matching_code mcP on mcP.id = amcF.id \n " +
                    "left join ar_matching_amount amaP on mcP.id=amaP.matching_code_id \n " +
                    "left join ar_account_operation opPayment on amaP.account_operation_id = opPayment.id \n " +
                    "left join ar_occ_template aot on aot.code = opPayment.code \n " +
                    "left join billing_invoice_agregate bia on bia.invoice_id = bi.id and bia.tax_id is not null and bia.amount_tax != 0 \n " +
                    "where (wih.action_date = " +
                    "(select max(wih2.action_date) from wf_instance_history wih2 inner join wf_instance wi2 on wi2.id = wih2.wf_instance_id inner join billing_invoice bi2 on bi2.invoice_number = wi2.entity_instance_code where bi.invoice_number = bi2.invoice_number group by bi2.invoice_number )" +
                    " OR wih.action_date IS NULL) \n " +
                    " and (opPayment.transaction_type != 'I' or opPayment.transaction_type is null) \n " ;

            // Every non-aggregated outer column is grouped, so one invoice with two different
            // tax_percent or workflow values yields two result rows.
            String groupBy =
                    " GROUP BY " +
                    "result.invoice_number, result.invoice_type, result.invoice_status,result.amount_with_tax,result.invoice_date,result.payer_id, result.last_name, result.first_name," +
                    " result.amount_without_tax, result.tax_amount, result.tax_percent, result.contract_id, result.to_status, result.from_status, result.trader ";

            // The select starts with the outer query, then the inner select and its FROM, leaving
            // the inner where clause open for the filters. It is closed later by ') as result' and
            // the GROUP BY.
            StringBuffer finalQuerySelect = new StringBuffer(select);

            finalQuerySelect.append("from(");
            finalQuerySelect.append(selectSubQuery);
            finalQuerySelect.append(sqlFrom);

            // The count takes the same FROM and filters without the outer grouping, unless the
            // MULTIPLE search rebuilds it further down.
            StringBuffer finalQueryCount = new StringBuffer(selectCount);

            finalQueryCount.append(sqlFrom);

            if (invoiceFilterDto != null) {

                // Paramètres du filtre de recherche
                String invoiceNumber = invoiceFilterDto.getInvoiceNumber();
                InvoiceTypeCode invoiceTypeCode = invoiceFilterDto.getInvoiceType();
                String payerId = invoiceFilterDto.getUserReference();
                String contractId = invoiceFilterDto.getContractId();
                String lastName = invoiceFilterDto.getLastName();
                // The set built with false is matched against bi.payment_status and the one built
                // with true against bi.status.
                Set<String> nSBFInvoicePaymentStatus = invoiceFilterDto.createListLabelInvoiceStatus(false);
                Set<String> nSBFInvoiceStatus = invoiceFilterDto.createListLabelInvoiceStatus(true);
                List<String> chargeType = invoiceFilterDto.createListLabelChargeType();
                BigDecimal amountMin = invoiceFilterDto.getAmountMin();
                BigDecimal amountMax = invoiceFilterDto.getAmountMax();
                Date invoiceDateMin = invoiceFilterDto.getInvoiceDateMin();
                Date invoiceDateMax = invoiceFilterDto.getInvoiceDateMax();
                List<String> currentState = invoiceFilterDto.createListLabelCurrentState();
                List<String> previousState = invoiceFilterDto.createListLabelPreviousState();
                // When true, invoices with several payments are also sought, through a HAVING
                // clause added after grouping.
                boolean isFindMultiple = invoiceFilterDto.isMultipleOperationTypeCodeByPaymentMean();
                List<String> paymentMeanCode = invoiceFilterDto.createListLabelPaymentMeanCode();
                Date paymentDateMin = invoiceFilterDto.getPaymentDateMin();
                Date paymentDateMax = invoiceFilterDto.getPaymentDateMax();
                InvoiceSortDto invoiceSortDto = invoiceFilterDto.getSort();


                //Ajout du trader
                String trader = invoiceFilterDto.getTrader();

                // Filtre sur Numero de Titre
                if (invoiceNumber != null) {
                    finalQuerySelect.append(" AND bi.invoice_number = :invoiceNumber");
                    finalQueryCount.append(" AND bi.invoice_number = :invoiceNumber");
                    parameters.put("invoiceNumber", invoiceNumber);
                }

                // Filtre sur le type de titre
                if (invoiceTypeCode != null) {
                    finalQuerySelect.append(" AND it.code = :invoiceTypeCode");
                    finalQueryCount.append(" AND it.code = :invoiceTypeCode");
                    // The enum constant's name is compared with the invoice type code.
                    parameters.put("invoiceTypeCode", invoiceTypeCode.name());
                }

                // Filtre sur l'identifiant du contrat
                if (contractId != null) {
                    // Uses the same split_part expression as the selected contract_id, so the
                    // filter matches the value shown.
                    finalQuerySelect.append(" AND split_part(bba.code,'_',1) = :contractId");
                    finalQueryCount.append(" AND split_part(bba.code,'_',1) = :contractId");
                    parameters.put("contractId", contractId);
                }

                // Filtre sur l'identifiant du payer
                if (payerId != null) {
                    finalQuerySelect.append(" AND bba.description = :idPayer");
                    finalQueryCount.append(" AND bba.description = :idPayer");
                    parameters.put("idPayer", payerId);
                }

                // Filtre sur le nom de famille
                if (lastName != null) {
                    // gestion de * s'il est present
                    if (lastName.contains("*")) {
                        // Example: Dup* becomes Dup%, matched with LIKE case-insensitively, so
                        // Dupont and DUPUIS both match; without a star the test is a
                        // case-insensitive equality. In the LIKE branch, an underscore in the
                        // input also acts as a wildcard.
                        lastName = lastName.replace('*', '%');
                        finalQuerySelect.append(" AND lower(bba.lastname) LIKE lower(:lastName)");
                        finalQueryCount.append(" AND lower(bba.lastname) LIKE lower(:lastName)");
                    } else {
                        finalQuerySelect.append(" AND lower(bba.lastname) = lower(:lastName)");
                        finalQueryCount.append(" AND lower(bba.lastname) = lower(:lastName)");
                    }

                    parameters.put("lastName", lastName);
                }

                // Filtre sur les etats memoires
                if (!CollectionUtils.isEmpty(nSBFInvoiceStatus) && !CollectionUtils.isEmpty(nSBFInvoicePaymentStatus)) {
                    // When both status sets are given, an invoice must satisfy both IN lists at
                    // once.
                    finalQuerySelect.append(" AND (bi.status IN (:invoiceStatus) and bi.payment_status IN (:invoicePaymentStatus)) ");
                    finalQueryCount.append(" AND (bi.status IN (:invoiceStatus) and bi.payment_status IN (:invoicePaymentStatus)) ");
                    parameters.put("invoiceStatus", nSBFInvoiceStatus);
                    parameters.put("invoicePaymentStatus", nSBFInvoicePaymentStatus);

                } else if (!CollectionUtils.isEmpty(nSBFInvoiceStatus) && CollectionUtils.isEmpty(nSBFInvoicePaymentStatus)) {
                    finalQuerySelect.append(" AND bi.status IN (:invoiceStatus)  ");
                    finalQueryCount.append(" AND bi.status IN (:invoiceStatus)  ");
                    parameters.put("invoiceStatus", nSBFInvoiceStatus);

                } else if (CollectionUtils.isEmpty(nSBFInvoiceStatus) && !CollectionUtils.isEmpty(nSBFInvoicePaymentStatus)) {
                    finalQuerySelect.append(" AND bi.payment_status IN (:invoicePaymentStatus) ");
                    finalQueryCount.append(" AND  bi.payment_status IN (:invoicePaymentStatus) ");
                    parameters.put("invoicePaymentStatus", nSBFInvoicePaymentStatus);

                } else {
                    // With no status filter of either kind, the search is limited to VALIDATED
                    // invoices.
                    finalQuerySelect.append(" AND bi.status = 'VALIDATED' ");
                    finalQueryCount.append(" AND bi.status = 'VALIDATED' ");
                }

                // Filtre sur les types de frais
                if (ListUtil.isNotNullOrEmpty(chargeType)) {
                    // A code matches either the accounting article of an invoice line or a rated
                    // transaction of that line.
                    finalQuerySelect.append(" AND (baa.code IN (:chargeType) or brt.code in (:chargeType))");
                    finalQueryCount.append(" AND (baa.code IN (:chargeType) or brt.code in (:chargeType))");
                    parameters.put("chargeType", chargeType);
                }

                // Filtre sur les montants TTC
                if (amountMin != null && amountMax != null) {
                    // BETWEEN includes both bounds, so a range of 10 to 20 keeps invoices of
                    // exactly 10.00 and 20.00.
                    finalQuerySelect.append(" AND bi.amount_with_tax BETWEEN :amountMin AND :amountMax");
                    finalQueryCount.append(" AND bi.amount_with_tax BETWEEN :amountMin AND :amountMax");
                    parameters.put("amountMin", amountMin);
                    parameters.put("amountMax", amountMax);

                } else if (amountMin != null) {
                    finalQuerySelect.append(" AND bi.amount_with_tax >= :amountMin");
                    finalQueryCount.append(" AND bi.amount_with_tax >= :amountMin");
                    parameters.put("amountMin", amountMin);

                } else if (amountMax != null) {
                    finalQuerySelect.append(" AND bi.amount_with_tax <= :amountMax");
                    finalQueryCount.append(" AND bi.amount_with_tax <= :amountMax");
                    parameters.put("amountMax", amountMax);
                }

                // Filtre sur la date d'emission
                if (invoiceDateMin != null && invoiceDateMax != null) {
                    // Dates are compared as yyyy-MM-dd strings, whose text order is the date
                    // order. The start-of-day and end-of-day adjustments vanish when formatted, so
                    // both bounds are whole days and the maximum day is included.
                    finalQuerySelect.append(" AND to_char(bi.invoice_date, 'yyyy-MM-dd') BETWEEN :invoiceDateMin AND :invoiceDateMax");
                    finalQueryCount.append(" AND to_char(bi.invoice_date, 'yyyy-MM-dd') BETWEEN :invoiceDateMin AND :invoiceDateMax");
                    parameters.put("invoiceDateMin", DateUtils.formatDateWithPattern(DateUtils.setDateToStartOfDay(invoiceDateMin), "yyyy-MM-dd"));
                    parameters.put("invoiceDateMax", DateUtils.formatDateWithPattern(DateUtils.setDateToEndOfDay(invoiceDateMax), "yyyy-MM-dd"));

                } else if (invoiceDateMin != null) {
                    finalQuerySelect.append(" AND to_char(bi.invoice_date, 'yyyy-MM-dd') >= :invoiceDateMin");
                    finalQueryCount.append(" AND to_char(bi.invoice_date, 'yyyy-MM-dd')  >= :invoiceDateMin");
                    parameters.put("invoiceDateMin", DateUtils.formatDateWithPattern(DateUtils.setDateToStartOfDay(invoiceDateMin), "yyyy-MM-dd"));

                } else if (invoiceDateMax != null) {
                    finalQuerySelect.append(" AND to_char(bi.invoice_date, 'yyyy-MM-dd') <= :invoiceDateMax");
                    finalQueryCount.append(" AND to_char(bi.invoice_date, 'yyyy-MM-dd') <= :invoiceDateMax");
                    parameters.put("invoiceDateMax", DateUtils.formatDateWithPattern(DateUtils.setDateToEndOfDay(invoiceDateMax), "yyyy-MM-dd"));
                }

                //Filtre sur etat actuel
                if (ListUtil.isNotNullOrEmpty(currentState)) {
                    // Applies to the history row kept by the where clause, the latest per invoice.
                    // An invoice with no history has a null to_status, so this filter drops it.
                    finalQuerySelect.append(" AND wih.to_status IN (:currentStatus)");
                    finalQueryCount.append(" AND wih.to_status IN (:currentStatus)");
                    parameters.put("currentStatus", currentState);
                }

                //Filtre sur etat precedent
                if (ListUtil.isNotNullOrEmpty(previousState)) {
                    finalQuerySelect.append(" AND wih.from_status IN (:previousStatus)");
                    finalQueryCount.append(" AND wih.from_status IN (:previousStatus)");
                    parameters.put("previousStatus", previousState);
                }

                // Filtre sur les moyens de paiement

                String paymentMeanSubquery = " AND oppayment.code IN (:paymentMeanCode) ";
                // The exact text is kept in paymentMeanSubquery so the MULTIPLE branch can strip
                // it from the built query by string replacement. Changing the appended text
                // without that variable would leave the filter in the union half.
                if (ListUtil.isNotNullOrEmpty(paymentMeanCode)) {
                    finalQuerySelect.append(paymentMeanSubquery);
                    finalQueryCount.append(paymentMeanSubquery);
                    parameters.put("paymentMeanCode", paymentMeanCode);
                }

                // Filtre sur la date de paiement

                if (!Objects.isNull(paymentDateMin) && !Objects.isNull(paymentDateMax)) {
                    // Compares the payment operation's due date for every payment code. The Date
                    // objects are bound as they are, not as formatted strings like the invoice
                    // dates.
                    finalQuerySelect.append(" AND opPayment.due_date BETWEEN :paymentDateMin AND :paymentDateMax");
                    finalQueryCount.append(" AND opPayment.due_date BETWEEN :paymentDateMin AND :paymentDateMax");
                    parameters.put("paymentDateMin", paymentDateMin);
                    parameters.put("paymentDateMax", paymentDateMax);

                } else if (!Objects.isNull(paymentDateMin)) {
                    finalQuerySelect.append(" AND opPayment.due_date >= :paymentDateMin");
                    finalQueryCount.append(" AND opPayment.due_date >= :paymentDateMin");
                    parameters.put("paymentDateMin", paymentDateMin);

                } else if (!Objects.isNull(paymentDateMax)) {
                    finalQuerySelect.append(" AND opPayment.due_date <= :paymentDateMax");
                    finalQueryCount.append(" AND opPayment.due_date <= :paymentDateMax");
                    parameters.put("paymentDateMax", paymentDateMax);
                }

                //Filtre sur le trader
                if(trader != null){
                    // Both sides are trimmed and upper-cased, so ' abc' matches 'ABC'.
                    String queryTrader = " AND trim(upper(opPayment.payment_info1)) = trim(upper(:trader)) ";

                    finalQuerySelect.append(queryTrader);
                    finalQueryCount.append(queryTrader);
                    parameters.put("trader", trader);
                }

                // Closes the inner query; every filter must be appended before this, since filters
                // use inner aliases.
                finalQuerySelect.append(") as result");

                finalQuerySelect.append(groupBy);

                // Without codes, only the grouped query with the HAVING clause remains, keeping
                // invoices whose payment_mode is MULTIPLE. With payment mean codes, the result is
                // the filtered query UNION a copy without the payment mean filter but with the
                // HAVING clause. An invoice is then listed if one of its payments has a listed
                // mean, or if it has several payments.
                if (isFindMultiple) {
                    String addHaving = " HAVING CASE WHEN COUNT(1)>1 THEN '" + PaymentMean.MULTIPLE.name() + "' ELSE string_agg(result.payment_mean,'-') END = :paymentMeanCodeMultiple \n ";

                    // Bound on both queries; the rebuilt count wraps the select, so it holds this
                    // name too.
                    parameters.put("paymentMeanCodeMultiple", PaymentMean.MULTIPLE.name());

                    if (ListUtil.isNotNullOrEmpty(paymentMeanCode)) {
                        // String.replace removes every occurrence of the filter text, here the one
                        // inside the inner where clause.
                        StringBuffer finalQuerySelectUnionMultiple = new StringBuffer(finalQuerySelect.toString().replace(paymentMeanSubquery, ""));
                        StringBuffer finalQueryCountUnionMultiple = new StringBuffer(finalQueryCount.toString().replace(paymentMeanSubquery, ""));


                        finalQuerySelectUnionMultiple.append(addHaving);
                        finalQueryCountUnionMultiple.append(addHaving);

                        finalQuerySelect.append(" \n UNION \n");
                        finalQuerySelect.append(finalQuerySelectUnionMultiple.toString());

                    } else {
                        finalQuerySelect.append(addHaving);
                    }

                    // The count counts the distinct invoices of the final select. It is built
                    // before ORDER BY is appended, so the count carries no ordering.
                    finalQueryCount = new StringBuffer(selectCountMultiple + " from (" + finalQuerySelect + ") as result");
                }

                // Tri des resultats
                if (!Objects.isNull(invoiceSortDto) && !Objects.isNull(invoiceSortDto.getInvoiceColumnToSort())) {
                    // getRangSql supplies the ORDER BY text, and an empty value falls back to the
                    // invoice number column's. A null sort order is written back to the caller's
                    // DTO as DESC, and only ASC gives ascending order.
                    finalQuerySelect.append(" ORDER BY ");
                    SortOrderEnum defaultSortOrder = SortOrderEnum.DESC;
                    String columnToSort = invoiceSortDto.getInvoiceColumnToSort().getRangSql();
                    columnToSort = !StringUtils.isEmpty(columnToSort) ? columnToSort : InvoiceColumnToSort.INVOICE_NUMBER.getRangSql();

                    finalQuerySelect.append(columnToSort);
                    if (Objects.isNull(invoiceSortDto.getSortOrder())) {
                        invoiceSortDto.setSortOrder(defaultSortOrder);
                    }
                    String sortOrder = " DESC";
                    if (!Objects.isNull(invoiceSortDto.getSortOrder()) && invoiceSortDto.getSortOrder().equals(SortOrderEnum.ASC)) {
                        sortOrder = " ASC";
                    }
                    finalQuerySelect.append(sortOrder);

                } else {
                    // Defaults to descending invoice number. With a UNION, this ORDER BY sorts the
                    // whole union.
                    finalQuerySelect.append(" ORDER BY invoice_number DESC");
                }
            }else{
                // Without a filter there is no ORDER BY, so row order, and with it paging order,
                // is left to the database.
                finalQuerySelect.append(") as result");
                finalQuerySelect.append(groupBy);
            }

            // createNativeQuery returns each multi-column row as Object[], which is why the select
            // result is cast to List<Object[]>.
            Query querySelect = getEntityManager().createNativeQuery(finalQuerySelect.toString());
            Query queryCount = getEntityManager().createNativeQuery(finalQueryCount.toString());

            //inject parameters
            for (Map.Entry<String, Object> entryMap : parameters.entrySet()) {
                querySelect.setParameter(entryMap.getKey(), entryMap.getValue());
                queryCount.setParameter(entryMap.getKey(), entryMap.getValue());
            }

            // The single count result is cast to BigInteger, so the driver must return that type
            // for count; the total is then narrowed to int.
            int numberOfRecords = ((BigInteger) queryCount.getSingleResult()).intValue();

            // The provider custom field MAX_RESULT_FOR_API_INVOICE must hold a Long, since it is
            // unboxed to long here. Example: with a limit of 500 and 650 matches the call throws,
            // even if limit asks for only 20 rows.
            long maxResult = (Long) providerService.getProvider().getCfValueAsNullIfBlankOrEmpty("MAX_RESULT_FOR_API_INVOICE");

            if (numberOfRecords > maxResult) {
                throw new BusinessException("There are more " + maxResult + " results. Add filters");
            }

            // Paging is set only on the select, after the count has passed the limit check.
            QueryUtil.setMaxResult(limit, querySelect);
            QueryUtil.setFirstResult(offset, querySelect);

            List<Object[]> result = querySelect.getResultList();

            // An empty page, including one where offset lies past the last match, returns no page
            // data rather than a page carrying the total.
            if (CollectionUtils.isEmpty(result)) {
                return new InvoiceApiResponseDto(null, Collections.emptyList());
            }

            // limit serves as the page size and the count as the total element number.
            return mapObject(result, limit, numberOfRecords);

        } catch (IllegalArgumentException | IllegalStateException | PersistenceException e) {
            // Logged and rethrown unchanged, so the caller still sees the original query
            // exception.
            log.error("Error occurred during get", e);
            throw e;
        }
    }

    /**
     * Builds the page from the page size and total. Each row is passed in list order to
     * CustomInvoiceMapper.map, so the outer select's column order is the row layout the mapper
     * receives.
     */
    public InvoiceApiResponseDto mapObject(List<Object[]> result, Integer numberElementByPage, Integer totalElement) {
        List<CustomInvoiceDto> customInvoiceDtoList = new ArrayList<>();
        PageDto pageDto = new PageDto(numberElementByPage, totalElement);
        for (Object[] customInvoice : result) {
            CustomInvoiceDto customInvoiceDto = CustomInvoiceMapper.map(customInvoice);
            customInvoiceDtoList.add(customInvoiceDto);
        }
        return new InvoiceApiResponseDto(pageDto, customInvoiceDtoList);
    }

    /**
     * Runs the given native statement in a new transaction that commits apart from the caller's.
     * Each params entry is bound by name, and null params binds nothing. Any query error is logged
     * and reported as 0 rows, so a failure looks the same as an update that touched nothing.
     */
    @JpaAmpNewTx
    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    public int executeNativeUpdateQueryWithTransaction(String query, Map<String, Object> params) {
        try {
            Query updateQuery = getEntityManager().createNativeQuery(query);
            if (params != null) {
                Iterator<Map.Entry<String, Object>> entryIterator = params.entrySet().iterator();
                while (entryIterator.hasNext()) {
                    Map.Entry<String, Object> entry = entryIterator.next();
                    updateQuery.setParameter(entry.getKey(), entry.getValue());
                }
            }
            // With COMMIT flush mode, pending changes of this persistence context need not be
            // flushed before the statement runs.
            updateQuery.setFlushMode(FlushModeType.COMMIT);
            return updateQuery.executeUpdate();
        } catch (IllegalStateException | IllegalArgumentException | PersistenceException e) {
            log.warn("an error occurred during deleting on rating_edr table, case except final version", e);
            return 0;
        }
    }

    /**
     * Same binding and error handling as the method above, but runs in the caller's transaction
     * (REQUIRED by default for a stateless bean) and leaves the flush mode as it is.
     */
    public int executeNativeUpdateQuery(String query, Map<String, Object> params) {
        try {
            Query updateQuery = getEntityManager().createNativeQuery(query);
            if (params != null) {
                Iterator<Map.Entry<String, Object>> entryIterator = params.entrySet().iterator();
                while (entryIterator.hasNext()) {
                    Map.Entry<String, Object> entry = entryIterator.next();
                    updateQuery.setParameter(entry.getKey(), entry.getValue());
                }
            }

            return updateQuery.executeUpdate();
        } catch (IllegalStateException | IllegalArgumentException | PersistenceException e) {
            log.warn("an error occurred during deleting on rating_edr table, case except final version", e);
            return 0;
        }
    }

    /**
     * Cancel a lot of invoices in a new transaction
     *
     * @param invoices list of invoices to remove by lot
     */
    @JpaAmpNewTx
    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    public void cancelInvoicesCommitByLotInvoices(List<Invoice> invoices, boolean isTestIsAllowedCancelBillingRun, boolean useNativeCancelInvoices) {
        // Called through this, so the container does not apply the target's @Transactional
        // interceptor; all cancellation work runs in the new transaction opened here.
        cancelInvoicesByLotInvoices(invoices, isTestIsAllowedCancelBillingRun, useNativeCancelInvoices);
    }

    /**
     * Cancels the given invoices in the current transaction. Throws NotFoundException for an empty
     * list, or for a list where every invoice lacks an id. With isTestIsAllowedCancelBillingRun,
     * each invoice's billing run is checked before anything changes. Any failure in the chosen
     * path is rethrown as a BusinessException.
     */
    @Transactional
    public void cancelInvoicesByLotInvoices(List<Invoice> invoices, boolean isTestIsAllowedCancelBillingRun, boolean useNativeCancelInvoices) {
        LOGGER.debug("Start cancelInvoices");

        if (CollectionUtils.isEmpty(invoices)) {
            throw new NotFoundException("The invoices list is empty");
        }

        if (isTestIsAllowedCancelBillingRun) {
            // Pour chaque facture, on vérifie si l’annulation de l’édition est autorisée
            // en fonction la logique centralisée dans isAllowedCancelBillingRun()
            for (Invoice eachInvoice : invoices) {

                // A missing billing run, or a run without an id, is passed to the check as null.
                Long billingRunId = (eachInvoice.getBillingRun() != null
                        && eachInvoice.getBillingRun().getId() != null) ? eachInvoice.getBillingRun().getId() : null;

                // Its return value is ignored, so this check can only stop the cancel by throwing.
                customBillingRunService.isAllowedCancelBillingRun(billingRunId, true);
            }
        }

        // Récupération des ids de toutes les factures à traiter

        List<Long> invoicesIdsToTreated = invoices.stream()
                .map(BaseEntity::getId)
                .filter(id -> id != null)
                .sorted()
                .collect(Collectors.toList());

        // Ids were collected without nulls and sorted ascending; this list is empty only when
        // every invoice had a null id.
        if (CollectionUtils.isEmpty(invoicesIdsToTreated)) {
            throw new NotFoundException("The invoicesIdsToTreated list is empty");
        }

        // The native path cancels each invoice object itself, including any without an id. The
        // other path works only on the collected ids.
        if(useNativeCancelInvoices){
            // Version native

            try {
                log.debug("Start invoiceService.cancelInvoice");
                invoices.forEach(eachInvoice -> {
                    invoiceService.cancelInvoice(eachInvoice);
                    // Flushing after each invoice makes a database error surface on that invoice
                    // rather than at commit, and the loop stops there.
                    invoiceService.getEntityManager().flush();
                });
                log.debug("Stop invoiceService.cancelInvoice");
            } catch (Exception exception) {
                // Only the message is kept; the caught exception is not attached as the cause.
                throw new BusinessException(exception.getMessage());
            }


        } else {
            // Version old

            try {


                // Steps run by id in this order: supplemental rated transactions deleted, rated
                // transactions uninvoiced, invoice lines deleted then cancelled, invoices deleted,
                // then invoice aggregates deleted. All of them run in the current transaction and
                // share the same sorted id list.
                LOGGER.debug("Start ratedTransactionService.deleteSupplementalRTs");
                ratedTransactionService.deleteSupplementalRTs(invoicesIdsToTreated);
                LOGGER.debug("Start ratedTransactionService.uninvoiceRTs");
                ratedTransactionService.uninvoiceRTs(invoicesIdsToTreated);


                LOGGER.debug("Start invoiceLineService.deleteByAssociatedInvoice");
                invoiceLineService.deleteByAssociatedInvoice(invoicesIdsToTreated);
                LOGGER.debug("Start invoiceLineService.cancelIlForRemoveByInvoices");
                invoiceLineService.cancelIlForRemoveByInvoices(invoicesIdsToTreated);


                LOGGER.debug("Start invoiceService.deleteInvoices");
                invoiceService.deleteInvoices(invoicesIdsToTreated);

                LOGGER.debug("Start invoiceAgregateService.deleteInvoiceAgregates");
                invoiceAgregateService.deleteInvoiceAgregates(invoicesIdsToTreated);


            } catch (Exception exception) {
                throw new BusinessException(exception.getMessage());
            }
        }





        LOGGER.debug("End cancelInvoices");
    }


    /**
     * Check if reactivate contract is already done for the given invoice
     *
     * @param invoice invoice to check
     * @return true if the reactivation has already been done
     */
    public boolean isReactivateContractAlreadyDone(Invoice invoice) {
        LOGGER.debug("Start isReactivateContractAlreadyDone");

        Boolean reactivateAlreadyDone = (Boolean) invoice.getCfValueAsNullIfBlankOrEmpty(
                "CONTRAT_REACTIVATE_NOTIFICATION_SENDING");


        LOGGER.debug("Exit isReactivateContractAlreadyDone");

        // A null custom field value counts as not done.
        return reactivateAlreadyDone != null && reactivateAlreadyDone;
    }

    /**
     * Loads the invoice in a new transaction and marks it done, passing refresh to findById. A
     * flush inside the try makes database errors of the update surface here, where throwException
     * chooses between rethrowing and logging a warning. Without flush, such errors surface at the
     * new transaction's commit, outside this handler.
     */
    @JpaAmpNewTx
    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    @Transactional
    public void setReactivateContractAlreadyDoneByNewTransaction(Long invoiceId, boolean refresh, boolean flush, boolean throwException) {
        LOGGER.debug("Start setReactivateContractAlreadyDoneByNewTransaction = {}", invoiceId);

        try {
            Invoice invoice = invoiceService.findById(invoiceId, refresh);
            setReactivateContractAlreadyDone(invoice);

            if(flush){
                invoiceService.getEntityManager().flush();

            }

        } catch (Exception e){
            if(throwException){
                throw e;
            }
            LOGGER.warn("Erreur dans setReactivateContractAlreadyDoneByNewTransaction : {}", e.getMessage());
        }

        LOGGER.debug("Exit setReactivateContractAlreadyDoneByNewTransaction");
    }
    /**
     * Sets the custom field to TRUE and saves through invoiceService.update, within the caller's
     * transaction.
     */
    public void setReactivateContractAlreadyDone(Invoice invoice) {
        LOGGER.debug("Start setReactivateContractAlreadyDone");
        invoice.setCfValue("CONTRAT_REACTIVATE_NOTIFICATION_SENDING", Boolean.TRUE);

        invoiceService.update(invoice);

        LOGGER.debug("Exit setReactivateContractAlreadyDone");
    }

    /**
     * Same pattern as the setter, but clears the flag and always logs and swallows any exception,
     * with no option to rethrow.
     */
    @JpaAmpNewTx
    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    @Transactional
    public void unsetReactivateContractAlreadyDoneByNewTransaction(Long invoiceId, boolean removeCfValue, boolean refresh, boolean flush) {
        LOGGER.debug("Start unsetReactivateContractAlreadyDoneByNewTransaction");

        try {

            Invoice invoice = invoiceService.findById(invoiceId, refresh);

            unsetReactivateContractAlreadyDone(invoice, removeCfValue);

            invoiceService.update(invoice);

            if (flush) {
                invoiceService.getEntityManager().flush();
            }
        }catch (Exception e){
            LOGGER.warn("Erreur dans unsetReactivateContractAlreadyDoneByNewTransaction : {}", e.getMessage());
        }

        LOGGER.debug("Exit unsetReactivateContractAlreadyDoneByNewTransaction");
    }
    /**
     * Removing the field or setting it to FALSE both make isReactivateContractAlreadyDone return
     * false; the choice only decides whether the field stays stored.
     */
    public void unsetReactivateContractAlreadyDone(Invoice invoice, boolean removeCfValue) {
        LOGGER.debug("Start unsetReactivateContractAlreadyDone");

        if (removeCfValue) {
            invoice.removeCfValue("CONTRAT_REACTIVATE_NOTIFICATION_SENDING");
        } else {
            invoice.setCfValue("CONTRAT_REACTIVATE_NOTIFICATION_SENDING", Boolean.FALSE);
        }

        invoiceService.update(invoice);

        LOGGER.debug("Exit unsetReactivateContractAlreadyDone");
    }

}
