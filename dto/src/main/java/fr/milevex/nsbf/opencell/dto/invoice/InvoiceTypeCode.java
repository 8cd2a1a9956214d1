/*
 * Lists the two invoice type codes, COM and AVOIR, used by the invoice filter.
 */
package fr.milevex.nsbf.opencell.dto.invoice;

public enum InvoiceTypeCode {
    COM, AVOIR;
}
