// Stand-in for the platform enum org.cyberix.model.rating.EDRStatusEnum.
package org.cyberix.model.rating;

public enum EDRStatusEnum {
    OPEN, RATED
}
