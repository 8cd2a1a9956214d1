/*
 * Builds one invoice with two rated transactions and a payment dated yesterday, all through
 * TestDb. It then checks that CreService returns the same rows for the daily query as for a
 * catch-up over yesterday. It writes those rows under a header with toFile, first on the local
 * file system and then in S3 mode with a temp folder as the bucket, and compares the file against
 * expected lines. It also checks the errors for badly formed input and two values of
 * calculateFileSufix; the finally block resets the storage mode and deletes every inserted row.
 */
package fr.milevex.nsbf.opencell.service.extract;

import static fr.milevex.nsbf.opencell.service.extract.TestDb.ts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.boot.Platform;
import org.cyberix.commons.utils.CsvBuilder;
import org.junit.jupiter.api.Test;

import fr.milevex.nsbf.opencell.dto.util.FilesUtil;

/** The CRE files of yesterday's invoices and payments, daily and catch-up, in both storage modes. */
class CreServiceTest {

    @Test
    void writesTheInvoiceAndPaymentFiles() throws Exception {
        // The TestDb constructor boots the platform, so it has to run before Platform.bean is
        // called.
        TestDb db = new TestDb();
        CreService cre = Platform.bean(CreService.class);
        Path bucket = Files.createTempDirectory("bucket");
        try {
            // u is unique per run through nanoTime, so codes never clash with other data; n is the
            // invoice number that mine filters on.
            String u = "C" + System.nanoTime(), n = "INV" + u;
            LocalDate yesterday = LocalDate.now().minusDays(1);
            long seller = db.insert("crm_seller", "code", u);
            long offer = db.insert("cat_offer_template", "code,description", u, "Pass Navigo");
            long ca = db.insert("ar_customer_account", "code", u);
            long ba = db.insert("billing_billing_account", "code,customer_account_id", u, ca);
            long ua = db.insert("billing_user_account", "billing_account_id", ba);
            // The T2U_contract custom field holds "C"+u, which is the contract column of every
            // expected line.
            long sub = db.insert("billing_subscription", "code,user_account_id,offer_id,cf_values", u, ua, offer, "{\"T2U_contract\":[{\"string\":\"C" + u + "\"}]}");
            // This invoice_date is the "10/03/2024 08:30" that starts every expected invoice line.
            long ri = db.insert("ar_account_operation", "transaction_type,code,reference,seller_id,invoice_date", "I", "INV_STD", n, seller, ts("2024-03-10 08:30"));
            long inv = db.insert("billing_invoice", "invoice_number,status,payment_status,status_date,billing_account_id,recorded_invoice_id",
                    n, "VALIDATED", "NONE", Timestamp.valueOf(yesterday.atTime(10, 0)), ba, ri);
            long article = db.insert("billing_accounting_article", "code,description", "ABONNEMENT", "Abonnement mensuel");
            // This line, with its article description upper-cased, gives the third expected line,
            // ABONNEMENT;ABONNEMENT MENSUEL at 20.00/24.00.
            long line = db.insert("billing_invoice_line", "invoice_id,accounting_article_id,amount_without_tax,amount_with_tax,value_date", inv, article, d("20"), d("24"), ts("2024-03-01"));
            // Supplies the trip columns: event_date 02/03/2024 07:45, TRIP1, T1, and decimals 1.5
            // and 3, which are expected as "1" and "3".
            long edr = db.insert("rating_edr", "access_code,event_date,parameter_6,parameter_8,decimal_parameter_1,decimal_parameter_2", u, ts("2024-03-02 07:45"), "TRIP1", "T1", d("1.5"), d("3"));
            String rt = "code,description,invoice_line_id,subscription_id,amount_without_tax,amount_with_tax,usage_date";
            db.insert("billing_rated_transaction", rt + ",edr_id", "DEPLACEMENT", "Trajet", line, sub, d("2"), d("2.4"), ts("2024-03-02"), edr);
            db.insert("billing_rated_transaction", rt, "ABO", "Abonnement", line, sub, d("20"), d("24"), ts("2024-03-01"));
            long pay = db.insert("ar_account_operation", "transaction_type,code,reference,customer_account_id,transaction_category,amount,amount_without_tax,transaction_date",
                    "P", "PAY_CRD", n, ca, "CREDIT", d("24"), d("20"), Timestamp.valueOf(yesterday.atTime(9, 30)));

            // Every invoice line shares this prefix and suffix; amounts are written with two
            // decimals, so 2 becomes "2.00".
            String head = "1;FACTURATION;10/03/2024 08:30;", tail = ";" + u + ";C" + u + ";PP;STANDARD;FACTURE;" + n + ";Pass Navigo;PP;";
            List<String> invoices = List.of(head + "2.00;2.40;DEBIT" + tail + "02/03/2024 07:45;DEPLACEMENT;TRAJET;TRIP1;T1;1;3",
                    head + "20.00;24.00;DEBIT" + tail + "01/03/2024 00:00;ABO;ABONNEMENT;;;;", head + "20.00;24.00;DEBIT" + tail + "01/03/2024 00:00;ABONNEMENT;ABONNEMENT MENSUEL;;;;");
            // Payment line: yesterday at 09:30, amount without tax 20.00 before amount 24.00, and
            // "OC" followed by the operation id.
            List<String> payments = List.of("1;PAY_CRD;" + yesterday.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")) + " 09:30;20.00;24.00;CREDIT;IDFM;C" + u
                    + ";PP;STANDARD;FACTURE;" + n + ";CARTE BANCAIRE;OC" + pay + ";");
            // Today in yyyyMMdd form, used both in the file name and in the header.
            String day = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
            for (boolean s3 : new boolean[] {false, true}) {
                TestDb.storage(s3 ? bucket : null);
                for (boolean isInvoice : new boolean[] {true, false}) {
                    // Other data may have rows for yesterday, so only this invoice's rows are
                    // kept; limit 100000 at offset 0.
                    List<Object[]> rows = mine(cre.getRows(isInvoice, 100000, 0), n);
                    // Rows are compared as sorted text lines, because Object[] equality is by
                    // reference and the two queries may order rows differently.
                    assertEquals(lines(rows), lines(mine(cre.getRowsForCatchUp(isInvoice, yesterday.toString(), yesterday.toString(), 100000, 0), n)));
                    CsvBuilder csv = new CsvBuilder(";", false);
                    // With sequence 7 the header is expected as
                    // "0;NSBF;07001;007;<day>;<count>;1".
                    Arrays.stream(cre.createHeader("NSBF", rows.size(), 7)).forEach(csv::appendValue);
                    for (Object[] row : rows) {
                        cre.addLineToCsv(csv.startNewLine(), row);
                    }
                    // In S3 mode the directory is a key under opencellData/default inside the
                    // bucket folder; F marks invoices and P marks payments.
                    String dir = (s3 ? "opencellData/default" : FilesUtil.getProviderRootDir()) + "/report/cre", code = isInvoice ? "F" : "P";
                    String name = cre.toFile(csv, dir, new String[] {"CRE", "csv"}, code, 7);
                    assertEquals("CRE_" + day + code + "007.csv", name);
                    Path file = (s3 ? bucket.resolve(dir) : Paths.get(dir)).resolve(name);
                    List<String> written = Files.readAllLines(file);
                    // The file is deleted as soon as it is read, so the next mode and later runs
                    // start without it.
                    Files.delete(file);
                    assertEquals("0;NSBF;07001;007;" + day + ";" + rows.size() + ";1", written.get(0));
                    assertEquals((isInvoice ? invoices : payments).stream().sorted().collect(Collectors.toList()), written.stream().skip(1).sorted().collect(Collectors.toList()));
                }
            }
            // Dates in dd/MM/yyyy form, rather than the ISO form of yesterday.toString(), must
            // raise BusinessException.
            assertThrows(BusinessException.class, () -> cre.getRowsForCatchUp(true, "10/03/2024", "11/03/2024", 10, 0));
            // The extra condition is added to the query; an unknown column must come out as
            // BusinessException.
            assertThrows(BusinessException.class, () -> cre.getRows(false, 10, 0, "and ao.no_such_column = 1"));
            // The next suffix after 7 is 8, and after 999 it goes back to 1.
            assertEquals(List.of(1, 8), List.of(cre.calculateFileSufix(999), cre.calculateFileSufix(7)));
        } finally {
            // Runs even when an assertion fails: back to file-system mode, remove the bucket
            // folder, then delete the rows newest first.
            TestDb.storage(null);
            TestDb.delete(bucket);
            db.clean();
        }
    }

    private static BigDecimal d(String value) {
        return new BigDecimal(value);
    }

    /** The rows of that invoice number (N° objet); other data may have rows that day. */
    private static List<Object[]> mine(List<Object[]> rows, String number) {
        // Column 11 is N° objet, which carries the invoice number.
        return rows.stream().filter(row -> number.equals(row[11])).collect(Collectors.toList());
    }

    private static List<String> lines(List<Object[]> rows) {
        // Each row becomes its cells joined by ";", with null written as "null", and the lines are
        // then sorted.
        return rows.stream().map(row -> Arrays.stream(row).map(cell -> "" + cell).collect(Collectors.joining(";"))).sorted().collect(Collectors.toList());
    }
}
