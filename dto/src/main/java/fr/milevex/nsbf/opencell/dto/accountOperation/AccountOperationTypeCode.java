/*
 * Enumerates account operation type codes, giving each a numeric id from 1 to 16 in declaration
 * order and a label.
 */
package fr.milevex.nsbf.opencell.dto.accountOperation;

public enum AccountOperationTypeCode {

    INV_STD(1, "INV_STD"),
    INV_CRN(2, "INV_CRN"),
    PAY_DDT(3, "PAY_DDT"),
    REF_DDT(4, "REF_DDT"),
    REJ_DDT(5, "REJ_DDT"),
    REJ_RDD(6, "REJ_RDD"),
    REJ_CRD(7, "REJ_CRD"),
    PAY_CRD(8,"PAY_CRD"),
    PAY_CHK(9, "PAY_CHK"),
    WRITE_OFF(10, "WRITE_OFF"),
    PRO_DIV(11, "PRO_DIV"),
    REF_CHK(12, "REF_CHK"),
    REJ_CHK(13, "REJ_CHK"),
    REJ_DBT_CHK(14, "REJ_DBT_CHK"),
    PAY_CSH(15, "PAY_CSH"),
    PAY_VCH(16, "PAY_VCH");


    /**
     * For every entry the label matches the constant's own name; for example PAY_CRD has id 8 and
     * label "PAY_CRD", so name() and getLabel() return the same string.
     */
    private Integer id;
    private String label;

    AccountOperationTypeCode(Integer id, String label) {
        this.id = id;
        this.label = label;
    }

    public Integer getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }
}
