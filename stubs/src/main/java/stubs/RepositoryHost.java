// Stand-in for the repository host: loads each module's module-context.xml under the host's own beans (host-context.xml, with
// the settings of host.properties) and serves the web scripts that the descriptors under alfresco/extension/templates/webscripts
// declare, over HTTP under /<alfresco.context>/service on alfresco.host:alfresco.port.
package stubs;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.io.Resource;
import org.springframework.extensions.webscripts.AbstractWebScript;
import org.springframework.extensions.webscripts.WebScriptException;
import org.springframework.extensions.webscripts.servlet.WebScriptServletRequest;
import org.springframework.extensions.webscripts.servlet.WebScriptServletResponse;

/**
 * Builds a table from HTTP method and descriptor URL to web script bean once at construction, then
 * dispatches each request under /service to the matching bean.
 */
public class RepositoryHost extends HttpServlet {

    private static final String WEBSCRIPTS = "alfresco/extension/templates/webscripts/";
    private static final Pattern URL = Pattern.compile("<url>\\s*(.*?)\\s*</url>");

    private final Map<String, AbstractWebScript> webScripts = new HashMap<>();

    private RepositoryHost(ApplicationContext module) throws IOException {
        for (Resource descriptor : module.getResources("classpath*:" + WEBSCRIPTS + "**/*.desc.xml")) {
            String path = descriptor.getURL().toString();
            String id = path.substring(path.indexOf(WEBSCRIPTS) + WEBSCRIPTS.length(), path.length() - ".desc.xml".length());
            Matcher url = URL.matcher(descriptor.getContentAsString(StandardCharsets.UTF_8));
            if (url.find()) {
                String method = id.substring(id.lastIndexOf('.') + 1).toUpperCase(Locale.ROOT);
                webScripts.put(method + " " + url.group(1), module.getBean("webscript." + id.replace('/', '.'), AbstractWebScript.class));
            }
        }
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
        // Only the first <url> of each descriptor is registered, and lookup is an exact string
        // match, so a URL with {template} variables never matches, unlike the real repository,
        // which resolves URI templates.
        AbstractWebScript webScript = webScripts.get(req.getMethod() + " " + req.getPathInfo());
        if (webScript == null) {
            res.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        try {
            webScript.execute(new WebScriptServletRequest(req), new WebScriptServletResponse(res));
        } catch (WebScriptException e) {
            res.sendError(e.getStatus(), e.getMessage());
        }
    }

    public static Server start() throws Exception {
        ClassPathXmlApplicationContext host = new ClassPathXmlApplicationContext("host-context.xml");
        ClassPathXmlApplicationContext module = new ClassPathXmlApplicationContext(
                new String[] {"classpath*:alfresco/module/*/module-context.xml"}, false, host);
        module.addBeanFactoryPostProcessor(host.getBean(PropertySourcesPlaceholderConfigurer.class));
        module.refresh();

        Server server = new Server(new InetSocketAddress(setting(host, "alfresco.host"), Integer.parseInt(setting(host, "alfresco.port"))));
        ServletContextHandler context = new ServletContextHandler(server, "/" + setting(host, "alfresco.context"));
        context.addServlet(new ServletHolder(new RepositoryHost(module)), "/service/*");
        server.start();
        return server;
    }

    private static String setting(ClassPathXmlApplicationContext host, String name) {
        return host.getBeanFactory().resolveEmbeddedValue("${" + name + "}");
    }

    public static void main(String[] args) throws Exception {
        start().join();
    }
}
