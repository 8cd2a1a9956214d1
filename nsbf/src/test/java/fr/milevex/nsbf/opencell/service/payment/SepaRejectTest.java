/*
 * Runs SEPA reject treatments of the payment service on a booted Platform and real database rows,
 * then checks what they wrote. Each test builds its own customer account through sepa(), which
 * persists an invoice matched with its direct debit or a credit note matched with its refund. It
 * then calls a treatment on the reloaded payment and inspects the result through native SQL, the
 * JMS message captured by message(), the invoice's custom fields and the lines of the .rejected
 * files under root. Ids of the created accounts gather in accounts, and clean() deletes every row
 * reachable from them after each test.
 */
package fr.milevex.nsbf.opencell.service.payment;

import static org.cyberix.model.payments.OperationCategoryEnum.CREDIT;
import static org.cyberix.model.payments.OperationCategoryEnum.DEBIT;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.milevex.nsbf.opencell.service.billing.CustomAccountOperationService;
import fr.milevex.nsbf.opencell.service.billing.OperationScriptService;
import fr.milevex.nsbf.opencell.service.extract.TestDb;
import fr.milevex.nsbf.opencell.service.util.PaymentDataUtil;
import fr.milevex.nsbf.opencell.service.util.SecurityUtil;
import fr.milevex.nsbf.opencell.service.util.SpsUtil;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.*;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.jms.*;
import javax.persistence.EntityManager;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.admin.sepa.DDRejectFileInfos;
import org.cyberix.boot.Platform;
import org.cyberix.model.billing.*;
import org.cyberix.model.crm.Provider;
import org.cyberix.model.payments.*;
import org.cyberix.model.shared.BankCoordinates;
import org.cyberix.service.crm.impl.ProviderService;
import org.cyberix.service.payments.impl.MatchingCodeService;
import org.junit.jupiter.api.*;

/** SEPA reject treatments and script helpers, called on the booted Platform on rows put in the database. */
class SepaRejectTest {

    /**
     * Temporary folder set as providers.rootDir; the reject files the treatments write are read
     * from under it, and restore() deletes it.
     */
    private static Path root;
    /**
     * Ids of the customer accounts built by customer(). JUnit makes a new instance for each test
     * by default, so clean() deletes only the current test's accounts.
     */
    private final List<Long> accounts = new ArrayList<>();

    @BeforeAll
    static void boot() throws Exception {
        Platform.boot();
        root = Files.createTempDirectory("sepa");
        System.setProperty("providers.rootDir", root.toString());
    }

    @AfterAll
    static void restore() throws Exception {
        System.clearProperty("providers.rootDir");
        TestDb.delete(root);
    }

    @Test
    void deceased() throws Exception {
        Case c = sepa(false);
        // Two more unpaid invoices of the same account: D at 12.00 in workflow status R2 and E at
        // 8.00 in R6. In the expected rows D ends lettered while E stays open at 8.00.
        tx(em -> {
            invoice(em, c.ca, c.number + "D", false, "12.00");
            workflow(em, c.number + "D", "R2");
            invoice(em, c.ca, c.number + "E", false, "8.00");
            workflow(em, c.number + "E", "R6");
        });
        // The message is picked from dunningTopic by the bill number; managed() hands the service
        // the payment attached to the thread's EntityManager.
        JsonObject msg = message("dunningTopic", c.number, () -> cps().deceasedTreatmentSDD(managed(c.op), c.ri.getId(), "REJ_DDT"));
        // Rows in id order: the first invoice and its direct debit, then D, E, the REJ_DDT reject
        // and two WRITE_OFF operations, all lettered except E.
        assertEquals(List.of("INV_STD L 0.00", "PAY_DDT L 0.00", "INV_STD L 0.00", "INV_STD O 8.00", "REJ_DDT L 0.00", "WRITE_OFF L 0.00",
                "WRITE_OFF L 0.00"), ops(c.ca));
        // The payer details come from customer(): the mandate's IBAN and RUM identification, and
        // the contract id stored on the subscription.
        assertEquals("DUNNING_STATUS_CHANGED TERMINATE PAYER_DEATH END_CUSTOMER_DECEASED SEPA FR76" + c.uid + " RUM" + c.uid + " CTR" + c.uid,
                fields(msg, "JMSType", "status", "cause", "rootCause", "paymentType", "paymentMeanNumber", "paymentIdentification", "contractId"));
        // X2 is a provider custom field holding a day count: with X2 = 15, effectiveDate must
        // start with today's date plus 15 days.
        long x2 = (Long) Platform.bean(ProviderService.class).getProvider().getCfValueAsNullIfBlankOrEmpty("X2");
        assertTrue(msg.get("effectiveDate").getAsString().startsWith(LocalDate.now().plusDays(x2).toString()), msg.toString());
        assertEquals("CTR" + c.uid, PaymentDataUtil.getContractId(c.op));

        // Same treatment on the transfer side: a credit note matched with its REF_DDT refund,
        // rejected by SCT with folder P<uid> and file CRE<uid>.
        Case r = sepa(true);
        cps().deceasedTreatmentSCT(managed(r.op), r.ri.getId(), "REJ_RDD", "REJECTED", "P" + r.uid, "CRE" + r.uid, "END_CUSTOMER_DECEASED");
        // The refund is answered by a REJ_RDD reject and a PRO_DIV operation, and all four rows
        // end lettered.
        assertEquals(List.of("INV_CRN L 0.00", "REF_DDT L 0.00", "REJ_RDD L 0.00", "PRO_DIV L 0.00"), ops(r.ca));
        // The reject line holds status, cause and the refund's operation id, followed by a time
        // stamp.
        assertRejectedLines(r, "REJECTED,END_CUSTOMER_DECEASED," + r.op.getId());
    }

    @Test
    void technicalError() throws Exception {
        Case c = sepa(false);
        Case r = sepa(true);
        // orderTopic carries the payment order rejection; the SDD treatment writes to folder
        // P<c.uid> and file CRE<c.uid>.
        JsonObject msg = message("orderTopic", c.number, () -> cps().technicalErrorTreatmentSDD(managed(c.op), "REJ_DDT", "P" + c.uid, "REJECTED",
                c.ri.getId(), "CRE" + c.uid, "INSUFFICIENT_FUNDS"));
        // billType is FACTURE for a standard invoice; businessErrorAndPaymentMethods gets FACTURE
        // D'AVOIR for a credit note.
        assertEquals("PAYMENT_ORDER_REJECTED INSUFFICIENT_FUNDS Provision insuffisante FACTURE PAYER" + c.uid,
                fields(msg, "JMSType", "rejectionPaymentOrderCause", "rejectionPaymentOrderLabel", "billType", "userReferencePayer"));
        // The SCT call passes c's folder and file, so both reject lines land in the same file, in
        // call order.
        cps().technicalErrorTreatmentSCT(managed(r.op), "P" + c.uid, "REJECTED", r.ri.getId(), "REGULATORY_REASON", "CRE" + c.uid);

        // The invoice is open again at its full 30.00, while the payment and its REJ_DDT reject
        // letter each other.
        assertEquals(List.of("INV_STD O 30.00", "PAY_DDT L 0.00", "REJ_DDT L 0.00"), ops(c.ca));
        // A technical error on the transfer unmatches the credit note and the refund without
        // adding a reject operation, so both stay open at 20.00.
        assertEquals(List.of("INV_CRN O 20.00", "REF_DDT O 20.00"), ops(r.ca));
        assertUnpaid(c.number, "INSUFFICIENT_FUNDS");
        assertUnpaid(r.number, "REGULATORY_REASON");
        // the folder did not exist; the SDD line holds the reject reason
        assertRejectedLines(c, "REJECTED,INSUFFICIENT_FUNDS," + c.op.getId(), "REJECTED,REGULATORY_REASON," + r.op.getId());
        assertTrue(aos().getAccountOperationOfUnpaidInvoicesForBusinessErrorByCustomerAccount(r.ca).isEmpty()); // technical code
    }

    @Test
    void businessErrorAndPaymentMethods() throws Exception {
        Case r = sepa(true);
        // informationQueue ends with Queue, so message() listens on a queue rather than a topic.
        JsonObject msg = message("informationQueue", r.number, () -> cps().businessErrorTreatmentSCT(managed(r.op), "REJ_RDD", "REJECTED",
                r.ri.getId(), "CLOSED_ACCOUNT_NUMBER", "Compte clos", new Date()));
        // The user notice sits at the top level of the message; the rejection details are in its
        // nested data object.
        assertEquals("NOTIFY_USER PAYMENT_ORDER_REJECTED MOBILITY_ACCOUNT PAYER" + r.uid, fields(msg, "JMSType", "type", "group", "userReference"));
        assertEquals("CLOSED_ACCOUNT_NUMBER Compte clos FACTURE D'AVOIR",
                fields(msg.getAsJsonObject("data"), "rejectionPaymentOrderCause", "rejectionPaymentOrderLabel", "billType"));
        // The refund and its REJ_RDD reject letter each other, and the credit note is open again
        // at 20.00.
        assertEquals(List.of("INV_CRN O 20.00", "REF_DDT L 0.00", "REJ_RDD L 0.00"), ops(r.ca));
        assertUnpaid(r.number, "CLOSED_ACCOUNT_NUMBER");
        // Unlike the technical code in technicalError, the business error makes the credit note's
        // recorded invoice the one operation listed for the account.
        assertEquals(List.of(r.ri.getId()), aos().getAccountOperationOfUnpaidInvoicesForBusinessErrorByCustomerAccount(r.ca).stream()
                .map(AccountOperation::getId).collect(Collectors.toList()));

        CustomPaymentMethodService methods = Platform.bean(CustomPaymentMethodService.class);
        String today = LocalDate.now().toString();
        // The business error stamps the account's payment token with today's date in info_3 and
        // false in info_4.
        assertEquals(List.of(today + " false"), sql("select info_3 || ' ' || info_4 from ar_payment_token where customer_account_id = :id", r.ca.getId()));
        // The account then appears among those that must change payment method, with today as its
        // unpaid date.
        assertEquals(List.of(today), methods.retrieveAccountWhoMustChangeTheirPaymentMethod().stream()
                .filter(change -> change.getCustomerAccountCode().equals(r.ca.getCode()))
                .map(change -> new SimpleDateFormat("yyyy-MM-dd").format(change.getUnpaidDate())).collect(Collectors.toList()));
        assertEquals("RUM" + r.uid, methods.getPreferredDDPaymentMethodOfCustomerByNewTransaction(r.ca).getMandateIdentification());
    }

    @Test
    void dunningTreatmentCancelsTheEarlierReject() {
        Case c = sepa(false);
        tx(em -> { // an earlier return file rejected the payment
            // The payment is first unmatched from the invoice so that it can be matched again with
            // the earlier reject.
            Platform.bean(MatchingCodeService.class).unmatchingOperationAccount(c.op);
            RejectedPayment earlier = op(em, new RejectedPayment(), c.ca, "REJ_DDT", DEBIT, c.number, new BigDecimal("30.00"));
            c.op.setRejectedPayment(earlier);
            match(c.ca, c.op, earlier);
        });
        // Called with true and NO_MANDATE on a payment that already has a rejected payment linked.
        cps().dunningTreatment(managed(c.op), c.number, true, "NO_MANDATE");
        // Two new lettered operations follow the earlier REJ_DDT, a REJ_RDD and a second REJ_DDT,
        // while the invoice stays open at 30.00.
        assertEquals(List.of("INV_STD O 30.00", "PAY_DDT L 0.00", "REJ_DDT L 0.00", "REJ_RDD L 0.00", "REJ_DDT L 0.00"), ops(c.ca));
        // assertUnpaid returns the invoice, and its IS_CANCELLED custom field must be true.
        assertEquals(Boolean.TRUE, assertUnpaid(c.number, "NO_MANDATE").getCfValueAsNullIfBlankOrEmpty("IS_CANCELLED"));
        assertThrows(BusinessException.class, () -> cps().isAlreadyMatched(null));
    }

    @Test
    void sepaFileNameRejectFileAndEndToEndIds() throws Exception {
        Provider provider = Platform.bean(ProviderService.class).getProvider();
        DDRequestLOT lot = new DDRequestLOT();
        lot.setId(7L);
        lot.setPaymentOrRefundEnum(PaymentOrRefundEnum.PAYMENT);
        // Expected path: the provider code folder under root, then
        // CompteSPS.<description>_<ddMMyyyy>_<lot id>; a payment lot ends in csv-sdd-dat.CSV, and
        // lot id 7 is padded to 007.
        String prefix = root + "/" + provider.getCode() + "/billing_payment/to/sis/payment_sepa/CompteSPS." + provider.getDescription() + "_"
                + new SimpleDateFormat("ddMMyyyy").format(new Date()) + "_";
        assertEquals(prefix + "007.csv-sdd-dat.CSV", SpsUtil.generateDDFileName(Map.of("DD_REQUEST_LOT", lot, "PROVIDER", provider)));
        lot.setId(1234L);
        lot.setPaymentOrRefundEnum(PaymentOrRefundEnum.REFUND);
        // Id 1234 keeps its four digits, and a refund lot takes csv-sct-dat.CSV.
        assertEquals(prefix + "1234.csv-sct-dat.CSV", SpsUtil.generateDDFileName(Map.of("DD_REQUEST_LOT", lot, "PROVIDER", provider)));

        // A header line, then one rejection per line: the end-to-end id and the reason, separated
        // by a semicolon.
        Path csv = Files.writeString(root.resolve("reject.csv"), "endToEndId;reason\nINV1-42-7;AM04\nINV2-43-8;MS03\n");
        DDRejectFileInfos infos = SpsUtil.processRejectedFile(Map.of("DD_REJECT_FILE", csv.toFile()));
        assertEquals("reject.csv", infos.getFileName());
        // Keyed by the middle part of each end-to-end id: INV1-42-7 gives 42 with reason AM04.
        assertEquals(Map.of(42L, "AM04", 43L, "MS03"), infos.getListInvoiceRefsRejected());
        SpsUtil.EndToEndId id = SpsUtil.extractEndToEndId("INV1-42-7");
        assertEquals("INV1 42 7", id.getInvoiceNumber() + " " + id.getInvoiceOperationId() + " " + id.getDdRequestItemId());
        // Four dash-separated parts instead of three give null.
        assertNull(SpsUtil.extractEndToEndId("IN-V1-42-7"));
        // Separators are dropped, giving the 16 characters ABCD1234EFGH5678; the first and last
        // groups of four stay, and the middle groups become XXXX.
        assertEquals("ABCD XXXX XXXX 5678", SecurityUtil.maskIban("ABCD-1234 EFGH5678"));

        System.setProperty("storage.type", "S3"); // the lines go through the storage writer, appended in the bucket folder
        System.setProperty("S3.bucketDir", root.resolve("bucket").toString());
        try {
            // Arguments: status, reason, operation id, folder S3 and file CRE.
            cps().appendErrorMessageToFile("REJECTED", "AM04", "1", "S3", "CRE");
            cps().appendErrorMessageToFile("REJECTED", "MS03", "2", "S3", "CRE");
        } finally {
            System.clearProperty("storage.type");
            System.clearProperty("S3.bucketDir");
        }
        // The object key is the path root/S3/... with its first character, the leading slash of
        // the absolute path, dropped, and it is resolved inside the bucket folder.
        String key = root.resolve("S3/billing_payment/from/sis/payment_sepa/rejected/CRE.rejected").toString().substring(1);
        List<String> lines = Files.readAllLines(root.resolve("bucket").resolve(key));
        assertEquals(2, lines.size(), lines.toString());
        // The lines keep call order, so the second holds the MS03 reason and id 2 before its time
        // stamp.
        assertTrue(lines.get(1).startsWith("REJECTED,MS03,2,"), lines.toString());
    }

    @Test
    void operationScriptHelpers() {
        Case c = sepa(false);
        OperationScriptService oss = Platform.bean(OperationScriptService.class);
        // Stores the IBAN as payment_info and the second value as bank_reference on the payment.
        oss.updatePaymentOperation(managed(c.op), "FR76" + c.uid, "COLL" + c.uid);
        assertEquals(List.of("FR76" + c.uid + " COLL" + c.uid), sql("select payment_info || ' ' || bank_reference from ar_account_operation where id = :id",
                c.op.getId()));
        Long item = c.op.getDdRequestItem().getId();
        // Type P finds the payment through the DD request item that sepa() attached.
        assertEquals(c.op.getId(), aos().getAccountOperationByDDRequestItemIdAndTransactionType(item, "P").getId());
        // No operation of type R exists for that item, and the lookup throws instead of returning
        // null.
        assertThrows(BusinessException.class, () -> aos().getAccountOperationByDDRequestItemIdAndTransactionType(item, "R"));
        // An open card payment of 30.00 referenced by the invoice number, which
        // getOpenPaymentByCard then finds.
        tx(em -> op(em, new Payment(), c.ca, "PAY_CRD", CREDIT, c.number, new BigDecimal("30.00")));
        assertEquals(1, oss.getOpenPaymentByCard(c.number).size());
        oss.matchOperation(-1L, managed(c.ri)); // existAccountOperationIds is false: nothing matched, nothing thrown
        assertEquals(List.of("INV_STD L 0.00", "PAY_DDT L 0.00", "PAY_CRD O 30.00"), ops(c.ca));
    }

    private static final class Case {
        String uid;
        String number;
        CustomerAccount ca;
        RecordedInvoice ri;
        AccountOperation op;
    }

    /**
     * A customer account (billing account, contract, preferred mandate) with an invoice of 30.00 matched with its direct debit
     * (PAY_DDT), or a credit note of 20.00 with its transfer (REF_DDT).
     */
    private Case sepa(boolean creditNote) {
        Case c = new Case();
        // Base 36 of System.nanoTime, in upper case, keeps codes distinct between calls: a value
        // of 1295 gives ZZ.
        c.uid = Long.toString(System.nanoTime(), 36).toUpperCase();
        c.number = "SR" + c.uid;
        tx(em -> {
            c.ca = customer(em, c.uid);
            c.ri = invoice(em, c.ca, c.number, creditNote, creditNote ? "20.00" : "30.00");
            DDRequestItem item = new DDRequestItem();
            // The item's reference is the invoice number, which clean() uses to find and delete
            // it.
            item.setReference(c.number);
            em.persist(item);
            // The category is the opposite of the invoice's (a CREDIT payment against a DEBIT
            // invoice, a DEBIT refund against a CREDIT credit note) with the same positive amount,
            // so match() can letter them down to zero.
            c.op = op(em, creditNote ? new Refund() : new Payment(), c.ca, creditNote ? "REF_DDT" : "PAY_DDT", creditNote ? DEBIT : CREDIT, c.number,
                    c.ri.getAmount());
            c.op.setDdRequestItem(item);
            // After this the pair shows as L 0.00 in ops().
            match(c.ca, c.ri, c.op);
        });
        return c;
    }

    /**
     * Builds the account, a preferred SEPA mandate, a billing account, a user account and a
     * subscription. The PAYER, FR76, RUM and CTR values reappear in the messages the tests check.
     */
    private CustomerAccount customer(EntityManager em, String uid) {
        CustomerAccount ca = new CustomerAccount();
        ca.setCode("CA" + uid);
        em.persist(ca);
        // Recorded right after persist, so clean() also visits the account if a later step of the
        // test fails.
        accounts.add(ca.getId());
        DDPaymentMethod mandate = new DDPaymentMethod();
        mandate.setCustomerAccount(ca);
        mandate.setPreferred(true);
        mandate.setMandateIdentification("RUM" + uid);
        mandate.setBankCoordinates(new BankCoordinates());
        mandate.getBankCoordinates().setIban("FR76" + uid);
        em.persist(mandate);
        // Both sides of each link are set in memory, so code navigating from the still-managed
        // account finds the children.
        ca.getPaymentMethods().add(mandate);
        BillingAccount ba = new BillingAccount();
        ba.setExternalRef1("PAYER" + uid);
        ba.setCustomerAccount(ca);
        em.persist(ba);
        ca.getBillingAccounts().add(ba);
        UserAccount ua = new UserAccount();
        ua.setBillingAccount(ba);
        em.persist(ua);
        ba.getUsersAccounts().add(ua);
        Subscription contract = new Subscription();
        contract.setUserAccount(ua);
        contract.setCfValue("T2U_contract", "CTR" + uid);
        em.persist(contract);
        ua.getSubscriptions().add(contract);
        return ca;
    }

    /**
     * Persists an invoice of type COM, or AVOIR for a credit note, using the lowest-id type with
     * that code, together with its recorded invoice linked both ways.
     */
    private static RecordedInvoice invoice(EntityManager em, CustomerAccount ca, String number, boolean creditNote, String amount) {
        BigDecimal value = new BigDecimal(amount);
        Invoice invoice = new Invoice();
        invoice.setInvoiceNumber(number);
        invoice.setInvoiceType(em.createQuery("select t from InvoiceType t where t.code = :code order by t.id", InvoiceType.class)
                .setParameter("code", creditNote ? "AVOIR" : "COM").setMaxResults(1).getSingleResult());
        // A credit note carries a negative amount with tax, while its recorded invoice keeps the
        // positive value on the CREDIT side.
        invoice.setAmountWithTax(creditNote ? value.negate() : value);
        invoice.setAmountTax(new BigDecimal(creditNote ? "-2.00" : "2.00"));
        invoice.setInvoiceDate(new GregorianCalendar(2024, 2, 1).getTime());
        invoice.setPaymentStatus(InvoicePaymentStatusEnum.UNPAID);
        invoice.setBillingAccount(ca.getBillingAccounts().get(0));
        em.persist(invoice);
        RecordedInvoice ri = op(em, new RecordedInvoice(), ca, creditNote ? "INV_CRN" : "INV_STD", creditNote ? CREDIT : DEBIT, number, value);
        ri.setInvoice(invoice);
        invoice.setRecordedInvoice(ri);
        return ri;
    }

    /**
     * Persists an operation that is fully unmatched: status O, a matching amount of zero and the
     * whole amount unmatched. ops() shows it as O with that amount until it is matched.
     */
    private static <T extends AccountOperation> T op(EntityManager em, T op, CustomerAccount ca, String code, OperationCategoryEnum category,
            String reference, BigDecimal amount) {
        op.setCode(code);
        op.setTransactionCategory(category);
        op.setReference(reference);
        op.setAmount(amount);
        op.setUnMatchingAmount(amount);
        op.setMatchingAmount(BigDecimal.ZERO);
        op.setMatchingStatus(MatchingStatusEnum.O);
        op.setCustomerAccount(ca);
        em.persist(op);
        return op;
    }

    private static void match(CustomerAccount ca, AccountOperation... ops) {
        assertTrue(Platform.bean(MatchingCodeService.class).matchOperations(ca.getId(), ca.getCode(),
                Arrays.stream(ops).map(AccountOperation::getId).collect(Collectors.toList()), null).isOk());
    }

    private static void workflow(EntityManager em, String invoiceNumber, String status) {
        // Inserts nothing when no workflow status has that code, and uses the lowest id when
        // several do. The instance code is the invoice number, so clean() can delete the row.
        em.createNativeQuery("insert into wf_instance (entity_instance_code, current_wf_status_id) select :number, id from wf_status where code = :status"
                + " order by id limit 1").setParameter("number", invoiceNumber).setParameter("status", status).executeUpdate();
    }

    @AfterEach
    void clean() {
        // Detaches the test's entities first, so none of them is flushed back during the deletes.
        Platform.entityManager().clear();
        String ops = "(select id from ar_account_operation where customer_account_id = :ca)";
        String bas = "(select id from billing_billing_account where customer_account_id = :ca)";
        // Invoice numbers reached through the account's billing accounts; the item and workflow
        // deletes use them, so those deletes must run before the invoices go.
        String numbers = "(select invoice_number from billing_invoice where billing_account_id in " + bas + ")";
        tx(em -> accounts.forEach(ca -> {
            // Order matters: the links to recorded invoices, rejected payments and invoices are
            // cleared first, matching amounts are deleted along with the matching codes they
            // return, and each row goes before the rows it refers to.
            for (String sql : List.of("update billing_invoice set recorded_invoice_id = null where billing_account_id in " + bas,
                    "update ar_account_operation set rejected_payment_id = null, invoice_id = null where customer_account_id = :ca",
                    "with a as (delete from ar_matching_amount where account_operation_id in " + ops
                            + " returning matching_code_id) delete from ar_matching_code where id in (select matching_code_id from a)",
                    "delete from ar_account_operation where customer_account_id = :ca",
                    "delete from ar_ddrequest_item where reference in " + numbers,
                    "delete from wf_instance where entity_instance_code in " + numbers,
                    "delete from billing_invoice where billing_account_id in " + bas,
                    "delete from billing_subscription where user_account_id in (select id from billing_user_account where billing_account_id in " + bas + ")",
                    "delete from billing_user_account where billing_account_id in " + bas,
                    "delete from billing_billing_account where customer_account_id = :ca",
                    "delete from ar_payment_token where customer_account_id = :ca",
                    "delete from ar_customer_account where id = :ca")) {
                em.createNativeQuery(sql).setParameter("ca", ca).executeUpdate();
            }
        }));
    }

    private static CustomPaymentService cps() {
        return Platform.bean(CustomPaymentService.class);
    }

    private static CustomAccountOperationService aos() {
        return Platform.bean(CustomAccountOperationService.class);
    }

    /** A transaction of the thread's EntityManager, which stays open: its entities stay managed into the next call. */
    private static void tx(Consumer<EntityManager> work) {
        EntityManager em = Platform.entityManager();
        em.getTransaction().begin();
        try {
            work.accept(em);
            em.getTransaction().commit();
        } finally {
            // Rolls back only when work or commit threw; the exception still propagates.
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
        }
    }

    /** As a script holds it: managed by the EntityManager the call runs on. */
    private static AccountOperation managed(AccountOperation op) {
        return Platform.entityManager().find(AccountOperation.class, op.getId());
    }

    private static List<?> sql(String select, Long id) {
        EntityManager em = Platform.entityManager();
        // After clearing, entities loaded later, as in managed(), reflect what the services wrote
        // rather than objects cached earlier in the test.
        em.clear();
        return em.createNativeQuery(select).setParameter("id", id).getResultList();
    }

    private static List<String> ops(CustomerAccount ca) {
        // One string per operation in id order, such as INV_STD O 30.00 for code, matching status
        // and unmatched amount.
        return sql("select code || ' ' || matching_status || ' ' || un_matching_amount from ar_account_operation where customer_account_id = :id"
                + " order by id", ca.getId()).stream().map(String::valueOf).collect(Collectors.toList());
    }

    private static Invoice assertUnpaid(String number, String rejectCode) {
        EntityManager em = Platform.entityManager();
        em.clear();
        Invoice invoice = em.createQuery("select i from Invoice i where i.invoiceNumber = :number", Invoice.class).setParameter("number", number)
                .getSingleResult();
        assertEquals(InvoicePaymentStatusEnum.UNPAID, invoice.getPaymentStatus());
        assertEquals(rejectCode, invoice.getCfValueAsNullIfBlankOrEmpty("SPS_REJECT_CODE"));
        assertTrue(invoice.getCfValueAsNullIfBlankOrEmpty("UNPAID_DATE") instanceof Date, invoice.getCfValues());
        return invoice;
    }

    private static void assertRejectedLines(Case c, String... expected) throws Exception {
        // The file CRE<uid>.rejected in folder P<uid> under root, matching the names the
        // treatments are given.
        List<String> lines = Files.readAllLines(root.resolve("P" + c.uid + "/billing_payment/from/sis/payment_sepa/rejected/CRE" + c.uid + ".rejected"));
        assertEquals(expected.length, lines.size(), lines.toString());
        for (int i = 0; i < expected.length; i++) {
            // String.matches needs the whole line to fit: the expected text, a comma, then a time
            // stamp to the second with no fraction.
            assertTrue(lines.get(i).matches(expected[i] + ",\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d"), lines.get(i));
        }
    }

    private static String fields(JsonObject json, String... names) {
        // Values are joined with single spaces; a missing field makes get return null, and the
        // call fails.
        return Arrays.stream(names).map(name -> json.get(name).getAsString()).collect(Collectors.joining(" "));
    }

    /** Listens on the broker's destination while call runs: the message about that bill, its JMSType added. */
    private static JsonObject message(String destination, String billId, Runnable call) throws Exception {
        try (JMSContext jms = Platform.connectionFactory().createContext()) {
            // The consumer exists before the call runs, so a topic message published during the
            // call is received.
            JMSConsumer consumer = jms.createConsumer(destination.endsWith("Queue") ? jms.createQueue(destination) : jms.createTopic(destination));
            call.run();
            // Skips messages about other bills and stops after five seconds with none.
            for (Message message = consumer.receive(5000); message != null; message = consumer.receive(5000)) {
                String body = message.getBody(String.class);
                // The quotes keep SR1 from matching inside SR12.
                if (body.contains("\"" + billId + "\"")) {
                    JsonObject json = JsonParser.parseString(body).getAsJsonObject();
                    // The JMSType header is copied into the JSON so that fields() reads it like a
                    // body field.
                    json.addProperty("JMSType", message.getJMSType());
                    return json;
                }
            }
            return fail("no message about " + billId + " on " + destination);
        }
    }
}
