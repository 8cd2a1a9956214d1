/*
 * Exports accounting data to CSV files one page at a time. runExtractionExecuteScript reads query
 * parameters and output settings from a script context map. It then calls getRows with a growing
 * offset, fills a builder with addLineToCsv and writes each non-empty page as its own numbered
 * file through toFile. One of four native SQL queries, picked by ExtractionEnum, selects charges,
 * invoices, payment flows or recovery workflow history. The context map is both input and output:
 * it supplies DIR, FILENAME, separators and LINE_COUNT, and it gets back the last file name, the
 * total row count and the values a delayed background task reads.
 */
package fr.milevex.nsbf.opencell.service.extract;

import fr.milevex.nsbf.opencell.dto.extract.ExtractionEnum;
import fr.milevex.nsbf.opencell.dto.util.ConstantUtil;
import fr.milevex.nsbf.opencell.dto.util.FilesUtil;
import fr.milevex.nsbf.opencell.service.util.ScriptUtil;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.ejb.Stateless;
import javax.persistence.PersistenceException;
import javax.persistence.Query;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.commons.utils.CsvBuilder;
import org.cyberix.model.payments.AccountOperation;
import org.cyberix.service.base.PersistenceService;
import org.springframework.util.CollectionUtils;

@Stateless
public class ExtractionService extends PersistenceService<AccountOperation> {

    /**
     * Timestamp pattern from year down to milliseconds, 17 digits in all. It goes into every file
     * name of one run, so files written in the same run share the same stamp.
     */
    public static final String PATTERN_DATE_FOR_NAME = "yyyyMMddHHmmssSSS";
    /**
     * Extension handed to FilesUtil.generateCsvBuilder with each file. The final extension is kept
     * apart in the context for the later extension-change task.
     */
    public static final String EXTENSION_EXTRACTION_TEMP_FILE_DEFAULT = ".CSV_EXTRACTION_TMP";

    /**
     * Charges of invoices that are neither REJECTED nor DRAFT, filtered by code, usage day range,
     * inclusive amount range, contract and invoice-number suffix ('%' || value, so "123" matches
     * any number ending in 123, in any case). The contract is read from the subscription's
     * custom-field JSON: the first element of T2U_contract is cast to json again and its "string"
     * field is taken. A NULL contract never satisfies the ilike, so rows come through only when a
     * contract value exists. The escaped colons keep the ::text cast from being read as a named
     * parameter marker.
     */
    public static final String EXTRACTION_CHARGES_QUERY =
            " select brt.code as \"Type de charge\", \n" +
            "\t to_char(brt.usage_date,'yyyy-MM-dd') as \"Date\", \n" +
            "\t round(brt.amount_with_tax,2)\\:\\:text as \"Montant\", \n" +
            "\t bi.invoice_number as \"Numéro Facture\", \n" +
            "\t cast(cast(cast(bs.cf_values as json) #>> '{T2U_contract, 0}' as json) ->> 'string' as text) as \"Contrat NL+\", \n" +
            "\t bi.id as \"Id Facture\" \n" +
            "from billing_rated_transaction brt \n" +
            "\t inner join billing_invoice_line bil on bil.id = brt.invoice_line_id \n" +
            "\t inner join billing_invoice bi on bi.id = bil.invoice_id \n" +
            "\t left JOIN billing_billing_account bba ON bba.id = bi.billing_account_id \n" +
            "\t left JOIN billing_user_account bua ON bba.id = bua.billing_account_id \n" +
            "\t left JOIN billing_subscription bs on bs.user_account_id = bua.id \n" +
            "where (bi.status != 'REJECTED' and bi.status != 'DRAFT') \n" +
            "\t and (brt.code ilike :code) \n" +
            "\t and DATE_TRUNC('day',brt.usage_date) >= DATE_TRUNC('day',cast (:dateUsageMin as Date)) \n" +
            "\t and DATE_TRUNC('day',brt.usage_date) <= DATE_TRUNC('day',cast (:dateUsageMax as Date)) \n" +
            "\t and cast(:montantMin as numeric )<= brt.amount_with_tax \n" +
            "\t and cast(:montantMax as numeric )>= brt.amount_with_tax \n" +
            "\t and (cast(cast(cast(bs.cf_values as json) #>> '{T2U_contract, 0}' as json) ->> 'string' as text) ilike :idContrat) \n" +
            "\t and (bi.invoice_number ilike '%' || :numeroFacture) \n" +
            "order by brt.usage_date, brt.id ";

    /**
     * Invoices with their matched payments. The invoice's recorded operation leads to its matching
     * amounts and matching code, and from there to every operation matched under that code.
     * Operations with transaction_type 'I' are dropped, but an invoice with no payment at all is
     * kept. DISTINCT covers the whole select list, so one invoice can give several lines, one per
     * payment. Status slots 2 to 7 count only when they are not '%', while slot 1 always applies.
     * A 'VALIDATED' pattern in any slot also matches NONE or PENDING invoices, which agrees with
     * the displayed status column.
     */
    public static final String EXTRACTION_FACTURES_QUERY =
            "select distinct(bi.invoice_number) as \"Numéro Facture\",\n" +
            "\tbit2.code as \"Type de facture\",\n" +
            "\tcase when bi.payment_status IN ('NONE', 'PENDING') then bi.status else bi.payment_status end as \"Statut de la facture\",\n" +
            "\tround(bi.amount_with_tax,2)\\:\\:text as \"Montant\",\n" +
            "\tto_char(bi.invoice_date,'yyyy-MM-dd') as \"Date de facturation\",\n" +
            "\tcast(cast(cast(bs.cf_values as json) #>> '{T2U_payer, 0}' as json) ->> 'string' as text) AS \"Identifiant payeur\",\n" +
            "\tbba.lastname as \"Nom\",\n" +
            "\tbba.firstname as \"Prénom\",\n" +
            "\tcast(cast(cast(bs.cf_values as json) #>> '{T2U_contract, 0}' as json) ->> 'string' as text) as \"Contrat NL+\",\n" +
            "\tto_char(amcF.matching_date, 'yyyy-MM-dd') as \"Date de paiement effective\",\n" +
            "\tcase when opPayment.code <> 'WRITE_OFF' then opPayment.description end as \"Moyen de paiement effectif\",\n" +
            "\tcase when opPayment.code = 'PAY_DDT' then concat(bi.invoice_number, '-',opFacture.id,'-',opFacture.ddrequest_item_id)\n" +
            "\t\t when opPayment.code = 'PAY_CHK' then opPayment.payment_info \n" +
            "\t\t when opPayment.code = 'PAY_CRD' then concat('OC',opPayment.id)\n" +
            "\tend as \"Référence transaction\", \n" +
            "\tcase when opPayment.code = 'PAY_CHK' then to_char(opPayment.due_date, 'yyyy-MM-dd') end as \"date de transaction\",\n" +
            "\tcase when opPayment.code = 'REF_DDT' then concat(bi.invoice_number, '-',opFacture.id,'-',opFacture.ddrequest_item_id) end as \"Identifiant de remboursement\",\n" +
            "    bi.id as \"Id Facture\"\n" +
            "from billing_invoice bi\n" +
            "\tleft JOIN billing_billing_account bba ON bba.id = bi.billing_account_id\n" +
            "\tleft JOIN billing_user_account bua ON bba.id = bua.billing_account_id\n" +
            "\tleft JOIN billing_subscription bs on bs.user_account_id = bua.id\n" +
            "\tleft join billing_invoice_type bit2 on bit2.id = bi.invoice_type_id\n" +
            "\tinner join ar_account_operation opFacture ON bi.recorded_invoice_id = opFacture.id \n" +
            "\tleft join ar_matching_amount amaF on amaF.account_operation_id = opFacture.id \n" +
            "\tleft join ar_matching_code amcF on amcF.id = amaF.matching_code_id \n" +
            "\tleft join ar_matching_code mcP on mcP.id = amcF.id \n" +
            "\tleft join ar_matching_amount amaP on mcP.id=amaP.matching_code_id\n" +
            "\tleft join ar_account_operation opPayment on amaP.account_operation_id = opPayment.id \n" +
            "\tleft join ar_occ_template aot on aot.code = opPayment.code \n" +
            "where (opPayment.transaction_type <> 'I' or opPayment.transaction_type is null)\n" +
            "\tand bi.invoice_number like :numeroFacture\n" +
            "\tand bit2.code like :typeFacture\n" +
            "\tand ( bi.payment_status like :statutFacture1\n" +
            "      or (:statutFacture2 <> '%' and  bi.payment_status like :statutFacture2)\n" +
            "      or (:statutFacture3 <> '%' and  bi.payment_status like :statutFacture3)\n" +
            "      or (:statutFacture4 <> '%' and  bi.payment_status like :statutFacture4)\n" +
            "      or (:statutFacture5 <> '%' and  bi.payment_status like :statutFacture5)\n" +
            "      or (:statutFacture6 <> '%' and  bi.payment_status like :statutFacture6)\n" +
            "      or (:statutFacture7 <> '%' and  bi.payment_status like :statutFacture7)\n" +
            "      or (:statutFacture1 = 'VALIDATED' and bi.payment_status IN ('NONE', 'PENDING'))\n" +
            "      or (:statutFacture2 = 'VALIDATED' and bi.payment_status IN ('NONE', 'PENDING'))\n" +
            "      or (:statutFacture3 = 'VALIDATED' and bi.payment_status IN ('NONE', 'PENDING'))\n" +
            "      or (:statutFacture4 = 'VALIDATED' and bi.payment_status IN ('NONE', 'PENDING'))\n" +
            "      or (:statutFacture5 = 'VALIDATED' and bi.payment_status IN ('NONE', 'PENDING'))\n" +
            "      or (:statutFacture6 = 'VALIDATED' and bi.payment_status IN ('NONE', 'PENDING'))\n" +
            "      or (:statutFacture7 = 'VALIDATED' and bi.payment_status IN ('NONE', 'PENDING'))\n" +
            "\t)\n" +
            "\tand cast(:montantMin as numeric )<= bi.amount_with_tax\n" +
            "\tand cast(:montantMax as numeric )>= bi.amount_with_tax\n" +
            "\tand DATE_TRUNC('day',bi.invoice_date) >= DATE_TRUNC('day',cast (:dateFacturationMin as Date))\n" +
            "\tand DATE_TRUNC('day',bi.invoice_date) <= DATE_TRUNC('day',cast (:dateFacturationMax as Date))\n" +
            "\tand (cast(cast(cast(bs.cf_values as json) #>> '{T2U_payer, 0}' as json) ->> 'string' as text) like :idPayeur)\n" +
            "\tand (cast(cast(cast(bs.cf_values as json) #>> '{T2U_contract, 0}' as json) ->> 'string' as text) like :idContrat)\n" +
            "\tand (DATE_TRUNC('day',amcF.matching_date) >= DATE_TRUNC('day',cast (:datePaiementMin as Date)) or amcF.matching_date is null)\n" +
            "\tand (DATE_TRUNC('day',amcF.matching_date) <= DATE_TRUNC('day',cast (:datePaiementMax as Date)) or amcF.matching_date is null)\n" +
            "\tand case when(:moyenPaiement1 = '%' and :moyenPaiement2 = '%' and :moyenPaiement3 = '%' and :moyenPaiement4 = '%' ) then true\n" +
            "\telse ((opPayment.description like :moyenPaiement1\n" +
            "\tor(:moyenPaiement2 <> '%' and opPayment.description like :moyenPaiement2)\n" +
            "\tor(:moyenPaiement3 <> '%' and opPayment.description like :moyenPaiement3)\n" +
            "\tor(:moyenPaiement4 <> '%' and opPayment.description like :moyenPaiement4)))end\n" +
            "\tand case when opPayment.code = 'PAY_CHK' then\n" +
            "    (DATE_TRUNC('day',opPayment.due_date) >= DATE_TRUNC('day',cast (:dateTransactionMin as Date)) and DATE_TRUNC('day',opPayment.due_date) <= DATE_TRUNC('day',cast (:dateTransactionMax as Date))) else true end\n" +
            "order by bi.invoice_number\n";

    /**
     * Lettered operations (matching_status 'L', transaction_type not 'I') whose matching day falls
     * in the range. paymentTable lists the other lettered operations under the same matching code,
     * and the invoice is found through one of them. For REJ_DDT or REJ_RDD the invoice-number
     * column shows the partner's direct-debit reference, and for PAY_DDT or REF_DDT it shows the
     * operation's own reference. Because aot.description must match moyenPaiement1, an operation
     * with no template description never comes through. A missing invoice id is written as an
     * empty string.
     */
    public static final String EXTRACTION_FLUX_QUERY =
            "select to_char(amc.matching_date,'yyyy-MM-dd') as \"Date\",\n" +
            "\t(cast(cast(cast(bs.cf_values as json) #>> '{T2U_contract, 0}' as json) ->> 'string' as text)) as \"Contrat NL+\",\n" +
            "\tround(aao.amount,2)\\:\\: text as \"Montant\",\n" +
            "\tcase when aao.code = 'REJ_DDT' or aao.code = 'REJ_RDD' or aao.code = 'WRITE_OFF' then null else aot.description end as  \"Moyen de paiement effectif\",\n" +
            "\taao.code as \"Opération\",\n" +
            "\tcase when (aao.code = 'REJ_DDT' or aao.code = 'REJ_RDD') then paymentTable.facture\n" +
            "\t \t when (aao.code = 'PAY_DDT' or aao.code = 'REF_DDT') then adi.reference \n" +
            "         else bi.invoice_number end as \"Numéro Facture\",\n" +
            "    COALESCE(CAST(bi.id AS text), '') as \"Id Facture\"    \n" +
            "from ar_account_operation aao \n" +
            "\tleft join ar_customer_account aca on aca.id = aao.customer_account_id\n" +
            "\tleft JOIN billing_billing_account bba ON bba.customer_account_id = aca.id \n" +
            "\tleft JOIN billing_user_account bua ON bba.id = bua.billing_account_id\n" +
            "\tleft JOIN billing_subscription bs on bs.user_account_id = bua.id\n" +
            "\tleft join ar_occ_template aot on aot.code = aao.code\n" +
            "\tleft join ar_matching_amount ama on ama.account_operation_id = aao.id\n" +
            "\tleft join ar_matching_code amc on amc.id = ama.matching_code_id \n" +
            "\tleft join (select aao2.id as \"id\",\n" +
            "\t\t\t\t  aao2.description as \"description\", \n" +
            "\t\t\t\t  ama2.matching_code_id as \"matching_code_id\", \n" +
            "\t\t\t\t  aao2.code as \"code\", \n" +
            "\t\t\t\t  aao2.cf_values as \"custom\",\n" +
            "\t\t\t\t  adi2.reference as \"facture\"\n" +
            "\t\t\t\tfrom ar_account_operation aao2\n" +
            "\tleft join ar_ddrequest_item adi2 on adi2.id = aao2.ddrequest_item_id \n" +
            "\tinner join ar_matching_amount ama2 on ama2.account_operation_id =aao2.id\n" +
            "\t\tand aao2.matching_status = 'L') as paymentTable on paymentTable.matching_code_id = ama.matching_code_id\n" +
            "\tleft join billing_invoice bi on bi.recorded_invoice_id = paymentTable.id\n" +
            "\tleft join ar_ddrequest_item adi on adi.id = aao.ddrequest_item_id \n" +
            "where aao.transaction_type != 'I'\n" +
            "  and (paymentTable.id != aao.id or paymentTable.id is null)\n" +
            "  and aao.matching_status = 'L'\n" +
            "  and DATE_TRUNC('day',amc.matching_date) >= DATE_TRUNC('day',cast (:dateMin as Date))\n" +
            "  and DATE_TRUNC('day',amc.matching_date) <= DATE_TRUNC('day',cast (:dateMax as Date))\n" +
            "  and (cast(cast(cast(bs.cf_values as json) #>> '{T2U_contract, 0}' as json) ->> 'string' as text) like :idContrat)\n" +
            "  and cast(:montantMin as numeric )<= aao.amount\n" +
            "  and cast(:montantMax as numeric )>= aao.amount\n" +
            "  and (aot.description like :moyenPaiement1)\n" +
            "  and (aao.code like :codeOperation)\n" +
            "  and (bi.invoice_number ilike '%' || :numeroFacture or adi.reference like :numeroFacture or paymentTable.facture like :numeroFacture)\n" +
            "order by \"Numéro Facture\", \"Opération\"\n";

    /**
     * Workflow history rows of invoices of type 'COM', joined on invoice number equal to the
     * workflow entity code. Inner joins require an account, a user account and a subscription. The
     * status slots filter bi.status, even though the column shown is payment_status. In each
     * current-status slot AND binds tighter than OR, so the history to_status and the instance's
     * current status code must both match the same pattern. For example, with only slot 1 set to
     * 'RELANCE%', both values must start with RELANCE.
     */
    public static final String EXTRACTION_RECOUVREMENTS_QUERY =
            "select distinct bi.invoice_number as \"Numéro Facture\",\n" +
            "\tbi.payment_status as \"Statut de la facture\",\n" +
            "\tround(bi.amount_with_tax,2) \\:\\: text as \"Montant\",\n" +
            "\tto_char(bi.invoice_date,'yyyy-MM-dd') as \"Date de facturation\",\n" +
            "\tto_char(bi.due_date, 'yyyy-MM-dd')  as \"Date de paiment prévisionnelle\",\n" +
            "\tcast(cast(cast(bs.cf_values as json) #>> '{T2U_payer, 0}' as json) ->> 'string' as text) AS \"Identifiant payeur\",\n" +
            "\tbba.lastname as \"Nom\",\n" +
            "\tbba.firstname as \"Prénom\",\n" +
            "\tcast(cast(cast(bs.cf_values as json) #>> '{T2U_contract, 0}' as json) ->> 'string' as text) as \"Contrat NL+\",\n" +
            "\twih.from_status as \"Statut de recouvrement précédent\",\n" +
            "\twih.to_status as \"Statut de recouvrement en cours\",\n" +
            "\tto_char(wih.action_date,'yyyy-MM-dd') as \"Date de transition\",\n" +
            "\twih.transition_name as \"Transition\",\n" +
            "    bi.id as \"Id Facture\"\n" +
            "from wf_instance_history wih \n" +
            "\tinner join wf_instance wi on wi.id = wih.wf_instance_id \n" +
            "\tinner join billing_invoice bi on bi.invoice_number = wi.entity_instance_code\n" +
            "\tinner join billing_invoice_type bit2 on bit2.id = bi.invoice_type_id \n" +
            "\tinner join billing_billing_account bba on bba.id = bi.billing_account_id \n" +
            "\tinner join billing_user_account bua ON bba.id = bua.billing_account_id\n" +
            "\tinner join billing_subscription bs on bs.user_account_id = bua.id\n" +
            "\tinner join wf_status ws on ws.id = wi.current_wf_status_id \n" +
            "where bit2.code = 'COM'\n" +
            "\tand bi.invoice_number like :numeroFacture\n" +
            "\tand (bi.status like :statutFacture1\n" +
            "          or(:statutFacture2 <> '%' and bi.status like :statutFacture2)\n" +
            "          or(:statutFacture3 <> '%' and bi.status like :statutFacture3)\n" +
            "          or(:statutFacture4 <> '%' and bi.status like :statutFacture4)\n" +
            "          or(:statutFacture5 <> '%' and bi.status like :statutFacture5)\n" +
            "          or(:statutFacture6 <> '%' and bi.status like :statutFacture6)\n" +
            "          or(:statutFacture7 <> '%' and bi.status like :statutFacture7)\n" +
            "        )\n" +
            "\tand cast(:montantMin as numeric )<= bi.amount_with_tax\n" +
            "\tand cast(:montantMax as numeric )>= bi.amount_with_tax\n" +
            "\tand DATE_TRUNC('day',bi.invoice_date) >= DATE_TRUNC('day',cast (:dateFacturationMin as Date))\n" +
            "\tand DATE_TRUNC('day',bi.invoice_date) <= DATE_TRUNC('day',cast (:dateFacturationMax as Date))\n" +
            "\tand (cast(cast(cast(bs.cf_values as json) #>> '{T2U_payer, 0}' as json) ->> 'string' as text) like :idPayeur)\n" +
            "\tand (cast(cast(cast(bs.cf_values as json) #>> '{T2U_contract, 0}' as json) ->> 'string' as text) like :idContrat)\n" +
            "\tand (wih.from_status like :statutRecPrecedent1\n" +
            "          or (:statutRecPrecedent2 <> '%' and wih.from_status like :statutRecPrecedent2)\n" +
            "          or (:statutRecPrecedent3 <> '%' and wih.from_status like :statutRecPrecedent3)\n" +
            "          or (:statutRecPrecedent4 <> '%' and wih.from_status like :statutRecPrecedent4)\n" +
            "          or (:statutRecPrecedent5 <> '%' and wih.from_status like :statutRecPrecedent5)\n" +
            "        )\n" +
            "\tand (wih.to_status like :statutRecActuel1\n" +
            "          and ws.code like :statutRecActuel1\n" +
            "          or(:statutRecActuel2 <> '%'and wih.to_status like :statutRecActuel2\tand ws.code like :statutRecActuel2)\n" +
            "          or(:statutRecActuel3 <> '%'and wih.to_status like :statutRecActuel3\tand ws.code like :statutRecActuel3)\n" +
            "          or(:statutRecActuel4 <> '%'and wih.to_status like :statutRecActuel4\tand ws.code like :statutRecActuel4)\n" +
            "          or(:statutRecActuel5 <> '%'and wih.to_status like :statutRecActuel5\tand ws.code like :statutRecActuel5)\n" +
            "          or(:statutRecActuel6 <> '%'and wih.to_status like :statutRecActuel6\tand ws.code like :statutRecActuel6)\n" +
            "          or(:statutRecActuel7 <> '%'and wih.to_status like :statutRecActuel7\tand ws.code like :statutRecActuel7)\n" +
            "        )\n" +
            "\tand DATE_TRUNC('day',wih.action_date) >= DATE_TRUNC('day',cast (:dateTransitionMin as Date))\n" +
            "\tand DATE_TRUNC('day',wih.action_date) <= DATE_TRUNC('day',cast (:dateTransitionMax as Date))\n" +
            "order by bi.invoice_number ";


    /**
     * Returns one page of rows for the given extraction. An unhandled enum value yields an empty
     * list, and a failure while binding or running the query is thrown. The export loop reads an
     * empty list as the end of the data. Every entry in parameters must name a parameter present
     * in the chosen query, or binding fails.
     */
    public List<Object[]> getRows(ExtractionEnum extractionsEnum, int maxResult, int offset, Map<String, Object> parameters) {
        // The window is applied in the database. For example, maxResult 1000 with offset 2000
        // returns the 2001st to 3000th rows in the query's ORDER BY order.
        try {
            // query stays null for any enum value not listed below, which leads to the empty list
            // at the end.
            Query query = null;
            if (ExtractionEnum.EXTRACTION_CHARGES.equals(extractionsEnum)) {
                query = getEntityManager().createNativeQuery(EXTRACTION_CHARGES_QUERY)
                                          .setMaxResults(maxResult)
                                          .setFirstResult(offset);
            } else if (ExtractionEnum.EXTRACTION_FACTURES.equals(extractionsEnum)) {
                query = getEntityManager().createNativeQuery(EXTRACTION_FACTURES_QUERY)
                                          .setMaxResults(maxResult)   
                                          .setFirstResult(offset);
            } else if (ExtractionEnum.EXTRACTION_FLUX.equals(extractionsEnum)) {
                query = getEntityManager().createNativeQuery(ExtractionService.EXTRACTION_FLUX_QUERY)
                                          .setMaxResults(maxResult)   
                                          .setFirstResult(offset);
            } else if (ExtractionEnum.EXTRACTION_RECOUVREMENT.equals(extractionsEnum)) {
                query = getEntityManager().createNativeQuery(EXTRACTION_RECOUVREMENTS_QUERY)
                                          .setMaxResults(maxResult)   
                                          .setFirstResult(offset);
            }
            if (query != null) {
                // Each map entry is bound by name. runExtractionExecuteScript builds this map from
                // the enum's own parameter list, so names and query normally agree.
                for (Map.Entry<String, Object> entryMap : parameters.entrySet()) {
                    query.setParameter(entryMap.getKey(), entryMap.getValue());
                }
                return query.getResultList();
            }
        } catch (IllegalArgumentException | IllegalStateException | PersistenceException e) {
            // Binding errors and query failures reach the caller as BusinessException.
            throw new BusinessException(e);
        }
        // Also reached only when no query was built.
        return Collections.emptyList();
    }

    /**
     * Appends one row's values to the current CSV line. A null value is written as an empty
     * value. decimalSeparator must be non-empty whenever it differs from ".", since only its first
     * character is used.
     */
    public void addLineToCsv(CsvBuilder csvBuilder, Object[] row, String decimalSeparator) {
        // A null builder makes this a no-op, with nothing appended and nothing checked on row.
        if (csvBuilder != null) {
            int size = row.length;
            for (int i = 0; i < size; i++) {
                // Amount columns arrive as text through ::text in the queries, so this branch
                // reformats only values that stay numeric, such as an invoice id.
                if (!".".equals(decimalSeparator) && row[i] instanceof Number) {
                    // The other symbols, such as the minus sign, come from the default locale.
                    // Only the decimal separator is replaced.
                    DecimalFormatSymbols symbols = new DecimalFormatSymbols();
                    char decimalSeparatorChr = decimalSeparator.charAt(0);
                    symbols.setDecimalSeparator(decimalSeparatorChr);
                    // "#.##" keeps at most two decimals, with no grouping and no trailing zeros.
                    // For example, with "," the value 12.5 gives "12,5", 3.456 rounds to "3,46"
                    // and 7.0 gives "7".
                    DecimalFormat decimalFormat = new DecimalFormat("#.##", symbols);
                    String formattedResult = decimalFormat.format(((Number) (row[i])).doubleValue());
                    csvBuilder.appendValue(formattedResult);
                } else {
                    csvBuilder.appendValue(Objects.toString(row[i], ""));
                }
            }
        }
    }

    /**
     * Builds the name as prefix_timestamp_NNN.extension from path[0] and path[1]. For example,
     * ["report","CSV"] with suffix 7 gives "report_<17-digit stamp>_007.CSV". path must hold at
     * least two entries. The value FilesUtil returns is what the caller stores as FILENAME.
     */
    public String toFile(CsvBuilder csvBuilder, String dirOutput, String[] path,
                         ExtractionEnum extractionEnum, int fileSufix, ZonedDateTime dateForName) {
        String fileName = path[0] + "_" + dateForName.format(DateTimeFormatter.ofPattern(ExtractionService.PATTERN_DATE_FOR_NAME))
                + "_" + String.format("%03d", fileSufix) + "." + path[1];

        return FilesUtil.generateCsvBuilder(csvBuilder, dirOutput, fileName, EXTENSION_EXTRACTION_TEMP_FILE_DEFAULT);

    }

    /**
     * Keeps the suffix within three digits: 0 becomes 1 and 998 becomes 999. After 999 the count
     * goes back to 1, not 0.
     */
    public int calculateFileSufix3Digits(int fileSuffix) {
        if (fileSuffix == 999) {
            return 1;
        } else {
            return fileSuffix + 1;
        }
    }

    /**
     * Runs one whole export. It first resolves parameters and output settings, then pages through
     * getRows until a page comes back empty, writing one file per page. It then stores the totals,
     * pauses and, when allowed, schedules the extension-change task.
     */
    public void runExtractionExecuteScript(Map<String, Object> executeContext,
                                           ExtractionEnum extractionCodeEnum,
                                           Long pauseEnMs,
                                           Long delaisTraitementChangeExtensionEnMs, boolean isAllowedChangeExtension) throws BusinessException {

        Map<String, Object> parameters = new HashMap<>();
        // The list is flat, in triples of name, type and default. Its size must be a multiple of
        // three, or get(i + 1) or get(i + 2) runs past the end.
        List<Object> extractionParams = ExtractionEnum.getParamsByCode(extractionCodeEnum);
        if (!CollectionUtils.isEmpty(extractionParams)) {
            for (int i = 0; i < extractionParams.size(); i = i + 3) {
                String keyName = (String) extractionParams.get(i);
                Class<?> typeClass = (Class<?>) extractionParams.get(i + 1);
                Object defaulValue = extractionParams.get(i + 2);
                // Only String and Long entries are added to parameters. A triple of any other type
                // puts nothing into the map.
                if (typeClass == String.class) {
                    parameters.put(keyName, ScriptUtil.getParamStringFromMethodContext(executeContext, keyName, (String) defaulValue));
                } else if (typeClass == Long.class) {
                    parameters.put(keyName, ScriptUtil.getParamLongFromMethodContext(executeContext, keyName, (Long) defaulValue));
                }
            }
        }

        String pathRelatif = extractionCodeEnum.getPathRelatifDefault();

        // get parameters "FILE_SEPARATOR" and "DECIMAL_SEPARATOR" from methodContext
        String separateurDansFichier = ScriptUtil.getParamStringFromMethodContext(executeContext, "FILE_SEPARATOR", ",");
        // "." is the default decimal separator. Any other value makes addLineToCsv rewrite numeric
        // values with its first character.
        String separateurDecimal = ScriptUtil.getParamStringFromMethodContext(executeContext, "DECIMAL_SEPARATOR", ".");

        String extensionIntiale = ".csv";
        String extensionToChange = ".CSV";
        // String.valueOf turns a missing DIR or FILENAME into the text "null", not a null
        // reference.
        String dirOutput = String.valueOf(executeContext.get("DIR"));
        String filename = String.valueOf(executeContext.get("FILENAME"));
        // Only the part after the first dot is used as the extension, so "a.b.csv" gives "b". A
        // name without a dot takes the default extension.
        String[] tmpPath = filename.split("\\.");

        // For "report.csv" this gives tmpPath ["report","CSV"], extensionIntiale ".csv" and
        // extensionToChange ".CSV". For "report" the else branch gives ["report","CSV"] and keeps
        // the ".csv" default.
        if ( tmpPath != null && tmpPath.length > 1) {
            extensionIntiale = "." + tmpPath[1];
            extensionToChange = "." + tmpPath[1].toUpperCase();
            tmpPath[1] = tmpPath[1].toUpperCase();
        } else {
            tmpPath = new String[] { filename, extensionToChange.substring(1) };
        }
        // Marker for the default data root. Its case differs when storage is S3, so the match
        // below depends on the storage type.
        String pathDefault = "opencelldata/default/";
        if (FilesUtil.isStorageTypeS3()) {
            pathDefault = "opencellData/default/";
        }
        int index = dirOutput.indexOf(pathDefault);

        // When DIR contains the marker, the relative path is whatever follows it. For example,
        // ".../default/exports/x" gives "exports/x". Otherwise the enum's default stays.
        if (index != -1) {
        	pathRelatif = dirOutput.substring(index + pathDefault.length());
        }
        // Strips every leading slash, so "/exports" and "//exports" both become "exports".
        pathRelatif = pathRelatif.replaceFirst("^/+", "");

        List<Object[]> rows = null;
        // LINE_COUNT is read here as the page size, before the loop ends and overwrites it with
        // the total.
        int limit = ScriptUtil.getParamIntFromMethodContext(executeContext, "LINE_COUNT", ConstantUtil.MAX_LINE_PER_FILE);
        int offset = 0;
        int fileSufix = 0;
        // This builder is replaced for each page with data, so each file holds only its own page.
        CsvBuilder csvBuilder = new CsvBuilder(separateurDansFichier, false);
        int totalRows = 0;
        // Taken once, so every file of this run carries the same timestamp and only the suffix
        // tells them apart.
        ZonedDateTime dateForName = ZonedDateTime.now();
        do {
            // A page shorter than limit is still followed by one more query, and the loop stops at
            // the first empty page. For example, 2500 rows with limit 1000 give pages of 1000,
            // 1000 and 500, then an empty page at offset 3000.
            rows = getRows(extractionCodeEnum, limit, offset, parameters);
            int rowsNumber = rows.size();
            totalRows = totalRows + rowsNumber;
            if (rowsNumber > 0) {
                csvBuilder = new CsvBuilder(separateurDansFichier, false);
                boolean fisrtLine = true;
                for (Object[] row : rows) {
                    // startNewLine is called only before the second and later rows, so the data
                    // does not begin with an empty line.
                    if (!fisrtLine) {
                        csvBuilder.startNewLine();
                    }
                    fisrtLine = false;
                    addLineToCsv(csvBuilder, row, separateurDecimal);
                }
                String result = toFile(csvBuilder, dirOutput, tmpPath, extractionCodeEnum, fileSufix, dateForName);
                // Overwritten on each page, so after the loop FILENAME holds the name returned for
                // the last file. In the 2500-row example that is the file with suffix 002.
                executeContext.put("FILENAME", result);
                offset = offset + limit;
                fileSufix = calculateFileSufix3Digits(fileSufix);
            }
        } while(!Objects.isNull(rows) && rows.size() > 0) ;
        // The total of all pages, 2500 in the example, replacing the page size that was read from
        // the same key.
        executeContext.put("LINE_COUNT", totalRows);
        // Runs after all pages are written and before any extension-change task is scheduled.
        ScriptUtil.pause(pauseEnMs);

        if (isAllowedChangeExtension) {
            // These three entries are set before scheduling, so the task sees them in the context
            // map.
            executeContext.put("pathRelatif", pathRelatif);
            executeContext.put("extensionFinale", extensionIntiale.toLowerCase());
            executeContext.put("extensionToChange", extensionToChange);
            // Créer un ScheduledExecutorService avec un seul thread
            ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
            // Configurer une tâche à exécuter après un délai en milliseconde
            scheduler.schedule(() -> {
                // Runs on the scheduler's thread after the delay, reading the same executeContext
                // map after this method has returned.
                ScriptUtil.processFilesToTransfert(executeContext, isAllowedChangeExtension, pauseEnMs, false);
            }, delaisTraitementChangeExtensionEnMs, TimeUnit.MILLISECONDS);
            // The scheduled task still runs; the thread ends after it.
            scheduler.shutdown();
        }
    }
}
