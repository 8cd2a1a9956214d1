// Stand-in for the platform's container: what the application server gives the module (CDI, JPA, transactions, JMS).
package org.cyberix.boot;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.enterprise.inject.spi.BeanManager;
import javax.jms.ConnectionFactory;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.Persistence;

import org.apache.activemq.artemis.core.config.impl.ConfigurationImpl;
import org.apache.activemq.artemis.core.server.embedded.EmbeddedActiveMQ;
import org.apache.activemq.artemis.jms.client.ActiveMQConnectionFactory;
import org.cyberix.admin.storage.S3Endpoint;
import org.cyberix.admin.storage.StorageFactory;
import org.cyberix.commons.utils.ParamBeanFactory;
import org.hibernate.Session;
import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;

/**
 * Boots the host's part: the EntityManagerFactory (entities of the stubs archive, found by
 * Hibernate through META-INF/persistence.xml), schema.sql, an in-VM message broker and Weld SE
 * over the class path; in S3 mode (storage.type=S3) with S3.endpointUrl set, the S3 endpoint
 * (S3Endpoint) on that address's port.
 *
 * EntityManager per thread: inside a transaction, the transaction's EntityManager. Outside one,
 * a thread-bound EntityManager opened on first use; the next transaction started on that thread
 * runs on it, and it is closed when that transaction ends (and at the end of each HTTP request).
 * Entities read outside a transaction therefore stay managed until then: clear() or refresh() to
 * see what other threads committed meanwhile.
 */
public final class Platform {

    private static final ThreadLocal<EntityManager> CURRENT = new ThreadLocal<>();
    /** Kept so the level holds: the broker's audit log writes a line for each session otherwise. */
    private static final Logger BROKER_AUDIT = Logger.getLogger("org.apache.activemq.audit");

    private static EntityManagerFactory emf;
    private static EmbeddedActiveMQ broker;
    private static ActiveMQConnectionFactory connectionFactory;
    private static WeldContainer container;
    private static S3Endpoint s3Endpoint;

    private Platform() {
    }

    public static synchronized void boot() {
        if (container != null) {
            return;
        }
        Map<String, Object> jpa = new HashMap<>();
        jpa.put("javax.persistence.jdbc.url", setting("db.url", "jdbc:postgresql://127.0.0.1:5432/test"));
        jpa.put("javax.persistence.jdbc.user", setting("db.user", "postgres"));
        jpa.put("javax.persistence.jdbc.password", setting("db.password", ""));
        emf = Persistence.createEntityManagerFactory("cyberix", jpa);
        runSchema();
        BROKER_AUDIT.setLevel(Level.WARNING);
        try {
            broker = new EmbeddedActiveMQ().setConfiguration(new ConfigurationImpl()
                    .setPersistenceEnabled(false).setSecurityEnabled(false).setJMXManagementEnabled(false)
                    .addAcceptorConfiguration("in-vm", "vm://0"));
            broker.start();
        } catch (Exception e) {
            throw new IllegalStateException("The message broker did not start", e);
        }
        connectionFactory = new ActiveMQConnectionFactory("vm://0");
        container = new Weld().addServices(new JmsResources()).initialize();
        String s3EndpointUrl = ParamBeanFactory.getAppScopeInstance().getProperty("S3.endpointUrl", null);
        if (StorageFactory.isS3Activated() && s3EndpointUrl != null) {
            s3Endpoint = S3Endpoint.start(URI.create(s3EndpointUrl).getPort());
        }
    }

    public static synchronized void shutdown() {
        if (container == null) {
            return;
        }
        container.shutdown();
        container = null;
        if (s3Endpoint != null) {
            s3Endpoint.stop();
            s3Endpoint = null;
        }
        connectionFactory.close();
        try {
            broker.stop();
        } catch (Exception e) {
            throw new IllegalStateException("The message broker did not stop", e);
        }
        release();
        emf.close();
    }

    /** The CDI bean of this type. */
    public static <T> T bean(Class<T> type) {
        return container.select(type).get();
    }

    static BeanManager beanManager() {
        return container.getBeanManager();
    }

    /** The connection factory of the in-VM broker (what java:/RemoteJmsXA stands for). */
    public static ConnectionFactory connectionFactory() {
        return connectionFactory;
    }

    /** The thread's EntityManager: the current transaction's one, else a thread-bound one (see the class comment). */
    public static EntityManager entityManager() {
        EntityManager em = CURRENT.get();
        if (em == null || !em.isOpen()) {
            em = emf.createEntityManager();
            CURRENT.set(em);
        }
        return em;
    }

    /** A setting: the system property, else the environment variable (db.url gives DB_URL), else the default. */
    static String setting(String name, String defaultValue) {
        String value = System.getProperty(name);
        if (value == null) {
            value = System.getenv(name.toUpperCase().replace('.', '_'));
        }
        return value != null ? value : defaultValue;
    }

    /**
     * Runs work in the thread's transaction, or in a new one when there is none or when
     * requiresNew (the outer EntityManager and transaction are then suspended and restored).
     * A new transaction commits on return (rolls back if marked rollback-only) and rolls back on
     * any exception, which is rethrown. A joined call leaves the outcome to its caller.
     */
    static Object inTransaction(boolean requiresNew, Callable<Object> work) throws Exception {
        EntityManager outer = CURRENT.get();
        boolean joinable = outer != null && outer.isOpen() && outer.getTransaction().isActive();
        if (joinable && !requiresNew) {
            return work.call();
        }
        EntityManager em = !joinable && outer != null && outer.isOpen() ? outer : emf.createEntityManager();
        CURRENT.set(em);
        EntityTransaction tx = em.getTransaction();
        try {
            tx.begin();
            Object result = work.call();
            if (tx.getRollbackOnly()) {
                tx.rollback();
            } else {
                tx.commit();
            }
            return result;
        } catch (Throwable e) {
            if (tx.isActive()) {
                tx.rollback();
            }
            throw e;
        } finally {
            em.close();
            if (joinable) {
                CURRENT.set(outer);
            } else {
                CURRENT.remove();
            }
        }
    }

    /** Closes the thread-bound EntityManager, if there is one outside a transaction. */
    static void release() {
        EntityManager em = CURRENT.get();
        if (em != null && (!em.isOpen() || !em.getTransaction().isActive())) {
            CURRENT.remove();
            if (em.isOpen()) {
                em.close();
            }
        }
    }

    /** Runs the class path resource schema.sql, if any: statements end with ';' at line end. */
    private static void runSchema() {
        List<String> statements = new ArrayList<>();
        try (InputStream in = Platform.class.getClassLoader().getResourceAsStream("schema.sql")) {
            if (in == null) {
                return;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            StringBuilder statement = new StringBuilder();
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                String trimmed = line.trim();
                if (trimmed.isEmpty() || trimmed.startsWith("--")) {
                    continue;
                }
                statement.append(line).append('\n');
                if (trimmed.endsWith(";")) {
                    statements.add(statement.substring(0, statement.lastIndexOf(";")));
                    statement.setLength(0);
                }
            }
            if (statement.toString().trim().length() > 0) {
                statements.add(statement.toString());
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException("schema.sql could not be read", e);
        }
        EntityManager em = emf.createEntityManager();
        try {
            em.getTransaction().begin();
            em.unwrap(Session.class).doWork(connection -> {
                try (Statement jdbc = connection.createStatement()) {
                    for (String sql : statements) {
                        jdbc.execute(sql);
                    }
                }
            });
            em.getTransaction().commit();
        } finally {
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
            em.close();
        }
    }
}
