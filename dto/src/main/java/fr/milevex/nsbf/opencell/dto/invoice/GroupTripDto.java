/*
 * Groups the charge totals for one kind of trip between two zones. All nine fields are set through
 * the single full constructor and read or changed through Lombok getters and setters.
 */
package fr.milevex.nsbf.opencell.dto.invoice;

import lombok.Getter;
import lombok.Setter;

import java.math.BigDecimal;

@Getter
@Setter
public class GroupTripDto {

    private BigDecimal amountWithTax;

    private BigDecimal amountWithoutTax;

    private Integer quantity;

    private String beginZone;

    private String endZone;

    private TariffMode tariffMode;

    private ChargeType code;

    /**
     * taxPercent is a String here, unlike the BigDecimal taxPercent in CustomInvoiceDto, so
     * callers must convert it before doing arithmetic.
     */
    private String taxPercent;

    private boolean fareDiscount;

    /**
     * There is no no-argument constructor, so every instance must supply all nine values,
     * including fareDiscount.
     */
    public GroupTripDto(BigDecimal amountWithTax, BigDecimal amountWithoutTax, Integer quantity, String beginZone, String endZone, TariffMode tariffMode, ChargeType code, String taxPercent, boolean fareDiscount) {
        this.amountWithTax = amountWithTax;
        this.amountWithoutTax = amountWithoutTax;
        this.quantity = quantity;
        this.beginZone = beginZone;
        this.endZone = endZone;
        this.tariffMode = tariffMode;
        this.code = code;
        this.taxPercent = taxPercent;
        this.fareDiscount = fareDiscount;
    }
}
