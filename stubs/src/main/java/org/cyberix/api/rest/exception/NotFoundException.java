// Stand-in for the platform class org.cyberix.api.rest.exception.NotFoundException.
package org.cyberix.api.rest.exception;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.cyberix.api.dto.ActionStatus;

/** Answers HTTP 404 with the ActionStatus as JSON body. */
public class NotFoundException extends WebApplicationException {

    private static final long serialVersionUID = 1L;

    public NotFoundException(ActionStatus actionStatus) {
        super(Response.status(Response.Status.NOT_FOUND).entity(actionStatus).type(MediaType.APPLICATION_JSON_TYPE).build());
    }
}
