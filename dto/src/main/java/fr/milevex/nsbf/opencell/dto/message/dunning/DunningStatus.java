/*
 * Six dunning states carried as the status of DunningStatusUpdateMessage.
 */
package fr.milevex.nsbf.opencell.dto.message.dunning;

public enum DunningStatus {

    NOTICE_DEACTIVATE,
    NOTICE_TERMINATE,

    DEACTIVATE,
    TERMINATE,
    REACTIVATE,

    OPEN

}
