/*
 * Static helpers for reading packaged resources and cropping images. Failures are caught and
 * turned into fallback values (0, null, 1000, an empty string or a 1×1 image) instead of
 * exceptions.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ResourceUtil
{
	public static int parseIntOrZero(String str)
	{
		try {
			return Integer.parseInt(str);
		} catch (Exception ex) {
			return 0;
		}
	}

	public static InputStream openResource(String str)
	{
		try {
			// Paths start with / and resolve from the JAR root; an absent resource gives null.
			return PMM.pmm.getClass().getResourceAsStream(str);
		} catch (Exception ex) {
			return null;
		}
	}

	public static void closeStream(InputStream stream)
	{
		try {
			stream.close();
		} catch (Exception ex) { }
	}

	public static int readByte(InputStream stream)
	{
		try {
			byte[] bt = new byte[1];
			stream.read(bt, 0, 1);

			// Returns the signed byte, -128..127. At the end of the stream read stores nothing and
			// 0 is returned; a null stream gives 1000.
			return bt[0];
		} catch (Exception ex) {
			return 1000;
		}
	}

	public static String readLine(InputStream stream)
	{
		StringBuffer sb = new StringBuffer();
		try {
			boolean textFound = false;
			byte[] bt = new byte[2];
			
			while (true) {
				// stop at end of stream
				if (stream.read(bt, 0, 1) < 1)
					break;

				// skip leading line breaks, stop at the first one after text
				if ((bt[0] == '\n') || (bt[0] == '\r')) {
					if (textFound)
						break;
				} else {
					textFound = true;
					sb.append((char)bt[0]);
				}
			}
		} catch (Exception ex) { }

		return sb.toString();
	}

	public static Image cropImage(Image image, int x, int y, int w, int h)
	{
		Image cropped;

		try {
			cropped = Image.createImage(w, h);
			// Drawing at -x, -y puts source point (x, y) at the origin; a w or h of 0 or less
			// throws and yields a 1×1 image.
			cropped.getGraphics().drawImage(image, -x, -y, Graphics.TOP | Graphics.LEFT);
		} catch (Exception ex) {
			cropped = Image.createImage(1, 1);
		}

		return cropped;
	}

	public static Image cropScreen(int x, int y, int w, int h)
	{
		return cropImage(ReaderCanvas.screenImage, x, y, w, h);
	}
}
