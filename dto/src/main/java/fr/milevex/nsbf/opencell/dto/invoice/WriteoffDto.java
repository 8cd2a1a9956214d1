/*
 * Carries an invoice number and a navigoConnectId for a write-off. Both are marked @NotNull, which
 * takes effect only when a Bean Validation validator checks the object.
 */
package fr.milevex.nsbf.opencell.dto.invoice;

import javax.validation.constraints.NotNull;

public class WriteoffDto {
	
	@NotNull
	private String invoiceNumber;

	@NotNull
	private String navigoConnectId;
	
	public WriteoffDto() {
		super();
	}

	public String getInvoiceNumber() {
		return invoiceNumber;
	}

	public void setInvoiceNumber(String invoiceNumber) {
		this.invoiceNumber = invoiceNumber;
	}

	public String getNavigoConnectId() {
		return navigoConnectId;
	}

	public void setNavigoConnectId(String navigoConnectId) {
		this.navigoConnectId = navigoConnectId;
	}

	/**
	 * Prints both fields, showing null for any that was never set.
	 */
	@Override
	public String toString() {
		return "WriteoffDto [invoiceNumber=" + invoiceNumber + ", navigoConnectId=" + navigoConnectId + "]";
	}	
}
