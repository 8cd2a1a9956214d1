/*
 * Pairs a customer account code with an unpaid date. Every read and write of unpaidDate, including
 * the constructor, passes through DateUtil.createCopy instead of storing or returning the caller's
 * Date directly.
 */
package fr.milevex.nsbf.opencell.dto.payment;

import fr.milevex.nsbf.opencell.util.date.DateUtil;

import java.util.Date;

public class ChangePaymentMethod{

    private String customerAccountCode;

    private Date unpaidDate;

    public ChangePaymentMethod(String customerAccountCode, Date unpaidDate) {
        this.customerAccountCode = customerAccountCode;
        this.unpaidDate = DateUtil.createCopy(unpaidDate);
    }

    public String getCustomerAccountCode() {
        return customerAccountCode;
    }

    public void setCustomerAccountCode(String customerAccountCode) {
        this.customerAccountCode = customerAccountCode;
    }

    public Date getUnpaidDate() {
        return DateUtil.createCopy(unpaidDate);
    }

    public void setUnpaidDate(Date unpaidDate) {
        this.unpaidDate = DateUtil.createCopy(unpaidDate);
    }
}
