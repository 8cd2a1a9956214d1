/*
 * Custom API error codes. ExceptionCustomProcessorRs matches them by name(): three lead to
 * NotFoundException, five to BadStateException and the rest to BadRequestException, so renaming a
 * constant changes which exception is thrown.
 */
package fr.milevex.nsbf.opencell.dto.exception;

import org.cyberix.api.ApiErrorCodeEnum;

public enum CustomApiErrorCodeEnum implements ApiErrorCodeEnum {

    BAD_CUSTOMER,
    CHECK_AMOUNT_IS_OVER,
    CHECK_AMOUNT_IS_NOT_EQUAL,
    CHECK_OPERATION_NOT_EXIST,
    INVOICE_NOT_CREDIT_NOTE,
    INVOICE_NOT_EXIST,
    INVOICE_NOT_IN_DUNNING,
    INVOICE_NOT_PAID_OR_PARTIALLY_PAID,
    INVOICE_NOT_UNPAID,
    NOT_SINGLE_PAYER,
    PAYMENT_DATE_IS_OVER,
    TERMINATED_SUBSCRIPTION,
    WAITING_PAYMENT,
    CARD_AMOUNT_IS_NOT_EQUAL,
    BAD_INVOICE_STATE,
    INVOICE_CAN_NOT_BE_MATCHED;

}
