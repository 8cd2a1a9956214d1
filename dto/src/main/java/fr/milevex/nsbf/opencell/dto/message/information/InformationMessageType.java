/*
 * An InformationMessage carries this value in the JSON field named type.
 */
package fr.milevex.nsbf.opencell.dto.message.information;

/**
 * Enum tag and message code
 *
 */
public enum InformationMessageType {
    BILL_UNPAID,
    BILL_LITIGATION,
    QUARANTINED_ONE_OFF_BILL,
    QUARANTINED_MONTHLY_BILL,
    PAYMENT_ORDER_REJECTED,
    UNPAID_REGULARIZED
}
