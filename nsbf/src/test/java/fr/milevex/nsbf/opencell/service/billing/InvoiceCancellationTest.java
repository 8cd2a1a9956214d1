/*
 * Integration tests of CustomInvoiceService against the database. InvoiceRows inserts tagged runs,
 * invoices, lines, aggregates and rated transactions by native SQL, each in its own committed
 * transaction. The service then works on invoices read through the platform's InvoiceService, and
 * results are read back by SQL. Tagged rows are deleted after each test.
 */
package fr.milevex.nsbf.opencell.service.billing;

import static fr.milevex.nsbf.opencell.service.billing.InvoiceRows.id;
import static fr.milevex.nsbf.opencell.service.billing.InvoiceRows.one;
import static fr.milevex.nsbf.opencell.service.billing.InvoiceRows.sql;
import static fr.milevex.nsbf.opencell.service.billing.InvoiceRows.status;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import javax.ws.rs.NotFoundException;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.boot.Platform;
import org.cyberix.model.billing.Invoice;
import org.cyberix.service.billing.impl.InvoiceService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Cancelling lots of invoices, the contract reactivation flag and the native update helpers. */
class InvoiceCancellationTest {

    /**
     * A new InvoiceRows per test gives a fresh tag, so one test's cleanup never matches another
     * test's rows.
     */
    private final InvoiceRows rows = new InvoiceRows();
    private final CustomInvoiceService service = Platform.bean(CustomInvoiceService.class);

    @AfterEach
    void clean() {
        rows.clean();
    }

    /** The invoice as a script has it: read by the platform's service, detached. */
    private static Invoice invoice(long id) {
        return Platform.bean(InvoiceService.class).findById(id);
    }

    /** An invoice line of the invoice, with a billed rated transaction and an aggregate; gives the transaction's id. */
    private long invoiced(long invoiceId) {
        // The line and the rated transaction carry the tag as label and description so that
        // clean() finds them; the aggregate is deleted by invoice id instead.
        long line = id("insert into billing_invoice_line (invoice_id, label) values (?1, ?2) returning id", invoiceId, rows.tag);
        sql("insert into billing_invoice_agregate (invoice_id) values (?1)", invoiceId);
        // Starts as BILLED and linked to the line; after cancellation it is expected to be OPEN
        // with no line.
        return id("insert into billing_rated_transaction (code, description, status, invoice_line_id) values ('DEPLACEMENT', ?1, 'BILLED', ?2) returning id",
                rows.tag, line);
    }

    private static String transaction(long id) {
        // Returns status and line id in one string, for example BILLED|42; concat skips a null
        // invoice_line_id, so an unlinked open transaction reads OPEN|.
        return (String) one("select concat(status, '|', invoice_line_id) from billing_rated_transaction where id = ?1", id);
    }

    @Test
    void cancelsInvoicesUnlessTheirRunIsValidated() {
        // One invoice sits in a VALIDATED run and one DRAFT invoice in a DRAFT_INVOICES run;
        // neither has an account.
        long validated = rows.invoice(rows.run("VALIDATED", null), 0, "COM", "VALIDATED", "10");
        long draft = rows.invoice(rows.run("DRAFT_INVOICES", null), 0, "COM", "DRAFT", "10");
        long transaction = invoiced(draft);

        // A batch that contains the validated run's invoice fails as a whole: the draft invoice
        // stays DRAFT, so nothing of the batch is kept.
        assertThrows(BusinessException.class, () -> service.cancelInvoicesCommitByLotInvoices(List.of(invoice(draft), invoice(validated)), true, true));
        assertEquals("DRAFT", status(draft));
        // Cancelled on its own, the draft becomes CANCELED and its transaction is reopened and
        // unlinked.
        service.cancelInvoicesCommitByLotInvoices(List.of(invoice(draft)), true, true);
        assertEquals(List.of("CANCELED", "OPEN|"), List.of(status(draft), transaction(transaction)));
        // An empty list is refused with NotFoundException instead of doing nothing.
        assertThrows(NotFoundException.class, () -> service.cancelInvoicesCommitByLotInvoices(List.of(), true, true));
    }

    @Test
    void deletesInvoicesTheOldWay() {
        long draft = rows.invoice(0, 0, "COM", "DRAFT", "10");
        long transaction = invoiced(draft);

        // This path deletes the invoice, so its status reads null, and it removes lines and
        // aggregates while reopening and unlinking the transaction.
        service.cancelInvoicesByLotInvoices(List.of(invoice(draft)), false, false);
        assertNull(status(draft));
        assertEquals("OPEN|", transaction(transaction));
        // One select adds both counts, so 0 means that neither lines nor aggregates remain.
        assertEquals(0L, ((Number) one("select (select count(*) from billing_invoice_line where invoice_id = ?1)"
                + " + (select count(*) from billing_invoice_agregate where invoice_id = ?1)", draft)).longValue());
    }

    @Test
    void setsAndUnsetsReactivationFlag() {
        long id = rows.invoice(0, 0, "COM", "VALIDATED", "10");
        String flag = "select cf_values from billing_invoice where id = ?1";
        // The by-new-transaction variants take the invoice id and three flags; the check
        // afterwards reads a fresh copy of the invoice.
        service.setReactivateContractAlreadyDoneByNewTransaction(id, true, true, true);
        assertTrue(service.isReactivateContractAlreadyDone(invoice(id)));
        service.unsetReactivateContractAlreadyDoneByNewTransaction(id, false, true, true);
        // This unset leaves CONTRAT_REACTIVATE_NOTIFICATION_SENDING stored as false in cf_values,
        // whereas the entity variant with true below removes it and leaves {}.
        assertEquals(List.of(false, "{\"CONTRAT_REACTIVATE_NOTIFICATION_SENDING\":[{\"boolean\":false}]}"), List.of(service.isReactivateContractAlreadyDone(invoice(id)), one(flag, id)));
        service.setReactivateContractAlreadyDone(invoice(id));
        assertTrue(service.isReactivateContractAlreadyDone(invoice(id)));
        service.unsetReactivateContractAlreadyDone(invoice(id), true);
        assertEquals("{}", one(flag, id));
    }

    @Test
    void runsNativeUpdates() {
        long id = rows.invoice(0, 0, "COM", "DRAFT", "10");
        String update = "update billing_invoice set reject_reason = :reason where id = :id";
        // Both variants bind named parameters from the map and return the affected row count, 1
        // for the single invoice.
        assertEquals(1, service.executeNativeUpdateQueryWithTransaction(update, Map.of("reason", "A", "id", id)));
        assertEquals("A", one("select reject_reason from billing_invoice where id = ?1", id));
        assertEquals(1, service.executeNativeUpdateQuery(update, Map.of("reason", "B", "id", id)));
        assertEquals("B", one("select reject_reason from billing_invoice where id = ?1", id));
        // The result for this statement is 0, and null is accepted as the parameter map.
        assertEquals(0, service.executeNativeUpdateQuery("update billing_invoice set nothing = 1", null));
    }
}
