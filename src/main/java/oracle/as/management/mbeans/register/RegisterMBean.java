package oracle.as.management.mbeans.register;

/**
 * MXBean through which a non-J2EE process registers its MBeans from a topology document.
 */
public interface RegisterMBean {
    void register(String topology) throws Exception;

    String[] getRegisteredMBeans();
}
