package emailapp.net;

import emailapp.storage.RmsStore;
import emailapp.util.StringUtil;
import emailapp.xml.XmlDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;

/**
 * Posts a request to the mail service and reads its reply. The cookies a server sets are kept in
 * the record store HTTPCOOKIES under its host and sent back with each later request to it.
 */
public final class NetClient {

    private RmsStore cookies = new RmsStore("HTTPCOOKIES", -1, -1, false);

    /**
     * Posts the request as UTF-8 text/xml to url, or to the server that the setting
     * NetConfig.SERVER_URL names, and returns the reply. A reply other than 200 throws.
     */
    public XmlDocument post(String url, String request) throws IOException {
        // When the setting is present it replaces url for every request.
        HttpConnection conn = (HttpConnection) NetConfig.factory.open(StringUtil.getAttribute(NetConfig.SERVER_URL, url));
        OutputStream out = null;
        InputStream in = null;
        try {
            conn.setRequestMethod(HttpConnection.POST);
            conn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
            // Cookies are kept per host only, so every cookie stored for the host is sent,
            // whatever the path or port.
            String[] kept = readCookies(conn.getHost());
            if (kept != null) {
                conn.setRequestProperty("Cookie", StringUtil.join(kept, ';', true));
            }
            out = conn.openOutputStream();
            out.write(request.getBytes("UTF-8"));
            // The body must be finished before getResponseCode. Nulling out stops the finally
            // block from closing it twice.
            out.close();
            out = null;
            int code = conn.getResponseCode();
            String key;
            // Set-Cookie headers are read before the status check, so cookies from an error reply
            // are kept too. Header names are compared lower-cased because they ignore case.
            for (int i = 0; (key = conn.getHeaderFieldKey(i)) != null; i++) {
                if ("set-cookie".equals(key.toLowerCase())) {
                    keepCookie(conn.getHost(), conn.getHeaderField(i));
                }
            }
            if (code != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            in = conn.openInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int n;
            // read returns -1 at the end of the body. The whole reply is held in memory before it
            // is decoded as UTF-8.
            while ((n = in.read(chunk)) > 0) {
                buf.write(chunk, 0, n);
            }
            return new XmlDocument(new String(buf.toByteArray(), "UTF-8"));
        } finally {
            if (out != null) {
                out.close();
            }
            if (in != null) {
                in.close();
            }
            conn.close();
        }
    }

    /**
     * Synchronized because the store's open state is shared. One thread's close must not cut off
     * another's read.
     */
    private synchronized String[] readCookies(String host) {
        cookies.setOpen(true);
        String[] kept = cookies.readArray(host);
        cookies.setOpen(false);
        return kept;
    }

    /** Stores the cookie of a Set-Cookie header (its name=value) in place of one of the same name. */
    private synchronized void keepCookie(String host, String header) {
        cookies.setOpen(true);
        String[] kept = cookies.readArray(host);
        // Attributes after the first ';' are dropped. For example "SID=ab12; Path=/" keeps
        // "SID=ab12" under the name "SID=". The '=' stops "SID" from matching "SIDX=...".
        int end = header.indexOf(';');
        String cookie = (end < 0 ? header : header.substring(0, end)).trim();
        String name = cookie.substring(0, cookie.indexOf('=') + 1);
        int i = 0;
        while (kept != null && i < kept.length && !kept[i].startsWith(name)) {
            i++;
        }
        // With no cookie of that name, the array grows by one and the cookie goes last.
        if (kept == null || i == kept.length) {
            String[] grown = new String[i + 1];
            if (kept != null) {
                System.arraycopy(kept, 0, grown, 0, i);
            }
            kept = grown;
        }
        kept[i] = cookie;
        cookies.writeArray(host, kept);
        cookies.setOpen(false);
    }
}
