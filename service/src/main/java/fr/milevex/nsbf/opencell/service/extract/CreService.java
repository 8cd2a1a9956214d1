/*
 * Extracts invoice and payment accounting rows from the billing database through native PostgreSQL
 * queries and helps write them out as files whose names carry a three-digit counter. getRows and
 * getRowsForCatchUp build a query from fixed SQL parts around a day condition. That condition is
 * yesterday by default, or an inclusive date range from the caller. Each call returns one page of
 * Object[] rows, chosen by offset and max results. A caller passes each row to addLineToCsv,
 * builds the header fields with createHeader, writes through toFile and asks calculateFileSufix
 * for the next counter. The service keeps no state between calls; the CsvBuilder and the counter
 * stay with the caller.
 */
package fr.milevex.nsbf.opencell.service.extract;

import fr.milevex.nsbf.opencell.dto.util.FilesUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.ejb.Stateless;
import javax.persistence.PersistenceException;
import javax.persistence.Query;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.commons.utils.CsvBuilder;
import org.cyberix.model.payments.AccountOperation;
import org.cyberix.service.base.PersistenceService;

/**
 * Stateless EJB whose queries go through the entity manager that PersistenceService provides; the
 * native queries here return untyped Object[] rows, not AccountOperation entities.
 */
@Stateless
public class CreService extends PersistenceService<AccountOperation> {
    /**
     * Passed to FilesUtil with codeCre appended, so code "F" gives ".CSV_CRE_TMPF".
     */
    public static final String EXTENSION_EXTRACTION_CRE_TEMP_FILE_DEFAULT = ".CSV_CRE_TMP";

	/**
	 * First branch of the invoice union: one row per rated transaction with its usage record, for
	 * usage days that are not capped. This branch and every other branch end with an inner join
	 * and have no WHERE. The day condition and the status filters that follow each start with
	 * "and", so they extend that join's ON clause, which for an inner join filters rows. Amounts
	 * are made positive and the sign moves to Sens: -12.34 with tax gives 12.34 and CREDIT, and
	 * zero also gives CREDIT.
	 */
	public static final String CRE_INVOICE_PART_1 = """
			select '1' as "Type enregistrement",
				'FACTURATION' as "Operation",
				to_char(ao.invoice_date, 'DD/MM/YYYY HH24:MI') as "Date comptable",
			abs(round(rt.amount_without_tax,2)) as "Montant HT",
			abs(round(rt.amount_with_tax,2)) as "Montant TTC",
				case when rt.amount_with_tax > 0 then 'DEBIT' else 'CREDIT' end as "Sens",
				COALESCE(cs.code,'') as "Commerçant",
				COALESCE(cast(cast(cast(sub.cf_values as json) #>> '{T2U_contract, 0}' as json) ->> 'string' as text),'')  as "N° contrat commercial",
				'PP' as "Type client payeur",
				'STANDARD' as "Profil porteur",
				'FACTURE' as "Type objet",
				COALESCE(bi.invoice_number,'') as "N° objet",
				 ot.description as "Produit",
				'PP' as "Sous-produit",
				COALESCE(to_char(re.event_date, 'DD/MM/YYYY HH24:MI'),'') as "Date prestation",
				COALESCE(rt.code,'') as "TypeCharge",
				COALESCE(UPPER(rt.description),'') as "Libellé",
				COALESCE(re.parameter_6,'') as "Id déplacement",
			    COALESCE(re.parameter_8,'') as "Mode tarifaire",
			     COALESCE(CAST(trunc(re.decimal_parameter_1,0) AS text), '') as "Zonage début",
			     COALESCE(CAST(trunc(re.decimal_parameter_2,0) AS text), '') as "Zonage fin"
			from billing_rated_transaction rt\s
			inner join rating_edr re on re.id = rt.edr_id\s
			inner join billing_invoice_line bil on bil.id = rt.invoice_line_id\s
			inner join billing_invoice bi on bi.id = bil.invoice_id\s
			inner join ar_account_operation ao on bi.recorded_invoice_id = ao.id
			inner join crm_seller cs on ao.seller_id = cs.id\s
			inner join billing_subscription sub on sub.id = rt.subscription_id\s
			inner join cat_offer_template ot on sub.offer_id = ot.id\s
			""";

	/**
	 * Closes the first branch by dropping every access code and day pair that has a record with
	 * parameter_2 'PLAFOND'. It then opens the second branch, which sums those capped pairs
	 * instead. There, Sens is fixed to DEBIT, the service date is the latest event, and the zones
	 * run from the lowest start to the highest end.
	 */
	private static final String CRE_INVOICE_PART_2 = """
			and bi.status = 'VALIDATED'
			and bi.payment_status IN ('NONE', 'PENDING')\s
			and (re.access_code, to_char(re.event_date, 'DD/MM/YYYY')) not in (
				select distinct edr2.access_code, to_char(edr2.event_date, 'DD/MM/YYYY') \s
				from rating_edr edr2\s
				where edr2.parameter_2 = 'PLAFOND'
			)
			UNION ALL\s
			select '1' as "Type enregistrement",
				'FACTURATION' as "Operation",
				to_char(ao.invoice_date, 'DD/MM/YYYY HH24:MI') as "Date comptable",
			abs(ROUND(SUM(rt.amount_without_tax),2)) as "Montant HT",
			abs(ROUND(SUM(rt.amount_with_tax),2)) as "Montant TTC",
				'DEBIT' as "Sens",
				COALESCE(cs.code,'') as "Commerçant",
				COALESCE(cast(cast(cast(sub.cf_values as json) #>> '{T2U_contract, 0}' as json) ->> 'string' as text),'')  as "N° contrat commercial",
				'PP' as "Type client payeur",
				'STANDARD' as "Profil porteur",
				'FACTURE' as "Type objet",
				 COALESCE(bi.invoice_number,'') as "N° objet",
				 ot.description as "Produit",
				'PP' as "Sous-produit",
				COALESCE(to_char(max(re.event_date), 'DD/MM/YYYY HH24:MI'),'') as "Date prestation",
				'DEPLACEMENT PLAFONNE' as "TypeCharge",
				'DEPLACEMENT PLAFONNE' as "Libellé",
				'' as "Id déplacement",
			    '' as "Mode tarifaire",
			    COALESCE(CAST(trunc(MIN(re.decimal_parameter_1),0) AS text),'') as "Zonage début",
			    COALESCE(CAST(trunc(MAX(re.decimal_parameter_2),0) AS text),'') as "Zonage fin"
			from billing_rated_transaction rt\s
			inner join rating_edr re on re.id = rt.edr_id\s
			inner join billing_invoice_line bil on bil.id = rt.invoice_line_id\s
			inner join billing_invoice bi on bi.id = bil.invoice_id\s
			inner join ar_account_operation ao on bi.recorded_invoice_id = ao.id
			inner join crm_seller cs on ao.seller_id = cs.id\s
			inner join billing_subscription sub on sub.id = rt.subscription_id
			inner join cat_offer_template ot on sub.offer_id = ot.id\s
			""";
	
	/**
	 * Default invoice day: the validation status date, cut to the day, equals the day before the
	 * database's current date. It is inserted once into each of the four branches.
	 */
	private static final String CRE_INVOICE_TEMPORAL_CONDITION = """
			and date_trunc('day', bi.status_date) = cast(now()- interval '1d' as Date)
			""";

	/**
	 * Keeps only the capped pairs and groups them, giving one 'DEPLACEMENT PLAFONNE' row per
	 * invoice, seller, subscription values, offer and event day. Grouping on the day text rather
	 * than the timestamp merges several trips of one day. The third branch then lists rated
	 * transactions without joining usage records, using the usage date as service date and leaving
	 * the trip and zone columns empty.
	 */
	private static final String CRE_INVOICE_PART_3 = """
			and bi.status = 'VALIDATED'
			and bi.payment_status IN ('NONE', 'PENDING')\s
			and (re.access_code, to_char(re.event_date, 'DD/MM/YYYY')) in (
				select distinct edr2.access_code,to_char(edr2.event_date, 'DD/MM/YYYY')
				from rating_edr edr2\s
				where edr2.parameter_2 = 'PLAFOND'
			)
			group by ao.invoice_date, ao.transaction_category, cs.code, sub.cf_values, bi.invoice_number, to_char(re.event_date, 'DD/MM/YYYY'), ot.description\s
			UNION ALL
			select '1' as "Type enregistrement",
				'FACTURATION' as "Operation",
				to_char(ao.invoice_date, 'DD/MM/YYYY HH24:MI') as "Date comptable",
			abs(round(rt.amount_without_tax,2)) as "Montant HT",
			abs(round(rt.amount_with_tax,2)) as "Montant TTC",
				case when rt.amount_with_tax > 0 then 'DEBIT' else 'CREDIT' end as "Sens",
				COALESCE(cs.code,'') as "Commerçant",
				 COALESCE(cast(cast(cast(sub.cf_values as json) #>> '{T2U_contract, 0}' as json) ->> 'string' as text),'')  as "N° contrat commercial",
				'PP' as "Type client payeur",
				'STANDARD' as "Profil porteur",
				'FACTURE' as "Type objet",
				COALESCE(bi.invoice_number,'') as "N° objet",
				 ot.description as "Produit",
				'PP' as "Sous-produit",
				COALESCE(to_char(rt.usage_date , 'DD/MM/YYYY HH24:MI'),'') as "Date prestation",
				COALESCE(rt.code,'') as "TypeCharge",
				COALESCE(UPPER(rt.description),'') as  "Libellé ",
				'' as "Id déplacement",
			    '' as "Mode tarifaire",
			    '' as "Zonage début",
			    '' as "Zonage fin"
			from billing_rated_transaction rt\s
			inner join billing_invoice_line bil on bil.id = rt.invoice_line_id\s
			inner join billing_invoice bi on bi.id = bil.invoice_id\s
			inner join ar_account_operation ao on bi.recorded_invoice_id = ao.id
			inner join crm_seller cs on ao.seller_id = cs.id\s
			inner join billing_subscription sub on sub.id = rt.subscription_id\s
			inner join cat_offer_template ot on sub.offer_id = ot.id\s
			""";

	/**
	 * Filters the third branch on validated, unpaid or pending invoices and drops three rated
	 * transaction codes. The fourth branch reads invoice lines, with their accounting article as
	 * the charge type. It reaches subscriptions through the user accounts of the invoice's billing
	 * account, so a line appears once per subscription found that way.
	 */
	private static final String CRE_INVOICE_PART_4 = """
			and bi.status = 'VALIDATED'
			and bi.payment_status IN ('NONE', 'PENDING')\s
			and rt.code not in ('DEPLACEMENT','PLAFOND_JOURNALIER','CH_IDFM_OS_RESILIATION')
			UNION ALL\s
			select '1' as "Type enregistrement",
				'FACTURATION' as "Operation",
				to_char(ao.invoice_date, 'DD/MM/YYYY HH24:MI') as "Date comptable",
				abs(round(bil.amount_without_tax,2)) as "Montant HT",
				abs(round(bil.amount_with_tax,2)) as "Montant TTC",
				case when bil.amount_with_tax > 0 then 'DEBIT' else 'CREDIT' end as "Sens",
				COALESCE(cs.code,'') as "Commerçant",
				COALESCE(cast(cast(cast(sub.cf_values as json) #>> '{T2U_contract, 0}' as json) ->> 'string' as text),'')  as "N° contrat commercial",
				'PP' as "Type client payeur",
				'STANDARD' as "Profil porteur",
				'FACTURE' as "Type objet",
				COALESCE(bi.invoice_number,'') as "N° objet",
				 ot.description as "Produit",
				'PP' as "Sous-produit",
				COALESCE(to_char(bil.value_date , 'DD/MM/YYYY HH24:MI'),'') as "Date prestation",
				COALESCE(baa.code,'') as "TypeCharge",
				COALESCE(UPPER(baa.description),'') as  "Libellé ",
				'' as "Id déplacement",
			    '' as "Mode tarifaire",
			    '' as "Zonage début",
			    '' as "Zonage fin"
			from billing_invoice_line bil\s
			inner join billing_accounting_article baa on bil.accounting_article_id = baa.id
			inner join billing_invoice bi on bi.id = bil.invoice_id\s
			inner join ar_account_operation ao on bi.recorded_invoice_id = ao.id
			inner join crm_seller cs on ao.seller_id = cs.id\s
			inner join billing_user_account bua on bi.billing_account_id = bua.billing_account_id
			inner join billing_subscription sub on sub.user_account_id = bua.id\s
			inner join cat_offer_template ot on sub.offer_id = ot.id\s
				""";

	/**
	 * Applies the same status rules to the fourth branch and excludes five article codes. The
	 * order by uses column positions shared by all four branches: 12 is the invoice number, 15 to
	 * 18 are service date, charge type, label and trip id. Then come accounting date, both
	 * amounts, direction, seller, contract and product, and last the three remaining trip columns.
	 */
	private static final String CRE_INVOICE_PART_5 = """
			and bi.status = 'VALIDATED'
			and bi.payment_status IN ('NONE', 'PENDING')\s
			and baa.code not in ('DEPLACEMENT','PLAFOND_JOURNALIER','REMBOURSEMENT_DEPLACEMENT','REMBOURSEMENT_MONTANT_GLOBAL','CH_IDFM_OS_RESILIATION')
			order by 12, 15, 16, 17, 18, 3, 4, 5, 6, 7, 8, 13, 19, 20, 21""";

	/**
	 * Payment query over account operations other than the two invoice codes, with 15 columns
	 * whose first twelve follow the invoice layout. The invoice is matched by number, taken from
	 * the direct debit item reference when there is one, else from the operation reference. Cheque
	 * payments take their object number from the 'I' operation sharing their matching code. The
	 * payment means and transaction reference are chosen by operation code, and the listed reject
	 * and write-off codes get an empty payment means.
	 */
	private static final String CRE_PAYMENT_PART_1 = """
			select '1' as "Type enregistrement",
			ao.code as "Operation",
			to_char(ao.transaction_date, 'DD/MM/YYYY HH24:MI') as "Date comptable",
			case when ao.code = 'REF_DDT' then abs(round(inv.amount_without_tax,2)) else round(ao.amount_without_tax ,2) end as "Montant HT",
			round(ao.amount,2)as "Montant TTC",
			ao.transaction_category as "Sens",
			case when ao.payment_info1 is not null then ao.payment_info1 else 'IDFM' end as "Commerçant",\s
			COALESCE(cast(cast(cast(bs.cf_values as json) #>> '{T2U_contract, 0}' as json) ->> 'string' as text), '') as "N° contrat commercial",
			'PP' as "Type client payeur",
			'STANDARD' as "Profil porteur",
			'FACTURE' as "Type objet",
			case when (ao.code = 'PAY_DDT' or ao.code ='REF_DDT') then inv.invoice_number
			when ao.code =  'PAY_CHK' then (
			select aao.reference as "id"
			from ar_account_operation aao\s
			inner join ar_matching_amount ama on ama.account_operation_id = aao.id
			where ama.matching_code_id = ma.matching_code_id
			and aao.transaction_type = 'I'
			)
			else ao.reference
			end as "N° objet",
			case when ao.code = 'PAY_DDT' then 'PRELEVEMENT SEPA'
			when ao.code = 'PAY_CHK' then 'CHEQUE'
			when ao.code = 'REF_DDT' then 'VIREMENT SEPA'
			when ao.code = 'PAY_CRD' then 'CARTE BANCAIRE'
			when ao.code = 'PAY_CSH' then 'ESPECES'
			when ao.code = 'PAY_VCH' then 'CHEQUE MOBILITE'
			when ao.code not in ('REJ_DDT','REJ_RDD','WRITE_OFF','PRO_DIV','REJ_CRD','REJ_CHK','REJ_DBT_CHK') then COALESCE(upper(aot.description), '')
			else '' end as" Moyen de paiement",
			case when (ao.code = 'PAY_DDT' or ao.code = 'REF_DDT') then concat(inv.invoice_number, '-',aao3.id,'-',ao.ddrequest_item_id)
			when (ao.code = 'PAY_CHK' and cast(cast(cast(ao.cf_values as json) #>> '{MoyenDePaiementFacture, 0}' as json) ->> 'string' as text) is not null)  then cast(cast(cast(ao.cf_values as json) #>> '{MoyenDePaiementFacture, 0}' as json) ->> 'string' as text)
			when (ao.code = 'PAY_CHK' and cast(cast(cast(ao.cf_values as json) #>> '{MoyenDePaiementFacture, 0}' as json) ->> 'string' as text) is null)  then COALESCE(ao.payment_info, concat('OC',ao.id), '')
			when (ao.code IN ('PAY_CRD', 'PAY_CSH', 'PAY_VCH')) then concat('OC',ao.id)
			when (ao.payment_info is not null) then ao.payment_info\s
			else ''
			end as "Référence transaction",\s
			case when (ao.bank_reference is not null) then ao.bank_reference
			else '' end as "Référence externe de la transaction"
			from public.ar_account_operation ao
			left join ar_ddrequest_item adi on ao.ddrequest_item_id = adi.id
			left join ar_matching_amount ma on ma.account_operation_id = ao.id
			left join billing_invoice inv on inv.invoice_number = COALESCE(adi.reference, ao.reference)
			left join ar_account_operation aao3 on inv.id = aao3.invoice_id\s
			left join ar_customer_account aca on aca.id = ao.customer_account_id\s
			left join billing_subscription bs on bs.code = aca.code\s
			left join ar_occ_template aot on aot.code = ao.code
			where ao.code not in ('INV_STD', 'INV_CRN')
			""";
	
	/**
	 * Matches the operations of yesterday, at any time of the day, as the catch-up condition does.
	 */
	private static final String CRE_PAYMENT_TEMPORAL_CONDITION = """
			and date_trunc('day', ao.transaction_date) = (date_trunc('day',now()) - interval '1d')
			""";
	
	/**
	 * Appended after the day condition, so it lands in the WHERE clause. It drops a card payment
	 * or card reject with matching status 'L' that shares a matching code with another card
	 * payment or reject, so a payment and the reject matched with it are both left out.
	 */
	private static final String CRE_PAYMENT_IGNORE_PAY_CRD_MATCHING_REJ_CDR_AND_VICE_VERSA = """
			 and not exists (
				 select 1\s
				 from ar_account_operation ao1
				 inner join ar_matching_amount ma1 on ma1.account_operation_id = ao1.id
				 inner join ar_matching_amount ma2 on ma2.matching_code_id = ma1.matching_code_id
				 inner join ar_account_operation ao2 on ma2.account_operation_id = ao2.id
				 where ao1.id = ao.id
					 and ao1.id!=ao2.id
					 and ao1.matching_status='L'
					 and ao1.code in ('PAY_CRD', 'REJ_CRD')
					 and ao2.code in ('PAY_CRD', 'REJ_CRD')
			)
			""";

	/**
	 * Offset and max results page through the payments in transaction order. The invoice union is
	 * ordered on its columns, from the invoice number on.
	 */
	private static final String CRE_PAYMENT_PART_2 = """
			order by ao.transaction_date""";

	/**
	 * Uses the default day condition for the chosen query: yesterday's validations for invoices,
	 * yesterday's transactions for payments.
	 */
	public List<Object[]> getRows(boolean isFacture, int maxResult, int offset) {
		return getRows(isFacture, maxResult, offset, null);
	}
	
	/**
	 * isFacture picks the invoice query, otherwise the payment query. temporalCondition must start
	 * with "and" because it is pasted after a join or a WHERE clause; null or empty means the
	 * default day. The text goes into the SQL as it is, without parameters.
	 */
	public List<Object[]> getRows(boolean isFacture, int maxResult, int offset, String temporalCondition){
		try {
			if (isFacture){
				if(temporalCondition == null || temporalCondition.isEmpty()) {
					temporalCondition = CRE_INVOICE_TEMPORAL_CONDITION;
				}
				// The same condition appears four times, once per branch. Paging applies to the
				// whole ordered union: offset 2000 with max 1000 returns rows 2001 to 3000.
				Query query = getEntityManager().createNativeQuery(
						CRE_INVOICE_PART_1 + temporalCondition + CRE_INVOICE_PART_2 + temporalCondition + CRE_INVOICE_PART_3 + temporalCondition + CRE_INVOICE_PART_4 + temporalCondition + CRE_INVOICE_PART_5).setMaxResults(maxResult).setFirstResult(offset);
				return query.getResultList();
			}
			else {
				if(temporalCondition == null || temporalCondition.isEmpty()) {
					temporalCondition = CRE_PAYMENT_TEMPORAL_CONDITION;
				}
				// A single condition here, followed by the card filter and the ordering by
				// transaction date.
				Query query = getEntityManager().createNativeQuery(
						CRE_PAYMENT_PART_1 + temporalCondition + CRE_PAYMENT_IGNORE_PAY_CRD_MATCHING_REJ_CDR_AND_VICE_VERSA + CRE_PAYMENT_PART_2).setMaxResults(maxResult).setFirstResult(offset);
				return query.getResultList();

			}
		} catch (IllegalArgumentException | IllegalStateException | PersistenceException e) {
			// A query failure is thrown, so that it is not taken for a day with no rows.
			throw new BusinessException(e);
		}
	}

	/**
	 * Runs the same extraction over an inclusive range of days instead of yesterday, with the same
	 * paging as getRows.
	 */
	public List<Object[]> getRowsForCatchUp(boolean isFacture, String dateMin, String dateMax, int maxResult, int offset) throws BusinessException {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date date1;
		Date date2;
		try {
			// SimpleDateFormat is lenient by default, so an out-of-range month or day rolls over,
			// and parse ignores any text after a valid date. A null input raises
			// NullPointerException, which is caught below.
			date1 = sdf.parse(dateMin);
			date2 = sdf.parse(dateMax);
		} catch (ParseException | NullPointerException parseException) {
			throw new BusinessException("dateMin or dateMax is not at the good format yyyy-MM-dd");
		}
		// A query failure comes back from getRows as a BusinessException.
		String dateConditionPart;
		// The parsed dates are formatted again before going into the SQL, so the literals always
		// take yyyy-MM-dd form whatever trailing text the caller gave. between is inclusive: equal
		// dates select one day, and a dateMin after dateMax selects none.
		if (isFacture){
			dateConditionPart = String.format(" and date_trunc('day', bi.status_date) between '%s' and '%s' \n ", sdf.format(date1), sdf.format(date2));
			return getRows(isFacture, maxResult, offset, dateConditionPart);
		}else{
			dateConditionPart = String.format(" and date_trunc('day', ao.transaction_date) between '%s' and '%s' \n ", sdf.format(date1), sdf.format(date2));
			return getRows(isFacture, maxResult, offset, dateConditionPart);
		}
	}

	/**
	 * Appends each cell to the builder in column order. A null builder makes this do nothing; row
	 * must not be null because its length is read.
	 */
	public void addLineToCsv(CsvBuilder csvBuilder, Object[] row) {
		if (csvBuilder != null) {
			int size = row.length;
			for (int i = 0; i < size; i++) {
				// A null cell is written as an empty value.
				csvBuilder.appendValue(Objects.toString(row[i], ""));
			}
		}
	}

	/**
	 * The name is path[0], an underscore, today's date as yyyyMMdd, codeCre, the counter on three
	 * digits, a dot and path[1]. Prefix "CRE", code "F", counter 7 and "csv" give
	 * CRE_yyyyMMddF007.csv, so path needs at least two elements. The string that FilesUtil returns
	 * is passed back.
	 */
	public String toFile(CsvBuilder csvBuilder, String dirOutput, String[] path, String codeCre, int fileSufix) {
		String fileName = path[0] +"_"+ ZonedDateTime.now().format(DateTimeFormatter.ofPattern(
				"yyyyMMdd")) +codeCre+String.format("%03d", fileSufix)+ "." + path[1];
		return	 FilesUtil.generateCsvBuilder(csvBuilder,  dirOutput, fileName, EXTENSION_EXTRACTION_CRE_TEMP_FILE_DEFAULT + codeCre);
	}

	/**
	 * Seven header fields in order: record type "0" (data rows carry "1"), identifier, the
	 * constant "07001", the counter on three digits, today's date as yyyyMMdd, the row count and a
	 * final "1". A counter of 5 gives "005", while 1000 keeps all four digits.
	 */
	public String[] createHeader(String identifier, int rowsNumber, int fileSufix) {
		return new String[]{"0", identifier, "07001", String.format("%03d",fileSufix), ZonedDateTime.now().format(
				DateTimeFormatter.ofPattern(
						"yyyyMMdd")), rowsNumber+"","1"};
	}
	
	/**
	 * Next file counter, wrapping from 999 to 1 so it stays within the three digits used by toFile
	 * and createHeader: 41 gives 42 and 999 gives 1. Any other value is simply incremented, so 0
	 * gives 1 and 1000 gives 1001.
	 */
	public int calculateFileSufix(int fileSuffix) {
		if(fileSuffix ==999) {
			return 1;
		}
		return fileSuffix+1;
	}
	
}
