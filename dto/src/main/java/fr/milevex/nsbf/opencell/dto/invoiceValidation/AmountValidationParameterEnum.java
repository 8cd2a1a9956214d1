/*
 * Names the settings used in invoice amount validation: thresholds, margins and their types,
 * reject reasons, a report email and deadline or date settings.
 */
package fr.milevex.nsbf.opencell.dto.invoiceValidation;

public enum AmountValidationParameterEnum {
    POSITIVE_THRESHOLD,
    NEGATIVE_THRESHOLD,
    POSITIVE_MARGIN_TYPE,
    NEGATIVE_MARGIN_TYPE,
    AMOUNT,
    PERCENTAGE,
    POSITIVE_MARGIN,
    NEGATIVE_MARGIN,
    POSITIVE_THRESHOLD_CREDIT_NOTE_INVOICE,
    REPORT_EMAIL,
    OVER_THRESHOLD_REJECT_REASON,
    OVER_MEDIAN_REJECT_REASON,
    AUTOMATIC_VALIDATION_DEADLINE,
    LAST_ONE_OFF_INVOICE_NOTIFICATION_DATE
}
