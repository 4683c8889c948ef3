/*
 * MIDlet lifecycle for the reader: on first start, startApp builds the canvas and a screen-sized
 * off-screen image and Graphics in ReaderCanvas's statics, then starts the reader thread. Later
 * resumes only clear paused and repaint.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class PMM extends MIDlet
{
	public void startApp()
	{
		paused = 0;
		display = Display.getDisplay(this);

		// ResourceUtil and ReaderCanvas reach the MIDlet through this static.
		pmm = this;

		if (canvas == null) {
			canvas = new ReaderCanvas();
			ReaderCanvas.readerCanvas = canvas;
			ReaderCanvas.screenImage = Image.createImage(canvas.getWidth(), canvas.getHeight());
			ReaderCanvas.screenGraphics = ReaderCanvas.screenImage.getGraphics();
			ReaderCanvas.lastKey = 0;

			display.setCurrent(canvas);
		} else {
			canvas.repaint();
			canvas.serviceRepaints();
		}

		if (!threadStarted) {
			new Thread(canvas).start();

			threadStarted = true;
		}
	}

	public void pauseApp()
	{
		// Nonzero makes the main loop sleep instead of reading keys.
		paused = -1;
	}

	public void destroyApp(boolean unconditional)
	{
		canvas = null;
		ReaderCanvas.screenImage = null;
		ReaderCanvas.screenGraphics = null;

		pmm = null;

		notifyDestroyed();
	}

	public boolean threadStarted = false;
	public ReaderCanvas canvas = null;
	public static PMM pmm = null;
	public static int paused;
	public Display display;
}
