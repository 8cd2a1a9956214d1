// Stand-in for the platform's container: makes @Stateless/@Singleton classes container-managed beans.
package org.cyberix.boot;

import javax.ejb.Singleton;
import javax.ejb.Stateless;
import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.event.Observes;
import javax.enterprise.inject.spi.BeanManager;
import javax.enterprise.inject.spi.BeforeBeanDiscovery;
import javax.enterprise.inject.spi.Extension;
import javax.enterprise.inject.spi.ProcessAnnotatedType;
import javax.enterprise.inject.spi.WithAnnotations;
import javax.enterprise.inject.spi.configurator.AnnotatedTypeConfigurator;

/**
 * Adds the container's beans (TransactionInterceptor, JmsContextProducer) and binds
 * TransactionInterceptor to every @Stateless or @Singleton class; a @Singleton also becomes
 * @ApplicationScoped, so there is one instance. @Stateless beans stay dependent.
 */
public class ContainerExtension implements Extension {

    void containerBeans(@Observes BeforeBeanDiscovery event, BeanManager manager) {
        event.addAnnotatedType(manager.createAnnotatedType(TransactionInterceptor.class), TransactionInterceptor.class.getName());
        event.addAnnotatedType(manager.createAnnotatedType(JmsContextProducer.class), JmsContextProducer.class.getName());
    }

    <T> void sessionBean(@Observes @WithAnnotations({ Stateless.class, Singleton.class }) ProcessAnnotatedType<T> event) {
        boolean singleton = event.getAnnotatedType().isAnnotationPresent(Singleton.class);
        if (!singleton && !event.getAnnotatedType().isAnnotationPresent(Stateless.class)) {
            return;
        }
        AnnotatedTypeConfigurator<T> type = event.configureAnnotatedType().add(ContainerManaged.Literal.INSTANCE);
        if (singleton) {
            type.add(ApplicationScoped.Literal.INSTANCE);
        }
    }
}
