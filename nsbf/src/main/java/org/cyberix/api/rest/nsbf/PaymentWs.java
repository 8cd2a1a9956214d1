/*
 * Declares the JSON payment endpoints under /custom: creating a card payment, matching one from a
 * callback body, creating and matching check payments and refunds, cancelling check payments and
 * writing off an invoice. Each method is a POST that takes one request object as its body and
 * returns a status object.
 */
package org.cyberix.api.rest.nsbf;

import fr.milevex.nsbf.opencell.dto.invoice.WriteoffDto;
import fr.milevex.nsbf.opencell.dto.payment.CustomPaymentActionStatus;
import fr.milevex.nsbf.opencell.dto.payment.SipsCallBackDto;
import fr.milevex.nsbf.opencell.dto.payment.check.CancelCheckPaymentRequestDto;
import fr.milevex.nsbf.opencell.dto.payment.check.PaymentByCheckRequestDto;
import fr.milevex.nsbf.opencell.dto.payment.check.RefundByCheckRequestDto;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.cyberix.api.dto.ActionStatus;
import org.cyberix.api.dto.payment.PaymentDto;
import org.cyberix.api.rest.IBaseRs;

@Path("/custom")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface PaymentWs extends IBaseRs {

    // Returns CustomPaymentActionStatus rather than plain ActionStatus, so the answer can also
    // carry the identifier of the created payment.
    @POST()
    @Path("/initializedPayment")
    public CustomPaymentActionStatus createCardPayment(PaymentDto postData);

    @POST()
    @Path("/matching")
    public ActionStatus matchPayment(SipsCallBackDto sipsCallBackDto);

    @POST
    @Path("/paymentByCheck")
    public ActionStatus createAndMatchPaymentByCheck(@NotNull PaymentByCheckRequestDto paymentByCheckRequestDto);

    @POST
    @Path("/refundByCheck")
    public ActionStatus createAndMatchRefundByCheck(@NotNull RefundByCheckRequestDto refundByCheckRequestDto);

    // The v2 paths take the same request bodies as the first versions but answer with
    // CustomPaymentActionStatus, which adds the id of the created payment or refund.
    @POST
    @Path("/v2/paymentByCheck")
    public CustomPaymentActionStatus createAndMatchPaymentByCheckV2(@NotNull PaymentByCheckRequestDto paymentByCheckRequestDto);
    @POST
    @Path("/v2/refundByCheck")
    public CustomPaymentActionStatus createAndMatchRefundByCheckV2(@NotNull RefundByCheckRequestDto refundByCheckRequestDto);
    @POST
    @Path("/cancelCheckPayment")
    public ActionStatus cancelPaymentByCheck(@NotNull CancelCheckPaymentRequestDto cancelCheckPaymentRequestDto);
    
    // The check methods only require a non-null body, but this one uses Valid, so the constraints
    // declared inside WriteoffDto are checked as well.
    @POST
    @Path("/writeoffInvoiceForProfit")
	public ActionStatus writeoffInvoiceForProfit(@Valid WriteoffDto writeoffDto);
}
