/*
 * Records card and check payments, check refunds and check-payment cancellations against invoices,
 * and handles rejected direct-debit and credit-transfer operations. The API-style entry points
 * first collect absent mandatory fields into the inherited missingParameters list, then run
 * business checks in PaymentControlService. They then build an AccountOperation subtype through
 * createPayment, createRefund or createRejectedPayment, which share setPaymentOrRejectInformation,
 * and link operations with MatchingCodeService. The reject treatments follow one order: unmatch
 * the payment if it is already matched, book and match a reject operation, mark the invoice
 * unpaid, then notify. Some of them also append a line to a per-file ".rejected" log under the
 * provider's directory.
 */
package fr.milevex.nsbf.opencell.service.payment;

import fr.milevex.nsbf.opencell.dto.accountOperation.AccountOperationTypeCode;
import fr.milevex.nsbf.opencell.dto.exception.CustomApiErrorCodeEnum;
import fr.milevex.nsbf.opencell.dto.exception.CustomException;
import fr.milevex.nsbf.opencell.dto.invoice.InvoiceTypeCode;
import fr.milevex.nsbf.opencell.dto.invoice.WriteoffDto;
import fr.milevex.nsbf.opencell.dto.message.dunning.DunningCause;
import fr.milevex.nsbf.opencell.dto.message.dunning.PaymentTypeDunning;
import fr.milevex.nsbf.opencell.dto.payment.MatchingCallBackEnum;
import fr.milevex.nsbf.opencell.dto.payment.SipsCallBackDto;
import fr.milevex.nsbf.opencell.dto.payment.SipsPaymentStatusEnum;
import fr.milevex.nsbf.opencell.dto.payment.check.CancelCheckPaymentRequestDto;
import fr.milevex.nsbf.opencell.dto.payment.check.CancelCheckPaymentResponseDto;
import fr.milevex.nsbf.opencell.dto.payment.check.CheckRequestDto;
import fr.milevex.nsbf.opencell.dto.payment.check.PaymentByCheckRequestDto;
import fr.milevex.nsbf.opencell.dto.payment.check.PaymentByCheckResponseDto;
import fr.milevex.nsbf.opencell.dto.payment.check.RefundByCheckRequestDto;
import fr.milevex.nsbf.opencell.dto.payment.check.RefundByCheckResponseDto;
import fr.milevex.nsbf.opencell.dto.sps.RejectReasonCode;
import fr.milevex.nsbf.opencell.dto.sps.TransactionStatusEnum;
import fr.milevex.nsbf.opencell.service.billing.DunningService;
import fr.milevex.nsbf.opencell.service.billing.OperationScriptService;
import fr.milevex.nsbf.opencell.service.message.AuditMessageService;
import fr.milevex.nsbf.opencell.service.message.DunningMessageService;
import fr.milevex.nsbf.opencell.service.message.InformationMessageService;
import fr.milevex.nsbf.opencell.service.message.OrderMessageService;
import fr.milevex.nsbf.opencell.service.util.DunningDateUtil;
import fr.milevex.nsbf.opencell.service.util.InvoiceDataUtil;
import fr.milevex.nsbf.opencell.util.bigDecimal.BigDecimalUtil;
import fr.milevex.nsbf.opencell.util.billing.InvoiceUtil;
import fr.milevex.nsbf.opencell.util.billing.RecordedInvoiceUtil;
import fr.milevex.nsbf.opencell.util.constant.audit.CustomFieldUtil;
import fr.milevex.nsbf.opencell.util.file.FileUtil;
import fr.milevex.nsbf.opencell.util.list.ListUtil;
import fr.milevex.nsbf.opencell.util.payment.PaymentUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.ejb.Stateless;
import javax.inject.Inject;

import org.apache.commons.lang3.ObjectUtils;
import org.cyberix.admin.exception.BusinessException;
import org.cyberix.admin.storage.StorageFactory;
import org.cyberix.api.BaseApi;
import org.cyberix.api.dto.payment.PaymentDto;
import org.cyberix.commons.utils.ParamBean;
import org.cyberix.commons.utils.ParamBeanFactory;
import org.cyberix.commons.utils.StringUtils;
import org.cyberix.model.MatchingReturnObject;
import org.cyberix.model.billing.Invoice;
import org.cyberix.model.billing.InvoicePaymentStatusEnum;
import org.cyberix.model.billing.InvoiceType;
import org.cyberix.model.crm.Provider;
import org.cyberix.model.payments.AccountOperation;
import org.cyberix.model.payments.CustomerAccount;
import org.cyberix.model.payments.MatchingAmount;
import org.cyberix.model.payments.MatchingCode;
import org.cyberix.model.payments.MatchingStatusEnum;
import org.cyberix.model.payments.OCCTemplate;
import org.cyberix.model.payments.OperationCategoryEnum;
import org.cyberix.model.payments.Payment;
import org.cyberix.model.payments.PaymentMethod;
import org.cyberix.model.payments.PaymentMethodEnum;
import org.cyberix.model.payments.RecordedInvoice;
import org.cyberix.model.payments.Refund;
import org.cyberix.model.payments.RejectedPayment;
import org.cyberix.service.billing.impl.InvoiceService;
import org.cyberix.service.billing.impl.InvoiceTypeService;
import org.cyberix.service.crm.impl.ProviderService;
import org.cyberix.service.payments.impl.AccountOperationService;
import org.cyberix.service.payments.impl.CustomerAccountService;
import org.cyberix.service.payments.impl.MatchingCodeService;
import org.cyberix.service.payments.impl.OCCTemplateService;
import org.cyberix.service.payments.impl.PaymentService;
import org.cyberix.service.payments.impl.RecordedInvoiceService;
import org.cyberix.service.payments.impl.RefundService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless EJB. Its own fields are only injected services and constants, while the
 * mandatory-parameter checks work on missingParameters, handleMissingParameters and log, which are
 * inherited from BaseApi.
 */
@Stateless
public class CustomPaymentService extends BaseApi {
	private static final Logger LOGGER = LoggerFactory.getLogger(CustomPaymentService.class);

	@Inject
	private AccountOperationService accountOperationService;

	@Inject
	private InvoiceService invoiceService;

	@Inject
	private RecordedInvoiceService recordedInvoiceService;

	@Inject
	private OperationScriptService operationScriptService;

	@Inject
	private DunningMessageService dunningMessageService;

	@Inject
	private ProviderService providerService;
	@Inject
	private PaymentService paymentService;

	@Inject
	private RefundService refundService;

	@Inject
	private CustomerAccountService customerAccountService;

	@Inject
	private OCCTemplateService oCCTemplateService;

	@Inject
	private InvoiceTypeService invoiceTypeService;

	@Inject
	private MatchingCodeService matchingCodeService;

	@Inject
	private InformationMessageService informationMessageService;

	/**
	 * Same-package service whose check methods are called as guards before any operation is
	 * created or matched.
	 */
	@Inject
	private PaymentControlService paymentControlService;

	@Inject
	private DunningService dunningService;
	
	@Inject
	private AuditMessageService auditMessageService;

	@Inject
	private OrderMessageService orderMessageService;

	/**
	 * Used only by appendErrorMessageToFile. Nanos are zeroed there first, so the formatted time
	 * has no fractional seconds.
	 */
	private static final DateTimeFormatter formatterDateTime = DateTimeFormatter.ISO_LOCAL_DATE_TIME;

	/**
	 * Appended to the provider's chroot directory to give the folder that holds the ".rejected"
	 * files.
	 */
	private static final String		BILLING_PAYMENT_PATH	= "/billing_payment/from/sis/payment_sepa/rejected/";
	/**
	 * Passed as the operation type to every operationScriptService.createOperation call in this
	 * class.
	 */
	private static final String     OPERATION_TYPE          = "OCC";
	/**
	 * Number of leading characters of a card payment id that matchPaymentByCard checks as a
	 * prefix. The remainder is parsed as the numeric operation id.
	 */
	private static final int        PREFIX_LENGTH           = 2;
	/**
	 * Message for checkInvoiceExist when a single requested invoice is missing.
	 */
	private static final String     INVOICE_NOT_EXIST       = "The Invoice does not exist";
	/**
	 * Message for checkInvoiceExist when one invoice of a multi-invoice check payment is missing.
	 */
	private static final String     ONE_LESS_INVOICE_NOT_EXIST       = "At least one invoice does not exist";
	/**
	 * Line terminator for each reject line, so every call adds exactly one CRLF-terminated record.
	 */
	private final static String     breakLineChar           = "\r\n";

	/**
	 * Builds one comma-separated record "status,rejectReason,paymentOperationId,time" and appends
	 * it to originFileName plus ".rejected" in the provider's rejected folder. For example, status
	 * S, reason R and id 12 give "S,R,12,<time>\r\n". Values are written as given, and null
	 * arguments appear as the text null because StringBuilder.append prints them that way.
	 */
	public void appendErrorMessageToFile(String status, String rejectReason, String paymentOperationId,
                                        String providerCode, String originFileName) {
		// paramBeanFactory is inherited. The chroot directory is resolved per providerCode, so
		// each provider gets its own output tree.
		ParamBean paramBean = paramBeanFactory.getInstance();
		LocalDateTime now = LocalDateTime.now().withNano(0);
		String actualTime = formatterDateTime.format(now);
		String outputDirectory = paramBean.getChrootDir(providerCode) + BILLING_PAYMENT_PATH;
		String fileName = originFileName+".rejected";
		StringBuilder line = new StringBuilder();
		line.append(status);
		line.append(",");
		line.append(rejectReason);
		line.append(",");
		line.append(paymentOperationId);
		line.append(",");
		line.append(actualTime);
		line.append(breakLineChar);

		try {
			// verify existence of mandatory fields
			FileUtil.verifyMandatoryData(outputDirectory, fileName, line.toString());
			// create file
			createFile(outputDirectory, fileName, line);
		}  catch (IOException e) {
			// Only FileUtil.verifyMandatoryData can raise the IOException caught here, because
			// createFile handles its own errors. A write failure is therefore logged and never
			// reaches the caller, while a failed validation is rethrown.
			throw new BusinessException(e);
		}

	}
	/**
	 * Chooses the backend from the app-scope "storage.type" property. It falls back to FileSystem
	 * when there is no ParamBean or no such property. Any exception is logged and swallowed, so
	 * the calling reject treatment carries on even if the line was not written.
	 */
	private void createFile(String outputDirectory, String fileName, StringBuilder line) {
		Path file = Path.of(outputDirectory, fileName);
		String absolutefilename=file.toString();

		Writer fw = null;

		ParamBean tmpParamBean = ParamBeanFactory.getAppScopeInstance();
		String storageType = "FileSystem";

		if (!Objects.isNull(tmpParamBean)) {
			storageType = tmpParamBean.getProperty("storage.type", "FileSystem");
		}
		try {
			// local file system appends, other storage types go through the storage factory writer
			if (storageType.equalsIgnoreCase("FileSystem")) {
				File tmp = new File(absolutefilename);
				// The result of mkdirs is ignored. If the folder cannot be created, the FileWriter
				// constructor throws and the error is logged below.
				tmp.getParentFile().mkdirs();
				// The append flag is true, so repeated rejects for the same origin file add lines
				// instead of overwriting the file.
				fw = new FileWriter(absolutefilename, true);

				fw.write(line.toString());
				fw.close();
			} else {
				File tmp = new File(absolutefilename);
				StorageFactory.mkdirs(tmp.getParentFile());

				// Non-local storage writes through the StorageFactory writer. Whether it appends
				// depends on that writer.
				fw = StorageFactory.getWriter(absolutefilename);
				fw.write(line.toString());
				fw.close();
			}

		} catch (Exception e) {
			LOGGER.error("error on toFile", e);
		} finally {
			// Closes the writer when an exception occurred before the explicit close.
			// Closeable.close has no effect on a stream that is already closed.
			if (fw != null) {
				try {
					fw.close();
				} catch (IOException e) {
					LOGGER.error("exception on toFile", e);
				}
			}
		}
	}

	/**
	 * Handles a deceased-payer direct-debit reject. The steps run in order: unmatch the payment if
	 * needed, book and match a "reject deceased" operation, write off the invoice, write off its
	 * dunning invoices, then notify contract termination with PAYER_DEATH. recordedInvoiceId must
	 * identify a RecordedInvoice, otherwise the cast fails. If the lookup finds nothing,
	 * getInvoice throws a NullPointerException after the reject has already been booked.
	 */
	public void deceasedTreatmentSDD(AccountOperation accountOperation, Long recordedInvoiceId, String rejectCode)
			throws BusinessException {

		AccountOperation accountOpe = accountOperationService.findById(recordedInvoiceId);
		// Unmatching first leaves the payment open, so the reject operation created next can be
		// matched against it.
		if (isAlreadyMatched(accountOperation)) {
			unMatchOperationAndCancelReject(accountOperation);
		}

		String descriptionReject = "reject deceased";

		createOperationAndMatching(accountOperation, descriptionReject, rejectCode);

		Invoice invoice = ((RecordedInvoice) accountOpe).getInvoice();
		operationScriptService.addWriteOffOperationToInvoice(invoice.getRecordedInvoice());

		// Dunning invoices are looked up for the default commercial invoice type and are written
		// off as a batch after the main invoice.
		List<Invoice> dunningInvoices = dunningService.getDunningInvoices(invoice,
				invoiceTypeService.getDefaultCommertial());

		operationScriptService.postInvoicesListInWriteOff(dunningInvoices);

		Provider currentProvider = providerService.getProvider();

		// The termination date is derived from the current provider's settings, and the reason is
		// fixed to END_CUSTOMER_DECEASED.
		dunningMessageService.notifyContractTermination(invoice, DunningCause.PAYER_DEATH,
				DunningDateUtil.retrieveTerminationDate(currentProvider), RejectReasonCode.END_CUSTOMER_DECEASED,
				PaymentTypeDunning.SEPA);

	}

	/**
	 * Credit-transfer version of the deceased treatment. It takes the reject description from the
	 * transaction status enum instead of a fixed text, uses the "ForProfit" write-off on the
	 * invoice, and appends the reject line to the file last. status must be an exact
	 * TransactionStatusEnum constant name, or retrieveStatusDescription throws before anything is
	 * booked.
	 */
	public void deceasedTreatmentSCT(AccountOperation accountOperation, Long recordedInvoiceId, String rejectCode,
                                     String status, String providerCode, String fileName, String rejectReason)
			throws BusinessException {

		Invoice invoice = retrieveInvoiceFromAccountOperationAndUnMatchItIfNecessary(recordedInvoiceId,
				accountOperation);

		String descriptionReject = retrieveStatusDescription(status);

		createOperationAndMatching(accountOperation, descriptionReject, rejectCode);

		operationScriptService.addWriteOffOperationToInvoiceForProfit(invoice.getRecordedInvoice());

		List<Invoice> dunningInvoices = dunningService.getDunningInvoices(invoice,
				invoiceTypeService.getDefaultCommertial());

		operationScriptService.postInvoicesListInWriteOff(dunningInvoices);

		Provider currentProvider = providerService.getProvider();

		dunningMessageService.notifyContractTermination(invoice, DunningCause.PAYER_DEATH,
				DunningDateUtil.retrieveTerminationDate(currentProvider), RejectReasonCode.END_CUSTOMER_DECEASED,
				PaymentTypeDunning.SEPA);
		
		// Written only after every earlier step has succeeded. The account operation must already
		// have a non-null id.
		appendErrorMessageToFile(status, rejectReason, accountOperation.getId().toString(), providerCode, fileName);

	}

	/**
	 * Handles a technical direct-debit reject. It unmatches the payment if needed, stores the
	 * reject reason on the invoice, marks the invoice UNPAID with the current time and sends the
	 * order-rejected notification. It then books and matches the reject operation, back-fills a
	 * missing unpaid date and logs the line to file. Unlike the deceased treatments, no write-off
	 * happens.
	 */
	public void technicalErrorTreatmentSDD(AccountOperation accountOperation, String rejectCode,
	                                       String providerCode, String status, Long recordedInvoiceId, String fileName, String rejectReason)
			throws BusinessException {
		AccountOperation accountOpe = accountOperationService.findById(recordedInvoiceId);

		if (isAlreadyMatched(accountOperation)) {
			unMatchOperationAndCancelReject(accountOperation);
		}

		Invoice invoice = ((RecordedInvoice) accountOpe).getInvoice();
		invoice.setCfValue(CustomFieldUtil.getSpsRejectCode(), rejectReason);
		setInvoiceStatusToUnpaid(invoice);

		// Sent after the invoice was updated, so the notification reads the stored reject code and
		// unpaid-date field from the saved state.
		sendNotifyPaymentOrderRejectedMessage(invoice, rejectReason);
		
		String descriptionReject = retrieveStatusDescription(status);

		createOperationAndMatching(accountOperation, descriptionReject, rejectCode);

		// Looks the invoice up again by id. This step never throws, because its own errors are
		// only logged.
		setUnpaidDateIfNoExistForInvoicePaymentStatusUnpaid(recordedInvoiceId);
		
		appendErrorMessageToFile(status, rejectReason, accountOperation.getId().toString(), providerCode, fileName);
	}

	/**
	 * Turns the reject code into its description. For a code that RejectReasonCode does not know,
	 * the description sent is null while the raw code is still passed on.
	 */
	private void sendNotifyPaymentOrderRejectedMessage(Invoice invoice, String rejectReason) {
		RejectReasonCode rejectStatusAsEnum = RejectReasonCode.getRejectReasonCodeByCode(rejectReason);
		String descriptionReject = rejectStatusAsEnum != null ? rejectStatusAsEnum.getDescription() : null;

		orderMessageService.notifyPaymentOrderRejectedMessage(invoice, rejectReason, descriptionReject, (Date)invoice.getCfValueAsNullIfBlankOrEmpty(CustomFieldUtil.getUnpaidDate()));
	}

	/**
	 * Sets UNPAID_DATE on an invoice only when it is already UNPAID and has no date. Invoices in
	 * any other status are left alone. Every exception, including a failed cast when the id is not
	 * a RecordedInvoice, is logged and swallowed.
	 */
	public void setUnpaidDateIfNoExistForInvoicePaymentStatusUnpaid(Long recordedInvoiceId)	   {
		try {
		AccountOperation accountOpe = accountOperationService.findById(recordedInvoiceId);
			Invoice invoice = ((RecordedInvoice) accountOpe).getInvoice();

			// if invoice is existing and its status is unpaid with null UNPAID_DATE , determine the unpaid date and set it to invoice.
			if (invoice != null && InvoicePaymentStatusEnum.UNPAID.equals(invoice.getPaymentStatus())) {

				// Uses the literal key that setInvoiceStatusToUnpaidWithDate writes, and treats a
				// blank value as absent.
				Date invoiceUnpaidDate = (Date) invoice.getCfValueAsNullIfBlankOrEmpty("UNPAID_DATE");

				if (invoiceUnpaidDate == null) {
					// Re-applies the UNPAID transition and stamps the current time as the unpaid
					// date.
					setInvoiceStatusToUnpaid(invoice);
				}
			}
		} catch (Exception e) {
			LOGGER.error("error on setUnpaidDateIfNoExistForInvoicePaymentStatusUnpaid", e);
 		}
	}

	/**
	 * Handles a technical credit-transfer reject with fewer steps than the direct-debit version:
	 * no reject operation is booked and no notification is sent. It only unmatches, stores the
	 * reject reason, marks the invoice UNPAID and logs the line. Its parameter order also differs,
	 * with rejectReason before fileName.
	 */
	public void technicalErrorTreatmentSCT(AccountOperation accountOperation,
	                                       String providerCode, String status, Long recordedInvoiceId, String rejectReason,String fileName)
			throws BusinessException {
		AccountOperation accountOpe = accountOperationService.findById(recordedInvoiceId);

		if (isAlreadyMatched(accountOperation)) {
			unMatchOperationAndCancelReject(accountOperation);
		}

		Invoice invoice = ((RecordedInvoice) accountOpe).getInvoice();
		invoice.setCfValue(CustomFieldUtil.getSpsRejectCode(), rejectReason);
		setInvoiceStatusToUnpaid(invoice);
		appendErrorMessageToFile(status, rejectReason, accountOperation.getId().toString(), providerCode, fileName);
	}

	/**
	 * Handles a business credit-transfer reject. It flags the customer's preferred payment method,
	 * books and matches the reject operation, stores the reason, marks the invoice UNPAID and
	 * sends the rejection information with the caller's label and date. Nothing is written to the
	 * reject file. The customer account must have a preferred payment method, otherwise setInfo3
	 * fails after the unmatching.
	 */
	public void businessErrorTreatmentSCT(AccountOperation accountOperation, String rejectCode, String status,
	                                      Long recordedInvoiceId, String rejectReason, String rejectLabel, Date rejectDate)
			throws BusinessException {
		Invoice invoice = retrieveInvoiceFromAccountOperationAndUnMatchItIfNecessary(recordedInvoiceId,
				accountOperation);

		CustomerAccount customerAccount = accountOperation.getCustomerAccount();

		PaymentMethod preferredPaymentMethod = customerAccount.getPreferredPaymentMethod();

		// Created per call because SimpleDateFormat keeps internal state while formatting.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

		// info3 receives today's date as yyyy-MM-dd, and info4 receives the string "false".
		preferredPaymentMethod.setInfo3(simpleDateFormat.format(Date.from(Instant.now())));
		preferredPaymentMethod.setInfo4("false");

		String descriptionReject = retrieveStatusDescription(status);

		createOperationAndMatching(accountOperation, descriptionReject, rejectCode);

		invoice.setCfValue(CustomFieldUtil.getSpsRejectCode(), rejectReason);
		setInvoiceStatusToUnpaid(invoice);

		informationMessageService.notifyPaymentOrderRejected(invoice, rejectReason, rejectLabel, rejectDate);
	}

	/**
	 * Handles a reject during dunning. It always uses REJ_DDT with a fixed description, then
	 * records isCancelled and the reject reason on the invoice found by number and marks it
	 * UNPAID. The invoice is looked up only after the reject was booked, so an unknown number
	 * fails at setCfValue after the matching is done.
	 */
	public void dunningTreatment(AccountOperation accountOperation, String invoiceNumber, boolean isCancelled,
	                             String rejectReason) throws BusinessException {
		if (isAlreadyMatched(accountOperation)) {
			unMatchOperationAndCancelReject(accountOperation);
		}

		String rejectCode = AccountOperationTypeCode.REJ_DDT.name();

		String descriptionRejet = "reject recouvrement";

		createOperationAndMatching(accountOperation, descriptionRejet, rejectCode);

		Invoice invoice = invoiceService.getInvoiceByNumber(invoiceNumber);

		invoice.setCfValue(CustomFieldUtil.getIsCancelled(), isCancelled);
		invoice.setCfValue(CustomFieldUtil.getSpsRejectCode(), rejectReason);
		setInvoiceStatusToUnpaid(invoice);

	}

	/**
	 * Any matching status other than O counts as matched, including partial ones. For a plain
	 * entity, ObjectUtils.isNotEmpty only tests for null, so a null operation raises
	 * BusinessException.
	 */
	public boolean isAlreadyMatched(AccountOperation accountOperation) throws BusinessException {
		if (ObjectUtils.isNotEmpty(accountOperation))
			return accountOperation.getMatchingStatus() != MatchingStatusEnum.O;
		else
			throw new BusinessException("The payment operation is undefined");
	}

	/**
	 * Reopens a payment and neutralises any earlier reject attached to it. The reject is read
	 * before the unmatching, then a "cancelDuToNewCRE" operation is booked against it: REJ_RDD for
	 * a DEBIT reject, REJ_DDT for a CREDIT one. A reject in any other category is left without a
	 * counter-operation.
	 */
	protected void unMatchOperationAndCancelReject(AccountOperation accountOperation) throws BusinessException {
		if (ObjectUtils.isNotEmpty(accountOperation)) {
			AccountOperation rejectOperation = accountOperation.getRejectedPayment();

			operationScriptService.unMatchOperation(accountOperation);

			if (ObjectUtils.isNotEmpty(rejectOperation)) {
				String descriptionReject = "cancelDuToNewCRE";
				if (rejectOperation.getTransactionCategory() == OperationCategoryEnum.DEBIT) {
					createOperationAndMatching(rejectOperation, descriptionReject,
							AccountOperationTypeCode.REJ_RDD.name());
				} else if (rejectOperation.getTransactionCategory() == OperationCategoryEnum.CREDIT) {
					createOperationAndMatching(rejectOperation, descriptionReject,
							AccountOperationTypeCode.REJ_DDT.name());
				}
			}
		} else
			throw new BusinessException("The payment operation is undefined");
	}

	/**
	 * Refunds one invoice by check. It validates fields, takes the recorded invoice and runs
	 * existence, ownership, status, credit-note, partial-matching and date checks. It then creates
	 * a REF_CHK refund with the invoice number as reference and the check number as payment info,
	 * and matches the refund with the invoice in a single call. The result carries the refund, its
	 * amount and the invoice's contract id.
	 */
	public RefundByCheckResponseDto createRefundByCheck(RefundByCheckRequestDto refundByCheckRequestDto) {

		verifyMandatoryParametersForRefundPayment(refundByCheckRequestDto);

		RecordedInvoice recordedInvoice = null;


		List<RecordedInvoice> recordedInvoices = recordedInvoiceService
				.getRecordedInvoice(refundByCheckRequestDto.getInvoiceNumber());


		// When several recorded invoices share the number, only the first one returned is used. An
		// empty result leaves null for checkInvoiceExist to reject.
		if (ListUtil.checkIfListHasAtLeastOneElement(recordedInvoices)) {
			recordedInvoice = recordedInvoices.get(0);
		}

		paymentControlService.checkInvoiceExist(recordedInvoice, INVOICE_NOT_EXIST);

		paymentControlService.checkNavigoConnectId(recordedInvoice, refundByCheckRequestDto.getNavigoConnectId());

		paymentControlService.checkInvoiceStatusForCheckPaymentOrRefund(recordedInvoice);

		paymentControlService.verifyCreditNoteInvoice(recordedInvoice);

		paymentControlService.verifyNoPartialMatchingForRefundByCheck(refundByCheckRequestDto.getAmount(),
				recordedInvoice);

		paymentControlService.checkEffectiveDate(refundByCheckRequestDto.getEffectiveDate());

		CustomerAccount customerAccount = recordedInvoice.getCustomerAccount();

		Refund refundByCheck = createRefund(PaymentMethodEnum.CHECK, refundByCheckRequestDto.getAmount(),
				AccountOperationTypeCode.REF_CHK.name(), refundByCheckRequestDto.getInvoiceNumber(), refundByCheckRequestDto.getEffectiveDate(), Date.from(Instant.now()), null, null, null,
				refundByCheckRequestDto.getCheckNumber(), customerAccount);

		// Both ids go into one matching request, so the refund and the invoice are matched
		// together.
		List<Long> accountOperations = new ArrayList<>();
		accountOperations.add(recordedInvoice.getId());
		accountOperations.add(refundByCheck.getId());

		try {
			MatchingReturnObject matchingReturnObject = matchingCodeService.matchOperations(customerAccount.getId(),
					null, accountOperations, null);

			// A null result is treated like a failed one. This BusinessException is caught just
			// below and rethrown with its message, so callers always receive a BusinessException.
			if (matchingReturnObject == null || !matchingReturnObject.isOk()) {
				throw new BusinessException("matchingReturnObject is not OK ! Cannot match Operation ");
			}

		} catch (Exception e) {
			log.error("Error on payment callback processing:", e);
			throw new BusinessException(e.getMessage(), e);
		}

		String contractId = InvoiceDataUtil.getContractId(recordedInvoice.getInvoice());

		return new RefundByCheckResponseDto(refundByCheck, refundByCheck.getAmount(), contractId);
	}

	/**
	 * Cancels a check payment. It first gathers every recorded invoice that shares a matching code
	 * with the check, together with the amount matched on each. It then unmatches the check, books
	 * a reject of the same amount and matches it with the check. Each gathered invoice gets a new
	 * unpaid date, and one response entry is returned per invoice. For example, a check of 100
	 * matched as 60 on invoice A and 40 on B yields two entries carrying 60 and 40.
	 */
	public List<CancelCheckPaymentResponseDto> cancelCheckPayment(
			CancelCheckPaymentRequestDto cancelCheckPaymentRequestDto) {

		verifyMandatoryParametersForCancelCheckPayment(cancelCheckPaymentRequestDto);

		AccountOperation accountOperationToCancel = accountOperationService
				.findById(Long.valueOf(cancelCheckPaymentRequestDto.getAccountOperationId()));

		paymentControlService.checkIfCheckOperationExist(accountOperationToCancel);

		List<Invoice> invoicesToUnmatched = new ArrayList<Invoice>();
		List<BigDecimal> invoiceAmountUnmatched = new ArrayList<BigDecimal>();

		// The two lists are filled in step and stay index-aligned. An invoice reached through two
		// matching codes is added twice.
		for (MatchingAmount operationMatchingAmount : accountOperationToCancel.getMatchingAmounts()) {
			MatchingCode matchingCode = operationMatchingAmount.getMatchingCode();
			for (MatchingAmount matchingAmount : matchingCode.getMatchingAmounts()) {
				AccountOperation operation = matchingAmount.getAccountOperation();
				if (operation instanceof RecordedInvoice) {
					invoicesToUnmatched.add(((RecordedInvoice) operation).getInvoice());
					invoiceAmountUnmatched.add(matchingAmount.getMatchingAmount());
				}
			}
		}

		paymentControlService.checkMatchingWithPaidOrPartiallyPaidInvoice(invoicesToUnmatched);

		try {
			// The check is unmatched before the reject exists, so it is open again when it is
			// matched with the reject below.
			matchingCodeService.unmatchingOperationAccount(accountOperationToCancel);
		} catch (Exception e) {
			log.error("Error on unmatching check payment:", e);
			throw new BusinessException(e.getMessage(), e);
		}
		CustomerAccount customerAccount = accountOperationToCancel.getCustomerAccount();

		String occType;

		// A CREDIT check gets the REJ_CHK template, and any other category gets REJ_DBT_CHK.
		if (accountOperationToCancel.getTransactionCategory() == OperationCategoryEnum.CREDIT) {
			occType = AccountOperationTypeCode.REJ_CHK.name();
		} else {
			occType = AccountOperationTypeCode.REJ_DBT_CHK.name();
		}

		RejectedPayment rejectCheck = createRejectedPayment(accountOperationToCancel.getAmount(), occType,
				accountOperationToCancel.getReference(), Date.from(Instant.now()), Date.from(Instant.now()),
				customerAccount, accountOperationToCancel);

		List<Long> accountOperations = new ArrayList<>();
		accountOperations.add(accountOperationToCancel.getId());
		accountOperations.add(rejectCheck.getId());

		try {
			MatchingReturnObject matchingReturnObject = matchingCodeService.matchOperations(customerAccount.getId(),
					null, accountOperations, null);

			if (matchingReturnObject == null || !matchingReturnObject.isOk()) {
				throw new BusinessException("matchingReturnObject is not OK ! Cannot match Operation ");
			}
		} catch (Exception e) {
			log.error("Error on payment callback processing:", e);
			throw new BusinessException(e.getMessage(), e);
		}

		List<CancelCheckPaymentResponseDto> response = new ArrayList<CancelCheckPaymentResponseDto>();
		// The creator of the new reject is reported as the actor, or null when there is no audit
		// data.
		String actorId = Objects.isNull(rejectCheck.getAuditable()) ? null : rejectCheck.getAuditable().getCreator();

		int index = 0;
		for (Invoice invoice : invoicesToUnmatched) {

			// Read after the unmatching, a non-zero matched amount means other operations still
			// cover part of the invoice, so only the unpaid date changes. At zero, the invoice is
			// switched to UNPAID with the requested date.
			if (BigDecimal.ZERO.compareTo(invoice.getRecordedInvoice().getMatchingAmount()) != 0) {
				invoice.setCfValue("UNPAID_DATE", cancelCheckPaymentRequestDto.getUnpaidDate());
				invoiceService.update(invoice);
			} else {
				setInvoiceStatusToUnpaidWithDate(invoice, cancelCheckPaymentRequestDto.getUnpaidDate());
			}

			String contractId = InvoiceDataUtil.getContractId(invoice);
			String navigoConnectId = InvoiceDataUtil.getUserReferencePayer(invoice);
			BigDecimal checkCanceledAmount = invoiceAmountUnmatched.get(index);

			CancelCheckPaymentResponseDto cancelResp = new CancelCheckPaymentResponseDto(actorId, checkCanceledAmount,
					accountOperationToCancel.getPaymentInfo(), contractId, invoice.getInvoiceNumber(), navigoConnectId);
			response.add(cancelResp);
			index++;
		}

		return response;
	}

	/**
	 * Pays one or more invoices with a single check. Invoices are loaded and validated, then
	 * sorted by invoice date. The check may not exceed their total unmatched amount. One payment
	 * is created for the first invoice's customer account and matched invoice by invoice, oldest
	 * first, while the running remainder is positive. For example, a payment of 100 against
	 * invoices of 70 then 50 leaves 30 after the first match, matches the second too, and ends at
	 * -20.
	 */
	public PaymentByCheckResponseDto createCheckPayment(PaymentByCheckRequestDto paymentByCheckRequestDto) {

		verifyMandatoryParametersForCheckPayment(paymentByCheckRequestDto);

		List<RecordedInvoice> recordedInvoices = getRecordedInvoice(paymentByCheckRequestDto.getInvoiceNumbers(),
				paymentByCheckRequestDto.getNavigoConnectId());

		BigDecimal totalAmount = RecordedInvoiceUtil.calculateTotalUnmatchingAmount(recordedInvoices);

		paymentControlService.controlCheckAmountIsNotOverTotalAmount(totalAmount, paymentByCheckRequestDto.getAmount());

		paymentControlService.checkEffectiveDate(paymentByCheckRequestDto.getEffectiveDate());

		CustomerAccount customerAccount = null;
		// createPayment later splits this reference on "-" and looks each part up as an invoice
		// number.
		String reference = "";
		for (RecordedInvoice recordedInvoice : recordedInvoices) {
			reference = RecordedInvoiceUtil.createReference(recordedInvoices);
			if (customerAccount == null) {
				customerAccount = recordedInvoice.getCustomerAccount();
			}
		}

		Payment payment = createPayment(PaymentMethodEnum.CHECK, paymentByCheckRequestDto.getAmount(),
				AccountOperationTypeCode.PAY_CHK.name(), reference, paymentByCheckRequestDto.getEffectiveDate(),
				Date.from(Instant.now()), null, null, null, paymentByCheckRequestDto.getCheckNumber(), customerAccount);

		BigDecimal remainingAmountTmp = payment.getUnMatchingAmount();

		for (RecordedInvoice recordedInvoice : recordedInvoices) {

			// compareTo returns 1 only for a positive remainder, so matching stops once the
			// earlier invoices have absorbed the whole check.
			if (remainingAmountTmp.compareTo(BigDecimal.ZERO) == 1) {

				List<Long> operationsIds = new ArrayList<>();
				operationsIds.add(payment.getId());
				operationsIds.add(recordedInvoice.getId());

				try {
					// The remainder is reduced before the matching call, by the invoice's full
					// unmatched amount.
					remainingAmountTmp = remainingAmountTmp.subtract(recordedInvoice.getUnMatchingAmount());

					MatchingReturnObject matchingReturnObject = matchingCodeService
							.matchOperations(customerAccount.getId(), customerAccount.getCode(), operationsIds, null);

					if (matchingReturnObject == null || !matchingReturnObject.isOk()) {
						throw new BusinessException("matchingReturnObject is not OK ! Cannot match Operation ");
					}
				} catch (Exception e) {
					throw new BusinessException("An exception is raised ! Cannot match Operation ", e);
				}

				operationsIds.clear();
			}

		}

		// remainingAmount is the total minus the check, and invoiceSettledAmount therefore equals
		// the check amount. For a total of 120 and a check of 100, these are 20 and 100.
		BigDecimal remainingAmount = totalAmount.subtract(paymentByCheckRequestDto.getAmount());

		BigDecimal invoiceSettledAmount = totalAmount.subtract(remainingAmount);

		// The contract id comes from the earliest invoice after sorting.
		String contractId = InvoiceDataUtil.getContractId(recordedInvoices.get(0).getInvoice());

		return new PaymentByCheckResponseDto(payment, remainingAmount, contractId, invoiceSettledAmount);
	}

	/**
	 * Looks up each number with the default commercial invoice type and runs the per-invoice
	 * controls. It counts the invoices whose account matches navigoConnectId, and
	 * checkIfUniquePayerAndPayerExist compares that count with the list size. The returned list is
	 * sorted by invoice date.
	 */
	private List<RecordedInvoice> getRecordedInvoice(List<String> invoicesNumbers, String navigoConnectId) {
		List<RecordedInvoice> recordedInvoices = new ArrayList<>();

		int existingAndUniqueAccount = 0;

		for (String invoiceNumber : invoicesNumbers) {

			RecordedInvoice recordedInvoice = recordedInvoiceService.getRecordedInvoice(invoiceNumber,
					invoiceTypeService.getDefaultCommertial());

			controlInvoiceConditionsForCheckPayment(recordedInvoice, navigoConnectId);

			if (paymentControlService.checkNavigoConnectIdEqualInvoiceAccount(recordedInvoice, navigoConnectId)) {
				existingAndUniqueAccount++;
			}

			recordedInvoices.add(recordedInvoice);
		}

		paymentControlService.checkIfUniquePayerAndPayerExist(recordedInvoices.size(), existingAndUniqueAccount);

		return RecordedInvoiceUtil.sortByInvoiceDate(recordedInvoices);

	}

	/**
	 * The existence check runs first, so the later checks receive a non-null invoice.
	 */
	private void controlInvoiceConditionsForCheckPayment(RecordedInvoice recordedInvoice, String navigoConnectId) {

		paymentControlService.checkInvoiceExist(recordedInvoice, ONE_LESS_INVOICE_NOT_EXIST);

		paymentControlService.checkInvoiceIsInDunning(recordedInvoice);

		paymentControlService.checkInvoiceStatusForCheckPaymentOrRefund(recordedInvoice);

		paymentControlService.checkOpenPayment(recordedInvoice);
	}

	/**
	 * Creates, but does not match, a card payment for the first reference in
	 * listOCCReferenceforMatching. Any further references are ignored. The payment takes the
	 * template and method from the DTO, uses the invoice number as reference, and its id is
	 * returned. Matching happens later in matchPaymentByCard.
	 */
	public Long createPaymentByCard(PaymentDto paymentDto) {

		verifyMandatoryParametersForCardPayment(paymentDto);

		RecordedInvoice recordedInvoice = recordedInvoiceService.getRecordedInvoice(paymentDto.getListOCCReferenceforMatching().get(0),
				invoiceTypeService.getDefaultCommertial());

		paymentControlService.checkInvoiceExist(recordedInvoice, INVOICE_NOT_EXIST);

		paymentControlService.checkInvoiceStatusForCheckPaymentOrRefund(recordedInvoice);

		paymentControlService.checkInvoiceIsInDunning(recordedInvoice);

		paymentControlService.isMatchable(recordedInvoice);

		paymentControlService.checkCustomerAccountCode(recordedInvoice, paymentDto.getCustomerAccountCode());

		paymentControlService.verifyCardPaymentIsEqualUnMatchingAmount(recordedInvoice, paymentDto.getAmount());

		paymentControlService.checkOpenPayment(recordedInvoice);

		CustomerAccount customerAccount = customerAccountService
				.findByCode(paymentDto.getCustomerAccountCode());

		if (customerAccount == null) {
			throw new BusinessException("Cannot find customer account with code=" + paymentDto.getCustomerAccountCode());
		}

		Payment payment = createPayment(paymentDto.getPaymentMethod(), paymentDto.getAmount(),
				paymentDto.getOccTemplateCode(), recordedInvoice.getInvoice().getInvoiceNumber(),
				paymentDto.getDueDate(), paymentDto.getTransactionDate(), paymentDto.getFees(), paymentDto.getComment(),
				paymentDto.getPaymentOrder(), null, customerAccount);

		LOGGER.debug("payment created for amount: {}", payment.getAmount());

		return payment.getId();
	}

	/**
	 * Settles a card payment from its callback. The id is split after PREFIX_LENGTH characters:
	 * for "AB42", the prefix "AB" is checked and the number 42 is parsed. An id shorter than two
	 * characters throws StringIndexOutOfBoundsException. SUCCESS matches the payment with the
	 * invoice named in its reference. Any other status books a REJ_CRD operation against the
	 * payment and returns UNMATCHED.
	 */
	public MatchingCallBackEnum matchPaymentByCard(SipsCallBackDto sipsCallBackDto) throws BusinessException {

		String paymentIdString = sipsCallBackDto.getPaymentId();

		String prefix = paymentIdString.substring(0, PREFIX_LENGTH);

		paymentControlService.verifyPrefixCardPaymentId(prefix);

		String idNumberString = paymentIdString.substring(PREFIX_LENGTH);

		Long id;

		try {
			id = Long.parseLong(idNumberString);
		} catch (NumberFormatException numberFormatException) {
			// Covers a non-numeric remainder, and also an empty one when the id is exactly two
			// characters long.
			throw new BusinessException("The number is incorrect. The id format must be OCXXXX (XXXX is a number)");
		}


		Payment payment = paymentService.findById(id);
		if (payment == null) {
			throw new BusinessException("The payment " + paymentIdString + " does not exist");
		}

		if (sipsCallBackDto.getPaymentStatusEnum().equals(SipsPaymentStatusEnum.SUCCESS)) {

			InvoiceType invoiceType = invoiceTypeService.getDefaultCommertial();

			RecordedInvoice recordedInvoice = recordedInvoiceService.getRecordedInvoice(payment.getReference(),
					invoiceType);

			CustomerAccount customerAccount = payment.getCustomerAccount();

			List<Long> operationsId = new ArrayList<>();
			operationsId.add(recordedInvoice.getId());
			operationsId.add(payment.getId());

			try {
				MatchingReturnObject matchingReturnObject = matchingCodeService
						.matchOperations(customerAccount.getId(), customerAccount.getCode(), operationsId, null);

				// A successful match is the only way to return MATCHED. The exception thrown in
				// the else branch is caught below and wrapped again.
				if (matchingReturnObject != null && matchingReturnObject.isOk()) {
					return MatchingCallBackEnum.MATCHED;
				} else {
					throw new BusinessException("matchingReturnObject is not OK ! Cannot match Operation ");
				}

			} catch (Exception e) {
				throw new BusinessException("An exception is raised ! Cannot match Operation ", e);
			}

		} else {

			String rejectCode = AccountOperationTypeCode.REJ_CRD.name();

			String descriptionRejet = "Rejected payment for invoice number: " + payment.getReference();

			// The reject is created against the payment itself and matched with it, so the payment
			// no longer stays open.
			long cancelPaymentOperationId = operationScriptService.createOperation(payment, descriptionRejet, rejectCode,
					OPERATION_TYPE);

			operationScriptService.matchOperation(cancelPaymentOperationId, payment);

			return MatchingCallBackEnum.UNMATCHED;
		}

	}

	/**
	 * Builds and persists a Payment, splitting its tax across the invoices named in the "-"-joined
	 * reference. Each invoice takes the smaller of the remaining amount and its own unmatched
	 * amount, and its tax share comes from PaymentUtil.calculateTaxAmount. For example, 150
	 * against unmatched amounts of 100 and 80 allocates 100 and then 50. An unknown invoice number
	 * fails with a NullPointerException.
	 */
	private Payment createPayment(PaymentMethodEnum paymentMethod, BigDecimal amount, String occTemplateCode,
                                  String reference, Date dueDate, Date transactionDate, BigDecimal fees, String comment, String paymentOrder,
                                  String paymentInfo, CustomerAccount customerAccount) {

		OCCTemplate occTemplate = oCCTemplateService.findByCode(occTemplateCode);

		if (occTemplate == null) {
			throw new BusinessException("Cannot find OCC Template with code=" + occTemplateCode);
		}
		Payment accountOperation = new Payment();

		BigDecimal taxAmount = BigDecimal.ZERO;

		BigDecimal tmpAmount = amount;

		String[] invoiceNumbers = reference.split("-");

		for (String invoiceNumber : invoiceNumbers) {
			Invoice invoice = invoiceService.findByInvoiceNumber(invoiceNumber);

			BigDecimal paymentAmountForInvoice = tmpAmount
					.compareTo(invoice.getRecordedInvoice().getUnMatchingAmount()) > 0
							? invoice.getRecordedInvoice().getUnMatchingAmount()
							: tmpAmount;
			taxAmount = taxAmount.add(PaymentUtil.calculateTaxAmount(invoice.getAmountTax(), paymentAmountForInvoice,
					invoice.getAmountWithTax()));
			// The remainder never drops below zero, so later invoices get a zero portion once the
			// amount is used up.
			tmpAmount = tmpAmount.subtract(paymentAmountForInvoice).compareTo(BigDecimal.ZERO) <= 0 ? BigDecimal.ZERO
					: tmpAmount.subtract(paymentAmountForInvoice);
		}

		accountOperation.setTaxAmount(taxAmount);
		// The amount without tax is the payment amount minus the summed tax shares.
		accountOperation.setAmountWithoutTax(amount.subtract(taxAmount));
		accountOperation.setPaymentMethod(paymentMethod);

		setPaymentOrRejectInformation(accountOperation, occTemplate, amount, reference, dueDate, transactionDate,
				paymentInfo, customerAccount, taxAmount);

		accountOperation.setFees(fees);
		accountOperation.setComment(comment);
		accountOperation.setPaymentOrder(paymentOrder);

		accountOperation.setTransactionalAmount(amount);
		accountOperation.setTransactionalTaxAmount(taxAmount);
		accountOperation.setTransactionalAmountWithoutTax(BigDecimalUtil.subtractWithNullCheck(amount, taxAmount));

		accountOperation.setTransactionalMatchingAmount(BigDecimal.ZERO);
		accountOperation.setTransactionalUnMatchingAmount(amount);
		// Transactional fees are set to zero whatever fees value was passed.
		accountOperation.setTransactionalFees(BigDecimal.ZERO);
		accountOperation.setTransactionalCurrency(customerAccount.getTradingCurrency());

		// createWithoutNotif persists the payment before its id is used for matching.
		paymentService.createWithoutNotif(accountOperation);
		
		return accountOperation;
	}

	/**
	 * Builds and persists a Refund. The reference must be one invoice number. The tax is copied
	 * from the recorded invoice's full tax amount, whatever the refund amount is. A refund of 50
	 * on an invoice with tax 10 gets 40 without tax.
	 */
	private Refund createRefund(PaymentMethodEnum paymentMethod, BigDecimal amount, String occTemplateCode,
                                String reference, Date dueDate, Date transactionDate, BigDecimal fees, String comment, String paymentOrder,
                                String paymentInfo, CustomerAccount customerAccount) {

		OCCTemplate occTemplate = oCCTemplateService.findByCode(occTemplateCode);

		if (occTemplate == null) {
			throw new BusinessException("Cannot find OCC Template with code=" + occTemplateCode);
		}

		Refund accountOperation = new Refund();

		Invoice invoice = invoiceService.findByInvoiceNumber(reference);

		BigDecimal taxAmount = invoice.getRecordedInvoice().getTaxAmount();

		accountOperation.setTaxAmount(taxAmount);
		accountOperation.setAmountWithoutTax(amount.subtract(taxAmount));
		accountOperation.setPaymentMethod(paymentMethod);

		setPaymentOrRejectInformation(accountOperation, occTemplate, amount, reference, dueDate, transactionDate,
				paymentInfo, customerAccount, taxAmount);

		refundService.create(accountOperation);
		return accountOperation;
	}

	/**
	 * Builds and persists a reject for a cancelled operation. Its amount without tax and its tax
	 * are copied from that operation, while the amount itself comes from the caller. No payment
	 * info is set.
	 */
	private RejectedPayment createRejectedPayment(BigDecimal amount, String occTemplateCode, String reference,
                                                  Date dueDate, Date transactionDate, CustomerAccount customerAccount,
                                                  AccountOperation accountOperationToCancel) {

		OCCTemplate occTemplate = oCCTemplateService.findByCode(occTemplateCode);

		if (occTemplate == null) {
			throw new BusinessException("Cannot find OCC Template with code=" + occTemplateCode);
		}
		RejectedPayment accountOperation = new RejectedPayment();

		accountOperation.setAmountWithoutTax(accountOperationToCancel.getAmountWithoutTax());
		accountOperation.setTaxAmount(accountOperationToCancel.getTaxAmount());
		setPaymentOrRejectInformation(accountOperation, occTemplate, amount, reference, dueDate, transactionDate, null,
				customerAccount, accountOperationToCancel.getTaxAmount());

		accountOperationService.create(accountOperation);

		return accountOperation;
	}

	/**
	 * Shared by all three builders. A new operation starts fully open, with unmatched equal to
	 * amount, matched zero and status O, so isAlreadyMatched is false for it. The template's
	 * category sets whether it is a debit or a credit, which cancelCheckPayment and
	 * unMatchOperationAndCancelReject branch on. The transactional currency comes from the
	 * customer account.
	 */
	private void setPaymentOrRejectInformation(AccountOperation accountOperation, OCCTemplate occTemplate,
                                               BigDecimal amount, String reference, Date dueDate, Date transactionDate, String paymentInfo,
                                               CustomerAccount customerAccount, BigDecimal taxAmount) {

		accountOperation.setAmount(amount);
		accountOperation.setUnMatchingAmount(amount);
		accountOperation.setMatchingAmount(BigDecimal.ZERO);
		accountOperation.setAccountCodeClientSide(occTemplate.getAccountCodeClientSide());
		accountOperation.setAccountingCode(occTemplate.getAccountingCode());
		accountOperation.setCode(occTemplate.getCode());
		accountOperation.setTransactionCategory(occTemplate.getOccCategory());
		accountOperation.setMatchingStatus(MatchingStatusEnum.O);
		accountOperation.setReference(reference);
		accountOperation.setDescription(occTemplate.getDescription());
		accountOperation.setDueDate(dueDate);
		accountOperation.setTransactionDate(transactionDate);
		accountOperation.setPaymentInfo(paymentInfo);
		accountOperation.setCustomerAccount(customerAccount);

		accountOperation.setTransactionalAmount(amount);
		accountOperation.setTransactionalTaxAmount(taxAmount);
		accountOperation.setTransactionalAmountWithoutTax(BigDecimalUtil.subtractWithNullCheck(amount, taxAmount));
		accountOperation.setTransactionalMatchingAmount(BigDecimal.ZERO);
		accountOperation.setTransactionalUnMatchingAmount(amount);
		accountOperation.setTransactionalCurrency(customerAccount.getTradingCurrency());
	}

	/**
	 * Every missing field name is collected before the single handleMissingParameters call, so all
	 * of them are gathered together.
	 */
	private void verifyMandatoryParametersForCheckPayment(PaymentByCheckRequestDto paymentByCheckRequestDto) {

		if (paymentByCheckRequestDto.getInvoiceNumbers() == null
				|| paymentByCheckRequestDto.getInvoiceNumbers().isEmpty()) {
			missingParameters.add("invoiceNumbers");
		}

		verifyMandatoryFieldsForCheckRequest(paymentByCheckRequestDto);

		handleMissingParameters();
	}

	/**
	 * The address and identity fields are checked only for null, so an empty string passes. The
	 * fields shared with check payments are checked for blank values.
	 */
	private void verifyMandatoryParametersForRefundPayment(RefundByCheckRequestDto refundByCheckRequestDto) {

		if (refundByCheckRequestDto.getInvoiceNumber() == null) {
			missingParameters.add("invoiceNumber");
		}

		if (refundByCheckRequestDto.getTitle() == null) {
			missingParameters.add("title");
		}

		if (refundByCheckRequestDto.getLastName() == null) {
			missingParameters.add("lastName");
		}

		if (refundByCheckRequestDto.getFirstName() == null) {
			missingParameters.add("firstName");
		}

		if (refundByCheckRequestDto.getStreet() == null) {
			missingParameters.add("street");
		}

		if (refundByCheckRequestDto.getCity() == null) {
			missingParameters.add("city");
		}

		if (refundByCheckRequestDto.getZipCode() == null) {
			missingParameters.add("zipCode");
		}

		verifyMandatoryFieldsForCheckRequest(refundByCheckRequestDto);

		handleMissingParameters();
	}

	/**
	 * Shared by the check payment and check refund DTOs through CheckRequestDto. It only adds
	 * names and leaves the handleMissingParameters call to its callers.
	 */
	private void verifyMandatoryFieldsForCheckRequest(CheckRequestDto checkRequestDto) {
		if (StringUtils.isBlank(checkRequestDto.getNavigoConnectId())) {
			missingParameters.add("navigoConnectId");
		}

		if (StringUtils.isBlank(checkRequestDto.getCheckNumber())) {
			missingParameters.add("checkNumber");
		}

		if (StringUtils.isBlank(checkRequestDto.getAmount())) {
			missingParameters.add("amount");
		}

		if (checkRequestDto.getEffectiveDate() == null) {
			missingParameters.add("effectiveDate");
		}
	}

	/**
	 * Every scalar field must be non-blank and the reference list must have at least one element.
	 * The first element is the only one createPaymentByCard uses.
	 */
	private void verifyMandatoryParametersForCardPayment(PaymentDto paymentDto) {
		if (StringUtils.isBlank(paymentDto.getType())) {
			missingParameters.add("type");
		}

		if (StringUtils.isBlank(paymentDto.getAmount())) {
			missingParameters.add("amount");
		}

		if (StringUtils.isBlank(paymentDto.getCustomerAccountCode())) {
			missingParameters.add("customerAccountCode");
		}

		if (StringUtils.isBlank(paymentDto.getOccTemplateCode())) {
			missingParameters.add("occTemplateCode");
		}

		if (StringUtils.isBlank(paymentDto.getPaymentMethod())) {
			missingParameters.add("paymentMethod");
		}

		if (!ListUtil.checkIfListHasAtLeastOneElement(paymentDto.getListOCCReferenceforMatching())) {
			missingParameters.add("listOCCReferenceforMatching");
		}

		if (StringUtils.isBlank(paymentDto.getDepositDate())) {
			missingParameters.add("depositDate");
		}

		if (StringUtils.isBlank(paymentDto.getDueDate())) {
			missingParameters.add("dueDate");
		}

		if (StringUtils.isBlank(paymentDto.getTransactionDate())) {
			missingParameters.add("transactionDate");
		}

		if (StringUtils.isBlank(paymentDto.getPaymentOrder())) {
			missingParameters.add("paymentOrder");
		}

		handleMissingParameters();

	}

	private void verifyMandatoryParametersForCancelCheckPayment(
			CancelCheckPaymentRequestDto cancelCheckPaymentRequestDto) {

		// A zero id counts as missing, and any other value, negative included, is passed on to the
		// lookup.
		if (cancelCheckPaymentRequestDto.getAccountOperationId() == 0) {
			missingParameters.add("accountOperationId");
		}

		if (cancelCheckPaymentRequestDto.getUnpaidDate() == null) {
			missingParameters.add("unpaidDate");
		}

		handleMissingParameters();
	}

	/**
	 * Creates an OPERATION_TYPE operation with the given code and description against the
	 * operation, then matches the new id with it. All reject bookings in this class go through
	 * this pair of calls.
	 */
	private void createOperationAndMatching(AccountOperation accountOperation, String descriptionRejet,
			String rejectCode) {
		long createdOperationId = operationScriptService.createOperation(accountOperation, descriptionRejet, rejectCode,
				OPERATION_TYPE);
		operationScriptService.matchOperation(createdOperationId, accountOperation);
	}

	/**
	 * The status transition goes through checkAndUpdatePaymentStatus from the current status. The
	 * date is then stored under UNPAID_DATE, and update persists both changes.
	 */
	private void setInvoiceStatusToUnpaidWithDate(Invoice invoice, Date unpaidDate) {
		invoiceService.checkAndUpdatePaymentStatus(invoice, invoice.getPaymentStatus(),
				InvoicePaymentStatusEnum.UNPAID);
		invoice.setCfValue("UNPAID_DATE", unpaidDate);
		invoiceService.update(invoice);
	}

	/**
	 * Uses the current moment as the unpaid date.
	 */
	private void setInvoiceStatusToUnpaid(Invoice invoice) {
		setInvoiceStatusToUnpaidWithDate(invoice, Date.from(Instant.now()));
	}

	/**
	 * The recorded invoice is loaded before any unmatching. The id must identify a
	 * RecordedInvoice, otherwise the cast throws ClassCastException.
	 */
	private Invoice retrieveInvoiceFromAccountOperationAndUnMatchItIfNecessary(Long recordedInvoiceId,
			AccountOperation accountOperation) {
		AccountOperation accountOpe = accountOperationService.findById(recordedInvoiceId);
		if (isAlreadyMatched(accountOperation)) {
			unMatchOperationAndCancelReject(accountOperation);
		}
		return ((RecordedInvoice) accountOpe).getInvoice();
	}

	/**
	 * valueOf needs the exact, case-sensitive constant name. An unknown name throws
	 * IllegalArgumentException and null throws NullPointerException.
	 */
	public String retrieveStatusDescription(String status) {
		TransactionStatusEnum statusAsEnum = TransactionStatusEnum.valueOf(status);
		return statusAsEnum.getDescription();
	}

	/**
	 * Writes off a single invoice for profit. Exactly one recorded invoice must carry the number:
	 * none raises INVOICE_NOT_EXIST with the standard message, and several raise "not unique" with
	 * the same error code. After the ownership and status checks, the write-off is added and an
	 * audit message naming "Agent" as the actor is logged.
	 */
	public void createWritteOffForProfit(WriteoffDto writeoffDto) {
		List<RecordedInvoice> recordedInvoices = recordedInvoiceService.getRecordedInvoice(writeoffDto.getInvoiceNumber());

		if (ListUtil.checkIfListHasAtLeastOneElement(recordedInvoices)) {
			if (recordedInvoices.size() != 1)
				throw new CustomException("InvoiceNumber is not unique",CustomApiErrorCodeEnum.INVOICE_NOT_EXIST);

			RecordedInvoice recordedInvoice = recordedInvoices.get(0);

			paymentControlService.checkNavigoConnectId(recordedInvoice, writeoffDto.getNavigoConnectId());

			checkInvoiceStatusForWriteOffForProfit(recordedInvoice);
			operationScriptService.addWriteOffOperationToInvoiceForProfit(recordedInvoice);

			String message = auditMessageService.notifyWriteOffInviceForProfitCreation("Agent",
					writeoffDto.getNavigoConnectId(), writeoffDto.getInvoiceNumber(),
					recordedInvoice.getInvoice().getAmountWithTax());
			log.info(message);

		} else
			throw new CustomException(INVOICE_NOT_EXIST, CustomApiErrorCodeEnum.INVOICE_NOT_EXIST);

	}

	/**
	 * Under && and || precedence, the type code is compared only when the invoice type is
	 * non-null. An UNPAID invoice with an amount with tax of -15 passes. An UNPAID invoice of 15
	 * with a type other than AVOIR, or an invoice in any other status, gets BAD_INVOICE_STATE.
	 */
	private void checkInvoiceStatusForWriteOffForProfit(RecordedInvoice recordedInvoice) {
		Invoice invoice = recordedInvoice.getInvoice();
		// allowed only for unpaid invoices with a negative amount or of credit note type
		if (InvoiceUtil.checkInvoicePaymentStatus(invoice, InvoicePaymentStatusEnum.UNPAID)
				&& (BigDecimal.ZERO.compareTo(invoice.getAmountWithTax()) > 0 || invoice.getInvoiceType() != null
						&& InvoiceTypeCode.AVOIR.name().equals(invoice.getInvoiceType().getCode()))) {
			return;
		}
		throw new CustomException("Invoice status does not allow this operation",
				CustomApiErrorCodeEnum.BAD_INVOICE_STATE);

	}
}
