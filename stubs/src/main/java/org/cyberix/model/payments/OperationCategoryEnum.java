// Stand-in for the platform enum org.cyberix.model.payments.OperationCategoryEnum.
package org.cyberix.model.payments;

public enum OperationCategoryEnum {
    DEBIT, CREDIT
}
