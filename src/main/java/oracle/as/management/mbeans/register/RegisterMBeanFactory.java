/*
 * Builds a registration MBean that validates each submitted XML document against a schema compiled
 * from the given stream, creates every listed MBean on the server PortableMBeanFactory returns,
 * and records their names. The same instance backs an OpmnInfoCenter view bound under a JNDI name,
 * and unregisterAllMBeans later removes the recorded MBeans plus the OpmnInfoCenter name. Binding,
 * DMS notification through a looked-up Runnable, and unbinding are separate static steps that
 * callers order themselves.
 */
package oracle.as.management.mbeans.register;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import oracle.as.jmx.framework.PortableMBeanFactory;
import oracle.as.management.mbeans.util.MBeanNameFactory;
import oracle.dms.opmn.OpmnInfoCenter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class RegisterMBeanFactory {
    private static final String OPMN_INFO_CENTER = "opmnInfoCenter";

    public static RegisterMBean createRegisterMBean(InputStream topologyStream) throws Exception {
        // The schema is compiled once here, so a malformed schema fails creation and every later
        // register call reuses it; the stream is read only at this point.
        Schema schema = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
                .newSchema(new StreamSource(topologyStream));
        return new RegisterMBean() {
            private final List<String> names = new ArrayList<>();

            // Both methods lock the same anonymous instance, so getRegisteredMBeans never sees the
            // list while an append is under way.
            @Override
            public synchronized void register(String topology) throws Exception {
                Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new InputSource(new StringReader(topology)));
                // Validation runs before any MBean is created, so an invalid document registers
                // nothing and the exception reaches the caller.
                schema.newValidator().validate(new DOMSource(document));
                MBeanServer server = new PortableMBeanFactory().getMBeanServer();
                NodeList mbeans = document.getElementsByTagName("mbean");
                // Each mbean element, at any depth, becomes one createMBean call; if one fails,
                // earlier beans stay registered and recorded while later ones are skipped.
                for (int i = 0; i < mbeans.getLength(); i++) {
                    Element mbean = (Element) mbeans.item(i);
                    String name = mbean.getAttribute("name");
                    server.createMBean(mbean.getAttribute("class"), new ObjectName(name));
                    names.add(name);
                }
            }

            @Override
            public synchronized String[] getRegisteredMBeans() {
                // Returns a fresh array, so callers cannot alter the recorded list.
                return names.toArray(new String[0]);
            }
        };
    }

    public static OpmnInfoCenter createOpmnInfoCenterMBean(RegisterMBean register) {
        // The method reference keeps the view live: each call reads the current names rather than
        // a snapshot.
        return register::getRegisteredMBeans;
    }

    public static void bindOpmnInfoCenter(RegisterMBean register) throws Exception {
        // rebind replaces whatever is already bound under the name, so a repeated call does not
        // fail.
        new InitialContext().rebind(OPMN_INFO_CENTER, createOpmnInfoCenterMBean(register));
    }

    public static void unbindOpmnInfoCenter() throws Exception {
        new InitialContext().unbind(OPMN_INFO_CENTER);
    }

    public static void notifyDMS() throws Exception {
        ((Runnable) new InitialContext().lookup("oracleDmsNotifier")).run();
    }

    public static void unregisterAllMBeans(RegisterMBean register) throws Exception {
        MBeanServer server = new PortableMBeanFactory().getMBeanServer();
        // An unregistered name makes unregisterMBean throw, which stops the remaining removals.
        for (String name : register.getRegisteredMBeans()) {
            server.unregisterMBean(new ObjectName(name));
        }
        server.unregisterMBean(new ObjectName(MBeanNameFactory.getOpmnInfoCenterMBeanName()));
    }
}
