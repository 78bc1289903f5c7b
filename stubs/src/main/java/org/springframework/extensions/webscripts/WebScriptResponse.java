// Stand-in for the repository host's web script framework: the response of a web script.
package org.springframework.extensions.webscripts;

import java.io.IOException;
import java.io.Writer;

public interface WebScriptResponse {

    void setStatus(int status);

    void setContentEncoding(String contentEncoding);

    void setHeader(String name, String value);

    Writer getWriter() throws IOException;
}
