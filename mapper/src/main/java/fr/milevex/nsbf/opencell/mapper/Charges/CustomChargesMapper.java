/*
 * Turns one positional result row into a CustomChargesDto: index 0 is the invoice number, 1–2 are
 * text, 3–6 are amounts and the tax rate passed through BigDecimalUtil.scaleAmount, 7 is the
 * charge date and 8 the user reference.
 */
package fr.milevex.nsbf.opencell.mapper.Charges;

import fr.milevex.nsbf.opencell.dto.charge.CustomChargesDto;
import fr.milevex.nsbf.opencell.util.bigDecimal.BigDecimalUtil;

import java.math.BigDecimal;
import java.util.Objects;

public class CustomChargesMapper {
    public static CustomChargesDto map (Object[] object){
        // Read with toString rather than a cast, so index 0 may hold any non-null type; a null
        // here throws NullPointerException.
        String invoiceNumber = object[0].toString();
        String chargeType = (String) object[1];
        String description = (String) object[2];
        BigDecimal amount = BigDecimalUtil.scaleAmount((BigDecimal) object[3]);
        BigDecimal amountWithoutTax = BigDecimalUtil.scaleAmount((BigDecimal) object[4]);
        BigDecimal taxAmount = BigDecimalUtil.scaleAmount((BigDecimal) object[5]);
        BigDecimal taxRate = BigDecimalUtil.scaleAmount((BigDecimal) object[6]);
        // A null charge date becomes an empty string, not null.
        String chargeDate = !Objects.isNull(object[7]) ? object[7].toString()  : "";
        String userReference = (String)object[8];
        return new CustomChargesDto(invoiceNumber, chargeType, description, amount,
                amountWithoutTax, taxAmount, taxRate,chargeDate, userReference);
    }
}
