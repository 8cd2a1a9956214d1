/*
 * Carries one invoice row as a flat set of fields: Lombok generates the accessors,
 * equals/hashCode, toString, a builder and both constructors. Amounts are BigDecimal, while dates
 * and names stay plain strings.
 */
package fr.milevex.nsbf.opencell.dto.invoice;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.math.BigDecimal;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class CustomInvoiceDto {
    private String invoiceNumber;
    private String invoiceType;
    private String invoiceStatus;
    private BigDecimal amount;
    private BigDecimal amountWithoutTax;
    private BigDecimal tvaAmount;
    private BigDecimal taxPercent;
    /**
     * invoiceDate and dueDate are plain strings, so nothing here checks or parses their format.
     */
    private String invoiceDate;
    private String userReference;
    private String lastName;
    private String firstName;
    private String contractId;
    private String currentState;
    private String previousState;
    private String paymentMean;
    private String transactionReference;
    private String dueDate;
    private String trader;
}
