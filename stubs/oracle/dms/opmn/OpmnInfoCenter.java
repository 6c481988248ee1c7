// Stand-in for DMS's OpmnInfoCenter interface.
package oracle.dms.opmn;

public interface OpmnInfoCenter {
    String[] getRegisteredMBeans();
}
