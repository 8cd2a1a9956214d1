/*
 * Lists the columns an account operation result can be sorted by, and ties each one to a fixed
 * code from "1" to "8" in declaration order.
 */
package fr.milevex.nsbf.opencell.dto.accountOperation;

public enum AccountOperationColumnToSort {

    ACCOUNT_OPERATION_ID("1"),
    CODE("2"),
    TRANSACTION("3"),
    INVOICE_NUMBERS("4"),
    TRANSACTION_DATE("5"),
    DUE_DATE("6"),
    AMOUNT("7"),
    USER_REFERENCE("8");

    private final String sortColum;

    private AccountOperationColumnToSort(String sortColumn) {
        this.sortColum = sortColumn;
    }

    /**
     * Appends one space to the code, so AMOUNT yields "7 ".
     */
    public String getFormattedSortColum() {
        return getSortColum().concat(" ");
    }

    public String getSortColum() {
        return sortColum;
    }

}
