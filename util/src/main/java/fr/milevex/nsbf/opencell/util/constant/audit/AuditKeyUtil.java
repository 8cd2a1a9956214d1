/*
 * Holds a fixed set of string keys, each kept in a private constant and exposed through a static
 * getter that returns it unchanged. Every constant has exactly one getter and every getter returns
 * exactly one constant, so callers reach a key only through its getter. Renaming a constant
 * therefore touches nothing outside the class, while editing a string value changes the key every
 * caller receives. There is no instance state and no instance method, and adding a key means
 * adding both a private constant and a matching public static getter.
 */
package fr.milevex.nsbf.opencell.util.constant.audit;

public class AuditKeyUtil {

  /**
   * Most values here are lower camelCase copies of the constant name, which makes the few
   * exceptions below easy to miss when comparing keys by exact string.
   */
  private static final String BILLING_ACCOUNT_ID = "billingAccountId";

  private static final String CREDIT_AMOUNT = "creditAmount";

  private static final String CREDIT_CAUSE = "creditCause";

  private static final String CREDIT_DESCRIPTION = "creditDescription";

  private static final String DEBIT_ORDER_AMOUNT = "debitOrderAmount";

  private static final String DUNNING_CLOSED_CAUSE = "dunningClosedCause";
  private static final String INVOICE_STATUS = "invoiceStatus";

  /**
   * invoiceAmountFullLabel starts with the full invoiceAmount value, so matching keys by prefix
   * rather than by equality would catch both.
   */
  private static final String INVOICE_AMOUNT = "invoiceAmount";
  private static final String INVOICE_AMOUNT_FULL_LABEL = "invoiceAmountFullLabel";

  private static final String MOBILITY_ACCOUNT_ID = "mobilityAccountId";

  private static final String MOBILITY_ACCOUNT_TITLE = "mobilityAccountTitle";

  private static final String MOBILITY_ACCOUNT_LAST_NAME = "mobilityAccountLastName";

  private static final String MOBILITY_ACCOUNT_FIRST_NAME = "mobilityAccountFirstName";

  private static final String PAYMENT_ORDER_AMOUNT = "paymentOrderAmount";

  private static final String REJECTION_PAYMENT_ORDER_DATE = "rejectionPaymentOrderDate";

  private static final String REJECTION_PAYMENT_ORDER_LABEL = "rejectionPaymentOrderLabel";

  private static final String SCHEDULED_CONTRACT_SUSPENSION_DATE = "scheduledContractSuspensionDate";

  private static final String SCHEDULED_CONTRACT_TERMINATION_DATE = "scheduledContractTerminationDate";

  private static final String PAYMENT_DATE = "paymentDate";

  private static final String UNPAID_INVOICE_AMOUNT = "unpaidInvoiceAmount";

  private static final String UNPAID_INVOICE_ISSUE_DATE = "unpaidInvoiceIssueDate";

  /**
   * These three values begin with a capital letter (InvoiceNumbers, InvoiceSettledAmount,
   * InvoiceNotSettledAmount), unlike the camelCase keys around them, and callers receive that
   * capital as is.
   */
  private static final String INVOICE_NUMBERS = "InvoiceNumbers";

  private static final String INVOICE_SETTLED_AMOUNT = "InvoiceSettledAmount";

  private static final String INVOICE_NOT_SETTLED_AMOUNT = "InvoiceNotSettledAmount";

  private static final String CHECK_AMOUNT = "checkAmount";

  private static final String CHECK_CANCELED_AMOUNT = "checkCanceledAmount";

  private static final String CHECK_NUMBER = "checkNumber";

  private static final String CHECK_PAID_AMOUNT = "checkPaidAmount";

  /**
   * The Payer keys mirror the plain mobility account keys above, with Payer added at the end of
   * each value so that the two sets stay distinct strings.
   */
  private static final String MOBILITY_ACCOUNT_TITLE_PAYER = "mobilityAccountTitlePayer";

  private static final String MOBILITY_ACCOUNT_LAST_NAME_PAYER = "mobilityAccountLastNamePayer";

  private static final String MOBILITY_ACCOUNT_FIRST_NAME_PAYER = "mobilityAccountFirstNamePayer";

  private static final String MOBILITY_ACCOUNT_ADDRESS_STREET_PAYER = "mobilityAccountAddressStreetPayer";

  /**
   * The value spells ZipCode while the constant name says POSTAL_CODE, so the value is what
   * decides the key, not the name.
   */
  private static final String MOBILITY_ACCOUNT_ADDRESS_POSTAL_CODE_PAYER = "mobilityAccountAddressZipCodePayer";

  private static final String MOBILITY_ACCOUNT_ADDRESS_CITY_PAYER = "mobilityAccountAddressCityPayer";

  private static final String UNPAID_CAUSE = "unpaidCause";

  private static final String UNPAID_ROOT_CAUSE = "unpaidRootCause";

  private static final String PAYMENT_MEAN_ID = "paymentMeanId";

  /**
   * Getters are not in the same order as the constants, and their position has no effect on what
   * they return.
   */
  public static String getDebitOrderAmount() {
    return DEBIT_ORDER_AMOUNT;
  }

  public static String getBillingAccountId() {
    return BILLING_ACCOUNT_ID;
  }

  public static String getCreditAmount() {
    return CREDIT_AMOUNT;
  }

  public static String getCreditCause() {
    return CREDIT_CAUSE;
  }

  public static String getCreditDescription() {
    return CREDIT_DESCRIPTION;
  }

  public static String getDunningClosedCause() {
    return DUNNING_CLOSED_CAUSE;
  }

  public static String getInvoiceStatus() {
    return INVOICE_STATUS;
  }

  /**
   * The two invoice amount keys are distinct strings, so a caller needing both must ask for each.
   */
  public static String getInvoiceAmount() {
    return INVOICE_AMOUNT;
  }

  public static String getInvoiceAmountFullLabel() {
    return INVOICE_AMOUNT_FULL_LABEL;
  }

  public static String getMobilityAccountId() {
    return MOBILITY_ACCOUNT_ID;
  }

  public static String getMobilityAccountTitle() {
    return MOBILITY_ACCOUNT_TITLE;
  }

  public static String getMobilityAccountLastName() {
    return MOBILITY_ACCOUNT_LAST_NAME;
  }

  public static String getMobilityAccountFirstName() {
    return MOBILITY_ACCOUNT_FIRST_NAME;
  }

  public static String getPaymentOrderAmount() {
    return PAYMENT_ORDER_AMOUNT;
  }

  public static String getRejectionPaymentOrderDate() {
    return REJECTION_PAYMENT_ORDER_DATE;
  }

  public static String getRejectionPaymentOrderLabel() {
    return REJECTION_PAYMENT_ORDER_LABEL;
  }

  public static String getScheduledContractSuspensionDate(){
    return SCHEDULED_CONTRACT_SUSPENSION_DATE;
  }

  public static String getScheduledContractTerminationDate(){
    return SCHEDULED_CONTRACT_TERMINATION_DATE;
  }

  public static String getUnpaidInvoiceAmount() {
    return UNPAID_INVOICE_AMOUNT;
  }

  public static String getUnpaidInvoiceIssueDate() {
    return UNPAID_INVOICE_ISSUE_DATE;
  }

  public static String getInvoiceNumbers() {
    return INVOICE_NUMBERS;
  }

  public static String getInvoiceSettledAmount() {
    return INVOICE_SETTLED_AMOUNT;
  }

  public static String getCheckAmount(){
    return CHECK_AMOUNT;
  }

  public static String getCheckCanceledAmount(){
    return CHECK_CANCELED_AMOUNT;
  }

  public static String getCheckNumber(){
    return CHECK_NUMBER;
  }

  public static String getInvoiceNotSettledAmount() {
    return INVOICE_NOT_SETTLED_AMOUNT;
  }

  public static String getCheckPaidAmount() {
    return CHECK_PAID_AMOUNT;
  }

  public static String getMobilityAccountTitlePayer() {
    return MOBILITY_ACCOUNT_TITLE_PAYER;
  }

  public static String getMobilityAccountLastNamePayer() {
    return MOBILITY_ACCOUNT_LAST_NAME_PAYER;
  }

  public static String getMobilityAccountFirstNamePayer() {
    return MOBILITY_ACCOUNT_FIRST_NAME_PAYER;
  }

  public static String getMobilityAccountAddressStreetPayer() {
    return MOBILITY_ACCOUNT_ADDRESS_STREET_PAYER;
  }

  /**
   * Despite its PostalCode name, this getter returns mobilityAccountAddressZipCodePayer.
   */
  public static String getMobilityAccountAddressPostalCodePayer() {
    return MOBILITY_ACCOUNT_ADDRESS_POSTAL_CODE_PAYER;
  }

  public static String getMobilityAccountAddressCityPayer() {
    return MOBILITY_ACCOUNT_ADDRESS_CITY_PAYER;
  }

  /**
   * paymentDate is declared among the dated keys above, but its getter is grouped near the end.
   */
  public static String getPaymentDate() {
    return PAYMENT_DATE;
  }

  public static String getUnpaidCause() {
    return UNPAID_CAUSE;
  }

  public static String getUnpaidRootCause() {
    return UNPAID_ROOT_CAUSE;
  }

  public static String getPaymentMeanId() {
    return PAYMENT_MEAN_ID;
  }
}
