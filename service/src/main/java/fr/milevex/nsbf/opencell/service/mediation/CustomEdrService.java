package fr.milevex.nsbf.opencell.service.mediation;

import fr.milevex.nsbf.opencell.service.billing.CustomBillingRunService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.persistence.Query;
import javax.transaction.Transactional;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.jpa.JpaAmpNewTx;
import org.cyberix.model.billing.RatedTransactionStatusEnum;
import org.cyberix.model.rating.EDR;
import org.cyberix.model.rating.EDRStatusEnum;
import org.cyberix.service.base.PersistenceService;
import org.cyberix.service.billing.impl.EdrService;
import org.cyberix.service.billing.impl.RatedTransactionService;
import org.cyberix.service.billing.impl.WalletOperationService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * Reconciles EDRs waiting in rating_edr_open with rated EDRs that share the same parameter_6.
 * parameter_7 is the version, and -1 marks a cancellation.
 */
@Stateless
public class CustomEdrService extends PersistenceService<EDR> {

    @Inject
    private EdrService edrService;

    @Inject
    private RatedTransactionService ratedTransactionService;

    @Inject
    private WalletOperationService walletOperationService;

    @Inject
    private CustomBillingRunService customBillingRunService;

    private static final Logger LOGGER = LoggerFactory.getLogger(CustomEdrService.class);

    /**
     * Obtention des EDRs RATED associés aux EDR_OPEN de même parameter_6
     *
     * On joint la liste des EDR RATED avec la liste des EDR OPEN pour une correspondance entre deux versions d EDR :
     *
     *   -> EDR_OPEN version X    EDR_RATED version Y = -> si X > Y : l EDR RATED et ses éléments liés sont supprimés
     *
     *   -> EDR_OPEN version -1  EDR_RATED version Y
     *      ==> Donc on supprime tous les ratedTransactions et tous les WalletOperations de l EDR RATED concerné par l EDR OPEN
     *
     *   -> les EDR_OPEN version -1 sans correspondance dans rating_edr_other sont également remontées
     *
     */

    public static final String RATED_EDRS_WITH_OPEN_QUERY = "select edr.id as \"rated_id\", edr.parameter_7 as \"rated_parameter7\", edr.parameter_6 as \"rated_parameter6\", " +
            "reo.parameter_7 as \"open_parameter7\",reo.id as \"open_id\" " +
            " from rating_edr edr " +
            "join rating_edr_open reo on edr.parameter_6=reo.parameter_6 " +
            "where edr.status = 'RATED' or (reo.parameter_7='-1' and not exists (select edr2.parameter_6 from rating_edr_other edr2 where edr2.parameter_6=reo.parameter_6)) " +
            "order by edr.parameter_6 asc, reo.parameter_7 asc, reo.id asc";

    /**
     * Same result columns as the first query, but the NOT EXISTS only counts rating_edr_other rows
     * whose event_date is within one month either side of the open EDR's event_date. An older
     * match outside that window no longer prevents a row from being returned.
     */
    public static final String RATED_EDRS_WITH_OPEN_QUERY2 = "SELECT \n" +
            "    edr.id AS \"rated_id\", \n" +
            "    edr.parameter_7 AS \"rated_parameter7\", \n" +
            "    edr.parameter_6 AS \"rated_parameter6\", \n" +
            "    reo.parameter_7 AS \"open_parameter7\", \n" +
            "    reo.id AS \"open_id\" \n" +
            "FROM rating_edr edr \n" +
            "JOIN rating_edr_open reo ON edr.parameter_6 = reo.parameter_6 \n" +
            "WHERE \n" +
            "    edr.status = 'RATED' OR \n" +
            "    (reo.parameter_7 = '-1' AND NOT EXISTS ( \n" +
            "        SELECT edr2.parameter_6 \n" +
            "        FROM rating_edr_other edr2 \n" +
            "        WHERE edr2.event_date BETWEEN (reo.event_date - INTERVAL '1 month') AND (reo.event_date + INTERVAL '1 month') \n" +
            "        AND edr2.parameter_6 = reo.parameter_6 \n" +
            "        ) \n" +
            "    ) \n" +
            "ORDER BY  edr.parameter_6 ASC, reo.parameter_7 ASC, reo.id ASC ";

    /**
     * Splits the OR of the first query into two sets joined by UNION ALL. A row that is RATED and
     * also has an open version of -1 with no rating_edr_other match appears twice here, but only
     * once with the OR form. The processing loop then handles it twice.
     */
    public static final String RATED_EDRS_WITH_OPEN_QUERY3 = "WITH rated AS ( \n" +
            "    SELECT \n" +
            "        edr.id AS \"rated_id\", \n" +
            "        edr.parameter_7 AS \"rated_parameter7\", \n" +
            "        edr.parameter_6 AS \"rated_parameter6\", \n" +
            "        reo.parameter_7 AS \"open_parameter7\", \n" +
            "        reo.id AS \"open_id\" \n" +
            "    FROM rating_edr edr \n" +
            "    JOIN rating_edr_open reo ON edr.parameter_6 = reo.parameter_6 \n" +
            "    WHERE edr.status = 'RATED' \n" +
            "), \n" +
            "todelete AS ( \n" +
            "    SELECT \n" +
            "        edr.id AS \"rated_id\", \n" +
            "        edr.parameter_7 AS \"rated_parameter7\", \n" +
            "        edr.parameter_6 AS \"rated_parameter6\", \n" +
            "        reo.parameter_7 AS \"open_parameter7\", \n" +
            "        reo.id AS \"open_id\"   \n" +
            "    FROM rating_edr edr \n" +
            "    JOIN rating_edr_open reo ON edr.parameter_6 = reo.parameter_6 \n" +
            "    WHERE reo.parameter_7 = '-1' \n" +
            "    AND NOT EXISTS ( \n" +
            "        SELECT 1 \n" +
            "        FROM rating_edr_other edr2 \n" +
            "        WHERE edr2.parameter_6 = reo.parameter_6 \n" +
            "    ) \n" +
            ") \n" +
            "SELECT \"rated_id\", \"rated_parameter7\", \"rated_parameter6\" , \"open_parameter7\", \"open_id\" FROM rated \n" +
            "UNION ALL \n" +
            "SELECT \"rated_id\", \"rated_parameter7\", \"rated_parameter6\" , \"open_parameter7\", \"open_id\" FROM todelete \n" +
            "ORDER BY  \"rated_parameter6\" ASC, \"open_parameter7\" ASC, \"open_id\" ASC ";

    public static final String OPEN_ID_FIELD = "open_id";
    public static final String RATED_ID_FIELD = "rated_id";
    public static final String RATED_PARAMETER_6_FIELD = "rated_parameter6";
    public static final String RATED_PARAMETER_7_FIELD = "rated_parameter7";
    public static final String OPEN_PARAMETER_7_FIELD = "open_parameter7";

    public static final String RATED_EDRS_WITH_OPEN_QUERY_SELECT = "selectQueryLotId";
    public static final String RATED_NB_ELEMENTS_BY_LOT = "nbElementsByLot";
    public static final String RATED_NB_MAX_CYCLE_OF_ELEMENTS_BY_LOT = "nbMaxCycleOfElementsByLot";



    /**
     * Ces requêtes sont utilisées pour identifier les doublons dans la table edr_open
     *    - dans le cas de multiples version d'un même order , ces requets permettent d'identifier la version finale et supprimer toutes les autres versions
     *    - dans le cas où il s agit de doublons d'une même version, cette requete identifie les doublons et supprime les duplicaats
     *
     */
    private static String deleteOpenEdrsWithMultipleVersionExceptFinal = "DELETE FROM rating_edr_open ro WHERE parameter_7 != '-1'  AND EXISTS (SELECT 1 FROM rating_edr_open ro2 WHERE ro2.parameter_7 = '-1' AND ro2.parameter_6 = ro.parameter_6 AND EXISTS (SELECT 1 FROM rating_edr_open ro3  WHERE ro3.parameter_6 = ro.parameter_6 GROUP BY ro3.parameter_6  HAVING COUNT(*) > 1 ) )";
    /**
     * For each parameter_6 with more than one open row, this keeps the rows whose version is '-1'
     * if one exists, otherwise the rows at the highest version, compared as numbers, and deletes
     * the rest. Rows tied at the kept version all survive. A version that is not a number takes no
     * part in the maximum, so a parameter_6 without a numeric version keeps all its rows.
     */
    private static String deleteOpenEdrsWithMultipleVersionExceptMax = "DELETE FROM rating_edr_open WHERE EXISTS (SELECT 1 FROM (SELECT parameter_6, CASE WHEN (MIN(parameter_7)='-1') THEN MIN(parameter_7) ELSE CAST(MAX(CAST(substring(parameter_7, '^-?[0-9]+$') AS integer)) AS varchar) END as parameter_7 FROM rating_edr_open GROUP BY parameter_6  HAVING COUNT(*) > 1) AS open2 WHERE rating_edr_open.parameter_6 = open2.parameter_6 AND rating_edr_open.parameter_7 != open2.parameter_7)";
    /**
     * Keeps only the lowest id per parameter_6, whatever its version. Run on its own, it can keep
     * an older version, so the version-based deletes have to come first.
     */
    private static String deleteOpenEdrsDuplicates = "DELETE FROM rating_edr_open WHERE EXISTS (SELECT 1 FROM (SELECT parameter_6, MIN(id) AS min_id FROM rating_edr_open GROUP BY parameter_6 HAVING COUNT(*) > 1) AS grouped_ids WHERE rating_edr_open.parameter_6 = grouped_ids.parameter_6 AND rating_edr_open.id != grouped_ids.min_id)";

    public static final String WALLET_OPERATIONS_QUERY = "select walletOperation.id from WalletOperation walletOperation where walletOperation.edr.id = :ratedEdrId";
    public static final String RATED_TRANSACTIONS_QUERY = "select ratedTransaction.id from RatedTransaction ratedTransaction where ratedTransaction.edr.id = :ratedEdrId";
    public static final String RATED_STATUS_TRANSACTIONS_QUERY = "select distinct(ratedTransaction.status) from RatedTransaction ratedTransaction where ratedTransaction.edr.id = :ratedEdrId";


    /**
     * REQUIRES_NEW commits this delete on its own, independent of the caller's transaction. The
     * exception is logged and rethrown so the caller still sees the failure.
     */
    @JpaAmpNewTx
    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    public void executeDeleteOpenEdrsWithMultipleVersionExceptFinal(){
        try {
            Query deleteQuery = getEntityManager().createNativeQuery(deleteOpenEdrsWithMultipleVersionExceptFinal);
            deleteQuery.executeUpdate();
        }
        catch(Exception e){
            log.error("an error occurred during deleting on rating_edr table, case except final version", e);
            throw e;
        }
    }

    @JpaAmpNewTx
    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    public void executeDeleteOpenEdrsWithMultipleVersionExceptMax(){
        try {
            Query deleteQuery = getEntityManager().createNativeQuery(deleteOpenEdrsWithMultipleVersionExceptMax);
            deleteQuery.executeUpdate();
        }
        catch(Exception e){
            log.error("an error occurred during deleting on rating_edr table, case except max version", e);
            throw e;
        }
    }

    @JpaAmpNewTx
    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    public void executeDeleteOpenEdrsDuplicates(){
        try {
            Query deleteQuery = getEntityManager().createNativeQuery(deleteOpenEdrsDuplicates);
            deleteQuery.executeUpdate();
        }
        catch(Exception e){
            log.error("an error occurred during deleting on rating_edr table, case duplicates", e);
            throw e;
        }
    }

    /**
     * Defaults when the context has no value: 1 here, 2000 for the elements per lot and 50000 for
     * the cycle limit.
     */
    public Long getSelectQueryLotIdFromMethodContext(Map<String, Object> methodContext) {
        return customBillingRunService.getParamFromMethodContext(methodContext, RATED_EDRS_WITH_OPEN_QUERY_SELECT, 1L);
    }

    public Long getnbElementsByLotFromMethodContext(Map<String, Object> methodContext) {
        return customBillingRunService.getParamFromMethodContext(methodContext, RATED_NB_ELEMENTS_BY_LOT, 2000L);
    }

    public Long getnbMaxCycleOfElementsByLotFromMethodContext(Map<String, Object> methodContext) {
        return customBillingRunService.getParamFromMethodContext(methodContext, RATED_NB_MAX_CYCLE_OF_ELEMENTS_BY_LOT, 50000L);
    }

    /**
     * Permet de récuperer une liste d EDR correspondant au query ( RATED_EDRS_WITH_OPEN_QUERY, RATED_EDRS_WITH_OPEN_QUERY2 ou RATED_EDRS_WITH_OPEN_QUERY3 )
     *
     * @param query : une requete native
     * @param offset : index du premier résultat
     * @param limit : nombre maximum de résultats
     * @return la liste des EDR sous forme de map indexée par les noms de champs
     */
    public List<Map<String, Object>> getPagingEdrWLVersioningScript(String query, Integer offset, Integer limit) {
        Query nativeQuery = getEntityManager().createNativeQuery(query);
        // Offset paging only gives disjoint pages because every query ends with an ORDER BY. Rows
        // deleted between two page reads shift later rows toward the front.
        nativeQuery.setFirstResult(offset);
        nativeQuery.setMaxResults(limit);
        List<Object[]> results = nativeQuery.getResultList();

        List<Map<String, Object>> edrs = new ArrayList<>();
        for (Object[] row : results) {
            Map<String, Object> map = new HashMap<>();
            // Positions follow the SELECT order shared by all three queries. A query whose columns
            // are ordered differently would fill the wrong keys without any error.
            map.put(RATED_ID_FIELD, row[0]);
            map.put(RATED_PARAMETER_7_FIELD, row[1]);
            map.put(RATED_PARAMETER_6_FIELD, row[2]);
            map.put(OPEN_PARAMETER_7_FIELD, row[3]);
            map.put(OPEN_ID_FIELD, row[4]);
            edrs.add(map);
        }

        return edrs;
    }

    /**
     * Each lot commits in its own transaction, so one failing lot does not undo the lots already
     * committed. The flushes push the pending deletes and updates to the database inside this
     * method, before the commit.
     */
    @JpaAmpNewTx
    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    @Transactional
    public void computeLotWLVersioningScriptWithTransactionCommit(List<Map<String, Object>> edrs) {
        log.info("computeLotWLVersioningScriptWithTransactionCommit called");
        computeLotWLVersioningScriptNoCommit(edrs);
        log.info("computeLotWLVersioningScriptWithTransactionCommit.walletOperationService.flush called");
        walletOperationService.getEntityManager().flush();
        log.info("computeLotWLVersioningScriptWithTransactionCommit.ratedTransactionService.flush called");
        ratedTransactionService.getEntityManager().flush();
        log.info("computeLotWLVersioningScriptWithTransactionCommit.edrService.flush called");
        edrService.getEntityManager().flush();
        log.info("computeLotWLVersioningScriptWithTransactionCommit ended");
    }

    public void computeLotWLVersioningScriptNoCommit(List<Map<String, Object>> edrs) {
        try {

            for (Map<String, Object> edr : edrs) {

                Long ratedEdrIdLong;
                try{
                    // Long.decode also accepts hex prefixes and treats a leading zero as octal, so
                    // "010" gives 8. A row with an unparsable id is logged and skipped, and
                    // nothing is deleted for it.
                    ratedEdrIdLong = Long.decode(edr.get(RATED_ID_FIELD).toString());
                } catch (NumberFormatException e){
                    LOGGER.error("Error on WLVersioningScript NumberFormatException id EDR: {}",edr.get(RATED_ID_FIELD),e);
                    continue;
                }

                Long openEdrIdLong;
                try{
                    openEdrIdLong = Long.decode(edr.get(OPEN_ID_FIELD).toString());
                } catch (NumberFormatException e){
                    LOGGER.error("Error on WLVersioningScript NumberFormatException id EDR: {}",edr.get(OPEN_ID_FIELD),e);
                    continue;
                }

                processRatedEdr(ratedEdrIdLong,getValueParameter7Field(edr, RATED_PARAMETER_7_FIELD),openEdrIdLong,getValueParameter7Field(edr, OPEN_PARAMETER_7_FIELD));

                // The open version is read again after processing. A null version reads as "0", so
                // only an explicit -1, as the queries compare it, moves the open EDR to RATED. The
                // null check skips an open EDR that cannot be found.
                if("-1".equals(getValueParameter7Field(edr, OPEN_PARAMETER_7_FIELD))){
                    EDR myEdr = edrService.findById(openEdrIdLong);
                    if(myEdr != null){
                        myEdr.changeStatus(EDRStatusEnum.RATED);
                        myEdr.setStatus(EDRStatusEnum.RATED);
                        edrService.update(myEdr);
                    }
                }
            }
        }catch (BusinessException e){
            LOGGER.error("WLVersioningScript BusinessException:", e);
            // Only the message is carried into the new exception; the full stack trace is in the
            // log line above.
            throw new BusinessException(e.getMessage());
        }
    }

    private String getValueParameter7Field(Map<String, Object> edr, String fieldName) {
        // A missing parameter_7 is treated as version 0. It therefore never matches the -1
        // cancellation marker and loses to any positive version.
        return edr.get(fieldName) != null? edr.get(fieldName).toString(): "0";
    }

    /**
     * Removal is allowed when the rated EDR has no rated transactions at all, or when every
     * distinct status is OPEN. A single other status blocks it.
     */
    private boolean isNewEdrIsAllowedToRemoveOldEdr(Long ratedEdrId) {
        boolean isEnableToRemoveEdrInBddTemp = true;

        Map<String, Object> params1 = new HashMap<>();
        params1.put("ratedEdrId", ratedEdrId);
        Object ratedStatusTransactions = ratedTransactionService.executeSelectQuery(RATED_STATUS_TRANSACTIONS_QUERY, params1);
        // The result is cast to a collection; an empty or null result leaves removal allowed.
        if (!CollectionUtils.isEmpty((Collection<?>) ratedStatusTransactions)) {
            for ( RatedTransactionStatusEnum ratedTransactionStatus : (List<RatedTransactionStatusEnum>)ratedStatusTransactions) {
                    if(!RatedTransactionStatusEnum.OPEN.equals(ratedTransactionStatus)) {
                        isEnableToRemoveEdrInBddTemp = false;
                        break;
                    }
            }
        }
        return isEnableToRemoveEdrInBddTemp;
    }

    private void removeElementsForEdr(Long ratedEdrId, Boolean isEnableToRemoveEdrInBdd) {
        // A null flag means eligibility is computed here. Both callers in this class pass true,
        // having already checked it.
        boolean isEnableToRemoveEdrInBddTemp = isEnableToRemoveEdrInBdd != null? isEnableToRemoveEdrInBdd: isNewEdrIsAllowedToRemoveOldEdr(ratedEdrId);
        if(!isEnableToRemoveEdrInBddTemp) return;

        Map<String, Object> params1 = new HashMap<>();
        params1.put("ratedEdrId", ratedEdrId);
        // Wallet operations are removed first, then rated transactions, and the EDR last, so no
        // row that references the EDR by edr.id is left when the EDR itself is removed.
        Object walletOperations = walletOperationService.executeSelectQuery(WALLET_OPERATIONS_QUERY, params1);
        if (!CollectionUtils.isEmpty((Collection<?>) walletOperations)) {
            for (long walletOperationId : (List<Long>) walletOperations) {
                walletOperationService.remove(walletOperationId);
            }
        }

        Map<String, Object> params2 = new HashMap<>();
        params2.put("ratedEdrId", ratedEdrId);
        Object ratedTransactions = ratedTransactionService.executeSelectQuery(RATED_TRANSACTIONS_QUERY, params2);
        if (!CollectionUtils.isEmpty((Collection<?>) ratedTransactions)) {
            for (long ratedTransactionId : (List<Long>) ratedTransactions) {
                ratedTransactionService.remove(ratedTransactionId);
            }
        }
        edrService.remove(ratedEdrId);
    }

    private void processRatedEdr(Long ratedEdrId, String ratedEdrVersion, Long openEdrId, String openEdrVersion) {
        try{
            // A row whose open id equals its rated id is left untouched. No version comparison and
            // no deletion happen for it.
            if(!openEdrId.equals(ratedEdrId)){
                // A non-numeric version on either side is caught below. The row is then logged and
                // skipped, and both EDRs are kept.
                Integer openEdrVersionInteger = Integer.parseInt(openEdrVersion);
                Integer ratedEdrVersionInteger = Integer.parseInt(ratedEdrVersion);

            /*
            Verification de la possibilité de supprimer l'EDR RATED
            - une nouvelle operation ne peux remplacer cette EDR RATED que si les rated transactions n'ont pas encore été traité en FT
                - les rated transactions sont en status OPEN
                ainsi les rated transactions sont encore dans l'état initial donc on peut les supprimer ainsi que les elements lié ( wallet operations, EDR )
                - si les rated transactions sont en statut différents de OPEN -> traitées ou en cours de traitement on ne peut pas les supprimer
                - ce status d'éligibilité à la suppression de l EDR RATED sera maintenu dans cette variable locale pour la suite de l algorithme
             */
                boolean isEnableToRemoveEdrInBdd = isNewEdrIsAllowedToRemoveOldEdr(ratedEdrId);

            /*
            Algorithme de decision sur les traitements à effectuer sur les edrs en fonction de la version : cote mediation / cote Opencell :
            1- si la version côté Opencell = -1 -> edr déjà supprimé -> suppression de l EDR OPEN
            2- sinon si la suppression de l EDR RATED n'est pas autorisée -> suppression de l EDR OPEN
            3- sinon comparaison des versions côté Mediation / côté Opencell :
                - si la version côté mediation = -1 -> edr "annulé" -> suppression de l EDR RATED et des elements liés : rated transactions etc,
                - sinon si edr_mediation_version > edr_opencell_version -> remplacement de l edr cote Opencell :  suppression de l EDR RATED et des elements liés
                - sinon on supprime l'EDR OPEN car déjà traité par Opencell
            */
                if (ratedEdrVersionInteger == -1) {
                    LOGGER.info("edr has already been deleted : openEdrId|openEdrVersion/ratedEdrId|ratedEdrVersion : {}|{} / {}|{}, edr received not taken into account", openEdrId, openEdrVersion, ratedEdrId, ratedEdrVersion);
                    edrService.remove(openEdrId);
                } else if (!isEnableToRemoveEdrInBdd) {
                    LOGGER.info("delete or replace are not allowed, invoice is already in progress or ready: openEdrId|openEdrVersion/ratedEdrId|ratedEdrVersion : {}|{} / {}|{}, edr received not taken into account", openEdrId, openEdrVersion, ratedEdrId, ratedEdrVersion);
                    edrService.remove(openEdrId);
                } else if (openEdrVersionInteger == -1 && isEnableToRemoveEdrInBdd) {
                    // The extra isEnableToRemoveEdrInBdd test is always true here, because the
                    // branch above already handles false. Only the open version decides between
                    // this branch and the next.
                    removeElementsForEdr(ratedEdrId,isEnableToRemoveEdrInBdd);
                } else if (openEdrVersionInteger > ratedEdrVersionInteger && isEnableToRemoveEdrInBdd) {
                    removeElementsForEdr(ratedEdrId,isEnableToRemoveEdrInBdd);
                } else {
                    // Equal versions also land here, so resending the same version removes the
                    // open EDR and keeps the rated one.
                    LOGGER.info("the version is less recent : openEdrId|openEdrVersion <= ratedEdrId|ratedEdrVersion : {}|{} > {}|{}, edr received not taken into account", openEdrId, openEdrVersion, ratedEdrId, ratedEdrVersion);
                    edrService.remove(openEdrId);
                }
            }
        }catch (NumberFormatException e){
            LOGGER.error("Error on WLVersioningScript NumberFormatException processRatedEdr id EDR: {}",ratedEdrId, e);
        }
    }

    @JpaAmpNewTx
    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    public void executeReindexTableRatedEdrAndAnalyse() {
        try {
            // These are PostgreSQL statements. REINDEX blocks writes to rating_edr while it runs,
            // and ANALYSE refreshes the planner statistics after the large deletes.
            Query reindexQuery =getEntityManager().createNativeQuery("REINDEX TABLE rating_edr");
            reindexQuery.executeUpdate();
            Query analyseQuery =getEntityManager().createNativeQuery("ANALYSE rating_edr");
            analyseQuery.executeUpdate();
        }
        catch(Exception e){
            log.error("an error occurred during executeReindexTableRatedEdr", e);
            throw e;
        }
    }

}
