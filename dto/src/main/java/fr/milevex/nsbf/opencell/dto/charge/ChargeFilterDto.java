/*
 * Carries the criteria for searching charges: charge types, a date range, an amount range, an
 * invoice number, a user reference and a sort choice. The type list passes through
 * ListUtil.createList and the dates pass through DateUtil.createCopy on both set and get. The
 * other fields are held as given. createListLabelChargeType gives the selected types as plain name
 * strings.
 */
package fr.milevex.nsbf.opencell.dto.charge;

import fr.milevex.nsbf.opencell.dto.apiManagement.ChargeSortDto;
import fr.milevex.nsbf.opencell.dto.invoice.ChargeType;
import fr.milevex.nsbf.opencell.util.date.DateUtil;
import fr.milevex.nsbf.opencell.util.list.ListUtil;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

public class ChargeFilterDto {

    private List<ChargeType> chargeType;
    /**
     * Charge date bounds, with no check that dateMin precedes dateMax.
     */
    private Date dateMin;
    private Date dateMax;
    /**
     * Amount bounds are held by reference, and nothing checks that amountMin is at most amountMax.
     */
    private BigDecimal amountMin;
    private BigDecimal amountMax;
    private String invoiceNumber;
    private String userReference;
    private ChargeSortDto sort;

    /**
     * Turns the chosen charge types into their enum constant names in list order, keeping
     * duplicates. When the check finds no element it returns null rather than an empty list, so
     * callers must handle null.
     */
    public List<String> createListLabelChargeType() {
        if (ListUtil.checkIfListHasAtLeastOneElement(chargeType))
            return chargeType.stream()
                    .map(ChargeType::name)
                    .collect(Collectors.toList());
        return null;
    }

    public List<ChargeType> getChargeType() {
        return ListUtil.createList(chargeType);
    }

    public void setChargeType(List<ChargeType> chargeType) {
        this.chargeType = ListUtil.createList(chargeType);
    }

    public Date getDateMin() {
        return DateUtil.createCopy(dateMin);
    }

    public void setDateMin(Date dateMin) {
        this.dateMin = DateUtil.createCopy(dateMin);
    }

    public Date getDateMax() {
        return DateUtil.createCopy(dateMax);
    }

    public void setDateMax(Date dateMax) {
        this.dateMax = DateUtil.createCopy(dateMax);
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

    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public void setInvoiceNumber(String invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public String getUserReference() {
        return userReference;
    }

    public void setUserReference(String userReference) {
        this.userReference = userReference;
    }

    public ChargeSortDto getSort() {
        return sort;
    }

    public void setSort(ChargeSortDto sort) {
        this.sort = sort;
    }
}
