/*
 * Exercises InvoiceValidationService on runs and invoices created through InvoiceRows. Before each
 * test, known thresholds, margins, deadline, reject reason and notification date are merged into
 * the provider's custom fields; after each test those fields are restored and the rows deleted.
 * Entities are reloaded through InvoiceService and CustomBillingRunService, as a script would read
 * them, while statuses, amounts and file names are checked by SQL. The tests cover lot validation
 * in threads, revalidation of a rejected invoice, clearing of documents, threshold and median
 * rules, medians, deadlines, quarantine counts, run lookups and paging.
 */
package fr.milevex.nsbf.opencell.service.invoiceValidation;

import static fr.milevex.nsbf.opencell.service.billing.InvoiceRows.id;
import static fr.milevex.nsbf.opencell.service.billing.InvoiceRows.one;
import static fr.milevex.nsbf.opencell.service.billing.InvoiceRows.sql;
import static fr.milevex.nsbf.opencell.service.billing.InvoiceRows.status;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.boot.Platform;
import org.cyberix.commons.utils.ParamBeanFactory;
import org.cyberix.model.BaseEntity;
import org.cyberix.model.billing.BillingRun;
import org.cyberix.model.billing.BillingRunStatusEnum;
import org.cyberix.model.billing.Invoice;
import org.cyberix.model.billing.InvoiceStatusEnum;
import org.cyberix.service.billing.impl.InvoiceService;
import org.cyberix.service.crm.impl.ProviderService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import fr.milevex.nsbf.opencell.service.billing.CustomBillingRunService;
import fr.milevex.nsbf.opencell.service.billing.InvoiceRows;

/** The invoice validation job and the rules and queries of its scripts, on rows the test writes; objects are read as a script reads them. */
class InvoiceValidationServiceTest {

    /**
     * Writes and deletes the test rows; its tag also serves as a unique marker value.
     */
    private final InvoiceRows rows = new InvoiceRows();
    private final InvoiceValidationService service = Platform.bean(InvoiceValidationService.class);
    /**
     * The provider's custom fields as they were before the test, written back in clean.
     */
    private String providerCfs;

    @BeforeEach
    void settings() {
        // Ordering by id and taking the first row reads the same provider that min(id) updates.
        providerCfs = (String) one("select cf_values from crm_provider order by id limit 1");
        // jsonb || replaces only the listed keys. Single quotes are turned into double quotes to
        // make valid JSON: threshold 500, positive margin 10 as an amount, negative margin 10 as a
        // percentage, deadline 5, and the tag as OVER_THRESHOLD_REJECT_REASON.
        sql("update crm_provider set cf_values = cast(cast(cf_values as jsonb) || cast(?1 as jsonb) as text) where id = (select min(id) from crm_provider)",
                ("{'POSITIVE_THRESHOLD':[{'long':500}],'POSITIVE_MARGIN_TYPE':[{'string':'AMOUNT'}],'POSITIVE_MARGIN':[{'long':10}],"
                        + "'NEGATIVE_MARGIN_TYPE':[{'string':'PERCENTAGE'}],'NEGATIVE_MARGIN':[{'long':10}],'AUTOMATIC_VALIDATION_DEADLINE':[{'long':5}],"
                        + "'OVER_THRESHOLD_REJECT_REASON':[{'string':'" + rows.tag + "'}],'LAST_ONE_OFF_INVOICE_NOTIFICATION_DATE':[{'date':'2024-03-01T09:00:00Z'}]}")
                        .replace('\'', '"'));
    }

    @AfterEach
    void clean() {
        rows.clean();
        sql("update crm_provider set cf_values = ?1 where id = (select min(id) from crm_provider)", providerCfs);
    }

    private static Invoice invoice(long id) {
        return Platform.bean(InvoiceService.class).findById(id);
    }

    private static BillingRun run(long id) {
        return Platform.bean(CustomBillingRunService.class).findById(id);
    }

    private static List<Long> ids(List<? extends BaseEntity> entities) {
        return entities.stream().map(BaseEntity::getId).collect(Collectors.toList());
    }

    private static Object runStatus(long id) {
        return one("select status from billing_billing_run where id = ?1", id);
    }

    private static Object documents(long id) {
        return one("select concat(pdf_filename, '|', xml_filename) from billing_invoice where id = ?1", id);
    }

    private static Object recorded(long invoiceId) {
        return one("select ao.amount from billing_invoice i join ar_account_operation ao on ao.id = i.recorded_invoice_id"
                + " where i.id = ?1 and ao.transaction_type = 'I' and ao.reference = i.invoice_number", invoiceId);
    }

    @Test
    void validatesInvoicesByLotsInThreadsThenTheRun() {
        long runA = rows.run("DRAFT_INVOICES", null);
        long runB = rows.run("DRAFT_INVOICES", null);
        long a1 = rows.invoice(runA, 0, "COM", "DRAFT", "10");
        long a2 = rows.invoice(runA, 0, "COM", "DRAFT", "20");
        long a3 = rows.invoice(runA, 0, "COM", "DRAFT", "30");
        long a4 = rows.invoice(runA, 0, "COM", "REJECTED", "40");
        long b1 = rows.invoice(runB, 0, "COM", "DRAFT", "50");
        long b2 = rows.invoice(runB, 0, "COM", "DRAFT", "60");

        // Lots of 2, one cycle: a3 is left, so run A stays a draft.
        Map<String, Object> context = Map.of("nbInvoicesByLot", 2L, "nbMaxCycleOfInvoicesByLot", "1", "nbThreads", 2L);
        // a4 is REJECTED, so validating with status DRAFT leaves it alone.
        service.validateInvoicesAndUpdateBillingRunStatusToValidatedIfAllow(context, List.of(run(runA), run(runB)), InvoiceStatusEnum.DRAFT, false);
        assertEquals(List.of("VALIDATED", "VALIDATED", "DRAFT", "VALIDATED", "VALIDATED"), List.of(status(a1), status(a2), status(a3), status(b1), status(b2)));
        // Validation recorded b2 with an account operation of 60, its invoice amount.
        assertEquals(60, ((Number) recorded(b2)).intValue());
        // Run A keeps DRAFT_INVOICES because a3 is still a draft; run B has no draft left, so it
        // becomes VALIDATED.
        assertEquals(List.of("DRAFT_INVOICES", "VALIDATED"), List.of(runStatus(runA), runStatus(runB)));

        // Two cycles, amounts recalculated from the invoice lines: a3 takes 99.
        sql("insert into billing_invoice_line (invoice_id, label, amount_with_tax) values (?1, ?2, 99)", a3, rows.tag);
        context = Map.of("nbInvoicesByLot", 2L, "nbMaxCycleOfInvoicesByLot", 2L);
        service.validateInvoicesAndUpdateBillingRunStatusToValidatedIfAllow(context, List.of(run(runA)), InvoiceStatusEnum.DRAFT, true);
        // a4 stays REJECTED through both passes, yet run A still becomes VALIDATED once its last
        // draft, a3, is validated.
        assertEquals(List.of("VALIDATED", "REJECTED", "VALIDATED"), List.of(status(a3), status(a4), runStatus(runA)));
        assertEquals(99, ((Number) recorded(a3)).intValue());
    }

    @Test
    void revalidatesRecordedInvoiceAndSkipsOtherStatus() throws Exception {
        long rejected = rows.invoice(0, 0, "COM", "REJECTED", "15");
        long draft = rows.invoice(0, 0, "COM", "DRAFT", "15");
        // Only the rejected invoice gets document names; the XML name is the one the file below
        // uses.
        sql("update billing_invoice set pdf_filename = 'p.pdf', xml_filename = ?1 where id = ?2", rows.tag + ".xml", rejected);
        sql("update billing_invoice set recorded_invoice_id = ?1 where id = ?2", id("insert into ar_account_operation (transaction_type, reference, invoice_id)"
                + " select 'I', invoice_number, id from billing_invoice where id = ?1 returning id", rejected), rejected);
        // The XML file under the chroot's invoices/xml folder, which revalidation is expected to
        // delete.
        File xml = new File(ParamBeanFactory.getAppScopeInstance().getChrootDir("") + "/invoices/xml", rows.tag + ".xml");
        xml.getParentFile().mkdirs();
        assertTrue(xml.createNewFile());

        // With test status REJECTED the rejected invoice is validated, while the draft does not
        // match and is skipped.
        service.validateInvoiceWithTestStatus(invoice(rejected), InvoiceStatusEnum.REJECTED, true, false);
        service.validateInvoiceWithTestStatus(invoice(draft), InvoiceStatusEnum.REJECTED, true, false);
        // "|" means both document names were cleared, since concat treats null as empty.
        assertEquals(List.of("VALIDATED", "DRAFT", "|"), List.of(status(rejected), status(draft), documents(rejected)));
        assertFalse(xml.exists());
        // Still a single operation, so the existing recorded operation is reused rather than
        // duplicated.
        assertEquals(1L, ((Number) one("select count(*) from ar_account_operation where invoice_id = ?1", rejected)).longValue());
    }

    @Test
    void clearsDocumentsOfRunOrInvoice() {
        long run = rows.run("DRAFT_INVOICES", null);
        List<Long> invoices = List.of(rows.invoice(run, 0, "COM", "DRAFT", "1"), rows.invoice(run, 0, "COM", "REJECTED", "1"), rows.invoice(0, 0, "COM", "DRAFT", "1"));
        invoices.forEach(id -> sql("update billing_invoice set pdf_filename = 'p', xml_filename = 'x', pdf_date = now(), xml_date = now() where id = ?1", id));

        // Only the run's DRAFT invoice is cleared, giving a count of 1; the REJECTED one keeps
        // "p|x".
        assertEquals(1, service.invalidateInvoiceDocuments(run(run), InvoiceStatusEnum.DRAFT));
        assertEquals("p|x", documents(invoices.get(1)));
        assertEquals(1, service.invalidateInvoiceDocuments(invoices.get(1)));
        // TRUE, FALSE clears only the XML name, which leaves "p|".
        service.invalidateInvoiceDocuments(invoices.get(2), Boolean.TRUE, Boolean.FALSE);
        assertEquals(List.of("|", "|", "p|"), invoices.stream().map(id -> documents(id)).collect(Collectors.toList()));
    }

    @Test
    void checksAmountsAgainstThresholdAndMedians() {
        // Threshold 500: 500.0 passes, 500.5 and null fail. Positive median 200 with a margin of
        // 10: 210 passes, 211 fails. Negative median -200 with 10 %: -100 and -220 pass, -300
        // fails, and a null median fails.
        assertEquals(List.of(true, false, false, true, false, true, true, false, false),
                List.of(service.amountUnderPositiveThreshold(500.0), service.amountUnderPositiveThreshold(500.5), service.amountUnderPositiveThreshold(null),
                        service.amountUnderPositiveMedian(210.0, 200.0), service.amountUnderPositiveMedian(211.0, 200.0),
                        service.amountUnderNegativeMedian(-100.0, -200.0), service.amountUnderNegativeMedian(-220.0, -200.0),
                        service.amountUnderNegativeMedian(-300.0, -200.0), service.amountUnderNegativeMedian(-1.0, null)));
    }

    @Test
    void computesMediansByHolderAndPayers() {
        long run = rows.run("DRAFT_INVOICES", null);
        // The holder account has NB_PAYER 3; the second account has no code and no custom fields.
        long holder = rows.account("H" + rows.tag, "{\"NB_PAYER\":[{\"long\":3}]}");
        long alone = rows.account(null, null);
        long payer = rows.invoice(run, holder, "COM", "DRAFT", "100");
        Stream.of("50", "-10").forEach(amount -> rows.invoice(run, holder, "COM", "DRAFT", amount));
        long single = rows.invoice(run, alone, "COM", "DRAFT", "300");
        Stream.of("400", "-30").forEach(amount -> rows.invoice(run, alone, "COM", "DRAFT", amount));

        // Values 150 (the holder's), 300 and 400; -10 and -30.
        assertEquals(List.of(300.0, -20.0), List.of(service.getPositiveMedianOfInvoices(run(run)), service.getNegativeMedianOfInvoices(run(run))));
        // A run with no invoices has no median, so the result is null.
        assertNull(service.getPositiveMedianOfInvoices(run(rows.run("NEW", null))));
        // NB_PAYER gives 3; an account without it counts as 1.
        assertEquals(List.of(3L, 1L), List.of(service.nbPayer(invoice(payer)), service.nbPayer(invoice(single))));
        assertThrows(BusinessException.class, () -> service.nbPayer(invoice(rows.invoice(0, 0, "COM", "DRAFT", "0"))));
    }

    @Test
    void datesFromDeadlineAndLastNotification() {
        // 10:00 in Paris is 09:00Z, the same instant as the configured notification date; the
        // maximum date adds the 5-day deadline.
        ZonedDateTime paris = ZonedDateTime.of(2024, 3, 1, 10, 0, 0, 0, ZoneId.of("Europe/Paris"));
        assertEquals(paris.plusDays(5), service.getMaxValidationDate(Date.from(paris.toInstant())));
        assertEquals(paris, service.getLastOneOffNotificationDate(Platform.bean(ProviderService.class).getProvider()));
        assertThrows(BusinessException.class, () -> service.getMaxValidationDate(null));
        long run = rows.run("DRAFT_INVOICES", null);
        // With the 5-day deadline, an invoice date 6 days ago is past it and one 4 days ago is
        // not.
        sql("update billing_billing_run set invoice_date = now() - interval '6 days' where id = ?1", run);
        assertTrue(service.automaticDeadlineIsOver(run(run)));
        sql("update billing_billing_run set invoice_date = now() - interval '4 days' where id = ?1", run);
        assertFalse(service.automaticDeadlineIsOver(run(run)));
    }

    /**
     * Seven figures in a fixed order, with null counted as 0, so before and after can be
     * subtracted.
     */
    private List<Integer> quarantine() {
        return Stream.of(service.getOneOffInvoiceInQuarantine(), service.getNegativeMonthlyInvoiceInQuarantine(null), service.getPositiveMonthlyInvoiceInQuarantine(null),
                service.rejectedNegativeAmount(), service.rejectedPositiveAmount(), service.rejectedNegativeOneOffInvoicesAmount(),
                service.rejectedPositiveOneOffInvoicesAmount()).map(n -> n == null ? 0 : n.intValue()).collect(Collectors.toList());
    }

    @Test
    void countsQuarantineAndRejectedAmounts() {
        // Other data may already be in quarantine, so only the differences are asserted.
        List<Integer> before = quarantine();
        long run = rows.run("REJECTED", null);
        long reason = rows.invoice(run, 0, "COM", "REJECTED", "-50");
        Stream.of("70", "0").forEach(amount -> rows.invoice(run, 0, "COM", "REJECTED", amount));
        Stream.of("-30", "40").forEach(amount -> rows.invoice(run, 0, "AVOIR", "REJECTED", amount));
        rows.invoice(run, 0, "COM", "DRAFT", "1000");
        sql("update billing_invoice set reject_reason = ?1 where id = ?2", rows.tag, reason);
        // Every invoice of the run gets this timestamp, which countTotalBillCountInInvoicingCycle
        // is queried with.
        sql("update billing_invoice set invoice_date = '1999-12-31 23:59:58' where billing_run_id = ?1", run);

        List<Integer> after = quarantine();
        // By position: one invoice added to each quarantine count, rejected amounts of -50 and 70,
        // and -30 and 40 from the AVOIR invoices.
        assertEquals(List.of(1, 1, 1, -50, 70, -30, 40), Arrays.asList(0, 1, 2, 3, 4, 5, 6).stream().map(i -> after.get(i) - before.get(i)).collect(Collectors.toList()));
        // Filtered by reason, there is 1 negative invoice, the -50 one, whose reject_reason is the
        // tag configured as OVER_THRESHOLD_REJECT_REASON, and 0 positive ones. 4 matches the four
        // COM invoices and 6 is every invoice of the run.
        assertEquals(List.of(1L, 0L, 4L, 6L, 2L, 3L), List.of(service.getNegativeMonthlyInvoiceInQuarantine("OVER_THRESHOLD_REJECT_REASON"),
                service.getPositiveMonthlyInvoiceInQuarantine("OVER_THRESHOLD_REJECT_REASON"), service.countTotalBillCountInInvoicingCycle(java.sql.Timestamp.valueOf("1999-12-31 23:59:58")),
                service.getNumberOfInvoiceInARun(run(run)), service.getNegativeOneOffInvoicesOverThresholdInARun(run(run)), service.getPositiveOneOffInvoicesOverThresholdInARun(run(run))));
    }

    @Test
    void findsRegularAndExceptionalRuns() {
        long regular = rows.run("REJECTED", null);
        // first and last are created with the tag as second argument, and the assertions below
        // treat them as exceptional.
        long first = rows.run("REJECTED", rows.tag);
        long last = rows.run("REJECTED", rows.tag);

        List<Long> rejected = ids(service.getRejectedBillingRunNoExceptional(BillingRunStatusEnum.REJECTED));
        assertTrue(rejected.contains(regular) && !rejected.contains(first), rejected.toString());
        // The latest non-exceptional run is regular; the exceptional REJECTED run of the day is
        // the later one, last.
        assertEquals(List.of(regular, last), List.of(service.getLastBillingRunNoExceptional().getId(), service.getExceptionalBillingRunOfTheDayByStatus(BillingRunStatusEnum.REJECTED).getId()));
        // Older exceptional runs may exist in the database, so only "no later than first" is
        // asserted.
        assertTrue(service.getOldestExceptionalBillingRunByStatus(BillingRunStatusEnum.REJECTED).getId() <= first);
    }

    @Test
    void pagesInvoicesOfRun() {
        long run = rows.run("DRAFT_INVOICES", null);
        long i1 = rows.invoice(run, 0, "COM", "DRAFT", "1");
        long i2 = rows.invoice(run, 0, "COM", "DRAFT", "1");
        long i3 = rows.invoice(run, 0, "COM", "REJECTED", "1");

        // Offset 1, size 1 returns i2, so the page includes the REJECTED i3 and is ordered by
        // descending id.
        assertEquals(List.of(i2), ids(service.getPagingInvoicesFromBillingRun(run(run), 1, 1)));
        // Only null ids: no id filter.
        assertEquals(List.of(i2, i1), ids(service.getPagingInvoicesByBRByStatusInvoices(run(run), InvoiceStatusEnum.DRAFT, 0, 10, Arrays.asList((Long) null))));
        // A non-null id restricts the result to that invoice.
        assertEquals(List.of(i1), ids(service.getPagingInvoicesByBRByStatusInvoices(run(run), InvoiceStatusEnum.DRAFT, 0, 10, Arrays.asList(i1, null))));
        // Both statuses, first page of 2: i3 then i2.
        assertEquals(List.of(i3, i2), ids(service.getPagingInvoicesByBRByStatusInvoices(run(run), List.of(InvoiceStatusEnum.DRAFT, InvoiceStatusEnum.REJECTED), 0, 2, null)));
        assertEquals(List.of(i1), service.getListInvoiceIdsByBRByStatusInvoices(run(run), InvoiceStatusEnum.DRAFT, 1L));
    }
}
