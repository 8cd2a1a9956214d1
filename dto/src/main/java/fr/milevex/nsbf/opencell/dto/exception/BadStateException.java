/*
 * Lets a resource method stop processing by throwing a JAX-RS exception whose response already
 * carries the given ActionStatus.
 */
package fr.milevex.nsbf.opencell.dto.exception;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.cyberix.api.dto.ActionStatus;

/**
 * Sends the ActionStatus as a JSON body with HTTP 409 Conflict.
 */
public class BadStateException extends WebApplicationException{

    private static final long serialVersionUID = 6801531735502582670L;



    public BadStateException(ActionStatus actionStatus) {
        // The response is built once, here, and JAX-RS sends it as is when the exception leaves a
        // resource method.
        super(Response.status(Response.Status.CONFLICT).entity(actionStatus).type(MediaType.APPLICATION_JSON_TYPE).build());
    }

}
