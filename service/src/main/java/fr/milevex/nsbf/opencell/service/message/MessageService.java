/*
 * Serializes outgoing messages to JSON and publishes them as JMS text messages, and builds
 * pipe-prefixed JSON strings for audit messages. The Gson formatter is built once at startup and
 * reused by every asynchronous send; each send wraps the message to read its id and type, which
 * become the JMS correlation ID and JMS type and also appear in every log line. The audit path
 * uses a separate Jackson mapper built on each call. Serialization and JMS failures are logged,
 * never rethrown, so callers learn nothing of a failed send.
 */
package fr.milevex.nsbf.opencell.service.message;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;

import fr.milevex.nsbf.opencell.dto.message.audit.AuditMessage;
import fr.milevex.nsbf.opencell.dto.message.util.GenericMessage;
import fr.milevex.nsbf.opencell.dto.message.util.MessageWapper;
import fr.milevex.nsbf.opencell.dto.serdes.ZonedDateTimeSerializer;

import java.text.SimpleDateFormat;
import java.time.ZonedDateTime;

import javax.annotation.PostConstruct;
import javax.ejb.Asynchronous;
import javax.ejb.Singleton;
import javax.inject.Inject;
import javax.jms.Destination;
import javax.jms.JMSConnectionFactory;
import javax.jms.JMSContext;
import javax.jms.JMSException;
import javax.jms.JMSProducer;
import javax.jms.JMSRuntimeException;
import javax.jms.TextMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class MessageService {

	private static final Logger LOGGER = LoggerFactory.getLogger(MessageService.class);

	/**
	 * Set only by initMessageService, so send relies on the container running that callback before
	 * any call.
	 */
	private Gson jsonFormatter;

	@Inject
	@JMSConnectionFactory("java:/RemoteJmsXA")
	private JMSContext context;

	/**
	 * Initialize the message service
	 */
	@PostConstruct
	private void initMessageService() {
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(ZonedDateTime.class, new ZonedDateTimeSerializer());
		// Null fields are written as "field": null rather than left out, so consumers see every
		// key of the message.
		gsonBuilder.serializeNulls();
		gsonBuilder.disableHtmlEscaping();
		// Create the jsonFormatter object
		jsonFormatter = gsonBuilder.create();
		LOGGER.info("MessageService has been initialized successfully");
	}

	/**
	 * Sends a JSON message to a JMS destination
	 * 
	 * @param message message to be sent
	 */
	@Asynchronous
	public void send(GenericMessage message, Destination destination) {

		if (message == null) {
			LOGGER.warn("Message can not be sent because is null");
			return;
		}

		// Built before serialization so that both error branches can log the message id and type.
		MessageWapper wrapper = new MessageWapper(message);

		String jsonMessage;
		try {
			// Only JsonIOException is caught here; after a failure the message is logged and
			// dropped, and nothing is sent.
			jsonMessage = jsonFormatter.toJson(message);
		} catch (JsonIOException e) {
			LOGGER.error("Message has not been sent successfully for id={} type={}", wrapper.getId(),
					wrapper.getType().getValue(), e);
			return;
		}

		try {
			TextMessage jmsMessage = context.createTextMessage();
			// The wrapper id and type must be non-null, since toString and getValue are called on
			// them directly.
			jmsMessage.setJMSCorrelationID(wrapper.getId().toString());
			jmsMessage.setJMSType(wrapper.getType().getValue());
			jmsMessage.setText(jsonMessage);
			JMSProducer producer = context.createProducer();
			// Sent through the context injected from the java:/RemoteJmsXA factory; because the
			// method is asynchronous, its caller has already returned by this point.
			producer.send(destination, jmsMessage);
			LOGGER.info("Message sent successfully with for id={} type={} content={}", wrapper.getId(),
					wrapper.getType().getValue(), jsonMessage);
		} catch (JMSRuntimeException | JMSException e) {
			LOGGER.error("Message has not been sent successfully for id={} type={} content={}", wrapper.getId(),
					wrapper.getType().getValue(), jsonMessage, e);
		}

	}

	public String createJsonMessageFromAuditMessage(AuditMessage message) {
		// A new mapper is configured on each call. On a serialization error this method logs it and
		// returns an empty string instead of throwing, so callers must test for it.
		ObjectMapper mapper = new ObjectMapper();
		// Applies to java.util.Date fields; the XXX pattern writes the zone offset in a form such
		// as +01:00, or Z for UTC.
		mapper.setDateFormat(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX"));
		// The module lets Jackson serialize java.time fields, which the date format above does not
		// cover.
		mapper.registerModule(new JavaTimeModule());
		try {
			// The "AUDIT_SIS|" prefix means the result is not pure JSON, so a reader must strip it
			// before parsing.
			return "AUDIT_SIS|" + mapper.writeValueAsString(message);
		} catch (JsonProcessingException e) {
			LOGGER.error("The audit message {} with payload {} can not be serialized", message.getType(), message.getPayload(), e);
			return "";
		}

	}

}
