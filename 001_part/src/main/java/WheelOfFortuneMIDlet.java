import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class WheelOfFortuneMIDlet extends MIDlet
{
    private volatile GameDisplay gameCanvas;

    public void startApp()
    {
        if (gameCanvas == null)
        {
            // Created only on the first start; later starts reuse the same screen and just resume
            // it through showNotify.
            gameCanvas = new CardBattleScreen(this);
            Display.getDisplay(this).setCurrent(gameCanvas);
        }
        else
        {
            gameCanvas.showNotify();
        }
    }

    public void destroyApp(boolean unconditional)
    {
        // Relies on startApp having run first, since gameCanvas is null until then.
        gameCanvas.changeState(3);
    }

    public void pauseApp()
    {
        gameCanvas.hideNotify();
    }
}
