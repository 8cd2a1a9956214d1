/*
 * Tests whether an invoice's payment status is a given enum constant.
 */
package fr.milevex.nsbf.opencell.util.billing;

import org.cyberix.model.billing.Invoice;
import org.cyberix.model.billing.InvoicePaymentStatusEnum;

public class InvoiceUtil {

  public static boolean checkInvoicePaymentStatus(
      Invoice invoice, InvoicePaymentStatusEnum invoicePaymentStatusEnum) {
    // Identity comparison fits enum constants, and a null expected status matches only an invoice
    // whose status is null.
    return invoice.getPaymentStatus() == invoicePaymentStatusEnum;
  }
}
