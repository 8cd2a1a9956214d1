/*
 * Holds shared keys and limits. Some are public constants; others are private and exposed only
 * through static getters that return them unchanged.
 */
package fr.milevex.nsbf.opencell.dto.util;

public class ConstantUtil {

    public static final String UNPAID_DATE = "UNPAID_DATE";
    public static final String INVOICE_PAYMENT_MEAN = "MoyenDePaiementFacture";
    public static final String DUNNING_LEVEL = "DUNNING_LEVEL";
    public static final String CONTRAT_REACTIVATE_NOTIFICATION_SENDING = "CONTRAT_REACTIVATE_NOTIFICATION_SENDING";
    public static final String INV_STD = "INV_STD";
    /**
     * Plain int limit, kept apart from the string keys.
     */
    public static final int MAX_LINE_PER_FILE = 100000;
    /**
     * Field delimiter, a semicolon.
     */
    public static final String SEPARATOR = ";";

    public static final String APP_NAME = "opencell";
    /**
     * These private keys can be read only through the getters below.
     */
    private static final String AGENT = "AGENT";
    private static final String CF_T2U_CONTRACT = "T2U_contract";
    private static final String CF_T2U_PAYER = "T2U_payer";
    private static final String AGENT_DESCRIPTION = "descriptif_agent";
    private static final String CRE_FACTURATION_SEQUENCE = "CRE_FACTURATION_SEQUENCE";
    private static final String CRE_PAIEMENT_SEQUENCE = "CRE_PAIEMENT_SEQUENCE";
    private static final String CAUSE = "CAUSE";
    private static final String ROOT_CAUSE = "ROOT_CAUSE";
    private static final String REASON_CHANGE = "REASON_CHANGE";
    private static final String ENV_ID_CRE = "ENV_ID_CRE";

    /**
     * Returns the literal "AGENT"; the name keeps the constant's capitals.
     */
    public static String getAGENT() {
        return AGENT;
    }

    public static String getCfT2uContract() {
        return CF_T2U_CONTRACT;
    }

    public static String getCfT2uPayer() {
        return CF_T2U_PAYER;
    }

    public static String getAgentDescription() {
        return AGENT_DESCRIPTION;
    }

    /**
     * Returns the billing sequence key; the next getter returns the payment one.
     */
    public static String getCreFacturationSequence() {
        return CRE_FACTURATION_SEQUENCE;
    }

    public static String getCrePaiementSequence() {
        return CRE_PAIEMENT_SEQUENCE;
    }

    public static String getCAUSE() {
        return CAUSE;
    }

    public static String getRootCause() {
        return ROOT_CAUSE;
    }

    public static String getReasonChange() {
        return REASON_CHANGE;
    }

    /**
     * Returns the key string "ENV_ID_CRE" unchanged.
     */
    public static String getEnvIdCre() {
        return ENV_ID_CRE;
    }

}
