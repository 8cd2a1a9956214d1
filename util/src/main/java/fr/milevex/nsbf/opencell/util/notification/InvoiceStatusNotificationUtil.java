/*
 * Classifies invoice payment statuses for notification handling: whether a status counts as a
 * payment update, whether it carries a payment date, and whether it should move to unpaid. Every
 * check returns false for a null status.
 */
package fr.milevex.nsbf.opencell.util.notification;

import static org.cyberix.model.billing.InvoicePaymentStatusEnum.ABANDONED;
import static org.cyberix.model.billing.InvoicePaymentStatusEnum.NONE;
import static org.cyberix.model.billing.InvoicePaymentStatusEnum.PENDING;
import static org.cyberix.model.billing.InvoicePaymentStatusEnum.REFUNDED;
import static org.cyberix.model.billing.InvoicePaymentStatusEnum.UNPAID;

import java.util.List;
import java.util.Objects;

import org.cyberix.model.billing.InvoicePaymentStatusEnum;

public class InvoiceStatusNotificationUtil {

    /**
     * PAID, UNPAID, ABANDONED and REFUNDED count as payment updates; NONE and PENDING are absent.
     */
    private final static List<InvoicePaymentStatusEnum> INVOICE_PAYMENT_UPDATE_STATUS = List.of(InvoicePaymentStatusEnum.PAID, UNPAID, ABANDONED, REFUNDED);
    /**
     * A subset of the update statuses: only PAID and REFUNDED carry a payment date.
     */
    private final static List<InvoicePaymentStatusEnum> INVOICE_WITH_PAYMENT_DATE = List.of(InvoicePaymentStatusEnum.PAID, REFUNDED);

    public static boolean isUpdateNotificationStatus(final InvoicePaymentStatusEnum invoiceStatus) {
        return !Objects.isNull(invoiceStatus) && INVOICE_PAYMENT_UPDATE_STATUS.contains(invoiceStatus);
    }

    public static boolean hasPaymentDate(final InvoicePaymentStatusEnum invoiceStatus) {
        return !Objects.isNull(invoiceStatus) && INVOICE_WITH_PAYMENT_DATE.contains(invoiceStatus);
    }

    public static boolean isToChangeToUnpaidStatus(final InvoicePaymentStatusEnum invoiceStatus,
                                                   final Object unpaidCF) {
        // True only when unpaidCF is non-null and the status is still NONE or PENDING; for
        // example, PAID with a non-null unpaidCF gives false.
        return !Objects.isNull(invoiceStatus)
                && !Objects.isNull(unpaidCF)
                && (NONE.equals(invoiceStatus) || PENDING.equals(invoiceStatus));
    }
}
