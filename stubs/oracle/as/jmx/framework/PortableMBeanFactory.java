// Stand-in for the JMX framework's factory: wraps beans as MXBeans on the platform MBean server.
package oracle.as.jmx.framework;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.StandardMBean;

public class PortableMBeanFactory {
    public <T> Object createMBean(T bean, Class<T> mbeanInterface) {
        return new StandardMBean(bean, mbeanInterface, true);
    }

    public MBeanServer getMBeanServer() {
        return ManagementFactory.getPlatformMBeanServer();
    }
}
