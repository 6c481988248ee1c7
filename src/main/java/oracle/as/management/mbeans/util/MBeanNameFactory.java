/*
 * Fixed JMX object-name strings for the Register and OpmnInfoCenter MBeans, shared by registration
 * and cleanup code.
 */
package oracle.as.management.mbeans.util;

public class MBeanNameFactory {
    public static String getRegisterMBeanName() {
        return "oracle.as.management:type=Register";
    }

    public static String getOpmnInfoCenterMBeanName() {
        return "oracle.as.management:type=OpmnInfoCenter";
    }
}
