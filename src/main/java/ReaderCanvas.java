/*
 * Runs a full-screen book reader on its own thread: keyPressed and keyReleased only record key
 * codes, and the worker polls them every 100 ms. All drawing goes into the shared off-screen image
 * through screenGraphics, and paint copies that image to the display. Startup reads /setting.pbs
 * and a three-record RMS store, then builds the theme strips and the font glyphs. Only after that
 * can loadPage lay a page out into body strips, which drawPageView stacks between header and
 * footer at the scroll offset. On exit the theme, font and page are written back, and all state
 * lives in static fields.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class ReaderCanvas extends GameCanvas implements Runnable
{
	public ReaderCanvas()
	{
		// false leaves key events on, so keyPressed and keyReleased below are called.
		super(false);
		setFullScreenMode(true);
	}

	public final void paint(Graphics g)
	{
		g.drawImage(screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	public final void run()
	{
		try {
			// Any exception stops the reader thread silently.
			loadSettingsAndRun();
		} catch (Exception ex) { };
	}

	public final void keyPressed(int keyCode)
	{
		// lastKey is a one-shot press that each poller clears after reading; heldKey stays set
		// until release, for continuous scrolling.
		lastKey = keyCode;
		heldKey = keyCode;
	}

	public final void keyReleased(int keyCode)
	{
		heldKey = 0;
	}

	/**
	 * Clears to white and draws logoImage, which becomes the cover once that is loaded. For any
	 * val but 100 it also draws a bar val pixels wide in a 102-pixel frame at the top centre; with
	 * screenWidth 240 the frame starts at x 69 and the fill at 70.
	 */
	private static final void drawProgress(int val) throws Exception
	{
		screenGraphics.setColor(0xff, 0xff, 0xff);
		screenGraphics.fillRect(0, 0, screenWidth, screenHeight);

		screenGraphics.drawImage(logoImage, logoX, logoY, Graphics.TOP | Graphics.LEFT);

		if (val != 100) {
			screenGraphics.setColor(0x00, 0x00, 0x00);
			screenGraphics.drawRect(screenWidth / 2 - 51, 0, 102, 6);

			screenGraphics.setColor(0x46, 0x46, 0x46);
			screenGraphics.fillRect(screenWidth / 2 - 50, 1, val, 5);
		}
		System.gc();
		readerCanvas.repaint();

		return;
	}

	private static final void drawWaitDialog() throws Exception
	{
		int dWidth = 140;
		int dHeight = 40;

		screenGraphics.setColor(themeR, themeG, themeB);
		screenGraphics.fillRoundRect((screenWidth - dWidth) / 2, (screenHeight - dHeight) / 2, dWidth, dHeight, 4, 4);

		screenGraphics.drawImage(Image.createImage("/wait.png"), (screenWidth - dWidth) / 2, (screenHeight - dHeight) / 2, Graphics.TOP | Graphics.LEFT);

		screenGraphics.setColor(0x00, 0x00, 0x00);
		screenGraphics.drawRoundRect((screenWidth - dWidth) / 2, (screenHeight - dHeight) / 2, dWidth, dHeight, 4, 4);

		readerCanvas.repaint();
		// serviceRepaints blocks until the box is on screen, so it shows before the slow work that
		// follows.
		readerCanvas.serviceRepaints();

		return;
	}

	/**
	 * Themes 1 and 3 fill white, the others tan. Three strips are composed at the top of the
	 * buffer and each is snapshotted before the next overwrites it: header (pageImages[0]),
	 * full-screen background (pageBackground), footer (footerImage).
	 */
	private static final void drawThemeBackground() throws Exception
	{
		if (theme == 1 | theme == 3) {
			themeR = 0xff;
			themeG = 0xff;
			themeB = 0xff;
		} else {
			themeR = 0xd7;
			themeG = 0xa2;
			themeB = 0x5e;
		}

		sheetImage = Image.createImage("/theme" + theme + ".png");

		screenGraphics.setColor(themeR, themeG, themeB);
		screenGraphics.fillRect(0, 0, screenWidth, 54);

		//LEFT
		screenGraphics.drawImage(ResourceUtil.cropImage(sheetImage,	0, 0, 56, 54), 0, 0, Graphics.TOP | Graphics.LEFT);
		//MIDDLE
		i = 0;
		do {
			// Tiles run from x 56 in 24-pixel steps while the next start fits the width. With
			// width 240 that is i 0..7, the last tile at 224, and the right cap drawn at 184
			// covers the overrun.
			screenGraphics.drawImage(ResourceUtil.cropImage(sheetImage,	56, 0, 24, 54), 56 + i * 24, 0, Graphics.TOP | Graphics.LEFT);
			i++;
		} while ((56 + i * 24) <= screenWidth);
		//RIGHT
		screenGraphics.drawImage(ResourceUtil.cropImage(sheetImage, 80, 0,	56, 54), screenWidth - 56, 0, Graphics.TOP | Graphics.LEFT);
		pageImages[0] = ResourceUtil.cropScreen(0, 0, screenWidth, 54);

		//Scroll
		screenGraphics.setColor(themeR, themeG, themeB);
		// The scroll strip uses only 24-pixel edge pieces from sheet row 54; its middle stays the
		// plain theme fill.
		screenGraphics.fillRect(0, 0, screenWidth, 52);
		//LEFT
		screenGraphics.drawImage(ResourceUtil.cropImage(sheetImage,	0, 54, 24, 52), 0, 0, Graphics.TOP | Graphics.LEFT);
		//RIGHT
		screenGraphics.drawImage(ResourceUtil.cropImage(sheetImage, 112, 54, 24, 52), screenWidth - 24, 0, Graphics.TOP | Graphics.LEFT);
		pageBackground = ResourceUtil.cropScreen(0, 0, screenWidth, 52);
		//Tile
		for (i = 0; (screenHeight / 52) >= i; i++) {
			screenGraphics.drawImage(pageBackground, 0, i * 52, Graphics.TOP | Graphics.LEFT);
		}
		pageBackground = ResourceUtil.cropScreen(0, 0, screenWidth, screenHeight);

		//BottomBar
		screenGraphics.setColor(themeR, themeG, themeB);
		screenGraphics.fillRect(0, 0, screenWidth, 54);
		//LEFT
		screenGraphics.drawImage(ResourceUtil.cropImage(sheetImage,	0, 106, 56, 54), 0, 0, Graphics.TOP | Graphics.LEFT);
		//MIDDLE
		i = 0;
		do {
			screenGraphics.drawImage(ResourceUtil.cropImage(sheetImage,	56, 106, 24, 54), 56 + i * 24, 0, Graphics.TOP | Graphics.LEFT);
			i++;
		} while ((56 + i * 24) <= screenWidth);
		//RIGHT
		screenGraphics.drawImage(ResourceUtil.cropImage(sheetImage, 80, 106, 56, 54), screenWidth - 56, 0, Graphics.TOP | Graphics.LEFT);
		footerImage = ResourceUtil.cropScreen(0, 0, screenWidth, 54);

		return;
	}

	/**
	 * Glyph images come from the theme's sheet and positions from /fontN.bin: three header bytes
	 * (lineHeight, glyphHeight, glyphBase), then three bytes per glyph. Themes 1 and 3 share the
	 * theme1 sheets. A nonzero progress redraws the progress screen while loading.
	 */
	private static final void loadFont(int progress) throws Exception
	{
		if (theme == 1 | theme == 3) {
			sheetImage = Image.createImage("/theme1_font" + fontNumber + ".png");
		} else {
			sheetImage = Image.createImage("/theme2_font" + fontNumber + ".png");
		}
		dataStream = ResourceUtil.openResource("/font" + fontNumber + ".bin");
		lineHeight = ResourceUtil.readByte(dataStream);
		glyphHeight = ResourceUtil.readByte(dataStream);
		glyphBase = ResourceUtil.readByte(dataStream);

		// Glyphs 1..179 are always loaded, then extraGlyphs more (68 per setting unit).
		for (glyphIndex = 1; (179 + extraGlyphs) >= glyphIndex; glyphIndex++) {
			// x is stored as two bytes, the first times 100: bytes 3 and 45 give x 345.
			glyphX = 100 * ResourceUtil.readByte(dataStream) + ResourceUtil.readByte(dataStream);
			charWidths[glyphIndex] = ResourceUtil.readByte(dataStream);
			// Each sheet row holds 32 glyphs, lineHeight apart: glyph 33 starts row 1 at y =
			// lineHeight.
			pageNo = (glyphIndex - 1) / 32 * lineHeight;

			// Glyphs 0x7d..0x84 are overlay marks cut glyphHeight tall from the row top; 0x7f and
			// 0x82 instead take the bottom glyphBase pixels. All get zero advance, so they draw
			// over a neighbouring glyph.
			if (glyphIndex > 0x7c & glyphIndex < 0x85) {
				if (glyphIndex == 0x7f | glyphIndex == 0x82) {
					glyphImages[glyphIndex] = ResourceUtil.cropImage(sheetImage, glyphX, pageNo + lineHeight - glyphBase, charWidths[glyphIndex], glyphBase);
				} else {
					glyphImages[glyphIndex] = ResourceUtil.cropImage(sheetImage, glyphX, pageNo, charWidths[glyphIndex], glyphHeight);
				}
				charWidths[glyphIndex] = 0;
			} else {
				glyphImages[glyphIndex] = ResourceUtil.cropImage(sheetImage, glyphX, pageNo, charWidths[glyphIndex], lineHeight);
			}
			if (progress != 0 & glyphIndex % 30 == 0) {
				drawProgress(33 + glyphIndex / 4);
			}
		}
		ResourceUtil.closeStream(dataStream);
		charWidths[0] = 1;
		// Token 0 ends a page and 0xff breaks a line in loadPage, so these and 0xfe take a
		// one-pixel slice with advance 1.
		glyphImages[0] = ResourceUtil.cropImage(sheetImage,	0, 0, 1, lineHeight);
		charWidths[0xfe] = charWidths[0];
		glyphImages[0xfe] = glyphImages[0];
		charWidths[0xff] = charWidths[0];
		glyphImages[0xff] = glyphImages[0];

		// E.g. screenHeight 320 and lineHeight 20 give 16 lines per body strip.
		linesPerPage = screenHeight / lineHeight;
		if (progress != 0) {
			drawProgress(100);
		}

		return;
	}

	/**
	 * pageImages is a vertical stack of header at index 0, body strips, then the footer. scrollY
	 * is the document y of the screen's bottom edge, so the view covers scrollY - screenHeight to
	 * scrollY. The first loop finds the strip holding the view top, leaving pageNo at that strip's
	 * bottom; its remaining rows go at y 0 and later strips follow below.
	 */
	private static final void drawPageView() throws Exception
	{
		pageIndex = 0;
		pageNo = 0;

		do {
			pageIndex++;
			pageHeight = pageImages[pageIndex - 1].getHeight();
			pageNo = pageNo + pageHeight;
		} while (pageNo <= scrollY - screenHeight);
		// With a 54-pixel header, 320-pixel strips, screenHeight 320 and scrollY 400, the top is
		// 80 and strip 1 ends at 374, so its bottom 294 rows are drawn first and strip 2 starts at
		// y 294.
		overflowPx = pageNo - (scrollY - screenHeight);
		screenGraphics.drawImage(ResourceUtil.cropImage(pageImages[pageIndex - 1], 0, pageHeight - overflowPx, screenWidth, overflowPx), 0, 0, Graphics.TOP | Graphics.LEFT);

		while (pageNo < scrollY) {
			pageIndex++;
			screenGraphics.drawImage(pageImages[pageIndex - 1], 0, overflowPx, Graphics.TOP | Graphics.LEFT);
			pageHeight = pageImages[pageIndex - 1].getHeight();
			pageNo = pageNo + pageHeight;
			overflowPx = overflowPx + pageHeight;
		}

		readerCanvas.repaint();

		return;
	}

	/**
	 * Book files are bookPrefix + n + ".bin", pagesPerFile pages each, every page being one
	 * leading byte, tokens, then 0. The file is reopened when going back, to or from page
	 * pageTotal + 1 (currentPage still names the page shown), or into another file; otherwise
	 * reading continues past lastPage. pagesPerFile 10 and target 23 open file 3 and skip 3 pages.
	 */
	private static final void loadPage(int targetPage, int wait) throws Exception
	{
		if (lastPage + 1 > targetPage | targetPage == pageTotal + 1 | currentPage == pageTotal + 1
				| targetPage / pagesPerFile != lastPage / pagesPerFile) {
			ResourceUtil.closeStream(pageStream);
			pageStream = ResourceUtil.openResource(bookPrefix + (targetPage / pagesPerFile + 1) + ".bin");
			pageNo = targetPage % pagesPerFile + 1;
		} else {
			// The stream already sits after lastPage's end byte, so with lastPage 21 target 22
			// skips nothing and target 23 skips one page.
			pageNo = targetPage - lastPage;
		}

		if (wait != 0) {
			drawWaitDialog();
		}

		while (pageNo > 1) {
			lastToken = ResourceUtil.readByte(pageStream);
			if (lastToken == 0)
				pageNo--;
		}
		// pageNo now indexes the strip being filled, pageImages[1] first; the byte read next is
		// the page's leading byte, which is not drawn.
		pageNo = 2;
		lastToken = ResourceUtil.readByte(pageStream);

		yPos = 0;
		xPos = screenWidth - 24;
		// pageIndex is the 1-based line on the current strip; the outer loop subtracts
		// linesPerPage first, so it starts at 1.
		pageIndex = linesPerPage + 1;
		screenGraphics.drawImage(pageBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
		do {
			pageIndex = pageIndex - linesPerPage;
			do {
				tokenCount = 0;
				lineWidth = 0;

				// Reads one chunk of at most 20 tokens, the size of lineChars, ending in 0xff,
				// 0x97 or 0. Negative signed bytes are shifted to 128..255 to index the width
				// table.
				do {
					tokenCount++;
					lastToken = ResourceUtil.readByte(pageStream);
					if (lastToken < 0)
						lastToken = lastToken + 256;

					lineChars[tokenCount - 1] = lastToken;
					lineWidth = lineWidth + charWidths[lastToken];
				} while (!(lastToken == 0xff | lastToken == 0x97 | lastToken == 0x00));

				// Text runs right to left between 24-pixel margins; a chunk that does not fit
				// before the left margin starts a new line.
				if (xPos - 24 < lineWidth) {
					xPos = screenWidth - 24;
					yPos = yPos + lineHeight;
					pageIndex++;
				}

				wrapFlag = 0;

				// Overflow mid-page saves the full strip and clears the buffer; wrapFlag tells the
				// outer loop this strip is already saved.
				if (pageIndex > linesPerPage) {
					pageImages[pageNo - 1] = ResourceUtil.cropScreen(0, 0, screenWidth, linesPerPage * lineHeight);

					pageNo++;
					screenGraphics.drawImage(pageBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
					yPos = 0;
					wrapFlag = -1;
				}

				if (lastToken == 0) {
					// The page's last chunk is centred: with width 240 and a 40-pixel chunk,
					// drawing starts at 140 and ends at 100.
					xPos = screenWidth / 2 + lineWidth / 2;
				}

				for (i = 1; tokenCount >= i; i++) {
					xPos -= charWidths[lineChars[i - 1]];

					// Marks 0x7d..0x84 have zero advance, so they land at the x of the glyph just
					// drawn; 0x7f and 0x82 drop to the line bottom as cut in loadFont. 0x97 takes
					// space but is not drawn.
					if (lineChars[i - 1] < 0x7d | lineChars[i - 1] > 0x84) {
						if (lineChars[i - 1] != 0x97) {
							screenGraphics.drawImage(glyphImages[lineChars[i - 1]], xPos, yPos, Graphics.TOP | Graphics.LEFT);
						}
					} else {
						if (lineChars[i - 1] == 0x7f | lineChars[i - 1] == 0x82) {
							screenGraphics.drawImage(glyphImages[lineChars[i - 1]], xPos, yPos + lineHeight - glyphBase, Graphics.TOP | Graphics.LEFT);
						} else {
							screenGraphics.drawImage(glyphImages[lineChars[i - 1]], xPos, yPos, Graphics.TOP | Graphics.LEFT);
						}
					}

				}

				if (lineChars[tokenCount - 1] == 0xff) {
					xPos = screenWidth - 24;
					yPos = yPos + lineHeight;
					pageIndex++;
				}

			} while (!(lastToken == 0 | pageIndex > linesPerPage));

			// & binds tighter than |, so this runs at page end, or when the strip filled without
			// the inner save above.
			if (lastToken == 0 | pageIndex > linesPerPage & wrapFlag == 0) {
				if (lastToken != 0) {
					pageImages[pageNo - 1] = ResourceUtil.cropScreen(0, 0, screenWidth, linesPerPage * lineHeight);

					pageNo++;
					screenGraphics.drawImage(pageBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
				} else if (pageIndex > linesPerPage) {
					// The page ended just after an overflow, so the new strip keeps only the lines
					// drawn on it.
					pageImages[pageNo - 1] = ResourceUtil.cropScreen(0, 0, screenWidth, (pageIndex - linesPerPage) * lineHeight);
				} else {
					i = pageIndex;

					// A single-strip page is padded to at least screenHeight - 108, so with the
					// 54-pixel header and footer it fills the screen: at 320 and lineHeight 20, 5
					// lines pad to 11.
					if (pageNo == 2) {
						while (i * lineHeight < screenHeight - 108) {
							i++;
						}
					}

					pageImages[pageNo - 1] = ResourceUtil.cropScreen(0, 0, screenWidth, i * lineHeight);
				}
				yPos = 0;
			}
		} while (lastToken != 0);

		// Document height is header 54 + full strips + last strip + footer 54. Two full 320-pixel
		// strips and a 100-pixel last one give 848, the largest scrollY.
		maxScroll = (pageNo - 2) * linesPerPage * lineHeight + pageImages[pageNo - 1].getHeight() + 108;
		pageImages[pageNo] = footerImage;
		scrollY = screenHeight;

		// Page pageTotal + 1, reached with key 0, is never recorded, so key 0 can return to
		// lastPage.
		if (targetPage < pageTotal + 1)
			lastPage = targetPage;

		System.gc();

		return;
	}

	/**
	 * Modal dialog polling lastKey every 100 ms: digits build typedPage, # loads it with the wait
	 * box, and * restores the saved screen.
	 */
	private static final void gotoPageDialog() throws Exception
	{
		int typedPage, clamped, key;
		int dWidth = 160;
		int dHeight = 100;
		Image backView = ResourceUtil.cropScreen(0, 0, screenWidth, screenHeight);

		screenGraphics.setColor(themeR, themeG, themeB);
		screenGraphics.fillRoundRect((screenWidth - dWidth) / 2, (screenHeight - dHeight) / 2,
				dWidth, dHeight, 4, 4);

		screenGraphics.drawImage(Image.createImage("/goto_page.png"), (screenWidth - dWidth) / 2,
				(screenHeight - dHeight) / 2, Graphics.TOP | Graphics.LEFT);

		screenGraphics.setColor(0x00, 0x00, 0x00);
		screenGraphics.drawRoundRect((screenWidth - dWidth) / 2, (screenHeight - dHeight) / 2,
				dWidth, dHeight, 4, 4);

		readerCanvas.repaint();
		typedPage = 0;
		clamped = 0;

		do {
			// Get key
			key = lastKey;
			lastKey = 0;
			// After a clamp, the next key other than # starts a new number: with pageTotal 50,
			// typing 7 then 3 shows 50, then 4 shows 4.
			if (key != 0 & key != KEY_POUND & clamped != 0) {
				typedPage = 0;
				clamped = 0;
			}

			// 0x30..0x39 are the codes of keys 0-9, equal to KEY_NUM0..KEY_NUM9.
			if (key > 0x2f & key < 0x3a) {
				typedPage = 10 * typedPage + key - KEY_NUM0;
			}

			if (typedPage > pageTotal) {
				typedPage = pageTotal;
				clamped = -1;
			}

			// Draw
			int w, h;
			w = screenGraphics.getFont().stringWidth(" " + typedPage);
			h = screenGraphics.getFont().getHeight();

			screenGraphics.setColor(themeR, themeG, themeB);
			screenGraphics.fillRect((screenWidth - 100) / 2, (screenHeight - 24) / 2 + 5, 100, 24);

			screenGraphics.setColor(0x00, 0x00, 0x00);
			screenGraphics.drawString(" " + typedPage, (screenWidth - w) / 2, (screenHeight - h) / 2 + 5,
			Graphics.TOP | Graphics.LEFT);

			readerCanvas.repaint();
			Thread.sleep(100);
		} while (!(key == KEY_POUND | key == KEY_STAR));

		if (key == KEY_POUND) {
			loadPage(typedPage, -1);
			currentPage = typedPage;
		} else {
			screenGraphics.drawImage(backView, 0, 0, Graphics.TOP | Graphics.LEFT);
			readerCanvas.repaint();
		}

		return;
	}

	/**
	 * Same modal pattern as gotoPageDialog: # sets exitFlag so mainLoop ends, and * restores the
	 * saved screen.
	 */
	private static final void exitDialog() throws Exception
	{
		int key, dWidth, dHeight;
		Image backView = ResourceUtil.cropScreen(0, 0, screenWidth, screenHeight);

		dWidth = 160;
		dHeight = 75;
		screenGraphics.setColor(themeR, themeG, themeB);
		screenGraphics.fillRoundRect((screenWidth - dWidth) / 2, (screenHeight - dHeight) / 2,
				dWidth, dHeight, 4, 4);

		screenGraphics.drawImage(Image.createImage("/exit_query.png"), (screenWidth - dWidth) / 2,
				(screenHeight - dHeight) / 2, Graphics.TOP | Graphics.LEFT);

		screenGraphics.setColor(0x00, 0x00, 0x00);
		screenGraphics.drawRoundRect((screenWidth - dWidth) / 2, (screenHeight - dHeight) / 2,
				dWidth, dHeight, 4, 4);
		readerCanvas.repaint();

		do {
			key = lastKey;
			lastKey = 0;
			Thread.sleep(100);
		} while (!(key == KEY_POUND | key == KEY_STAR));

		if (key == KEY_POUND) {
			exitFlag = -1;
		} else {
			screenGraphics.drawImage(backView, 0, 0, Graphics.TOP | Graphics.LEFT);
			readerCanvas.repaint();
		}

		return;
	}

	/**
	 * Polls every 100 ms until exitFlag is set. Held up/down keys scroll one line per tick.
	 * One-shot keys turn pages, jump (1 top, 7 end, 3 and 9 one screen less a line), cycle the
	 * look (*), toggle page pageTotal + 1 (0), open goto (#) or exit (fire).
	 */
	private static final void mainLoop() throws Exception
	{
		loadPage(currentPage, 0);
		drawPageView();

		while (true) {
			// While paused, keys are neither read nor cleared.
			if (PMM.paused != 0) {
				Thread.sleep(1000);
				continue;
			}

			keyCode = heldKey;
			lastKeyCode = lastKey;
			lastKey = 0;


			// getGameAction is called only for nonzero codes, since it throws on an invalid key
			// code.
			if (((keyCode == 0) ? 0 : readerCanvas.getGameAction(keyCode)) == UP) {
				scrollY = scrollY - lineHeight;
			}
			if (((keyCode == 0) ? 0 : readerCanvas.getGameAction(keyCode)) == DOWN) {
				scrollY = scrollY + lineHeight;
			}
			if (((lastKeyCode == 0) ? 0 : readerCanvas.getGameAction(lastKeyCode)) == RIGHT) {
				// From page pageTotal + 1, both directions return to lastPage.
				if (currentPage == pageTotal + 1) {
					currentPage = lastPage;
				} else if (currentPage < pageTotal) {
					currentPage++;
				}

				loadPage(currentPage, 0);
				drawPageView();
			}

			if (((lastKeyCode == 0) ? 0 : readerCanvas.getGameAction(lastKeyCode)) == LEFT) {
				if (currentPage == pageTotal + 1) {
					currentPage = lastPage;
				} else if (currentPage > 0) {
					currentPage--;
				}

				loadPage(currentPage, 0);
				drawPageView();
			}

			if (lastKeyCode == KEY_NUM7) {
				scrollY = maxScroll;
			}
			if (lastKeyCode == KEY_NUM1) {
				scrollY = screenHeight;
			}
			if (lastKeyCode == KEY_NUM3) {
				// E.g. screenHeight 320 and lineHeight 20: key 9 from 320 goes to 620, keeping one
				// line of overlap, before the clamp below.
				scrollY = scrollY - screenHeight + lineHeight;
			}
			if (lastKeyCode == KEY_NUM9) {
				scrollY = scrollY + screenHeight - lineHeight;
			}

			// scrollY at screenHeight shows the header, and at maxScroll the footer.
			if (scrollY < screenHeight)
				scrollY = screenHeight;
			if (scrollY > maxScroll)
				scrollY = maxScroll;

			if (lastKeyCode == KEY_STAR) {
				// Cycles font 1..4, then the theme 1..3 with font 1: theme 3 font 4 becomes theme
				// 1 font 1.
				if (fontNumber == 4) {
					theme++;
					fontNumber = 1;
				} else {
					fontNumber++;
				}

				if (theme > 3)
					theme = 1;

				drawWaitDialog();
				// Theme, then font, then page: loadPage needs pageBackground, footerImage, the
				// glyphs and linesPerPage.
				drawThemeBackground();
				loadFont(0);
				loadPage(currentPage, 0);
			}

			if (lastKeyCode == KEY_NUM0) {
				if (currentPage == pageTotal + 1) {
					currentPage = lastPage;
				} else {
					currentPage = pageTotal + 1;
				}
				loadPage(currentPage, -1);
			}

			if (lastKeyCode == KEY_POUND) {
				gotoPageDialog();
			}

			if (keyCode != 0 | lastKeyCode != 0) {
				drawPageView();
			}
			Thread.sleep(100);
			if (((lastKeyCode == 0) ? 0 : readerCanvas.getGameAction(lastKeyCode)) == FIRE) {
				exitDialog();
			}

			if (exitFlag != 0) {
				break;
			}
		}
	}

	/**
	 * Resets all statics, reads settings, shows logo or cover, restores saved state, builds theme
	 * and font, then waits for a key and runs mainLoop. After the loop it shows the end logo,
	 * saves state and destroys the MIDlet.
	 */
	private void loadSettingsAndRun() throws Exception
	{
		// init start
		lastKey = 0;
		heldKey = 0;
		charWidths = new int[256];
		dataStream = null;
		pageStream = null;
		lineChars = new int[20];
		glyphImages = new Image[256];
		// Index 0 is the header and the footer goes after the last strip, so a page can use at
		// most 13 body strips.
		pageImages = new Image[15];
		sheetImage = Image.createImage(1, 1);
		logoImage = Image.createImage(1, 1);
		footerImage = Image.createImage(1, 1);
		pageBackground = Image.createImage(1, 1);
		glyphIndex = 0;
		pageIndex = 0;
		pageNo = 0;
		i = 0;
		scrollY = 0;
		maxScroll = 0;
		tokenCount = 0;
		lineWidth = 0;
		linesPerPage = 0;
		screenWidth = 0;
		screenHeight = 0;
		lineHeight = 0;
		glyphHeight = 0;
		glyphBase = 0;
		xPos = 0;
		yPos = 0;
		lastToken = 0;
		keyCode = 0;
		lastKeyCode = 0;
		lastPage = 0;
		currentPage = 0;
		theme = 0;
		fontNumber = 0;
		glyphX = 0;
		themeR = 0;
		themeG = 0;
		themeB = 0;
		pageHeight = 0;
		overflowPx = 0;
		pageTotal = 0;
		pagesPerFile = 0;
		extraGlyphs = 0;
		logoX = 0;
		logoY = 0;
		wrapFlag = 0;
		exitFlag = 0;
		showCover = 0;
		bookPrefix = "";
		// init end

		exitFlag = 0;
		screenWidth = screenImage.getWidth();
		screenHeight = screenImage.getHeight();

		logoX = (screenWidth - 140) / 2;
		logoY = (screenHeight - 196) / 2;

		// read setting.pbs
		dataStream = ResourceUtil.openResource("/setting.pbs");
		// /setting.pbs lines in order: book file prefix, page total, pages per file, cover flag (1
		// shows it), theme, font and extra glyph units; unparsable numbers read as 0.
		bookPrefix = ResourceUtil.readLine(dataStream);
		pageTotal = ResourceUtil.parseIntOrZero(ResourceUtil.readLine(dataStream));
		pagesPerFile = ResourceUtil.parseIntOrZero(ResourceUtil.readLine(dataStream));
		showCover = ((ResourceUtil.parseIntOrZero(ResourceUtil.readLine(dataStream))) == 1) ? -1 : 0;
		theme = ResourceUtil.parseIntOrZero(ResourceUtil.readLine(dataStream));
		fontNumber = ResourceUtil.parseIntOrZero(ResourceUtil.readLine(dataStream));

		// Font 5 picks by width: over 200 pixels gives font 3, otherwise 1.
		if (fontNumber == 5) {
			if (screenWidth > 200) {
				fontNumber = 3;
			} else {
				fontNumber = 1;
			}
		}
		extraGlyphs = ResourceUtil.parseIntOrZero(ResourceUtil.readLine(dataStream)) * 68;
		ResourceUtil.closeStream(dataStream);
		logoImage = Image.createImage("/logo.png");

		// show logo or cover
		if (showCover != 0) {
			screenGraphics.drawImage(logoImage, logoX, logoY, Graphics.TOP | Graphics.LEFT);
			readerCanvas.repaint();

			// The cover replaces logoImage, so drawProgress shows it centred for the rest of
			// loading.
			logoImage = Image.createImage("/cover.png");
			logoX = (screenWidth - logoImage.getWidth()) / 2;
			logoY = (screenHeight - logoImage.getHeight()) / 2;

			lastKey = 0;
			do {
				Thread.sleep(100);
			}
			while (lastKey == 0);
		}

		// show progress
		drawProgress(0);

		// record store
		currentPage = 0;
		recordStore = RecordStoreUtil.openStore("Settings");

		// Exactly three records override theme, font and page, as record IDs 1..3.
		if (RecordStoreUtil.getRecordCount(recordStore) == 3) {
			theme = ResourceUtil.parseIntOrZero(RecordStoreUtil.getRecord(recordStore, 1));
			fontNumber = ResourceUtil.parseIntOrZero(RecordStoreUtil.getRecord(recordStore, 2));
			currentPage = ResourceUtil.parseIntOrZero(RecordStoreUtil.getRecord(recordStore, 3));
		}
		RecordStoreUtil.closeStore(recordStore);
		// Equal values make the first loadPage open the book file, since lastPage + 1 >
		// targetPage.
		lastPage = currentPage;

		// theme
		drawProgress(10);
		drawThemeBackground();

		// font
		drawProgress(30);
		loadFont(-1);

		// wait key
		lastKey = 0;
		do {
			Thread.sleep(100);
		}
		while (lastKey == 0);

		// main loop
		mainLoop();

		// show logo and save record
		ResourceUtil.closeStream(pageStream);
		screenGraphics.setColor(0xff, 0xff, 0xff);
		screenGraphics.fillRect(0, 0, screenWidth, screenHeight);

		screenGraphics.drawImage(Image.createImage("/end_logo.png"), (screenWidth - 146) / 2,
				(screenHeight - 146) / 2, Graphics.TOP | Graphics.LEFT);

		readerCanvas.repaint();
		lastKey = 0;
		do {
			Thread.sleep(100);
		}
		while (lastKey == 0);

		// Page pageTotal + 1 is never saved; lastPage is stored in its place.
		if (currentPage > pageTotal) {
			currentPage = lastPage;
		}

		recordStore = RecordStoreUtil.openStore("Settings");
		if (RecordStoreUtil.getRecordCount(recordStore) == 3) {
			RecordStoreUtil.setRecord(recordStore, Integer.toString(theme), 1);
			RecordStoreUtil.setRecord(recordStore, Integer.toString(fontNumber), 2);
			RecordStoreUtil.setRecord(recordStore, Integer.toString(currentPage), 3);
		} else {
			RecordStoreUtil.addRecord(recordStore, Integer.toString(theme));
			RecordStoreUtil.addRecord(recordStore, Integer.toString(fontNumber));
			RecordStoreUtil.addRecord(recordStore, Integer.toString(currentPage));
		}
		RecordStoreUtil.closeStore(recordStore);

		PMM.pmm.destroyApp(true);

		return;
	}

	public static Graphics							screenGraphics;
	public static Image							screenImage;
	public static ReaderCanvas						readerCanvas;
	public static InputStream						dataStream, pageStream;
	public static RecordStore						recordStore;
	public static String							bookPrefix;
	public static int								lastKey, heldKey, keyCode, lastKeyCode;
	public static int[]							charWidths;
	public static int[]							lineChars;
	public static Image[]							glyphImages;
	public static Image[]							pageImages;
	public static Image							sheetImage, logoImage, footerImage, pageBackground;
	public static int								lastPage, currentPage, pageTotal, pagesPerFile;
	public static int								lineWidth, linesPerPage, tokenCount;
	public static int								screenWidth, screenHeight, lineHeight;
	public static int								glyphIndex, glyphHeight, glyphBase, glyphX;
	public static int								pageIndex, pageNo, pageHeight;
	public static int								scrollY, maxScroll, i;
	public static int								theme, fontNumber, extraGlyphs;
	public static int								logoX, logoY, xPos, yPos, lastToken;
	public static int								themeR, themeG, themeB;
	public static int								overflowPx, wrapFlag;
	public static int								exitFlag, showCover;
}
