// Stand-in for the platform enum org.cyberix.model.payments.PaymentMethodEnum.
package org.cyberix.model.payments;

public enum PaymentMethodEnum {
    CHECK, CARD
}
