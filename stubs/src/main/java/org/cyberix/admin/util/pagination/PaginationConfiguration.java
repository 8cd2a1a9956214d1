// Stand-in for the platform class org.cyberix.admin.util.pagination.PaginationConfiguration.
package org.cyberix.admin.util.pagination;

import java.util.List;
import java.util.Map;

import lombok.Getter;

/** Paging and sorting of a list query; sortFieldsAndOrders alternates field names and org.primefaces SortOrder values (filters, fullTextFilter and fetchFields are not used). */
@Getter
public class PaginationConfiguration {

    private final Integer firstRow;
    private final Integer numberOfRows;
    private final Object[] sortFieldsAndOrders;

    public PaginationConfiguration(Integer firstRow, Integer numberOfRows, Map<String, Object> filters, String fullTextFilter,
            List<String> fetchFields, Object... sortFieldsAndOrders) {
        this.firstRow = firstRow;
        this.numberOfRows = numberOfRows;
        this.sortFieldsAndOrders = sortFieldsAndOrders;
    }
}
