// Stand-in for the platform enum org.cyberix.model.billing.InvoiceStatusEnum.
package org.cyberix.model.billing;

public enum InvoiceStatusEnum {
    DRAFT, REJECTED, VALIDATED, CANCELED
}
