/*
 * Maps one invoice result row into a CustomInvoiceDto. Each column is read at the index returned
 * by the matching InvoiceColumnToSort constant's getRangMapper, so the query's column order and
 * that enum must stay in step. Amounts go through BigDecimalUtil.scaleAmount, and a missing TVA
 * rate becomes a scaled zero. The transaction reference and payment date are kept only when a
 * payment mean is present and is not MULTIPLE.
 */
package fr.milevex.nsbf.opencell.mapper.invoice;

import fr.milevex.nsbf.opencell.dto.invoice.CustomInvoiceDto;
import fr.milevex.nsbf.opencell.dto.invoice.InvoiceColumnToSort;
import fr.milevex.nsbf.opencell.util.bigDecimal.BigDecimalUtil;

import java.math.BigDecimal;
import java.util.Objects;

public class CustomInvoiceMapper {

    /**
     * Payment-mean value for which the transaction reference and payment date are dropped.
     */
    private static final String MULTIPLE = "MULTIPLE";

    public static CustomInvoiceDto map (Object[] object){
        String invoiceNumber = (String) object[InvoiceColumnToSort.INVOICE_NUMBER.getRangMapper()];
        String invoiceTypeCode = (String) object[InvoiceColumnToSort.INVOICE_TYPE.getRangMapper()];
        String status = (String) object[InvoiceColumnToSort.STATUS.getRangMapper()];
        BigDecimal amount = BigDecimalUtil.scaleAmount((BigDecimal) object[InvoiceColumnToSort.AMOUNT.getRangMapper()]);
        String invoiceDate = (String) object[InvoiceColumnToSort.INVOICE_DATE.getRangMapper()];
        String idPayer = (String) object[InvoiceColumnToSort.USER_REFERENCE.getRangMapper()];
        String lastName= (String) object[InvoiceColumnToSort.LAST_NAME.getRangMapper()];
        String firstName = (String) object[InvoiceColumnToSort.FIRST_NAME.getRangMapper()];
        String contractId = (String) object[InvoiceColumnToSort.CONTRACT_ID.getRangMapper()];
        String currentStatus = (String) object[InvoiceColumnToSort.CURRENT_STATE.getRangMapper()];
        String previousStatus = (String) object[InvoiceColumnToSort.PREVIOUS_STATE.getRangMapper()];
        String paymentMean = (String) object[InvoiceColumnToSort.PAYMENT_MEAN_TYPE.getRangMapper()];
        // The payment-mean column is read again here because the reference depends on it; the same
        // check gates paymentDate on the next line.
        String transactionReference = createTransactionReference(object[InvoiceColumnToSort.PAYMENT_MEAN_TYPE.getRangMapper()],object[InvoiceColumnToSort.TRANSACTION.getRangMapper()]);
        String paymentDate = createPaymentDate(object[InvoiceColumnToSort.PAYMENT_MEAN_TYPE.getRangMapper()],object[InvoiceColumnToSort.DUE_DATE.getRangMapper()]);
        BigDecimal amountWithoutTax = BigDecimalUtil.scaleAmount((BigDecimal) object[InvoiceColumnToSort.AMOUNT_WITHOUT_TAX.getRangMapper()]);
        BigDecimal tvaAmount = BigDecimalUtil.scaleAmount((BigDecimal) object[InvoiceColumnToSort.TVA_AMOUNT.getRangMapper()]);
        BigDecimal tvaPercent = createTvaPercent(object[InvoiceColumnToSort.TVA_RATE.getRangMapper()]);
        String trader = (String)object[InvoiceColumnToSort.TRADER.getRangMapper()];
        return new CustomInvoiceDto(invoiceNumber, invoiceTypeCode, status, amount, amountWithoutTax,
                tvaAmount, tvaPercent,invoiceDate, idPayer, lastName, firstName, contractId, currentStatus, previousStatus,
                paymentMean, transactionReference, paymentDate, trader);
    }

    /**
     * A null rate gives scaleAmount(BigDecimal.ZERO) instead of passing null on. Any other value
     * must be a BigDecimal, or the cast throws ClassCastException.
     */
    private static BigDecimal createTvaPercent(Object tvaPercent) {
        if(Objects.isNull((tvaPercent))){
            return BigDecimalUtil.scaleAmount(BigDecimal.ZERO);
        }


        return BigDecimalUtil.scaleAmount((BigDecimal) tvaPercent);
    }

    /**
     * The null check must come before equals, which is called on paymentMean and would otherwise
     * throw NullPointerException. For example, mean MULTIPLE with reference "T1" gives null, while
     * any other non-null mean returns "T1" unchanged.
     */
    private static String createTransactionReference(Object paymentMean, Object transactionReference) {
          if(Objects.isNull(paymentMean)) {
              return null;
          }
         if(paymentMean.equals(MULTIPLE)){
              return null;
          }
          return (String) transactionReference;
    }

    /**
     * Applies the same rule as createTransactionReference: the due-date column is returned as the
     * payment date only for a present, non-MULTIPLE payment mean.
     */
    private static String createPaymentDate(Object paymentMean, Object paymentDate) {
        if(Objects.isNull(paymentMean)) {
            return null;
        }
        if(paymentMean.equals(MULTIPLE)){
            return null;
        }
        return (String) paymentDate;
    }
}
