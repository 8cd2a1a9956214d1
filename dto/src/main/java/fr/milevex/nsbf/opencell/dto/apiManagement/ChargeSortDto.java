/*
 * Sort settings for charge searches, pairing the sort order inherited from SortDto with a
 * ChargeColumnToSort column; both stay null until their setters run.
 */
package fr.milevex.nsbf.opencell.dto.apiManagement;

import fr.milevex.nsbf.opencell.dto.charge.ChargeColumnToSort;

public class ChargeSortDto extends SortDto {

    private ChargeColumnToSort chargeColumnToSort;

    public ChargeColumnToSort getChargeColumnToSort() {
        return chargeColumnToSort;
    }

    public void setChargeColumnToSort(ChargeColumnToSort chargeColumnToSort) {
        this.chargeColumnToSort = chargeColumnToSort;
    }
}
