/*
 * Searches account operations for an API with a native SQL query built from optional filters, and
 * looks up unpaid invoice operations and direct-debit operations through JPQL. The search builds a
 * select query and a count query from one shared FROM clause, and adds each filter to both with
 * the same named parameters. It then checks the count against a provider-level limit, and pages
 * and maps the selected rows into response DTOs. The unpaid-invoice lookups chain: one method
 * loads a customer account's unpaid recorded invoices, and another keeps those whose reject code
 * counts as a business error.
 */
package fr.milevex.nsbf.opencell.service.billing;

import fr.milevex.nsbf.opencell.dto.accountOperation.AccountOperationApiResponseDto;
import fr.milevex.nsbf.opencell.dto.accountOperation.AccountOperationColumnToSort;
import fr.milevex.nsbf.opencell.dto.accountOperation.AccountOperationFilterDto;
import fr.milevex.nsbf.opencell.dto.accountOperation.CustomAccountOperationDto;
import fr.milevex.nsbf.opencell.dto.apiManagement.AccountOperationSortDto;
import fr.milevex.nsbf.opencell.dto.apiManagement.PageDto;
import fr.milevex.nsbf.opencell.dto.sps.RejectReasonCode;
import fr.milevex.nsbf.opencell.dto.util.SortOrderEnum;
import fr.milevex.nsbf.opencell.mapper.accountOperation.CustomAccountOperationMapper;
import fr.milevex.nsbf.opencell.service.util.QueryUtil;
import fr.milevex.nsbf.opencell.util.constant.audit.CustomFieldUtil;
import fr.milevex.nsbf.opencell.util.list.ListUtil;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.ejb.Stateless;
import javax.inject.Inject;
import javax.persistence.PersistenceException;
import javax.persistence.Query;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.model.payments.AccountOperation;
import org.cyberix.model.payments.CustomerAccount;
import org.cyberix.model.payments.RecordedInvoice;
import org.cyberix.service.base.PersistenceService;
import org.cyberix.service.crm.impl.ProviderService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

@Stateless
public class CustomAccountOperationService extends PersistenceService<AccountOperation> {
    private static final Logger LOGGER = LoggerFactory.getLogger(CustomAccountOperationService.class);

    /**
     * Supplies the provider whose custom field caps how many rows a search may match.
     */
    @Inject
    private ProviderService providerService;
    
    /**
     * Returns one page of matching payment operations together with the total match count; limit
     * and offset page only the select query, and a null filter runs the search with no condition
     * and no ORDER BY.
     */
    public AccountOperationApiResponseDto getCustomAccountOperationDto(Integer limit, Integer offset, AccountOperationFilterDto accountOperationFilterDto) {

        Map<String, Object> parameters = new HashMap<>();
        
	    try {
            // The select builds a transaction reference from the operation code: direct-debit
            // payments and refunds join the request item reference, the invoice operation id and
            // its request item id with dashes; cheques use payment_info; card payments use 'OC'
            // followed by the id (id 42 gives OC42); any other code yields null. The count query
            // reuses the same FROM and WHERE text, so the total and the page see the same filters.
            String selectCount = " Select count(*) ";
        	// Request String
        		String selectSubQuery ="SELECT DISTINCT opPaiment.id as \"operation_id\","
        			+"\nopPaiment.code as \"operation_code\","
        			+"\ncase when (opPaiment.code = 'PAY_DDT' or opPaiment.code = 'REF_DDT') then concat(adi.reference, '-',opFacture.id,'-',opFacture.ddrequest_item_id)"
        			+"\nwhen opPaiment.code in ('PAY_CHK','REF_CHK') then opPaiment.payment_info"
        			+"\nwhen opPaiment.code = 'PAY_CRD' then concat('OC',opPaiment.id) end as \"transaction_reference\","
        			+"\ncase when (opPaiment.code in ('PAY_DDT','REF_DDT')) then adi.reference else opPaiment.reference end as \"invoice_number\","
        			+"\nto_char(opPaiment.transaction_date,'yyyy-MM-dd') as \"date_operation\","
        			+"\nto_char(opPaiment.due_date,'yyyy-MM-dd') as \"date_effet\","
        			+"\nopPaiment.amount as \"montant\"\n"
        			+ ", ae.description as \"numero_client\" \n"
        		;

        		// Left joins go from the payment operation to its direct-debit request item, then
        		// to the invoice whose number equals that item's reference, then to that invoice's
        		// own account operations, so rows without a request item keep null invoice
        		// columns. The comma join and its WHERE condition tie each row to its customer
        		// account and open the WHERE clause, so every filter below can start with AND.
        		String sqlFrom =   "from ar_account_operation opPaiment"
        		+"\nleft join ar_ddrequest_item adi on opPaiment.ddrequest_item_id = adi.id"
        		+"\nleft join billing_invoice bi on bi.invoice_number = adi.reference"
        		+"\nleft join ar_account_operation opFacture on bi.id = opfacture.invoice_id"
        		+ " , \nar_customer_account ae \n"
        		+ "where opPaiment.customer_account_id = ae.id "
        	;

            StringBuilder finalQuerySelect = new StringBuilder(selectSubQuery);
            finalQuerySelect.append(sqlFrom);

            StringBuilder finalQueryCount = new StringBuilder(selectCount);
            finalQueryCount.append(sqlFrom);

            // Each filter is appended to both builders and its value stored once in the parameter
            // map; a null field leaves its condition out.
            if(accountOperationFilterDto != null){
                String userReference = accountOperationFilterDto.getUserReference();
                String invoiceNumber = accountOperationFilterDto.getInvoiceNumber();
                String paymentInfo = accountOperationFilterDto.getPaymentInfo();
                String cardTransaction = accountOperationFilterDto.getCardTransaction();
                List<String> operationCodesEnum = accountOperationFilterDto.createListLabelOperationCodes();
                Date minTransactionDate = accountOperationFilterDto.getMinTransactionDate();
                Date maxTransactionDate = accountOperationFilterDto.getMaxTransactionDate();
                Date minEffectDate = accountOperationFilterDto.getMinEffectDate();
                Date maxEffectDate = accountOperationFilterDto.getMaxEffectDate();
                BigDecimal amountMin = accountOperationFilterDto.getAmountMin();
                BigDecimal amountMax = accountOperationFilterDto.getAmountMax();
                AccountOperationSortDto accountOperationSort = accountOperationFilterDto.getSort();

                if(userReference != null){
                	finalQuerySelect.append(" AND ae.description = :userReference");
                    finalQueryCount.append(" AND ae.description = :userReference");
                    parameters.put("userReference", userReference);
                }

                if(invoiceNumber != null){
                    // position(...) <> 0 makes this a substring match, so 123 matches a reference
                    // such as FA-0123-X; direct-debit codes are matched against the request item
                    // reference, and other codes against the payment's own reference.
                    finalQuerySelect.append(" AND (case when (opPaiment.code in ('PAY_DDT','REF_DDT')) then position(:invoiceNumber in adi.reference) <> 0 else  position(:invoiceNumber in opPaiment.reference) <>0 end)");
                    finalQueryCount.append(" AND (case when (opPaiment.code in ('PAY_DDT','REF_DDT')) then position(:invoiceNumber in adi.reference) <> 0 else  position(:invoiceNumber in opPaiment.reference) <>0 end)");
                    parameters.put("invoiceNumber", invoiceNumber);
                }

                if(paymentInfo != null){
                	// Setting a cheque number also limits the rows to cheque payments and refunds.
                	finalQuerySelect.append(" AND opPaiment.code in ('PAY_CHK','REF_CHK') AND opPaiment.payment_info = :paymentInfo");
                	finalQueryCount.append(" AND opPaiment.code in ('PAY_CHK','REF_CHK') AND opPaiment.payment_info = :paymentInfo");
                    parameters.put("paymentInfo", paymentInfo);
                }

                if(cardTransaction != null) {
                	// The value is compared with the same 'OC' plus id text the select returns, so
                	// OC42 finds operation 42 only if it is a card payment.
                	finalQuerySelect.append(" AND opPaiment.code = 'PAY_CRD' AND concat('OC',opPaiment.id) = :cardTransaction");
                	finalQueryCount.append(" AND opPaiment.code = 'PAY_CRD' AND concat('OC',opPaiment.id) = :cardTransaction");
                	parameters.put("cardTransaction", cardTransaction);
                }

                // The code list is bound as one collection parameter and expanded into the IN
                // list.
                if(operationCodesEnum != null){
                	finalQuerySelect.append(" AND opPaiment.code IN (:operationCodes)");
                	finalQueryCount.append(" AND opPaiment.code IN (:operationCodes)");
                    parameters.put("operationCodes", operationCodesEnum);
                }

                if(amountMin != null && amountMax != null){
                	finalQuerySelect.append(" AND case when (opPaiment.transaction_type = 'I') then opFacture.amount BETWEEN :amountMin AND :amountMax when (opPaiment.transaction_type != 'I') then opPaiment.amount BETWEEN :amountMin AND :amountMax end ");
                    finalQueryCount.append(" AND case when (opPaiment.transaction_type = 'I') then opFacture.amount BETWEEN :amountMin AND :amountMax when (opPaiment.transaction_type != 'I') then opPaiment.amount BETWEEN :amountMin AND :amountMax end ");
                    parameters.put("amountMin", amountMin);
                    parameters.put("amountMax", amountMax);
                }else if (amountMin != null) {
                	finalQuerySelect.append(" AND case when (opPaiment.transaction_type = 'I') then opFacture.amount >= :amountMin when (opPaiment.transaction_type != 'I') then opPaiment.amount >= :amountMin end ");
                	finalQueryCount.append(" AND case when (opPaiment.transaction_type = 'I') then opFacture.amount >= :amountMin when (opPaiment.transaction_type != 'I') then opPaiment.amount >= :amountMin end ");
                	parameters.put("amountMin", amountMin);
                	}else if (amountMax != null) {
                        finalQuerySelect.append(" AND case when (opPaiment.transaction_type = 'I') then opFacture.amount <= :amountMax when (opPaiment.transaction_type != 'I') then opPaiment.amount <= :amountMax end ");
                        finalQueryCount.append(" AND case when (opPaiment.transaction_type = 'I') then opFacture.amount <= :amountMax when (opPaiment.transaction_type != 'I') then opPaiment.amount <= :amountMax end ");
                        parameters.put("amountMax", amountMax);
                    }

                // BETWEEN includes both ends; when only one bound is set, an open-ended comparison
                // is used instead.
                if(minTransactionDate!=null && maxTransactionDate!=null){
                	finalQuerySelect.append(" AND opPaiment.transaction_date BETWEEN :minTransactionDate AND :maxTransactionDate ");
                    finalQueryCount.append(" AND opPaiment.transaction_date BETWEEN :minTransactionDate AND :maxTransactionDate ");
                    parameters.put("minTransactionDate", minTransactionDate);
                    parameters.put("maxTransactionDate", maxTransactionDate);
                }else if(minTransactionDate!=null){
                    finalQuerySelect.append(" AND opPaiment.transaction_date >= :minTransactionDate");
                    finalQueryCount.append(" AND opPaiment.transaction_date >= :minTransactionDate");
                    parameters.put("minTransactionDate", minTransactionDate);
                }else if(maxTransactionDate!=null){
                	finalQuerySelect.append(" AND opPaiment.transaction_date <= :maxTransactionDate");
                    finalQueryCount.append(" AND opPaiment.transaction_date <= :maxTransactionDate");
                    parameters.put("maxTransactionDate", maxTransactionDate);
                }

                // Effect dates filter on due_date, the column returned as date_effet.
                if(!Objects.isNull(minEffectDate) && !Objects.isNull(maxEffectDate)){
                	finalQuerySelect.append(" AND opPaiment.due_date BETWEEN :minEffectDate AND :maxEffectDate");
                    finalQueryCount.append(" AND opPaiment.due_date BETWEEN :minEffectDate AND :maxEffectDate");
                    parameters.put("minEffectDate", minEffectDate);
                    parameters.put("maxEffectDate", maxEffectDate);
                }else if(!Objects.isNull(minEffectDate)){
                	finalQuerySelect.append(" AND opPaiment.due_date >= :minEffectDate");
                    finalQueryCount.append(" AND opPaiment.due_date >= :minEffectDate");
                    parameters.put("minEffectDate", minEffectDate);
                }else if(!Objects.isNull(maxEffectDate)){
                	finalQuerySelect.append(" AND opPaiment.due_date <= :maxEffectDate");
                    finalQueryCount.append(" AND opPaiment.due_date <= :maxEffectDate");
                    parameters.put("maxEffectDate", maxEffectDate);
                }

                // The sort goes on the select only, since ordering cannot change the count;
                // without a sort column, rows come in descending transaction-date order.
                String defaultSort = AccountOperationColumnToSort.TRANSACTION_DATE.getFormattedSortColum();
                if (!Objects.isNull(accountOperationSort) && !Objects.isNull(accountOperationSort.getAccountOperationColumnToSort())) {
                	finalQuerySelect.append(" ORDER BY ");
                	AccountOperationColumnToSort accountOperationColumnToSort = accountOperationSort.getAccountOperationColumnToSort();
                	String columnToSort = defaultSort;

                    if(accountOperationColumnToSort != null) {
                    	columnToSort = accountOperationColumnToSort.getFormattedSortColum();
                    }

                	finalQuerySelect.append(columnToSort);
                    String sortOrder = " DESC";
                    // Any sort order other than an explicit ASC, including null, gives descending
                    // order.
                    if(!Objects.isNull(accountOperationSort.getSortOrder()) && accountOperationSort.getSortOrder().equals(SortOrderEnum.ASC)){
                        sortOrder = " ASC";
                    }
                    finalQuerySelect.append(sortOrder);
                }else {
                	finalQuerySelect.append(" ORDER BY ").append(defaultSort).append(" DESC");
                }
            }

            Query querySelect = getEntityManager().createNativeQuery(finalQuerySelect.toString());
            Query queryCount = getEntityManager().createNativeQuery(finalQueryCount.toString());
            
            //Set unique parameters for each query
            for (Map.Entry<String, Object> entryMap : parameters.entrySet()) {
            	querySelect.setParameter(entryMap.getKey(), entryMap.getValue());
            	queryCount.setParameter(entryMap.getKey(), entryMap.getValue());
            }
            
            // The native count comes back as a BigInteger here and is narrowed to int for the page
            // metadata.
            int numberOfRecords = ((BigInteger) queryCount.getSingleResult()).intValue();

            // The count is checked before any row is fetched: with a limit of 1000 and 1500
            // matches, a BusinessException asks the caller to add filters instead of returning a
            // page.
            long maxResult = (Long)providerService.getProvider().getCfValueAsNullIfBlankOrEmpty("MAX_RESULT_FOR_API_ACCOUNT_OPERATION");
            if (numberOfRecords > maxResult) {
            	throw new BusinessException("There are more "+maxResult+" results. Add filters");
            }
            
            // Paging is applied after the count and only to the select, so numberOfRecords stays
            // the total across all pages.
            QueryUtil.setMaxResult(limit, querySelect);
            QueryUtil.setFirstResult(offset, querySelect);
            
            List<Object[]> result = querySelect.getResultList();
            
            if (CollectionUtils.isEmpty(result)) {
                // An empty page carries no PageDto; a query error is logged and thrown.
                return new AccountOperationApiResponseDto(null, Collections.emptyList());
            }
            // limit becomes the page size in the PageDto, with the full match count as the total.
            return mapObject(result, limit, numberOfRecords);
        } catch (IllegalArgumentException | IllegalStateException | PersistenceException e) {
        	// Only these argument and persistence errors are logged here, and each is rethrown
        	// unchanged.
        	LOGGER.error("Error occurred during get", e);
            throw e;
        }
    }

	/**
	 * Maps each raw row through CustomAccountOperationMapper in query order, and wraps the list
	 * with page metadata built from the page size and the total element count.
	 */
	public AccountOperationApiResponseDto mapObject(List<Object[]> result, Integer numberElementByPage, Integer totalElement) {
        List<CustomAccountOperationDto> customAccountOperationDtoList = new ArrayList<>();
        PageDto pageDto = new PageDto(numberElementByPage, totalElement);

        for (Object[] customAccountOperation : result) {
            CustomAccountOperationDto customAccountOperationDto = CustomAccountOperationMapper.map(customAccountOperation);
            customAccountOperationDtoList.add(customAccountOperationDto);
        }
        return new AccountOperationApiResponseDto(pageDto, customAccountOperationDtoList);
    }

    /**
     * Loads the given customer account's recorded invoices with code INV_CRN whose invoice payment
     * status is UNPAID; a query failure is logged and returns an empty list, the same result as no
     * match.
     */
    public List<AccountOperation> findUnpaidInvCrnByCustomer(CustomerAccount customerAccount) {
        Query query = getEntityManager().createQuery("Select ri from RecordedInvoice ri where ri.customerAccount =:customerAccount and ri.invoice.paymentStatus = 'UNPAID' and ri.code = 'INV_CRN'");
        query.setParameter("customerAccount", customerAccount);
        try {
            return query.getResultList();
        } catch (IllegalStateException | IllegalArgumentException | PersistenceException e) {
            LOGGER.error("An exception raises during findUnpaidInvCrnByCustomer", e);
            return Collections.emptyList();
        }
    }

	/**
	 * Keeps the operations whose invoice carries an SPS reject code that RejectReasonCode classes
	 * as a business error. A blank reject-code custom field counts as absent and drops the
	 * operation. Each element is cast to RecordedInvoice, as findUnpaidInvCrnByCustomer supplies,
	 * and input with no element gives an empty list.
	 */
	public List<AccountOperation> getAccountOperationOfUnpaidInvoicesForBusinessError(List<AccountOperation> accountOperations) {
        if (ListUtil.checkIfListHasAtLeastOneElement(accountOperations)) {
            return accountOperations.stream()
                    .map(accountOperation -> ((RecordedInvoice) accountOperation))
                    .filter(recordedInvoice -> !Objects.isNull(recordedInvoice.getInvoice().getCfValueAsNullIfBlankOrEmpty(CustomFieldUtil.getSpsRejectCode()))
                            && RejectReasonCode.isBusinessErrorCode(RejectReasonCode.getRejectReasonCodeByCode((String) recordedInvoice.getInvoice().getCfValueAsNullIfBlankOrEmpty(CustomFieldUtil.getSpsRejectCode()))))
                    .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

	/**
	 * Chains the two steps: it loads the customer's unpaid INV_CRN invoices, then keeps those
	 * rejected for a business error.
	 */
	public List<AccountOperation> getAccountOperationOfUnpaidInvoicesForBusinessErrorByCustomerAccount(CustomerAccount customerAccount) {
        List<AccountOperation> accountOperations = findUnpaidInvCrnByCustomer(customerAccount);
        return getAccountOperationOfUnpaidInvoicesForBusinessError(accountOperations);
    }
    /**
     * Finds the single operation of the given type linked to a direct-debit request item, with the
     * Hibernate query cache turned off for this query. Any query failure, such as no match or
     * several matches, is only logged. A null id, a null type or a failed lookup then ends in a
     * BusinessException that names both values, so the method never returns null.
     */
    public AccountOperation getAccountOperationByDDRequestItemIdAndTransactionType(Long dDRequestItemId,String transactionType) {

        AccountOperation accountOperation = null;
        if (dDRequestItemId != null && transactionType!=null) {
            try {
                accountOperation=(AccountOperation) getEntityManager().createQuery("select ao from AccountOperation ao where ao.type = :TransactionType and ao.ddRequestItem.id = :Id ")
                        .setParameter("Id", dDRequestItemId)
                        .setParameter("TransactionType", transactionType)
                        .setHint("org.hibernate.cacheable", false)
                        .getSingleResult();
            } catch (Exception e) {
                log.warn("failed to find AccountOperation ", e);
            }
        }

        if (accountOperation == null) {
            throw new BusinessException("getAccountOperationByDDRequestItemIdAndTransactionType : Can not find  AccountOperation for ao.ddRequestItem.id/ao.type : " + dDRequestItemId+"/"+transactionType);
        }

        return accountOperation;
    }
}
