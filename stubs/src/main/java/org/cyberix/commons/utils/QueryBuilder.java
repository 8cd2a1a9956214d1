// Stand-in for the platform class org.cyberix.commons.utils.QueryBuilder.
package org.cyberix.commons.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.cyberix.admin.util.pagination.PaginationConfiguration;
import org.primefaces.model.SortOrder;

/**
 * Builds "select alias from Entity alias where ... order by ..." with named parameters.
 * A criterion whose value is null is left out.
 */
public class QueryBuilder {

    private final String entityName;
    private final String alias;
    private final List<String> criteria = new ArrayList<>();
    private final Map<String, Object> parameters = new LinkedHashMap<>();
    private PaginationConfiguration paginationConfiguration;

    public QueryBuilder(Class<?> entityClass, String alias) {
        this.entityName = entityClass.getSimpleName();
        this.alias = alias;
    }

    /** alias.field = value. */
    public QueryBuilder addCriterionEntity(String field, Object value) {
        if (value != null) {
            criteria.add(alias + "." + field + " = :" + parameter(value));
        }
        return this;
    }

    /** alias.field < value (<= when inclusive); optional also accepts a null field. */
    public QueryBuilder addValueIsLessThanField(String field, Object value, boolean optional, boolean inclusive) {
        return compare(field, inclusive ? " <= " : " < ", value, optional);
    }

    /** alias.field > value; optional also accepts a null field. */
    public QueryBuilder addValueIsGreaterThanField(String field, Object value, boolean optional) {
        return compare(field, " > ", value, optional);
    }

    /** alias.field &lt;operator&gt; (values), e.g. " IN "; optional also accepts a null field. */
    public QueryBuilder addCriterionInList(String field, Collection<?> values, String operator, boolean optional) {
        if (values != null) {
            String criterion = alias + "." + field + " " + operator.trim() + " (:" + parameter(values) + ")";
            criteria.add(optional ? "(" + criterion + " or " + alias + "." + field + " is null)" : criterion);
        }
        return this;
    }

    public QueryBuilder addPaginationConfiguration(PaginationConfiguration paginationConfiguration) {
        this.paginationConfiguration = paginationConfiguration;
        return this;
    }

    /** The select with its parameters, sort and paging. */
    public Query getQuery(EntityManager em) {
        Query query = em.createQuery("select " + alias + " from " + entityName + " " + alias + where() + orderBy());
        parameters.forEach(query::setParameter);
        if (paginationConfiguration != null) {
            if (paginationConfiguration.getFirstRow() != null) {
                query.setFirstResult(paginationConfiguration.getFirstRow());
            }
            if (paginationConfiguration.getNumberOfRows() != null) {
                query.setMaxResults(paginationConfiguration.getNumberOfRows());
            }
        }
        return query;
    }

    /** The number of rows the select gives, without paging. */
    public Long count(EntityManager em) {
        Query query = em.createQuery("select count(" + alias + ") from " + entityName + " " + alias + where());
        parameters.forEach(query::setParameter);
        return (Long) query.getSingleResult();
    }

    private QueryBuilder compare(String field, String operator, Object value, boolean optional) {
        if (value != null) {
            String criterion = alias + "." + field + operator + ":" + parameter(value);
            criteria.add(optional ? "(" + criterion + " or " + alias + "." + field + " is null)" : criterion);
        }
        return this;
    }

    private String parameter(Object value) {
        String name = "p" + (parameters.size() + 1);
        parameters.put(name, value);
        return name;
    }

    private String where() {
        return criteria.isEmpty() ? "" : " where " + String.join(" and ", criteria);
    }

    private String orderBy() {
        Object[] sort = paginationConfiguration == null ? null : paginationConfiguration.getSortFieldsAndOrders();
        if (sort == null || sort.length == 0) {
            return "";
        }
        List<String> orders = new ArrayList<>();
        for (int i = 0; i < sort.length; i += 2) {
            boolean descending = i + 1 < sort.length && sort[i + 1] == SortOrder.DESCENDING;
            orders.add(alias + "." + sort[i] + (descending ? " DESC" : " ASC"));
        }
        return " order by " + String.join(", ", orders);
    }
}
