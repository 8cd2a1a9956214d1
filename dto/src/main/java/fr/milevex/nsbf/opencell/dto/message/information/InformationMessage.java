/*
 * Carries one user notification as a GenericMessage whose getType is always NOTIFY_USER, whatever
 * informationMessageType holds. Gson writes informationMessageType under the JSON name "type", and
 * the payload sits in data as one of the InformationMessageData implementations. The contacts list
 * is copied both on the way in and on the way out, so callers never hold the stored list itself.
 */
package fr.milevex.nsbf.opencell.dto.message.information;

import com.google.gson.annotations.SerializedName;

import fr.milevex.nsbf.opencell.dto.message.util.GenericMessage;
import fr.milevex.nsbf.opencell.dto.message.util.MessageType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

public class InformationMessage implements GenericMessage {

    private static final long serialVersionUID = -8207019336635216980L;
    @Getter
    @Setter
    private String userReference;
    @SerializedName("type")
    @Getter
    @Setter
    private InformationMessageType informationMessageType;
    @Getter
    @Setter
    private InformationMessageGroup group;
    private List<InformationMessageContact> contacts;
    @Getter
    @Setter
    private InformationMessageData data;
    @Getter
    @Setter
    private boolean standalone;

    @Override
    public MessageType getType() {
        return MessageType.NOTIFY_USER;
    }

    /**
     * Each call returns a new copy of the list. If contacts was never set, it returns an immutable
     * empty list, so adding to the result fails only in that case.
     */
    public List<InformationMessageContact> getContacts() {
        if (contacts != null) {
            return new ArrayList<>(contacts);
        }
        return Collections.emptyList();
    }

    public void setContacts(List<InformationMessageContact> contacts) {
        // A null argument is ignored, which leaves any earlier list in place instead of clearing
        // it.
        if (contacts != null) {
            this.contacts = new ArrayList<>(contacts);
        }
    }

    @Override
    public String toString() {
        return "InformationMessage{userReference='" + userReference + "', informationMessageType="
                + informationMessageType + ", group=" + group + ", contacts=" + contacts + ", data=" + data
                + ", standalone=" + standalone + "}";
    }
}
