package fr.milevex.nsbf.opencell.dto.message.information;

/**
 * Enum message channel
 *
 */
public enum InformationMessageChannel {
    /**
     * Code using ordinal() depends on this order, so add new channels at the end.
     */
    SMS,
    NOTIF,
    EMAIL
}
