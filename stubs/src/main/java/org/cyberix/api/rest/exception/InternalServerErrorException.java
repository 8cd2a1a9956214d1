// Stand-in for the platform class org.cyberix.api.rest.exception.InternalServerErrorException.
package org.cyberix.api.rest.exception;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.cyberix.api.dto.ActionStatus;

/** Answers HTTP 500 with the ActionStatus as JSON body. */
public class InternalServerErrorException extends WebApplicationException {

    private static final long serialVersionUID = 1L;

    public InternalServerErrorException(ActionStatus actionStatus) {
        super(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(actionStatus).type(MediaType.APPLICATION_JSON_TYPE).build());
    }
}
