/*
 * Lists the sortable invoice columns. Each constant holds a SQL position string and a zero-based
 * mapper index.
 */
package fr.milevex.nsbf.opencell.dto.invoice;

import lombok.Getter;
import lombok.Setter;

@Getter
public enum InvoiceColumnToSort {

    /**
     * rangMapper is always the number in rangSql minus one, and rangSql keeps a trailing space.
     * For example, AMOUNT pairs "4 " with 3.
     */
    INVOICE_NUMBER("1 ", 0),
    INVOICE_TYPE("2 ", 1),
    STATUS("3 ", 2),
    AMOUNT("4 ", 3),
    INVOICE_DATE("5 ", 4),
    USER_REFERENCE("6 ", 5),
    LAST_NAME("7 ", 6),
    FIRST_NAME("8 ", 7),
    CONTRACT_ID("9 ", 8),
    CURRENT_STATE("10 ", 9),
    PREVIOUS_STATE("11 ", 10),
    PAYMENT_MEAN_TYPE("12 ", 11),
    TRANSACTION("13 ", 12),
    DUE_DATE("14 ", 13),
    AMOUNT_WITHOUT_TAX("15 ", 14),
    TVA_AMOUNT("16 ", 15),
    TVA_RATE("17 ", 16),
    TRADER("18 ", 17);

    /**
     * Enum constants are shared singletons, so calling these setters changes the value for every
     * user of that constant.
     */
    @Setter
    private String rangSql;
    @Setter
    private int rangMapper;

    InvoiceColumnToSort(String rangSql, int rangMapper) {
        this.rangSql = rangSql;
        this.rangMapper = rangMapper;
    }
}
