package fr.milevex.nsbf.opencell.service.billing;

import fr.milevex.nsbf.opencell.service.util.ScriptUtil;

import java.util.Map;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.jpa.JpaAmpNewTx;
import org.cyberix.model.billing.BillingRun;
import org.cyberix.model.billing.BillingRunStatusEnum;
import org.cyberix.model.billing.InvoiceStatusEnum;
import org.cyberix.service.base.PersistenceService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Billing run helpers for the job scripts: numeric job parameters read from the method context,
 * the check that a run's invoices may be cancelled, and the switch of a run to VALIDATED once its
 * invoices are validated.
 */
@Stateless
public class CustomBillingRunService extends PersistenceService<BillingRun> {

    private static final Logger LOGGER = LoggerFactory.getLogger(CustomBillingRunService.class);

    /**
     * Method context keys of the invoice validation job, with their defaults below.
     */
    private static final String NB_INVOICES_BY_LOT = "nbInvoicesByLot";
    private static final String NB_MAX_CYCLE_OF_INVOICES_BY_LOT = "nbMaxCycleOfInvoicesByLot";
    private static final String NB_THREADS = "nbThreads";

    private static final long NB_INVOICES_BY_LOT_DEFAULT = 2000L;
    private static final long NB_MAX_CYCLE_OF_INVOICES_BY_LOT_DEFAULT = 50000L;
    private static final long NB_THREADS_DEFAULT = 1L;

    private static final String QUERY_COUNT_INVOICES_BY_BR_BY_STATUS = "SELECT count(i) FROM Invoice i WHERE i.billingRun.id = :billingRunId AND i.status = :status";

    /**
     * A missing, empty or unparsable value gives the default.
     */
    public Long getParamFromMethodContext(Map<String, Object> methodContext, String keyName, long defaultValue) {
        return ScriptUtil.getParamLongFromMethodContext(methodContext, keyName, defaultValue);
    }

    public Long getnbInvoicesByLotFromMethodContext(Map<String, Object> methodContext) {
        return getParamFromMethodContext(methodContext, NB_INVOICES_BY_LOT, NB_INVOICES_BY_LOT_DEFAULT);
    }

    public Long getnbMaxCycleOfInvoicesByLotFromMethodContext(Map<String, Object> methodContext) {
        return getParamFromMethodContext(methodContext, NB_MAX_CYCLE_OF_INVOICES_BY_LOT, NB_MAX_CYCLE_OF_INVOICES_BY_LOT_DEFAULT);
    }

    public Long getnbThreadsFromMethodContext(Map<String, Object> methodContext) {
        return getParamFromMethodContext(methodContext, NB_THREADS, NB_THREADS_DEFAULT);
    }

    /**
     * The invoices of a run may be cancelled as long as the run is not VALIDATED. An invoice
     * without a run (null id) or an unknown run is allowed. When not allowed and
     * throwExceptionIfNotAllowed is true, a BusinessException is thrown.
     */
    public boolean isAllowedCancelBillingRun(Long billingRunId, boolean throwExceptionIfNotAllowed) {
        if (billingRunId == null) {
            return true;
        }
        BillingRun billingRun = findById(billingRunId);
        boolean isAllowed = billingRun == null || !BillingRunStatusEnum.VALIDATED.equals(billingRun.getStatus());
        if (!isAllowed && throwExceptionIfNotAllowed) {
            throw new BusinessException("The cancellation of the invoices of the billing run " + billingRunId
                    + " is not allowed: its status is " + billingRun.getStatus());
        }
        return isAllowed;
    }

    /**
     * Runs in its own transaction. Sets the run to VALIDATED when no invoice of the run is left in
     * invoiceStatusToTreat and the run is neither VALIDATED nor CANCELED.
     */
    @JpaAmpNewTx
    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    public void updateBillingRunStatusToValidatedIfAllow(BillingRun billingRun, InvoiceStatusEnum invoiceStatusToTreat) {
        BillingRun billingRunToUpdate = findById(billingRun.getId());
        if (billingRunToUpdate == null || BillingRunStatusEnum.VALIDATED.equals(billingRunToUpdate.getStatus())
                || BillingRunStatusEnum.CANCELED.equals(billingRunToUpdate.getStatus())) {
            return;
        }

        Long nbInvoicesLeft = (Long) getEntityManager().createQuery(QUERY_COUNT_INVOICES_BY_BR_BY_STATUS)
                .setParameter("billingRunId", billingRunToUpdate.getId())
                .setParameter("status", invoiceStatusToTreat)
                .getSingleResult();

        if (nbInvoicesLeft == 0L) {
            billingRunToUpdate.setStatus(BillingRunStatusEnum.VALIDATED);
            LOGGER.info("Billing run {} set to {}", billingRunToUpdate.getId(), BillingRunStatusEnum.VALIDATED);
        } else {
            LOGGER.info("Billing run {} not validated: {} invoices still in status {}", billingRunToUpdate.getId(), nbInvoicesLeft, invoiceStatusToTreat);
        }
    }
}
