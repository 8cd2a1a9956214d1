/*
 * Creates an offsetting account operation for the unmatched amount of an existing one and then
 * matches the two, so that the original is closed. The two write-off entry points call
 * createOperation, which builds, persists and commits the new operation, and then matchOperation,
 * which checks that both ids exist through existAccountOperationIds before calling the matching
 * service. postInvoicesListInWriteOff runs that write-off path over a list of invoices, filtered
 * by isMatchable. The remaining methods look up open card payments by invoice reference, undo a
 * match, or set bank details on an operation.
 */
package fr.milevex.nsbf.opencell.service.billing;

import fr.milevex.nsbf.opencell.dto.accountOperation.AccountOperationTypeCode;
import fr.milevex.nsbf.opencell.util.bigDecimal.BigDecimalUtil;
import fr.milevex.nsbf.opencell.util.payment.PaymentUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.ejb.Stateless;
import javax.inject.Inject;
import javax.persistence.PersistenceException;
import javax.persistence.Query;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.admin.util.CollectionUtil;
import org.cyberix.commons.utils.QueryBuilder;
import org.cyberix.model.MatchingReturnObject;
import org.cyberix.model.billing.Invoice;
import org.cyberix.model.billing.InvoicePaymentStatusEnum;
import org.cyberix.model.payments.AccountOperation;
import org.cyberix.model.payments.CustomerAccount;
import org.cyberix.model.payments.MatchingStatusEnum;
import org.cyberix.model.payments.OperationCategoryEnum;
import org.cyberix.model.payments.Payment;
import org.cyberix.model.payments.RejectedPayment;
import org.cyberix.model.payments.WriteOff;
import org.cyberix.service.base.PersistenceService;
import org.cyberix.service.billing.impl.InvoiceService;
import org.cyberix.service.payments.impl.AccountOperationService;
import org.cyberix.service.payments.impl.MatchingCodeService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless bean that holds no per-caller data; its only fields are the injected services.
 */
@Stateless
public class OperationScriptService extends PersistenceService<AccountOperation> {

	private static final Logger LOGGER = LoggerFactory.getLogger(OperationScriptService.class);

	/**
	 * Used by existAccountOperationIds, which compares the number of distinct ids returned with
	 * the number of ids passed in.
	 */
	public static final String QUERY_EXIST_ACCOUNTOPERATION_IDS = "select distinct(ao.id) from AccountOperation ao where ao.id in (:Ids) ";
	public static final String QUERY_EXIST_ACCOUNTOPERATION_ID = "select distinct(ao.id) from AccountOperation ao where ao.id = :Ids ";
	
    @Inject
    private AccountOperationService accountOperationService;
    
    
    @Inject
    private MatchingCodeService matchingCodeService;
    
    @Inject
    private InvoiceService invoiceService;

     
    
    /**
     * A null operation is ignored. Otherwise a write-off for the operation's whole unmatched
     * amount is created and committed, and then matched to the operation.
     */
    public void addWriteOffOperationToInvoice(AccountOperation invoiceAccountOperation) throws BusinessException {
        LOGGER.debug("invoiceAccountOperation TO UPDATE {}", invoiceAccountOperation);

        if (invoiceAccountOperation != null) {
            String description = "write off operation";
            String code = "WRITE_OFF";
            String operationType = "W";
            Long writeOffOperationId = createOperation(invoiceAccountOperation, description, code, operationType);
            matchOperation(writeOffOperationId, invoiceAccountOperation);
        }
    }
    
    /**
     * Same steps as addWriteOffOperationToInvoice, with only the code and description changed.
     */
    public void addWriteOffOperationToInvoiceForProfit(AccountOperation invoiceAccountOperation) throws BusinessException {
        LOGGER.debug("invoiceAccountOperation TO UPDATE {}", invoiceAccountOperation);

        if (invoiceAccountOperation != null) {
            String description = "profit operation";
            String code = "PRO_DIV";
            String operationType = "W";
            Long writeOffOperationId = createOperation(invoiceAccountOperation, description, code, operationType);
            matchOperation(writeOffOperationId, invoiceAccountOperation);
        }
    }
    
    /**
     * The new operation takes the opposite category to the source so that matching can net the
     * two, for example a DEBIT with 120 unmatched yields a CREDIT of 120. The id is returned after
     * the commit.
     */
    public Long createOperation(AccountOperation accountOperation, String description, String code, String operationType) throws BusinessException {
        LOGGER.debug("Creating operation");     
       
        CustomerAccount customerAccount = accountOperation.getCustomerAccount();
        OperationCategoryEnum transactionCategory;
        // Any category other than CREDIT, null included, produces a CREDIT.
        if (OperationCategoryEnum.CREDIT.equals(accountOperation.getTransactionCategory())) {
            transactionCategory=OperationCategoryEnum.DEBIT;
        } else {
            transactionCategory=OperationCategoryEnum.CREDIT;
        }
        AccountOperation newOperation=null;
        // "W" builds a WriteOff and "OCC" builds a RejectedPayment, which takes the direct debit
        // item's reference when there is one. Any other type gives a plain AccountOperation whose
        // reference is never set before the invoice lookup below.
        if("W".equals(operationType)) {
        	newOperation= new WriteOff();
        	newOperation.setReference(accountOperation.getReference());
        }else if("OCC".equals(operationType)) {
        	newOperation= new RejectedPayment();
        	if(accountOperation.getDdRequestItem()!=null) {
        	newOperation.setReference(accountOperation.getDdRequestItem().getReference());
        	}else {
        		newOperation.setReference(accountOperation.getReference()); 
        	}
        }else
        	newOperation= new AccountOperation();
        // The reference is looked up as an invoice number. If an invoice is found, PaymentUtil
        // derives the tax from the invoice's tax and total amounts and the unmatched amount;
        // otherwise the tax stays zero and the whole amount counts as untaxed.
        Invoice invoice=invoiceService.findByInvoiceNumber(newOperation.getReference());
        BigDecimal taxAmount = BigDecimal.ZERO;
        if(!Objects.isNull(invoice)) {
        	taxAmount=PaymentUtil.calculateTaxAmount(invoice.getAmountTax(), accountOperation.getUnMatchingAmount(),invoice.getAmountWithTax());
        }
        newOperation.setDueDate(new Date());
        newOperation.setType(operationType);
        newOperation.setTransactionDate(new Date());
        newOperation.setTransactionCategory(transactionCategory);
        // Every amount comes from the source's unmatched amount. With 120 unmatched and 20 tax,
        // the amount is 120, the amount without tax 100 and the unmatched amount 120. The untaxed
        // amount uses a plain subtract, so the unmatched amount must not be null.
        newOperation.setAmount(accountOperation.getUnMatchingAmount());
        
        newOperation.setCustomerAccount(customerAccount);
        // Starts with matching status O, the same status isMatchable requires of an invoice's
        // recorded operation.
        newOperation.setMatchingStatus(MatchingStatusEnum.O);
        newOperation.setCode(code);
        newOperation.setDescription(description);
        newOperation.setTaxAmount(taxAmount);
        newOperation.setAmountWithoutTax(accountOperation.getUnMatchingAmount().subtract(taxAmount));
        newOperation.setUnMatchingAmount(accountOperation.getUnMatchingAmount());
        newOperation.setTransactionalAmount(accountOperation.getUnMatchingAmount());
        newOperation.setTransactionalTaxAmount(taxAmount);
        newOperation.setTransactionalAmountWithoutTax(BigDecimalUtil.subtractWithNullCheck(accountOperation.getUnMatchingAmount(), taxAmount));
        newOperation.setTransactionalMatchingAmount(BigDecimal.ZERO);
        newOperation.setTransactionalUnMatchingAmount(accountOperation.getUnMatchingAmount());
        newOperation.setTransactionalCurrency(customerAccount.getTradingCurrency());
        // Committing at once gives the operation its id, which matchOperation then looks up with a
        // query.
        accountOperationService.create(newOperation);
        accountOperationService.commit();
        LOGGER.debug("cancelPaymentOperation: Id {}, transactionCategory {}, type {}, customerAccount {}",
                newOperation.getId(), newOperation.getTransactionCategory(),
                newOperation.getType(), newOperation.getCustomerAccount());

        return newOperation.getId();
    }

    /**
     * Nulls are dropped and the ids are sorted before the check. It returns with only a warning if
     * no id remains or any remaining id is missing. A null operationToMatchId still reaches
     * matching, with the single source id.
     */
    public void matchOperation(Long operationToMatchId, AccountOperation accountOperation) throws BusinessException {
        List<Long> operationsId = new ArrayList<>();
        operationsId.add(accountOperation.getId());
        operationsId.add(operationToMatchId);

        operationsId = operationsId.stream().filter(Objects::nonNull).sorted().collect(Collectors.toList());

        if (!existAccountOperationIds(operationsId)) {
            LOGGER.warn("operationToMatchId={} Or RecordedInvoice={} is empty", operationToMatchId, accountOperation.getId());
            return;
        }

        CustomerAccount customerAccount = accountOperation.getCustomerAccount();
        // The catch wraps every failure, including the BusinessException thrown for a failed or
        // null result, in one new BusinessException.
        try {

            LOGGER.debug("call matchOperations - DEBUT - operationIds:{}", operationsId);

            MatchingReturnObject matchingReturnObject = matchingCodeService.matchOperations(
                    customerAccount.getId(),
                    customerAccount.getCode(),
                    operationsId, null
                   );

            LOGGER.debug("call matchOperations - FIN - operationIds:{}", operationsId);

            if (matchingReturnObject == null || !matchingReturnObject.isOk()) {
                throw new BusinessException("matchingReturnObject is not OK ! Cannot match Operation ");
            }
        } catch (Exception e) {
            throw new BusinessException("An exception is raised ! Cannot match Operation ", e);
        }
    }


    /**
     * Delegates entirely to the matching service and does not commit.
     */
    public void unMatchOperation( AccountOperation accountOperation) {
        matchingCodeService.unmatchingOperationAccount(accountOperation);

    }

    /**
     * Only sets the two fields on the given entity. Nothing is persisted here, so the caller has
     * to save the change.
     */
    public void updatePaymentOperation(AccountOperation accountOperation, String ibanIDFM, String collectionId) {
        accountOperation.setBankReference(collectionId);
        accountOperation.setPaymentInfo(ibanIDFM);
    }
    
    /**
     * Returns payments that are still open, whose reference equals the invoice number and whose
     * code is PAY_CRD. Query errors are logged and return an empty list, so an empty result can
     * mean either that there are no such payments or that the query failed.
     */
    public List<Payment> getOpenPaymentByCard(String invoiceNumber){
    	
    	QueryBuilder queryBuilder = new QueryBuilder(Payment.class, "p");
        queryBuilder.addCriterionEntity("matchingStatus", MatchingStatusEnum.O);
        queryBuilder.addCriterionEntity("reference", invoiceNumber);
        queryBuilder.addCriterionEntity("code", AccountOperationTypeCode.PAY_CRD.name());

        try {
            Query query = queryBuilder.getQuery(getEntityManager());
            return query.getResultList();
        } catch (IllegalStateException | IllegalArgumentException | PersistenceException e) {
            LOGGER.warn("an error occurred during getOpenPayment", e);
            return Collections.emptyList();
        } 
    	
    }
    
    /**
     * A null list is ignored. Each matchable invoice's recorded operation is written off, and each
     * write-off commits on its own, so an exception midway leaves the earlier write-offs in place.
     */
    public void postInvoicesListInWriteOff(List<Invoice> invoices) {
    	
    	if(!Objects.isNull(invoices)) {
    		    Iterator<Invoice> iterator = invoices.iterator();
    		    while (iterator.hasNext()) {
    		        Invoice inv = iterator.next();
    		          if(isMatchable(inv)) {
    		        	  	addWriteOffOperationToInvoice(inv.getRecordedInvoice());
                    } 			
    		  }
    	}

    }
    
    /**
     * Abandoned invoices are rejected before the recorded invoice is read; every other invoice
     * must have a recorded invoice, since it is dereferenced.
     */
    private boolean isMatchable(Invoice invoice) {
    	return invoice.getPaymentStatus()!=InvoicePaymentStatusEnum.ABANDONED && 
    			invoice.getRecordedInvoice().getMatchingStatus()==MatchingStatusEnum.O ;
    }
    
    /**
     * Returns false for a null id, and true only when the query returns at least one row for it.
     */
    private boolean existAccountOperationId(Long idToTest) {
		if (!Objects.isNull(idToTest)) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("Ids", idToTest);
			final List<Long> aListId = (List<Long>) accountOperationService.executeSelectQuery(
					QUERY_EXIST_ACCOUNTOPERATION_ID, params);
			return !CollectionUtil.isNullOrEmpty(aListId);
		}
		return false;
	}
    
    /**
     * Returns true only if, after nulls are dropped, at least one id remains and every id is
     * found. For example, [3, null, 7] checks [3, 7] and needs two rows. A duplicate id such as
     * [5, 5] finds one row against a count of two, so the result is false.
     */
    public boolean existAccountOperationIds(List<Long> idsToTest) {
		if (!CollectionUtil.isNullOrEmpty(idsToTest)) {
			idsToTest = idsToTest.stream().filter(Objects::nonNull).sorted().collect(Collectors.toList());
			if (!CollectionUtil.isNullOrEmpty(idsToTest)) {
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("Ids", idsToTest);
				final List<Long> aListId = (List<Long>) accountOperationService.executeSelectQuery(
						QUERY_EXIST_ACCOUNTOPERATION_IDS, params);
				return !CollectionUtil.isNullOrEmpty(aListId) && aListId.size() == idsToTest.size();
			}
		}
		return false;
	}
}
