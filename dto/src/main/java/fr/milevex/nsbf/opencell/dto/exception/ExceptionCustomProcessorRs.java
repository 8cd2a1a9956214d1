package fr.milevex.nsbf.opencell.dto.exception;

import org.cyberix.admin.util.ResourceBundle;
import org.cyberix.api.CyberixApiErrorCodeEnum;
import org.cyberix.api.dto.ActionStatus;
import org.cyberix.api.dto.ActionStatusEnum;
import org.cyberix.api.exception.CyberixApiException;
import org.cyberix.api.rest.exception.BadRequestException;
import org.cyberix.api.rest.exception.InternalServerErrorException;
import org.cyberix.api.rest.exception.NotFoundException;
import org.cyberix.api.rest.impl.ExceptionProcessorRs;
import org.cyberix.commons.utils.StringUtils;

/**
 *
 * Cette classe surchage la classe ExceptionProcessorRs afin de gérer un nouveau traitement lorsque
 * le code d'erreur contenu dans la réponse appartient a notre enumeration CustomApiErrorCodeEnum
 */
public class ExceptionCustomProcessorRs extends ExceptionProcessorRs {

    /**
     * Extends the parent's mapping from exception to HTTP response with the codes from
     * CustomApiErrorCodeEnum.
     */
    public ExceptionCustomProcessorRs(ResourceBundle resourceMessages) {
        super(resourceMessages);
    }

    /**
     * Ajout de la gestion de nouveaux codes d'erreur personnalisés.
     * @param exception The actual exception.
     * @param actionStatus Action status object with updated error code
     */
    public void process(Exception exception, ActionStatus actionStatus) {

        // This method never returns normally, because handleErrorStatus always throws. A
        // CyberixApiException keeps its own error code. Any other exception is reported as
        // BUSINESS_API_EXCEPTION, which maps to 500.
        if(exception instanceof CyberixApiException){
            actionStatus.setErrorCode(((CyberixApiException) exception).getErrorCode());
            actionStatus.setStatus(ActionStatusEnum.FAIL);
            actionStatus.setMessage(exception.getMessage());
            // This call always throws, so the call after the if/else only runs for exceptions that
            // are not CyberixApiException.
            handleErrorStatus(actionStatus);
        } else {
            actionStatus.setErrorCode(CyberixApiErrorCodeEnum.BUSINESS_API_EXCEPTION);
            actionStatus.setStatus(ActionStatusEnum.FAIL);
            actionStatus.setMessage(exception.getMessage());
        }

        handleErrorStatus(actionStatus);
    }

    private void handleErrorStatus(ActionStatus actionStatus) {

        // A blank code is answered with 500 and never reaches the name comparisons.
        if (StringUtils.isBlank(actionStatus.getErrorCode())) {
            throw new InternalServerErrorException(actionStatus);
        }
        

        // Codes are compared by name, so a code from another enum with a matching name maps the
        // same way.
        String code = actionStatus.getErrorCode().toString();

        // Codes meaning "not found" give 404, state conflicts give 409, and every other code gives
        // 400.
        if (CustomApiErrorCodeEnum.BAD_CUSTOMER.name().equals(code)
            || CustomApiErrorCodeEnum.INVOICE_NOT_EXIST.name().equals(code)
            || CustomApiErrorCodeEnum.CHECK_OPERATION_NOT_EXIST.name().equals(code)) {
            throw new NotFoundException(actionStatus);

        } else if (CyberixApiErrorCodeEnum.BUSINESS_API_EXCEPTION.name().equals(code)) {
            throw new InternalServerErrorException(actionStatus);

        } else if (CustomApiErrorCodeEnum.BAD_INVOICE_STATE.name().equals(code)
                || CustomApiErrorCodeEnum.WAITING_PAYMENT.name().equals(code)
                || CustomApiErrorCodeEnum.INVOICE_NOT_IN_DUNNING.name().equals(code)
                || CustomApiErrorCodeEnum.INVOICE_NOT_UNPAID.name().equals(code)
                || CustomApiErrorCodeEnum.INVOICE_NOT_CREDIT_NOTE.name().equals(code)) {
            throw new BadStateException(actionStatus);

        } else {
            throw new BadRequestException(actionStatus);
        }
    }
}
