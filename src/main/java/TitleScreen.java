/*
 * Runs the title menu as a state machine keyed by screenState: tick and render pass update (1) and
 * paint (2) events to handleEvent, and changeState sends leave (3) and enter (4) events around
 * each switch. loadResources must run first. It loads the archives and images, derives the panel
 * layout from the logo height, and enters the start state. setLanguage fills the static string
 * table that the screens and the static drawSoftKeys index, so every state other than the picker
 * needs a language loaded. The score screens edit working copies of the static high-score arrays
 * and copy them back only when a name is committed.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TitleScreen extends BaseScreen {
	
	/**
	 * Public flag that setLanguage clears after it has read a language's strings.
	 */
	public static boolean initialized = true;
	
	// State entered once loading is done; nonzero also reloads the language strings and saves the settings.
	private byte startMode;
	
	// About text, followed by the version number.
	private StringBuffer versionText;
	
	// String tables and imagery used by the title screens.
	private StringBuffer[] levelNames;
	private Image logoImage;
	private Image tileImage;
	private Image lightImage;
	
	/**
	 * Plays the "spin1" animation beside the second stat line of level select, and only that
	 * screen's update advances it.
	 */
	private Sprite spinner;
	/**
	 * Static, so it outlives instances: loadResources builds it and reads its bounds only while it
	 * is still null.
	 */
	public static Sprite terapSprite;
	
	// Character gallery loaded from rogues.csa3, shown one page at a time.
	private ArchiveLoader rogueArchive;
	private Sprite rogueSprite;
	private StringBuffer[] roguesTexts;
	private TextBox rogueFont;
	/**
	 * Pixel offset of the skyline tile pair, moved by scrollDir (+1 or -1) each tick and bounced
	 * between 0 and twice the tile width minus 240.
	 */
	private int scrollX;
	private int scrollDir = 1;
	/**
	 * Searchlight angle in degrees, kept in 0..359 and stepped by 2 per tick, so one full lap
	 * takes 180 ticks.
	 */
	private int lightAngle;
	private int lightX;
	private int lightY;
	
	// Language names shown in the picker, in language index order.
	private String[] languageNames = new String[] {
		"English",
		"Fran\u00e7ais",
		"Italiano",
		"Deutsch",
		"Espa\u00f1ol",
		"Portuguese"
	};
	
	/**
	 * Soft-key label and heading for the picker, indexed by languageIndex in the same order as
	 * languageNames, so all three arrays must keep equal length.
	 */
	private String[] selectLabels = new String[] {
		"Select",
		"S\u00e9lect.",
		"Scegli",
		"Ausw\u00e4hlen",
		"Seleccionar",
		"Seleccionar"
	};
	
	private String[] selectTitles = new String[] {
		"Select Language",
		"S\u00e9lection de la langue",
		"Scegli la lingua",
		"Sprache w\u00e4hlen",
		"Seleccionar idioma",
		"Seleccionar idioma"
	};
	
	// Panel geometry computed from the loaded title-logo height.
	private static short topY;
	/**
	 * Title band: its text is centred at topY plus half of titleHeight, and panelBottom is the
	 * last row of the band, from which the list panel's position is derived.
	 */
	private short panelWidth;
	private short titleHeight;
	private short panelBottom;
	
	// Content panel under the title.
	private short listWidth;
	private short listHeight;
	private short listX;
	private short listY;
	private short listInnerWidth;
	private short listInnerHeight;
	
	/**
	 * Extra pixels added to each row's line height; half of it sits above the text when a row is
	 * drawn.
	 */
	private static short rowGap = 2;
	
	// Current screen of the menu state machine.
	private byte screenState = 0;
	
	/**
	 * Rows of text that fit in the current scroll area, recomputed when help, about or the gallery
	 * is entered.
	 */
	private int visibleRows;
	// Same entry as strings[28].
	public static StringBuffer hudTitle;
	
	/**
	 * Static, so drawSoftKeys can read it; set by setLanguage and cleared by unloadResources, and
	 * a label index below zero means no label.
	 */
	private static StringBuffer[] strings;
	
	/**
	 * Parallel arrays: menuActions[i] is the state opened by menuItems[i]. They are built on the
	 * first entry to the main menu and then kept, so their labels come from the language loaded at
	 * that time.
	 */
	private StringBuffer[] menuItems;
	private byte[] menuActions;
	
	private byte menuIndex;
	
	private StringBuffer optionBuffer = new StringBuffer();
	
	private short optionIndex;
	/**
	 * Static, so the picker reopens on the last chosen language.
	 */
	public static byte languageIndex;
	
	/**
	 * Scroll positions and wrapped line totals, counted in rows; each total is returned by
	 * drawWrapped during paint, so update clamps against the value from the last frame drawn.
	 */
	private short scrollPos;
	private short scrollMax;
	private short aboutPos;
	private short aboutMax;
	/**
	 * When true, level select offers every stage in GameScene.levelStages instead of stopping at
	 * findUnlockedLevel.
	 */
	public static boolean extendedMode = false;
	
	private short levelIndex;
	/**
	 * Highest selectable level index, inclusive, set on entering level select.
	 */
	private short levelCount;
	
	// from the TERAP sprite
	public static short terapWidth;
	private static short terapOffset;
	private static short spinOffset;
	
	/**
	 * Confirm prompt state: the highlighted row (0 or 1), the states each row leads to, and the
	 * strings index of the heading.
	 */
	private short confirmIndex;
	private byte yesState;
	private byte noState;
	
	private short confirmText;
	
	/**
	 * Live high-score table of five rows, each a 3-byte name with its score, sorted from highest
	 * down.
	 */
	static byte[][] highScoreNames = new byte[][] {
		{ 'B', 'A', 'T' },
		{ 'M', 'A', 'N' },
		{ 'J', 'O', 'K' },
		{ 'P', 'E', 'N' },
		{ 'R', 'I', 'D' }
	};
	
	static int[] highScores = new int[] {
		500,
		400,
		300,
		200,
		100
	};
	
	/**
	 * Working copies that the score screens draw and edit, filled from the live table when a score
	 * screen is entered.
	 */
	private static byte[][] namesCopy = new byte[][] {
		{ 'X', 'X', 'X' },
		{ 'X', 'X', 'X' },
		{ 'X', 'X', 'X' },
		{ 'X', 'X', 'X' },
		{ 'X', 'X', 'X' }
	};
	
	private static int[] scoresCopy = new int[] {
		0x00000000,
		0x00000000,
		0x00000000,
		0x00000000,
		0x00000000
	};
	
	/**
	 * Row in the working copy being filled with a new name, or -1 when there is none.
	 */
	private int newScoreRow;
	
	private short rogueIndex;
	private short rowScroll;
	/**
	 * Set to +1 or -1 while a gallery page-turn animation plays; once the sprite is idle, a
	 * nonzero value makes update show the resting frame.
	 */
	private byte pendingDir;
	
	/**
	 * Wrapped line count of the current gallery text, taken from the last paint and used to clamp
	 * rowScroll.
	 */
	private int rowCount;
	
	/**
	 * Gallery text rectangle as x, y, width, height; boundsBuf receives the archive's "bounds"
	 * rectangle, whose width centres the page.
	 */
	private short[] textBounds = new short[4];
	private short[] boundsBuf = new short[4];
	
	/**
	 * Outer top and bottom of the gallery text rectangle before its 1-pixel inset, used to place
	 * the scroll arrows outside it.
	 */
	private short textTop;
	private short textBottom;
	private short textLeft;
	
	/**
	 * A startMode of 0 opens the language picker. Any other value is entered directly as the first
	 * state once loadResources finishes, after the saved language has been reloaded.
	 */
	public TitleScreen(byte startMode) {
		this.startMode = startMode;
		
		initCounter = 0;
	}
	
	public final void loadResources() {
		// Six stepLoading calls below advance the progress count, matching this total of 6.
		GameUtil.loadingTotal = 6;
		GameUtil.loadingStep = 0;
		
		BaseScreen.stepLoading();
		
		try {
			// A nonzero startMode skips the picker, so the saved language's strings must be loaded
			// here before any screen draws text.
			if(startMode != 0) {
				setLanguage(GameUtil.language);
				
				GameUtil.resetSession();
				
				GameUtil.saveSettings();
			}
			
			// The shared archive is loaded once and kept across screens.
			if(GameUtil.archive == null) {
				GameUtil.archive = ArchiveLoader.load("stuff.csa3");
			}
			
			BaseScreen.stepLoading();
			
			logoImage = GameUtil.loadImage("menulogo.png");
			
			BaseScreen.stepLoading();
			
			spinner = new Sprite(GameUtil.archive);
			
			spinner.setAnimation("spin1");
			
			if(terapSprite == null) {
				terapSprite = new Sprite(GameUtil.archive);
				
				terapSprite.setAnimation("terap");
				
				// Element 2 of the "terap" and "spin1" bounds and element 3 of "terap" are cached
				// so level select can place the icons left of their text lines.
				terapWidth = terapSprite.archive.getAnimBounds("terap")[2];
				
				terapOffset = terapSprite.archive.getAnimBounds("terap")[3];
				
				spinOffset = terapSprite.archive.getAnimBounds("spin1")[2];
			}
			
			rogueArchive = ArchiveLoader.load("rogues.csa3");
			
			rogueSprite = new Sprite(rogueArchive);
			
			// Starts the gallery sprite on animation 0; on entry, the gallery state moves it to
			// frame index rogueIndex + 1.
			rogueSprite.setAnimation(0, 1, 1);
			
			rogueFont = TextBox.create("9", 0x00fff799);
			
			BaseScreen.stepLoading();
			
			tileImage = GameUtil.loadImage("skyline_tile.png");
			
			BaseScreen.stepLoading();
			
			lightImage = GameUtil.loadImage("batlight.png");
			
			BaseScreen.stepLoading();
			
			// Panel layout hangs below the logo; without a logo it starts 20 pixels down. For
			// example, with a logo 60 high and a line height of 14, topY is 69, titleHeight 16 and
			// panelBottom 84.
			if(logoImage != null) {
				topY = (short)(logoImage.getHeight() + 9);
			} else {
				topY = 20;
			}
			
			panelWidth = 240;
			
			titleHeight = (short)(GameUtil.font.lineHeight() + 2);
			
			panelBottom = (short)(topY + titleHeight - 1);
			
			listWidth = 240;
			
			// Continuing the example, 304 - 84 = 220, and reserving the soft-key row of 14 + 2
			// leaves a listHeight of 204.
			listHeight = (short)(304 - panelBottom);
			
			// leave room for the soft key row
			listHeight -= GameUtil.font.lineHeight() + rowGap;
			
			listX = 4;
			listY = (short)(panelBottom + 4);
			
			// Inner area is inset 4 pixels on each side, so it is 8 smaller than the panel in each
			// direction: 232 by 196 in the example.
			listInnerWidth = (short)(listWidth - 8);
			listInnerHeight = (short)(listHeight - 8);
			
			// changeState runs last because entering a state may read the layout fields and
			// strings computed above.
			changeState(startMode);
		} catch(Exception e1) {}
	}
	
	public final void unloadResources() {
		// Strings are static, so after this call drawSoftKeys and every screen need setLanguage
		// again before they paint.
		strings = null;
		
		logoImage = null;
		tileImage = null;
		spinner = null;
		levelNames = null;
		lightImage = null;
		rogueFont = null;
		rogueSprite = null;
		rogueArchive = null;
		roguesTexts = null;
		
		PromoScreen.reset();
		
		GameUtil.releaseResources();
	}
	
	/**
	 * Reads every language-dependent text: section 1 of m.cxt for the menu strings, section 3 for
	 * level names and section 4 for gallery texts, plus help (h.cxt) and about (a.cxt).
	 */
	private void setLanguage(int language) {
		GameUtil.language = (byte)language;
		
		// load language dictionary
		{
			GameUtil.loadLanguage();
			
			// read menu strings
			strings = GameUtil.readStrings("m.cxt", 1);
			// hudTitle points to the same buffer as strings[28], which level select also uses as
			// its first stat label.
			hudTitle = strings[28];
			
			// read help screen text
			GameUtil.helpText = GameUtil.readString("h.cxt", 1);
		}
		
		versionText = GameUtil.readString("a.cxt", 1);
		
		levelNames = GameUtil.readStrings("m.cxt", 3);
		// The appends are spread between reads, but the result is always the about text, a space,
		// then "1.0.0".
		versionText.append(" ");
		roguesTexts = GameUtil.readStrings("m.cxt", 4);
		versionText.append("1.0.0");
		
		initialized = false;
	}
	
	// Leaves the current screen (event 3) and enters the given one (event 4).
	private void changeState(byte state) {
		if(screenState >= 0) {
			handleEvent((byte)3, null);
		}
		
		screenState = state;
		
		handleEvent((byte)4, null);
	}
	
	// Events: 1 = update, 2 = paint, 3 = leave, 4 = enter.
	private void handleEvent(byte event, Graphics graphics) {
		switch(screenState) {
			case 0: {
				// Language picker.
				switch(event) {
					case 2: {
						{
							// Picker draws its own heading because selectTitles holds Strings,
							// while drawCenteredText takes a StringBuffer; the layout matches
							// drawCenteredText.
							GameUtil.setClip(graphics, 0, 0, 240, 304);
							
							int centerX = panelWidth >> 1;
							
							int centerY = topY;
							
							centerY += (titleHeight >> 1);
							
							// draw title text
							GameUtil.font.drawString(graphics, selectTitles[languageIndex], centerX, centerY, 1 | 1 << 1);
							
							graphics.setColor(0x00ffffff);
							
							int lineY = centerY;
							
							lineY += (GameUtil.font.lineHeight() >> 1) + 2;
							
							// draw dividing line
							int inset = 20;
							
							drawDivider(graphics, inset, 240 - inset, lineY);
							
							// list area
							GameUtil.setClip(graphics, listX, listY, listInnerWidth, listInnerHeight);
							
							int y = listY;
							
							// draw language names
							for(int i = 0; i < languageNames.length; i++) {
								// selected item
								boolean selected = i == languageIndex;
								
								String text = languageNames[i];
								
								{
									// highlight the current option
									if(selected) {
										graphics.setColor(0x00ff0000);
										
										graphics.fillRect(0, y, listWidth - 2, GameUtil.font.lineHeight() + rowGap);
									}
									
									GameUtil.font.drawString(graphics, text, 120, y + (rowGap >> 1), 1);
								}
								
								y += GameUtil.font.lineHeight() + rowGap;
							}
							
							GameUtil.setClip(graphics, 0, 0, 240, 304);
							
							int softKeyY = 304;
							
							softKeyY -= GameUtil.font.lineHeight() + rowGap;
							
							// draw "SELECT" soft key
							GameUtil.font.drawString(graphics, selectLabels[languageIndex], 2, softKeyY, 0);
						}
						
						break;
					} case 1: {
						// Key codes 2 and 4 move the highlight back and forward, clamped to the
						// six languages.
						if(GameUtil.wasPressed(2) && languageIndex > 0) {
							languageIndex--;
						}
						
						if(GameUtil.wasPressed(4) && languageIndex < languageNames.length - 1) {
							languageIndex++;
						}
						
						// Choosing loads that language's strings before leaving, since the next
						// screens index strings.
						if(GameUtil.wasPressed(2097153)) {
							setLanguage(languageIndex);
							
							changeState((byte)1);
						}
						
						break;
					}
				}
				
				break;
			} case 1: {
				// Sound prompt: select turns sound on, cancel turns it off.
				switch(event) {
					case 2: {
						drawCenteredText(graphics, strings[27]);
						
						drawSoftKeys(graphics, (short)11, (short)12);
						
						break;
					} case 1: {
						// Either answer is saved immediately. The promo screen comes next only
						// when PromoScreen reports location 0; otherwise the main menu opens.
						boolean back = false;
						
						if(GameUtil.wasPressed(2097153)) {
							GameUtil.setSound(true);
							
							GameUtil.saveSettings();
							
							back = true;
						} else if(GameUtil.wasPressed(4194304)) {
							GameUtil.setSound(false);
							
							GameUtil.saveSettings();
							
							back = true;
						}
						
						if(back) {
							if(PromoScreen.isEnabled() && PromoScreen.getLocation() == 0) {
								changeState((byte)13);
							} else {
								changeState((byte)2);
							}
						}
						
						break;
					}
				}
				
				break;
			} case 2: {
				// Main menu.
				switch(event) {
					case 2: {
						int y = topY;
						
						// list area
						GameUtil.setClip(graphics, listX, topY, listInnerWidth, listInnerHeight + titleHeight);
						
						// draw menu item strings
						for(int i = 0; i < menuItems.length; i++) {
							drawMenuItem(graphics, menuItems[i], y, i == menuIndex);
							
							y += GameUtil.font.lineHeight() + rowGap;
						}
						
						drawSoftKeys(graphics, (short)18, (short)20);
						
						break;
					} case 4: {
						// Slots counted: six fixed entries (5 + 1), plus one when the promo
						// supplies a menu title at location 1, so max is 6 or 7 and top ends on
						// the last slot.
						if(menuItems == null) {
							int max = 5;
							
							max++;
							
							boolean promoItem = false;
							
							if(PromoScreen.isEnabled() && PromoScreen.getLocation() == 1 && PromoScreen.getMenuTitle() != null) {
								promoItem = true;
							}
							
							if(promoItem) {
								max++;
							}
							
							menuItems = new StringBuffer[max];
							
							menuActions = new byte[max];
							
							int top = 0;
							
							// menu option strings and the states they open
							menuItems[top] = strings[0];
							menuActions[top++] = 8;
							menuItems[top] = strings[1];
							menuActions[top++] = 3;
							menuItems[top] = strings[2];
							menuActions[top++] = 10;
							menuItems[top] = strings[26];
							menuActions[top++] = 12;
							
							if(promoItem) {
								menuItems[top] = new StringBuffer(PromoScreen.getMenuTitle());
								menuActions[top++] = 13;
							}
							
							menuItems[top] = strings[3];
							menuActions[top++] = 5;
							menuItems[top] = strings[4];
							// The final slot is filled without top++ because it is the last index,
							// max - 1.
							menuActions[top] = 4;
						}
						
						break;
					} case 1: {
						if(GameUtil.wasPressed(2)) {
							// Selection is clamped to 0..length-1 and does not wrap.
							menuIndex = (byte)Math.max(menuIndex - 1, 0);
						}
						
						if(GameUtil.wasPressed(4)) {
							menuIndex = (byte)Math.min(menuIndex + 1, menuItems.length - 1);
						}
						
						if(GameUtil.wasPressed(2097153)) {
							// If findUnlockedLevel gives 0 or less, the first entry starts level 0
							// directly instead of opening level select. The return skips the
							// cancel check for this frame.
							if(menuIndex == 0 && GameScene.findUnlockedLevel() <= 0) {
								{
									GameUtil.startLevel(0);
									
									return;
								}
							}
							
							changeState(menuActions[menuIndex]);
						}
						
						if(GameUtil.wasPressed(4194304)) {
							// Cancel asks strings[22]: the first answer returns here (state 2),
							// the second goes to exit (state 7).
							enterConfirm((short)22, (byte)7, (byte)2);
						}
						
						break;
					}
				}
				
				break;
			} case 3: {
				// Options: sound toggle and progress reset.
				switch(event) {
					case 2: {
						int y = listY;
						
						// Buffer is rebuilt every paint so the label always shows the current
						// sound setting: strings[17] when sound is on, strings[16] when off.
						optionBuffer.setLength(0);
						optionBuffer.append(strings[5]);
						optionBuffer.append(" ");
						
						optionBuffer.append(strings[GameUtil.isSoundOn() ? 17 : 16]);
						
						drawCenteredText(graphics, strings[1]);
						
						// list area
						GameUtil.setClip(graphics, listX, listY, listInnerWidth, listInnerHeight);
						
						drawMenuItem(graphics, optionBuffer, y, optionIndex == 0);
						
						y += GameUtil.font.lineHeight() + rowGap;
						
						drawMenuItem(graphics, strings[25], y, optionIndex == 1);
						
						drawSoftKeys(graphics, (short)18, (short)19);
						
						break;
					} case 1: {
						if(GameUtil.wasPressed(2) && optionIndex > 0) {
							optionIndex--;
						}
						
						if(GameUtil.wasPressed(4) && optionIndex < 1) {
							optionIndex++;
						}
						
						// Confirm on row 0 toggles and saves sound at once. On row 1 it asks
						// strings[24], where the second answer resets progress (state 9) and the
						// first returns to options (state 3).
						if(optionIndex == 0) {
							// toggle sound and save the setting
							if(GameUtil.wasPressed(2097153)) {
								GameUtil.setSound(!GameUtil.isSoundOn());
								
								GameUtil.saveSettings();
							}
						} else {
							// ask before resetting progress
							if(GameUtil.wasPressed(2097153)) {
								enterConfirm((short)24, (byte)9, (byte)3);
							}
						}
						
						if(GameUtil.wasPressed(4194304)) {
							changeState((byte)2);
						}
						
						break;
					} case 4: {
						optionIndex = 0;
						
						break;
					}
				}
				
				break;
			} case 5: {
				// Help text: down scrolls (clamped to the last page), up scrolls back, cancel returns to the menu.
				switch(event) {
					case 2: {
						int startY = listY;
						
						// Text is shifted up by whole rows: with scrollPos 3 and a line height of
						// 14 it starts 42 pixels above listY, and the clip hides the rows above.
						startY -= scrollPos * GameUtil.font.lineHeight();
						
						drawCenteredText(graphics, strings[3]);
						
						// list area
						GameUtil.setClip(graphics, listX, listY, listInnerWidth, visibleRows * GameUtil.font.lineHeight());
						
						try {
							// scrollMax is refreshed from drawWrapped's return on every paint, for
							// update to clamp against on the next tick.
							scrollMax = (short)GameUtil.font.drawWrapped(graphics, GameUtil.helpText, 120, startY, listInnerWidth, 1);
						} catch(Exception e1) {}
						
						// draw back soft key
						drawSoftKeys(graphics, (short)-1, (short)19);
						
						if(scrollPos != 0) {
							drawVerticalArrow(graphics, 120 - 8, listHeight + panelBottom, 1);
						}
						
						// Down arrow appears while lines remain below, for example scrollPos 5
						// with 20 lines and 13 visible rows.
						if(scrollPos < scrollMax - visibleRows) {
							drawVerticalArrow(graphics, 120 + 8, listHeight + panelBottom + 9, -1);
						}
						
						break;
					} case 1: {
						// isHeld, not wasPressed, so holding the key scrolls one row per tick. The
						// upper limit is total lines minus visible rows, never below 0: 20 lines
						// with 13 visible stop at 7.
						if(GameUtil.isHeld(4)) {
							scrollPos = (short)Math.min(scrollPos + 1, Math.max(0, scrollMax - visibleRows));
						}
						
						if(GameUtil.isHeld(2)) {
							scrollPos = (short)Math.max(scrollPos - 1, 0);
						}
						
						if(GameUtil.wasPressed(4194304)) {
							changeState((byte)2);
						}
						
						break;
					} case 4: {
						scrollPos = 0;
						scrollMax = 0;
						
						// scrollMax is zeroed on entry, so until the first paint the limit stays 0
						// and no scrolling happens.
						visibleRows = listInnerHeight / GameUtil.font.lineHeight();
						
						break;
					}
				}
				
				break;
			} case 4: {
				// About text with version, scrolled like the help text.
				switch(event) {
					case 2: {
						int y = listY;
						
						y -= aboutPos * GameUtil.font.lineHeight();
						
						drawCenteredText(graphics, strings[4]);
						
						// list area
						GameUtil.setClip(graphics, listX, listY, listInnerWidth, visibleRows * GameUtil.font.lineHeight());
						
						// Same scrolling scheme as help, applied to the about text with its
						// appended version.
						aboutMax = (short) GameUtil.font.drawWrapped(graphics, versionText, 120, y, listInnerWidth, 1);
						
						// draw back soft key
						drawSoftKeys(graphics, (short)-1, (short)19);
						
						if(aboutPos != 0) {
							drawVerticalArrow(graphics, 120 - 8, listHeight + panelBottom, 1);
						}
						
						if(aboutPos < aboutMax - visibleRows) {
							drawVerticalArrow(graphics, 120 + 8, listHeight + panelBottom + 9, -1);
						}
						
						break;
					} case 1: {
						if(GameUtil.isHeld(4)) {
							aboutPos = (short)Math.min(aboutPos + 1, Math.max(0, aboutMax - visibleRows));
						}
						
						if(GameUtil.isHeld(2)) {
							aboutPos = (short)Math.max(aboutPos - 1, 0);
						}
						
						if(GameUtil.wasPressed(4194304)) {
							changeState((byte)2);
						}
						
						break;
					} case 4: {
						aboutPos = 0;
						aboutMax = 0;
						
						visibleRows = listInnerHeight / GameUtil.font.lineHeight();
						
						break;
					}
				}
				
				break;
			} case 10: {
				handleScoreTable(event, graphics, false);
				
				break;
			} case 11: {
				handleScoreTable(event, graphics, true);
				
				break;
			} case 12: {
				// Character gallery.
				switch(event) {
					case 2: {
						// The page sprite is drawn at textLeft, the x that centres the archive's
						// "bounds" width on the 240-pixel screen.
						rogueSprite.draw(graphics, textLeft, topY);
						
						drawSoftKeys(graphics, (short)-1, (short)19);
						
						{
							// text area
							GameUtil.setClip(graphics, textBounds[0], textBounds[1], textBounds[2], textBounds[3]);
							
							// Text is centred in textBounds and shifted up rowScroll rows; the
							// return value updates rowCount for clamping.
							rowCount = rogueFont.drawWrapped(graphics, roguesTexts[rogueIndex], textBounds[0] + (textBounds[2] >> 1), textBounds[1] - rowScroll * GameUtil.font.lineHeight(), textBounds[2], 1);
						}
						
						{
							GameUtil.setClip(graphics, 0, 0, 240, 304);
							
							// scroll arrows
							if(rowScroll != 0) {
								drawVerticalArrow(graphics, textBounds[0] + (textBounds[2] >> 1), textTop - 12, 1);
							}
							
							// Down arrow shows while wrapped rows remain below the visible ones.
							if(rowScroll < rowCount - visibleRows) {
								drawVerticalArrow(graphics, textBounds[0] + (textBounds[2] >> 1), textBottom + 12, -1);
							}
							
							if(rogueIndex != 0) {
								drawHorizontalArrow(graphics, 105 + 5, 152 + (GameUtil.font.lineHeight() << 1), -1);
							}
							
							// rogueIndex runs 0..5, so the right arrow hides on the last page and
							// the left arrow on the first.
							if(rogueIndex != 5) {
								drawHorizontalArrow(graphics, 225 - 95, 152 + (GameUtil.font.lineHeight() << 1), 1);
							}
						}
						
						break;
					} case 1: {
						rogueSprite.update();
						
						// page flip; input only while the animation is idle
						if(rogueSprite.isIdle()) {
							if(pendingDir != 0) {
								rogueSprite.setIndex(rogueIndex + 1);
								
								pendingDir = 0;
							}
							
							// Going forward plays animation rogueIndex (the new page) with third
							// argument 1. Going back plays animation rogueIndex + 1 (the old page)
							// with -1. Both reset the text scroll.
							if(GameUtil.wasPressed(16) && rogueIndex < 5) {
								rowScroll = 0;
								pendingDir = 1;
								rogueIndex++;
								
								rogueSprite.setAnimation(rogueIndex, 1, 1);
							}
							
							if(GameUtil.wasPressed(8) && rogueIndex > 0) {
								rowScroll = 0;
								pendingDir = -1;
								rogueIndex--;
								
								rogueSprite.setAnimation(rogueIndex + 1, 1, -1);
							}
							
							if(GameUtil.isHeld(2) && rowScroll > 0) {
								rowScroll--;
							}
							
							if(GameUtil.isHeld(4) && rowScroll < rowCount - visibleRows) {
								rowScroll++;
							}
						}
						
						if(GameUtil.wasPressed(4194304)) {
							changeState((byte)2);
						}
						
						break;
					} case 4: {
						{
							pendingDir = 0;
							rowScroll = 0;
							rogueIndex = 0;
							
							rogueSprite.setIndex(rogueIndex + 1);
							
							// Reads the "text" and "bounds" rectangles of the archive's first
							// frame; these are relative to the sprite and are shifted onto the
							// screen below.
							rogueArchive.getNamedRect(0, 0, "text", textBounds);
							
							rogueArchive.getNamedRect(0, 0, "bounds", boundsBuf);
							
							// Shift binds after the subtraction, so this is (240 - width) / 2: a
							// width of 200 gives textLeft 20.
							textLeft = (short)(240 - boundsBuf[2] >> 1);
							
							textBounds[0] += textLeft;
							textBounds[1] += topY;
							
							textTop = textBounds[1];
							textBottom = (short)(textBounds[1] + textBounds[3]);
							
							// Inset 1 pixel on every side, keeping the text off the frame's edge.
							textBounds[0]++;
							textBounds[1]++;
							textBounds[2] -= 2;
							textBounds[3] -= 2;
							
							visibleRows = textBounds[3] / GameUtil.font.lineHeight();
							
							// shrink the text area to whole rows, centered vertically
							short fitHeight = (short)(visibleRows * GameUtil.font.lineHeight());
							
							// Remaining height is split evenly above and below. For example, 88
							// pixels with a line height of 14 fit 6 rows (84 pixels), so the top
							// moves down 2.
							textBounds[1] += (textBounds[3] - fitHeight) >> 1;
							
							textBounds[3] = fitHeight;
						}
						
						break;
					}
				}
				
				break;
			} case 9: {
				// Reset progress and high scores.
				if(event == 1) {
					for(int i = 0; i < GameScene.levelProgress.length; i++) {
						GameScene.levelProgress[i] = 0;
					}
					
					highScoreNames = new byte[][] {
						{ 'B', 'A', 'T' },
						{ 'M', 'A', 'N' },
						{ 'J', 'O', 'K' },
						{ 'P', 'E', 'N' },
						{ 'R', 'I', 'D' }
					};
					
					highScores = new int[] {
						500,
						400,
						300,
						200,
						100
					};
					
					// The fresh arrays replace the live table, so any working copies are refilled
					// on the next score-screen entry.
					GameUtil.commitScores();
					
					changeState((byte)3);
				}
				
				break;
			} case 8: {
				// Level select.
				switch(event) {
					case 2: {
						drawCenteredText(graphics, strings[23]);
						
						drawSoftKeys(graphics, (short)18, (short)19);
						
						{
							int y = listY;
							
							// Each progress word packs three fields: bits 24-31, bits 16-23, and
							// the low 15 bits. For example, 0x05030012 gives value 5,
							// collectibleCount 3 and tileCount 18.
							int value = GameScene.levelProgress[levelIndex] >>> 24;
							int collectibleCount = GameScene.levelProgress[levelIndex] >> 16 & 0xff;
							int tileCount = GameScene.levelProgress[levelIndex] & 0x7fff;
							
							y += 8;
							
							// Arrows sit 20 pixels beyond each end of the centred level name.
							int arrowOffset = (GameUtil.font.stringWidth(levelNames[levelIndex]) >> 1) + 20;
							
							// level name with previous/next arrows
							GameUtil.font.drawString(graphics, levelNames[levelIndex], 120, y, 1);
							
							if(levelIndex > 0) {
								drawHorizontalArrow(graphics, 120 - arrowOffset, y + (GameUtil.font.lineHeight() >> 1), -1);
							}
							
							if(levelIndex < levelCount) {
								drawHorizontalArrow(graphics, arrowOffset + 120, y + (GameUtil.font.lineHeight() >> 1), 1);
							}
							
							// terapOffset pushes the first stat line down, and the sprite is drawn
							// one line below the text's y.
							y += GameUtil.font.lineHeight() + rowGap + terapOffset;
							
							GameUtil.textBuffer.setLength(0);
							
							GameUtil.textBuffer.append(strings[28]);
							
							GameUtil.textBuffer.append("  :  ");
							
							GameUtil.textBuffer.append(collectibleCount);
							
							GameUtil.textBuffer.append("/");
							
							GameUtil.textBuffer.append(tileCount);
							
							int textWidth = GameUtil.font.stringWidth(GameUtil.textBuffer) >> 1;
							
							GameUtil.font.drawString(graphics, GameUtil.textBuffer, 120 + 2, y, 1);
							
							// The icon ends where the centred text begins: 120 minus half the text
							// width, minus the cached animation width.
							terapSprite.draw(graphics, 120 - (terapWidth + textWidth), y + GameUtil.font.lineHeight());
							
							y += GameUtil.font.lineHeight() + rowGap + 6;
							
							GameUtil.textBuffer.setLength(0);
							
							GameUtil.textBuffer.append(strings[29]);
							
							GameUtil.textBuffer.append("  :  ");
							
							GameUtil.textBuffer.append(value);
							
							textWidth = GameUtil.font.stringWidth(GameUtil.textBuffer) >> 1;
							
							GameUtil.font.drawString(graphics, GameUtil.textBuffer, 120 + 2, y, 1);
							
							spinner.draw(graphics, 120 - (spinOffset + textWidth), y + GameUtil.font.lineHeight());
						}
						
						break;
					} case 1: {
						if(GameUtil.wasPressed(16)) {
							// Key codes 16 and 8 step through levels, clamped to 0..levelCount
							// inclusive.
							levelIndex = (short)Math.min(levelCount, levelIndex + 1);
						}
						
						if(GameUtil.wasPressed(8)) {
							levelIndex = (short)Math.max(0, levelIndex - 1);
						}
						
						if(GameUtil.wasPressed(2097153)) {
							GameUtil.startLevel(levelIndex);
							
							// Break leaves update at once after starting the level, skipping the
							// cancel check and sprite updates.
							break;
						}
						
						if(GameUtil.wasPressed(4194304)) {
							changeState((byte)2);
						}
						
						spinner.update();
						terapSprite.update();
						
						break;
					} case 4: {
						levelIndex = 0;
						
						if(extendedMode) {
							levelCount = (short)(GameScene.levelStages.length - 1);
						} else {
							levelCount = (short)GameScene.findUnlockedLevel();
						}
						
						break;
					}
				}
				
				break;
			} case 6: {
				// Yes/no prompt titled by strings[confirmText].
				switch(event) {
					case 2: {
						drawCenteredText(graphics, strings[confirmText]);
						
						GameUtil.setClip(graphics, listX, listY, listInnerWidth, listInnerHeight);
						
						int y = listY;
						
						// strings[12] is row 0 and leads to noState; strings[11] is row 1 and
						// leads to yesState. No key code besides 2097153 leaves this prompt.
						drawMenuItem(graphics, strings[12], y, confirmIndex == 0);
						
						y += GameUtil.font.lineHeight() + rowGap;
						
						drawMenuItem(graphics, strings[11], y, confirmIndex == 1);
						
						drawSoftKeys(graphics, (short)18, (short)-1);
						
						break;
					} case 1: {
						if(GameUtil.isHeld(2) && confirmIndex > 0) {
							confirmIndex--;
						}
						
						if(GameUtil.isHeld(4) && confirmIndex < 1) {
							confirmIndex++;
						}
						
						if(GameUtil.wasPressed(2097153)) {
							if(confirmIndex == 0) {
								changeState(noState);
							} else {
								changeState(yesState);
							}
						}
						
						break;
					} case 4: {
						confirmIndex = 0;
						
						break;
					}
				}
				
				break;
			} case 7: {
				// Exit.
				if(event == 4) {
					// Exit acts on entry: promo location 2 shows the promo first, and state 13
					// then quits when it finishes.
					if(PromoScreen.isEnabled() && PromoScreen.getLocation() == 2) {
						changeState((byte)13);
					} else {
						GameUtil.quitGame();
					}
				}
				
				break;
			} case 13: {
				// Screen run by PromoScreen.
				switch(event) {
					case 1: {
						PromoScreen.update();
						
						// When the promo finishes, location 2 quits the game; any other location
						// returns to the main menu.
						if(PromoScreen.isFinished()) {
							if(PromoScreen.getLocation() == 2) {
								GameUtil.quitGame();
							} else {
								changeState((byte)2);
							}
						}
						
						break;
					} case 2: {
						PromoScreen.paint(graphics);
						
						break;
					} case 4: {
						PromoScreen.prepare();
						
						break;
					}
				}
				
				break;
			}
		}
	}
	
	/**
	 * Resets the clip to the full 240×304 area first, so rows can be drawn after a narrower clip
	 * was set. The highlight and text layout match the picker rows.
	 */
	private void drawMenuItem(Graphics graphics, StringBuffer buffer, int y, boolean selected) {
		GameUtil.setClip(graphics, 0, 0, 240, 304);
		
		{
			// highlight the current option
			if(selected) {
				graphics.setColor(0x00ff0000);
				
				graphics.fillRect(0, y, listWidth - 2, GameUtil.font.lineHeight() + rowGap);
			}
			
			GameUtil.font.drawString(graphics, buffer, 120, y + (rowGap >> 1), 1);
		}
	}
	
	// Opens the yes/no prompt; the first option leads to noValue, the second to yesValue.
	private void enterConfirm(short text, byte yesValue, byte noValue) {
		confirmText = text;
		noState = noValue;
		yesState = yesValue;
		
		changeState((byte)6);
	}
	
	private void handleScoreTable(int event, Graphics graphics, boolean enteringName) {
		switch (event) {
			case 2: {
				{
					drawCenteredText(graphics, strings[2]);
					
					// list area
					GameUtil.setClip(graphics, listX, listY, listInnerWidth, 304);
					
					GameUtil.textBuffer.setLength(0);
					
					int nameWidth = GameUtil.font.stringWidth("WWWW");
					int rankWidth = GameUtil.font.stringWidth("99.");
					
					// Centres the three columns: (240 - total) >> 1, since the shift binds after
					// the subtraction. Widths of 40, 20 and 36 give x = 72.
					int x = 240 - (nameWidth + rankWidth + GameUtil.font.stringWidth("9999")) >> 1;
					
					int y = listY;
					
					// draw high scores
					for(int i = 0; i < namesCopy.length; i++) {
						// draw placement text
						{
							GameUtil.textBuffer.setLength(0);
							
							GameUtil.textBuffer.append(i + 1);
							
							GameUtil.textBuffer.append('.');
							
							GameUtil.font.drawString(graphics, GameUtil.textBuffer, x, y, 0);
						}
						
						// draw player name
						{
							GameUtil.textBuffer.setLength(0);
							
							// Only the first nameLength bytes of a name are appended.
							for(int j = 0; j < GameUtil.nameLength(namesCopy[i]); j++) {
								GameUtil.textBuffer.append((char)namesCopy[i][j]);
							}
							
							GameUtil.font.drawString(graphics, GameUtil.textBuffer, x + rankWidth, y, 0);
						}
						
						// draw score value
						{
							GameUtil.textBuffer.setLength(0);
							
							GameUtil.textBuffer.append(scoresCopy[i]);
							
							GameUtil.font.drawString(graphics, GameUtil.textBuffer, x + rankWidth + nameWidth, y, 0);
						}
						
						y += GameUtil.font.lineHeight();
					}
					
					// draw name entry guide
					if(enteringName) {
						// name entry row
						{
							int entryY = y + GameUtil.font.lineHeight();
							
							int charWidth = GameUtil.font.stringWidth("W");
							
							int spaceWidth = GameUtil.font.stringWidth(" ");
							
							// Three character cells with two gaps; x = (240 - totalWidth) / 2
							// centres the slots, each marked by an underline.
							int totalWidth = (charWidth * 3) + (spaceWidth << 1);
							
							x = 240 - totalWidth >> 1;
							
							// draw entered initials
							for(int i = 0; i < 3; i++) {
								GameUtil.textBuffer.setLength(0);
								
								// Empty slots hold 0 and are drawn only as an underline.
								if(namesCopy[newScoreRow][i] > 0) {
									GameUtil.textBuffer.append((char)namesCopy[newScoreRow][i]);
									
									GameUtil.font.drawString(graphics, GameUtil.textBuffer, x + (charWidth >> 1), entryY, 1);
								}
								
								// current character blinks red
								if(GameUtil.cursorColumn() == i && (GameUtil.ticks & 8L) == 0) {
									graphics.setColor(0x00ff0000);
								} else {
									graphics.setColor(0x00ffffff);
								}
								
								graphics.drawLine(x, entryY + GameUtil.font.lineHeight(), x + charWidth, entryY + GameUtil.font.lineHeight());
								
								x += charWidth + spaceWidth;
							}
						}
					}
					
					if(enteringName) {
						// the left soft key appears once a name has been entered
						if(namesCopy[newScoreRow][0] != 0) {
							drawSoftKeys(graphics, (short)18, (short)30);
						} else {
							drawSoftKeys(graphics, (short)-1, (short)30);
						}
					} else {
						drawSoftKeys(graphics, (short)-1, (short)19);
					}
				}
				
				break;
			} case 1: {
				// name entry for a new high score
				if(enteringName) {
					GameUtil.updateNameEntry();
					
					// Commit needs at least the first letter. The entire working table is copied
					// back into the live arrays element by element, then saved.
					if(GameUtil.wasPressed(2097152) && namesCopy[newScoreRow][0] != 0) {
						// copy the edited table back
						for(int i = 0; i < 5; i++) {
							highScores[i] = scoresCopy[i];
							
							for(int j = 0; j < 3; j++) {
								highScoreNames[i][j] = namesCopy[i][j];
							}
						}
						
						// commit high score data
						GameUtil.saveScores();
						GameUtil.commitScores();
						
						// stop name edit
						GameUtil.scoreEditing = false;
						
						changeState((byte)2);
					}
					
					// cancel name entry
					if(GameUtil.wasPressed(4194304)) {
						GameUtil.scoreEditing = false;
						
						changeState((byte)2);
					}
				} else // back to the menu
				if(GameUtil.wasPressed(4194304)) {
					GameUtil.saveScores();
					
					changeState((byte)2);
				}
				
				break;
			} case 4: {
				{
					// work on a copy of the high score table
					for(int i = 0; i < 5; i++) {
						scoresCopy[i] = highScores[i];
						
						for(int j = 0; j < 3; j++) {
							namesCopy[i][j] = highScoreNames[i][j];
						}
					}
					
					newScoreRow = -1;
					
					if(enteringName) {
						// Finds the first row the score beats and moves each lower row down one,
						// dropping the last. With 500,400,300,200,100 and a score of 350, row 2 is
						// taken and the table becomes 500,400,350,300,200.
						for(int i = 0; i < scoresCopy.length; i++) {
							// high score achieved
							if(GameScene.score > scoresCopy[i]) {
								newScoreRow = i;
								
								// shift lower scores down
								for(int j = scoresCopy.length - 1; j > newScoreRow; j--) {
									scoresCopy[j] = scoresCopy[j - 1];
									
									for(int t = 0; t < namesCopy[0].length; t++) {
										namesCopy[j][t] = namesCopy[j - 1][t];
									}
								}
								
								break;
							}
						}
						
						if(newScoreRow >= 0) {
							// New row starts with an empty name (all zeros), which keeps the
							// commit key disabled until a letter is entered.
							for(int i = 0; i < namesCopy[newScoreRow].length; i++) {
								namesCopy[newScoreRow][i] = 0;
							}
							
							scoresCopy[newScoreRow] = GameScene.score;
							
							// begin entering the name
							GameUtil.enterName(namesCopy[newScoreRow]);
						} else {
							// no high score achieved: just show the table
							changeState((byte)10);
							
							return;
						}
					}
				}
				
				break;
			}
		}
	}
	
	public final void tick() {
		if(tileImage != null) {
			// skyline tile scrolls back and forth
			{
				// Two tile copies are drawn side by side, so the scroll may go up to twice the
				// width minus the 240-pixel screen. For example, a tile 160 wide gives endX 80.
				int endX = (tileImage.getWidth() << 1) - 240;
				
				scrollX += scrollDir;
				
				if(scrollX >= endX) {
					scrollDir = -scrollDir;
					scrollX = endX;
				} else if(scrollX < 0) {
					scrollX = 0;
					scrollDir = -scrollDir;
				}
			}
		}
		
		if(lightImage != null) {
			lightAngle += 2;
			
			if(lightAngle >= 360) {
				lightAngle -= 360;
			}
			
			// searchlight follows a figure-eight around the screen center
			lightX = 120;
			
			// x follows sin(angle) while y follows cos(2·angle), so y completes two cycles per x
			// cycle, tracing the figure-eight. The >>16 scales the products to offsets up to 60
			// and 38 around (120, 152).
			lightX += (GameUtil.sin(lightAngle) * 60) >> 16;
			
			lightY = 152;
			
			lightY += (GameUtil.cos((lightAngle << 1) % 360) * 38) >> 16;
			
			// Subtracting half the image size makes lightX and lightY the top-left corner for
			// drawImage, so the image is centred on the path.
			lightX -= lightImage.getWidth() >> 1;
			lightY -= lightImage.getHeight() >> 1;
		}
		
		handleEvent((byte)1, null);
	}
	
	public final void render(Graphics graphics) {
		// draw gradient
		for(int i = 0; i < 64; i++) {
			graphics.setColor(i * 44 >> 6, i * 45 >> 6, i * 65 >> 6);
			
			graphics.fillRect(0, i * 304 >> 6, 240, 5);
		}
		
		if(lightImage != null) {
			graphics.drawImage(lightImage, lightX, lightY, 0);
		}
		
		if(tileImage != null) {
			graphics.drawImage(tileImage, -scrollX, 304 - tileImage.getHeight(), 0);
			
			graphics.drawImage(tileImage, -scrollX + tileImage.getWidth(), 304 - tileImage.getHeight(), 0);
		}
		
		// The logo is centred at the top but hidden in the promo state (13).
		if(logoImage != null && screenState != 13) {
			graphics.drawImage(logoImage, 240 - logoImage.getWidth() >> 1, 0, 0);
		}
		
		// Background comes first, then the current state paints over it.
		handleEvent((byte)2, graphics);
	}
	
	private static void drawDivider(Graphics graphics, int x1, int x2, int y) {
		graphics.setColor(0x00ffffff);
		
		// A solid white middle lies between x1+64 and x2-64, while the outer 64 pixels at each end
		// brighten from 0 to 252 grey in steps of 4. With 20 and 220, the solid span is 84..156.
		graphics.drawLine(x1 + 64, y, x2 - 64, y);
		
		// fade both ends in from black
		int i = 0;
		int j = 0;
		
		while(j < 64) {
			graphics.setColor(i, i, i);
			
			graphics.drawLine(x1 + j, y, x1 + j, y);
			graphics.drawLine(x2 - j, y, x2 - j, y);
			
			i += 4;
			j++;
		}
	}
	
	/**
	 * Title band shared by most screens: text centred at half panelWidth in the band, with a
	 * fading divider just under it.
	 */
	private void drawCenteredText(Graphics graphics, StringBuffer buffer) {
		GameUtil.setClip(graphics, 0, 0, 240, 304);
		
		int centerX = panelWidth >> 1;
		
		int centerY = topY;
		
		centerY += (titleHeight >> 1);
		
		// draw title text
		GameUtil.font.drawString(graphics, buffer, centerX, centerY, 1 | 1 << 1);
		
		graphics.setColor(0x00ffffff);
		
		int lineY = centerY;
		
		lineY += (GameUtil.font.lineHeight() >> 1) + 2;
		
		int inset = 20;
		
		drawDivider(graphics, inset, 240 - inset, lineY);
	}
	
	public static void drawSoftKeys(Graphics graphics, short left, short right) {
		GameUtil.setClip(graphics, 0, 0, 240, 304);
		
		StringBuffer lSoft = null;
		StringBuffer rSoft = null;
		
		if(left >= 0) {
			lSoft = strings[left];
		}
		
		if(right >= 0) {
			rSoft = strings[right];
		}
		
		// Each label gets 2 pixels of padding. Both are centred in a column as wide as the wider
		// label, so they sit symmetrically: widths of 30 and 40 centre them at 20 and 220.
		int lWidth = lSoft != null ? GameUtil.font.stringWidth(lSoft) + 2 : 0;
		int rWidth = rSoft != null ? GameUtil.font.stringWidth(rSoft) + 2 : 0;
		
		int availableWidth = Math.max(lWidth, rWidth);
		
		int lineHeight = GameUtil.font.lineHeight();
		
		lineHeight += rowGap;
		
		// draw left soft key
		if(lSoft != null) {
			GameUtil.font.drawString(graphics, lSoft, availableWidth >> 1, 304 - lineHeight, 1);
		}
		
		// a wide left label no longer pushes the right one
		if(lWidth >= 48) {
			lWidth = 0;
		}
		
		availableWidth = Math.max(lWidth, rWidth);
		
		// draw right soft key
		if(rSoft != null) {
			GameUtil.font.drawString(graphics, rSoft, 240 - (availableWidth >> 1), 304 - lineHeight, 1);
		}
	}
	
	// Vertical scroll arrow: dir +1 points up with apex at y and base 8 below; dir -1 points down.
	// Drawn bright while the matching key is held.
	private static void drawVerticalArrow(Graphics graphics, int x, int y, int dir) {
		// The up arrow starts one pixel below y and lights while key code 2 is held; the down
		// arrow has its apex at y and lights while code 4 is held. Both are 8 wide and 8 tall.
		if(dir > 0) {
			y++;
			
			if(GameUtil.isHeld(2)) {
				graphics.setColor(0x00fff799);
			} else {
				graphics.setColor(0x008f8709);
			}
			
			GameUtil.fillTriangle(graphics, x, y, x - 4, y + 8, x + 4, y + 8);
		} else if(dir < 0) {
			if(GameUtil.isHeld(4)) {
				graphics.setColor(0x00fff799);
			} else {
				graphics.setColor(0x008f8709);
			}
			
			GameUtil.fillTriangle(graphics, x, y, x + 4, y - 8, x - 4, y - 8);
		}
	}
	
	// Horizontal arrow: dir -1 points left (apex at x), dir +1 points right; held keys light it.
	private static void drawHorizontalArrow(Graphics graphics, int x, int y, int dir) {
		// The left arrow lights while key code 8 is held and the right while 16 is held, matching
		// the keys that page the gallery and level select.
		if(dir < 0) {
			if(GameUtil.isHeld(8)) {
				graphics.setColor(0x00fff799);
			} else {
				graphics.setColor(0x008f8709);
			}
			
			GameUtil.fillTriangle(graphics, x, y, x + 8, y - 4, x + 8, y + 4);
		} else if(dir > 0) {
			if(GameUtil.isHeld(16)) {
				graphics.setColor(0x00fff799);
			} else {
				graphics.setColor(0x008f8709);
			}
			
			GameUtil.fillTriangle(graphics, x, y, x - 8, y - 4, x - 8, y + 4);
		}
	}
	
}
