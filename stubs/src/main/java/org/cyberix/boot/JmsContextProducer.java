// Stand-in for the platform's container: the JMSContext of the connection factory java:/RemoteJmsXA.
package org.cyberix.boot;

import javax.enterprise.inject.Disposes;
import javax.enterprise.inject.Produces;
import javax.jms.JMSContext;

/** A non-transacted, auto-acknowledging JMSContext on the in-VM broker for each injection point. */
public class JmsContextProducer {

    @Produces
    JMSContext context() {
        return Platform.connectionFactory().createContext(JMSContext.AUTO_ACKNOWLEDGE);
    }

    void close(@Disposes JMSContext context) {
        context.close();
    }
}
