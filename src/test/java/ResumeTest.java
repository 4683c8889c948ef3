import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ResumeTest
{
	@Test
	public void startOpensWithTheSavedThemeFontAndPage()
	{
		// The cover waits for a key before the store is read.
		Phone.start();
		// Written after start but before the first key, so the reader reads theme 2, font 3, page
		// 3.
		RecordStore store = RecordStoreUtil.openStore("Settings");
		RecordStoreUtil.addRecord(store, "2");
		RecordStoreUtil.addRecord(store, "3");
		RecordStoreUtil.addRecord(store, "3");
		RecordStoreUtil.closeStore(store);

		Phone.pressOneUntil(() -> ReaderCanvas.maxScroll != 0);
		assertEquals(2, ReaderCanvas.theme);
		assertEquals(3, ReaderCanvas.fontNumber);
		assertEquals(3, ReaderCanvas.currentPage);
		// Page 3 in font 3 (24-px lines, 9 a screen): three full screens and four lines.
		assertEquals(54 + 3 * 216 + 96 + 54, ReaderCanvas.maxScroll);
	}
}
