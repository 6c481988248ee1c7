package oracle.as.management.servlets.register;

import java.io.InputStream;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

import oracle.as.jmx.framework.PortableMBeanFactory;
import oracle.as.management.mbeans.register.RegisterMBean;
import oracle.as.management.mbeans.register.RegisterMBeanFactory;
import oracle.as.management.mbeans.util.MBeanNameFactory;
import oracle.dms.opmn.OpmnInfoCenter;

/**
 * Listener class which registers oracle mbeans from a non-J2EE process.
 */
@WebListener
public class NonJ2EERegAppListener implements ServletContextListener {
    /**
     * Holds the unwrapped bean from contextInitialized; it stays null if that registration failed,
     * and contextDestroyed then skips all cleanup.
     */
    private RegisterMBean register = null;

    /**
     * Registers the register bean and then the OpmnInfoCenter bean, which is built from it, on the
     * same server. Returns the unwrapped bean, not the registered wrapper.
     */
    private static RegisterMBean createAndRegisterRegisterMBean(InputStream topologyStream) throws Exception {
        PortableMBeanFactory portableMBeanFactory = new PortableMBeanFactory();
        RegisterMBean mbean = RegisterMBeanFactory.createRegisterMBean(topologyStream);
        Object mxbean = portableMBeanFactory.createMBean(mbean, RegisterMBean.class);
        ObjectName name = new ObjectName(MBeanNameFactory.getRegisterMBeanName());
        MBeanServer server = portableMBeanFactory.getMBeanServer();
        // Replaces any bean already under this name, so registering again does not fail with
        // InstanceAlreadyExistsException.
        if (server.isRegistered(name)) {
            server.unregisterMBean(name);
        }
        server.registerMBean(mxbean, name);

        ObjectName opmnMBeanInfoCenterName = new ObjectName(MBeanNameFactory.getOpmnInfoCenterMBeanName());
        OpmnInfoCenter opmnInfoCenter = RegisterMBeanFactory.createOpmnInfoCenterMBean(mbean);
        Object opmnMBeanInfoCenterBean = portableMBeanFactory.createMBean(opmnInfoCenter, OpmnInfoCenter.class);

        if (server.isRegistered(opmnMBeanInfoCenterName)) {
            server.unregisterMBean(opmnMBeanInfoCenterName);
        }
        server.registerMBean(opmnMBeanInfoCenterBean, opmnMBeanInfoCenterName);
        return mbean;
    }

    /**
     * Notification that the web application initialization
     * process is starting.
     * All ServletContextListeners are notified of context
     * initialization before any filters or servlets in the web
     * application are initialized.
     *
     * @param event The servlet context event.
     */
    @Override
    public void contextInitialized(ServletContextEvent event) {
        ServletContext context = event.getServletContext();

        // create and register MBeans
        // The servlet API returns null here if the resource is absent.
        try (InputStream topologyStream = context.getResourceAsStream("/topology.xsd")) {
            register = createAndRegisterRegisterMBean(topologyStream);
        } catch (Exception e) {
            context.log("Failed to register registerMBean.", e);
            return;
        }

        // bind opmnInfoCenter and notify DMS
        try {
            // Any failure here is logged, and startup continues.
            RegisterMBeanFactory.bindOpmnInfoCenter(register);
            RegisterMBeanFactory.notifyDMS();
        } catch (Exception e) {
            context.log("Can not locate oracleDmsNotifier for now. DMS will discover opmnInfoCenter instead.", e);
        }
    }

    /**
     * Notification that the servlet context is about to be shut down.
     * All servlets and filters have been destroyed before any
     * ServletContextListeners are notified of context destruction.
     *
     * @param sce The servlet context event.
     */
    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        ServletContext context = sce.getServletContext();

        // unregister MBeans
        try {
            if (register != null) {
                PortableMBeanFactory portableMBeanFactory = new PortableMBeanFactory();
                MBeanServer server = portableMBeanFactory.getMBeanServer();
                // Must build the same name that createAndRegisterRegisterMBean registered under.
                ObjectName name = new ObjectName(MBeanNameFactory.getRegisterMBeanName());
                if (server.isRegistered(name)) {
                    server.unregisterMBean(name);
                }

                // Runs only after the register bean itself is gone.
                RegisterMBeanFactory.unregisterAllMBeans(register);
                RegisterMBeanFactory.unbindOpmnInfoCenter();
            }
        } catch (Exception e) {
            context.log("Failed to unregister registerMBean.", e);
        }
    }
}
