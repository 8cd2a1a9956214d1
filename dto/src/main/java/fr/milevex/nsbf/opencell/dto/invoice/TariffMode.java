/*
 * Lists tariff modes, each with a French display label returned by getDescription: six travel
 * modes by transport network, and PLAFOND, a daily cap discount.
 */
package fr.milevex.nsbf.opencell.dto.invoice;

public enum TariffMode {
    RESEAU_DE_SURFACE_ORDINAIRE("Déplacement Bus / Tram"),
    RESEAU_DE_SURFACE_LONGUE_DISTANCE("Déplacement Bus / Tram longue distance"),
    METRO("Déplacement Métro"),
    FER("Déplacement RER / Train"),
    ORLYBUS("Déplacement Orlybus"),
    ROISSYBUS("Déplacement Roissybus"),
    PLAFOND("Remise plafond journalier");

    private final String description;

    TariffMode(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
