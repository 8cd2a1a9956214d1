/*
 * Reason for changing a payment mean: either a reject or any other cause.
 */
package fr.milevex.nsbf.opencell.dto.payment;

public enum PaymentMeanReasonChange {
    REJECT,
    OTHER
}
