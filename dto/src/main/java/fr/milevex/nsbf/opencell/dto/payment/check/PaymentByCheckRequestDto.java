/*
 * Extends CheckRequestDto with the invoice numbers a check payment targets; both the setter and
 * the getter route the list through ListUtil.createList instead of storing or returning the bare
 * reference.
 */
package fr.milevex.nsbf.opencell.dto.payment.check;

import fr.milevex.nsbf.opencell.util.list.ListUtil;

import java.util.List;

public class PaymentByCheckRequestDto extends CheckRequestDto {
  private List<String> invoiceNumbers;

  public PaymentByCheckRequestDto() {}

  public List<String> getInvoiceNumbers() {
    return ListUtil.createList(invoiceNumbers);
  }

  public void setInvoiceNumbers(List<String> invoiceNumbers) {
    this.invoiceNumbers = ListUtil.createList(invoiceNumbers);
  }
}
