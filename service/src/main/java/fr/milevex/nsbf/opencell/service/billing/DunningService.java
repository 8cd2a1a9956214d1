/*
 * Decides where an invoice stands in a dunning process and triggers contract-reactivation messages
 * for it. Two native queries find the other invoices of the same billing account and invoice type
 * whose current workflow status code is not R0, R5, R6 or R7; the ids they return are converted to
 * Long and loaded as Invoice entities. The eligibility checks combine the invoice payment status
 * with its DUNNING_LEVEL and UNPAID_DATE custom fields, and the deadline check adds the provider's
 * D1 to D4 and X1, X2 custom fields as cumulative day counts. reactivateContract ties these
 * together: it checks the level, confirms that no other such invoice exists, derives the cause and
 * root cause, sends the reactivation notification and then writes the audit message.
 */
package fr.milevex.nsbf.opencell.service.billing;

import fr.milevex.nsbf.opencell.dto.dunning.DeadlineBeforeDunningNotification;
import fr.milevex.nsbf.opencell.dto.dunning.DunningDeadlineEnum;
import fr.milevex.nsbf.opencell.dto.dunning.DunningStatusEnum;
import fr.milevex.nsbf.opencell.dto.message.dunning.DunningCause;
import fr.milevex.nsbf.opencell.dto.message.dunning.PaymentTypeDunning;
import fr.milevex.nsbf.opencell.dto.sps.RejectReasonCode;
import fr.milevex.nsbf.opencell.dto.util.ConstantUtil;
import fr.milevex.nsbf.opencell.service.message.AuditMessageService;
import fr.milevex.nsbf.opencell.service.message.DunningMessageService;
import fr.milevex.nsbf.opencell.service.util.DunningDateUtil;
import fr.milevex.nsbf.opencell.service.util.InvoiceDataUtil;
import fr.milevex.nsbf.opencell.util.billing.InvoiceUtil;
import fr.milevex.nsbf.opencell.util.constant.audit.CustomFieldUtil;

import java.math.BigInteger;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.ejb.Stateless;
import javax.inject.Inject;
import javax.persistence.PersistenceException;
import javax.persistence.Query;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.model.billing.BillingAccount;
import org.cyberix.model.billing.Invoice;
import org.cyberix.model.billing.InvoicePaymentStatusEnum;
import org.cyberix.model.billing.InvoiceType;
import org.cyberix.model.crm.Provider;
import org.cyberix.service.base.PersistenceService;
import org.cyberix.service.billing.impl.InvoiceTypeService;
import org.cyberix.service.crm.impl.ProviderService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * Stateless EJB built on PersistenceService<Invoice>, whose entity manager runs every query here;
 * it keeps no state between calls beyond the injected services.
 */
@Stateless
public class DunningService extends PersistenceService<Invoice> {



    /**
     * Supplies the current Provider, whose custom fields hold the dunning deadlines and feed the
     * reactivation date.
     */
    @Inject
    private ProviderService providerService;

    /**
     * Supplies the default commercial invoice type that reactivateContract uses to look for other
     * open dunning invoices.
     */
    @Inject
    private InvoiceTypeService invoiceTypeService;

    @Inject
    private AuditMessageService auditMessageService;

    @Inject
    private DunningMessageService dunningMessageService;

    private static final Logger LOGGER = LoggerFactory.getLogger(DunningService.class);



    /**
     * Retrieve Dunning invoices from one invoice
     * @param invoice
     * @param invoiceType
     * @return
     */
    public List<Invoice> getDunningInvoices(Invoice invoice, InvoiceType invoiceType)throws BusinessException {
        try {
            // Selects invoices of the same billing account and type that have a workflow instance
            // keyed by invoice number, excluding the given invoice itself and any whose current
            // status code is R0, R6, R5 or R7.
            Query nativeQuery = getEntityManager().createNativeQuery(
                    """
                            select bi.id\s
                            from billing_invoice bi\s
                            inner join wf_instance wi on bi.invoice_number = wi.entity_instance_code\s
                            inner join wf_status ws on ws.id = wi.current_wf_status_id\s
                            where bi.billing_account_id = :billingAccountId\s
                            and bi.id != :id\s
                            and bi.invoice_type_id = :invoiceTypeId\s
                            and ws.code not in ('R0','R6','R5','R7')""");

            nativeQuery.setParameter("billingAccountId", invoice.getBillingAccount().getId());
            nativeQuery.setParameter("invoiceTypeId", invoiceType.getId());
            nativeQuery.setParameter("id", invoice.getId());
            // The native query returns ids as BigInteger, so they are converted to Long before
            // being used as a JPQL parameter.
            List<BigInteger> result = nativeQuery.getResultList();
            // Returning early here also keeps the JPQL IN clause from ever receiving an empty
            // list.
            if (CollectionUtils.isEmpty(result)) {
                return Collections.emptyList();
            }

            List<Long> invoiceIds = createInvoiceIdListFromNativeIds(result);
            return retrieveInvoicesFromIdList(invoiceIds);
        } catch (IllegalArgumentException | IllegalStateException | PersistenceException e) {
            log.error("Error occurred during getDunningInvoices", e);
            return Collections.emptyList();
        }

    }

    /**
     * Retrieve Dunning invoices from billing account and invoice type
     * @param billingAccount
     * @param invoiceType
     * @return
     */
    public List<Invoice> getDunningInvoicesAfterSubscriptionTermination(BillingAccount billingAccount, InvoiceType invoiceType) throws BusinessException {
        try {
            // Same filter as getDunningInvoices but without excluding any invoice id, so every
            // matching invoice of the account is returned.
            Query nativeQuery = getEntityManager().createNativeQuery(
                    """
							select bi.id\s
							from billing_invoice bi\s
							inner join wf_instance wi on bi.invoice_number = wi.entity_instance_code\s
							inner join wf_status ws on ws.id = wi.current_wf_status_id\s
							where bi.billing_account_id = :billingAccountId\s
							and bi.invoice_type_id = :invoiceTypeId\s
							and ws.code not in ('R0','R6','R5','R7')""");
            nativeQuery.setParameter("billingAccountId", billingAccount.getId());
            nativeQuery.setParameter("invoiceTypeId", invoiceType.getId());
            List<BigInteger> result = nativeQuery.getResultList();
            if (CollectionUtils.isEmpty(result)) {
                return Collections.emptyList();
            }

            // Same BigInteger to Long conversion that createInvoiceIdListFromNativeIds performs.
            List<Long> invoiceIds = new ArrayList<>();
            for (BigInteger id : result) {
                invoiceIds.add(id.longValue());
            }
            return retrieveInvoicesFromIdList(invoiceIds);
        } catch (IllegalArgumentException | IllegalStateException | PersistenceException e) {
            log.error("Error occurred during getDunningInvoicesAfterSubscriptionTermination", e);
            return Collections.emptyList();
        }

    }

    /**
     * Retrieve invoices from a list of ids
     * @param invoiceIds
     * @return
     */
    private List<Invoice> retrieveInvoicesFromIdList(List<Long> invoiceIds) {
        try {
            // Loads the managed Invoice entities for ids already selected by one of the native
            // queries; callers only reach it with a non-empty list.
            Query query = getEntityManager().createQuery("SELECT i FROM Invoice i where i.id in :invoiceIds");
            query.setParameter("invoiceIds", invoiceIds);
            return query.getResultList();
        } catch (IllegalArgumentException | IllegalStateException | PersistenceException e) {
            log.error("Error occurred during getDunningInvoicesAfterSubscriptionTermination", e);
            return Collections.emptyList();
        }

    }

    /**
     * Convert a list of native ids to a list of invoice id
     * @param nativeIds
     * @return
     */
    private List<Long> createInvoiceIdListFromNativeIds(List<BigInteger> nativeIds) {
        // Each BigInteger id is narrowed with longValue, keeping the order of the native result.
        List<Long> invoiceIds = new ArrayList<>();
        for (BigInteger id : nativeIds) {
            invoiceIds.add(id.longValue());
        }

        return invoiceIds;
    }

    /**
     * Check if the given invoice has dunning invoices
     * @param invoice
     * @param invoiceType
     * @return
     */
    public boolean hasDunningInvoice(Invoice invoice, InvoiceType invoiceType) {
        // True when at least one other invoice of the account and type is still in a status not
        // excluded by the native query.
        return !getDunningInvoices(invoice, invoiceType).isEmpty();
    }

    /**
     * Check unpaid condition between R1 to R5 according to a given invoice and its dunning level
     * @param deadlineCode
     * @param dunningLevelToTest
     * @param invoice
     * @return
     */
    public boolean checkUnpaidConditionBetweenR1ToR5(String deadlineCode, String dunningLevelToTest, Invoice invoice) {
        // Without a provider there are no deadline values to read, so the check fails rather than
        // guessing a deadline.
        Provider currentProvider = providerService.getProvider();
        if (currentProvider == null) {
            log.error("Provider is null");
            return false;
        }

        // Each deadline is a provider custom field read as null when blank or empty; all six must
        // be present even when the requested code only needs some of them.
        Object cfValueD1 = currentProvider.getCfValueAsNullIfBlankOrEmpty(DunningDeadlineEnum.D1.name());
        Object cfValueD2 = currentProvider.getCfValueAsNullIfBlankOrEmpty(DunningDeadlineEnum.D2.name());
        Object cfValueD3 = currentProvider.getCfValueAsNullIfBlankOrEmpty(DunningDeadlineEnum.D3.name());
        Object cfValueD4 = currentProvider.getCfValueAsNullIfBlankOrEmpty(DunningDeadlineEnum.D4.name());
        Object cfValueX1 = currentProvider.getCfValueAsNullIfBlankOrEmpty(DeadlineBeforeDunningNotification.X1.name());
        Object cfValueX2 = currentProvider.getCfValueAsNullIfBlankOrEmpty(DeadlineBeforeDunningNotification.X2.name());

        if (Objects.isNull(cfValueD1) || Objects.isNull(cfValueD2) || Objects.isNull(cfValueD3)
                || Objects.isNull(cfValueD4) || Objects.isNull(cfValueX1) || Objects.isNull(cfValueX2)) {
            log.error("A field {}, {}, {}, {} , {}, {} is not present", DunningDeadlineEnum.D1.name(),
                        DunningDeadlineEnum.D2.name(), DunningDeadlineEnum.D3.name(), DunningDeadlineEnum.D4.name(),
                    DeadlineBeforeDunningNotification.X1.name(), DeadlineBeforeDunningNotification.X2.name());
            return false;
        }

		// The deadline is computed before the invoice is examined, so an unknown provider
		// configuration is reported even for a null invoice.
		long deadline = createDeadlineFromDeadlineCode(deadlineCode, cfValueD1, cfValueD2, cfValueD3, cfValueD4, cfValueX1, cfValueX2);

		// The invoice must be UNPAID or PPAID, already be at the level being tested and carry an
		// UNPAID_DATE; any missing piece makes the condition false.
		if (invoice == null || !checkInvoiceStatusForDunning(invoice) || !checkDunningLevel(invoice,dunningLevelToTest) || invoice.getCfValueAsNullIfBlankOrEmpty("UNPAID_DATE") == null) {
			return false;
		}

		// UNPAID_DATE is expected to hold a Date; the cutoff is the current instant moved back by
		// the deadline in whole days.
		Date invoiceUnpaidDate = (Date) invoice.getCfValueAsNullIfBlankOrEmpty("UNPAID_DATE");
		Date nowMinusDeadline = Date.from(Instant.now().minus(deadline, ChronoUnit.DAYS));
		// Example: with D1=10, X1=5, D2=7 and deadline code D2, the deadline is 22 days, so an
		// invoice qualifies when its UNPAID_DATE is on or before now minus 22 days.
		return invoiceUnpaidDate.before(nowMinusDeadline) || invoiceUnpaidDate.equals(nowMinusDeadline);
    }

    /**
     * Deadlines are cumulative in the order D1, X1, D2, X2, D3, D4: each code adds its own value
     * to all earlier ones. Every value must be a Long, otherwise the cast throws
     * ClassCastException, and a null deadlineCode throws NullPointerException.
     */
    private long createDeadlineFromDeadlineCode(String deadlineCode, Object cfValueD1, Object cfValueD2, Object cfValueD3, Object cfValueD4, Object cfValueX1, Object cfValueX2) {
        if(deadlineCode.equals(DunningDeadlineEnum.D1.name())) {
            return (Long) cfValueD1;
        }

        if(deadlineCode.equals(DeadlineBeforeDunningNotification.X1.name())) {
            // Example: D1=10 and X1=5 give 15 days for code X1.
            return (Long) cfValueD1 +  (Long) cfValueX1;
        }
        if(deadlineCode.equals(DunningDeadlineEnum.D2.name())) {
            return (Long) cfValueD1 + (Long) cfValueX1 + (Long) cfValueD2;
        }

        if(deadlineCode.equals(DeadlineBeforeDunningNotification.X2.name())) {
            return   (Long) cfValueD1 + (Long) cfValueX1 + (Long) cfValueD2 + (Long) cfValueX2 ;
        }

        if(deadlineCode.equals(DunningDeadlineEnum.D3.name())) {
            return (Long) cfValueD1 + (Long) cfValueX1 + (Long) cfValueD2 + (Long) cfValueX2 + (Long) cfValueD3;
        }
        // D4 and any unrecognised code fall through to the full sum; with D1=10, X1=5, D2=7, X2=3,
        // D3=15, D4=20 that is 60 days, while X2 gives 25 and D3 gives 40.
        return (Long) cfValueD1 + (Long) cfValueX1 + (Long) cfValueD2 + (Long) cfValueX2 + (Long) cfValueD3 + (Long) cfValueD4;
    }

    /**
     * Check if the given invoice meets conditions for R6
     * @param invoice
     * @return
     */
    public boolean checkInvoiceConditionToR6(Invoice invoice) {
        if (invoice == null) {
            log.warn("The invoice is null");
            return false;
        }

        // An abandoned invoice qualifies when it has no dunning level yet or is at any level other
        // than R5 and R6.
        return checkInvoiceStatusAbandoned(invoice) && (checkDunningLevelIsNull(invoice) ||
                (!checkDunningLevel(invoice, DunningStatusEnum.R5.name()) && !checkDunningLevel(invoice,DunningStatusEnum.R6.name())));
    }


    /**
     * Check if given invoice meets conditions for R7 with the dunning level
     * @param invoice
     * @return
     */
    public boolean checkInvoiceConditionToR7(Invoice invoice) {
        if (invoice == null) {
            log.warn("The invoice is null");
            return false;
        }

        // A paid invoice qualifies only if it has a non-initial level (not missing, R0 or empty)
        // that is not already R7.
        return checkInvoiceStatusPaid(invoice) && !checkDunningLevelIsNull(invoice)
                && !checkInitialDunningLevel(invoice) && !checkDunningLevel(invoice,DunningStatusEnum.R7.name());
    }

    /**
     * Check if given invoice meets conditions for reactivating contract with the dunning level
     * @param invoice
     * @return
     */
    public boolean checkInvoiceConditionToReactivateContractPaid(Invoice invoice) {
        if (invoice == null) {
            log.warn("The invoice is null");
            return false;
        }

        // Same paid and non-initial-level gate as the R7 check, but the level must be one that
        // hasReactivateStatus accepts.
        return checkInvoiceStatusPaid(invoice) && !checkDunningLevelIsNull(invoice)
                && !checkInitialDunningLevel(invoice) && hasReactivateStatus(invoice);
    }


    /**
     * Check if given invoice meets conditions for reactivating contract
     * @param invoice
     * @return
     */
    public boolean hasReactivateStatus(Invoice invoice) {
        // The invoice must not be null here, since the custom field is read without a check.
        Object dunningLevel = invoice.getCfValueAsNullIfBlankOrEmpty("DUNNING_LEVEL");
        // Only R2bis and R3 count; a null level compares false because the constant is on the left
        // of equals.
        return  (DunningStatusEnum.R2bis.name().equals(dunningLevel) || DunningStatusEnum.R3.name().equals(dunningLevel));
    }

    /**
     * Check if given invoice has a specific dunning level
     * @param invoice
     * @param dunningLevel
     * @return
     */
    private boolean checkDunningLevel(Invoice invoice, String dunningLevel) {
        Object dunningLevelFromCfValue = invoice.getCfValueAsNullIfBlankOrEmpty("DUNNING_LEVEL");
        // Plain equals against the stored custom field value, so a missing level never matches any
        // requested level.
        return dunningLevelFromCfValue != null && dunningLevelFromCfValue.equals(dunningLevel);

    }

    /**
     * Check if the given invoice dunning level is null
     * @param invoice
     * @return
     */
    private boolean checkDunningLevelIsNull(Invoice invoice) {
        return invoice.getCfValueAsNullIfBlankOrEmpty("DUNNING_LEVEL") == null;
    }

    /**
     * Check if the given invoice dunning level is empty or the initial level (R0)
     * @param invoice
     * @return
     */
    private boolean checkInitialDunningLevel(Invoice invoice) {
        // Treats both R0 and an empty-string value as the initial level.
        return checkDunningLevel(invoice, DunningStatusEnum.R0.name()) || checkDunningLevel(invoice, "");
    }

    /**
     * Returns true for levels R1, R2, R3, R4, R2bis and R3bis, and false for a null invoice, a
     * missing level or any other value such as R0, R5, R6 or R7.
     */
    public boolean invoiceIsInDunning(Invoice invoice) {
        if(invoice == null) {
            return false;
        }
        return   (checkDunningLevel(invoice, DunningStatusEnum.R1.name()) ||
            checkDunningLevel(invoice, DunningStatusEnum.R2.name()) ||
            checkDunningLevel(invoice, DunningStatusEnum.R3.name()) ||
            checkDunningLevel(invoice, DunningStatusEnum.R4.name()) ||

            checkDunningLevel(invoice, DunningStatusEnum.R2bis.name()) ||

            checkDunningLevel(invoice, DunningStatusEnum.R3bis.name()));
    }

    /**
     * Check if the given invoice is unpaid or ppaid
     * @param invoice
     * @return
     */
    private boolean checkInvoiceStatusForDunning(Invoice invoice) {
        // PPAID counts alongside UNPAID, so a partly paid invoice can still be in dunning.
        return InvoiceUtil.checkInvoicePaymentStatus(invoice, InvoicePaymentStatusEnum.UNPAID) ||
                InvoiceUtil.checkInvoicePaymentStatus(invoice, InvoicePaymentStatusEnum.PPAID);
    }

    /**
     * Check if the given invoice is abandoned
     * @param invoice
     * @return
     */
    private boolean checkInvoiceStatusAbandoned(Invoice invoice) {
        return InvoiceUtil.checkInvoicePaymentStatus(invoice,InvoicePaymentStatusEnum.ABANDONED);
    }

    /**
     * Check if the given invoice is paid
     * @param invoice
     * @return
     */
    private boolean checkInvoiceStatusPaid(Invoice invoice) {
        return InvoiceUtil.checkInvoicePaymentStatus(invoice,InvoicePaymentStatusEnum.PAID);
    }



    /**
     *  A method to retrieve both DunningCause and RootCause
     * @param invoice
     * @return map
     */
    public Map<String, Object> getDunningCauseAndRootCause(Invoice invoice) {
        // The invoice must not be null; its id is logged before any check.
        log.debug("getDunningCauseAndRootCause.invoice.id = {}", invoice.getId());
        Map<String, Object> map = new HashMap<>();

        // A missing cancellation flag is treated as cancelled, sending the invoice down the branch
        // without a root cause.
        boolean isCancelled = true;
        if (!Objects.isNull(invoice.getCfValueAsNullIfBlankOrEmpty(CustomFieldUtil.getIsCancelled()))) {
            isCancelled = (Boolean) invoice.getCfValueAsNullIfBlankOrEmpty(CustomFieldUtil.getIsCancelled());
        }

        if (isCancelled) {
            // Opencell invoice
            map.put(ConstantUtil.getCAUSE(), DunningCause.retrieveDunningCauseFromRejectReasonCodeEnum(null));
            log.debug("getDunningCauseAndRootCause.invoice.id = {}, isCancelled={}", invoice.getId(), isCancelled);

        } else {
            // An invoice received from SPS
            String rejectReason = (String) invoice.getCfValueAsNullIfBlankOrEmpty(CustomFieldUtil.getSpsRejectCode());
            // The root cause is looked up from the SPS reject code stored on the invoice and
            // drives the derived dunning cause.
            RejectReasonCode rootCause = RejectReasonCode.getRejectReasonCodeByCode(rejectReason);
            map.put(ConstantUtil.getRootCause(), rootCause);
            map.put(ConstantUtil.getCAUSE(), DunningCause.retrieveDunningCauseFromRejectReasonCodeEnum(rootCause));

            log.debug("getDunningCauseAndRootCause.invoice.id = {}, isCancelled={}, rootCause={}", invoice.getId(), isCancelled, rootCause);
        }

        return map;
    }

    /**
     * Sends a notification that the contract has been reactivated after regularization, then creates the audit message
     * @param invoice
     */
    public void reactivateContract(Invoice invoice) {
        // Reactivation requires a null-safe invoice at level R2bis or R3 and no other dunning
        // invoice of the default commercial type on the same billing account.
        if (invoice != null && hasReactivateStatus(invoice) && !hasDunningInvoice(invoice, invoiceTypeService.getDefaultCommertial())) {
            Map<String, Object> map = getDunningCauseAndRootCause(invoice);

            // The notification carries the cause, the reactivation date from the provider, the
            // root cause (null for cancelled invoices) and a fixed SEPA payment type.
            dunningMessageService.notifyContractReactivation(
                    invoice,
                    (DunningCause) map.get(ConstantUtil.getCAUSE()),
                    retrieveReactivationDate(),
                    (RejectReasonCode) map.get(ConstantUtil.getRootCause()),
                    PaymentTypeDunning.SEPA);
			// The audit message follows the notification, so if the notification throws, no audit
			// message is written.
			createAuditMessageForRegularization(invoice);
        }
    }

    /**
     * Calculate the reactivation date
     * @return
     */
    public ZonedDateTime retrieveReactivationDate(){
        Provider currentProvider = providerService.getProvider();
        // The date is derived entirely from the current provider by DunningDateUtil.
        return DunningDateUtil.retrieveReactivationDate(currentProvider);
    }


	public void createAuditMessageForRegularization(Invoice invoice) {
		// Builds the regularization audit text from the invoice number, payer identity fields
		// taken from the invoice and its amount with tax.
		String regularizedMessage = auditMessageService.notifyRegularization(
				invoice.getInvoiceNumber(),
				InvoiceDataUtil.getT2UPayer(invoice),
				InvoiceDataUtil.getTitle(invoice),
				InvoiceDataUtil.getLastName(invoice),
				InvoiceDataUtil.getFirstName(invoice),
				invoice.getAmountWithTax(),
				InvoiceDataUtil.getUserReferencePayer(invoice));


		// The audit text returned by the service is also written to this class's own logger at
		// info level.
		LOGGER.info(regularizedMessage);
	}


}
