/*
 * Holds one page of account operations together with its paging figures in a PageDto, for use as a
 * response. The operation list passes through ListUtil.createList in the constructor, in the
 * setter and in the getter, so all three routes handle the list the same way. The page object is
 * stored and returned as given.
 */
package fr.milevex.nsbf.opencell.dto.accountOperation;

import fr.milevex.nsbf.opencell.dto.apiManagement.PageDto;
import fr.milevex.nsbf.opencell.util.list.ListUtil;

import java.util.List;

public class AccountOperationApiResponseDto {

    private PageDto page;

    private List<CustomAccountOperationDto> accountOperations;

    public AccountOperationApiResponseDto(PageDto page, List<CustomAccountOperationDto> accountOperations) {
        this.page = page;
        this.accountOperations = ListUtil.createList(accountOperations);
    }

    public PageDto getPage() {
        return page;
    }

    public void setPage(PageDto page) {
        this.page = page;
    }

    public List<CustomAccountOperationDto> getAccountOperations() {
        return ListUtil.createList(accountOperations);
    }

    public void setAccountOperations(List<CustomAccountOperationDto> accountOperations) {
        this.accountOperations = ListUtil.createList(accountOperations);
    }
}
