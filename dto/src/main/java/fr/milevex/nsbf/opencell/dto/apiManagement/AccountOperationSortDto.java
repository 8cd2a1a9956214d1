/*
 * Sort settings for account operation searches. The class inherits the sort order from SortDto and
 * adds the AccountOperationColumnToSort column to sort by, and both fields stay null until set.
 */
package fr.milevex.nsbf.opencell.dto.apiManagement;

import fr.milevex.nsbf.opencell.dto.accountOperation.AccountOperationColumnToSort;

public class AccountOperationSortDto extends SortDto{

    private AccountOperationColumnToSort accountOperationColumnToSort;

    public AccountOperationColumnToSort getAccountOperationColumnToSort() {
        return accountOperationColumnToSort;
    }

    public void setAccountOperationColumnToSort(AccountOperationColumnToSort accountOperationColumnToSort) {
        this.accountOperationColumnToSort = accountOperationColumnToSort;
    }
}
