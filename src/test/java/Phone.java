import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Starts PMM in headless MicroEmulator, as the phone starts it, and sends keys as the host does.
 * The reader starts once a JVM, so each test class starts it once.
 */
final class Phone
{
	/**
	 * The reader runs on its own thread, so start returns while the reader goes on.
	 */
	static void start()
	{
		new Thread(new Runnable() {
			public void run()
			{
				Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "PMM" });
			}
		}).start();
		// Returns only once the logo has loaded at its width of 146.
		waitFor(() -> ReaderCanvas.logoImage != null && ReaderCanvas.logoImage.getWidth() == 146);
	}

	static void tap(int _keyCode)
	{
		// Press and release at once: a held key repeats, which c_keysScrollWithinThePage uses to
		// scroll.
		ReaderCanvas.readerCanvas.keyPressed(_keyCode);
		ReaderCanvas.readerCanvas.keyReleased(_keyCode);
	}

	/** Taps a key, then waits until a loop of the reader has taken it. */
	static void press(int _keyCode)
	{
		tap(_keyCode);
		// The reader sets lastKey back to 0 once it has taken the key.
		waitFor(() -> ReaderCanvas.lastKey == 0);
	}

	/**
	 * The start and end steps clear lastKey before they wait for any key, and leave it set after:
	 * 1, which only scrolls to the top once the page shows, is pressed until the step is done.
	 */
	static void pressOneUntil(BooleanSupplier _done)
	{
		waitFor(() -> {
			// Checks again before tapping, so no extra 1 lands once the step is done.
			if (!_done.getAsBoolean()) {
				tap(Canvas.KEY_NUM1);
			}
			return _done.getAsBoolean();
		});
	}

	static int key(int _gameAction)
	{
		return ReaderCanvas.readerCanvas.getKeyCode(_gameAction);
	}

	static void waitFor(BooleanSupplier _condition)
	{
		// Sixty seconds a wait, polled every 50 ms; a wait that runs out fails the test.
		long end = System.currentTimeMillis() + 60000;
		while (!_condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("the reader did not get there in time");
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException ex) { }
		}
	}
}
