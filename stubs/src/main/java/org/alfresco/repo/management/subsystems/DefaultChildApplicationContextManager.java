// Stand-in for the repository host's authentication subsystem manager: its "chain" names subsystem instances as id:type, and
// each instance runs in a child context of the host, started on first use from subsystems/<type>.xml.
package org.alfresco.repo.management.subsystems;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class DefaultChildApplicationContextManager implements ApplicationContextAware {

    private final Map<String, ApplicationContext> children = new ConcurrentHashMap<>();
    private ApplicationContext parent;
    private String chain;

    public void setChain(String chain) {
        this.chain = chain;
    }

    public void setApplicationContext(ApplicationContext parent) {
        this.parent = parent;
    }

    public String getProperty(String name) {
        return "chain".equals(name) ? chain : null;
    }

    public ApplicationContext getApplicationContext(String id) {
        return children.computeIfAbsent(id, key -> new ClassPathXmlApplicationContext(
                new String[] {"subsystems/" + typeOf(key) + ".xml"}, parent));
    }

    private String typeOf(String id) {
        for (String instance : chain.split("[,\\s]+")) {
            if (instance.startsWith(id + ":")) {
                return instance.substring(id.length() + 1);
            }
        }
        throw new IllegalArgumentException("No authentication subsystem " + id + " in the chain " + chain);
    }
}
