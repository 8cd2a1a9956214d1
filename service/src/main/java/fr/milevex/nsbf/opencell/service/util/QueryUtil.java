/*
 * Applies optional paging to a JPA query; a null limit or offset leaves that query setting
 * unchanged.
 */
package fr.milevex.nsbf.opencell.service.util;

import javax.persistence.Query;

public class QueryUtil {
    public static void setMaxResult(Integer limit, Query query){
        if(limit != null){
            query.setMaxResults(limit);
        }
    }

    public static void setFirstResult(Integer offset, Query query){
        if(offset != null){
            query.setFirstResult(offset);
        }
    }
}
