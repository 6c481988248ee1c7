/*
 * Tests the servlet listener's lifecycle against the platform MBean server and a JNDI
 * InitialContext. The first test supplies the schema from the webapp folder and binds a mock
 * notifier. It then checks that startup runs the notifier, that invoking register on the Register
 * MBean creates a Timer MBean visible through the opmnInfoCenter binding, and that shutdown
 * unregisters it. The second test checks that startup without a schema resource logs the failure
 * instead of throwing.
 */
package oracle.as.management.servlets.register;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.FileInputStream;
import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import oracle.dms.opmn.OpmnInfoCenter;

import org.junit.Test;

public class NonJ2EERegAppListenerTest {
    private final ServletContext context = mock(ServletContext.class);
    private final ServletContextEvent event = new ServletContextEvent(context);
    private final NonJ2EERegAppListener listener = new NonJ2EERegAppListener();

    @Test
    public void registersThroughTheRegisterMBeanAndCleansUp() throws Exception {
        when(context.getResourceAsStream("/topology.xsd")).thenReturn(new FileInputStream("src/main/webapp/topology.xsd"));
        Runnable notifier = mock(Runnable.class);
        // The notifier must be bound before contextInitialized, since the test verifies that
        // startup runs it.
        new InitialContext().rebind("oracleDmsNotifier", notifier);
        listener.contextInitialized(event);
        verify(notifier).run();

        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        String timer = "test:type=Timer";
        // Calling through server.invoke exercises the operation the MBean exposes, with the
        // signature naming its single String parameter.
        server.invoke(new ObjectName("oracle.as.management:type=Register"), "register",
                new Object[] {"<topology><mbean name='" + timer + "' class='javax.management.timer.Timer'/></topology>"},
                new String[] {String.class.getName()});
        assertTrue(server.isRegistered(new ObjectName(timer)));
        OpmnInfoCenter infoCenter = (OpmnInfoCenter) new InitialContext().lookup("opmnInfoCenter");
        assertArrayEquals(new String[] {timer}, infoCenter.getRegisteredMBeans());

        listener.contextDestroyed(event);
        assertFalse(server.isRegistered(new ObjectName(timer)));
    }

    @Test
    public void logsFailureWithoutSchema() {
        // The mock returns null for the schema resource, so initialization fails; the test passes
        // only if the listener logs the failure rather than rethrowing it.
        listener.contextInitialized(event);
        verify(context).log(eq("Failed to register registerMBean."), any(Exception.class));
    }
}
