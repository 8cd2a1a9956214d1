/*
 * Carries the criteria for searching account operations: text references, a set of operation type
 * codes, transaction and effect date ranges, an amount range and a sort choice. Every list setter
 * and getter goes through ListUtil.createList, and every date setter and getter goes through
 * DateUtil.createCopy. Strings, amounts and the sort object are held as given.
 * createListLabelOperationCodes turns the chosen type codes into plain strings for wherever names
 * are needed instead of enum values.
 */
package fr.milevex.nsbf.opencell.dto.accountOperation;

import fr.milevex.nsbf.opencell.dto.apiManagement.AccountOperationSortDto;
import fr.milevex.nsbf.opencell.util.date.DateUtil;
import fr.milevex.nsbf.opencell.util.list.ListUtil;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

public class AccountOperationFilterDto {

    private String userReference;
    private String invoiceNumber;
    private String paymentInfo;
    private String cardTransaction;
    /**
     * Operation types to match; the setter and the getter both route this list through
     * ListUtil.createList.
     */
    private List<AccountOperationTypeCode> operationCodes;
    /**
     * Transaction date bounds; nothing here checks that the minimum comes before the maximum.
     */
    private Date minTransactionDate;
    private Date maxTransactionDate;
    /**
     * Effect date bounds, likewise with no ordering check between min and max.
     */
    private Date minEffectDate;
    private Date maxEffectDate;
    /**
     * Amount bounds are kept as the BigDecimal objects passed in, with no check that amountMin is
     * at most amountMax.
     */
    private BigDecimal amountMin;
    private BigDecimal amountMax;
    /**
     * Sort column and order; unlike the dates and lists, this object is stored and returned by
     * reference.
     */
    private AccountOperationSortDto sort;

    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public void setInvoiceNumber(String invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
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

    public String getUserReference() {
        return userReference;
    }

    public void setUserReference(String userReference) {
        this.userReference = userReference;
    }

    public String getPaymentInfo() {
        return paymentInfo;
    }

    public void setPaymentInfo(String paymentInfo) {
        this.paymentInfo = paymentInfo;
    }

    public String getCardTransaction() {
        return cardTransaction;
    }

    public void setCardTransaction(String cardTransaction) {
        this.cardTransaction = cardTransaction;
    }

    /**
     * Returns whatever ListUtil.createList produces, which is the same helper the setter uses when
     * storing the list.
     */
    public List<AccountOperationTypeCode> getOperationCodes() {
        return ListUtil.createList(operationCodes);
    }

    /**
     * Maps each chosen code to its enum constant name, keeping list order and duplicates; for
     * example [PAY_DDT, INV_STD] becomes ["PAY_DDT", "INV_STD"]. For every
     * AccountOperationTypeCode constant the name equals getLabel(), so both give the same strings.
     */
    public List<String> createListLabelOperationCodes() {
        if (ListUtil.checkIfListHasAtLeastOneElement(operationCodes))
            return operationCodes.stream()
                    .map(AccountOperationTypeCode::name)
                    .collect(Collectors.toList());
        // Returns null rather than an empty list when the check finds no element, so callers must
        // handle a null result.
        return null;
    }

    public void setOperationCodes(List<AccountOperationTypeCode> operationCodes) {
        this.operationCodes = ListUtil.createList(operationCodes);
    }

    public Date getMinTransactionDate() {
        // Each date getter and setter routes through DateUtil.createCopy, so the read and write
        // paths apply the same handling.
        return DateUtil.createCopy(minTransactionDate);
    }

    public void setMinTransactionDate(Date minTransactionDate) {
        this.minTransactionDate = DateUtil.createCopy(minTransactionDate);
    }

    public Date getMaxTransactionDate() {
        return DateUtil.createCopy(maxTransactionDate);
    }

    public void setMaxTransactionDate(Date maxTransactionDate) {
        this.maxTransactionDate = DateUtil.createCopy(maxTransactionDate);
    }

    public Date getMinEffectDate() {
        return DateUtil.createCopy(minEffectDate);
    }

    public void setMinEffectDate(Date minEffectDate) {
        this.minEffectDate = DateUtil.createCopy(minEffectDate);
    }

    public Date getMaxEffectDate() {
        return DateUtil.createCopy(maxEffectDate);
    }

    public void setMaxEffectDate(Date maxEffectDate) {
        this.maxEffectDate = DateUtil.createCopy(maxEffectDate);
    }

    public void setSort(AccountOperationSortDto sort) {
        this.sort = sort;
    }

    public AccountOperationSortDto getSort() {
        return sort;
    }
}
