/*
 * Wraps one page of charges with its PageDto paging figures for a response. The charge list passes
 * through ListUtil.createList in the constructor, the setter and the getter, so every route
 * handles the list the same way. The constructor's parameter charges fills the
 * customChargesDtoList field.
 */
package fr.milevex.nsbf.opencell.dto.charge;

import fr.milevex.nsbf.opencell.dto.apiManagement.PageDto;
import fr.milevex.nsbf.opencell.util.list.ListUtil;

import java.util.List;

public class ChargesApiResponseDto {

    private PageDto pageDto;
    private List<CustomChargesDto> customChargesDtoList;

    public ChargesApiResponseDto(PageDto pageDto, List<CustomChargesDto> charges) {
        this.pageDto = pageDto;
        this.customChargesDtoList = ListUtil.createList(charges);
    }

    public PageDto getPageDto() {
        return pageDto;
    }

    public void setPageDto(PageDto pageDto) {
        this.pageDto = pageDto;
    }

    public List<CustomChargesDto> getCustomChargesDtoList() {
        return ListUtil.createList(customChargesDtoList);
    }

    public void setCustomChargesDtoList(List<CustomChargesDto> customChargesDtoList) {
        this.customChargesDtoList = ListUtil.createList(customChargesDtoList);
    }
}
