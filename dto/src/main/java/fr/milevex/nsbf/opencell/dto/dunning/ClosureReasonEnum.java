/*
 * Defines the three closure reasons as plain constants with no fields.
 */
package fr.milevex.nsbf.opencell.dto.dunning;

public enum ClosureReasonEnum {
    WRITE_OFF,
    REGULARIZED,
    DECEASED
}
