package emailapp.platform;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

/** Opens the app's connections through the platform's Connector. */
public class DefaultConnectionFactory {

    /**
     * A subclass can override this to open connections another way.
     */
    public Connection open(String url) throws IOException {
        return Connector.open(url);
    }
}
