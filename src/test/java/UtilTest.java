/*
 * Starts the headless phone once, then gives each helper a byte stream, a blank image or a record
 * store and checks what it returns at the edges: an empty or null stream, blank or non-numeric
 * lines, a zero-width cut, a null store and a missing record.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of ResourceUtil and RecordStoreUtil that the reader's jobs rest on. */
public class UtilTest
{
	@BeforeClass
	public static void start()
	{
		// Images and record stores need the emulator's device.
		Phone.start();
	}

	@Test
	public void bytesAreSignedAndEndOfStreamEndsAPage()
	{
		InputStream stream = new ByteArrayInputStream(new byte[] { (byte) 0x97 });
		// 0x97 as a signed byte is 151 - 256 = -105.
		assertEquals(0x97 - 256, ResourceUtil.readByte(stream));
		// Once the stream is used up, readByte gives 0, not -1.
		assertEquals(0, ResourceUtil.readByte(stream));
		assertEquals(1000, ResourceUtil.readByte(null));
	}

	@Test
	public void settingLinesSkipBlankLinesAndMissingOnesReadZero()
	{
		InputStream stream = new ByteArrayInputStream("\r\n/book\r\n4\r\n\r\nx\n".getBytes());
		// The leading blank line is skipped, and "\r\n" ends a line.
		assertEquals("/book", ResourceUtil.readLine(stream));
		assertEquals(4, ResourceUtil.parseIntOrZero(ResourceUtil.readLine(stream)));
		// The blank line after "4" is skipped, so this reads "x", which is not a number; the next
		// read finds nothing and also parses as 0.
		assertEquals(0, ResourceUtil.parseIntOrZero(ResourceUtil.readLine(stream)));
		assertEquals(0, ResourceUtil.parseIntOrZero(ResourceUtil.readLine(stream)));
	}

	@Test
	public void aGlyphOfNoWidthIsCutAsOnePixel()
	{
		// A cut of zero width comes back 1 by 1.
		Image image = ResourceUtil.cropImage(Image.createImage(8, 8), 2, 0, 0, 8);
		assertEquals(1, image.getWidth());
		assertEquals(1, image.getHeight());
	}

	@Test
	public void storeFailuresReadAsAnEmptyStore()
	{
		// A null store reads as empty, and closing it does nothing.
		assertEquals(0, RecordStoreUtil.getRecordCount(null));
		assertEquals("", RecordStoreUtil.getRecord(null, 1));
		RecordStoreUtil.closeStore(null);

		RecordStore store = RecordStoreUtil.openStore("Test");
		assertEquals(1, RecordStoreUtil.addRecord(store, "1"));
		RecordStoreUtil.setRecord(store, "12", 1);
		assertEquals("12", RecordStoreUtil.getRecord(store, 1));
		// A record that was never added reads as "".
		assertEquals("", RecordStoreUtil.getRecord(store, 2));
		// The second record gets ID 2, and text outside ASCII reads back unchanged.
		assertEquals(2, RecordStoreUtil.addRecord(store, "\u00e9t\u00e9"));
		assertEquals("\u00e9t\u00e9", RecordStoreUtil.getRecord(store, 2));
	}
}
