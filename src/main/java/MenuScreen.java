/*
 * Runs the menu and front-end screens: enter() prepares state for the current screen value, tick()
 * turns key input into nextScreen changes, and render() draws from the same static fields (items,
 * selectedItem, scrollOffset/scrollTarget, title, textLines). Screens set up through showScreen
 * raise drawPending, so tick and render first run handleSoftKey and drawTextScreen before their
 * per-screen switch. The main menu is menuTree, a set of pages of {string id, action} pairs whose
 * action sign picks between handleAction, opening a subpage and cycling a stored option. The
 * Bluetooth screens start a background thread that executes run().
 */
import javax.microedition.lcdui.Graphics;

public final class MenuScreen extends GameContext implements Runnable {
/**
 * Set by showScreen and cleared by enter; while true, tick and render also run the text-screen
 * input handling and drawing.
 */
static private boolean drawPending = false;
/**
 * Vertical space reserved for the title band: a text row plus 8, of which 12 is margin (drawTitle
 * draws its panel 6 below the top and headerHeight - 12 tall).
 */
static private int headerHeight = metric(1) + 8;
/**
 * Indexed [page][entry][0 = string id, 1 = action]. A positive action goes to handleAction,
 * -1..-50 opens page -action, and below -50 marks a toggle whose options sit on page -50 - action;
 * that page's first entry's action is the saveData slot holding the chosen option index.
 */
static private int[][][] menuTree;
/**
 * Current menu page and cursor row; they are static, so returning to screen 4 restores the same
 * position.
 */
public static int menuPage, itemIndex;
public static String[] items;
static private boolean treeBuilt = false;
static private String title;
/**
 * Body text of the current text screen, wrapped to textBoxWidth().
 */
static private String[] textLines;
static private int scrollSpeed;
/**
 * Drawn position of the scrolled content; animateScroll eases it toward scrollTarget, which input
 * and the layout code set and clamp.
 */
public static int scrollOffset;
public static int scrollTarget;
/**
 * Action ids that handleSoftKey hands to handleAction for the left and right choice of a text
 * screen.
 */
static private int leftAction, rightAction;
/** Index of the list entry that currently holds focus. */
public static int selectedItem;
/**
 * True while the device search on screen 32 is still running; tick then accepts only the cancel
 * key.
 */
static private boolean loadingActive;
/**
 * Raised on every thread start, on action 106 and when a search finishes; run() compares its own
 * ticket against it before reporting a failure.
 */
static private int threadTicket;
/** The ticket of the background thread that this screen started. */
private int ticket;

/**
 * Entry point of the background Bluetooth thread started from tick() on the first frame of
 * screens 31, 32 and 36. Each start bumps threadTicket, so only the newest thread may redirect to
 * screen 33 on failure; a thread made stale by a later start, a cancel (action 106) or a finished
 * search just drops its exception.
 */
public final void run() {
	try {
		// Resets the link status before each operation, so screen 32's polling does not act on the
		// result of an earlier one.
		BluetoothLink.state = 0;
		switch (screen) {
			case 32:
				BluetoothLink.discover();
				break;
			case 31:
				BluetoothLink.startServer();
				break;
			case 36:
				// selectedItem still holds the entry picked from the device list on screen 32,
				// which switches to screen 36 on selection.
				BluetoothLink.openConnection(selectedItem);
				break;
		}
	} catch (Exception ex) {
		if (ticket == threadTicket) {
			nextScreen = 33;
		}
	}
}

public final void enter() {
	// Default rate for every screen; the second switch lowers it for the splash screens.
	GameMidlet.targetFps = 120;
	drawPending = false;
	textLines = null;
	scrollSpeed = 0;
	scrollOffset = 0;
	scrollTarget = 0;
	if (screen == 3) {
		// Arguments are title string, body string, left soft-key label, left action, right
		// soft-key label, right action; a negative action hides that key (see showScreen).
		showKeyedScreen(43, 90, 16, 103, 15, 102);
	}

	if (screen == 14) {
		showKeyedScreen(8, 92, 16, 4, 15, 13);
	}

	if (screen == 10) {
		String msg = getString(83);
		String version = GameMidlet.instance.getAppProperty("MIDlet-Version");
		// Fallback used when the descriptor has no version property; the value replaces the
		// "<num>" token in the body text.
		if (version == null) version = "1.1.14";
		msg = replaceAll(msg, "<num>", version);
		showScreen(getString(23), msg, 10, 4, -1, -1);
	}

	if (screen == 11) {
		showKeyedScreen(24, 84, 10, 4, -1, -1);
	}

	if (screen == 7) {
		showKeyedScreen(36, 74, 10, 4, -1, -1);
	}

	if (screen == 8) {
		showKeyedScreen(27, 77, 10, 4, -1, -1);
	}

	if (screen == 15) {
		showKeyedScreen(39, 93, 16, 4, 15, 104);
	}

	if (screen == 45) {
		showKeyedScreen(37, 75, 10, 40, -1, -1);
	}

	if (screen == 22) {
		showKeyedScreen(44, 96, 10, 4, -1, -1);
	}

	if (screen == 18) {
		showKeyedScreen(35, 73, 16, 4, 15, 108);
	}

	if (screen == 42) {
		showKeyedScreen(69, 106, 16, 4, 15, 109);
	}

	if (screen == 41) {
		showKeyedScreen(71, 107, 10, 42, -1, -1);
	}

	if (screen == 43) {
		String body = getString(108);
		// Each demo limit present as an application property adds a line with its value put in
		// place of "<>"; the closing line from string 111 is always appended.
		if (GameMidlet.instance.getAppProperty("Glu-Demo-Game-Limit") != null) {
			String pad = body;
			pad += "\n";
			body = pad;
			String suffix = replaceAll(getString(109), "<>", GameMidlet.instance.getAppProperty("Glu-Demo-Game-Limit"));
			pad = body;
			pad += suffix;
			body = pad;
		}

		if (GameMidlet.instance.getAppProperty("Glu-Demo-Time-Limit") != null) {
			String pad = body;
			pad += "\n";
			body = pad;
			String suffix = replaceAll(getString(110), "<>", GameMidlet.instance.getAppProperty("Glu-Demo-Time-Limit"));
			pad = body;
			pad += suffix;
			body = pad;
		}

		String pad = body;
		pad += "\n";
		body = pad;
		String suffix = getString(111);
		pad = body;
		pad += suffix;
		body = pad;
		// The left action is 106 (disconnect and back to the menu) when gameMode is 1 or more,
		// otherwise 4.
		showScreen(getString(68), body, 16, ClientState.gameMode >= 1 ? 106 : 4, 15, 5);
	}

	if (screen == 36) {
		showKeyedScreen(95, 98, -1, -1, 11, 106);
	}

	if (screen == 31) {
		showKeyedScreen(95, 99, -1, -1, 11, 106);
	}

	if (screen == 34) {
		showKeyedScreen(63, 101, 10, 106, -1, -1);
	}

	if (screen == 33) {
		showKeyedScreen(44, 104, 10, 106, -1, -1);
	}

	if (screen == 35) {
		showKeyedScreen(44, 104, 10, 106, -1, -1);
	}

	if (screen == 38) {
		showKeyedScreen(44, 102, 10, 106, -1, -1);
	}

	switch (screen) {
		case 0:
			GameMidlet.targetFps = Math.min(10, 120);
			setSoftKeys(-1, -1);
			break;
		case 1:
			GameMidlet.targetFps = Math.min(20, 120);
			playCue(1);
			setSoftKeys(-1, -1);
			break;
		case 2:
			GameMidlet.targetFps = Math.min(10, 120);
			playCue(0);
			setSoftKeys(14, 8);
			break;
		case 4:
			// The tree is built only once per run; toggles and cursor positions stored in it
			// survive later visits to the menu.
			if (!treeBuilt) {
				// Page 3's second and third entries are chosen by upsellCount(): at 6 or more they
				// lead to action 107 and page 6, otherwise both lead to screen 41.
				menuTree = new int[][][]{
						{
								{17, -3},
								{35, 18},
								{29, 39},
								{18, -7},
								{19, -1},
								{20, -52},
								{8, 14}
						},
						{
								{36, 7},
								{27, 8},
								{23, 10},
								{24, 11}
						},
						{
								{21, 0},
								{22, 0}
						},
						{
								{37, 0},
								{38, upsellCount() >= 6 ? 107 : 41},
								{63, upsellCount() >= 6 ? -6 : 41}
						},
						{
								{25, 40},
								{39, 15}
						},
						{
								{40, 45},
								{41, 45},
								{42, 45}
						},
						{
								{65, 31},
								{64, 32}
						},
						{
								{37, 17},
								{38, 16}
						}
				};
				treeBuilt = true;
				// Drops page 3's entry labelled 63, the one that opens page 6 (entries with
				// actions 31 and 32, the Bluetooth screens).
				if (!isBluetoothSupported()) {
					removeBluetoothEntry(63, 3);

				}

				// With upsell active, page 0's first label becomes 70 and entry {69, 42} is
				// inserted at index 0 unless already there; e.g. the 7-entry page becomes 8
				// entries and the old first entry moves to index 1.
				if (hasUpsell()) {
					menuTree[0][0][0] = 70;
					int i = 0;

					if (i >= menuTree[0].length || menuTree[0][i][0] != 69 || menuTree[0][i][1] != 42) {
						int[][] next = new int[menuTree[0].length + 1][];
						System.arraycopy(menuTree[0], 0, next, 0, i);
						System.arraycopy(menuTree[0], i, next, i + 1, next.length - (i + 1));
						next[i] = new int[]{69, 42};
						menuTree[0] = next;
					}
				}

				// The {35, 18} entry stays only if "Glu-Upsell-Enabled" is exactly "true" and
				// "Glu-Upsell-URL" is set.
				if (GameMidlet.instance.getAppProperty("Glu-Upsell-Enabled") == null || GameMidlet.instance.getAppProperty("Glu-Upsell-Enabled").compareTo("true") != 0 || GameMidlet.instance.getAppProperty("Glu-Upsell-URL") == null) {
					removeMenuEntry(35, 18);
				}
			}

			// Refreshed on every visit: page 3's first entry opens page 5 while saveData[6] is 0,
			// page 4 otherwise.
			menuTree[3][0][1] = saveData[6] == 0 ? -5 : -4;
			// Guards against a cursor left past the end of a page that has since shrunk.
			if (itemIndex >= menuTree[menuPage].length) {
				itemIndex = 0;
			}

			selectedItem = -1;
			loadMenuPage();
			break;
		case 16:
		case 17:
			scrollOffset = 0;
			scrollTarget = 0;
			setSoftKeys(10, -1);
			break;
		// Clears the device list and starts in searching mode; the case then falls through into
		// the empty cases below, which only break.
		case 32:
			scrollOffset = 0;
			scrollTarget = 0;
			selectedItem = 0;
			items = new String[0];
			loadingActive = true;
			BluetoothLink.state = 0;
			setSoftKeys(-1, 11);
		case 35:
		case 42:
		default:
			break;
		case 39:
			scrollOffset = 0;
			scrollTarget = 0;
			selectedItem = 0;
			// One entry per digit of the value that tick edits on screen 39.
			items = new String[]{
					getString(30),
					getString(31),
					getString(32),
					getString(33)
			};
			setSoftKeys(9, 7);
			break;
		case 40:
			showOptions();
			break;
		case 44:
			showLanguages();
	}

}

public final void tick() {
	// Text-screen input is handled before the per-screen switch, so both can react to the same
	// key.
	if (drawPending) {
		handleSoftKey();
	}

	switch (screen) {
		case 0:
			// Each splash lasts three seconds' worth of frames at the current rate (30 frames at
			// 10 fps) or until key 8; the order runs 1, 0, 2, then the menu.
			if (key == 8 || frame >= 3 * GameMidlet.targetFps) {
				nextScreen = 2;
			}
			break;
		case 1:
			if (key == 8 || frame >= 3 * GameMidlet.targetFps) {
				nextScreen = 0;
			}
			break;
		case 2:
			if (key == 8 || frame >= 3 * GameMidlet.targetFps) {
				nextScreen = 4;
				break;
			}

			if (key == -7) {
				nextScreen = 13;
			}
			break;
		case 4:
			// pollSelection works on selectedItem, so the cursor is copied in here and copied back
			// on both branches.
			selectedItem = itemIndex;
			if (pollSelection() >= 0) {
				itemIndex = selectedItem;
				if (menuTree[menuPage][itemIndex][1] > 0) {
					handleAction(menuTree[menuPage][itemIndex][1]);
				} else if (menuTree[menuPage][itemIndex][1] < -50) {
					// Example: action -52 maps to page 2, whose first entry's action 0 names
					// saveData[0]; that slot cycles 0, 1, 0 over the page's two options and the
					// row label is replaced by the new option's string. Slot 0 also triggers
					// applySoundSetting.
					int mappedPage = -50 - menuTree[menuPage][itemIndex][1];
					saveData[menuTree[mappedPage][0][1]] = (byte) ((1 + saveData[menuTree[mappedPage][0][1]]) % menuTree[mappedPage].length);
					items[itemIndex] = getString(menuTree[mappedPage][saveData[menuTree[mappedPage][0][1]]][0]);
					if (menuTree[mappedPage][0][1] == 0) {
						applySoundSetting();
					}
				} else {
					menuPage = -menuTree[menuPage][itemIndex][1];
					itemIndex = 0;
					loadMenuPage();
				}
			} else {
				itemIndex = selectedItem;
			}

			// On page 0 the back key leaves to screen 14 with the cursor on the last entry; on a
			// subpage the tree is scanned for the entry whose action is -menuPage, and the cursor
			// returns to that parent page and row.
			if (key == -7) {
				if (menuPage == 0) {
					itemIndex = menuTree[0].length - 1;
					nextScreen = 14;
				} else {
					int parent = -menuPage;
					int i = 0;
					int j = 0;

					// Scans page by page, entry by entry, and stops at the first link to the
					// current page; with no match the page stays unchanged.
					while (i < menuTree.length && j < menuTree[i].length && menuTree[i][j][1] != parent) {
						++j;
						if (j >= menuTree[i].length) {
							j = 0;
							++i;
						}
					}

					if (i < menuTree.length && j < menuTree[i].length) {
						menuPage = i;
						itemIndex = j;
						loadMenuPage();
					}
				}
			}

			// Clearing the selection keeps a stale highlight away from whatever screen comes next.
			if (nextScreen >= 0) {
				selectedItem = -1;
			}

			setSoftKeys(itemIndex >= 0 ? 9 : -1, menuPage == 0 ? 8 : 7);
			break;
		case 16:
		case 17:
			animateScroll();
			// An action code from GameContext.lastAction takes precedence over the raw key.
			int navKey = GameContext.lastAction != 0 ? GameContext.lastAction : key;
			switch (navKey) {
				case 1:
					if (scrollTarget > 0) {
						// Pages by the visible list height that the last layout stored in
						// GameContext.listHeight; render clamps the target to the real range.
						scrollTarget -= listHeight;
					}
					break;
				case 6:
					scrollTarget += listHeight;
					break;
				case 8:
					selectedItem = -1;
					nextScreen = 4;
					break;
			}

			break;
		case 31:
		case 36:
			// Starts the worker only on the first frame, with a fresh ticket, so each visit to the
			// screen spawns one thread.
			if (frame == 1) {
				ticket = ++threadTicket;
				(new Thread(this)).start();
			}

			break;
		case 32:
			if (frame == 1) {
				ticket = ++threadTicket;
				(new Thread(this)).start();
			}

			// Link status 2 leads to screen 38 and 1 returns to the menu; 6 during a search ends
			// it, raising threadTicket so the finished thread can no longer redirect, and shows
			// the list or screen 34 when nothing was found.
			if (BluetoothLink.state == 2) {
				nextScreen = 38;
			} else if (BluetoothLink.state == 1) {
				nextScreen = 4;
			} else if (loadingActive && BluetoothLink.state == 6) {
				++threadTicket;
				loadingActive = false;
				if (items.length > 0) {
					setSoftKeys(selectedItem < 0 ? -1 : 9, 7);
				} else {
					nextScreen = 34;
				}
			}

			// Once a transition is set, no further input is processed this frame.
			if (nextScreen >= 0) {
				break;
			}

			if (loadingActive) {
				if (key == -7) {
					BluetoothLink.cancelSearch();
					loadingActive = false;
					if (items.length > 0) {
						setSoftKeys(selectedItem < 0 ? -1 : 9, 7);
					} else {
						nextScreen = 34;
					}
				}
				break;
			}

			// Picking a device moves to screen 36, whose thread connects to items index
			// selectedItem.
			if (pollSelection() >= 0) {
				nextScreen = 36;
			}

			// Back disconnects; the menu is entered only when the list has entries.
			if (key == -7) {
				BluetoothLink.disconnect();
				if (items.length > 0) {
					nextScreen = 4;
				}
			}

			setSoftKeys(selectedItem < 0 ? -1 : 9, 7);
			break;
		case 33:
		case 35:
		case 34:
		case 38:
		case 41:
		case 42:
		default:
			break;
		case 39:
			// The value in slot 1 is a mixed-radix number whose digit i has radix spriteDims[i];
			// selecting row i steps that digit by one, wrapping, and leaves the other digits
			// alone.
			boolean picked = pollSelection() >= 0;

			if (picked) {
				int value = valueAt(1);
				int mul = 1;
				// mul is the place value of the selected digit. Example: dims {3, 4}, row 1, value
				// 23: mul 3, radix 4, digit 23/3%4 = 3, new digit 0, stored 23%3 + 0 + 23 - 23%12
				// = 14.
				for (int i = 0; i < selectedItem; ++i) {
					mul *= spriteDims[i];
				}

				int radix = spriteDims[selectedItem];
				int digit = value / mul % radix;
				int newDigit = (digit + (key != 2 ? 1 : radix - 1)) % radix;
				storeValue(value % mul + newDigit * mul + value - (value % (mul * radix)), 1);
			}

			if (key == -7) {
				nextScreen = 4;
				GameCanvas.resetInput();
			}

			setSoftKeys(selectedItem < 0 ? -1 : 9, 7);
			break;
		case 40:
			// Key 8 starts a single game at the highlighted difficulty; with upsell active it goes
			// to screen 43 when upsellCount() is at least saveData[6], otherwise to screen 41.
			if (key == 8) {
				ClientState.gameMode = 0;
				nextScreen = 5;
				ClientState.difficultyLevel = selectedItem;
				if (hasUpsell()) {
					if (upsellCount() >= saveData[6]) {
						nextScreen = 43;
					} else {
						nextScreen = 41;
					}
				}
			}

			if (key == -7) {
				menuPage = 0;
				itemIndex = 0;
				nextScreen = 4;
			}

			// Restores the full rate that showOptions lowered to 20 before leaving.
			if (nextScreen >= 0) {
				GameMidlet.targetFps = 120;
			}

			break;
		case 44:
			// Entry 0 keeps the strings already loaded; any other entry loads that string set and
			// resets the menu cursor before returning to screen 3.
			if (pollSelection() >= 0) {
				if (selectedItem != 0) {
					loadStrings(selectedItem);
					itemIndex = 0;
				}

				nextScreen = 3;
			}

			setSoftKeys(selectedItem < 0 ? -1 : 9, -1);
	}

}

public final void render(Graphics g) {
	if (drawPending) {
		drawTextScreen(g);
	}

	switch (screen) {
		case 0:
			g.setColor(16777215);
			g.fillRect(0, 0, width, screenHeight);
			drawFrame(g, 71, width / 2, screenHeight / 2, 3);
			break;
		case 1:
			g.setColor(0);
			g.fillRect(0, 0, width, screenHeight);
			// Over two seconds' worth of frames the logo slides in from the right: with width 240
			// and logoX 70, x is 240 at frame 0, 155 halfway and 70 at the end, while logoY
			// bounces by the absolute sine scaled to a third of the free height and shifted down 8
			// bits.
			int introTicks = 2 * GameMidlet.targetFps;
			int logoX = (width - glyphWidth(72)) / 2;
			int logoY = 0;
			if (frame < introTicks) {
				logoX += (width - logoX) * (introTicks - frame) / introTicks;
				logoY = -(Math.abs(sinOf(frame * 804 * 3 / introTicks)) * (screenHeight - glyphHeight(72)) / 3 >> 8);
			}

			if (frame <= introTicks) {
				// Clip width comes from the first byte of table 7 during the slide and from its
				// second byte for max(1, fps / 5) frames after; later frames set no clip here.
				g.setClip(logoX, 0, GameContext.loadBytes(7)[0] & 255, screenHeight);
			} else if (frame <= introTicks + Math.max(1, GameMidlet.targetFps / 5)) {
				g.setClip(logoX, 0, GameContext.loadBytes(7)[1] & 255, screenHeight);
			}

			drawFrame(g, 72, logoX, screenHeight / 2 + logoY, 6);
			break;
		case 2:
			drawFrame(g, 63, width / 2, 0, 17);
			// Uses the image for the current cursor row when one exists, falling back to image 64.
			int logo = 64 + itemIndex;

			if (glyphImage(logo) == null) {
				logo = 64;
			}

			drawFrame(g, logo, (width - glyphWidth(63)) / 2, 0, 20);
			if (hasUpsell()) {
				g.setColor(16711680);
				drawText(g, getString(68), width / 2, screenHeight - 1, 33, 1);
			}
			break;
		case 4:
			drawList(g, title, items, itemIndex);
			break;
		case 16:
		case 17:
			drawBackground(g);

			// Rows are one text line plus 1 high; on screen 17 they are also at least one icon
			// plus 1 high.
			int rowHeight = metric(1) + 1;
			if (screen == 17) {
				rowHeight = Math.max(rowHeight, glyphHeight(93) + 1);
			}

			int panelHeight = rowHeight * 5;
			boolean scrollable = false;
			// Five rows are shown; if they do not fit under the header with a 12 margin, the panel
			// shrinks to whole rows and scrolling is limited. Example: row 15, header 22, screen
			// 80 gives a 45-high panel and a maximum scroll of 75 - 45 = 30.
			if (headerHeight + panelHeight + 12 > screenHeight) {
				scrollable = true;
				panelHeight = rowHeight * ((screenHeight - headerHeight - 12) / rowHeight);
				scrollTarget = Math.min(scrollTarget, rowHeight * 5 - panelHeight);
				scrollTarget = Math.max(0, scrollTarget);
			} else {
				scrollTarget = 0;
				scrollOffset = 0;
			}

			// Wide enough for a six-digit score plus two icon widths, and never narrower than half
			// the screen.
			int panelWidth = Math.max(width / 2, textWidth("300000", 1) + 2 * glyphWidth(93));
			int panelX = (width - panelWidth) / 2;

			drawTitle(g, getString(18));
			int panelY = (screenHeight - panelHeight + headerHeight) / 2;
			drawPanel(g, panelX, panelY, panelWidth, panelHeight);

			if (scrollable) {
				drawScrollBar(g, width, panelY, panelHeight, scrollOffset, panelHeight, rowHeight * 5);
				g.setClip(panelX, panelY, panelWidth, panelHeight);
			}

			int rowY = panelY - scrollOffset;
			// Screen 16 reads scores from slots 12, 16, 20, 24, 28 and screen 17 from 32 onward;
			// only screen 17 indents the text to make room for an icon chosen by saveData[52 +
			// row].
			int baseKeyIndex = screen == 16 ? 12 : 32;
			int iconInset = screen == 16 ? 0 : glyphWidth(93) * 2;

			for (int i = 0; i < 5; ++i) {
				if (i == selectedItem) {
					g.setColor(16776960);
				} else {
					g.setColor(16777215);
				}

				// Rows whose stored score is zero or negative show dashes.
				String score = "-----";

				if (valueAt(baseKeyIndex + (i << 2)) > 0) {
					score = "" + valueAt(baseKeyIndex + (i << 2));
					if (screen == 17) {
						drawFrame(g, 93 + saveData[52 + i], (width - panelWidth + iconInset) / 2, rowY + (rowHeight - 1) / 2, 3);
					}
				}

				drawText(g, score, (width + iconInset) / 2, rowY + (rowHeight - 1) / 2, 3, 1);
				rowY += rowHeight;
			}
			break;
		case 32:
			drawList(g, getString(66), items, selectedItem);
			if (loadingActive) {
				String status = getString(100);
				int bannerHeight = metric(0) + 2;
				int bannerTop = (screenHeight - bannerHeight) / 2 - 1;
				g.setColor(highlightColor);
				g.fillRect(0, bannerTop, width, bannerHeight);
				g.setColor(16777215);
				g.fillRect(0, bannerTop - 1, width, 1);
				g.fillRect(0, bannerTop + bannerHeight, width, 1);
				// Width is measured with three dots, so the text keeps its position while the dot
				// count cycles every 20 frames.
				int statusWidth = textWidth(status + "...", 0);
				// Animated trailing dots while the search runs
				if (frame / 20 % 3 == 0) {
					status = status + '.';
				}
				if (frame / 20 % 3 == 1) {
					status = status + "..";
				}
				if (frame / 20 % 3 == 2) {
					status = status + "...";
				}
				drawText(g, status, (width - statusWidth) / 2, bannerTop + 1, 20, 0);
			}

			g.setColor(0);
			break;
		case 33:
		case 34:
		case 35:
		case 38:
		default:
			break;
		case 39:
			drawBackground(g);
			drawTitle(g, getString(29));

			// Same layout rules as drawList; the crab marker is drawn beside the selected row at
			// its scrolled position.
			int itemHeight = metric(1) * 3 / 2;
			int labelOffset = (itemHeight - metric(1)) / 2;
			int listHeight = itemHeight * items.length;
			boolean listScrollable = false;
			if (headerHeight + listHeight > screenHeight) {
				itemHeight = Math.max(metric(1), (screenHeight - headerHeight) / items.length);
				listHeight = itemHeight * items.length;
			}

			if (headerHeight + listHeight > screenHeight) {
				listScrollable = true;
				listHeight = itemHeight * ((screenHeight - headerHeight) / itemHeight);
				scrollTarget = Math.max(scrollTarget, 0);
				scrollTarget = Math.min(scrollTarget, items.length * itemHeight - listHeight);
				if (selectedItem >= 0) {
					scrollTarget = Math.min(scrollTarget, selectedItem * itemHeight);
					scrollTarget = Math.max(scrollTarget, (selectedItem + 1) * itemHeight - listHeight);
				}

				// Rounds the target to the nearest whole row. Example with 18-high rows: 25
				// becomes 25 + 9 - 34 % 18 = 18, and 27 becomes 36.
				scrollTarget += itemHeight / 2 - (scrollTarget + itemHeight / 2) % itemHeight;
			} else {
				scrollTarget = 0;
				scrollOffset = 0;
			}

			int listTop = (screenHeight - listHeight + headerHeight) / 2;
			int listCenter = width / 2;
			ClientState.drawCrab(g, ClientState.crabDrawWidth() / 2, screenHeight - ClientState.crabDrawHeight(), valueAt(1), listCenter, listTop + selectedItem * itemHeight + itemHeight / 2 - scrollOffset, -1);

			if (listScrollable) {
				drawScrollBar(g, width, listTop, listHeight, scrollOffset, listHeight, items.length * itemHeight);
				g.setClip(0, listTop, width, listHeight);
			}

			// Drawing starts at the first row that is even partly visible, offset by the part
			// scrolled past.
			int yStart = listTop + Math.max(0, scrollOffset / itemHeight) * itemHeight - scrollOffset;
			// Published for the paging keys handled in tick.
			GameContext.listHeight = listHeight;

			for (int i = Math.max(0, scrollOffset / itemHeight); yStart < listTop + listHeight && i < items.length; yStart += itemHeight) {
				if (i == selectedItem) {
					g.setColor(16776960);
				} else {
					g.setColor(16777215);
				}

				drawText(g, items[i], listCenter, yStart + labelOffset, 17, 1);
				++i;
			}
			break;
		case 40:
			int iconX = (width - glyphWidth(81)) / 2;
			int iconY = screenHeight - glyphHeight(81);
			drawFrame(g, 81, iconX, iconY, 20);
			// Table 8 holds an (x, y) pair per difficulty, y relative to the top of the background
			// image; the label goes just below the marker point, or above it if it would leave the
			// screen.
			int[] bounds = loadTable(8);
			int i = selectedItem;

			int dotX = bounds[i << 1];
			int dotY = 0;
			int labelY = bounds[(i << 1) + 1] + iconY + glyphHeight(264) / 2;
			if (labelY > screenHeight - metric(1)) {
				labelY = bounds[(i << 1) + 1] + iconY - glyphHeight(264) / 2 - metric(1);
			}

			if (i == selectedItem) {
				g.setColor(16776960);
			} else if (i > saveData[6]) {
				g.setColor(11184810);
			} else {
				g.setColor(16777215);
			}

			int labelX = dotX - textWidth(items[i], 1) / 2;
			if (labelX < 1) {
				labelX = 1;
			}

			// Keeps the whole label on screen, between x 1 and width - 1.
			labelX = Math.min(labelX, width - 1 - textWidth(items[i], 1));
			drawText(g, items[i], labelX, labelY, 20, 1);
			// The marker glides linearly from the previous difficulty's point to the selected one
			// over two seconds' worth of frames. Example: x from 40 to 100 with 40 ticks gives
			// (10*100 + 30*40) / 40 = 55 at frame 10.
			int slideTicks = 2 * GameMidlet.targetFps;
			int slideX = bounds[2 * selectedItem];
			int slideY = bounds[2 * selectedItem + 1] + iconY;
			if (selectedItem > 0 && frame <= slideTicks) {
				slideX = (frame * bounds[2 * selectedItem] + (slideTicks - frame) * bounds[2 * selectedItem - 2]) / slideTicks;
				slideY = (frame * bounds[2 * selectedItem + 1] + (slideTicks - frame) * bounds[2 * selectedItem - 1]) / slideTicks + iconY;
			}

			// The sprite variant is the lowest digit of the value edited on screen 39.
			GameContext.spriteSeed = valueAt(1) % spriteDims[0];

			drawFrame(g, 264, slideX, slideY, 3);
			break;
		case 44:
			drawList(g, null, items, selectedItem);
			break;
		case 41:
		case 42:
		case 43:
	}
}

/**
 * Backdrop image 105 with two bubble columns placed a twentieth of the width in from each edge.
 */
private static void drawBackground(Graphics g) {
	drawFrame(g, 105, 0, 0, 20);
	ClientState.drawBubbles(g, width / 20, screenHeight, 180, 11);
	ClientState.drawBubbles(g, width - width / 20, screenHeight, 200, 12);
}

/**
 * Draws nothing for a null title; the panel is at least half the screen wide and the text is
 * centred in the header band.
 */
private static void drawTitle(Graphics g, String text) {
	if (text == null) return;
	int titleWidth = Math.max(width / 2, textWidth(text, 1));
	drawPanel(g, (width - titleWidth) / 2, 6, titleWidth, headerHeight - 12);
	int textY = (headerHeight - metric(1)) / 2;
	g.setColor(16777215);
	drawText(g, text, width / 2, textY, 17, 1);
}

/**
 * Each call halves the remaining gap and snaps once it is 1 or less; 0 toward 40 goes 20, 30, 35,
 * 37, 38, 39, 40. scrollSpeed decays the same way.
 */
private static void animateScroll() {
	if (Math.abs(scrollOffset - scrollTarget) > 1) {
		scrollOffset += (scrollTarget - scrollOffset) / 2;
	} else {
		scrollOffset = scrollTarget;
	}

	if (Math.abs(scrollSpeed) > 1) {
		scrollSpeed += (0 - scrollSpeed) / 2;
	} else {
		scrollSpeed = 0;
	}
}

/**
 * Every path returns true. Ids that ClientState.changeState does not accept become the next
 * screen, so an action id can also be a plain screen number; the cases after default are still
 * matched first.
 */
static private boolean handleAction(int action) {
	switch (action) {
		case 100:
			menuPage = 0;
			itemIndex = menuTree[0].length - 1;
			loadMenuPage();
			return true;
		default:
			if (ClientState.changeState(action)) break;
			nextScreen = action;
			return true;
		case 102:
		case 103:
			// Writes saveData[0], the slot the page-2 toggle cycles, as 1 for action 102 and 0 for
			// 103.
			saveData[0] = (byte) (action == 102 ? 1 : 0);
			nextScreen = 1;
			return true;
		case 104:
			saveData[6] = 0;
			menuPage = 5;
			itemIndex = 0;
			nextScreen = 4;
			return true;
		case 105:
			return true;
		case 106:
			// Invalidates any running Bluetooth thread so its failure cannot send the menu to
			// screen 33.
			++threadTicket;
			BluetoothLink.disconnect();
			nextScreen = 4;
			return true;
		case 107:
			ClientState.difficultyLevel = 6;
			ClientState.gameMode = 1;
			nextScreen = hasUpsell() ? 43 : 5;
			return true;
		case 108:
			openAppUrl("Glu-Upsell-URL");
			return true;
		case 109:
			openAppUrl("Glu-Demo-URL");
	}

	return true;
}

/**
 * platformRequest returning true means the MIDlet must exit before the request can be served, so
 * it moves to screen 13; errors from the request are ignored.
 */
static private void openAppUrl(String property) {
	try {
		if (GameMidlet.instance.platformRequest(GameMidlet.instance.getAppProperty(property))) {
			nextScreen = 13;
		}
	} catch (Exception e) {
	}
}

/**
 * Toggle rows show their currently chosen option. A subpage's title is the label of the first
 * entry anywhere in the tree that links to it; if none is found, the previous title remains.
 */
static private void loadMenuPage() {
	items = new String[menuTree[menuPage].length];
	for (int i = 0; i < items.length; ++i) {
		if (menuTree[menuPage][i][1] < -50) {
			int mappedPage = -50 - menuTree[menuPage][i][1];
			items[i] = getString(menuTree[mappedPage][saveData[menuTree[mappedPage][0][1]]][0]);
		} else {
			items[i] = getString(menuTree[menuPage][i][0]);
		}
	}

	if (menuPage == 0) {
		title = getString(12);
	} else {
		int i = 0;
		int j = 0;
		while (i < menuTree.length && (menuTree[i] == null || j < menuTree[i].length && menuTree[i][j][1] != -menuPage)) {
			++j;
			if (menuTree[i] != null && j < menuTree[i].length) continue;
			++i;
			j = 0;
		}

		if (i < menuTree.length && j < menuTree[i].length) {
			title = getString(menuTree[i][j][0]);
		}
	}

	setSoftKeys(9, menuPage == 0 ? 8 : 7);
	scrollOffset = 0;
	scrollTarget = 0;
}

/**
 * Removes the first page-0 entry equal to {35, 18} by copying into an array one shorter; with no
 * such entry the page is left untouched.
 */
static private void removeMenuEntry(int index, int itemId) {
	int i;
	for (i = 0; i < menuTree[0].length && (menuTree[0][i][0] != 35 || menuTree[0][i][1] != 18); ++i) {
	}

	if (i >= menuTree[0].length) return;
	int[][] next = new int[menuTree[0].length - 1][];
	System.arraycopy(menuTree[0], 0, next, 0, i);
	System.arraycopy(menuTree[0], i + 1, next, i, next.length - i);
	menuTree[0] = next;
}

/**
 * Same removal on page 3, matching only the label 63.
 */
static private void removeBluetoothEntry(int index, int itemId) {
	int i;
	for (i = 0; i < menuTree[3].length && menuTree[3][i][0] != 63; ++i) {
	}

	if (i >= menuTree[3].length) return;
	int[][] next = new int[menuTree[3].length - 1][];
	System.arraycopy(menuTree[3], 0, next, 0, i);
	System.arraycopy(menuTree[3], i + 1, next, i, next.length - i);
	menuTree[3] = next;
}

/**
 * Keys 1 and 6 move up and down with wraparound (4 items, row 0, key 1 gives 3); with nothing
 * selected, keys 1, 6 and 8 just select row 0. Only key 8 on an existing selection returns its
 * index; otherwise -1.
 */
public static int pollSelection() {
	int returnValue = -1;

	switch (key) {
		case 1:
			if (selectedItem < 0) {
				selectedItem = 0;
			} else {
				selectedItem = (selectedItem + items.length - 1) % items.length;
			}
			break;
		case 6:
			if (selectedItem < 0) {
				selectedItem = 0;
			} else {
				selectedItem = (selectedItem + 1) % items.length;
			}
			break;
		case 8:
			if (selectedItem < 0) {
				selectedItem = 0;
			} else {
				returnValue = selectedItem;
			}
			break;
	}

	animateScroll();
	return returnValue;
}

/**
 * Rows are 1.5 text lines high; if they do not fit they shrink, down to one text line, and only
 * then does the list scroll. Example: screen 160, header 22, text 12, 10 rows: 18-high rows need
 * 202, so rows become 13 and the list fits in 130.
 */
public static void drawList(Graphics g, String title, String[] items, int selection) {
	if (screen != 5) {
		drawBackground(g);
	}

	if (title != null) {
		drawTitle(g, title);
	}

	if (MenuScreen.items.length <= 0) return;

	int itemHeight = metric(1) * 3 / 2;
	int listHeight = itemHeight * items.length;
	boolean scrollable = false;

	int headerSpace = title != null ? headerHeight : 0;

	if (headerSpace + listHeight > screenHeight) {
		itemHeight = Math.max(metric(1), (screenHeight - headerSpace) / items.length);
		listHeight = itemHeight * items.length;
	}

	if (headerSpace + listHeight > screenHeight) {
		scrollable = true;
		listHeight = itemHeight * ((screenHeight - headerSpace) / itemHeight);
		scrollTarget = Math.max(scrollTarget, 0);
		scrollTarget = Math.min(scrollTarget, items.length * itemHeight - listHeight);
		if (selection >= 0) {
			scrollTarget = Math.min(scrollTarget, selection * itemHeight);
			scrollTarget = Math.max(scrollTarget, (selection + 1) * itemHeight - listHeight);
		}

		scrollTarget += itemHeight / 2 - (scrollTarget + itemHeight / 2) % itemHeight;
	} else {
		scrollTarget = 0;
		scrollOffset = 0;
	}

	int listTop = (screenHeight - listHeight + headerSpace) / 2;

	if (scrollable) {
		drawScrollBar(g, width, listTop, listHeight, scrollOffset, listHeight, items.length * itemHeight);
		g.setClip(0, listTop, width, listHeight);
	}

	int yStart = listTop + Math.max(0, scrollOffset / itemHeight) * itemHeight - scrollOffset;

	GameContext.listHeight = listHeight;
	int labelOffset = (itemHeight - metric(1)) / 2;

	for (int i = Math.max(0, scrollOffset / itemHeight); yStart < listTop + listHeight && i < items.length; yStart += itemHeight) {
		int x = width / 2;

		if (i == selection) {
			g.setColor(16776960);
		} else if (items[i] == getString(35)) {
			g.setColor(65280);
		} else {
			g.setColor(16777215);
		}

		drawText(g, items[i], x, yStart + labelOffset, 17, 1);
		++i;
	}

}

public static String replaceAllWithInt(String source, String token, int value) {
	return replaceAll(source, token, Integer.toString(value));
}

/**
 * Each pass rebuilds the string as the part before the first match, the replacement and the rest,
 * and loops until the token no longer occurs.
 */
public static String replaceAll(String source, String token, String replacement) {
	while (source.indexOf(token) >= 0) {
		int idx = source.indexOf(token);
		String prefix = "";
		if (idx > 0) {
			prefix = source.substring(0, idx);
		}

		prefix = prefix + replacement;

		if (idx + token.length() < source.length()) {
			prefix = prefix + source.substring(idx + token.length());
		}

		source = prefix;
	}

	return source;
}

public static void showKeyedScreen(int titleId, int bodyId, int leftKey, int leftAction, int rightKey, int rightAction) {
	showScreen(getString(titleId), getString(bodyId), leftKey, leftAction, rightKey, rightAction);
}

/**
 * A negative action hides its key. When the keys are labels 15 and 16 and the text plus two rows
 * fits, they become on-screen choices, with index 0 running leftAction and 1 running rightAction;
 * if they do not fit and 16 is on the left, labels and actions are swapped so 15 is always on the
 * left.
 */
public static void showScreen(final String title, String body, int leftKey, int leftAction, int rightKey, int rightAction) {
	MenuScreen.title = title;
	textLines = wrapText(body, textBoxWidth(), 0);
	scrollOffset = 0;
	MenuScreen.leftAction = leftAction;
	MenuScreen.rightAction = rightAction;
	int mappedLeft = leftKey;
	int mappedRight = rightKey;
	if (leftAction < 0) {
		mappedLeft = -1;
	}

	if (rightAction < 0) {
		mappedRight = -1;
	}

	items = null;

	if (mappedLeft == 15 && mappedRight == 16 || mappedLeft == 16 && mappedRight == 15) {
		// Fits when the wrapped lines plus two title-font rows fit in the height below the header
		// and its 12 margin.
		if (textLines.length * (metric(0) + 1) + 2 * metric(1) <= screenHeight - headerHeight - 12) {
			items = new String[]{getString(mappedLeft), getString(mappedRight)};
			selectedItem = 0;
			mappedLeft = 9;
			mappedRight = -1;
		} else if (mappedLeft == 16 && mappedRight == 15) {
			mappedLeft = 15;
			mappedRight = 16;
			MenuScreen.leftAction = rightAction;
			MenuScreen.rightAction = leftAction;
		}
	}

	drawPending = true;
	setSoftKeys(mappedLeft, mappedRight);
}

public static void drawTextScreen(Graphics g) {
	if (screen != 5) {
		drawBackground(g);
	}

	drawTitle(g, title);
	int lineHeight = metric(0) + 1;
	int textHeight = 1 + textLines.length * lineHeight;
	int textWidth = textBoxWidth();
	boolean scrollable = false;
	if (textHeight > screenHeight - headerHeight - 12) {
		scrollable = true;
		textHeight = (screenHeight - 1 - headerHeight - 12) / lineHeight * lineHeight + 1;
		if (scrollTarget < 0) {
			scrollTarget = 0;
		}

		scrollTarget = Math.min(scrollTarget, (textLines.length - (screenHeight - 1 - headerHeight - 12) / lineHeight) * lineHeight);
		scrollTarget += lineHeight / 2 - (scrollTarget + lineHeight / 2) % lineHeight;
	} else {

		int maxWidth = 0;

		for (int i = 0; i < textLines.length; ++i) {
			maxWidth = Math.max(maxWidth, textWidth(textLines[i], 0));
		}

		textWidth = Math.min(textBoxWidth(), maxWidth + width / 10);
		scrollTarget = 0;
		scrollOffset = 0;
	}

	int boxTop = (screenHeight - textHeight + headerHeight) / 2;

	int buttonHeight = 0;
	if (items != null) {
		// Button rows are 1.5 text lines high unless the space left below the text is smaller per
		// row.
		buttonHeight = Math.min(metric(1) * 3 / 2, (screenHeight - textHeight - 12 - headerHeight) / items.length);
		boxTop = (screenHeight - textHeight + headerHeight - items.length * buttonHeight) / 2;
	}

	// When scrolling, the box and text move 3 pixels left to make room for the scroll bar.
	drawPanel(g, (width - (scrollable ? 6 : 0) - textWidth) / 2, boxTop, textWidth, textHeight);

	if (scrollable) {
		drawScrollBar(g, width, boxTop, textHeight, scrollOffset, textHeight, 1 + textLines.length * lineHeight);
		g.setClip(0, boxTop, width, textHeight);
	}

	g.setColor(16777215);
	int i = Math.max(0, scrollOffset / lineHeight);
	int y = boxTop - scrollOffset + i * lineHeight;

	while (y < boxTop + textHeight && i < textLines.length) {
		drawText(g, textLines[i], (width - (scrollable ? 6 : 0)) / 2, y, 17, 0);
		y += lineHeight;
		++i;
	}

	if (items != null) {
		y = boxTop + (textHeight + 6);
		listHeight = items.length * buttonHeight;

		for (int j = 0; j < items.length; ++j) {
			if (j == selectedItem) {
				g.setColor(16776960);
			} else {
				g.setColor(16777215);
			}

			drawText(g, items[j], width / 2, y + buttonHeight / 2, 3, 1);
			y += buttonHeight;
		}

	}
}

/**
 * With on-screen choices, selecting row 0 or 1 runs the matching action; otherwise key -7 runs the
 * right action, 8 the left, and 1 and 6 page by the whole lines that fit (screen 160, header 22,
 * font 11 gives 10 lines, 120 pixels).
 */
public static void handleSoftKey() {
	animateScroll();

	if (items != null) {
		switch (pollSelection()) {
			case 0:
				handleAction(leftAction);
				break;
			case 1:
				handleAction(rightAction);
		}
		setSoftKeys(selectedItem < 0 ? -1 : 9, -1);
	} else {
		switch (key) {
			case -7:
				handleAction(rightAction);
				break;
			case -5:
			case -4:
			case -3:
			case -2:
			case -1:
			case 0:
			case 2:
			case 3:
			case 4:
			case 5:
			case 7:
			default:
				break;
			case 1:
				scrollTarget -= (screenHeight - headerHeight - 12) / (1 + metric(0)) * (1 + metric(0));
				break;
			case 6:
				scrollTarget += (screenHeight - headerHeight - 12) / (1 + metric(0)) * (1 + metric(0));
				break;
			case 8:
				handleAction(leftAction);
		}

	}
}

/**
 * Screen width minus 20 pixels of border, margin and scroll-bar room.
 */
private static int textBoxWidth() {
	return width - 2 - 12 - 6;
}

/**
 * Returns null for empty text. Each newline-delimited chunk that fits becomes one line; a wider
 * one is cut at the last space before the first overflowing word, and with no space after its
 * start, after the last '-', '.' or '@' that fits, or else at the last character that fits.
 */
public static String[] wrapText(String text, int maxWidth, final int font) {
	String[] wrapped = null;

	char[] breakChars = new char[]{'-', '.', '@'};

	int newlineIndex;
	for (int start = 0; start < text.length(); start = newlineIndex + 1) {
		newlineIndex = text.indexOf(10, start);
		if (newlineIndex < 0) {
			newlineIndex = text.length() - 1;
		}

		if (textWidth(text.substring(start, newlineIndex + 1), font) > maxWidth) {
			int lastSpaceBeforeWidth;
			// Walks from space to space while the text up to that space still fits; it ends on the
			// first space that overflows, or -1 when none remains.
			for (lastSpaceBeforeWidth = start; lastSpaceBeforeWidth >= 0 && textWidth(text.substring(start, lastSpaceBeforeWidth + 1), font) <= maxWidth; lastSpaceBeforeWidth = text.indexOf(32, lastSpaceBeforeWidth + 1)) {
			}

			if (lastSpaceBeforeWidth < 0) {
				newlineIndex = text.lastIndexOf(32);
			} else {
				newlineIndex = text.lastIndexOf(32, lastSpaceBeforeWidth - 1);
			}

			if (newlineIndex <= start) {
				// No usable space: break after the last '-', '.' or '@' that still fits
				int breakIndex = -1;

				for (newlineIndex = start + 1; textWidth(text.substring(start, newlineIndex + 2), font) <= maxWidth; ++newlineIndex) {
					for (int j = 0; j < breakChars.length; ++j) {
						if (text.charAt(newlineIndex) == breakChars[j]) {
							breakIndex = newlineIndex;
						}
					}
				}

				if (breakIndex > 0) {
					newlineIndex = breakIndex;
				}
			}
		}

		String segment;
		// A newline ends the line without being kept; the next line starts right after it.
		if (text.charAt(newlineIndex) == '\n') {
			segment = text.substring(start, newlineIndex);
		} else {
			segment = text.substring(start, newlineIndex + 1);
		}

		// Carriage returns become spaces and surrounding blanks are trimmed from every line.
		segment = segment.replace('\r', ' ').trim();
		if (wrapped == null) {
			wrapped = new String[1];
		} else {
			// The result grows by one element per line, copying the earlier lines each time.
			String[] tmp = wrapped;
			wrapped = new String[wrapped.length + 1];
			System.arraycopy(tmp, 0, wrapped, 0, tmp.length);
		}

		wrapped[wrapped.length - 1] = segment;
	}

	return wrapped;
}

/**
 * Lowers the rate to at most 20 for the slide animation; while saveData[6] is 0, the menu cursor
 * is kept in saveData[7] and slot 8 is zeroed. The seven labels are strings 45 to 51, and the
 * highlight and difficulty start at saveData[6].
 */
static private void showOptions() {
	GameMidlet.targetFps = Math.min(20, GameMidlet.targetFps);
	if (saveData[6] == 0) {
		saveData[7] = (byte) itemIndex;
		storeValue(0, 8);
	}

	scrollOffset = 0;
	scrollTarget = 0;
	items = new String[7];
	for (int i = 0; i < items.length; ++i) {
		items[i] = getString(i + 45);
	}

	selectedItem = saveData[6];
	ClientState.difficultyLevel = saveData[6];
	setSoftKeys(9, 7);
}

/**
 * One entry per space-separated code in the list, labelled with strings 0 onward; this list has a
 * single code, so one entry.
 */
static private void showLanguages() {
	scrollOffset = 0;
	scrollTarget = 0;
	int parts = 1;
	String languages = "ru";

	for (int i = 0; i < languages.length(); ++i) {
		if (languages.charAt(i) == ' ') {
			++parts;
		}
	}

	items = new String[parts];
	for (int i = 0; i < items.length; ++i) {
		items[i] = getString(i);
	}

	selectedItem = 0;
	setSoftKeys(9, -1);
}

/**
 * Only collects names while the device search screen is shown; a device without a name gets string
 * 67.
 */
public static void appendToList(String text) {
	if (screen != 32) {
		return;
	}

	if (text == null) {
		text = getString(67);
	}

	items = appendTo(items, text);
}

/**
 * Reports support when the Bluetooth API version property is set or, failing that, when the
 * javax.bluetooth.LocalDevice class loads; any error during loading counts as unsupported.
 */
public static boolean isBluetoothSupported() {
	boolean supported = System.getProperty("bluetooth.api.version") != null;

	if (!supported) {
		try {
			supported = Class.forName("javax.bluetooth.LocalDevice") != null;
		} catch (Throwable ignored) {
			supported = false;
		}
	}

	return supported;
}

}
