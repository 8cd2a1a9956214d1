/*
 * The two payment outcomes a callback can report: success or failure.
 */
package fr.milevex.nsbf.opencell.dto.payment;

public enum SipsPaymentStatusEnum {

    SUCCESS,

    FAILED;
}
