/*
 * Adds to CheckResponseDto what a check payment leaves behind: the remaining amount and the amount
 * settled on the invoice. The Payment and the contract id go to the superclass constructor, while
 * the two amounts are stored here as given, with no checks on sign or scale.
 */
package fr.milevex.nsbf.opencell.dto.payment.check;

import java.math.BigDecimal;

import org.cyberix.model.payments.Payment;

public class PaymentByCheckResponseDto extends CheckResponseDto {
  private BigDecimal remainingAmount;
  private BigDecimal invoiceSettledAmount;

  public PaymentByCheckResponseDto(Payment payment, BigDecimal remainingAmount, String contractId,
      BigDecimal invoiceSettledAmount) {
    super(payment, contractId);
    this.remainingAmount = remainingAmount;
    this.invoiceSettledAmount = invoiceSettledAmount;
  }

  public BigDecimal getRemainingAmount() {
    return remainingAmount;
  }

  public void setRemainingAmount(BigDecimal remainingAmount) {
    this.remainingAmount = remainingAmount;
  }

  public BigDecimal getInvoiceSettledAmount() {
    return invoiceSettledAmount;
  }

  public void setInvoiceSettledAmount(BigDecimal invoiceSettledAmount) {
    this.invoiceSettledAmount = invoiceSettledAmount;
  }
}
