/*
 * Backs the invoice search endpoint. Each request gets its own instance, intercepted by
 * WsRestApiInterceptor, and the call goes as is to CustomInvoiceService, whose DTO becomes the
 * JSON answer. No exception is caught here, so service failures propagate out of the method.
 */
package org.cyberix.api.rest.nsbf.impl;

import fr.milevex.nsbf.opencell.dto.invoice.InvoiceApiResponseDto;
import fr.milevex.nsbf.opencell.dto.invoice.InvoiceFilterDto;
import fr.milevex.nsbf.opencell.service.billing.CustomInvoiceService;

import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.cyberix.api.logging.WsRestApiInterceptor;
import org.cyberix.api.rest.impl.BaseRs;
import org.cyberix.api.rest.nsbf.InvoiceWs;

@RequestScoped
@Interceptors({ WsRestApiInterceptor.class })
public class InvoiceWsImpl extends BaseRs implements InvoiceWs {
    @Inject
    private CustomInvoiceService customInvoiceService;

    @Override
    public InvoiceApiResponseDto getCustomInvoices(Integer limit, Integer offset, InvoiceFilterDto invoiceFilterDto) {
        return customInvoiceService.getCustomInvoiceDto(limit, offset, invoiceFilterDto);
    }
}
