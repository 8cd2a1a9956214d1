package fr.milevex.nsbf.opencell.service.billing;

import static fr.milevex.nsbf.opencell.service.billing.InvoiceRows.id;
import static fr.milevex.nsbf.opencell.service.billing.InvoiceRows.one;
import static fr.milevex.nsbf.opencell.service.billing.InvoiceRows.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.cyberix.boot.Platform;
import org.cyberix.model.billing.Invoice;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import fr.milevex.nsbf.opencell.dto.invoice.CreditNoteNode;
import fr.milevex.nsbf.opencell.service.util.InvoiceDataUtil;

/** The invoice-document data: trips and credit notes from rated transactions, the payer from the invoice. */
class RatedTransactionServiceTest {

    private final InvoiceRows rows = new InvoiceRows();

    @AfterEach
    void clean() {
        // Subscriptions and user accounts carry no InvoiceRows cleanup, so they go before
        // rows.clean() removes the account; the EDR and the article go after the transactions and
        // the line that refer to them.
        sql("delete from billing_subscription where code = ?1", rows.tag);
        sql("delete from billing_user_account where billing_account_id in (select id from billing_billing_account where code = ?1)", rows.tag);
        rows.clean();
        sql("delete from rating_edr where access_code = ?1", rows.tag);
        sql("delete from billing_accounting_article where description = ?1", rows.tag);
    }

    private static String amount(BigDecimal amount) {
        // Normalises the scale, so 5.00 becomes 5 and -3.0 becomes -3; toPlainString avoids output
        // such as 1E+1 for 10 after stripping.
        return amount.stripTrailingZeros().toPlainString();
    }

    @Test
    void readsTripsAndCreditNotesOfInvoice() {
        long invoice = rows.invoice(0, 0, "COM", "VALIDATED", "0");
        long article = id("insert into billing_accounting_article (code, description) values ('REGULARISATION_DEPLACEMENT', ?1) returning id", rows.tag);
        // The invoice line itself is a -5 regularisation through the REGULARISATION_DEPLACEMENT
        // article.
        long line = id("insert into billing_invoice_line (invoice_id, accounting_article_id, label, value_date, amount_with_tax) values (?1, ?2, ?3, '2024-03-05', -5)"
                + " returning id", invoice, article, rows.tag);
        // parameter_8 and the two decimal parameters are expected back as tariff mode METRO and
        // zones 1 to 3.
        long edr = id("insert into rating_edr (access_code, status, parameter_8, decimal_parameter_1, decimal_parameter_2) values (?1, 'RATED', 'METRO', 1, 3)"
                + " returning id", rows.tag);
        String transaction = "insert into billing_rated_transaction (code, description, invoice_line_id, edr_id, amount_with_tax, usage_date) values (?1, ?2, ?3, ?4, ?5, '2024-03-04')";
        // The two 2.5 DEPLACEMENT transactions group into one trip with quantity 2 and amount 5;
        // the daily-cap transaction comes back with tariff mode PLAFOND rather than the EDR's
        // METRO.
        sql(transaction, "DEPLACEMENT", rows.tag, line, edr, 2.5);
        sql(transaction, "DEPLACEMENT", rows.tag, line, edr, 2.5);
        sql(transaction, "PLAFOND_JOURNALIER", rows.tag, line, edr, -1);
        // The -3 refund and the -4 regularisation do not show up as trips.
        sql(transaction, "REMBOURSEMENT_DEPLACEMENT", rows.tag, line, edr, -3);
        sql(transaction, "REGULARISATION_DEPLACEMENT", rows.tag, line, edr, -4);
        CustomRatedTransactionService service = Platform.bean(CustomRatedTransactionService.class);

        assertEquals(List.of("DEPLACEMENT 2 5 METRO 1-3", "PLAFOND_JOURNALIER 1 -1 PLAFOND 1-3"), service.getGroupTripByInvoiceNumber(invoice).stream()
                .map(trip -> trip.getCode() + " " + trip.getQuantity() + " " + amount(trip.getAmountWithTax()) + " " + trip.getTariffMode() + " "
                        + trip.getBeginZone() + "-" + trip.getEndZone())
                .collect(Collectors.toList()));
        // The credit note has the refunds only; the commercial one also the regularisations, rated or invoice lines.
        assertEquals(List.of("04/03/2024 -3"), service.getCreditNote(invoice).stream().map(n -> n.getUsageDate() + " " + amount(n.getAmountWithTax()))
                .collect(Collectors.toList()));
        // Sorted as strings, the expected order -3, -4, -5 holds whatever order the service
        // returns.
        assertEquals(List.of("-3", "-4", "-5"), service.getComCreditNote(invoice).stream().map(CreditNoteNode::getAmountWithTax)
                .map(RatedTransactionServiceTest::amount).sorted().collect(Collectors.toList()));
        // Only checks that the reindex and analyse run without throwing.
        service.executeReindexTableRatedTransactionAndAnalyse();
    }

    @Test
    void findsPayerDataOfInvoice() {
        // external_ref_2 is H plus the tag, expected back from InvoiceDataUtil as the holder
        // reference.
        long account = rows.account("H" + rows.tag, null);
        // The subscription's cf_values JSON carries T2U_contract with value C1, expected back as
        // the contract id.
        sql("insert into billing_subscription (code, user_account_id, status, cf_values) values (?1, ?2, 'ACTIVE', '{\"T2U_contract\":[{\"string\":\"C1\"}]}')",
                rows.tag, id("insert into billing_user_account (billing_account_id) values (?1) returning id", account));
        long invoiceId = rows.invoice(0, account, "COM", "VALIDATED", "1");
        String number = (String) one("select invoice_number from billing_invoice where id = ?1", invoiceId);
        CustomBillingAccountService accounts = Platform.bean(CustomBillingAccountService.class);

        assertEquals(account, accounts.getBillingAccountFromInvoice(number).getId());
        // The tag alone matches no invoice number, since numbers are tag-n, so the lookup gives
        // null.
        assertNull(accounts.getBillingAccountFromInvoice(rows.tag));
        // The unknown number is left out of the map rather than mapped to null, and the known one
        // maps to external_ref_1, which is P plus the tag.
        assertEquals(Map.of(number, "P" + rows.tag), accounts.getBillingAccountExternalRef1FromInvoice(List.of(number, rows.tag)));

        Invoice invoice = Platform.entityManager().find(Invoice.class, invoiceId);
        assertEquals(List.of("H" + rows.tag, "C1"), List.of(InvoiceDataUtil.getUserReferenceHolder(invoice), InvoiceDataUtil.getContractId(invoice)));
    }
}
