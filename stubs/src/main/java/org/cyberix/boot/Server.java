// Stand-in for the platform's container: serves the module's JAX-RS resources over HTTP.
package org.cyberix.boot;

import java.io.IOException;
import java.net.InetSocketAddress;

import javax.enterprise.context.control.RequestContextController;
import javax.enterprise.inject.Any;
import javax.enterprise.inject.Instance;
import javax.enterprise.inject.spi.Bean;
import javax.enterprise.inject.spi.BeanManager;
import javax.enterprise.inject.spi.CDI;
import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.cyberix.api.rest.IBaseRs;
import org.jboss.resteasy.cdi.CdiInjectorFactory;
import org.jboss.resteasy.core.ResteasyDeploymentImpl;
import org.jboss.resteasy.plugins.server.undertow.UndertowJaxrsServer;
import org.jboss.resteasy.spi.ResteasyDeployment;

import io.undertow.Undertow;
import io.undertow.servlet.Servlets;
import io.undertow.servlet.api.DeploymentInfo;

/**
 * Serves JAX-RS at http://127.0.0.1:port/api/rest: the CDI beans implementing IBaseRs, created
 * through CDI. The module declares no @Provider: its error answers are WebApplicationExceptions
 * carrying their Response, and bean validation failures answer 400.
 */
public final class Server {

    private final Jaxrs jaxrs;

    private Server(Jaxrs jaxrs) {
        this.jaxrs = jaxrs;
    }

    public static void main(String[] args) throws InterruptedException {
        Server server = start(Integer.parseInt(Platform.setting("server.port", "8080")));
        System.out.println("Serving http://127.0.0.1:" + server.port() + "/api/rest");
        Thread.currentThread().join();
    }

    /** Boots the platform and serves on this port (0: a free one, see port()). */
    public static Server start(int port) {
        Platform.boot();
        BeanManager manager = Platform.beanManager();
        ResteasyDeployment deployment = new ResteasyDeploymentImpl();
        deployment.setInjectorFactoryClass(CdiInjectorFactory.class.getName());
        for (Bean<?> bean : manager.getBeans(IBaseRs.class, Any.Literal.INSTANCE)) {
            deployment.getActualResourceClasses().add(bean.getBeanClass());
        }
        Jaxrs jaxrs = new Jaxrs();
        DeploymentInfo info = jaxrs.undertowDeployment(deployment, "/rest")
                .setContextPath("/api")
                .setDeploymentName("api")
                .setClassLoader(Server.class.getClassLoader())
                .addFilter(Servlets.filter("requestContext", RequestContext.class))
                .addFilterUrlMapping("requestContext", "/*", DispatcherType.REQUEST);
        jaxrs.deploy(info);
        jaxrs.start(Undertow.builder().addHttpListener(port, "127.0.0.1"));
        return new Server(jaxrs);
    }

    public int port() {
        return jaxrs.port();
    }

    public void stop() {
        jaxrs.stop();
    }

    private static final class Jaxrs extends UndertowJaxrsServer {
        int port() {
            return ((InetSocketAddress) server.getListenerInfo().get(0).getAddress()).getPort();
        }
    }

    /** Activates the CDI request context for each request; closes the thread's EntityManager after it. */
    public static final class RequestContext implements Filter {
        @Override
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
                throws IOException, ServletException {
            Instance<RequestContextController> controllers = CDI.current().select(RequestContextController.class);
            RequestContextController controller = controllers.get();
            controller.activate();
            try {
                chain.doFilter(request, response);
            } finally {
                controller.deactivate();
                controllers.destroy(controller);
                Platform.release();
            }
        }
    }
}
