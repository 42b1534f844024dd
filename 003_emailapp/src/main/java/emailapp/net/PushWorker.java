package emailapp.net;

import emailapp.mailbox.MainController;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.io.Datagram;
import javax.microedition.io.DatagramConnection;

/**
 * Listens for the mail service's new-mail notices: a datagram connection on a port, each datagram
 * one text (OZMAIL CI=&lt;account&gt; MC=&lt;count&gt; SE=&lt;sender&gt; SB=&lt;subject&gt;) handed
 * to MainController.handlePush on the connection's own thread.
 */
public final class PushWorker {

    private MainController owner;
    // "channel:port" -> the open connection
    private Hashtable connections = new Hashtable();

    /** The client is not needed to listen. */
    public PushWorker(MainController owner, NetClient client) {
        this.owner = owner;
    }

    /** Opens the connection datagram://host:port (an empty host listens); the filter is not used. */
    public final void register(int channel, String host, String filter, int port) {
        final DatagramConnection conn;
        try {
            conn = (DatagramConnection) NetConfig.factory.open("datagram://" + host + ":" + port);
        } catch (IOException e) {
            // If the open fails, nothing is stored and no thread starts.
            return;
        }
        // Registering the same channel and port again replaces this entry. unregister then closes
        // only the newer connection.
        connections.put(channel + ":" + port, conn);
        new Thread() {
            public void run() {
                try {
                    int size = conn.getMaximumLength();
                    Datagram d = conn.newDatagram(size);
                    // This loop ends only on an IOException, such as the one that closing the
                    // connection causes.
                    while (true) {
                        // receive shrinks the length to the datagram it got, so the full size is
                        // set again before each receive.
                        d.setLength(size);
                        conn.receive(d);
                        // Only the received bytes, from offset for length, are decoded.
                        owner.handlePush(new String(d.getData(), d.getOffset(), d.getLength(), "UTF-8"));
                    }
                } catch (IOException e) {
                    // closed by unregister
                }
            }
        }.start();
    }

    /** Closes the connection that register opened for the channel and port. */
    public final void unregister(int channel, int port) {
        DatagramConnection conn = (DatagramConnection) connections.remove(channel + ":" + port);
        if (conn != null) {
            try {
                conn.close();
            } catch (IOException e) {
            }
        }
    }
}
