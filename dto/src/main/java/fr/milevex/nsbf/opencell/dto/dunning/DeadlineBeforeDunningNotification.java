/*
 * Three plain constants, X1 to X3, with no fields or behaviour.
 */
package fr.milevex.nsbf.opencell.dto.dunning;

public enum DeadlineBeforeDunningNotification {
    X1,
    X2,
    X3
}
