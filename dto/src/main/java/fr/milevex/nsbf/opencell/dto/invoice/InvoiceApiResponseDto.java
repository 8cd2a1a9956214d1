/*
 * Pairs one page descriptor with the invoices on that page. Every path into or out of the list
 * goes through ListUtil.createList.
 */
package fr.milevex.nsbf.opencell.dto.invoice;

import fr.milevex.nsbf.opencell.dto.apiManagement.PageDto;
import fr.milevex.nsbf.opencell.util.list.ListUtil;
import lombok.Getter;
import lombok.Setter;

import java.util.List;

public class InvoiceApiResponseDto {

    @Getter
    @Setter
    private PageDto page;
    /**
     * This field has no Lombok accessor, so getInvoice and setInvoice, named in the singular, are
     * its only public access.
     */
    private List<CustomInvoiceDto> invoices;

    public InvoiceApiResponseDto(PageDto page, List<CustomInvoiceDto> invoices) {
        this.page = page;
        this.invoices = ListUtil.createList(invoices);
    }

    public List<CustomInvoiceDto> getInvoice() {
        return ListUtil.createList(invoices);
    }

    public void setInvoice(List<CustomInvoiceDto> invoices) {
        this.invoices = ListUtil.createList(invoices);
    }
}
