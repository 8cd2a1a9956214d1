/*
 * Holds the result of a check payment cancellation: the cancelled amount with the check number,
 * the invoice number and the actor, contract and navigoConnectId identifiers it relates to. The
 * single constructor sets all six fields, and the plain setters can replace any of them without
 * checks, so any field may be null.
 */
package fr.milevex.nsbf.opencell.dto.payment.check;

import java.math.BigDecimal;

public class CancelCheckPaymentResponseDto {
  private String actorId;
  private BigDecimal checkCanceledAmount;
  private String checkNumber;
  private String contractId;
  private String invoiceNumber;
  private String navigoConnectId;

  public String getActorId() {
    return actorId;
  }

  public void setActorId(String actorId) {
    this.actorId = actorId;
  }

  public BigDecimal getCheckCanceledAmount() {
    return checkCanceledAmount;
  }

  public void setCheckCanceledAmount(BigDecimal checkCanceledAmount) {
    this.checkCanceledAmount = checkCanceledAmount;
  }

  public String getCheckNumber() {
    return checkNumber;
  }

  public void setCheckNumber(String checkNumber) {
    this.checkNumber = checkNumber;
  }

  public String getContractId() {
    return contractId;
  }

  public void setContractId(String contractId) {
    this.contractId = contractId;
  }

  public String getInvoiceNumber() {
    return invoiceNumber;
  }

  public void setInvoiceNumber(String invoiceNumber) {
    this.invoiceNumber = invoiceNumber;
  }

  public String getNavigoConnectId() {
    return navigoConnectId;
  }

  public void setNavigoConnectId(String navigoConnectId) {
    this.navigoConnectId = navigoConnectId;
  }

  /**
   * There is no no-argument constructor, so code building this type must supply all six values in
   * declaration order up front, passing null where one is unknown.
   */
  public CancelCheckPaymentResponseDto(String actorId, BigDecimal checkCanceledAmount,
      String checkNumber, String contractId, String invoiceNumber, String navigoConnectId) {
    this.actorId = actorId;
    this.checkCanceledAmount = checkCanceledAmount;
    this.checkNumber = checkNumber;
    this.contractId = contractId;
    this.invoiceNumber = invoiceNumber;
    this.navigoConnectId = navigoConnectId;
  }
}
