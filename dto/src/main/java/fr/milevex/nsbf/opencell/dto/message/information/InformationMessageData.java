/*
 * Common type for whatever payload an InformationMessage holds in its data field.
 */
package fr.milevex.nsbf.opencell.dto.message.information;

import java.io.Serializable;

public interface InformationMessageData extends Serializable {
}
