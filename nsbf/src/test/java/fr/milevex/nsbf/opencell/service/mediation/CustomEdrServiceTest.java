/*
 * Checks the EDR versioning service against the database. Each test inserts EDRs whose parameter_6
 * is a per-instance random prefix plus a trip letter, and whose parameter_7 is a version. It then
 * runs service steps in the order the class comment gives and compares a sorted
 * trip:version:status listing after each step. The prefix keeps these rows apart from any other
 * data. After each test, the clean-up deletes every row the prefix reaches. Rows are created
 * through platform beans and read back with native queries.
 */
package fr.milevex.nsbf.opencell.service.mediation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.cyberix.boot.Platform;
import org.cyberix.model.billing.RatedTransaction;
import org.cyberix.model.billing.RatedTransactionStatusEnum;
import org.cyberix.model.billing.WalletOperation;
import org.cyberix.model.rating.EDR;
import org.cyberix.model.rating.EDRStatusEnum;
import org.cyberix.service.billing.impl.EdrService;
import org.cyberix.service.billing.impl.RatedTransactionService;
import org.cyberix.service.billing.impl.WalletOperationService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** EDR versioning as the job script runs it: the clean-up deletes, then the lots, then the reindex. */
class CustomEdrServiceTest {

    /**
     * JUnit 5 makes a new instance for each test method by default, so each test gets its own
     * prefix and its own rows to match with like.
     */
    private final String trip = "EDRV-" + UUID.randomUUID() + "-";

    @BeforeAll
    static void boot() {
        Platform.boot();
    }

    @AfterEach
    void clean() {
        // Rows that reference edr_id are deleted before the EDRs they point at, so no wallet
        // operation or rated transaction is left pointing at a removed EDR.
        sql("delete from billing_wallet_operation where edr_id in (select id from rating_edr where parameter_6 like ?1)", trip + "%");
        sql("delete from billing_rated_transaction where edr_id in (select id from rating_edr where parameter_6 like ?1)", trip + "%");
        sql("delete from rating_edr where parameter_6 like ?1", trip + "%");
    }

    @Test
    void cleanUpDeletesKeepOneOpenEdrPerTrip() {
        // Trip A has a -1 version alongside 1 and 2. B has two copies of version 3. C is RATED. D
        // compares 9 with 10. E has one version that is not a number.
        edr("A", "1", EDRStatusEnum.OPEN);
        edr("A", "2", EDRStatusEnum.OPEN);
        edr("A", "-1", EDRStatusEnum.OPEN);
        edr("B", "1", EDRStatusEnum.OPEN);
        Long firstOfB3 = edr("B", "3", EDRStatusEnum.OPEN);
        edr("B", "3", EDRStatusEnum.OPEN);
        edr("C", "1", EDRStatusEnum.RATED);
        edr("C", "2", EDRStatusEnum.RATED);
        edr("D", "9", EDRStatusEnum.OPEN);
        edr("D", "10", EDRStatusEnum.OPEN);
        edr("E", "x2", EDRStatusEnum.OPEN);

        CustomEdrService service = Platform.bean(CustomEdrService.class);
        service.executeDeleteOpenEdrsWithMultipleVersionExceptFinal();
        // After the first step, only trip A has lost rows: its open versions 1 and 2 went and -1
        // stayed. The listing is text-sorted, so D:10 is shown before D:9.
        assertEquals("A:-1:OPEN B:1:OPEN B:3:OPEN B:3:OPEN C:1:RATED C:2:RATED D:10:OPEN D:9:OPEN E:x2:OPEN", rows());
        service.executeDeleteOpenEdrsWithMultipleVersionExceptMax();
        // B:1 and D:9 went, so the maximum is taken numerically. As text, 9 would be greater than
        // 10. The two B:3 rows both survive this step as equal maxima.
        assertEquals("A:-1:OPEN B:3:OPEN B:3:OPEN C:1:RATED C:2:RATED D:10:OPEN E:x2:OPEN", rows());
        service.executeDeleteOpenEdrsDuplicates();
        // Only one of the two B:3 rows is left, and the next assertion shows it is the one created
        // first.
        assertEquals("A:-1:OPEN B:3:OPEN C:1:RATED C:2:RATED D:10:OPEN E:x2:OPEN", rows());
        assertEquals(1, count("select count(*) from rating_edr where id = ?1", firstOfB3));
    }

    @Test
    void lotReplacesCancelsOrDropsEdrsByVersion() {
        Long replaced = edr("R", "1", EDRStatusEnum.RATED);
        elements(replaced, RatedTransactionStatusEnum.OPEN);
        edr("R", "2", EDRStatusEnum.OPEN);
        Long billed = edr("B", "1", EDRStatusEnum.RATED);
        elements(billed, RatedTransactionStatusEnum.BILLED);
        edr("B", "2", EDRStatusEnum.OPEN);
        Long cancelled = edr("X", "1", EDRStatusEnum.RATED);
        elements(cancelled, RatedTransactionStatusEnum.OPEN);
        edr("X", "-1", EDRStatusEnum.OPEN);
        edr("O", "3", EDRStatusEnum.RATED);
        edr("O", "2", EDRStatusEnum.OPEN);
        edr("N", "-1", EDRStatusEnum.OPEN);
        edr("Z", "1", EDRStatusEnum.RATED);
        edr("Z", "v2", EDRStatusEnum.OPEN);

        CustomEdrService service = Platform.bean(CustomEdrService.class);
        // selectQueryLotId is given as a String and nbElementsByLot as an Integer, yet the getters
        // return Longs. The third getter yields 50000 although the context has no key for it.
        Map<String, Object> context = Map.of("selectQueryLotId", "2", "nbElementsByLot", 500);
        assertEquals(2L, service.getSelectQueryLotIdFromMethodContext(context));
        assertEquals(500L, service.getnbElementsByLotFromMethodContext(context));
        assertEquals(50000L, service.getnbMaxCycleOfElementsByLotFromMethodContext(context));

        // The first page of up to 500 rows may hold other data, so it is narrowed to this test's
        // prefix before it is processed.
        List<Map<String, Object>> page = service.getPagingEdrWLVersioningScript(CustomEdrService.RATED_EDRS_WITH_OPEN_QUERY2, 0,
                service.getnbElementsByLotFromMethodContext(context).intValue());
        List<Map<String, Object>> lot = page.stream()
                .filter(row -> String.valueOf(row.get(CustomEdrService.RATED_PARAMETER_6_FIELD)).startsWith(trip))
                .collect(Collectors.toList());
        assertEquals(6, lot.size());
        service.computeLotWLVersioningScriptWithTransactionCommit(lot);
        service.executeReindexTableRatedEdrAndAnalyse();

        // R: the newer open version replaces the rated one and its operations; B: billed, so the open one goes;
        // X: the cancellation removes the rated one and is itself marked RATED; O: older, dropped; N: alone, marked RATED;
        // Z: a version that is no number is skipped, and the rest of the lot still goes through.
        assertEquals("B:1:RATED N:-1:RATED O:3:RATED R:2:OPEN X:-1:RATED Z:1:RATED Z:v2:OPEN", rows());
        // The replaced rated EDR (R:1) and the cancelled one (X:1) have lost their wallet
        // operations and rated transactions along with the EDRs themselves.
        assertEquals(0, count("select count(*) from billing_wallet_operation where edr_id in (?1, ?2)", replaced, cancelled));
        assertEquals(0, count("select count(*) from billing_rated_transaction where edr_id in (?1, ?2)", replaced, cancelled));
        // B:1's transaction was BILLED, so it is kept, and it is the newer open B:2 that was
        // removed instead.
        assertEquals(1, count("select count(*) from billing_rated_transaction where edr_id = ?1", billed));
    }

    /**
     * The parameter trip shadows the field. this.trip is the random prefix, and the returned id is
     * the one create assigned.
     */
    private Long edr(String trip, String version, EDRStatusEnum status) {
        EDR edr = new EDR();
        edr.setParameter6(this.trip + trip);
        edr.setParameter7(version);
        edr.setStatus(status);
        edr.setEventDate(new java.util.Date());
        Platform.bean(EdrService.class).create(edr);
        return edr.getId();
    }

    /**
     * Attaches one wallet operation and one rated transaction of the given status to an existing
     * EDR, loaded again by id.
     */
    private void elements(Long edrId, RatedTransactionStatusEnum status) {
        EDR edr = Platform.bean(EdrService.class).findById(edrId);
        WalletOperation operation = new WalletOperation();
        operation.setEdr(edr);
        Platform.bean(WalletOperationService.class).create(operation);
        RatedTransaction transaction = new RatedTransaction();
        transaction.setEdr(edr);
        transaction.setStatus(status);
        Platform.bean(RatedTransactionService.class).create(transaction);
    }

    /** trip:version:status of this test's EDRs, sorted. */
    @SuppressWarnings("unchecked")
    private String rows() {
        // Ordering by id after the two text columns puts duplicate trip and version rows in
        // creation order.
        List<Object[]> rows = Platform.entityManager().createNativeQuery("select parameter_6, parameter_7, status from rating_edr"
                + " where parameter_6 like ?1 order by parameter_6, parameter_7, id").setParameter(1, trip + "%").getResultList();
        // The prefix is cut off so the expected strings hold only the trip letter.
        return rows.stream().map(r -> ((String) r[0]).substring(trip.length()) + ":" + r[1] + ":" + r[2]).collect(Collectors.joining(" "));
    }

    private long count(String select, Object... params) {
        Query query = Platform.entityManager().createNativeQuery(select);
        for (int i = 0; i < params.length; i++) {
            // Native positional parameters start at 1, so params[0] binds ?1.
            query.setParameter(i + 1, params[i]);
        }
        // The count is cast to Number because its Java type depends on the database driver.
        return ((Number) query.getSingleResult()).longValue();
    }

    private static void sql(String statement, Object param) {
        EntityManager em = Platform.entityManager();
        // Each delete runs and commits in its own transaction on the platform entity manager.
        em.getTransaction().begin();
        em.createNativeQuery(statement).setParameter(1, param).executeUpdate();
        em.getTransaction().commit();
    }
}
