/*
 * Base for the per-entity sort DTOs. It holds only the sort order as a SortOrderEnum, and each
 * subclass adds its own column enum.
 */
package fr.milevex.nsbf.opencell.dto.apiManagement;

import fr.milevex.nsbf.opencell.dto.util.SortOrderEnum;

public class SortDto {
    private SortOrderEnum sortOrder;

    public SortOrderEnum getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(SortOrderEnum sortOrder) {
        this.sortOrder = sortOrder;
    }
}
