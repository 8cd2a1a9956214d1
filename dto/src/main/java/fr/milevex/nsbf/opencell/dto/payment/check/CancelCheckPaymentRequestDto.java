/*
 * Carries the input for cancelling a check payment: the id of the account operation and the date
 * it went unpaid. The date passes through DateUtil.createCopy in the constructor, the setter and
 * the getter, so each read or write goes through that helper rather than the bare field.
 */
package fr.milevex.nsbf.opencell.dto.payment.check;

import fr.milevex.nsbf.opencell.util.date.DateUtil;

import java.util.Date;

public class CancelCheckPaymentRequestDto {
  private long accountOperationId;
  private Date unpaidDate;

  /**
   * Leaves the id at 0 and the date null until the setters run.
   */
  public CancelCheckPaymentRequestDto() {}

  public long getAccountOperationId() {
    return accountOperationId;
  }

  public Date getUnpaidDate() {
    return DateUtil.createCopy(unpaidDate);
  }

  public void setAccountOperationId(long accountOperationId) {
    this.accountOperationId = accountOperationId;
  }

  public void setUnpaidDate(Date unpaidDate) {
    this.unpaidDate = DateUtil.createCopy(unpaidDate);
  }

  public CancelCheckPaymentRequestDto(long accountOperationId, Date unpaidDate) {
    this.accountOperationId = accountOperationId;
    this.unpaidDate = DateUtil.createCopy(unpaidDate);
  }
}
