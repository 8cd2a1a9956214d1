// Stand-in for the platform enum org.cyberix.model.billing.RatedTransactionStatusEnum.
package org.cyberix.model.billing;

public enum RatedTransactionStatusEnum {
    OPEN, BILLED, CANCELED
}
