/*
 * Declares POST /custom/invoices, which takes an invoice filter as its JSON body and answers with
 * a page of invoices. Limit and offset come from the query string and carry NotNull constraints
 * with the messages shown.
 */
package org.cyberix.api.rest.nsbf;

import fr.milevex.nsbf.opencell.dto.invoice.InvoiceApiResponseDto;
import fr.milevex.nsbf.opencell.dto.invoice.InvoiceFilterDto;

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
public interface InvoiceWs extends IBaseRs {

    @POST
    @Path("/invoices")
    InvoiceApiResponseDto getCustomInvoices(@QueryParam("limit") @NotNull(message = "limit is mandatory") Integer limit, @QueryParam("offset") @NotNull(message = "offset is mandatory") Integer offset,
                                            InvoiceFilterDto invoiceFilterDto);
}
