/*
 * Builds the database rows the message tests need and removes them again, and offers static
 * helpers those tests share. The constructor boots the platform and, in one transaction, persists
 * a currency, customer account, preferred direct-debit method, billing account, user account and
 * subscription, all tied to a unique key. invoice() adds invoices later. Every entity persisted
 * through add() is put at the head of a list, so close() removes them newest first. Before that,
 * close() clears invoice links and workflow rows that the list does not hold. The static helpers
 * run work in a transaction, capture standard error, subscribe to JMS destinations and collect
 * message bodies.
 */
package fr.milevex.nsbf.opencell.service.message;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import javax.jms.JMSConsumer;
import javax.jms.JMSContext;
import javax.jms.Message;
import javax.persistence.EntityManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.cyberix.boot.Platform;
import org.cyberix.model.BaseEntity;
import org.cyberix.model.billing.*;
import org.cyberix.model.payments.CustomerAccount;
import org.cyberix.model.payments.DDPaymentMethod;
import org.cyberix.model.shared.*;

/**
 * Rows of the dunning and message tests, codes starting with key: a customer (EUR, preferred
 * direct debit), its billing account, user account and subscription, then invoices in a workflow
 * status. close() deletes them.
 */
public final class DunningMessageFixture implements AutoCloseable {

    /**
     * System.nanoTime in base 36 gives a short key that differs between fixtures. Every code,
     * invoice number, IBAN and reference is built from it, so like key% finds them all.
     */
    public final String key = "I8" + Long.toString(System.nanoTime(), 36).toUpperCase();
    public final BillingAccount account = new BillingAccount();
    /**
     * Newest first: removing in this order deletes rows that reference others before the rows they
     * reference.
     */
    private final List<BaseEntity> rows = new ArrayList<>();

    public DunningMessageFixture() {
        Platform.boot();
        script(em -> {
            CustomerAccount customer = new CustomerAccount();
            customer.setCode(key);
            // The currency code is set after persist. The entity is managed, so the change is
            // still written at commit.
            customer.setTradingCurrency(add(em, new TradingCurrency()));
            customer.getTradingCurrency().setCurrencyCode("EUR");
            customer.setContactInformation(new ContactInformation());
            customer.getContactInformation().setEmail(key + "@example.org");
            DDPaymentMethod dd = new DDPaymentMethod();
            dd.setCustomerAccount(add(em, customer));
            dd.setPreferred(true);
            dd.setBankCoordinates(new BankCoordinates());
            dd.getBankCoordinates().setIban("FR76" + key);
            dd.setMandateIdentification("RUM" + key);
            add(em, dd);
            account.setExternalRef1("PAYER" + key);
            account.setExternalRef2("HOLDER" + key);
            account.setCustomerAccount(customer);
            account.setName(new Name());
            account.getName().setLastName("Lovelace");
            UserAccount user = new UserAccount();
            // add(account) runs before the user is persisted, so the list order is subscription,
            // user, account, payment method, customer, currency.
            user.setBillingAccount(add(em, account));
            account.getUsersAccounts().add(add(em, user));
            Subscription subscription = new Subscription();
            subscription.setUserAccount(user);
            subscription.setCfValue("T2U_contract", "C" + key);
            subscription.setCfValue("T2U_payer", "MA" + key);
            // The returned boolean only satisfies the Function type, and the constructor discards
            // it.
            return user.getSubscriptions().add(add(em, subscription));
        });
    }

    /** A validated invoice key+suffix of 30.00 of 1 March 2024 noon (JVM zone), in workflow status wfStatus unless null. */
    public Invoice invoice(String suffix, String type, InvoicePaymentStatusEnum status, String dunningLevel, String wfStatus) {
        return script(em -> {
            Invoice invoice = new Invoice();
            invoice.setInvoiceNumber(key + suffix);
            // getSingleResult throws if no invoice type, or more than one, has the code, and the
            // script then rolls back.
            invoice.setInvoiceType(em.createQuery("select t from InvoiceType t where t.code = :code", InvoiceType.class)
                    .setParameter("code", type).getSingleResult());
            invoice.setBillingAccount(account);
            invoice.setStatus(InvoiceStatusEnum.VALIDATED);
            invoice.setPaymentStatus(status);
            invoice.setInvoiceDate(Date.from(LocalDateTime.of(2024, 3, 1, 12, 0).atZone(ZoneId.systemDefault()).toInstant()));
            invoice.setAmountWithTax(new BigDecimal("30.00"));
            invoice.setCfValue("DUNNING_LEVEL", dunningLevel);
            if (wfStatus != null) {
                // The workflow instance is inserted with native SQL and keyed by invoice number,
                // so it is not in rows and close() deletes it by key. If no wf_status has the
                // code, the insert-select adds nothing.
                em.createNativeQuery("insert into wf_instance (entity_instance_code, current_wf_status_id) select :code, id from wf_status where code = :status")
                        .setParameter("code", invoice.getInvoiceNumber()).setParameter("status", wfStatus).executeUpdate();
            }
            return add(em, invoice);
        });
    }

    public <T extends BaseEntity> T add(EntityManager em, T row) {
        // persist followed by a prepend. The same object is returned so calls can be nested, as in
        // the constructor.
        em.persist(row);
        rows.add(0, row);
        return row;
    }

    /** Runs work as a platform job script runs: in one transaction that the beans it calls join. */
    public static <T> T script(Function<EntityManager, T> work) {
        // Commits only when work returns normally. The entity manager it got is closed in every
        // case.
        EntityManager em = Platform.entityManager();
        em.getTransaction().begin();
        try {
            T result = work.apply(em);
            em.getTransaction().commit();
            return result;
        } finally {
            // A transaction still active here means work or commit threw, so it is rolled back.
            // After a successful commit nothing happens.
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
            em.close();
        }
    }

    /** The log lines (standard error) work writes. */
    public static String log(Runnable work) {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush is on, so each println reaches the buffer at once.
        System.setErr(new PrintStream(out, true));
        try {
            work.run();
        } finally {
            // Standard error is restored even if work throws. The exception then propagates and
            // the captured text is not returned.
            System.setErr(err);
        }
        // The bytes are decoded with the platform default charset.
        return out.toString();
    }

    /** Subscribes to the destination (the queue informationQueue, else a topic). */
    public static JMSConsumer subscribe(JMSContext context, String destination) {
        // "informationQueue" becomes a queue, while "billingTopic", "dunningTopic" and
        // "orderTopic" become topics.
        return context.createConsumer(destination.endsWith("Queue") ? context.createQueue(destination) : context.createTopic(destination));
    }

    /** Up to count bodies received that hold marker (any if null), each with its "jmsType". */
    public static List<JsonObject> receive(JMSConsumer consumer, int count, String marker) throws Exception {
        List<JsonObject> bodies = new ArrayList<>();
        // Waits up to 3 seconds for each message. It stops when a wait times out or once count
        // matching bodies are held. Messages that do not match are still consumed but do not
        // count.
        for (Message message = consumer.receive(3000); message != null; message = bodies.size() < count ? consumer.receive(3000) : null) {
            if (marker == null || message.getBody(String.class).contains(marker)) {
                bodies.add(JsonParser.parseString(message.getBody(String.class)).getAsJsonObject());
                // The JMS type is added to the parsed body, so tests read it like any other field.
                bodies.get(bodies.size() - 1).addProperty("jmsType", message.getJMSType());
            }
        }
        return bodies;
    }

    @Override
    public void close() {
        script(em -> {
            // Invoices of this key are unlinked from recorded invoices first. A test adds recorded
            // invoices after its invoices, so they come earlier in the newest-first list than the
            // invoices pointing at them.
            em.createNativeQuery("update billing_invoice set recorded_invoice_id = null where invoice_number like :key").setParameter("key", key + "%").executeUpdate();
            em.createNativeQuery("delete from wf_instance where entity_instance_code like :key").setParameter("key", key + "%").executeUpdate();
            // Each row is found again in this transaction's entity manager, because remove needs a
            // managed entity and the stored objects came from managers already closed.
            rows.forEach(row -> em.remove(em.find(row.getClass(), row.getId())));
            return null;
        });
    }
}
