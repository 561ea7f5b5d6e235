/*
 * Publishes text messages to one queue through a static connection, session and producer that are
 * built from config.properties on the first send and reused until close clears the connection.
 */
package belnonix.com.utilities;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.log4j.Logger;

public class MQClient {

	private final static Logger logger = Logger.getLogger(MQClient.class);

	private static Connection connection;
	private static Session session;
	private static MessageProducer producer;

	// Sends the XML to the queue jms.outqueue on the broker jms.url.out; connects on the first send.
	// A failed send is thrown to the caller as a RuntimeException.
	public static void sendMessage(String xml) {
		try {
			// Only connection is checked, so session and producer are built together with it and
			// are assumed present whenever it is non-null.
			if (connection == null) {
				ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(
						Property.getProperty("jms.userLogin"), Property.getProperty("jms.password"),
						Property.getProperty("jms.url.out"));
				connection = factory.createConnection();
				connection.start();
				session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
				producer = session.createProducer(session.createQueue(Property.getProperty("jms.outqueue")));
			}
			producer.send(session.createTextMessage(xml));
		} catch (JMSException e) {
			logger.error(e.getMessage(), e);
			// This nulls connection, so the next send rebuilds all three objects rather than
			// reusing a broken one.
			close();
			throw new RuntimeException(e);
		}
	}

	public static void close() {
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (JMSException e) {
			logger.warn(e.getMessage(), e);
		}
		// Cleared even when closing fails, so a later send always reconnects.
		connection = null;
	}
}
