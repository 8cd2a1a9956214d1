package fr.milevex.nsbf.opencell.dto.message.information;

import java.io.Serializable;

/**
 * A contact of an information message: the channel and the address on that channel (may be null).
 */
public class InformationMessageContact implements Serializable {

    private static final long serialVersionUID = -2870385416924873604L;

    private InformationMessageChannel channel;

    private String value;

    public InformationMessageContact(InformationMessageChannel channel, String value) {
        this.channel = channel;
        this.value = value;
    }

    @Override
    public String toString() {
        return "InformationMessageContact{channel=" + channel + ", value='" + value + "'}";
    }
}
