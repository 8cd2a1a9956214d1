// Stand-in for the platform class org.cyberix.api.rest.exception.BadRequestException.
package org.cyberix.api.rest.exception;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.cyberix.api.dto.ActionStatus;

/** Answers HTTP 400 with the ActionStatus as JSON body. */
public class BadRequestException extends WebApplicationException {

    private static final long serialVersionUID = 1L;

    public BadRequestException(ActionStatus actionStatus) {
        super(Response.status(Response.Status.BAD_REQUEST).entity(actionStatus).type(MediaType.APPLICATION_JSON_TYPE).build());
    }
}
