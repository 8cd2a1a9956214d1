/*
 * Lists charge kinds; ExtractionEnum uses REGULARISATION_MONTANT_GLOBAL's name as a default code.
 */
package fr.milevex.nsbf.opencell.dto.invoice;

public enum ChargeType {
    DEPLACEMENT,
    PLAFOND_JOURNALIER,
    REMBOURSEMENT_DEPLACEMENT,
    REMBOURSEMENT_MONTANT_GLOBAL,
    REGULARISATION_DEPLACEMENT,
    REGULARISATION_MONTANT_GLOBAL,
    REGULARISATION_PLAFONNEMENT
}
