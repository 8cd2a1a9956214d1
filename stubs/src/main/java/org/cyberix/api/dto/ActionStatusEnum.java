// Stand-in for the platform enum org.cyberix.api.dto.ActionStatusEnum.
package org.cyberix.api.dto;

public enum ActionStatusEnum {
    SUCCESS,
    FAIL
}
