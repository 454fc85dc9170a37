/*
 * Stand-in for Steam's OpenID provider, whose sign-in service cannot be had here; see README.
 * A URLStreamHandler for https that tests install once per JVM with
 * URL.setURLStreamHandlerFactory. Its connections answer the discovery request (GET /openid/)
 * with 200 and an XRDS document whose URI is the provider's login endpoint on the requested
 * host; other paths get 404.
 */
package steam.openid;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;

import javax.net.ssl.HttpsURLConnection;

public class SteamOpenIdProvider extends URLStreamHandler {
    @Override
    protected URLConnection openConnection(URL url) {
        return new Connection(url);
    }

    private static class Connection extends HttpsURLConnection {
        Connection(URL url) {
            super(url);
        }

        @Override
        public void connect() {
            connected = true;
        }

        @Override
        public void disconnect() {
            connected = false;
        }

        @Override
        public boolean usingProxy() {
            return false;
        }

        @Override
        public int getResponseCode() {
            return "/openid/".equals(url.getPath()) ? HTTP_OK : HTTP_NOT_FOUND;
        }

        @Override
        public InputStream getInputStream() throws FileNotFoundException {
            if (getResponseCode() != HTTP_OK) {
                throw new FileNotFoundException(url.toString());
            }
            String xrds = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<xrds:XRDS xmlns:xrds=\"xri://$xrds\" xmlns=\"xri://$xrd*($v*2.0)\">\n"
                    + "  <XRD>\n"
                    + "    <Service priority=\"0\">\n"
                    + "      <Type>http://specs.openid.net/auth/2.0/server</Type>\n"
                    + "      <URI>https://" + url.getHost() + "/openid/login</URI>\n"
                    + "    </Service>\n"
                    + "  </XRD>\n"
                    + "</xrds:XRDS>\n";
            return new ByteArrayInputStream(xrds.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public String getCipherSuite() {
            return null;
        }

        @Override
        public Certificate[] getLocalCertificates() {
            return null;
        }

        @Override
        public Certificate[] getServerCertificates() {
            return null;
        }
    }
}
