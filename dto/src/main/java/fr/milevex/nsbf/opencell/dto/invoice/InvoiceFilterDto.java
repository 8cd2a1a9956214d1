/*
 * Holds invoice search criteria: text fields, an invoice type, status lists, date and amount
 * ranges, dunning states, payment means, a sort and a trader. Setters and getters pass list fields
 * through ListUtil.createList and date fields through DateUtil.createCopy, while strings, amounts
 * and the sort are kept as given. The createListLabel methods turn the enum and payment-mean lists
 * into string labels. They return null rather than an empty list when the source list fails
 * ListUtil.checkIfListHasAtLeastOneElement.
 */
package fr.milevex.nsbf.opencell.dto.invoice;

import fr.milevex.nsbf.opencell.dto.apiManagement.InvoiceSortDto;
import fr.milevex.nsbf.opencell.dto.dunning.DunningStatusEnum;
import fr.milevex.nsbf.opencell.dto.payment.PaymentMean;
import fr.milevex.nsbf.opencell.util.date.DateUtil;
import fr.milevex.nsbf.opencell.util.list.ListUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class InvoiceFilterDto {
    private String invoiceNumber;

    private InvoiceTypeCode invoiceType;

    private String contractId;
    private String lastName;

    private String userReference;

    /**
     * May mix invoice statuses and payment statuses; createListLabelInvoiceStatus picks one side
     * by each value's isStatusInvoice flag.
     */
    private List<NSBFInvoiceStatus> invoiceStatus;

    private Date invoiceDateMin;

    private Date invoiceDateMax;

    /**
     * Amount bounds are BigDecimal, which is immutable, so they are stored and returned as given.
     */
    private BigDecimal amountMin;

    private BigDecimal amountMax;

    private List<ChargeType> chargeType;

    /**
     * Dunning states are turned into their enum names by createListLabelCurrentState;
     * previousState works the same way.
     */
    private List<DunningStatusEnum> currentState;

    private List<DunningStatusEnum> previousState;

    private List<PaymentMean> paymentMean;

    private Date paymentDateMin;

    private Date paymentDateMax;

    /**
     * Sort and trader are stored as given; no method here reads them.
     */
    private InvoiceSortDto sort;
    private String trader;

    public InvoiceFilterDto() {
    }

    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public void setInvoiceNumber(String invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public InvoiceTypeCode getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(InvoiceTypeCode invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getContractId() {
        return contractId;
    }

    public void setContractId(String contractId) {
        this.contractId = contractId;
    }

    public List<NSBFInvoiceStatus> getInvoiceStatus() {
        return ListUtil.createList(invoiceStatus);
    }

    public void setInvoiceStatus(List<NSBFInvoiceStatus> invoiceStatus) {
        this.invoiceStatus = ListUtil.createList(invoiceStatus);
    }

    public Date getInvoiceDateMin() {
        return DateUtil.createCopy(invoiceDateMin);
    }

    public void setInvoiceDateMin(Date invoiceDateMin) {
        this.invoiceDateMin = DateUtil.createCopy(invoiceDateMin);
    }

    public Date getInvoiceDateMax() {
        return DateUtil.createCopy(invoiceDateMax);
    }

    public void setInvoiceDateMax(Date invoiceDateMax) {
        this.invoiceDateMax = DateUtil.createCopy(invoiceDateMax);
    }

    public BigDecimal getAmountMin() {
        return amountMin;
    }

    public void setAmountMin(BigDecimal amountMin) {
        this.amountMin = amountMin;
    }

    public BigDecimal getAmountMax() {
        return amountMax;
    }

    public void setAmountMax(BigDecimal amountMax) {
        this.amountMax = amountMax;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getUserReference() {
        return userReference;
    }

    public void setUserReference(String userReference) {
        this.userReference = userReference;
    }

    public List<ChargeType> getChargeType() {
        return ListUtil.createList(chargeType);
    }

    public void setChargeType(List<ChargeType> chargeType) {
        this.chargeType = ListUtil.createList(chargeType);
    }

    public List<DunningStatusEnum> getCurrentState() {
        return ListUtil.createList(currentState);
    }

    public void setCurrentState(List<DunningStatusEnum> currentState) {
        this.currentState = ListUtil.createList(currentState);
    }

    public List<DunningStatusEnum> getPreviousState() {
        return ListUtil.createList(previousState);
    }

    public void setPreviousState(List<DunningStatusEnum> previousState) {
        this.previousState = ListUtil.createList(previousState);
    }


    public List<PaymentMean> getPaymentMean() {
        return ListUtil.createList(paymentMean);
    }

    public void setPaymentMean(List<PaymentMean> paymentMean) {
        this.paymentMean = ListUtil.createList(paymentMean);
    }


    public Date getPaymentDateMin() {
        return DateUtil.createCopy(paymentDateMin);
    }

    public void setPaymentDateMin(Date paymentDateMin) {
        this.paymentDateMin = DateUtil.createCopy(paymentDateMin);
    }

    public Date getPaymentDateMax() {
        return DateUtil.createCopy(paymentDateMax);
    }

    public void setPaymentDateMax(Date paymentDateMax) {
        this.paymentDateMax = DateUtil.createCopy(paymentDateMax);
    }


    public InvoiceSortDto getSort() {
        return sort;
    }

    public void setSort(InvoiceSortDto sort) {
        this.sort = sort;
    }

    public String getTrader() {
        return trader;
    }

    public void setTrader(String trader) {
        this.trader = trader;
    }

    /**
     * Maps each payment mean to getValue, keeping list order and duplicates; null values are not
     * filtered here.
     */
    public List<String> createListLabelPaymentMean() {
        if (ListUtil.checkIfListHasAtLeastOneElement(paymentMean)) {
            return paymentMean.stream().map(paymentMean -> paymentMean.getValue()).collect(Collectors.toList());
        }
        return null;
    }

    /**
     * Passes the stored list straight to PaymentMean.isMultipleOperationTypeCodeByPaymentMean, so
     * null or empty handling is up to that method.
     */
    public boolean isMultipleOperationTypeCodeByPaymentMean() {
        return PaymentMean.isMultipleOperationTypeCodeByPaymentMean(paymentMean);
    }

    /**
     * Maps each payment mean to its account-operation type code, drops nulls, removes duplicates
     * through a Set, then sorts alphabetically; for example, codes B, null, A, B give [A, B].
     */
    public List<String> createListLabelPaymentMeanCode() {
        if (ListUtil.checkIfListHasAtLeastOneElement(paymentMean)) {
            return paymentMean
            .stream()
            .map(PaymentMean::getAccountOperationTypeCodeByPaymentMean)
            .filter(Objects::nonNull)
            .collect(
                Collectors.collectingAndThen(
                    Collectors.toSet(), set -> {
                        List<String> list = new ArrayList<>(set);
                        list.sort(String::compareTo);
                        // If every code was null the set is empty and null is returned, matching
                        // the no-payment-mean case.
                        return list.isEmpty() ? null : list;
                    }
                )
            );
        }
        return null;
    }


    /**
     * Uses Enum.name, so labels are the constant names, in list order with duplicates kept.
     */
    public List<String> createListLabelCurrentState() {
        if (ListUtil.checkIfListHasAtLeastOneElement(currentState)) {
            return currentState.stream().map(Enum::name).collect(Collectors.toList());
        }
        return null;
    }

    public List<String> createListLabelPreviousState() {
        if (ListUtil.checkIfListHasAtLeastOneElement(previousState)) {
            return previousState.stream().map(Enum::name).collect(Collectors.toList());
        }
        return null;
    }

    /**
     * Same name-based labelling as the dunning state lists, applied to the charge types.
     */
    public List<String> createListLabelChargeType() {
        if (ListUtil.checkIfListHasAtLeastOneElement(chargeType)) {
            return chargeType.stream().map(Enum::name).collect(Collectors.toList());
        }
        return null;
    }

    /**
     * Keeps statuses whose isStatusInvoice flag equals the argument, plus VALIDATED in both modes,
     * and returns their names as a Set, so order is lost and duplicates collapse. For [VALIDATED,
     * PAID, DRAFT], true gives {VALIDATED, DRAFT} and false gives {NONE, PENDING, PAID}.
     */
    public Set<String> createListLabelInvoiceStatus(boolean isStatusInvoice) {
        if (ListUtil.checkIfListHasAtLeastOneElement(invoiceStatus)) {
            // Only the empty-input case returns null below; a list with no matching status, such
            // as [DRAFT] with false, yields an empty set.
            return invoiceStatus
            .stream()
            .filter(invoiceStatus -> invoiceStatus == NSBFInvoiceStatus.VALIDATED || invoiceStatus.isStatusInvoice() == isStatusInvoice)
            .flatMap(
                elt -> {
                    // In payment-status mode VALIDATED is replaced by the names NONE and PENDING.
                    if (elt == NSBFInvoiceStatus.VALIDATED && !isStatusInvoice) {
                        return Stream.of(NSBFInvoiceStatus.NONE.name(), NSBFInvoiceStatus.PENDING.name());
                    }
                    return Stream.of(elt.name());
                }
            )
            .collect(Collectors.toSet());
        }
        return null;
    }
}
