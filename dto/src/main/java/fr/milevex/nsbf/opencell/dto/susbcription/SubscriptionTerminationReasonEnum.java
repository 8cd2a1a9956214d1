/*
 * The fixed set of reasons a subscription can be terminated for.
 */
package fr.milevex.nsbf.opencell.dto.susbcription;

public enum SubscriptionTerminationReasonEnum {
	UNPAID,
	NOT_DISTRIBUTED,
	CLIENT_REQUEST,
	SAV_AGENT_LOST,
	SAV_AGENT_DYSFUNCTION,
	SAV_AGENT_DEATH,
	SAV_AGENT_OTHER;


}
