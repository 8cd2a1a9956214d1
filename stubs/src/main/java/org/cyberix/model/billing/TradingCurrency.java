// Stand-in for the platform class org.cyberix.model.billing.TradingCurrency.
package org.cyberix.model.billing;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.cyberix.model.BaseEntity;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "billing_trading_currency")
@Getter
@Setter
public class TradingCurrency extends BaseEntity {

    private static final long serialVersionUID = 1L;

    /** ISO 4217 code. */
    @Column(name = "currency_code")
    private String currencyCode;
}
