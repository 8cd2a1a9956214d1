/*
 * Test helper that writes and reads rows by native SQL through the platform's entity manager,
 * committing each call on its own so that the services under test see the rows and later reads see
 * their changes. Instance methods insert runs, accounts and invoices marked with a per-instance
 * tag and remember run ids. clean() deletes them with dependants first. Static helpers narrow a
 * result to its first row or to a numeric id.
 */
package fr.milevex.nsbf.opencell.service.billing;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.cyberix.boot.Platform;

/** Rows of the invoice tests, by SQL with ?1, ?2...; invoice numbers and account codes start with the tag. */
public final class InvoiceRows {

    /**
     * Nanosecond time makes the tag differ between instances, so invoice numbers and cleanups of
     * different tests do not collide.
     */
    public final String tag = "T9" + System.nanoTime();
    /**
     * Runs have no tagged column, so their ids are kept for clean().
     */
    private final List<Long> runs = new ArrayList<>();
    /**
     * Suffix counter for invoice numbers: the first invoice is tag-1, the second tag-2.
     */
    private int invoices;

    public InvoiceRows() {
        // Booting in the constructor ensures the platform is up before any instance inserts rows.
        Platform.boot();
    }

    /** In its own transaction: the rows' first column for a select or a returning clause, else the update count. */
    @SuppressWarnings("unchecked")
    public static <T> T sql(String sql, Object... args) {
        EntityManager em = Platform.entityManager();
        em.getTransaction().begin();
        try {
            // Positional parameters are 1-based, so args[0] binds ?1.
            Query query = em.createNativeQuery(sql);
            for (int i = 0; i < args.length; i++) {
                query.setParameter(i + 1, args[i]);
            }
            // A select, or an insert with a returning clause, yields the row list; anything else
            // runs executeUpdate and yields the int count.
            Object result = sql.startsWith("select") || sql.contains("returning") ? query.getResultList() : query.executeUpdate();
            em.getTransaction().commit();
            // Unchecked cast: a T that does not fit only fails as a ClassCastException where the
            // caller uses the value.
            return (T) result;
        } finally {
            // The transaction is still active only if the query or commit threw, and it is rolled
            // back so the next call can begin a new one.
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
            // Detaches everything loaded here, so no stale entity carries over into later calls.
            em.clear();
        }
    }

    public static Object one(String sql, Object... args) {
        List<?> rows = sql(sql, args);
        // An empty result gives null; for example, status() of a deleted invoice returns null.
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static long id(String sql, Object... args) {
        // Casting to Number accepts whatever numeric type the driver returns for the id; an empty
        // result throws NullPointerException.
        return ((Number) one(sql, args)).longValue();
    }

    public static String status(long invoiceId) {
        return (String) one("select status from billing_invoice where id = ?1", invoiceId);
    }

    public long run(String status, String filters) {
        long id = id("insert into billing_billing_run (status, filters, invoice_date) values (?1, " + (filters == null ? "null" : "'" + filters + "'")
                + ", now()) returning id", status);
        // Recorded right away so that clean() deletes the run even if the test fails later.
        runs.add(id);
        return id;
    }

    public long account(String externalRef2, String cfValues) {
        // The code is the tag and external_ref_1 is P plus the tag; externalRef2 is written into
        // the SQL as a quoted literal, or as SQL null.
        return id("insert into billing_billing_account (code, external_ref_1, external_ref_2, cf_values) values (?1, ?2, "
                + (externalRef2 == null ? "null" : "'" + externalRef2 + "'") + ", ?3) returning id", tag, "P" + tag, cfValues);
    }

    /** An invoice of type COM or AVOIR; runId and accountId 0 for none. */
    public long invoice(long runId, long accountId, String type, String status, String amount) {
        // nullif turns a 0 run or account into null, the type id is looked up by code, the amount
        // string is cast to numeric, and ++invoices numbers invoices from 1.
        return id("insert into billing_invoice (billing_run_id, billing_account_id, invoice_type_id, invoice_number, status, amount_with_tax, invoice_date)"
                + " values (nullif(?1, 0), nullif(?2, 0), (select id from billing_invoice_type where code = ?3), ?4, ?5, cast(?6 as numeric), now()) returning id",
                runId, accountId, type, tag + "-" + ++invoices, status, amount);
    }

    /** Deletes the tagged rows (lines and rated transactions have the tag as label and description) and those on them. */
    public void clean() {
        // Tagged invoices are matched by number prefix; the subquery is reused by the deletes
        // below.
        String ids = "(select id from billing_invoice where invoice_number like '" + tag + "%')";
        // Order matters: links between invoices, account operations, transactions, aggregates and
        // lines go before the invoices, which in turn go before the runs and the account they
        // refer to.
        sql("update billing_invoice set recorded_invoice_id = null where id in " + ids);
        sql("delete from ar_account_operation where invoice_id in " + ids);
        sql("delete from billing_rated_transaction where description = ?1", tag);
        sql("delete from billing_invoice_agregate where invoice_id in " + ids);
        sql("delete from billing_invoice_line where label = ?1", tag);
        sql("delete from billing_invoice where invoice_number like '" + tag + "%'");
        runs.forEach(run -> sql("delete from billing_billing_run where id = ?1", run));
        sql("delete from billing_billing_account where code = ?1", tag);
    }
}
