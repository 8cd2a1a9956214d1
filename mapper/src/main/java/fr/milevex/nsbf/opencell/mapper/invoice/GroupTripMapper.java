/*
 * Maps one group-trip row into a GroupTripDto. It parses the charge type and, for DEPLACEMENT
 * charges only, the tariff mode from their enum names. An absent quantity defaults to 0, and
 * absent zones or tax percent default to empty strings.
 */
package fr.milevex.nsbf.opencell.mapper.invoice;

import fr.milevex.nsbf.opencell.dto.invoice.ChargeType;
import fr.milevex.nsbf.opencell.dto.invoice.GroupTripDto;
import fr.milevex.nsbf.opencell.dto.invoice.TariffMode;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Objects;

public class GroupTripMapper {

    public static GroupTripDto map (Object[] object) {
        ChargeType chargeType = Objects.isNull(object[0]) ? null : ChargeType.valueOf((String) object[0]);
        // The quantity arrives as a BigInteger and is narrowed with intValue, so values outside
        // int range wrap.
        Integer quantity = Objects.isNull(object[1]) ? 0 : ((BigInteger) object[1]).intValue();
        BigDecimal amountWithTax = (BigDecimal) object[2];
        BigDecimal amountWithoutTax = (BigDecimal) object[3];
        // True only for a DEPLACEMENT charge whose column 7 has integer part 1. Since intValue
        // truncates, 1.0 and 1.5 both give true, while 0 or a null column gives false.
        boolean fareDiscount = Objects.isNull(object[7]) ? false : ChargeType.DEPLACEMENT.equals(chargeType) && ((BigDecimal) object[7]).intValue() == 1;
        TariffMode tariffMode = createTariffModeForGroupTrip(chargeType, object);
        // Zones are truncated to whole numbers before printing, so 3.00 becomes "3".
        String beginZone = Objects.isNull(object[5]) ? "" : ((BigDecimal) object[5]).toBigInteger().toString();
        String endZone = Objects.isNull(object[6]) ? "" : ((BigDecimal) object[6]).toBigInteger().toString();
        String taxPercent = Objects.isNull(object[8]) ? "" : object[8].toString();

        return new GroupTripDto(
                amountWithTax,
                amountWithoutTax,
                quantity,
                beginZone,
                endZone,
                tariffMode,
                chargeType,
                taxPercent,
                fareDiscount);

    }

    /**
     * Any other charge type, null included, gets PLAFOND and column 4 is ignored. For DEPLACEMENT,
     * valueOf throws IllegalArgumentException when the string names no constant.
     */
    private static TariffMode createTariffModeForGroupTrip(ChargeType chargeType, Object[] object) {
        if (ChargeType.DEPLACEMENT.equals(chargeType)) {
            return TariffMode.valueOf((String) object[4]);
        }
        return TariffMode.PLAFOND;
    }
}
