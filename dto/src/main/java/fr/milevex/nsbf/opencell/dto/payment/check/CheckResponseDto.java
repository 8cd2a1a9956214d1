package fr.milevex.nsbf.opencell.dto.payment.check;

import org.cyberix.model.payments.Payment;

/**
 * Holds the created Payment by reference and the contract id.
 */
public class CheckResponseDto {
  private Payment payment;
  private String contractId;

  public CheckResponseDto(Payment payment, String contractId) {
    this.payment = payment;
    this.contractId = contractId;
  }

  public Payment getPayment() {
    return payment;
  }

  public String getContractId() {
    return contractId;
  }
}
