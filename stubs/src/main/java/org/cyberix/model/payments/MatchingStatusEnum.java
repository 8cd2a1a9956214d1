// Stand-in for the platform enum org.cyberix.model.payments.MatchingStatusEnum.
package org.cyberix.model.payments;

/** O open, P partly matched, L fully matched. */
public enum MatchingStatusEnum {
    O, P, L
}
