/*
 * Seeds once, for all tests, one invoice with its account chain, two charges, a payment matched to
 * it and a workflow step. For each ExtractionEnum value it records the CSV lines that extraction
 * should write. The parameterized test runs every extraction in file-system and S3 modes with one
 * line per page, waits through TestDb.renamed for the .CSV pages to become .csv, and compares
 * their lines. In S3 mode it also checks the bucket listing logged by FilesUtil. The other test
 * covers a FILENAME with no extension and a malformed date; the rows are deleted once in clean.
 */
package fr.milevex.nsbf.opencell.service.extract;

import static fr.milevex.nsbf.opencell.service.extract.TestDb.ts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.admin.storage.S3Endpoint;
import org.cyberix.boot.Platform;
import org.cyberix.commons.utils.ParamBean;
import org.cyberix.commons.utils.ParamBeanFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import fr.milevex.nsbf.opencell.dto.extract.ExtractionEnum;
import fr.milevex.nsbf.opencell.dto.util.FilesUtil;
import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;

/** The four back-office extractions as a platform script runs them: one CSV per page, then .CSV renamed to .csv, in both storage modes. */
class ExtractionServiceTest {

    private static final TestDb DB = new TestDb();
    /**
     * The lines each extraction should write, in the order the page files are read back, which is
     * sorted by name.
     */
    private static final Map<ExtractionEnum, List<String>> EXPECTED = new EnumMap<>(ExtractionEnum.class);
    /**
     * Set in rows() and passed as the numeroFacture filter, so only the seeded data is extracted.
     */
    private static String number;

    @BeforeAll
    static void rows() {
        // c is the contract code stored in T2U_contract; "P"+u is the payer stored in T2U_payer.
        String u = "X" + System.nanoTime(), c = "C" + u;
        number = "INV" + u;
        long ca = DB.insert("ar_customer_account", "code", u);
        long ba = DB.insert("billing_billing_account", "code,lastname,firstname,customer_account_id", u, "Martin", "Anne", ca);
        long ua = DB.insert("billing_user_account", "billing_account_id", ba);
        long sub = DB.insert("billing_subscription", "code,user_account_id,cf_values", u, ua,
                "{\"T2U_contract\":[{\"string\":\"" + c + "\"}],\"T2U_payer\":[{\"string\":\"P" + u + "\"}]}");
        BigDecimal amount = new BigDecimal(25);
        // The recorded invoice operation, with matching status L and amount 25, later matched to
        // the payment.
        long ri = DB.insert("ar_account_operation", "transaction_type,code,reference,matching_status,amount", "I", "INV_STD", number, "L", amount);
        // The type is looked up by code COM; the invoice date and due date show up in the factures
        // and recouvrement lines.
        long inv = DB.insert("billing_invoice", "invoice_number,invoice_type_id,status,payment_status,amount_with_tax,invoice_date,due_date,billing_account_id,recorded_invoice_id",
                number, DB.one("select id from billing_invoice_type where code = ?1", "COM"), "VALIDATED", "PENDING", amount, ts("2024-03-10"), ts("2024-04-10"), ba, ri);
        long line = DB.insert("billing_invoice_line", "invoice_id", inv);
        String rt = "code,usage_date,amount_with_tax,invoice_line_id,subscription_id";
        // Two charges, -5 on 03-02 and 25 on 03-01; the expected order puts 03-01 (25.00) first.
        DB.insert("billing_rated_transaction", rt, "REGULARISATION_MONTANT_GLOBAL", ts("2024-03-02"), new BigDecimal(-5), line, sub);
        DB.insert("billing_rated_transaction", rt, "REGULARISATION_MONTANT_GLOBAL", ts("2024-03-01"), amount, line, sub);
        // Its description "Carte bancaire" and its id (as "OC"+id) appear in the factures and flux
        // lines.
        long pay = DB.insert("ar_account_operation", "transaction_type,code,description,matching_status,amount,customer_account_id", "P", "PAY_CRD", "Carte bancaire", "L", amount, ca);
        // One matching code dated 2024-03-15, linked by two ar_matching_amount rows to the invoice
        // operation and the payment; that date leads the flux line.
        long code = DB.insert("ar_matching_code", "matching_date", ts("2024-03-15"));
        DB.insert("ar_matching_amount", "account_operation_id,matching_code_id", ri, code);
        DB.insert("ar_matching_amount", "account_operation_id,matching_code_id", pay, code);
        // A workflow instance keyed by the invoice number, now in R1, with a history step from R0
        // to R1 on 2024-03-20 for the recouvrement line.
        long wf = DB.insert("wf_instance", "entity_instance_code,current_wf_status_id", number, DB.one("select id from wf_status where code = ?1", "R1"));
        DB.insert("wf_instance_history", "wf_instance_id,action_date,from_status,to_status,transition_name", wf, ts("2024-03-20"), "R0", "R1", "R0_R1");
        // who is the payer;last name;first name;contract segment the factures and recouvrement
        // lines share. charge lacks the last digit of the usage day, which 174 completes with 1 or
        // 2.
        String who = ";P" + u + ";Martin;Anne;" + c + ";", charge = "REGULARISATION_MONTANT_GLOBAL;2024-03-0";
        // Each expected line ends with the invoice id.
        EXPECTED.put(ExtractionEnum.EXTRACTION_CHARGES, List.of(charge + "1;25.00;" + number + ";" + c + ";" + inv, charge + "2;-5.00;" + number + ";" + c + ";" + inv));
        EXPECTED.put(ExtractionEnum.EXTRACTION_FACTURES, List.of(number + ";COM;VALIDATED;25.00;2024-03-10" + who + "2024-03-15;Carte bancaire;OC" + pay + ";;;" + inv));
        EXPECTED.put(ExtractionEnum.EXTRACTION_FLUX, List.of("2024-03-15;" + c + ";25.00;Carte bancaire;PAY_CRD;" + number + ";" + inv));
        EXPECTED.put(ExtractionEnum.EXTRACTION_RECOUVREMENT, List.of(number + ";PENDING;25.00;2024-03-10;2024-04-10" + who + "R0;R1;2024-03-20;R0_R1;" + inv));
    }

    @AfterAll
    static void clean() {
        DB.clean();
    }

    /**
     * Each ExtractionEnum value is paired with false (file system) and true (S3).
     */
    static Stream<Arguments> runs() {
        return Stream.of(ExtractionEnum.values()).flatMap(e -> Stream.of(Arguments.of(e, false), Arguments.of(e, true)));
    }

    @ParameterizedTest
    @MethodSource("runs")
    void writesOneFilePerPageThenRenamesThem(ExtractionEnum extraction, boolean s3) throws Exception {
        Path bucket = Files.createTempDirectory("bucket");
        // In S3 mode this is a key resolved inside the bucket folder; otherwise it is the
        // provider's real directory.
        String dir = (s3 ? "opencellData/default" : FilesUtil.getProviderRootDir()) + "/report/extraction/" + extraction.name();
        Path folder = s3 ? bucket.resolve(dir) : Paths.get(dir);
        TestDb.storage(s3 ? bucket : null);
        try {
            // LINE_COUNT 1 gives one line per page, so there are as many page files as expected
            // lines. The run writes FILENAME and LINE_COUNT back into this mutable map.
            Map<String, Object> ctx = new HashMap<>(Map.of("DIR", dir, "FILENAME", extraction.name() + ".csv", "FILE_SEPARATOR", ";",
                    "LINE_COUNT", 1, "numeroFacture", number, "codeOperation", "PAY_CRD"));
            Platform.bean(ExtractionService.class).runExtractionExecuteScript(ctx, extraction, 1L, 1L, true);

            List<String> lines = EXPECTED.get(extraction);
            String last = (String) ctx.get("FILENAME");
            // FILENAME ends as the last page's name: extraction name, 17 digits, page index,
            // uppercase .CSV. For example, two charge lines end at _001.CSV.
            assertTrue(last.matches(extraction.name() + "_\\d{17}_00" + (lines.size() - 1) + "\\.CSV"), last);
            // After the run, LINE_COUNT holds the total number of lines written.
            assertEquals(lines.size(), ctx.get("LINE_COUNT"));
            // Removing the last 8 characters ("_001.CSV") leaves the prefix shared by every page
            // of this run.
            assertEquals(lines, TestDb.renamed(folder, last.substring(0, last.length() - 8)));
            if (s3) {
                // The renamed key, ending in lowercase .csv, must appear in the listing.
                assertTrue(listed().contains("Nom de l'objet: " + dir + "/" + last.replace(".CSV", ".csv")));
            }
        } finally {
            TestDb.storage(null);
            TestDb.delete(bucket);
            TestDb.delete(folder);
        }
    }

    @Test
    void namesAFileWithoutExtensionAndStopsOnAFailingQuery() throws Exception {
        String dir = FilesUtil.getProviderRootDir() + "/report/extraction/NO_EXTENSION";
        ExtractionService service = Platform.bean(ExtractionService.class);
        try {
            // No extension and no LINE_COUNT: both charge lines go to a single page, _000.CSV, and
            // LINE_COUNT ends at 2.
            Map<String, Object> ctx = new HashMap<>(Map.of("DIR", dir, "FILENAME", "CHARGES", "numeroFacture", number));
            service.runExtractionExecuteScript(ctx, ExtractionEnum.EXTRACTION_CHARGES, 1L, 1L, false);
            assertTrue(((String) ctx.get("FILENAME")).matches("CHARGES_\\d{17}_000\\.CSV"), (String) ctx.get("FILENAME"));
            assertEquals(2, ctx.get("LINE_COUNT"));
            // Month 13 cannot be parsed, so the run must stop with BusinessException.
            Map<String, Object> wrongDate = new HashMap<>(Map.of("DIR", dir, "FILENAME", "CHARGES.csv", "dateUsageMin", "2024-13-01"));
            assertThrows(BusinessException.class, () -> service.runExtractionExecuteScript(wrongDate, ExtractionEnum.EXTRACTION_CHARGES, 1L, 1L, false));
        } finally {
            TestDb.delete(Paths.get(dir));
        }
    }

    /** What FilesUtil.listBucketS3Contents logs, given an S3Client built from the settings as the platform builds it. */
    private static String listed() {
        S3Endpoint endpoint = S3Endpoint.start(0);
        System.setProperty("S3.endpointUrl", endpoint.url());
        ParamBean settings = ParamBeanFactory.getAppScopeInstance();
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        try (S3Client s3 = S3Client.builder().endpointOverride(URI.create(settings.getProperty("S3.endpointUrl", null)))
                .region(Region.of(settings.getProperty("S3.region", "eu-west-3"))).forcePathStyle(true)
                .credentialsProvider(() -> AwsBasicCredentials.create(settings.getProperty("S3.accessKeyId", "id"), settings.getProperty("S3.secretAccessKey", "key"))).build()) {
            // Redirected only once the client is built, because listBucketS3Contents logs to
            // System.err; the finally block restores it.
            System.setErr(new PrintStream(log, true));
            FilesUtil.listBucketS3Contents(s3, "nsbf");
        } finally {
            System.setErr(err);
            // Clears the property and stops the endpoint, so later tests do not see this endpoint.
            System.clearProperty("S3.endpointUrl");
            endpoint.stop();
        }
        return log.toString();
    }
}
