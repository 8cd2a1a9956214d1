/*
 * Turns payment requests into ActionStatus answers. Each endpoint builds a status that starts as
 * SUCCESS, calls CustomPaymentService, then fills in a message and, for the card and v2 endpoints,
 * a payment id. Caught exceptions go to processException together with that same status object,
 * which is then returned. After a check payment or refund is created, the audit text from
 * AuditMessageService is written through logAudit, so an audit failure cannot turn a saved
 * operation into an error answer. Check cancellations call the audit service directly inside the
 * main try.
 */
package org.cyberix.api.rest.nsbf.impl;

import fr.milevex.nsbf.opencell.dto.exception.CustomException;
import fr.milevex.nsbf.opencell.dto.exception.ExceptionCustomProcessorRs;
import fr.milevex.nsbf.opencell.dto.invoice.WriteoffDto;
import fr.milevex.nsbf.opencell.dto.payment.CustomPaymentActionStatus;
import fr.milevex.nsbf.opencell.dto.payment.SipsCallBackDto;
import fr.milevex.nsbf.opencell.dto.payment.check.CancelCheckPaymentRequestDto;
import fr.milevex.nsbf.opencell.dto.payment.check.CancelCheckPaymentResponseDto;
import fr.milevex.nsbf.opencell.dto.payment.check.PaymentByCheckRequestDto;
import fr.milevex.nsbf.opencell.dto.payment.check.PaymentByCheckResponseDto;
import fr.milevex.nsbf.opencell.dto.payment.check.RefundByCheckRequestDto;
import fr.milevex.nsbf.opencell.dto.payment.check.RefundByCheckResponseDto;
import fr.milevex.nsbf.opencell.service.message.AuditMessageService;
import fr.milevex.nsbf.opencell.service.payment.CustomPaymentService;

import java.util.List;
import java.util.function.Supplier;

import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.validation.constraints.NotNull;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.admin.util.ResourceBundle;
import org.cyberix.api.dto.ActionStatus;
import org.cyberix.api.dto.ActionStatusEnum;
import org.cyberix.api.dto.payment.PaymentDto;
import org.cyberix.api.exception.MissingParameterException;
import org.cyberix.api.logging.WsRestApiInterceptor;
import org.cyberix.api.rest.impl.BaseRs;
import org.cyberix.api.rest.nsbf.PaymentWs;

@RequestScoped
@Interceptors({ WsRestApiInterceptor.class })
public class PaymentWsImpl extends BaseRs implements PaymentWs {

    // Message bundle handed to each ExceptionCustomProcessorRs that processException creates.
    @Inject
    private ResourceBundle resourceMessages;

    @Inject
    private CustomPaymentService customPaymentService;
    
    @Inject
    private AuditMessageService auditMessageService;

    // Fixed texts put in the status message on success; on failure the status is passed to
    // processException instead.
    private static final String SUCCESS_MESSAGE_CREATE_PAYMENT_BY_CARD = "Payment successfully created";
    private static final String SUCCESS_MESSAGE_PAYMENT_BY_CHECK = "The check payment has been created and matched";
    private static final String SUCCESS_MESSAGE_REFUND_BY_CHECK = "The refund check has been created and matched";
    private static final String SUCCESS_MESSAGE_CANCEL_PAYMENT_BY_CHECK = "The cancel check payment request has been successfully treated";
	private static final String SUCCESS_WRITTEOFF_INVOICE_FOR_PROFIT = "The writteoff of invoice for profit has been successfully treated";

    @Override
    public CustomPaymentActionStatus createCardPayment(PaymentDto postData) {
        // The status is created as a success up front; if an exception is caught, processException
        // receives this same object to record the failure.
        CustomPaymentActionStatus result = new CustomPaymentActionStatus(ActionStatusEnum.SUCCESS, SUCCESS_MESSAGE_CREATE_PAYMENT_BY_CARD);
        try {
            // The service result is joined to the prefix OC to form the returned id, so a result
            // of 42 gives paymentId OC42; if the service throws, no id is set.
            String id = "OC" + customPaymentService.createPaymentByCard(postData);
            result.setPaymentId(id);
        } catch (MissingParameterException | BusinessException | CustomException e) {
            log.debug("An exception occurred during payment creation", e);
            // Only the three listed exception types are handled here; any other exception leaves
            // the method.
            processException(e, result);
        }

        return result;
    }

    @Override
    public ActionStatus matchPayment(SipsCallBackDto sipsCallBackDto) {
        // Starts with an empty message, which is replaced by the message of the matching result.
        ActionStatus result = new ActionStatus(ActionStatusEnum.SUCCESS, "");
        try {
            // Only MissingParameterException and BusinessException are caught below; any other
            // exception from the matching call propagates.
            String message = customPaymentService.matchPaymentByCard(sipsCallBackDto).getMessage();
            result.setMessage(message);
        } catch (MissingParameterException |BusinessException e) {
            log.debug("An exception occurred during payment creation", e);
            processException(e, result);
        }

        return result;
    }


    // Creates and matches a check payment, then writes its audit line; any exception from the
    // service call goes to processException.
    @Override
    public ActionStatus createAndMatchPaymentByCheck(@NotNull PaymentByCheckRequestDto paymentByCheckRequestDto) {
        ActionStatus result = new ActionStatus(ActionStatusEnum.SUCCESS, "");
        try {
            // Besides the saved payment, the response carries the contract id, remaining amount
            // and settled amount; here they are used only to build the audit line.
            PaymentByCheckResponseDto paymentByCheckResponseDto=customPaymentService.createCheckPayment(paymentByCheckRequestDto);
            // The success message is set before the audit call. The payment exists by then, so an
            // exception from the audit step, or from the creator lookup chain, is only logged.
            result.setMessage(SUCCESS_MESSAGE_PAYMENT_BY_CHECK);
            logAudit(() -> auditMessageService.notifyPaymentCheckCreation(paymentByCheckResponseDto.getPayment().getAuditable().getCreator(),
                                                                  paymentByCheckResponseDto.getContractId(),
                                                                  paymentByCheckRequestDto.getNavigoConnectId(),
                                                                  paymentByCheckRequestDto.getInvoiceNumbers(),
                                                                  paymentByCheckResponseDto.getRemainingAmount(),
                                                                  paymentByCheckRequestDto.getAmount(),
                                                                  paymentByCheckRequestDto.getCheckNumber(),
                                                                  paymentByCheckResponseDto.getInvoiceSettledAmount()));
        } catch (Exception e) {
            processException(e, result);
        }

        return result;
    }

    // Refund counterpart of createAndMatchPaymentByCheck, with the same order of create, success
    // message, then audit, but the answer carries no refund id.
    @Override
    public ActionStatus createAndMatchRefundByCheck(RefundByCheckRequestDto refundByCheckRequestDto) {
        ActionStatus actionStatus = new ActionStatus(ActionStatusEnum.SUCCESS, "");
        try {
            RefundByCheckResponseDto refundByCheckResponseDto=customPaymentService.createRefundByCheck(refundByCheckRequestDto);
            actionStatus.setMessage(SUCCESS_MESSAGE_REFUND_BY_CHECK);
            // The audit arguments are gathered in notifyRefundCheckCreation, which is called only
            // when logAudit runs the supplier.
            logAudit(() -> notifyRefundCheckCreation(refundByCheckRequestDto, refundByCheckResponseDto));
        } catch (Exception e) {
            processException(e, actionStatus);
        }
        return actionStatus;
    }


    // Same steps as createAndMatchPaymentByCheck, with the created payment's id also copied into
    // the answer.
    @Override
    public CustomPaymentActionStatus createAndMatchPaymentByCheckV2(@NotNull PaymentByCheckRequestDto paymentByCheckRequestDto) {
        CustomPaymentActionStatus result = new CustomPaymentActionStatus(ActionStatusEnum.SUCCESS, "");
        try {
            PaymentByCheckResponseDto paymentByCheckResponseDto=customPaymentService.createCheckPayment(paymentByCheckRequestDto);
            result.setMessage(SUCCESS_MESSAGE_PAYMENT_BY_CHECK);
            // The payment id is set before the audit call, whose failure is only logged. A null
            // payment or id is caught and mapped by processException.
            result.setPaymentId(paymentByCheckResponseDto.getPayment().getId().toString());
            logAudit(() -> auditMessageService.notifyPaymentCheckCreation(paymentByCheckResponseDto.getPayment().getAuditable().getCreator(),
                    paymentByCheckResponseDto.getContractId(),
                    paymentByCheckRequestDto.getNavigoConnectId(),
                    paymentByCheckRequestDto.getInvoiceNumbers(),
                    paymentByCheckResponseDto.getRemainingAmount(),
                    paymentByCheckRequestDto.getAmount(),
                    paymentByCheckRequestDto.getCheckNumber(),
                    paymentByCheckResponseDto.getInvoiceSettledAmount()));
        } catch (Exception e) {
            processException(e, result);
        }

        return result;
    }

    // Like createAndMatchRefundByCheck, but the refund's id is added to the answer before
    // auditing.
    @Override
    public CustomPaymentActionStatus createAndMatchRefundByCheckV2(RefundByCheckRequestDto refundByCheckRequestDto) {
        CustomPaymentActionStatus actionStatus = new CustomPaymentActionStatus(ActionStatusEnum.SUCCESS, "");
        try {
            RefundByCheckResponseDto refundByCheckResponseDto=customPaymentService.createRefundByCheck(refundByCheckRequestDto);
            actionStatus.setMessage(SUCCESS_MESSAGE_REFUND_BY_CHECK);
            // This runs before logAudit, so a null refund or id reaches processException and the
            // audit step is skipped.
            actionStatus.setPaymentId(refundByCheckResponseDto.getRefund().getId().toString());
            logAudit(() -> notifyRefundCheckCreation(refundByCheckRequestDto, refundByCheckResponseDto));
        } catch (Exception e) {
            processException(e, actionStatus);
        }
        return actionStatus;
    }

    // Cancels check payments and writes one audit line for each entry in the list the service
    // returns.
    @Override
    public ActionStatus cancelPaymentByCheck(@NotNull CancelCheckPaymentRequestDto cancelCheckPaymentRequestDto) {
        ActionStatus result = new ActionStatus(ActionStatusEnum.SUCCESS, "");
        try {
            // An empty list skips the loop and still yields the success message.
            List<CancelCheckPaymentResponseDto> responses = customPaymentService.cancelCheckPayment(cancelCheckPaymentRequestDto);
            for (CancelCheckPaymentResponseDto cancelCheckPaymentResponseDto : responses){
                // The audit call is made directly, not through logAudit, so an exception from it
                // goes to processException and the success message below is never set.
                String message =
                        auditMessageService.notifyCancelPaymentCheck(cancelCheckPaymentResponseDto.getActorId(),
                                                                     cancelCheckPaymentResponseDto.getContractId(),
                                                                     cancelCheckPaymentResponseDto.getNavigoConnectId(),
                                                                     cancelCheckPaymentResponseDto.getInvoiceNumber(),
                                                                     cancelCheckPaymentResponseDto.getCheckCanceledAmount(),
                                                                     cancelCheckPaymentResponseDto.getCheckNumber());
                log.info(message);
            }
            // Reached only after every audit line has been logged.
            result.setMessage(SUCCESS_MESSAGE_CANCEL_PAYMENT_BY_CHECK);

        } catch (Exception e) {
            processException(e, result);
        }
        return result;
    }
    
    
    // Runs the write-off and reports success; the service call returns nothing that is used, and
    // any exception goes to processException.
    @Override
    public ActionStatus writeoffInvoiceForProfit(WriteoffDto writeoffDto) {
    	ActionStatus actionStatus = new ActionStatus(ActionStatusEnum.SUCCESS, "");
        try {
            customPaymentService.createWritteOffForProfit(writeoffDto);
            actionStatus.setMessage(SUCCESS_WRITTEOFF_INVOICE_FOR_PROFIT);
        } catch (Exception e) {
            processException(e, actionStatus);
        }
        return actionStatus;    }


    // Writes the audit line of a payment or refund that is already saved: a failure is logged and
    // leaves the answer a success, so that a caller does not book it again.
    private void logAudit(Supplier<String> auditMessage) {
        try {
            // get() runs the whole lambda at this point, so exceptions from the getter chains that
            // build the arguments are caught by the same handler as those from the audit service.
            log.info(auditMessage.get());
        } catch (Exception e) {
            log.error("The audit line could not be written", e);
        }
    }

    // Collects the refund audit arguments: the creator, contract id and invoice amount come from
    // the saved refund response, and the invoice number, person and address fields from the
    // request.
    private String notifyRefundCheckCreation(RefundByCheckRequestDto request, RefundByCheckResponseDto response) {
        return auditMessageService.notifyRefundCheckCreation(response.getRefund().getAuditable().getCreator(), response.getContractId(),
                request.getInvoiceNumber(), request.getNavigoConnectId(), response.getInvoiceAmount(), request.getAmount(),
                request.getCheckNumber(), request.getTitle(), request.getLastName(), request.getFirstName(), request.getStreet(),
                request.getZipCode(), request.getCity());
    }

    // Builds a new processor for each failure with the injected message bundle and passes it the
    // status object that the calling endpoint then returns.
    protected void processException(Exception e, ActionStatus status) {
        new ExceptionCustomProcessorRs(resourceMessages).process(e, status);
    }
}
