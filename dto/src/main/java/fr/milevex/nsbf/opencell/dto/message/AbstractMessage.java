/*
 * Serializable base class that holds the four identifiers shared by outgoing messages as plain
 * mutable properties; subclasses inherit them and add their own fields.
 */
package fr.milevex.nsbf.opencell.dto.message;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Fields shared by the invoice and dunning messages. Gson writes them after the fields of the
 * subclass.
 */
public abstract class AbstractMessage implements Serializable {

    /**
     * Pinned so that Java serialization does not derive a new id when the class changes, which
     * keeps instances written earlier readable; a field added later is then simply left null.
     */
    private static final long serialVersionUID = 4551375190446203327L;

    /**
     * The annotation fixes the JSON key, so renaming the Java field leaves the wire name
     * unchanged; at present the keys equal the field names.
     */
    @SerializedName(value = "userReferenceHolder")
    private String userReferenceHolder;

    @SerializedName(value = "userReferencePayer")
    private String userReferencePayer;

    @SerializedName(value = "contractId")
    private String contractId;

    @SerializedName(value = "billId")
    private String billId;

    public String getUserReferenceHolder() {
        return userReferenceHolder;
    }

    public void setUserReferenceHolder(String userReferenceHolder) {
        this.userReferenceHolder = userReferenceHolder;
    }

    public String getUserReferencePayer() {
        return userReferencePayer;
    }

    public void setUserReferencePayer(String userReferencePayer) {
        this.userReferencePayer = userReferencePayer;
    }

    public String getContractId() {
        return contractId;
    }

    public void setContractId(String contractId) {
        this.contractId = contractId;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }
}
