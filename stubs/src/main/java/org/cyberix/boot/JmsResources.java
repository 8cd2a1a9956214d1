// Stand-in for the platform's container: the JMS resources bound under java:global/remoteContext/.
package org.cyberix.boot;

import javax.annotation.Resource;
import javax.enterprise.inject.spi.InjectionPoint;
import javax.jms.Destination;

import org.apache.activemq.artemis.jms.client.ActiveMQDestination;
import org.jboss.weld.injection.spi.ResourceInjectionServices;
import org.jboss.weld.injection.spi.ResourceReferenceFactory;
import org.jboss.weld.injection.spi.helpers.SimpleResourceReference;

/**
 * Resolves @Resource(lookup = "java:global/remoteContext/X") to the broker's queue X when X ends
 * with "Queue" (informationQueue), else to its topic X. Any other name is not bound.
 */
public class JmsResources implements ResourceInjectionServices {

    private static final String CONTEXT = "java:global/remoteContext/";

    @Override
    public ResourceReferenceFactory<Object> registerResourceInjectionPoint(InjectionPoint injectionPoint) {
        Resource resource = injectionPoint.getAnnotated().getAnnotation(Resource.class);
        return registerResourceInjectionPoint(resource.lookup(), resource.mappedName());
    }

    @Override
    public ResourceReferenceFactory<Object> registerResourceInjectionPoint(String jndiName, String mappedName) {
        String name = jndiName != null && !jndiName.isEmpty() ? jndiName : mappedName;
        if (name == null || !name.startsWith(CONTEXT)) {
            throw new IllegalArgumentException("No resource is bound at " + name);
        }
        String destination = name.substring(CONTEXT.length());
        Destination resolved = destination.endsWith("Queue")
                ? ActiveMQDestination.createQueue(destination)
                : ActiveMQDestination.createTopic(destination);
        return () -> new SimpleResourceReference<>(resolved);
    }

    @Override
    public void cleanup() {
    }
}
