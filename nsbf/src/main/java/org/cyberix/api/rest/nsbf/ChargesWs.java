/*
 * Declares POST /custom/charges, a JSON endpoint that returns a page of charges selected by a
 * filter object read from the request body. The required limit and offset query parameters choose
 * the page.
 */
package org.cyberix.api.rest.nsbf;

import fr.milevex.nsbf.opencell.dto.charge.ChargeFilterDto;
import fr.milevex.nsbf.opencell.dto.charge.ChargesApiResponseDto;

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
public interface ChargesWs extends IBaseRs {

    @POST
    @Path("/charges")
    ChargesApiResponseDto getCustomCharges(@QueryParam("limit") @NotNull(message = "limit is mandatory") Integer limit, @QueryParam("offset") @NotNull(message = "offset is mandatory") Integer offset,
                                           ChargeFilterDto chargeFilterDto);
}
