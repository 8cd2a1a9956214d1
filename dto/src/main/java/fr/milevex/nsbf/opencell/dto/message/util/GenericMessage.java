/*
 * Contract for serializable messages that report their own MessageType.
 */
package fr.milevex.nsbf.opencell.dto.message.util;

import java.io.Serializable;

public interface GenericMessage extends Serializable {


    MessageType getType();
}
