// Stand-in for the platform class org.cyberix.admin.sepa.DDRejectFileInfos.
package org.cyberix.admin.sepa;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/** What a direct-debit reject file holds: its name and the rejected operation ids with their reason. */
@Getter
@Setter
public class DDRejectFileInfos {

    private String fileName;

    private Map<Long, String> listInvoiceRefsRejected = new LinkedHashMap<>();
}
