/*
 * Holds one account operation for reading only: the constructor sets every field once and there
 * are no setters, so an instance never changes after it is built, apart from the shared list
 * below.
 */
package fr.milevex.nsbf.opencell.dto.accountOperation;

import java.math.BigDecimal;
import java.util.List;

/**
 * One account operation of the search result, built by CustomAccountOperationMapper from a query
 * row. The constructor takes the values in the select's column order.
 */
public class CustomAccountOperationDto {

    private String accountOperationId;
    private String code;
    private String transaction;
    /**
     * The caller's list reference is stored and handed back by the getter as it is, so changes to
     * that list by the builder or by a reader show up in this object too.
     */
    private List<String> invoiceNumbers;
    /**
     * Both dates are plain strings, so their format is whatever the row supplied; nothing here
     * parses or checks them.
     */
    private String transactionDate;
    private String dueDate;
    private BigDecimal amount;
    private String userReference;

    /**
     * Three String parameters come first and two String dates follow the list, so swapping two
     * neighbouring arguments still compiles and silently puts values in the wrong fields.
     */
    public CustomAccountOperationDto(String accountOperationId, String code, String transaction, List<String> invoiceNumbers,
            String transactionDate, String dueDate, BigDecimal amount, String userReference) {
        this.accountOperationId = accountOperationId;
        this.code = code;
        this.transaction = transaction;
        this.invoiceNumbers = invoiceNumbers;
        this.transactionDate = transactionDate;
        this.dueDate = dueDate;
        this.amount = amount;
        this.userReference = userReference;
    }

    public String getAccountOperationId() {
        return accountOperationId;
    }

    public String getCode() {
        return code;
    }

    public String getTransaction() {
        return transaction;
    }

    public List<String> getInvoiceNumbers() {
        return invoiceNumbers;
    }

    public String getTransactionDate() {
        return transactionDate;
    }

    public String getDueDate() {
        return dueDate;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public String getUserReference() {
        return userReference;
    }
}
