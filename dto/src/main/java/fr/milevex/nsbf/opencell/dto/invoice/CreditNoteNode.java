package fr.milevex.nsbf.opencell.dto.invoice;

import lombok.Getter;

import java.math.BigDecimal;

/**
 * One line of a credit note, built by CreditNodeMapper.
 */
@Getter
public class CreditNoteNode {

    private String usageDate;

    private String description;

    private BigDecimal amountWithTax;

    private BigDecimal amountWithoutTax;

    private BigDecimal taxPercent;

    private BigDecimal taxAmount;

    /**
     * amountWithTax comes before amountWithoutTax, unlike the columns of the query rows.
     */
    public CreditNoteNode(String usageDate, String description, BigDecimal amountWithTax, BigDecimal amountWithoutTax, BigDecimal taxPercent, BigDecimal taxAmount) {
        this.usageDate = usageDate;
        this.description = description;
        this.amountWithTax = amountWithTax;
        this.amountWithoutTax = amountWithoutTax;
        this.taxPercent = taxPercent;
        this.taxAmount = taxAmount;
    }
}
