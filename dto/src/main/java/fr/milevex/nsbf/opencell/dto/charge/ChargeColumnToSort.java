/*
 * Lists the columns a charge result can be sorted by, and ties each one to a code from "1" to "9"
 * in declaration order.
 */
package fr.milevex.nsbf.opencell.dto.charge;

public enum ChargeColumnToSort {

    INVOICE_NUMBER("1"),
    CHARGE_TYPE("2"),
    DESCRIPTION("3"),
    AMOUNT("4"),
    AMOUNT_WITHOUT_TAX("5"),
    TVA_AMOUNT("6"),
    TVA_RATE("7"),
    CHARGE_DATE("8"),
    USER_REFERENCE("9");

    private final String sortColum;

    private ChargeColumnToSort(String sortColumn) {
        this.sortColum = sortColumn;
    }

    /**
     * Adds one trailing space to the code, so CHARGE_DATE yields "8 ".
     */
    public String getFormattedSortColum() {
        return getSortColum().concat(" ");
    }

    public String getSortColum() {
        return sortColum;
    }
}
