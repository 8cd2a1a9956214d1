/*
 * Lists bank reject reasons, each with a French display text, and sorts them into three disjoint
 * groups: business, technical and deceased. getRejectReasonCodeByCode turns a name string into a
 * constant, and the three predicates then tell which group it falls in.
 * INVALID_DEBTOR_ACCOUNT_TYPE, INSUFFICIENT_FUNDS and NO_MANDATE belong to no group, so every
 * predicate returns false for them, as it does for null.
 */
package fr.milevex.nsbf.opencell.dto.sps;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public enum RejectReasonCode {
	INCORRECT_ACCOUNT_NUMBER("Coord. Banc. inexploitable"), 
	CLOSED_ACCOUNT_NUMBER("Compte clôturé"), 
	BLOCKED_ACCOUNT("Compte bloqué suite opposition par le client"), 
	TRANSACTION_FORBIDDEN("Opération non admise"), 
	/**
	 * Several constants share this text, so a description cannot identify a constant; lookup goes
	 * by constant name instead.
	 */
	INVALID_BANK_OPERATION_CODE("Erreur Technique en cours de traitement par l'exploitation"), 
	DUPLICATION("Erreur Technique en cours de traitement par l'exploitation"), 
	CREDITOR_BANK_NOT_REGISTERED_ON_CSM("Erreur Technique en cours de traitement par l'exploitation"), 
	DEBTOR_BANK_NOT_REGISTERED_ON_CSM("Erreur Technique en cours de traitement par l'exploitation"), 
	END_CUSTOMER_DECEASED("Titulaire décédé"), 
	NOT_SPECIFIED_REASON_CUSTOMER_GENERATED("Sur ordre du client / Refus du débiteur"), 
	NOT_SPECIFIED_REASON_AGENT_GENERATED("Erreur Technique en cours de traitement par l'exploitation"), 
	BANK_IDENTIFIER_INCORRECT("Code banque incorrect / Identifiant bancaire incorrect"), 
	MISSING_DEBTOR_ACCOUNT_OR_IDENTIFICATION("Motif réglementaire"), 
	MISSING_DEBTOR_NAME_OR_ADDRESS("Motif réglementaire"), 
	MISSING_CREDITOR_NAME_OR_ADDRESS("Motif réglementaire"), 
	REGULATORY_REASON("Motif réglementaire"), 
	INVALID_DEBTOR_ACCOUNT_TYPE("Le titulaire du compte est un consommateur"), 
	INSUFFICIENT_FUNDS("Provision insuffisante"), 
	NO_MANDATE("Pas d’autorisation / Absence de mandat");

	private final String description;

	private RejectReasonCode(final String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}
	
	/*
	 * List of error reject codes for business errors
	 */
	private final static List<RejectReasonCode> CREDIT_NOTE_BUSINESS_ERROR_CODE = List.of(
			INCORRECT_ACCOUNT_NUMBER,
			CLOSED_ACCOUNT_NUMBER, 
			BLOCKED_ACCOUNT, 
			TRANSACTION_FORBIDDEN, 
			NOT_SPECIFIED_REASON_CUSTOMER_GENERATED, 
			BANK_IDENTIFIER_INCORRECT);
	
	/*
	 * List of error reject codes for technical errors
	 */
	private final static List<RejectReasonCode> CREDIT_NOTE_TECHNICAL_ERROR = List.of(
			INVALID_BANK_OPERATION_CODE, 
			DUPLICATION, 
			CREDITOR_BANK_NOT_REGISTERED_ON_CSM, 
			DEBTOR_BANK_NOT_REGISTERED_ON_CSM, 
			NOT_SPECIFIED_REASON_AGENT_GENERATED, 
			MISSING_DEBTOR_ACCOUNT_OR_IDENTIFICATION, 
			MISSING_DEBTOR_NAME_OR_ADDRESS, 
			MISSING_CREDITOR_NAME_OR_ADDRESS, 
			REGULATORY_REASON);
	
	/*
	 * List of error reject codes for deceased errors
	 */
	private final static List<RejectReasonCode> CREDIT_NOTE_DECEASE_ERROR = List.of(END_CUSTOMER_DECEASED);
	
	/**
	 * Check if it's a reject code for business errors
	 */
	public static boolean isBusinessErrorCode(RejectReasonCode rejectReasonCode) {
		// Lists built by List.of throw NullPointerException from contains(null), so the null test
		// must come first and makes null return false. BLOCKED_ACCOUNT, for example, gives true
		// here and false from the other two predicates, since no constant appears in more than one
		// list.
		return !Objects.isNull(rejectReasonCode) && CREDIT_NOTE_BUSINESS_ERROR_CODE.contains(rejectReasonCode);
	}
	
	/**
	 * Check if it's a reject code for technical errors
	 */
	public static boolean isTechnicalError(RejectReasonCode rejectReasonCode) {
		// Matches nine codes: the five that share the technical-error text and the four that share
		// the regulatory text.
		return !Objects.isNull(rejectReasonCode) && CREDIT_NOTE_TECHNICAL_ERROR.contains(rejectReasonCode);
	}
	
	/**
	 * Check if it's a reject code for a deceased errors
	 */
	public static boolean isDeceasedError(RejectReasonCode rejectReasonCode) {
		// Only END_CUSTOMER_DECEASED matches.
		return !Objects.isNull(rejectReasonCode) && CREDIT_NOTE_DECEASE_ERROR.contains(rejectReasonCode);
	}

	/**
	 * Get the corresponding item from its constant name
	 * If not found, returns null
	 */
	public static RejectReasonCode getRejectReasonCodeByCode(String code) {
		// Matching on name() is exact and case-sensitive, so "NO_MANDATE" returns NO_MANDATE while
		// "no_mandate" or a description text returns null. Unlike valueOf, an unknown name gives
		// null rather than an exception.
		if (code != null) {
			return Arrays.stream(RejectReasonCode.values())
					.filter(enumValue -> enumValue.name().equals(code))
					.findFirst()
					.orElse(null);
		}
		
		return null;
	}
}
