/*
 * Mutable request bean for check operations: it is created empty and filled through setters, and
 * the refund request extends it with more fields.
 */
package fr.milevex.nsbf.opencell.dto.payment.check;

import fr.milevex.nsbf.opencell.util.date.DateUtil;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Fields shared by the check payment and check refund requests.
 */
public class CheckRequestDto {
  private String navigoConnectId;
  private String checkNumber;
  /**
   * Starts null and is not checked for sign or scale here.
   */
  private BigDecimal amount;
  /**
   * Starts null, so on a request whose date was never set the getter hands null to
   * DateUtil.createCopy.
   */
  private Date effectiveDate;

  /**
   * Kept explicit so that adding another constructor later cannot remove the no-arg form, which
   * the subclass constructor calls implicitly.
   */
  public CheckRequestDto() {}

  public String getNavigoConnectId() {
    return navigoConnectId;
  }

  public void setNavigoConnectId(String navigoConnectId) {
    this.navigoConnectId = navigoConnectId;
  }

  public String getCheckNumber() {
    return checkNumber;
  }

  public void setCheckNumber(String checkNumber) {
    this.checkNumber = checkNumber;
  }

  public BigDecimal getAmount() {
    return amount;
  }

  public void setAmount(BigDecimal amount) {
    this.amount = amount;
  }

  /**
   * Getter and setter both go through DateUtil.createCopy.
   */
  public Date getEffectiveDate() {
    return DateUtil.createCopy(effectiveDate);
  }

  public void setEffectiveDate(Date effectiveDate) {
    this.effectiveDate = DateUtil.createCopy(effectiveDate);
  }
}
