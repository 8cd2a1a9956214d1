/*
 * Supports automatic invoice validation for billing runs. It checks invoice totals against
 * thresholds and medians set on the provider, counts and sums rejected invoices, looks up billing
 * runs, clears generated PDF/XML documents, and validates invoices in lots. Thresholds, margins,
 * the deadline and reject reasons are provider custom fields, fetched through
 * providerService.getProvider() on each call. The batch path runs from
 * validateInvoicesAndUpdateBillingRunStatusToValidatedIfAllow to validateInvoices, which runs
 * parallel tasks. Each task goes through validateInvoiceWithTestStatus into validateInvoice, whose
 * instance lock lets only one invoice at a time run its body. Read queries log failures through
 * manageLogForNoResultException and return null, zero or an empty list instead of throwing.
 */
package fr.milevex.nsbf.opencell.service.invoiceValidation;

import fr.milevex.nsbf.opencell.dto.invoice.InvoiceTypeCode;
import fr.milevex.nsbf.opencell.dto.invoiceValidation.AmountValidationParameterEnum;
import fr.milevex.nsbf.opencell.dto.util.SortOrderEnum;
import fr.milevex.nsbf.opencell.service.billing.CustomBillingRunService;

import java.math.BigDecimal;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceException;
import javax.persistence.Query;
import javax.transaction.Transactional;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.admin.util.CollectionUtil;
import org.cyberix.admin.util.pagination.PaginationConfiguration;
import org.cyberix.api.exception.EntityDoesNotExistsException;
import org.cyberix.api.invoice.InvoiceApi;
import org.cyberix.commons.utils.QueryBuilder;
import org.cyberix.jpa.JpaAmpNewTx;
import org.cyberix.model.BaseEntity;
import org.cyberix.model.billing.BillingAccount;
import org.cyberix.model.billing.BillingRun;
import org.cyberix.model.billing.BillingRunStatusEnum;
import org.cyberix.model.billing.Invoice;
import org.cyberix.model.billing.InvoiceStatusEnum;
import org.cyberix.model.billing.InvoiceType;
import org.cyberix.model.crm.Provider;
import org.cyberix.service.base.PersistenceService;
import org.cyberix.service.billing.impl.BillingAccountService;
import org.cyberix.service.billing.impl.InvoiceService;
import org.cyberix.service.billing.impl.InvoiceTypeService;
import org.cyberix.service.billing.impl.ServiceSingleton;
import org.cyberix.service.crm.impl.ProviderService;
import org.cyberix.service.payments.impl.RecordedInvoiceService;
import org.primefaces.model.SortOrder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * Stateless bean built on PersistenceService<Invoice>, which supplies the getEntityManager() used
 * by the JPQL and native queries below. The invalidate methods instead use invoiceService's entity
 * manager.
 */
@Stateless
public class InvoiceValidationService extends PersistenceService<Invoice> {

    private static final Logger LOGGER = LoggerFactory.getLogger(InvoiceValidationService.class);

    @Inject
    private ProviderService providerService;

    @Inject
    private BillingAccountService billingAccountService;

    @Inject
    private InvoiceTypeService invoiceTypeService;

    @Inject
    private ServiceSingleton serviceSingleton;

    @Inject
    private InvoiceService invoiceService;

    @Inject
    private InvoiceApi invoiceApi;

    @Inject
    private RecordedInvoiceService recordedInvoiceService;

    @Inject
    private CustomBillingRunService customBillingRunService;

    /**
     * Divisor that turns a margin given in percent into a fraction of the median. For example, a
     * margin of 10 becomes median / 100 * 10.
     */
    private static final double PERCENTAGE_RATIO = 100;
    /**
     * Name of the billing account custom field read by nbPayer.
     */
    private static final String NB_PAYER = "NB_PAYER";
    private static final String NULL_PROVIDER_MESSAGE = "Provider is null";
    private static final String NO_AMOUNT_FOR_HOLDER = "No amount for holder";
    /**
     * Shared SQL fragments for the two median queries. Each one ends in a newline so the
     * concatenated statement stays valid.
     */
    private static final String INNER_JOIN_BILLING_ACCOUNT = "inner join billing_billing_account bba on bi.billing_account_id = bba.id\n";
    private static final String INNER_JOIN_ACCOUNT_ENTITY = "inner join account_entity ae on ae.id =bba.id\n";
    private static final String WHERE_BILLING_RUN = "where bi.billing_run_id = :billingRunId\n";
    
    /**
     * Native query for a run's invoice ids. The status is matched case-insensitively through UPPER
     * on both sides, and ids come back in ascending order, capped by :limit.
     */
    public static final  String QUERY_GET_LIST_INVOICEIDS_BY_BR_BY_STATUS_INVOICES = "SELECT id FROM billing_invoice WHERE billing_run_id = :billingRunId AND UPPER(status) = UPPER(:status) ORDER BY id ASC LIMIT :limit";
    private static final String STATUS = "status";
    private static final String INVOICE_TYPE = "invoiceType";
    /**
     * Passed to setMaxResults so that getSingleResult sees at most one row from the ordered
     * billing-run queries. Without it, more than one row would make getSingleResult throw.
     */
    private static final int MAX_RESULT = 1;
    
    /**
     * Instance-level lock taken by validateInvoice. Pool threads started by validateInvoices call
     * back into this same instance, so they take turns on it.
     */
    private final Lock lockValidateInvoiceProcess = new ReentrantLock();
    
    /**
     * A null total returns false. A missing POSITIVE_THRESHOLD setting returns true, which means
     * no limit applies.
     */
    public boolean amountUnderPositiveThreshold(Double totalPositiveAmountForHolder) {
        return amountUnderThreshold(AmountValidationParameterEnum.POSITIVE_THRESHOLD, totalPositiveAmountForHolder);
    }

    public boolean amountUnderNegativeThreshold(Double totalNegativeAmountForHolder) {
        return amountUnderThreshold(AmountValidationParameterEnum.NEGATIVE_THRESHOLD, totalNegativeAmountForHolder);
    }

    /**
     * Reads the POSITIVE_THRESHOLD_CREDIT_NOTE_INVOICE setting. The amount is compared in absolute
     * value, so its sign does not matter.
     */
    public boolean amountUnderPunctualThreshold(Double totalNegativeAmountForHolder) {
        return amountUnderThreshold(AmountValidationParameterEnum.POSITIVE_THRESHOLD_CREDIT_NOTE_INVOICE, totalNegativeAmountForHolder);
    }
    
    /**
     * Only magnitudes are compared. With amount -150 and threshold 100, |−150| = 150 > 100, so the
     * result is false. With amount 80 the result is true. A threshold equal to the amount still
     * passes.
     */
    private boolean amountUnderThreshold(AmountValidationParameterEnum amountValidationParameterEnum, Double amount) {
        if (amount == null) {
            LOGGER.info(NO_AMOUNT_FOR_HOLDER);
            return false;
        }

        Provider provider = providerService.getProvider();
        if (provider == null) {
            LOGGER.info(NULL_PROVIDER_MESSAGE);
            return false;
        }

        // The custom field value is cast to Long, so the threshold must be stored as a whole
        // number.
        Long threshold = (Long) provider.getCfValueAsNullIfBlankOrEmpty(amountValidationParameterEnum.name());

        // With no threshold configured, every amount is accepted.
        if (threshold == null) {
            return true;
        }

        return (Math.abs(amount)) <= (Math.abs(threshold));
    }

    /**
     * Type AMOUNT adds the margin to the median. Any other margin type treats the margin as a
     * percentage of the median. With median 200 and margin 10, the limit is 210 for AMOUNT and 200
     * + 10 × 2 = 220 otherwise.
     */
    public boolean amountUnderPositiveMedian(Double totalPositiveAmount, Double median) {

        if(totalPositiveAmount == null){
            LOGGER.info(NO_AMOUNT_FOR_HOLDER);
            return false;
        }

        if(median == null){
            LOGGER.info("No median");
            return false;
        }

        Provider provider = providerService.getProvider();
        if(provider == null) {
            LOGGER.info(NULL_PROVIDER_MESSAGE);
            return false;
        }

        String marginType =  (String) provider.getCfValueAsNullIfBlankOrEmpty(AmountValidationParameterEnum.POSITIVE_MARGIN_TYPE.name());

        Long margin = (Long) provider.getCfValueAsNullIfBlankOrEmpty(AmountValidationParameterEnum.POSITIVE_MARGIN.name());

        // A missing margin counts as 0, so the limit falls back to the median itself.
        if(margin == null){
            margin = 0L;
        }

        // The margin type must be configured. Without it the amount is rejected, even when a
        // margin is set.
        if(marginType == null){
            return false;
        }

        if(marginType.equals(AmountValidationParameterEnum.AMOUNT.name())){
            return totalPositiveAmount <= (median + margin);
        }

        return totalPositiveAmount <= (median + (margin * (median / PERCENTAGE_RATIO)));

    }

    /**
     * Absolute values are compared. With median -200 and margin 10, the limit is |(-200) - 10| =
     * 210 for type AMOUNT. Otherwise it is |(-200) + 10 * (-2)| = 220.
     */
    public boolean amountUnderNegativeMedian(Double totalNegativeAmount, Double median) {

        if(totalNegativeAmount == null){
            LOGGER.info(NO_AMOUNT_FOR_HOLDER);
            return false;
        }

        if(median == null){
            LOGGER.info("No median");
            return false;
        }

        Provider provider = providerService.getProvider();
        if(provider == null) {
            LOGGER.info(NULL_PROVIDER_MESSAGE);
            return false;
        }

        String marginType =  (String) provider.getCfValueAsNullIfBlankOrEmpty(AmountValidationParameterEnum.NEGATIVE_MARGIN_TYPE.name());

        Long margin = (Long) provider.getCfValueAsNullIfBlankOrEmpty(AmountValidationParameterEnum.NEGATIVE_MARGIN.name());

        if(margin == null){
            margin = 0L;
        }

        // As in the positive case, a missing margin type makes the check fail.
        if(marginType == null){
            return false;
        }

        if(marginType.equals(AmountValidationParameterEnum.AMOUNT.name())){
            return Math.abs(totalNegativeAmount) <= Math.abs((median - margin));
        }

        return Math.abs(totalNegativeAmount) <= Math.abs((median + (margin * (median / PERCENTAGE_RATIO))));

    }

    /**
     * Returns the interpolated median of positive amounts in the run. Invoices whose billing
     * accounts share a non-null external_ref_2 are summed into one value first, and invoices with
     * no external_ref_2 count one by one. For example, 100 and 50 under one external_ref_2 plus a
     * lone 30 give values 150 and 30, so the median is 90.
     */
    public Double getPositiveMedianOfInvoices(BillingRun billingRun) {
        try {
            javax.persistence.Query nativeQuery = getEntityManager().createNativeQuery(
                    "select percentile_cont(0.5) WITHIN GROUP(order by billing_result.amount_with_tax)\n" +
                            "from (\n" +
                            "select sum(bi.amount_with_tax) as \"amount_with_tax\"\n" +
                            "from billing_invoice bi \n" + INNER_JOIN_BILLING_ACCOUNT +
                            WHERE_BILLING_RUN +
                            "and bba.external_ref_2 is not null\n" +
                            "and bi.amount_with_tax >0\n" +
                            "group by bba.external_ref_2 \n" +
                            "\n" +
                            "union all \n" +
                            "\n" +
                            "select bi.amount_with_tax \n" +
                            "from billing_invoice bi\n" + INNER_JOIN_BILLING_ACCOUNT +
                            WHERE_BILLING_RUN +
                            "and bi.amount_with_tax >0\n" +
                            "and bba.external_ref_2 is null\n" +
                            "\n" +
                            ") as billing_result");

            nativeQuery.setParameter("billingRunId", billingRun.getId());

            // An aggregate over no rows yields one row with SQL null, so a run with no positive
            // invoices returns null rather than throwing.
            return (Double) nativeQuery.getSingleResult();

        } catch (IllegalArgumentException | IllegalStateException | PersistenceException e) {
            manageLogForNoResultException("getMedianOfInvoices", e);
            return null;

        }
    }

    /**
     * Mirror of getPositiveMedianOfInvoices over strictly negative amounts. Grouped sums are
     * negative too, so the median comes out negative. Zero-amount invoices appear in neither
     * median.
     */
    public Double getNegativeMedianOfInvoices(BillingRun billingRun) {
        try {
            javax.persistence.Query nativeQuery = getEntityManager().createNativeQuery(
                    "select percentile_cont(0.5) WITHIN GROUP(order by billing_result.amount_with_tax)\n" +
                            "from (\n" +
                            "select sum(bi.amount_with_tax) as \"amount_with_tax\"\n" +
                            "from billing_invoice bi \n" + INNER_JOIN_BILLING_ACCOUNT +
                            WHERE_BILLING_RUN +
                            "and bba.external_ref_2 is not null\n" +
                            "and bi.amount_with_tax <0\n" +
                            "group by bba.external_ref_2 \n" +
                            "\n" +
                            "union all \n" +
                            "\n" +
                            "select bi.amount_with_tax \n" +
                            "from billing_invoice bi\n" + INNER_JOIN_BILLING_ACCOUNT +
                            WHERE_BILLING_RUN +
                            "and bi.amount_with_tax <0\n" +
                            "and bba.external_ref_2 is null\n" +
                            "\n" +
                            ") as billing_result");

            nativeQuery.setParameter("billingRunId", billingRun.getId());

            return (Double) nativeQuery.getSingleResult();

        } catch (IllegalArgumentException | IllegalStateException | PersistenceException e) {
            manageLogForNoResultException("getMedianOfInvoices", e);
            return null;

        }
    }

    /**
     * The billing account is reloaded by id so its custom fields are read from the stored entity.
     * When NB_PAYER is blank or absent, the count defaults to 1.
     */
    public Long nbPayer(Invoice invoice) throws BusinessException{

        if (invoice.getBillingAccount() == null) {
            throw new BusinessException("The invoice has not billingAccount");
        }
        BillingAccount billingAccount = this.billingAccountService.findById(invoice.getBillingAccount().getId());

        Long nbPayer = (Long) billingAccount.getCfValueAsNullIfBlankOrEmpty(NB_PAYER);

        return Objects.requireNonNullElse(nbPayer, 1L);    
    }

    /**
     * Paginates a run's invoices by ascending id. offset and limit pass straight into
     * PaginationConfiguration. A query failure gives an empty list, not an exception.
     */
    public List<Invoice> getPagingInvoicesFromBillingRun(BillingRun billingRun, Integer offset, Integer limit) {
        QueryBuilder queryBuilder = new QueryBuilder(Invoice.class, "i");
        queryBuilder.addCriterionEntity("billingRun", billingRun);
        PaginationConfiguration paginationConfiguration = new PaginationConfiguration(offset, limit,
                null, null, null, new Object[]{"id", SortOrder.ASCENDING});
        queryBuilder.addPaginationConfiguration(paginationConfiguration);
        try {
            Query query = queryBuilder.getQuery(getEntityManager());
            return query.getResultList();
        } catch (IllegalStateException | IllegalArgumentException | PersistenceException e) {
            manageLogForNoResultException("An error occurred during getPagingInvoiceFromBillingRun", e);
            return Collections.emptyList();
        }
    }

    /**
     * Returns true from the day the deadline is reached onward. isEqual and isAfter compare
     * instants: "today" is midnight in the system default zone, while the limit keeps the invoice
     * date's time of day in Europe/Paris.
     */
    public boolean automaticDeadlineIsOver(BillingRun billingRun) {
        if(billingRun == null){
            throw new BusinessException("The billingRun is null");
        }
        ZonedDateTime today = ZonedDateTime.now().truncatedTo(ChronoUnit.DAYS);
        ZonedDateTime referencePlusDeadline = getMaxValidationDate(billingRun.getInvoiceDate());
        return today.isEqual(referencePlusDeadline) || today.isAfter(referencePlusDeadline);
    }

    /**
     * Each missing input throws BusinessException instead of returning null: the date, the
     * provider or the AUTOMATIC_VALIDATION_DEADLINE field.
     */
    public ZonedDateTime getMaxValidationDate(Date date){
        if(date == null){
            throw new BusinessException("The invoice date is null");
        }
        Provider provider = providerService.getProvider();
        if(provider == null) {
            throw new BusinessException("The provider is null");
        }
        Long deadline = (Long) provider.getCfValueAsNullIfBlankOrEmpty(AmountValidationParameterEnum.AUTOMATIC_VALIDATION_DEADLINE.name());
        if(deadline == null){
            throw new BusinessException("The AUTOMATIC_VALIDATION_DEADLINE is null");
        }
        // Adding ChronoUnit.DAYS to a ZonedDateTime moves the local date and keeps the local time.
        // A deadline of 5 on a 10:00 Paris invoice date therefore gives 10:00 Paris five calendar
        // days later, even across a daylight-saving change.
        return ZonedDateTime.ofInstant(date.toInstant(),ZoneId.of("Europe/Paris"))
                .plus(deadline, ChronoUnit.DAYS);
    }

    /**
     * Counts rejected AVOIR invoices with a negative amount. No reject reason filter applies here.
     */
    public Long getOneOffInvoiceInQuarantine() {
        return getInvoiceInQuarantineByCode(InvoiceTypeCode.AVOIR, null, true);
    }

    public Long getNegativeMonthlyInvoiceInQuarantine(String rejectReasonCode) {
        return getInvoiceInQuarantineByCode(InvoiceTypeCode.COM, rejectReasonCode, true);
    }

    public Long getPositiveMonthlyInvoiceInQuarantine(String rejectReasonCode) {
        return getInvoiceInQuarantineByCode(InvoiceTypeCode.COM, rejectReasonCode, false);
    }

    /**
     * Counts REJECTED invoices of the given type. When rejectReasonCode is given, it names a
     * provider custom field whose value must equal the invoice's rejectReason. negative selects
     * amountWithTax < 0, otherwise > 0, so zero-amount invoices are never counted. A query failure
     * counts as 0.
     */
    private Long getInvoiceInQuarantineByCode(InvoiceTypeCode invoiceTypeCode, String rejectReasonCode, boolean negative) {
        QueryBuilder queryBuilder = new QueryBuilder(Invoice.class, "i");
        queryBuilder.addCriterionEntity(STATUS, InvoiceStatusEnum.REJECTED);
        queryBuilder.addCriterionEntity(INVOICE_TYPE, getInvoiceType(invoiceTypeCode));
        if (rejectReasonCode != null) {
            String rejectReason = (String) providerService.getProvider().getCfValueAsNullIfBlankOrEmpty(rejectReasonCode);
            queryBuilder.addCriterionEntity("rejectReason", rejectReason);
        }
        if (negative) {
            queryBuilder.addValueIsLessThanField("amountWithTax", BigDecimal.ZERO, false, false);
        } else {
            queryBuilder.addValueIsGreaterThanField("amountWithTax", BigDecimal.ZERO, false);
        }
        try {
            return queryBuilder.count(getEntityManager());
        } catch (IllegalStateException | IllegalArgumentException | PersistenceException e) {
            manageLogForNoResultException("An error occurred during getinvoiceInQuarantineByCode", e);
            return 0L;
        }
    }

    /**
     * Counts COM invoices whose invoiceDate equals the given value exactly, across all billing
     * runs. A failure returns 0.
     */
    public Long countTotalBillCountInInvoicingCycle(Date invoiceDate){
        QueryBuilder queryBuilder = new QueryBuilder(Invoice.class, "i");
        queryBuilder.addCriterionEntity("invoiceDate", invoiceDate);
        queryBuilder.addCriterionEntity(INVOICE_TYPE, getInvoiceType(InvoiceTypeCode.COM));
        try {
            return queryBuilder.count(getEntityManager());
        } catch (IllegalStateException | IllegalArgumentException | PersistenceException e) {
            manageLogForNoResultException("An error occurred during getTotalBillCountInInvoicingCycle", e);
            return 0L;
        }
    }

    /**
     * Looks up the invoice type whose code is the enum constant's name.
     */
    private InvoiceType getInvoiceType(InvoiceTypeCode code) {
        return invoiceTypeService.findByCode(code.name());
    }

    /**
     * Returns the SUM of amountWithTax for REJECTED invoices of the type. JPQL SUM over no rows
     * gives null, so null means either no matching invoice or a logged failure.
     */
    private BigDecimal rejectedAmount(String comparisonSign, InvoiceTypeCode invoiceTypeCode) {
        javax.persistence.Query query = getEntityManager().createQuery(createRejectedAmountStringQuery(comparisonSign));
        query.setParameter(INVOICE_TYPE, getInvoiceType(invoiceTypeCode));
        query.setParameter(STATUS, InvoiceStatusEnum.REJECTED);
        try {
            return (BigDecimal) query.getSingleResult();
        } catch (IllegalStateException | IllegalArgumentException | PersistenceException e) {
            manageLogForNoResultException("An error occurred during rejectedAmount", e);
            return null;
        }
    }

    /**
     * Only ">" selects positive amounts. Any other sign, including "<", builds the negative query.
     */
    private String createRejectedAmountStringQuery(String comparisonSign) {
        String sqlString;
        if (comparisonSign.equals(">")) {
            sqlString = "SELECT sum(i.amountWithTax) FROM Invoice i WHERE i.invoiceType = :invoiceType AND i.status = :status AND i.amountWithTax>0";
        } else {
            sqlString = "SELECT sum(i.amountWithTax) FROM Invoice i WHERE i.invoiceType = :invoiceType AND i.status = :status AND i.amountWithTax<0";
        }

        return sqlString;
    }

    public BigDecimal rejectedNegativeAmount() {
        return rejectedAmount("<", InvoiceTypeCode.COM);
    }

    public BigDecimal rejectedPositiveAmount() {
        return rejectedAmount(">", InvoiceTypeCode.COM);
    }

    public BigDecimal rejectedPositiveOneOffInvoicesAmount() {
        return rejectedAmount(">", InvoiceTypeCode.AVOIR);
    }

    public BigDecimal rejectedNegativeOneOffInvoicesAmount() {
        return rejectedAmount("<", InvoiceTypeCode.AVOIR);
    }

    /**
     * Counts every invoice linked to the run. Unlike the quarantine counts, a failure returns null
     * here rather than 0.
     */
    public Long getNumberOfInvoiceInARun(BillingRun billingRun) {
        QueryBuilder queryBuilder = new QueryBuilder(Invoice.class, "i");
        queryBuilder.addCriterionEntity("billingRun", billingRun);
        try {
            return queryBuilder.count(getEntityManager());
        } catch (IllegalStateException | IllegalArgumentException | PersistenceException e) {
            manageLogForNoResultException("An error occurred during getInvoiceInARun", e);
            return null;
        }
    }

    public Long getNegativeOneOffInvoicesOverThresholdInARun(BillingRun billingRun) {
        return getNumberOfInvoiceInARunByAmount(billingRun,true);
    }
    
    public Long getPositiveOneOffInvoicesOverThresholdInARun(BillingRun billingRun) {
        return getNumberOfInvoiceInARunByAmount(billingRun,false);
    }
    
    /**
     * Counts every invoice in the run with amountWithTax strictly below zero (negative) or
     * strictly above it. No threshold value is applied in this query.
     */
    private Long getNumberOfInvoiceInARunByAmount(BillingRun billingRun,boolean negative) {
        QueryBuilder queryBuilder = new QueryBuilder(Invoice.class, "i");
        queryBuilder.addCriterionEntity("billingRun", billingRun);
        if(negative){
            queryBuilder.addValueIsLessThanField("amountWithTax",BigDecimal.ZERO, false, false);
        }else {
            queryBuilder.addValueIsGreaterThanField("amountWithTax",BigDecimal.ZERO, false);
        }
        try {
            return queryBuilder.count(getEntityManager());
        } catch (IllegalStateException | IllegalArgumentException | PersistenceException e) {
            manageLogForNoResultException("An error occurred during getInvoiceInARun", e);
            return null;
        }
    }

    /**
     * Returns runs with the given status that have no filters. A failure returns null, not an
     * empty list, so callers must check for null.
     */
    public List<BillingRun> getRejectedBillingRunNoExceptional(BillingRunStatusEnum billingRunStatusEnum) {
        javax.persistence.Query query = getEntityManager().createQuery("SELECT br FROM BillingRun br WHERE br.status = :billingRunStatusEnum AND br.filters is NULL");
        query.setParameter("billingRunStatusEnum", billingRunStatusEnum);
        try {
            return query.getResultList();
        } catch (IllegalStateException | IllegalArgumentException | PersistenceException e) {
            manageLogForNoResultException("An error occurred during getRejectedBillingRunNoExceptional", e);
            return null;
        }
    }

    /**
     * The newest run without filters, taken as the highest id. An empty result raises
     * NoResultException, which is logged as a warning and returns null.
     */
    public BillingRun getLastBillingRunNoExceptional() {
        try {
            javax.persistence.Query query = getEntityManager().createQuery("SELECT br from BillingRun br where br.filters IS NULL ORDER BY br.id DESC");
            query.setMaxResults(MAX_RESULT);
            return (BillingRun) query.getSingleResult();
        } catch (IllegalStateException | IllegalArgumentException | PersistenceException e) {
            manageLogForNoResultException("An error occurred during getLastBillingRunNoExceptional", e);
            return null;
        }
    }
    
    public BillingRun getExceptionalBillingRunOfTheDayByStatus(BillingRunStatusEnum billingRunStatusEnum) {
        return getBillingRunByStatusAndOrder(billingRunStatusEnum, SortOrderEnum.DESC);
    }
    
    public BillingRun getOldestExceptionalBillingRunByStatus(BillingRunStatusEnum billingRunStatusEnum) {
        return getBillingRunByStatusAndOrder(billingRunStatusEnum, SortOrderEnum.ASC);
    }
    
    /**
     * Selects among runs that have filters. DESC returns the highest id and every other order
     * returns the lowest. With no match, NoResultException is logged as a warning and null comes
     * back.
     */
    private BillingRun getBillingRunByStatusAndOrder(BillingRunStatusEnum billingRunStatusEnum, SortOrderEnum order) {
        try {
            String sqlString;
            if (order.equals(SortOrderEnum.DESC)) {
                sqlString = "SELECT br from BillingRun br where br.filters IS NOT NULL AND br.status = :billingRunStatusEnum ORDER BY br.id DESC";
            } else {
                sqlString = "SELECT br from BillingRun br where br.filters IS NOT NULL AND br.status = :billingRunStatusEnum ORDER BY br.id";
            }
            
            javax.persistence.Query query = getEntityManager().createQuery(sqlString);
            query.setParameter("billingRunStatusEnum", billingRunStatusEnum);
            query.setMaxResults(MAX_RESULT);
            return (BillingRun) query.getSingleResult();
        } catch (IllegalStateException | IllegalArgumentException | PersistenceException e) {
            manageLogForNoResultException("An error occurred during getExceptionalBillingRunOfTheDay", e);
            return null;
        }
    }

    /**
     * Reads LAST_ONE_OFF_INVOICE_NOTIFICATION_DATE and expresses it in Europe/Paris. A null
     * provider or an unset field returns null.
     */
    public ZonedDateTime getLastOneOffNotificationDate(Provider provider) {
        if(provider == null)
            return null;
        Date lastNotificationDate = (Date) provider.getCfValueAsNullIfBlankOrEmpty(AmountValidationParameterEnum.LAST_ONE_OFF_INVOICE_NOTIFICATION_DATE.name());
        if(lastNotificationDate == null)
            return null;
        return ZonedDateTime.ofInstant(lastNotificationDate.toInstant(),ZoneId.of("Europe/Paris"));
    }

    
    /**
     * Runs in its own new transaction, so the cleared columns commit even if the caller's
     * transaction later rolls back. Only the pdf/xml filename and date columns change; the files
     * on disk are not touched.
     */
    @JpaAmpNewTx
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public int invalidateInvoiceDocuments(BillingRun billingRun, InvoiceStatusEnum invoiceStatusToTreat) {
        try {
            javax.persistence.Query nativeQuery = this.invoiceService.getEntityManager().createNativeQuery(
    				"update billing_invoice set pdf_filename = null, pdf_date = null, xml_filename = null, xml_date = null \n"
    				+" where billing_run_id = :billingRunId and status = :statusBeforeToValidate");
    		nativeQuery.setParameter("billingRunId", billingRun.getId());
    		// The status is bound as the enum name and compared exactly, without the UPPER used in
    		// QUERY_GET_LIST_INVOICEIDS_BY_BR_BY_STATUS_INVOICES. The returned count is the number
    		// of rows updated.
    		nativeQuery.setParameter("statusBeforeToValidate", invoiceStatusToTreat.name());

            return nativeQuery.executeUpdate();

        } catch (IllegalArgumentException | IllegalStateException | PersistenceException e) {
            manageLogForNoResultException("invalidateInvoiceDocuments", e);
            throw new BusinessException(e.getMessage()); 

        }
    }

    /**
     * Single-invoice form of the bulk clear. It returns 1 when the id exists and 0 otherwise.
     */
    @JpaAmpNewTx
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public int invalidateInvoiceDocuments(Long invoiceId) {
        try {
            javax.persistence.Query nativeQuery = this.invoiceService.getEntityManager().createNativeQuery(
    				"update billing_invoice set pdf_filename = null, pdf_date = null, xml_filename = null, xml_date = null \n"
    				+" where id = :invoiceId");
    		nativeQuery.setParameter("invoiceId", invoiceId);

            return nativeQuery.executeUpdate();

        } catch (IllegalArgumentException | IllegalStateException | PersistenceException e) {
            manageLogForNoResultException("invalidateInvoiceDocuments", e);
            throw new BusinessException(e.getMessage()); 

        }
    }

    @JpaAmpNewTx
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void invalidateInvoiceDocuments(Long invoiceId, Boolean invalidateXMLInvoices, Boolean invalidatePDFInvoices) {
		
        if(invoiceId == null) {
            return;
        }
        
		try {
			LOGGER.info("invalidateInvoiceDocuments invoice with Id = {}", invoiceId);

			Invoice invoiceToTreat = invoiceService.findById(invoiceId);

			boolean areDataDeleted = false;

			// Acts only when XML clearing is requested and a filename is recorded. A failed
			// physical delete is logged, and the columns are cleared anyway so the invoice no
			// longer points at the file.
			if(Boolean.TRUE.equals(invalidateXMLInvoices)
				&& invoiceToTreat.getXmlFilename() != null) {
				try {
					if(invoiceService.isInvoiceXmlExist(invoiceToTreat)) {
						// deleteInvoiceXml returns the invoice instance to keep working with, so
						// later changes apply to that returned object.
						invoiceToTreat = invoiceService.deleteInvoiceXml(invoiceToTreat);
					}
				} catch (Exception e) {
					LOGGER.error("Could not deleteInvoiceXml Physical file for invoice with id = {}, name = {}", invoiceId, invoiceToTreat.getXmlFilename());
				}
				invoiceToTreat.setXmlDate(null);
				invoiceToTreat.setXmlFilename(null);

				areDataDeleted = true;
			}

			// Same handling for the PDF, checked after the XML step on the possibly replaced
			// invoice instance.
			if(Boolean.TRUE.equals(invalidatePDFInvoices)
				&& invoiceToTreat.getPdfFilename() != null) {
					
				try {
					if(invoiceService.isInvoicePdfExist(invoiceToTreat)) {
						invoiceToTreat = invoiceService.deleteInvoicePdf(invoiceToTreat);
					}
				} catch (Exception e) {
					LOGGER.error("Could not deleteInvoicePdf Physical file for invoice with id = {}, name = {}", invoiceId, invoiceToTreat.getPdfFilename());
				}

				invoiceToTreat.setPdfDate(null);
				invoiceToTreat.setPdfFilename(null);

				areDataDeleted = true;
			}

			// The entity is saved only when at least one document reference was cleared, which
			// avoids a needless update.
			if(areDataDeleted) {
				invoiceToTreat = invoiceService.update(invoiceToTreat);
			}

		} catch (Exception e) {
			LOGGER.error("Could not delete Data Xml/Pdf for invoice with id = {}", invoiceId); //Exception ignored
		}
	}

    /**
     * Two paths. An invoice that already has a recorded invoice for its number and type only gets
     * its dates recalculated, its status set to VALIDATED and its documents cleared for
     * regeneration. Any other invoice is optionally recalculated and then fully validated through
     * invoiceApi. Exceptions are logged, not rethrown, and the lock is released in finally.
     */
    @Transactional
    public void validateInvoice(Invoice invoice, boolean isExecuteCalculateInvoice) {
        try {
            lockValidateInvoiceProcess.lock();
            
            Long invoiceId = invoice.getId();

            LOGGER.info("Validate invoice with number/Id = {}/{}, isRecordedInvoiceExist before", invoice.getInvoiceNumber(), invoice.getId());
            if(recordedInvoiceService.isRecordedInvoiceExist(invoice.getInvoiceNumber(), invoice.getInvoiceType())) {
                LOGGER.warn("Could not Re-validate invoice with number/Id = {}/{}, status is only update", invoice.getInvoiceNumber(), invoice.getId());

                LOGGER.info("Validate invoice with number/Id/DueDate = {}/{}/{}, recalculateDates Before", invoice.getInvoiceNumber(), invoice.getId(), invoice.getDueDate());
                this.invoiceService.recalculateDates(invoiceId);
                LOGGER.info("Validate invoice with number/Id = {}/{}, recalculateDates After", invoice.getInvoiceNumber(), invoice.getId());
                this.invoiceService.updateStatus(invoiceId, InvoiceStatusEnum.VALIDATED);
                LOGGER.info("Validate invoice with Id = {}, invalidateInvoiceDocuments Before", invoice.getId());
                this.invalidateInvoiceDocuments(invoiceId, Boolean.TRUE, Boolean.TRUE);
                LOGGER.info("Validate invoice with Id = {}, invalidateInvoiceDocuments After", invoice.getId());

            } else {
                
                if (isExecuteCalculateInvoice) {
                    LOGGER.info("Validate invoice with number/Id = {}/{}, calculateInvoice", invoice.getInvoiceNumber(), invoice.getId());
                    // Recalculation works on the refreshed or reloaded entity, not on the passed
                    // instance. The false flag is passed as it stands.
                    this.invoiceService.calculateInvoice(this.invoiceService.refreshOrRetrieve(invoice), false);
                }
                
                LOGGER.info("Validate invoice with number/Id = {}/{}, invoiceApi.validateInvoice.IN", invoice.getInvoiceNumber(), invoice.getId());
                // Full validation is keyed by id, so it works from the stored state rather than
                // the caller's object.
                this.invoiceApi.validateInvoice(invoiceId, true, true);
                LOGGER.info("Validate invoice with number/Id = {}/{}, invoiceApi.validateInvoice.OUT", invoice.getInvoiceNumber(), invoice.getId());
            }
        } catch (Exception e) {
            LOGGER.error("Could not validate invoice with number/Id = {}/{}", invoice.getInvoiceNumber(), invoice.getId());
            LOGGER.error("An exception occurred", e);
       } finally {
           lockValidateInvoiceProcess.unlock();
       } 

    }

    /**
     * Clamps the requested thread count to the processor count. With 8 processors, null gives 1, 3
     * gives 3, and 0, -2 or 12 give 8.
     */
    public long getNbThreadsToProcess(Long nbThreads) {
        long nbThreadsMax = Runtime.getRuntime().availableProcessors();
        if (nbThreads == null) {
            return 1L;
        } else {
            if (nbThreads > 0L && nbThreads <= nbThreadsMax) {
                return nbThreads;
            } else {
                return nbThreadsMax;
            }
        }
    }
    
    /**
     * Validates invoices in parallel and returns only after every task has finished. An empty list
     * or a null status is logged and does nothing.
     */
    public void validateInvoices(List<Invoice> invoices, InvoiceStatusEnum statusBeforeToValidate, Long nbThreads, boolean isExecuteCalculateInvoice) {
        if (CollectionUtils.isEmpty(invoices) || statusBeforeToValidate == null) {
            LOGGER.error("Could not validate invoices in validateInvoices");
        } else {
            // Copying into a HashSet drops duplicates as defined by Invoice's equals and hashCode.
            // Only this calling thread iterates the set; the tasks each capture a single invoice.
            Set<Invoice> invoicesThreadSafe = Collections.synchronizedSet(new HashSet<>(invoices));
            long nbThreadsToProcess = getNbThreadsToProcess(nbThreads);
            ExecutorService executor = Executors.newFixedThreadPool((int) nbThreadsToProcess);
            Iterator<Invoice> iterInvoices = invoicesThreadSafe.iterator();

            while (iterInvoices.hasNext()) {
                Invoice invoice = iterInvoices.next();
                executor.submit(() -> {
                    try {
                        if (invoice == null) {
                            LOGGER.error("Could not validate null invoice..");
                        } else {
                            // Status is checked in memory first, so invoices not in the expected
                            // state never reach validation. validateInvoiceWithTestStatus checks
                            // it again without reloading.
                            if (statusBeforeToValidate.equals(invoice.getStatus())) {
                                this.validateInvoiceWithTestStatus(invoice, statusBeforeToValidate, false, isExecuteCalculateInvoice);
                            }
                        }
                    } catch (Exception e) {
                        LOGGER.error("Could not validate invoice with id... = {}", invoice != null ? invoice.getId() : "ID=NULL");
                        LOGGER.error("an exception occurred", e);
                    }

                });
            }

            // shutdown lets the queued tasks finish but accepts no new ones. The loop below then
            // polls every 500 ms until all have run.
            executor.shutdown();

            boolean interrupted = false;
            while (!executor.isTerminated()) {
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                    // Waiting continues until the executor terminates; the interrupt flag is
                    // restored after that.
                    interrupted = true;
                    LOGGER.error("an exception occurred : InterruptedException", e);
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }

        }
    }
    
    /**
     * Validates the invoice only if its status still equals statusBeforeToValidate. With
     * forceReload the status is read from a freshly loaded copy, but validateInvoice still
     * receives the caller's instance. All errors, including a missing invoice, are logged here and
     * never reach the caller.
     */
    public void validateInvoiceWithTestStatus(Invoice invoice, InvoiceStatusEnum statusBeforeToValidate, boolean forceReload, boolean isExecuteCalculateInvoice) {
        try {
            if (invoice == null || invoice.getId() == null || statusBeforeToValidate == null) {
                LOGGER.error("Could not validate invoice in validateInvoiceWithTestStatus");
                return;
            }

            Long invoiceId = invoice.getId();
            Invoice invoiceToTreat = forceReload ? invoiceService.findById(invoiceId, true) : invoice;
            if (invoiceToTreat == null) {
                LOGGER.error("Could not validate invoice with number. = {}", invoice.getInvoiceNumber());
                // Thrown inside the try, so it is caught and logged by this same method.
                throw new EntityDoesNotExistsException(Invoice.class, invoiceId);
            }

            if(statusBeforeToValidate.equals(invoiceToTreat.getStatus())) {
                validateInvoice(invoice, isExecuteCalculateInvoice);
            }

        } catch (Exception e) {
            LOGGER.error("Could not validate invoice with number.. = {}", invoice != null ? invoice.getInvoiceNumber() : "null");
            LOGGER.error("An exception occurred", e);
        }
    }
    

    /**
     * Single-status convenience form that wraps the status in a one-element list.
     */
    public List<Invoice> getPagingInvoicesByBRByStatusInvoices(BillingRun billingRun, InvoiceStatusEnum invoiceStatusEnum, Integer offset, Integer limit, Collection<Long> invoicesIdsInBillingRunId) {
        return getPagingInvoicesByBRByStatusInvoices(billingRun, Collections.singletonList(invoiceStatusEnum), offset, limit, invoicesIdsInBillingRunId);
    }

    /**
     * An empty status list throws IllegalArgumentException before the try, so this error reaches
     * the caller. Query failures return an empty list. Results come by descending id.
     */
    public List<Invoice> getPagingInvoicesByBRByStatusInvoices(BillingRun billingRun, List<InvoiceStatusEnum> invoiceStatusEnums, Integer offset, Integer limit, Collection<Long> invoicesIdsInBillingRunId) {
        if (CollectionUtils.isEmpty(invoiceStatusEnums)) {
            throw new IllegalArgumentException("getPagingInvoicesByBRByStatusInvoices : invoiceStatusEnums is Empty");
        }

        QueryBuilder queryBuilder = new QueryBuilder(Invoice.class, "i");
        queryBuilder.addCriterionEntity("billingRun", billingRun);

        // Null ids are removed first. If none remain, no id filter is added and every invoice of
        // the run with a matching status qualifies.
        if(!CollectionUtils.isEmpty(invoicesIdsInBillingRunId)) {
            List<Long> listInvoicesIdsInBillingRunId = invoicesIdsInBillingRunId.stream().filter(Objects::nonNull).collect(Collectors.toList());
            if(!CollectionUtils.isEmpty(listInvoicesIdsInBillingRunId)) {
                queryBuilder.addCriterionInList("id", listInvoicesIdsInBillingRunId, " IN ", false);
            }
        }

        queryBuilder.addCriterionInList("status", invoiceStatusEnums, " IN ", false);

        PaginationConfiguration paginationConfiguration = new PaginationConfiguration(offset, limit,
        null, null, null, new Object[]{"id", SortOrder.DESCENDING});
        queryBuilder.addPaginationConfiguration(paginationConfiguration);

        try {
            Query query = queryBuilder.getQuery(getEntityManager());
            return query.getResultList();
        } catch (IllegalStateException | IllegalArgumentException | PersistenceException e) {
            manageLogForNoResultException("An error occurred during getPagingInvoicesByBRNotValidatedInvoices", e);
            return Collections.emptyList();
        }
    }

    /**
     * Returns at most limit invoice ids of the run with the given status, in ascending id order. A
     * missing status, run or run id throws IllegalArgumentException. Any other failure returns an
     * empty list.
     */
    public List<Long> getListInvoiceIdsByBRByStatusInvoices(BillingRun billingRun, InvoiceStatusEnum invoiceStatusEnum, Long limit) {
        if (invoiceStatusEnum == null || billingRun == null || billingRun.getId() == null) {
            throw new IllegalArgumentException("getListInvoiceIdsByBRByStatusInvoices : param mandatory");
        }

        Map<String, Object> params = new HashMap<>();
        params.put("billingRunId", billingRun.getId());
        params.put(STATUS, invoiceStatusEnum.name());
        params.put("limit", limit);
        
        try {
            List<Map<String, Object>> aInvoiceIdsFromQuery;
            Long aIdLong;
            List<Long> aInvoiceIds = new ArrayList<>();

            // The native select returns each row as a column-name map, so the id is read by the
            // key "id".
            aInvoiceIdsFromQuery = (List) this.invoiceService.executeNativeSelectQuery(QUERY_GET_LIST_INVOICEIDS_BY_BR_BY_STATUS_INVOICES, params);

            if (aInvoiceIdsFromQuery instanceof List<?>) {

                if (!CollectionUtils.isEmpty(aInvoiceIdsFromQuery)) {
                    for (Map<String, Object> eachId : aInvoiceIdsFromQuery) {
                        try {
                            // The id is parsed from its string form. A row that fails to parse is
                            // logged and skipped while the remaining ids are kept.
                            aIdLong = Long.decode(eachId.get("id").toString());
                            aInvoiceIds.add(aIdLong);
                        } catch (NumberFormatException e) {
                            LOGGER.error("Error on getListInvoiceIdsByBRByStatusInvoices NumberFormatException id : {}", eachId.get("id"), e);
                        }
                    }
                }
            } else {
                throw new BusinessException("Unrecognized format");
            }

            return aInvoiceIds != null ? aInvoiceIds : Collections.emptyList();

        } catch (Exception e) {
            manageLogForNoResultException("An error occurred during getListInvoiceIdsByBRByStatusInvoices", e);
            return Collections.emptyList();
        }
    }
    
    /**
     * For each run, reads up to lot size × max cycles invoice ids once. It validates them lot by
     * lot, then asks customBillingRunService whether the run can move to validated. Settings come
     * from methodContext again for each run.
     */
    public void validateInvoicesAndUpdateBillingRunStatusToValidatedIfAllow(Map<String, Object> methodContext, List<BillingRun> billingRunList, InvoiceStatusEnum invoiceStatusEnumToTreat, boolean isExecuteCalculateInvoice) {
        long nbInvoicesByLot;
        long nbMaxCycleOfInvoicesByLot;
        int cycleProcess;
        List<Long> invoicesIdsPreviousTreated;
        List<Long> invoicesIdsNextTreated;
        long maxNumberOfItems;
        List<Long> invoicesIdsAllToTreated;
        List<Invoice> invoices;
        for(BillingRun billingRun : billingRunList) {
            nbInvoicesByLot = customBillingRunService.getnbInvoicesByLotFromMethodContext(methodContext);
            nbMaxCycleOfInvoicesByLot = customBillingRunService.getnbMaxCycleOfInvoicesByLotFromMethodContext(methodContext);
            cycleProcess = 0;
            invoicesIdsPreviousTreated = new ArrayList<>();
            invoicesIdsNextTreated = new ArrayList<>();
            maxNumberOfItems = nbInvoicesByLot * nbMaxCycleOfInvoicesByLot;
            // The id list is fetched once per run and never re-queried, so the slices below are
            // disjoint ranges of one fixed list.
            invoicesIdsAllToTreated = getListInvoiceIdsByBRByStatusInvoices(billingRun, invoiceStatusEnumToTreat, maxNumberOfItems);
            List<Long> tmpItems = new ArrayList<>();
            long minValue = 0L;
            long maxValue = nbInvoicesByLot;
            boolean areTreatmentEqual;
            
            // Slices [minValue, maxValue) step by nbInvoicesByLot. With lot 100, 5 cycles and 230
            // ids, the slices are 0–100, 100–200 and 200–230. Cycle 4 gets an empty slice, which
            // pushes maxValue to 831 > 500 and ends the loop.
            while(maxValue <= maxNumberOfItems && cycleProcess < nbMaxCycleOfInvoicesByLot) {
                ++cycleProcess;
                
                // Clamping keeps subList inside the list when the last lot is partial or the list
                // is shorter than one lot.
                if(maxValue > invoicesIdsAllToTreated.size()) {
                    maxValue = invoicesIdsAllToTreated.size();
                }
                
                // Keeps the sorted ids of the lot just handled, to compare with the lot about to
                // be loaded.
                invoicesIdsPreviousTreated = tmpItems.stream().filter(Objects::nonNull).sorted().collect(Collectors.toList());
                tmpItems = !CollectionUtil.isNullOrEmpty(invoicesIdsAllToTreated) ? invoicesIdsAllToTreated.subList((int) minValue, (int) maxValue) : new ArrayList<>();
                minValue = maxValue;
                maxValue += nbInvoicesByLot;
                
                invoices = new ArrayList<>();
                
                if(!CollectionUtil.isNullOrEmpty(tmpItems)) {
                    // Loads the lot's invoices with their invoiceType, which is then available
                    // when validation runs.
                    invoices = invoiceService.findByIds(tmpItems, Arrays.asList("invoiceType"));
                    
                } else {
                    // An empty slice means no ids are left. Moving maxValue past maxNumberOfItems
                    // ends the while loop.
                    maxValue = maxValue + maxNumberOfItems + 1L;
                }
                
                invoicesIdsNextTreated = invoices.stream().map(BaseEntity::getId).filter(Objects::nonNull).sorted().collect(Collectors.toList());
                if(!CollectionUtil.isNullOrEmpty(invoices)) {
                    validateInvoices(invoices, invoiceStatusEnumToTreat, customBillingRunService.getnbThreadsFromMethodContext(methodContext), isExecuteCalculateInvoice);
                }
                
                // When two consecutive lots have identical sorted ids, the cycle counter jumps by
                // a tenth of the maximum cycles, ending the loop sooner. With fewer than 10 cycles
                // the integer division gives 0, so there is no jump.
                areTreatmentEqual = invoicesIdsPreviousTreated.size() == invoicesIdsNextTreated.size() && invoicesIdsPreviousTreated.equals(invoicesIdsNextTreated);
                
                if(areTreatmentEqual) {
                    cycleProcess += nbMaxCycleOfInvoicesByLot / 10L;
                }
            }
            
            // Runs once per billing run after its lots are processed. Whether the status actually
            // changes is decided by customBillingRunService.
            customBillingRunService.updateBillingRunStatusToValidatedIfAllow(billingRun, invoiceStatusEnumToTreat);
        }
    }
    
    /**
     * An empty result (NoResultException) is an expected outcome and is logged as a warning with
     * just its message. Every other exception is logged as an error with its stack trace.
     */
    private void manageLogForNoResultException(String message, Exception e) {
        if (e instanceof NoResultException) {
            StringBuilder sb = new StringBuilder(message);
            sb.append(": {}");
            LOGGER.warn(sb.toString(), e.getMessage());
        } else {
            LOGGER.error(message, e);
        }
    }
}
