/*
 * Serves POST /custom/charges with one instance per request, wrapped by WsRestApiInterceptor. It
 * hands limit, offset and the charge filter straight to CustomChargesService and returns the DTO
 * that service builds, so all paging and filtering rules live there.
 */
package org.cyberix.api.rest.nsbf.impl;

import fr.milevex.nsbf.opencell.dto.charge.ChargeFilterDto;
import fr.milevex.nsbf.opencell.dto.charge.ChargesApiResponseDto;
import fr.milevex.nsbf.opencell.service.billing.CustomChargesService;

import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.cyberix.api.logging.WsRestApiInterceptor;
import org.cyberix.api.rest.impl.BaseRs;
import org.cyberix.api.rest.nsbf.ChargesWs;

@RequestScoped
@Interceptors({ WsRestApiInterceptor.class })
public class ChargesWsImpl extends BaseRs implements ChargesWs {
    @Inject
    private CustomChargesService customChargesService;

    @Override
    public ChargesApiResponseDto getCustomCharges(Integer limit, Integer offset, ChargeFilterDto chargeFilterDto) {
        return customChargesService.getCustomChargesDto(limit, offset, chargeFilterDto);
    }
}
