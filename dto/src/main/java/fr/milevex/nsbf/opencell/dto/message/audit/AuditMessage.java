/*
 * Holds one audit event: actor, type, category and channel, related subscription, bill and account
 * ids, a trace id and a free-form payload map. It is a mutable bean with no validation, and every
 * field but appName has a setter.
 */
package fr.milevex.nsbf.opencell.dto.message.audit;

import java.time.ZonedDateTime;
import java.util.Map;

public class AuditMessage {

    private String actorId;
    private AuditType type;
    private String traceId;
    /**
     * Final and fixed to "opencell", with no setter, so every message reports the same application
     * name.
     */
    private final String appName = "opencell";
    
    private AuditChannel chan;
    private String subscriptionId;
    private String billId;
    private AuditCategory category;
    private String accountId;
    /**
     * Defaults to the moment of construction in the system default time zone; setCreationDate can
     * replace it.
     */
    private ZonedDateTime creationDate = ZonedDateTime.now();
    private Map<String, Object> payload;

    public AuditMessage() {
    }

    public String getActorId() {
        return actorId;
    }

    public void setActorId(String actorId) {
        this.actorId = actorId;
    }

    public String getAppName() {
        return appName;
    }

    public AuditChannel getChan() {
        return chan;
    }

    public void setChan(AuditChannel chan) {
        this.chan = chan;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(String subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public AuditCategory getCategory() {
        return category;
    }

    public void setCategory(AuditCategory category) {
        this.category = category;
    }

    public String getAccountId() {
        return accountId;
    }

    public Map<String,Object> getPayload() {
    	return payload;
    }

    /**
     * Stores the caller's map itself, so later changes to that map show up in this message.
     */
    public void setPayload(Map<String,Object> payload) {
        this.payload = payload;
    }
    public AuditType getType() {
        return type;
    }

    public void setType(AuditType type) {
        this.type = type;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public ZonedDateTime getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(ZonedDateTime creationDate) {
        this.creationDate = creationDate;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }
}
