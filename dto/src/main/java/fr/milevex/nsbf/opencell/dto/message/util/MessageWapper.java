/*
 * Envelope around a message payload, stamped at construction with a random UUID, the issue time
 * and the payload's MessageType. All fields are final and set only in the constructor.
 */
package fr.milevex.nsbf.opencell.dto.message.util;

import java.io.Serializable;
import java.time.ZonedDateTime;
import java.util.UUID;

public class MessageWapper implements Serializable {

    private static final long serialVersionUID = 8186303578720539855L;

    private final UUID id;

    private final ZonedDateTime issueDate;

    private final MessageType type;

    private final Object content;

    public MessageWapper(Object content) {
        this.content = content;
        this.id = UUID.randomUUID();
        // Nanoseconds are zeroed, so the issue date keeps whole-second precision.
        this.issueDate = ZonedDateTime.now().withNano(0);
        // The payload must implement GenericMessage. Any other object throws ClassCastException,
        // and a null payload throws NullPointerException on getType.
        GenericMessage genericMessage = (GenericMessage)content;
        this.type = genericMessage.getType();
    }

    public MessageType getType() {
        return type;
    }

    public UUID getId() {
        return id;
    }

    public ZonedDateTime getIssueDate() {
        return issueDate;
    }

    public Object getContent() {
        return content;
    }
}
