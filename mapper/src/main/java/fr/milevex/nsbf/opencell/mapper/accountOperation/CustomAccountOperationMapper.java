/*
 * Converts one positional result row into a CustomAccountOperationDto. The amount at index 6 is
 * scaled through BigDecimalUtil.scaleAmount. The packed invoice-number column at index 3 is
 * expanded into a list by createInvoiceNumbers.
 */
package fr.milevex.nsbf.opencell.mapper.accountOperation;

import fr.milevex.nsbf.opencell.dto.accountOperation.CustomAccountOperationDto;
import fr.milevex.nsbf.opencell.util.bigDecimal.BigDecimalUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Objects;

public class CustomAccountOperationMapper {

    /**
     * Delimiter between the invoice numbers packed into a single column of the row.
     */
    private static final String INVOICE_NUMBER_SEPARATOR = "-";

    public static CustomAccountOperationDto map (Object[] object){
        String accountOperationId = object[0].toString();
        String code = (String) object[1];
        String transaction = (String) object[2];
        ArrayList<String >  invoiceNumbers = createInvoiceNumbers(object[3]);
        String transactionDate = (String) object[4];
        String dueDate = (String) object[5];
        BigDecimal amount = BigDecimalUtil.scaleAmount((BigDecimal) object[6]);
        String userReference = (String) object[7];
        return new CustomAccountOperationDto(accountOperationId, code, transaction, invoiceNumbers, transactionDate, dueDate,amount, userReference);
    }

    /**
     * Returns null, not an empty list, when the column is null. Otherwise it splits the string on
     * the separator, so "A1-B2" gives [A1, B2] and a value with no separator gives a one-element
     * list. Because String.split drops trailing empty strings, "A1-" gives only [A1].
     */
    private static ArrayList<String> createInvoiceNumbers(Object invoiceNumbers) {
        if(Objects.isNull(invoiceNumbers)){
            return null;
        }
       String[] invoiceNumbersAsList =  ((String)invoiceNumbers).split(INVOICE_NUMBER_SEPARATOR);
       ArrayList<String > result = new ArrayList<>();
        for (String invoiceNumber : invoiceNumbersAsList) {
            result.add(invoiceNumber);
        }
        return result;
    }


}
