/*
 * Ten status constants, with R2bis and R3bis declared last, after R7.
 */
package fr.milevex.nsbf.opencell.dto.dunning;

public enum DunningStatusEnum {
    R0,
    R1,
    R2,
    R3,
    R4,
    R5,
    R6,
    R7,
    R2bis,
    R3bis
}
