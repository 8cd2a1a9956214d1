/*
 * Helpers for SEPA direct-debit and credit-transfer files. They parse end-to-end identifiers into
 * their three parts, build the output path for a generated debit or refund file from a method
 * context, and read a rejection CSV into a map of rejected invoice operation IDs and their
 * messages. The two file methods read their inputs from the context map under fixed keys:
 * DD_REQUEST_LOT and PROVIDER for the name, and DD_REJECT_FILE for the reject file.
 */
package fr.milevex.nsbf.opencell.service.util;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.cyberix.admin.exception.BusinessException;
import org.cyberix.admin.sepa.DDRejectFileInfos;
import org.cyberix.commons.utils.CsvReader;
import org.cyberix.commons.utils.ParamBean;
import org.cyberix.model.crm.Provider;
import org.cyberix.model.payments.DDRequestLOT;
import org.cyberix.model.payments.PaymentOrRefundEnum;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SpsUtil {

    public static final String SEPARATOR = "-";
    public static final String FILE_NAME_SEPARATOR = "_";
    private static final Logger LOGGER = LoggerFactory.getLogger(SpsUtil.class);
    private static final int END_TO_END_ID_LENGTH = 3;
    
	public static final String  EXTENSION_SDD_TEMP_FILE_DEFAULT = ".SddCSVTMP";
	public static final String  EXTENSION_SCT_TEMP_FILE_DEFAULT = ".SctCSVTMP";

    private SpsUtil() {
    }

    /**
     * Returns null for null or empty input. "INV1-42-7" gives invoice number "INV1", operation 42
     * and item 7.
     */
    public static EndToEndId extractEndToEndId(String endToEndId) {
        if(ObjectUtils.isEmpty(endToEndId)) {
            return null;
        }
        var endToEndIdParsed = endToEndId.split(SEPARATOR);
        // The ID must split into exactly three parts. An invoice number that contains a dash gives
        // four or more parts, so the result is null. A non-numeric second or third part makes
        // Long.parseLong throw NumberFormatException.
        if(endToEndIdParsed.length!=END_TO_END_ID_LENGTH){
            LOGGER.warn("EndToEndId is not well formatted : {} ", endToEndId);
            return null;
        }
        return new EndToEndId(endToEndIdParsed[0],
                Long.parseLong(endToEndIdParsed[1]),
                Long.parseLong(endToEndIdParsed[2]));
    }
    
    public static String generateDDFileName (Map<String, Object> methodContext) throws BusinessException{
        var ddRequestLOT = (DDRequestLOT) methodContext.get("DD_REQUEST_LOT");
        LOGGER.info("Generating SPS file for {}", ddRequestLOT.getId());
        String paymentOrRefund;
        // Only PAYMENT maps to "sdd". Any other value, including null, gives "sct".
        if(PaymentOrRefundEnum.PAYMENT == ddRequestLOT.getPaymentOrRefundEnum()) {
            paymentOrRefund = "sdd";
        } else {
            paymentOrRefund = "sct";
        }
        var provider = (Provider) methodContext.get("PROVIDER");
        var paramBean = ParamBean.getInstanceByProvider(provider.getCode());
        Date creationDate = Date.from(Instant.now());
        SimpleDateFormat formatter = new SimpleDateFormat("ddMMyyyy");
        String date = formatter.format(creationDate);
        // The lot ID is zero-padded to at least three digits: 7 becomes "007", and 1234 stays
        // "1234".
        String uniqueId = String.format("%03d", ddRequestLOT.getId());
        // Lot 7 for a provider described as "ACME", created on 5 March 2024, gives
        // "CompteSPS.ACME_05032024_007.csv-sdd-dat.CSV". The date is the current day, so two calls
        // on different days give different names.
        String fileName = "CompteSPS." + provider.getDescription() + "_" + date + "_" + uniqueId + ".csv-" + paymentOrRefund + "-dat.CSV";
        // The directory is under the provider's chroot directory, which is read from that
        // provider's ParamBean.
        String outputDir = paramBean.getChrootDir(provider.getCode()) + "/billing_payment/to/sis/payment_sepa";
        var finaleName = outputDir + File.separator + fileName;
        LOGGER.info("Final name is {}", finaleName);
        return finaleName;
        
    }
    
    /**
     * Reads a semicolon CSV and skips its first record as a header. The key is the second
     * dash-separated part of column 0, e.g. 42 from "INV1-42-7", and column 1 is the message. A
     * repeated key keeps its last message. Read errors are wrapped in BusinessException. The file
     * is closed in every case.
     */
    public static DDRejectFileInfos processRejectedFile (Map<String, Object> methodContext) throws BusinessException {
    	LOGGER.info("Processing SDD rejected file");
    	var ddRejectFileInfos = new DDRejectFileInfos();
    	// The context must hold a File under DD_REJECT_FILE. Its name is recorded before parsing
    	// begins.
    	var file = (File) methodContext.get("DD_REJECT_FILE");
    	ddRejectFileInfos.setFileName(file.getName());
    	CsvReader csvReader = null;
    	try {
    		csvReader = new CsvReader(file.getAbsolutePath(), ';');
        	// skip the header
        	csvReader.readRecord();
        	// An empty file or a header-only file leaves the map empty, and the infos are still
        	// returned with the file name set.
        	while (csvReader.readRecord()) {
        		String[] values = csvReader.getValues();
        		var id = values[0].split("-")[1];
        		var messageError = values[1];
        		ddRejectFileInfos.getListInvoiceRefsRejected().put(Long.valueOf(id), messageError);
        	}
        	return ddRejectFileInfos;
    	} catch (IOException e) {
    		throw new BusinessException(e);
    	} finally {
    		if (csvReader != null) {
    			csvReader.close();
    		}
    	}
    }

    /**
     * Immutable holder for the three parts that extractEndToEndId parses: invoice number, invoice
     * operation ID and direct-debit request item ID.
     */
    public static class EndToEndId {
        private final String invoiceNumber;
        private final long invoiceOperationId;
        private final long ddRequestItemId;


        public EndToEndId(String invoiceNumber, long invoiceOperationId, long ddRequestItemId) {
            this.invoiceNumber = invoiceNumber;
            this.invoiceOperationId = invoiceOperationId;
            this.ddRequestItemId = ddRequestItemId;

        }

        public String getInvoiceNumber() {
            return invoiceNumber;
        }

        public long getInvoiceOperationId() {
            return invoiceOperationId;
        }

        public long getDdRequestItemId() {
            return ddRequestItemId;
        }
        
    }








}
