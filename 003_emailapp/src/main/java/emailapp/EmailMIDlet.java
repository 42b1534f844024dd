package emailapp;

import emailapp.app.StartupLoader;
import emailapp.core.AppController;
import emailapp.mailbox.MainController;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The e-mail client's MIDlet: the first start runs the start-up loader, creates the controller,
 * starts it and, once its start has let the loader go, resumes it; later starts only resume.
 */
public class EmailMIDlet extends MIDlet {

    private boolean started = false;

    public void startApp() {
        // Later calls, as after pauseApp, only resume; the loader and the controller are created
        // once.
        if (started) {
            AppController.backend.resume();
            return;
        }
        started = true;
        // MainController.onStart releases the loader, joins it through StartupLoader.thread and
        // clears that field, so the wait here keeps its own reference.
        Thread loader = new Thread(new StartupLoader());
        StartupLoader.thread = loader;
        loader.start();
        new MainController(Display.getDisplay(this), this, false);
        AppController.backend.start();
        try {
            // startApp blocks here until the loader ends. An interrupt is ignored and the backend
            // still resumes.
            loader.join();
        } catch (InterruptedException e) {
        }
        AppController.backend.resume();
    }

    public void pauseApp() {
        AppController.backend.pause();
    }

    public void destroyApp(boolean unconditional) {
        AppController.backend.exit();
    }
}
