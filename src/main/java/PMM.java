import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Lifecycle entry point; the reader thread and the canvas outlive pause/resume, and only
 * destroyApp drops them.
 */
public class PMM extends MIDlet
{
	public void startApp()
	{
		MP = 0;
		display = Display.getDisplay(this);

		pmm = this;

		// Only the first start builds the canvas and its off-screen buffer; a resume just repaints
		// the frame already drawn.
		if (m == null) {
			m = new ReaderCanvas();
			ReaderCanvas.readerCanvas = m;
			ReaderCanvas.screenImage = Image.createImage(m.getWidth(), m.getHeight());
			ReaderCanvas.screenGraphics = ReaderCanvas.screenImage.getGraphics();
			ReaderCanvas.lastKey = 0;

			display.setCurrent(m);
		} else {
			m.repaint();
			m.serviceRepaints();
		}

		// Started once, so a resume never runs a second reader loop over the shared static state.
		if (!threadStarted) {
			Thread _t = new Thread(m);
			_t.start();

			threadStarted = true;
		}
	}

	public void pauseApp()
	{
		// Any nonzero MP makes the main loop sleep instead of reading keys.
		MP = -1;
	}

	public void destroyApp(boolean unconditional)
	{
		m = null;
		ReaderCanvas.screenImage = null;
		ReaderCanvas.screenGraphics = null;

		pmm = null;

		notifyDestroyed();
	}

	public boolean threadStarted = false;
	public ReaderCanvas m = null;
	public static PMM pmm = null;
	public static int MP;
	public Display display;
}
