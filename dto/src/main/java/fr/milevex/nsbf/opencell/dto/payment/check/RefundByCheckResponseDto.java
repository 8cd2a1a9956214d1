/*
 * Pairs a Refund made by check with the invoice amount and contract id it concerns. Unlike the
 * payment response, it extends no base type and holds the Refund object itself; the constructor
 * sets all three fields, which unchecked setters can replace.
 */
package fr.milevex.nsbf.opencell.dto.payment.check;

import java.math.BigDecimal;

import org.cyberix.model.payments.Refund;

public class RefundByCheckResponseDto {
  private BigDecimal invoiceAmount;
  private String contractId;
  private Refund refund;

  public RefundByCheckResponseDto(Refund refund, BigDecimal invoiceAmount, String contractId) {
    this.invoiceAmount = invoiceAmount;
    this.refund = refund;
    this.contractId = contractId;
  }

  public BigDecimal getInvoiceAmount() {
    return invoiceAmount;
  }

  public void setInvoiceAmount(BigDecimal invoiceAmount) {
    this.invoiceAmount = invoiceAmount;
  }

  public Refund getRefund() {
    return refund;
  }

  public void setRefund(Refund refund) {
    this.refund = refund;
  }

  public String getContractId() {
    return contractId;
  }

  public void setContractId(String contractId) {
    this.contractId = contractId;
  }
}
