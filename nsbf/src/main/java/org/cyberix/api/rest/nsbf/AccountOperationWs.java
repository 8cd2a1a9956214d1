/*
 * Declares a JSON endpoint, POST /custom/accountOperations, that returns one page of account
 * operations matching a filter sent in the request body. The limit and offset query parameters
 * choose the page, and Bean Validation marks both as required.
 */
package org.cyberix.api.rest.nsbf;

import fr.milevex.nsbf.opencell.dto.accountOperation.AccountOperationApiResponseDto;
import fr.milevex.nsbf.opencell.dto.accountOperation.AccountOperationFilterDto;

import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.cyberix.api.rest.IBaseRs;

@Path("/custom")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public interface AccountOperationWs extends IBaseRs {

    @POST
    @Path("/accountOperations")
    AccountOperationApiResponseDto getCustomAccountOperations(@QueryParam("limit") @NotNull(message = "limit is mandatory") Integer limit, @QueryParam("offset") @NotNull(message = "offset is mandatory") Integer offset,
                                                              AccountOperationFilterDto accountOperationFilterDto);
}
