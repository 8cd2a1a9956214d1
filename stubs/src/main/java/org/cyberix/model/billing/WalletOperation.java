// Stand-in for the platform class org.cyberix.model.billing.WalletOperation.
package org.cyberix.model.billing;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.cyberix.model.BaseEntity;
import org.cyberix.model.rating.EDR;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "billing_wallet_operation")
@Getter
@Setter
public class WalletOperation extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne
    @JoinColumn(name = "edr_id")
    private EDR edr;
}
