/*
 * Lists the channels an AuditMessage records in its chan field.
 */
package fr.milevex.nsbf.opencell.dto.message.audit;

public enum AuditChannel {
    SERVER,
    BACKOFFICE,
    WEB,
    MOBILE,
    EQUIPMENT
}
