// Stand-in for the repository host's web script framework: the base class of a web script, run by stubs.RepositoryHost.
package org.springframework.extensions.webscripts;

import java.io.IOException;

public abstract class AbstractWebScript {

    public abstract void execute(WebScriptRequest req, WebScriptResponse res) throws IOException;
}
