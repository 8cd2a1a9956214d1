/*
 * Implements the account operation endpoint as a request-scoped bean whose calls pass through
 * WsRestApiInterceptor. It adds no checks of its own: limit, offset and the filter go unchanged to
 * the injected CustomAccountOperationService, and the DTO it returns becomes the response body.
 */
package org.cyberix.api.rest.nsbf.impl;

import fr.milevex.nsbf.opencell.dto.accountOperation.AccountOperationApiResponseDto;
import fr.milevex.nsbf.opencell.dto.accountOperation.AccountOperationFilterDto;
import fr.milevex.nsbf.opencell.service.billing.CustomAccountOperationService;

import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.cyberix.api.logging.WsRestApiInterceptor;
import org.cyberix.api.rest.impl.BaseRs;
import org.cyberix.api.rest.nsbf.AccountOperationWs;

@RequestScoped
@Interceptors({ WsRestApiInterceptor.class })
public class AccountOperationWsImpl extends BaseRs implements AccountOperationWs {
    @Inject
    private CustomAccountOperationService customAccountOperationService;

    @Override
    public AccountOperationApiResponseDto getCustomAccountOperations(Integer limit, Integer offset, AccountOperationFilterDto accountOperationFilterDto) {
        return customAccountOperationService.getCustomAccountOperationDto(limit, offset, accountOperationFilterDto);
    }
}
