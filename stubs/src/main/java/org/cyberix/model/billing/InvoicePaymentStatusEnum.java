// Stand-in for the platform enum org.cyberix.model.billing.InvoicePaymentStatusEnum.
package org.cyberix.model.billing;

public enum InvoicePaymentStatusEnum {
    NONE, PENDING, UNPAID, PPAID, PAID, REFUNDED, ABANDONED
}
