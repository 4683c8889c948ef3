import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Walks the jobs in the order a reader meets them, on the shipped book: page total 4, two pages a
 * file. In font 1 (20-px lines, 11 a screen) page 0 takes 56 lines, page 1 8, page 2 10, page 3
 * 22, and page 4 ten broken lines, a full eleventh and a last run that wraps onto a new screen.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReaderTest
{
	/**
	 * Theme 1 text colour, compared without alpha as pixel() returns it.
	 */
	static final int INK = 0x202020;

	@BeforeClass
	public static void start()
	{
		Phone.start();
	}

	@Test
	public void a_startReadsSettingsShowsCoverThenWaitsForKeys()
	{
		assertEquals("/book", ReaderCanvas.bookPrefix);
		assertEquals(4, ReaderCanvas.pageTotal);
		assertEquals(2, ReaderCanvas.pagesPerFile);
		// The cover is still up, so nothing is laid out yet.
		assertEquals(0, ReaderCanvas.linesPerPage);

		// The first 1 leaves the cover: 11 lines of 20 px fill a 220-px screen.
		Phone.pressOneUntil(() -> ReaderCanvas.linesPerPage != 0);
		assertEquals(1, ReaderCanvas.theme);
		assertEquals(1, ReaderCanvas.fontNumber);
		assertEquals(11, ReaderCanvas.linesPerPage);
		assertEquals(0, ReaderCanvas.maxScroll);

		// scrollY is the bottom of the view, so the top of a page is 220, one screen.
		Phone.pressOneUntil(() -> ReaderCanvas.maxScroll != 0);
		assertEquals(0, ReaderCanvas.currentPage);
		assertEquals(220, ReaderCanvas.scrollY);
	}

	@Test
	public void b_pageIsLaidOutRightToLeftInScreensBetweenHeaderAndFooter()
	{
		// Header, five full screens, the 56th line, footer.
		assertEquals(54 + 5 * 220 + 20 + 54, ReaderCanvas.maxScroll);
		// Images 1 to 5 are full screens, 6 the leftover line and 7 the shared footer.
		assertEquals(220, ReaderCanvas.pageImages[5].getHeight());
		assertEquals(20, ReaderCanvas.pageImages[6].getHeight());
		assertSame(ReaderCanvas.footerImage, ReaderCanvas.pageImages[7]);
		// The first glyph ends at the right border, 152.
		assertEquals(INK, pixel(ReaderCanvas.pageImages[1], 150, 10));

		// Page 1 opens with glyph 1 (6 px), mark 0x7f, glyph 2 (7 px), mark 0x7d: the marks take
		// no width and lie over the glyph before them, 0x7f under its base, 0x7d above.
		Phone.press(Phone.key(Canvas.RIGHT));
		// press waits only until the key is taken; lastPage shows the new page is laid out.
		Phone.waitFor(() -> ReaderCanvas.lastPage == 1);
		assertEquals(INK, pixel(ReaderCanvas.pageImages[1], 148, 10));
		assertEquals(INK, pixel(ReaderCanvas.pageImages[1], 148, 17));
		assertEquals(INK, pixel(ReaderCanvas.pageImages[1], 141, 10));
		assertEquals(INK, pixel(ReaderCanvas.pageImages[1], 141, 2));
		// One screen, padded to six lines.
		assertEquals(54 + 160 + 54, ReaderCanvas.maxScroll);
	}

	@Test
	public void c_keysScrollWithinThePage()
	{
		Phone.press(Phone.key(Canvas.LEFT));
		Phone.waitFor(() -> ReaderCanvas.lastPage == 0);

		// Held, not tapped: the key repeats one 20-px line at a time.
		ReaderCanvas.readerCanvas.keyPressed(Phone.key(Canvas.DOWN));
		Phone.waitFor(() -> ReaderCanvas.scrollY >= 220 + 3 * 20);
		ReaderCanvas.readerCanvas.keyReleased(Phone.key(Canvas.DOWN));
		// However many repeats ran, the view stays on whole lines.
		assertEquals(0, (ReaderCanvas.scrollY - 220) % 20);
		ReaderCanvas.readerCanvas.keyPressed(Phone.key(Canvas.UP));
		Phone.waitFor(() -> ReaderCanvas.scrollY == 220);
		ReaderCanvas.readerCanvas.keyReleased(Phone.key(Canvas.UP));

		// 9 is a screen down, 7 the end (maxScroll 1228), 3 a screen up, 1 the top; each stops at
		// its bound.
		scrollsTo(Canvas.KEY_NUM9, 420);
		scrollsTo(Canvas.KEY_NUM7, 1228);
		scrollsTo(Canvas.KEY_NUM9, 1228);
		scrollsTo(Canvas.KEY_NUM3, 1028);
		scrollsTo(Canvas.KEY_NUM1, 220);
		scrollsTo(Canvas.KEY_NUM3, 220);
		scrollsTo(Canvas.KEY_NUM9, 420);
	}

	@Test
	public void d_arrowsTurnPagesAcrossBookFiles()
	{
		turnsTo(Canvas.LEFT, 0, 1228);
		// Each maximum is the 54-px header and footer around the lines: 268 = 54 + 8 × 20 + 54.
		turnsTo(Canvas.RIGHT, 1, 268);
		// Page 2 opens the second book file: 308 = 54 + 10 × 20 + 54.
		turnsTo(Canvas.RIGHT, 2, 308);
		turnsTo(Canvas.RIGHT, 3, 548);
		// The last run alone on the second screen: one line, not a whole screen.
		turnsTo(Canvas.RIGHT, 4, 54 + 220 + 20 + 54);
		// Right on the last page stays there.
		turnsTo(Canvas.RIGHT, 4, 348);
		turnsTo(Canvas.LEFT, 3, 548);
	}

	@Test
	public void e_gotoLoadsTheTypedPageClampedAndStarCloses()
	{
		// 9 is past the total of 4, so the jump clamps to 4.
		goTo("9", 4);
		assertEquals(348, ReaderCanvas.maxScroll);

		Phone.press(Canvas.KEY_POUND);
		Phone.press(Canvas.KEY_NUM1);
		// Star closes the goto and drops the typed 1, so page 4 stays.
		Phone.press(Canvas.KEY_STAR);
		turnsTo(Canvas.LEFT, 3, 548);

		// From the extra page, page 3 of the open file is read from its start.
		goTo("2", 2);
		Phone.press(Canvas.KEY_NUM0);
		Phone.waitFor(() -> ReaderCanvas.currentPage == 5);
		goTo("3", 3);
		assertEquals(548, ReaderCanvas.maxScroll);
	}

	@Test
	public void f_zeroTogglesTheExtraPage()
	{
		Phone.press(Canvas.KEY_NUM0);
		// The extra page is numbered 5, one past pageTotal.
		Phone.waitFor(() -> ReaderCanvas.currentPage == 5 & ReaderCanvas.maxScroll == 228);
		Phone.press(Canvas.KEY_NUM0);
		Phone.waitFor(() -> ReaderCanvas.currentPage == 3 & ReaderCanvas.maxScroll == 548);
	}

	@Test
	public void g_starCyclesFontsThenThemes()
	{
		Phone.press(Canvas.KEY_STAR);
		// Font 2 is narrower: page 3 takes 19 lines.
		Phone.waitFor(() -> ReaderCanvas.fontNumber == 2 & ReaderCanvas.maxScroll == 54 + 220 + 160 + 54);

		// Star steps fonts 1 to 4, then the next theme at font 1; after theme 3 font 4 it wraps to
		// theme 1 font 1.
		int[] themes = { 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 1 };
		int[] fonts = { 3, 4, 1, 2, 3, 4, 1, 2, 3, 4, 1 };
		for (int i = 0; i < themes.length; i++) {
			Phone.press(Canvas.KEY_STAR);
			final int theme = themes[i], font = fonts[i];
			Phone.waitFor(() -> ReaderCanvas.theme == theme & ReaderCanvas.fontNumber == font);
			if (i == 2) {
				// At i 2 theme 2 first shows; this waits for the drawn page, not only the setting.
				Phone.waitFor(() -> pixel(ReaderCanvas.pageImages[1], 30, 19) == 0xd7a25e);
			}
		}
		Phone.waitFor(() -> ReaderCanvas.maxScroll == 548);
	}

	@Test
	public void h_pausedReaderLeavesKeysUntilResumed() throws Exception
	{
		Image frame = ReaderCanvas.screenImage;
		PMM.pmm.pauseApp();
		// A pass under way ends first; then two passes of the paused loop. A reader that works
		// passes however slow the machine.
		Thread.sleep(300);
		Phone.tap(Phone.key(Canvas.LEFT));
		Thread.sleep(2500);
		// While paused the key stays untaken and the page does not turn.
		assertEquals(Phone.key(Canvas.LEFT), ReaderCanvas.lastKey);
		assertEquals(3, ReaderCanvas.currentPage);

		PMM.pmm.startApp();
		Phone.waitFor(() -> ReaderCanvas.lastPage == 2);
		// Resuming takes the held key and keeps drawing into the same screen image.
		assertSame(frame, ReaderCanvas.screenImage);
	}

	@Test
	public void i_exitSavesThePlaceAndEnds()
	{
		Phone.press(Phone.key(Canvas.FIRE));
		Phone.press(Canvas.KEY_STAR);
		turnsTo(Canvas.RIGHT, 3, 548);
		Phone.press(Canvas.KEY_NUM0);
		Phone.waitFor(() -> ReaderCanvas.currentPage == 5);

		Phone.press(Phone.key(Canvas.FIRE));
		Phone.press(Canvas.KEY_POUND);
		Phone.pressOneUntil(() -> PMM.pmm == null);
		// The extra page is never saved: the last text page is.
		RecordStore store = RecordStoreUtil.openStore("Settings");
		// Records 1 to 3 hold theme, font and page as text.
		assertEquals(3, RecordStoreUtil.getRecordCount(store));
		assertEquals("1", RecordStoreUtil.getRecord(store, 1));
		assertEquals("1", RecordStoreUtil.getRecord(store, 2));
		assertEquals("3", RecordStoreUtil.getRecord(store, 3));
	}

	static int pixel(Image _image, int x, int y)
	{
		int[] rgb = new int[1];
		_image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Drops the alpha byte so colours compare as 0xRRGGBB.
		return rgb[0] & 0xffffff;
	}

	static void scrollsTo(int _keyCode, int _scrollY)
	{
		Phone.press(_keyCode);
		Phone.waitFor(() -> ReaderCanvas.scrollY == _scrollY);
	}

	static void turnsTo(int _gameAction, int _page, int _maxScroll)
	{
		Phone.press(Phone.key(_gameAction));
		// currentPage and lastPage must both match before maxScroll is read.
		Phone.waitFor(() -> ReaderCanvas.currentPage == _page & ReaderCanvas.lastPage == _page);
		assertEquals(_maxScroll, ReaderCanvas.maxScroll);
	}

	static void goTo(String _digits, int _page)
	{
		Phone.press(Canvas.KEY_POUND);
		for (int i = 0; i < _digits.length(); i++) {
			// A char widens to its code, which is the key code of that digit key: '0' is 48,
			// KEY_NUM0.
			Phone.press(_digits.charAt(i));
		}
		Phone.press(Canvas.KEY_POUND);
		Phone.waitFor(() -> ReaderCanvas.currentPage == _page & ReaderCanvas.lastPage == _page);
	}
}
