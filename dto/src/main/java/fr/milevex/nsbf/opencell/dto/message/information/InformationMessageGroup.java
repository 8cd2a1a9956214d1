/*
 * Broad area an InformationMessage is filed under, held in its group field.
 */
package fr.milevex.nsbf.opencell.dto.message.information;

public enum InformationMessageGroup {
    UNPAID,
    MOBILITY_ACCOUNT
}
