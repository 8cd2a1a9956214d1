/*
 * Fixed set of two criteria values: FACTURE_PONCTUELLE and FACTURE_MENSUELLE.
 */
package fr.milevex.nsbf.opencell.dto.message.chargeInstance;

public enum OneShotChargeInstanceCriteria {
    FACTURE_PONCTUELLE, FACTURE_MENSUELLE;
}
