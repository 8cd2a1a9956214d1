/*
 * Enumerates invoice statuses, each flagged as an invoice status (true: VALIDATED, DRAFT,
 * REJECTED) or a payment status (false: the other eleven). The two static getters split values()
 * by that flag into fresh Sets. The LISTE constants hold the same split as fixed, ordered lists,
 * so a new constant needs its flag and the matching list kept in step.
 */
package fr.milevex.nsbf.opencell.dto.invoice;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public enum NSBFInvoiceStatus {

    VALIDATED(true),
    DRAFT(true),
    REJECTED(true),

     PAID(false),
     UNPAID(false),
     PPAID(false),
     REFUNDED(false),
    ABANDONED(false),

     NONE(false),
     PENDING(false),
     PENDING_PLAN(false),
     DISPUTED(false),

     PREFUNDED(false),
     UNREFUNDED(false);

    /**
     * Read by InvoiceFilterDto.createListLabelInvoiceStatus to sort a mixed filter list into
     * invoice or payment statuses.
     */
    private final boolean isStatusInvoice;

    public boolean isStatusInvoice() {
        return isStatusInvoice;
    }
    NSBFInvoiceStatus(boolean isStatusInvoice){
        this.isStatusInvoice=isStatusInvoice;
    }

    /**
     * Builds a new Set on every call; Collectors.toSet gives no ordering, unlike
     * LISTE_INVOICE_STATUS.
     */
    public static Set<NSBFInvoiceStatus> getNSBFInvoiceStatus(){
        return List.of(NSBFInvoiceStatus.values())
                   .stream()
                   .filter(elt->elt.isStatusInvoice())
                   .collect(Collectors.toSet());

    }

    /**
     * Complement of getNSBFInvoiceStatus: every constant whose flag is false, eleven in all.
     */
    public static Set<NSBFInvoiceStatus> getNSBFInvoicePaymentStatus(){
        return List.of(NSBFInvoiceStatus.values())
                   .stream()
                   .filter(elt->!elt.isStatusInvoice())
                   .collect(Collectors.toSet());

    }

    /**
     * List.of makes these lists unmodifiable and rejects null elements.
     */
    public static final List<NSBFInvoiceStatus> LISTE_INVOICE_STATUS=List.of(NSBFInvoiceStatus.VALIDATED,
                                                                             NSBFInvoiceStatus.DRAFT,
                                                                             NSBFInvoiceStatus.REJECTED);

    public static final List<NSBFInvoiceStatus> LISTE_INVOICE_PAYMENT_STATUS=List.of(NSBFInvoiceStatus.PAID,
                                                                                     NSBFInvoiceStatus.UNPAID,
                                                                                     NSBFInvoiceStatus.PPAID,
                                                                                     NSBFInvoiceStatus.REFUNDED,
                                                                                     NSBFInvoiceStatus.ABANDONED,
                                                                                     NSBFInvoiceStatus.NONE,
                                                                                     NSBFInvoiceStatus.PENDING,
                                                                                     NSBFInvoiceStatus.PENDING_PLAN,
                                                                                     NSBFInvoiceStatus.DISPUTED,
                                                                                     NSBFInvoiceStatus.PREFUNDED,
                                                                                     NSBFInvoiceStatus.UNREFUNDED);
}
