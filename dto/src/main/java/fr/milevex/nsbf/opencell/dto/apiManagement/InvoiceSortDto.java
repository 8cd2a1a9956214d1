/*
 * Sort settings for invoice searches, adding an InvoiceColumnToSort column to the sort order
 * inherited from SortDto; neither field has a default value.
 */
package fr.milevex.nsbf.opencell.dto.apiManagement;

import fr.milevex.nsbf.opencell.dto.invoice.InvoiceColumnToSort;

public class InvoiceSortDto extends SortDto {

    private InvoiceColumnToSort invoiceColumnToSort;

    public InvoiceColumnToSort getInvoiceColumnToSort() {
        return invoiceColumnToSort;
    }

    public void setInvoiceColumnToSort(InvoiceColumnToSort invoiceColumnToSort) {
        this.invoiceColumnToSort = invoiceColumnToSort;
    }
}
