/*
 * Names the states an SPS transaction can take, each with a French display text read through
 * getDescription; there is no lookup or grouping logic here.
 */
package fr.milevex.nsbf.opencell.dto.sps;

public enum TransactionStatusEnum {
	CANCELLED("Si la transaction est annulée dans SPS"), 
	OBSOLETE("La date d'échéance n'est pas valide"),
	PARTIALLY_REFUND("Partiellement Remboursé"), 
	REFUND("Remboursé"), 
	REJECTED("Transaction rejetée par la Banque"), 
	RETURNED("Retourné"), 
	SETTLED("Transaction acceptée par la banque");

	private final String description;

	private TransactionStatusEnum(final String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}
}
