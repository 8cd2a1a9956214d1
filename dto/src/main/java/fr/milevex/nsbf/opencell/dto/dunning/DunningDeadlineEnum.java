/*
 * Six plain deadline constants, whose declaration order sets ordinal() and compareTo.
 */
package fr.milevex.nsbf.opencell.dto.dunning;

public enum DunningDeadlineEnum {
    D1,
    D2,
    D3,
    D4,
    X1,
    X2
}
