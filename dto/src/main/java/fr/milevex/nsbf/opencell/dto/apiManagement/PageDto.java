/*
 * Paging figures that travel with a result list, as in the account operation and charge response
 * wrappers, giving the number of elements per page and the total count.
 */
package fr.milevex.nsbf.opencell.dto.apiManagement;

public class PageDto {
    /**
     * Both values are stored exactly as given with no validation, so either may be null, zero or
     * negative.
     */
    private Integer numberElementByPage;
    private Integer totalElements;

    public PageDto(Integer numberElementByPage, Integer totalElements) {
        this.numberElementByPage = numberElementByPage;
        this.totalElements = totalElements;
    }

    public Integer getNumberElementByPage() {
        return numberElementByPage;
    }

    public void setNumberElementByPage(Integer numberElementByPage) {
        this.numberElementByPage = numberElementByPage;
    }

    public Integer getTotalElements() {
        return totalElements;
    }

    public void setTotalElements(Integer totalElements) {
        this.totalElements = totalElements;
    }
}
