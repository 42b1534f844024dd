package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

/**
 * HTTP connection to the subscription service, whose address is the JAD attribute
 * SUBSCRIPTIONURL. referenceTime is the server's clock at the last answer (its Date header), or
 * the local clock when the server sends none.
 */
public final class NetUtil {
    /**
     * Milliseconds since the epoch, as both getDate and currentTimeMillis give.
     */
    public static long referenceTime;
    /**
     * setMidlet must run before openConnection, which reads the JAD attribute through it.
     */
    private static MIDlet midlet;

    public static void setMidlet(MIDlet m) {
        midlet = m;
    }

    public static HttpConnection openConnection() throws IOException {
        // Each call opens a new connection, and the caller closes it with closeAll.
        return (HttpConnection) Connector.open(midlet.getAppProperty("SUBSCRIPTIONURL"));
    }

    /** Method 1 posts binary data; any other gets. */
    public static DataOutputStream openOutput(HttpConnection conn, int method) throws IOException {
        // The method and headers can only be set while the connection is in setup, before any
        // response is read.
        conn.setRequestMethod(method == 1 ? HttpConnection.POST : HttpConnection.GET);
        conn.setRequestProperty("Content-Type", "application/octet-stream");
        return conn.openDataOutputStream();
    }

    public static DataInputStream openInput(HttpConnection conn) throws IOException {
        // getResponseCode sends the request if it has not gone yet, and any status but 200 fails.
        if (conn.getResponseCode() != HttpConnection.HTTP_OK) {
            throw new IOException("HTTP " + conn.getResponseCode());
        }
        referenceTime = conn.getDate();
        // getDate gives 0 when the answer has no Date header.
        if (referenceTime == 0) {
            referenceTime = System.currentTimeMillis();
        }
        return conn.openDataInputStream();
    }

    /**
     * Each close swallows its own failure so the later ones still run, and any argument may be
     * null.
     */
    public static void closeAll(DataInputStream in, DataOutputStream out, HttpConnection conn) {
        try {
            if (in != null) in.close();
        } catch (IOException e) { }
        try {
            if (out != null) out.close();
        } catch (IOException e) { }
        try {
            if (conn != null) conn.close();
        } catch (IOException e) { }
    }
}
