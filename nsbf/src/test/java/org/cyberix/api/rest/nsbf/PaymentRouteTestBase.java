package org.cyberix.api.rest.nsbf;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import org.cyberix.boot.Platform;
import org.hibernate.engine.spi.SessionImplementor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * The payment route tests' start: the list routes' server and posts, and rows put in and read with JDBC.
 * Every customer account made here has a code starting with the run's prefix; they and all rows hanging
 * from them are deleted at the end.
 */
abstract class PaymentRouteTestBase extends ListRoutes {

    private static final String PREFIX = "TPAY" + System.currentTimeMillis() + "_";
    private static int accounts;
    private static Connection db;

    @BeforeAll
    static void connect() throws SQLException {
        db = Platform.entityManager().unwrap(SessionImplementor.class).getJdbcConnectionAccess().obtainConnection();
        db.setAutoCommit(true);
    }

    @AfterAll
    static void cleanUp() throws SQLException {
        String ops = "select ao.id from ar_account_operation ao join ar_customer_account ca on ca.id = ao.customer_account_id where ca.code like ?";
        String bas = "select ba.id from billing_billing_account ba join ar_customer_account ca on ca.id = ba.customer_account_id where ca.code like ?";
        for (String sql : new String[] {
                "with gone as (delete from ar_matching_amount where account_operation_id in (" + ops + ") returning matching_code_id)"
                        + " delete from ar_matching_code where id in (select matching_code_id from gone)",
                "update billing_invoice set recorded_invoice_id = null where billing_account_id in (" + bas + ")",
                "delete from ar_account_operation where id in (" + ops + ")",
                "delete from billing_invoice where billing_account_id in (" + bas + ")",
                "delete from billing_billing_account where id in (" + bas + ")",
                "delete from ar_customer_account where code like ?" }) {
            update(sql, PREFIX + "%");
        }
        db.close();
    }

    /** A new customer account and its billing account, both with that code (the billing account's payer reference too). */
    static String account() throws SQLException {
        String code = PREFIX + ++accounts + "_";
        update("insert into ar_customer_account (code) values (?)", code);
        update("insert into billing_billing_account (code, external_ref_1, customer_account_id) select ?, ?, id from ar_customer_account where code = ?",
                code, code, code);
        return code;
    }

    /**
     * An invoice numbered account + suffix of that account and its recorded invoice, both of that amount (tax 0), the
     * invoice UNPAID, of type COM, at dunning level R1, invoiced days ago; the recorded invoice an open DEBIT INV_STD.
     */
    static String invoice(String account, String suffix, String amount, int days) throws SQLException {
        String number = account + suffix;
        update("insert into billing_invoice (invoice_number, invoice_type_id, billing_account_id, payment_status, amount_with_tax, amount_tax,"
                + " invoice_date, cf_values) select ?, (select id from billing_invoice_type where code = 'COM'), id, 'UNPAID', cast(? as numeric), 0,"
                + " now() - cast(? as integer) * interval '1 day', '{\"DUNNING_LEVEL\":[{\"string\":\"R1\"}]}' from billing_billing_account where code = ?",
                number, amount, days, account);
        update("insert into ar_account_operation (transaction_type, code, reference, amount, un_matching_amount, matching_amount, tax_amount,"
                + " matching_status, transaction_category, customer_account_id, invoice_id, invoice_date) select 'I', 'INV_STD', i.invoice_number,"
                + " i.amount_with_tax, i.amount_with_tax, 0, 0, 'O', 'DEBIT', ba.customer_account_id, i.id, i.invoice_date"
                + " from billing_invoice i join billing_billing_account ba on ba.id = i.billing_account_id where i.invoice_number = ?", number);
        update("update billing_invoice i set recorded_invoice_id = ao.id from ar_account_operation ao where ao.invoice_id = i.id and i.invoice_number = ?",
                number);
        return number;
    }

    static int update(String sql, Object... values) throws SQLException {
        try (PreparedStatement statement = prepare(sql, values)) {
            return statement.executeUpdate();
        }
    }

    /** The rows found, columns joined by ',' and rows by ';'. */
    static String query(String sql, Object... values) throws SQLException {
        StringJoiner rows = new StringJoiner(";");
        try (PreparedStatement statement = prepare(sql, values); ResultSet result = statement.executeQuery()) {
            while (result.next()) {
                StringJoiner row = new StringJoiner(",");
                for (int i = 1; i <= result.getMetaData().getColumnCount(); i++) {
                    row.add(String.valueOf(result.getString(i)));
                }
                rows.add(row.toString());
            }
        }
        return rows.toString();
    }

    /** type, code, category, amount, matched, open and status of the account's operations, by id. */
    static String operations(String account) throws SQLException {
        return query("select ao.transaction_type, ao.code, ao.transaction_category, ao.amount, ao.matching_amount, ao.un_matching_amount,"
                + " ao.matching_status from ar_account_operation ao join ar_customer_account ca on ca.id = ao.customer_account_id"
                + " where ca.code = ? order by ao.id", account);
    }

    /** An answer with the audit lines (AUDIT_SIS|...) logged while it was made; the log goes to System.err. */
    record Audited(HttpResponse<String> answer, String audit) {
    }

    static Audited postAudited(String route, String json) throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            return new Audited(post(route, json), log.toString().lines().filter(line -> line.contains("AUDIT_SIS|")).collect(Collectors.joining("\n")));
        } finally {
            System.setErr(err);
            err.print(log);
        }
    }

    private static PreparedStatement prepare(String sql, Object... values) throws SQLException {
        PreparedStatement statement = db.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            statement.setObject(i + 1, values[i]);
        }
        return statement;
    }
}
