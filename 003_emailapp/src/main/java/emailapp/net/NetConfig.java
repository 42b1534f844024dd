package emailapp.net;

import emailapp.platform.DefaultConnectionFactory;

/** Where the connections come from, and the setting that sends the requests to another server. */
public final class NetConfig {

    /** Opens every connection; MainController.initialize sets it. */
    public static DefaultConnectionFactory factory;

    /**
     * The JAD attribute naming a server URL that takes every request in place of the account's
     * own server (a stand-in on this machine); absent, the account's server is used.
     */
    public static final String SERVER_URL = "Mail-Server-URL";
}
