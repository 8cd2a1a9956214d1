// Stand-in for the platform enum org.cyberix.model.payments.PaymentOrRefundEnum.
package org.cyberix.model.payments;

public enum PaymentOrRefundEnum {
    PAYMENT, REFUND
}
