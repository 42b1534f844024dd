package emailapp.net;

import static org.junit.Assert.assertEquals;

import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import emailapp.account.AccountManager;
import emailapp.core.AppController;
import emailapp.mailbox.MainController;
import emailapp.platform.DefaultConnectionFactory;

/** A new-mail notice sent to the push port reaches MainController.handlePush, as MainController.initialize registers it. */
public class PushWorkerTest {

    @Test
    public void aNoticeOnThePushPortCountsTheAccountsNewMail() throws Exception {
        // A headless emulator with in-memory record stores gives MainController a display and
        // stores.
        Headless.main(new String[] {"--rms", "memory"});
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        MainController controller = new MainController(Display.getDisplay(m), m, false);
        AccountManager.initialize();
        // The notice's CI field must equal this key, md5Hex("ann1"), to reach the account.
        String key = AccountManager.md5Hex("ann" + 1);
        int index = AccountManager.addAccount(1, "ann", "ann", "secret", true, "ann@mail.example", "", -1, key,
                AccountManager.getOffMarker(), "");
        NetConfig.factory = new DefaultConnectionFactory();
        AppController.netClient = new NetClient();
        PushWorker worker = new PushWorker(controller, AppController.netClient);
        worker.register(2, "", "", 3708);

        // MC=2 is the count that shows up as account field 11.
        byte[] text = ("OZMAIL CI=" + key + " MC=2 SE=bob@mail.example SB=Hello").getBytes("UTF-8");
        DatagramSocket sender = new DatagramSocket();
        sender.send(new DatagramPacket(text, text.length, InetAddress.getByName("127.0.0.1"), 3708));
        sender.close();
        // Waits up to 100 times 50 ms while field 11 still reads "0".
        for (int i = 0; i < 100 && "0".equals(AccountManager.getAccountString(index, 11)); i++) {
            Thread.sleep(50);
        }
        assertEquals("2", AccountManager.getAccountString(index, 11));

        // unregister closes the connection: the port is free again once its thread has left receive
        worker.unregister(2, 3708);
        // The port binds again only once the worker's thread has left receive; this retries for
        // about 5 seconds before failing.
        for (int i = 0;; i++) {
            try {
                new DatagramSocket(3708).close();
                break;
            } catch (BindException e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }
}
