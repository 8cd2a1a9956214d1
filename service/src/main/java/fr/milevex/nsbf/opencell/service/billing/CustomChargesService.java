/*
 * Lists invoiced rated transactions for the charges API. getCustomChargesDto builds a native
 * select and a native count over the same joins, appends the same optional filters to both as
 * named parameters, and binds one shared parameter map to each. The count is checked against the
 * provider's MAX_RESULT_FOR_API_CHARGE setting before the select runs with limit and offset, so a
 * search that is too wide fails rather than being paged. mapObject then turns each row into a
 * CustomChargesDto and wraps the list with a page built from the limit and the unpaged count.
 */
package fr.milevex.nsbf.opencell.service.billing;

import fr.milevex.nsbf.opencell.dto.apiManagement.ChargeSortDto;
import fr.milevex.nsbf.opencell.dto.apiManagement.PageDto;
import fr.milevex.nsbf.opencell.dto.charge.ChargeColumnToSort;
import fr.milevex.nsbf.opencell.dto.charge.ChargeFilterDto;
import fr.milevex.nsbf.opencell.dto.charge.ChargesApiResponseDto;
import fr.milevex.nsbf.opencell.dto.charge.CustomChargesDto;
import fr.milevex.nsbf.opencell.dto.util.SortOrderEnum;
import fr.milevex.nsbf.opencell.mapper.Charges.CustomChargesMapper;
import fr.milevex.nsbf.opencell.service.util.QueryUtil;
import fr.milevex.nsbf.opencell.util.list.ListUtil;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.ejb.Stateless;
import javax.inject.Inject;
import javax.persistence.PersistenceException;
import javax.persistence.Query;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.model.billing.RatedTransaction;
import org.cyberix.service.base.PersistenceService;
import org.cyberix.service.crm.impl.ProviderService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * Searches the invoiced rated transactions (charges) for the API, with native SQL and paging.
 */
@Stateless
public class CustomChargesService extends PersistenceService<RatedTransaction> {
    private static final Logger LOGGER = LoggerFactory.getLogger(CustomChargesService.class);

    /**
     * Gives the provider whose custom field caps how many matching charges a search may have.
     */
    @Inject
    private ProviderService providerService;

    /**
     * Builds one native select and one native count over the same FROM and filters, and rejects
     * the request when the count exceeds the provider limit. With a null filter no condition and
     * no ORDER BY are added. The select columns follow ChargeColumnToSort, the order
     * CustomChargesMapper reads.
     */
    @SuppressWarnings("unchecked")
    public ChargesApiResponseDto getCustomChargesDto(Integer limit, Integer offset, ChargeFilterDto chargeFilterDto) {

        // A key is put here only together with the condition that uses it, and that condition goes
        // into both queries, so every parameter bound below exists in both SQL texts.
        Map<String, Object> parameters = new HashMap<>();

        // The catch below logs and rethrows only argument, state and persistence errors, so a
        // BusinessException from the limit check passes through without being logged here.
        try {
            String selectCount = " Select count(*) ";
            // usage_date is formatted with to_char, so the charge date reaches the mapper as text
            // in the yyyy-MM-dd form and not as a date.
            String select = "SELECT bi.invoice_number as \"invoice_number\","
                    + "\nbrt.code as \"charge_type\","
                    + "\nbrt.description as \"description\","
                    + "\nbrt.amount_with_tax as \"amount\","
                    + "\nbrt.amount_without_tax as \"amount_without_tax\","
                    + "\nbrt.amount_tax as \"tva_amount\","
                    + "\nbrt.tax_percent as \"tva_rate\","
                    + "\nto_char(brt.usage_date,'yyyy-MM-dd') as \"charge_date\","
                    + "\nbba.description as \"user_reference\" \n";

            // Only rated transactions attached to an invoice line of an invoice are listed. The
            // WHERE is always present so every filter below can be appended as " AND ...".
            String sqlFrom = "from billing_rated_transaction brt"
                    + "\ninner join billing_invoice_line bil on bil.id = brt.invoice_line_id"
                    + "\ninner join billing_invoice bi on bi.id = bil.invoice_id"
                    + "\ninner join billing_billing_account bba on bba.id = bi.billing_account_id"
                    + "\nwhere 1 = 1 ";

            StringBuilder finalQuerySelect = new StringBuilder(select);
            finalQuerySelect.append(sqlFrom);

            StringBuilder finalQueryCount = new StringBuilder(selectCount);
            finalQueryCount.append(sqlFrom);

            if (chargeFilterDto != null) {
                List<String> chargeType = chargeFilterDto.createListLabelChargeType();
                Date dateMin = chargeFilterDto.getDateMin();
                Date dateMax = chargeFilterDto.getDateMax();
                BigDecimal amountMin = chargeFilterDto.getAmountMin();
                BigDecimal amountMax = chargeFilterDto.getAmountMax();
                String invoiceNumber = chargeFilterDto.getInvoiceNumber();
                String userReference = chargeFilterDto.getUserReference();
                ChargeSortDto chargeSort = chargeFilterDto.getSort();

                // A null or empty type list adds no condition, so every charge type is kept.
                if (ListUtil.isNotNullOrEmpty(chargeType)) {
                    finalQuerySelect.append(" AND brt.code IN (:chargeType)");
                    finalQueryCount.append(" AND brt.code IN (:chargeType)");
                    parameters.put("chargeType", chargeType);
                }

                // Both date bounds give an inclusive BETWEEN, and a single bound gives one
                // comparison; for example, only dateMax gives usage_date <= :dateMax and binds
                // dateMax alone.
                if (dateMin != null && dateMax != null) {
                    finalQuerySelect.append(" AND brt.usage_date BETWEEN :dateMin AND :dateMax");
                    finalQueryCount.append(" AND brt.usage_date BETWEEN :dateMin AND :dateMax");
                    parameters.put("dateMin", dateMin);
                    parameters.put("dateMax", dateMax);
                } else if (dateMin != null) {
                    finalQuerySelect.append(" AND brt.usage_date >= :dateMin");
                    finalQueryCount.append(" AND brt.usage_date >= :dateMin");
                    parameters.put("dateMin", dateMin);
                } else if (dateMax != null) {
                    finalQuerySelect.append(" AND brt.usage_date <= :dateMax");
                    finalQueryCount.append(" AND brt.usage_date <= :dateMax");
                    parameters.put("dateMax", dateMax);
                }

                // Amounts are filtered on amount_with_tax, the column returned as amount, with the
                // same inclusive rules as dates; amountMin 10 and amountMax 50 keep rows of
                // exactly 10 and exactly 50.
                if (amountMin != null && amountMax != null) {
                    finalQuerySelect.append(" AND brt.amount_with_tax BETWEEN :amountMin AND :amountMax");
                    finalQueryCount.append(" AND brt.amount_with_tax BETWEEN :amountMin AND :amountMax");
                    parameters.put("amountMin", amountMin);
                    parameters.put("amountMax", amountMax);
                } else if (amountMin != null) {
                    finalQuerySelect.append(" AND brt.amount_with_tax >= :amountMin");
                    finalQueryCount.append(" AND brt.amount_with_tax >= :amountMin");
                    parameters.put("amountMin", amountMin);
                } else if (amountMax != null) {
                    finalQuerySelect.append(" AND brt.amount_with_tax <= :amountMax");
                    finalQueryCount.append(" AND brt.amount_with_tax <= :amountMax");
                    parameters.put("amountMax", amountMax);
                }

                // Only a null value skips this condition; any other value must match the invoice
                // number exactly.
                if (invoiceNumber != null) {
                    finalQuerySelect.append(" AND bi.invoice_number = :invoiceNumber");
                    finalQueryCount.append(" AND bi.invoice_number = :invoiceNumber");
                    parameters.put("invoiceNumber", invoiceNumber);
                }

                // The user reference is compared with the billing account description, the same
                // column the select returns as user_reference.
                if (userReference != null) {
                    finalQuerySelect.append(" AND bba.description = :userReference");
                    finalQueryCount.append(" AND bba.description = :userReference");
                    parameters.put("userReference", userReference);
                }

                // Sorting is added only to the select. The order is descending unless ASC is
                // explicitly requested; without a sort column the newest charge date comes first.
                String defaultSort = ChargeColumnToSort.CHARGE_DATE.getFormattedSortColum();
                if (!Objects.isNull(chargeSort) && !Objects.isNull(chargeSort.getChargeColumnToSort())) {
                    finalQuerySelect.append(" ORDER BY ");
                    finalQuerySelect.append(chargeSort.getChargeColumnToSort().getFormattedSortColum());
                    String sortOrder = " DESC";
                    // A sort column with no order, or with any order other than ASC, ends with
                    // DESC.
                    if (!Objects.isNull(chargeSort.getSortOrder()) && chargeSort.getSortOrder().equals(SortOrderEnum.ASC)) {
                        sortOrder = " ASC";
                    }
                    finalQuerySelect.append(sortOrder);
                } else {
                    finalQuerySelect.append(" ORDER BY ").append(defaultSort).append(" DESC");
                }
            }

            // Both queries carry the same WHERE text, so the count equals the number of rows the
            // select would return before paging.
            Query querySelect = getEntityManager().createNativeQuery(finalQuerySelect.toString());
            Query queryCount = getEntityManager().createNativeQuery(finalQueryCount.toString());

            for (Map.Entry<String, Object> entryMap : parameters.entrySet()) {
                querySelect.setParameter(entryMap.getKey(), entryMap.getValue());
                queryCount.setParameter(entryMap.getKey(), entryMap.getValue());
            }

            // The cast expects count(*) to come back as a BigInteger; the intValue that follows
            // turns it into an int.
            int numberOfRecords = ((BigInteger) queryCount.getSingleResult()).intValue();

            // The setting is cast to Long and unboxed, so it must hold a Long; a null or any other
            // type throws before the limit is compared.
            long maxResult = (Long) providerService.getProvider().getCfValueAsNullIfBlankOrEmpty("MAX_RESULT_FOR_API_CHARGE");
            // The comparison is strict: with a maximum of 1000, a count of exactly 1000 passes,
            // while 1001 throws and the select never runs.
            if (numberOfRecords > maxResult) {
                throw new BusinessException("There are more " + maxResult + " results. Add filters");
            }

            // Paging is applied to the select only, so the count stays the full filtered total
            // that is later reported as the page total.
            QueryUtil.setMaxResult(limit, querySelect);
            QueryUtil.setFirstResult(offset, querySelect);

            List<Object[]> result = querySelect.getResultList();

            // An empty result returns no PageDto at all, not a page with a total of zero; for
            // example, an offset past the last row gives a null page and an empty list even when
            // numberOfRecords is above zero.
            if (CollectionUtils.isEmpty(result)) {
                return new ChargesApiResponseDto(null, Collections.emptyList());
            }
            return mapObject(result, limit, numberOfRecords);
        } catch (IllegalArgumentException | IllegalStateException | PersistenceException e) {
            // Rethrowing the same exception keeps its type, so callers still see the original
            // error after it has been logged.
            LOGGER.error("Error occurred during get", e);
            throw e;
        }
    }

    /**
     * Maps each row with CustomChargesMapper in query order. The page takes the requested limit
     * as its size and the unpaged count as its total.
     */
    public ChargesApiResponseDto mapObject(List<Object[]> result, Integer numberElementByPage, Integer totalElement) {
        List<CustomChargesDto> customChargesDtoList = new ArrayList<>();
        // The page size is the requested limit even when fewer rows came back, so a last page of 3
        // rows with a limit of 10 reports 10.
        PageDto pageDto = new PageDto(numberElementByPage, totalElement);

        // The list keeps the row order of the select, so the ORDER BY chosen above is also the
        // order of the API response.
        for (Object[] customCharge : result) {
            CustomChargesDto customChargesDto = CustomChargesMapper.map(customCharge);
            customChargesDtoList.add(customChargesDto);
        }
        return new ChargesApiResponseDto(pageDto, customChargesDtoList);
    }
}
