/*
 * Builds a CreditNoteNode from one row read by position: usage date, description, then four
 * BigDecimal values taken as they come, with no scaling step.
 */
package fr.milevex.nsbf.opencell.mapper.invoice;

import fr.milevex.nsbf.opencell.dto.invoice.CreditNoteNode;

import java.math.BigDecimal;

public class CreditNodeMapper {

    public static  CreditNoteNode mapCreditNoteNode (Object[] row) {
        String usageDate = (String) row[0];
        String description = (String) row[1];
        BigDecimal amountWithoutTax = (BigDecimal) row[2];
        BigDecimal taxPercent = (BigDecimal)row[3];
        BigDecimal taxAmount = (BigDecimal) row[4];
        BigDecimal amountWithTax = (BigDecimal) row[5];

        // The constructor receives amountWithTax before amountWithoutTax, the reverse of their
        // order in the row.
        return  new CreditNoteNode(
             usageDate,
             description,
             amountWithTax,
             amountWithoutTax,
             taxPercent,
             taxAmount
        );

    }
}
