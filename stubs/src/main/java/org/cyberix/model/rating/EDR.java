// Stand-in for the platform class org.cyberix.model.rating.EDR.
package org.cyberix.model.rating;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

import org.cyberix.model.BaseEntity;

import lombok.Getter;
import lombok.Setter;

/** parameter_6 is the trip id and parameter_7 its version ('-1' cancels); views rating_edr_open/other split by status. */
@Entity
@Table(name = "rating_edr")
@Getter
@Setter
public class EDR extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @Enumerated(EnumType.STRING)
    @Column(name = "status")
    private EDRStatusEnum status;

    @Column(name = "event_date")
    private Date eventDate;

    @Column(name = "access_code")
    private String accessCode;

    @Column(name = "parameter_2")
    private String parameter2;

    @Column(name = "parameter_6")
    private String parameter6;

    @Column(name = "parameter_7")
    private String parameter7;

    @Column(name = "parameter_8")
    private String parameter8;

    @Column(name = "decimal_parameter_1")
    private BigDecimal decimalParameter1;

    @Column(name = "decimal_parameter_2")
    private BigDecimal decimalParameter2;

    @Column(name = "decimal_parameter_3")
    private BigDecimal decimalParameter3;

    @Column(name = "quantity")
    private BigDecimal quantity;

    public void changeStatus(EDRStatusEnum status) {
        this.status = status;
    }
}
