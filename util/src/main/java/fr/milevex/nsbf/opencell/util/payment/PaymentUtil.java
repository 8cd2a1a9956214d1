package fr.milevex.nsbf.opencell.util.payment;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Tools for payment.
 */
public class PaymentUtil {

    /**
     * Calculate tax amount on payment amount
     * <p>
     * To calculate a payment tax amount
     * it's necessary to mathematically calculate the tax amount for this payment
     * according to the amount of the invoice.
     * For this calculation, it is necessary to calculate the ratio of the payment amount over the invoice amount.
     * which ratio gives us the tax amount for this payment.
     *
     * @param invoiceTaxAmount        : Tax amount in invoice
     * @param paymentAmount           : Payment amount
     * @param invoiceAmountWithTaxDue : Amount due with tax before payment add to invoice
     * @return Payment tax due amount
     */
    public static BigDecimal calculateTaxAmount(final BigDecimal invoiceTaxAmount, final BigDecimal paymentAmount, final BigDecimal invoiceAmountWithTaxDue) {
        // Tax payment = Tax invoice * (Payment amount/Invoice amount with tax)
        return invoiceTaxAmount
                .multiply(paymentAmount)
                .divide(invoiceAmountWithTaxDue, 2, RoundingMode.HALF_UP);
    }
}
