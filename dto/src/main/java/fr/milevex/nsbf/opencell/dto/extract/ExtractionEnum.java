/*
 * Supplies four extraction kinds, each with a default relative report path and a flat list of
 * default parameters. getParamsByCode returns one of four static lists, built once when the enum
 * is initialised. Every list is laid out in triples of name, declared type and default value. Its
 * size is therefore always a multiple of three, and a reader must step through it three elements
 * at a time.
 */
package fr.milevex.nsbf.opencell.dto.extract;

import fr.milevex.nsbf.opencell.dto.invoice.ChargeType;

import java.util.Arrays;
import java.util.List;

public enum ExtractionEnum {

    /**
     * The string given to each constant becomes its pathRelatifDefault, read back through
     * getPathRelatifDefault.
     */
    EXTRACTION_CHARGES("report/extraction/Charges"),
    EXTRACTION_FACTURES("report/extraction/Factures"),
    EXTRACTION_FLUX("report/extraction/Flux"),
    EXTRACTION_RECOUVREMENT("report/extraction/Recouvrements");

    /**
     * Set once per constant at declaration; the enum has no setter.
     */
    private final String pathRelatifDefault;

    /**
     * Triples run in the order name, class, value; for example "montantMin", Long.class, -1000L
     * gives a Long value whose runtime type matches its declared class. The first default is
     * ChargeType.REGULARISATION_MONTANT_GLOBAL.name(), a String, so renaming that constant changes
     * this default.
     */
    private static final List<Object> EXTRACTION_CHARGES_PARAM = Arrays.asList(
            "code",String.class,ChargeType.REGULARISATION_MONTANT_GLOBAL.name(),
            "dateUsageMax",String.class,"now()",
            "dateUsageMin",String.class,"1970-01-01",
            "idContrat",String.class,"%",
            "montantMax",Long.class,1000L,
            "montantMin",Long.class,-1000L,
            "numeroFacture",String.class,"%"
            );

    /**
     * Twenty-three triples, where each numbered moyenPaiement and statutFacture entry carries its
     * own default.
     */
    private static final List<Object> EXTRACTION_FACTURES_PARAM = Arrays.asList(
            "typeFacture", String.class, "%",
            "idContrat", String.class, "%",
            "idPayeur", String.class, "%",
            "numeroFacture", String.class, "%",
            "montantMax", Long.class, 40L,
            "montantMin", Long.class, 10L,
            "moyenPaiement1", String.class, "%",
            "moyenPaiement2", String.class, "%",
            "moyenPaiement3", String.class, "%",
            "moyenPaiement4", String.class, "%",
            "dateTransactionMin", String.class, "1970-01-01",
            "dateTransactionMax", String.class, "now()",
            "statutFacture1", String.class, "%",
            "statutFacture2", String.class, "%",
            "statutFacture3", String.class, "%",
            "statutFacture4", String.class, "%",
            "statutFacture5", String.class, "%",
            "statutFacture6", String.class, "%",
            "statutFacture7", String.class, "%",
            "datePaiementMin", String.class, "1970-01-01",
            "datePaiementMax", String.class, "now()",
            "dateFacturationMin", String.class, "1970-01-01",
            "dateFacturationMax", String.class, "now()");

    /**
     * Eight triples, whose amount bounds span -1000L to 1000L, as in the charges and recovery
     * lists.
     */
    private static final List<Object> EXTRACTION_FLUX_PARAM = Arrays.asList(
            "dateMax", String.class, "now()",
            "dateMin", String.class, "1970-01-01",
            "codeOperation", String.class, "PAY_DDT",
            "numeroFacture", String.class, "%",
            "montantMax", Long.class, 1000L,
            "montantMin", Long.class, -1000L,
            "moyenPaiement1", String.class, "%",
            "idContrat", String.class, "%"
    );

    /**
     * Twenty-eight triples, not grouped by name prefix, so finding an entry means scanning by name
     * rather than relying on position.
     */
    private static final List<Object> EXTRACTION_RECOUVREMENT_PARAM = Arrays.asList(
            "dateTransitionMax", String.class, "now()",
            "idPayeur", String.class, "%",
            "statutRecActuel4", String.class, "%",
            "statutRecActuel3", String.class, "%",
            "statutRecActuel6", String.class, "%",
            "dateFacturationMax", String.class, "now()",
            "statutRecActuel5", String.class, "%",
            "statutRecActuel2", String.class, "%",
            "statutRecActuel1", String.class, "%",
            "statutFacture5", String.class, "%",
            "statutFacture6", String.class, "%",
            "statutRecPrecedent5", String.class, "%",
            "statutFacture7", String.class, "%",
            "statutRecPrecedent4", String.class, "%",
            "statutRecPrecedent3", String.class, "%",
            "statutRecPrecedent2", String.class, "%",
            "statutFacture1", String.class, "%",
            "statutFacture2", String.class, "%",
            "statutRecActuel7", String.class, "%",
            "statutRecPrecedent1", String.class, "%",
            "statutFacture3", String.class, "%",
            "numeroFacture", String.class, "%",
            "statutFacture4", String.class, "%",
            "montantMin", Long.class, -1000L,
            "montantMax", Long.class, 1000L,
            "dateTransitionMin", String.class, "1970-01-01",
            "idContrat", String.class, "%",
            "dateFacturationMin", String.class, "1970-01-01"
    );

    ExtractionEnum(final String pathRelatifDefault) {
        this.pathRelatifDefault = pathRelatifDefault;
    }

    public String getPathRelatifDefault() {
        return pathRelatifDefault;
    }

    /**
     * Compares the argument with each constant in turn and returns that constant's shared static
     * list, not a copy. Because Arrays.asList lists accept set(), a caller writing into the result
     * changes the defaults for every later caller.
     */
    public static final List<Object> getParamsByCode(ExtractionEnum extractionEnum) {

        if(EXTRACTION_CHARGES.equals(extractionEnum)) {
            return EXTRACTION_CHARGES_PARAM;
        }
        if(EXTRACTION_FACTURES.equals(extractionEnum)) {
            return EXTRACTION_FACTURES_PARAM;
        }
        if(EXTRACTION_FLUX.equals(extractionEnum)) {
            return EXTRACTION_FLUX_PARAM;
        }
        if(EXTRACTION_RECOUVREMENT.equals(extractionEnum)) {
            return EXTRACTION_RECOUVREMENT_PARAM;
        }else {
            // Every current constant has a branch above, so null comes back only when the argument
            // itself is null, since equals(null) is false.
            return null;
        }
    }
}
