/*
 * Holds one charge line with its tax breakdown for reading only: each field is set once in the
 * constructor and exposed by a getter, with no setters and no derived values.
 */
package fr.milevex.nsbf.opencell.dto.charge;

import java.math.BigDecimal;

/**
 * One charge of the search result, built by CustomChargesMapper from a query row. The constructor
 * takes the values in ChargeColumnToSort order.
 */
public class CustomChargesDto {

    private String invoiceNumber;
    private String chargeType;
    private String description;
    /**
     * The four amounts are stored independently of each other; nothing here checks that amount
     * equals amountWithoutTax plus taxAmount, or that taxAmount agrees with taxRate, so any
     * consistency comes from the query row.
     */
    private BigDecimal amount;
    private BigDecimal amountWithoutTax;
    private BigDecimal taxAmount;
    private BigDecimal taxRate;
    /**
     * A string that is already formatted; its format is set by whoever builds the row.
     */
    private String chargeDate;
    private String userReference;

    /**
     * Four BigDecimal parameters sit side by side, so a transposed argument still compiles and
     * silently swaps, for example, the tax amount with the tax rate.
     */
    public CustomChargesDto(String invoiceNumber, String chargeType, String description, BigDecimal amount,
            BigDecimal amountWithoutTax, BigDecimal taxAmount, BigDecimal taxRate, String chargeDate, String userReference) {
        this.invoiceNumber = invoiceNumber;
        this.chargeType = chargeType;
        this.description = description;
        this.amount = amount;
        this.amountWithoutTax = amountWithoutTax;
        this.taxAmount = taxAmount;
        this.taxRate = taxRate;
        this.chargeDate = chargeDate;
        this.userReference = userReference;
    }

    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public String getChargeType() {
        return chargeType;
    }

    public String getDescription() {
        return description;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public BigDecimal getAmountWithoutTax() {
        return amountWithoutTax;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public String getChargeDate() {
        return chargeDate;
    }

    public String getUserReference() {
        return userReference;
    }
}
