// Stand-in for the platform enum org.cyberix.model.billing.BillingRunStatusEnum.
package org.cyberix.model.billing;

public enum BillingRunStatusEnum {
    NEW, DRAFT_INVOICES, REJECTED, VALIDATED, CANCELED
}
