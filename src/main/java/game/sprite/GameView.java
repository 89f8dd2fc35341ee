/*
 * Runs the whole game on a 128x128 full-screen canvas. A background thread in run keeps requesting
 * repaints, and paint dispatches on the screen field to draw one frame and advance one state:
 * splash images, sound prompt, menu, level loading, play through Level, scrolling text, result
 * tally and high scores. Key events become bit flags in keyState, which the state branches read
 * and which syncKeyState resets to keyMode once a screen has acted on them. Most screens share
 * phase as a step counter and reset it to 0 when leaving. The camera is kept in worldX/worldY as
 * pixels times 1024 and shifted right by 10 for the viewport.
 */
package game.sprite;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏主画布,管理游戏循环、输入、菜单等
 */
public final class GameView extends FullCanvas implements Runnable {
	
	/**
	 * Camera velocity per update, in the same 1024-scaled units as worldX/worldY; clampScroll
	 * zeroes each axis once Level's camera target is reached.
	 */
	public int dx;
	public int dy;
	/**
	 * Frame counter for the result-screen animation in drawHero; screen 13 shows 100 points per
	 * step while tallying.
	 */
	public int stepCount;
	/**
	 * Pending menu scroll: 1 moves to the next item, 2 to the previous, 0 none. handleSelect sets
	 * it and paint consumes it after drawing the shifted rows.
	 */
	public int navDir;
	/**
	 * Start time in milliseconds of the current timed splash or logo stage.
	 */
	private long stateTime;
	/**
	 * Indexed by menu cursor values 0 to 8; index 9 is the alternate label for item 3, shown when
	 * saveData[1] is 0.
	 */
	public static final String menuLabels[] = {
		"\u8FD4\u56DE\u6E38\u620F", "\u65B0\u6E38\u620F", "\u8F7D\u5165\u8FDB\u5EA6", "\u58F0\u97F3 \u5F00", "\u6700\u9AD8\u5206\u6570", "\u5E2E\u52A9", "\u5173\u4E8E", "\u9009\u5173", "\u9000\u51FA", "\u58F0\u97F3 \u5173"
	};
	/**
	 * Camera top-left in world pixels times 1024.
	 */
	public int worldX;
	public int worldY;
	/**
	 * Step within the current screen; its meaning depends on screen: load stage in 3, scroll
	 * offset in 5 and 8, skipped lines in 9 and 10, tally stage in 13, splash stage in 0 and 14.
	 */
	private int phase;
	/** 当前关卡序号 */
	public int currentLevel;
	/**
	 * Flag from mapKeyCode for the last pressed key, 0 after release.
	 */
	private int keyState;
	/**
	 * 1 while a left key is held, 2 while a right key is held, else 0. In those modes only
	 * releasing the same direction clears keyState.
	 */
	private int keyMode;
	private boolean running;
	/**
	 * True while paint runs, so run does not request another repaint mid-frame; volatile because
	 * run reads it on its own thread.
	 */
	private volatile boolean painting;
	/**
	 * Set by advancePhase only in its final stage, telling screen 3 to start play.
	 */
	private boolean advanceFlag;
	/**
	 * True once a level has finished loading; with a level change it decides whether advancePhase
	 * must destroy and reload.
	 */
	private boolean transitioned;
	public int screen;
	/**
	 * Incremented each paint; used modulo 4 or 3 for blinking text and animation frames.
	 */
	public int frameCount;
	public int selectedLevel;
	/** 菜单位置 */
	public int menuCursor;
	/** 菜单最小值 */
	public int menuMin;
	/** 菜单最大值 */
	public int menuMax;
	protected Thread gameThread;
	protected GameMIDlet midlet;
	private Image imageLogo;
	private Image imageSplash;
	private Image imageIntro1;
	private Image imageIntro2;
	private Image imageTitle;
	
	public SpriteSheet sprites;
	
	public Sprite activeLift;
	private String text;
	
	public String helpText;
	
	/**
	 * One 128x20 strip of ARGB4444 pixels (2560 shorts), refilled and reused by drawPixelPattern.
	 */
	private static short pixelBuffer[]=new short[80*32];

	/**
	 * The thread starts at once and loops until stop clears gameThread; screen 0 begins the splash
	 * sequence.
	 */
	public GameView(GameMIDlet midlet) {
		this.midlet = midlet;
		gameThread = new Thread(this);
		gameThread.start();
		running = true;
		painting = false;
		keyMode = 0;
		screen = 0;
	}

	/**
	 * Clip is 125x33; drawRect with width 124 covers x to x+124, and the fill stays one pixel
	 * inside the border.
	 */
	public final static void drawBox(Graphics g, int x, int y) {
		g.setClip(x, y, 125, 33);
		g.setColor(0xF8A000);
		g.drawRect(x, y, 124, 32);
		g.setColor(0);
		g.fillRect(x + 1, y + 1, 123, 31);
	}

	/**
	 * Wraps through levels 0 to saveData[6], the highest recorded level.
	 */
	public final void moveSelection() {
		// Per mapKeyCode, 4 is up, 8 is down, and 16 (centre) or 262144 (left soft key) confirms
		// the choice and opens the loading screen.
		if (keyState == 4) {
			selectedLevel--;
			if (selectedLevel < 0) {
				selectedLevel = GameMIDlet.saveData[6];
			}
		} else if (keyState == 8) {
			selectedLevel++;
			if (selectedLevel > GameMIDlet.saveData[6]) {
				selectedLevel = 0;
			}
		} else if (keyState == 16 || keyState == 262144) {
			currentLevel = selectedLevel;
			GameMIDlet.loadSave(2);
			phase = 0;
			screen = 3;
		}
	}

	/**
	 * Returns true only when the exit item ends the MIDlet. Up and down only set navDir, so paint
	 * can draw the rows offset for one frame before the cursor moves; confirm is ignored while a
	 * scroll is pending.
	 */
	public final boolean handleSelect() {
		if (keyState == 4) {
			navDir = 2;
		} else if (keyState == 8) {
			navDir = 1;
		} else if (navDir == 0 && (keyState == 16 || keyState == 262144)) {
			switch (menuCursor) {
				case 0:
					screen = 4;
					// Marks the HUD for redraw when play resumes from the menu.
					Level.getInstance().redrawHud = true;
					break;

				case 1:
					currentLevel = 0;
					GameMIDlet.loadSave(2);
					phase = 0;
					// String 2 is shown as scrolling text on screen 8 before the first level
					// loads.
					text = GameMIDlet.loadString("/res/string.bin", 2);
					screen = 8;
					break;

				case 2:
					// saveData[6] == -1 means there is no saved progress.
					if (GameMIDlet.saveData[6] == -1) {
						screen = 16;
						break;
					}
					phase = 0;
					GameMIDlet.loadSave(0);
					currentLevel = GameMIDlet.getSaveValue(0);
					screen = 3;
					break;

				case 3:
					// Toggles the sound flag; paint picks the menu label for item 3 from it.
					GameMIDlet.saveData[1] ^= 1;
					break;

				case 4:
					screen = 12;
					break;

				case 5:
					text = GameMIDlet.loadString("/res/string.bin", 0);
					phase = 0;
					screen = 9;
					break;

				case 6:
					text = GameMIDlet.loadString("/res/string.bin", 1);
					screen = 10;
					break;

				case 7:
					screen = 11;
					selectedLevel = 0;
					break;

				case 8:
					midlet.notifyDestroyed();
					return true;
			}
		}
		return false;
	}

	/**
	 * Draws one frame and advances the state for screen. Since handleSelect and moveSelection run
	 * from here, key input takes effect at frame rate rather than at event time.
	 */
	public final void paint(Graphics g) {
		frameCount++;
		painting = true;
		g.setFont(Font.getFont(0, 0, 8));
		switch (screen) {
			default:
				break;

			case 2:
				handleSelect();
				syncKeyState();
				fillScreen(g, 0);
				// Six rows show menuCursor and the items after it, wrapping from menuMax to
				// menuMin. Example: range 1 to 8 and cursor 7 gives rows 7, 8, 1, 2, 3, 4.
				int item = menuCursor;
				for (int row = 0; row < 6; row++) {
					// Only the top row is highlighted, and only when no scroll is pending.
					g.setColor(navDir == 0 && row == 0 ? 0xffffff : 0xD9C14C);
					// 声音选项按当前设置显示开或关
					int label;
					if (item == 3) {
						label = GameMIDlet.saveData[1] == 0 ? 9 : item;
					} else {
						label = item;
					}
					g.setClip(0, 16, 128, 97);
					// During a scroll the rows are drawn 8 px up (next) or 8 px down (previous)
					// for this one frame.
					if (navDir == 0) {
						g.drawString(menuLabels[label], 64, 17 + row * 16, 17);
					} else if (navDir == 1) {
						g.drawString(menuLabels[label], 64, 9 + row * 16, 17);
					} else {
						g.drawString(menuLabels[label], 64, 25 + row * 16, 17);
					}
					item++;
					if (item > menuMax) {
						item = menuMin;
					}
				}

				// The cursor moves after drawing, wrapping at the ends of the range.
				if (navDir == 1) {
					menuCursor++;
					if (menuCursor > menuMax) {
						menuCursor = menuMin;
					}
					navDir = 0;
				} else if (navDir == 2) {
					menuCursor--;
					if (menuCursor < menuMin) {
						menuCursor = menuMax;
					}
					navDir = 0;
				}
				break;

			case 3:
				// Runs one load stage per frame. The bar is (phase-1)*20 px wide, so after stage 5
				// phase is 6 and the bar fills all 100 px.
				advancePhase(currentLevel);
				fillScreen(g, 0);
				g.setColor(0xD9C14C);
				g.drawString((new StringBuffer()).append("\u7B2C ").append(currentLevel + 1).append(" \u5173").toString(), 64, 35, 17);
				g.setColor(0xD9C14C);
				g.drawRect(13, 110, 102, 5);
				g.setColor(0);
				g.fillRect(14, 111, 100, 3);
				g.setColor(0x00FF00);
				g.drawLine(14, 111, (phase - 1) * 20 + 14, 111);
				g.setColor(0x00BB00);
				g.drawLine(14, 112, (phase - 1) * 20 + 14, 112);
				g.setColor(0x007700);
				g.drawLine(14, 113, (phase - 1) * 20 + 14, 113);
				// advanceFlag is set only by the last load stage, so play starts on the frame the
				// bar fills.
				if (advanceFlag) {
					phase = 0;
					syncKeyState();
					screen = 4;
				}
				break;

			case 4:
				Level.getInstance().update();
				Level.getInstance().render(g);
				break;

			case 5:
				fillScreen(g, 0);
				g.setColor(0xD9C14C);
				// Ending text scrolls up 1 px per frame from y=128, and up adds 5 more; at 220 it
				// moves to the logo screen 15.
				drawScrollText(g, text, 5, 128 - phase, 27, 5, 16, 20);
				phase++;
				if (keyState == 4) {
					phase += 5;
				}
				if (phase >= 220) {
					phase = 0;
					screen = 15;
					text = null;
					syncKeyState();
				}
				break;

			case 6:
				// Game over is drawn once in phase 0, which also records the high score, then the
				// screen waits for the centre key. menuMin 1 hides the return-to-game item.
				if (phase == 0) {
					fillScreen(g, 0);
					g.setColor(0xD9C14C);
					g.drawString("\u4F60 \u6302 \u4E86", 64, 55, 17);
					phase++;
					saveHighScore();
					syncKeyState();
				} else if (keyState == 16) {
					phase = 0;
					menuMin = 1;
					menuCursor = 1;
					screen = 2;
					syncKeyState();
				}
				break;

			case 7:
				fillScreen(g, 0);
				g.setColor(0xD9C14C);
				g.drawString("\u662F \u5426 \u4F7F \u7528 \u58F0 \u97F3", 64, 55, 17);
				g.drawString("\u662F", 14, 110, 20);
				g.drawString("\u5426", 104, 110, 20);
				// Left soft key stores sound on and right soft key stores it off; both start the
				// timed logo screen 14.
				if (keyState == 262144) {
					GameMIDlet.setSaveValue(1, 1);
					screen = 14;
					GameMIDlet.loadSave(1);
					phase = 0;
					stateTime = System.currentTimeMillis();
				} else if (keyState == 524288) {
					GameMIDlet.setSaveValue(1, 0);
					screen = 14;
					GameMIDlet.loadSave(1);
					phase = 0;
					stateTime = System.currentTimeMillis();
				}
				break;

			case 8:
				// Intro text scrolls until phase stops at 580, then a prompt blinks. Centre starts
				// loading, up speeds the scroll by 6, down rewinds by 7.
				phase++;
				fillScreen(g, 0);
				g.setColor(0xD9C14C);
				if (phase >= 580) {
					phase = 580;
				} else if (phase < -5) {
					phase = 0;
				}
				drawScrollText(g, text, 5, 128 - phase, 0, 27, 17, 20);
				if (phase >= 580) {
					// White on two of every four frames, gold on the other two, which makes the
					// text blink.
					if (frameCount % 4 == 0 || frameCount % 4 == 1) {
						g.setColor(0xffffff);
					}
					g.drawString("\u6309 \u952E 5 \u7EE7 \u7EED", 64, 60, 17);
				}
				if (keyState == 16) {
					phase = 0;
					screen = 3;
					text = null;
					syncKeyState();
				} else if (keyState == 4) {
					phase += 6;
					break;
				}
				if (keyState == 8) {
					phase -= 7;
				}
				break;

			case 9:
				fillScreen(g, 0);
				g.setColor(0xD9C14C);
				// phase counts the help lines skipped. The left soft key turns a page of 6 lines
				// and wraps to 0 past 33; the left label switches to the first-page text once
				// phase exceeds 29.
				drawScrollText(g, text, 5, 14, phase, 6, 15, 20);
				if (phase > 29) {
					drawMultiline(g, "\u9996\u9875", 6, 110, 20);
				} else {
					drawMultiline(g, "\u4E0B\u4E00\u9875", 6, 110, 20);
				}
				drawMultiline(g, "\u8FD4\u56DE", 100, 110, 20);
				if (keyState == 262144) {
					phase += 6;
					syncKeyState();
					if (phase > 33) {
						phase = 0;
					}
				} else if (keyState == 524288) {
					phase = 0;
					screen = 2;
					text = null;
					syncKeyState();
				}
				break;

			case 10:
				fillScreen(g, 0);
				g.setColor(0xD9C14C);
				// Same paging as help, over a shorter text: wraps past 11, first-page label after
				// 5.
				drawScrollText(g, text, 5, 15, phase, 6, 14, 20);
				if (phase > 5) {
					drawMultiline(g, "\u9996\u9875", 6, 110, 20);
				} else {
					drawMultiline(g, "\u4E0B\u4E00\u9875", 6, 110, 20);
				}
				drawMultiline(g, "\u8FD4\u56DE", 100, 110, 20);
				if (keyState == 262144) {
					phase += 6;
					syncKeyState();
					if (phase > 11) {
						phase = 0;
					}
				} else if (keyState == 524288) {
					phase = 0;
					screen = 2;
					text = null;
					syncKeyState();
				}
				break;

			case 11:
				fillScreen(g, 0);
				g.setColor(0xD9C14C);
				// saveData[6] of -1 means no progress, so there is nothing to list; otherwise
				// levels 0 to saveData[6] are listed 12 px apart.
				if (GameMIDlet.saveData[6] != -1) {
					moveSelection();
					syncKeyState();
					int k = GameMIDlet.saveData[6];
					for (int l = 0; l <= k; l++) {
						g.setColor(selectedLevel != l ? 0xD9C14C : 0xffffff);
						g.drawString((new StringBuffer()).append("\u7B2C ").append(l + 1).append(" \u5173").toString(), 64, 12 * (l + 1), 17);
					}

					g.setColor(0xD9C14C);
					g.drawString("\u786E\u5B9A", 6, 110, 20);
				} else {
					g.drawString("\u6682 \u65E0 \u8BB0 \u5F55", 64, 60, 17);
				}
				g.drawString("\u8FD4\u56DE", 100, 110, 20);
				break;

			case 12:
				fillScreen(g, 0);
				g.setColor(0xD9C14C);
				g.drawString("\u6392 \u884C \u699C", 64, 20, 17);
				for (int rank = 0; rank < 3; rank++) {
					g.drawString((new StringBuffer()).append("\u7B2C ").append(rank + 1).append(" \u540D: ").toString(), 25, 45 + rank * 20, 20);
					// Scores are read from save values 7, 9 and 11, the slots saveHighScore keeps
					// sorted.
					g.drawString((new StringBuffer()).append("").append(GameMIDlet.getSaveValue(7 + rank * 2)).toString(), 95, 45 + rank * 20, 17);
				}

				g.drawString("\u8FD4\u56DE", 100, 110, 20);
				break;

			case 13:
				fillScreen(g, 0);
				g.setFont(Font.getFont(0, 1, 8));
				PlayerSprite playersprite = Level.getInstance().getHero();
				// Phase 0 only resets stepCount; drawHero then moves phase through 1, 2 and 3.
				// While tallying, the score rises 100 per step until it reaches progress; then
				// phase becomes 4 if counter is at least 3 (one extra life), else 5.
				if (phase == 0) {
					stepCount = 0;
					phase = 1;
				} else {
					g.setColor(0xD9C14C);
					drawHero(g);
					g.setClip(0, 0, 128, 128);
					g.drawString((new StringBuffer()).append("\u7B2C ").append(currentLevel + 1).append(" \u5173").toString(), 64, 20, 17);
					g.drawString((new StringBuffer()).append("\u751F \u547D : ").append(playersprite.lives).toString(), 75, 40, 20);
					g.drawString((new StringBuffer()).append("\u79D2 \u6740 : ").append(playersprite.counter).toString(), 75, 60, 20);
					if (phase == 2 || phase == 3) {
						int score = 100 * stepCount;
						// Example: progress 350 shows 100, 200, 300, then 400 is capped to 350 and
						// the tally ends.
						if (score >= playersprite.progress) {
							score = playersprite.progress;
							if (playersprite.counter >= 3) {
								// Granted once, since phase leaves 2 and 3 on this same frame.
								playersprite.lives++;
								phase = 4;
							} else {
								phase = 5;
							}
							syncKeyState();
						} else {
							score = 100 * stepCount;
						}
						g.drawString((new StringBuffer()).append("\u5206 \u6570 : ").append(score).toString(), 64, 83, 17);
					} else if (phase == 4) {
						g.drawString((new StringBuffer()).append("\u5206 \u6570 : ").append(playersprite.progress).toString(), 64, 83, 17);
						if (frameCount % 4 == 0 || frameCount % 4 == 1) {
							g.setColor(0xffffff);
						}
						g.drawString("\u52FE\u9B42\u4F7F\u8005", 64, 107, 17);
						// Any key moves on to the next level or the ending.
						if (keyState != 0) {
							completeLevel();
						}
					} else if (phase == 5) {
						g.drawString((new StringBuffer()).append("\u5206 \u6570 : ").append(playersprite.progress).toString(), 64, 83, 17);
						if (frameCount % 4 == 0 || frameCount % 4 == 1) {
							g.setColor(0xffffff);
						}
						if (playersprite.counter > 0) {
							g.drawString("\u51B7\u8840\u6740\u624B", 64, 107, 17);
						} else {
							g.drawString("\u55DC\u8840\u6740\u624B", 64, 107, 17);
						}
						if (keyState != 0) {
							completeLevel();
						}
					}
				}
				break;

			case 14:
				g.setClip(0, 0, 128, 128);
				if (phase == 0) {
					// Phase 0 only starts the sound. The logo then stays until 6800 ms after
					// stateTime, when all splash images are dropped and the menu opens with items
					// 1 to 8.
					GameMIDlet.playSound(0, 1, 200);
					phase = 1;
				} else if (phase == 1) {
					g.drawImage(imageLogo, (128 - imageLogo.getWidth()) / 2, (128 - imageLogo.getHeight()) / 2, 20);
					if (System.currentTimeMillis() - stateTime > 6800L) {
						imageLogo = null;
						imageSplash = null;
						imageIntro1 = null;
						imageIntro2 = null;
						imageTitle = null;
						currentLevel = 0;
						phase = 0;
						transitioned = false;
						menuMin = 1;
						menuMax = 8;
						menuCursor = 1;
						screen = 2;
						navDir = 0;
						syncKeyState();
						System.gc();
					}
				}
				break;

			case 15:
				phase++;
				// The logo is loaded and drawn on the first frame only; after 150 frames the menu
				// opens.
				if (phase == 1) {
					imageLogo = GameMIDlet.loadImage("/res/logo.bin", 5);
					g.drawImage(imageLogo, (128 - imageLogo.getWidth()) / 2, (128 - imageLogo.getHeight()) / 2, 20);
				} else if (phase == 150) {
					menuMin = 1;
					menuCursor = 1;
					phase = 0;
					screen = 2;
					syncKeyState();
				}
				break;

			case 0:
				g.setClip(0, 0, 128, 128);
				// Phase 0 loads every resource. Then three images are shown for 2200, 1700 and
				// 1700 ms, and phase 4 goes to the sound prompt on screen 7.
				if (phase == 0) {
					loadImages();
					phase = 1;
					stateTime = System.currentTimeMillis();
				} else if (phase == 1) {
					g.drawImage(imageSplash, 6, 24, 20);
					g.setColor(0xEE1921);
					if (System.currentTimeMillis() - stateTime > 2200L) {
						phase = 2;
						stateTime = System.currentTimeMillis();
					}
				} else if (phase == 2) {
					g.setColor(0xffffff);
					g.fillRect(0, 0, 128, 128);
					g.drawImage(imageIntro1, 3, 3, 20);
					g.drawImage(imageIntro2, 6, 57, 20);
					g.setColor(0x9BA6AD);
					g.drawString("\u661F\u8FB0\u4E92\u52A8\u4EE3\u7406\u53D1\u884C", 20, 95, 20);
					if (System.currentTimeMillis() - stateTime > 1700L) {
						phase = 3;
						stateTime = System.currentTimeMillis();
					}
				} else if (phase == 3) {
					g.setColor(0xffffff);
					g.fillRect(0, 0, 128, 128);
					g.drawImage(imageTitle, (128 - imageTitle.getWidth()) / 2, (128 - imageTitle.getHeight()) / 2, 20);
					g.setColor(0);
					g.setFont(Font.getFont(0, 1, 16));
					g.drawString("\u661F \u8FB0 \u4E92 \u52A8 ", 64, 85, 17);
					if (System.currentTimeMillis() - stateTime > 1700L) {
						phase = 4;
					}
				} else if (phase == 4) {
					screen = 7;
					syncKeyState();
				}
				break;

			case 16:
				fillScreen(g, 0);
				g.setColor(0xD9C14C);
				g.drawString("\u6682 \u65E0 \u8BB0 \u5F55", 64, 60, 17);
				g.drawString("\u8FD4\u56DE", 100, 110, 20);
				break;
		}
		painting = false;
	}

	/**
	 * Raises the highest reached level in save value 6. Level index 8 is treated as the last,
	 * leading to the ending text and a high-score check; otherwise the next level index and the
	 * hero's lives, shields and progress go to save values 0, 2, 3 and 4 before loading starts.
	 */
	public final void completeLevel() {
		PlayerSprite playersprite = Level.getInstance().getHero();
		int highestLevel = GameMIDlet.getSaveValue(6);
		if (currentLevel > highestLevel) {
			GameMIDlet.setSaveValue(6, currentLevel);
		}
		if (currentLevel == 8) {
			currentLevel = 0;
			screen = 5;
			text = GameMIDlet.loadString("/res/string.bin", 2);
			saveHighScore();
		} else {
			currentLevel++;
			screen = 3;
			GameMIDlet.setSaveValue(2, playersprite.lives);
			GameMIDlet.setSaveValue(3, playersprite.shields);
			GameMIDlet.setSaveValue(4, playersprite.progress);
			GameMIDlet.setSaveValue(0, currentLevel);
			GameMIDlet.loadSave(1);
		}
		phase = 0;
		syncKeyState();
	}

	/**
	 * The top three scores are kept in save values 7, 9 and 11, highest first. A new score shifts the
	 * lower entries down, so 500/300/100 plus 400 becomes 500/400/300. A tie with an entry does
	 * not displace it.
	 */
	public final void saveHighScore() {
		// Entries are compared from the top, so the first lower slot takes the score. Shifting
		// runs from the bottom slot up so each entry is copied before it is overwritten.
		PlayerSprite playersprite = Level.getInstance().getHero();
		for (int i = 0; i < 3; i++) {
			if (playersprite.progress > GameMIDlet.getSaveValue(7 + i * 2)) {
				for (int j = 2; j > i; j--) {
					GameMIDlet.setSaveValue(7 + j * 2, GameMIDlet.getSaveValue(7 + (j - 1) * 2));
				}

				GameMIDlet.setSaveValue(7 + i * 2, playersprite.progress);
				GameMIDlet.loadSave(1);
				return;
			}
		}

	}

	/**
	 * Steps the result-screen animation. Phase 1 runs 4 frames, the second layout moving right 15
	 * px per frame (60, 75, 90); phase 2 moves it back for 3 frames, then phase 3 holds.
	 */
	public final void drawHero(Graphics g) {
		switch (phase) {
			default:
				break;

			case 1:
				stepCount++;
				if (stepCount == 1) {
					Layout.layouts[0].drawFrame(g, 30, 70, 8, 0, 0, 0);
				} else {
					Layout.layouts[0].drawFrame(g, 30, 70, 8, 1, 0, 0);
					Layout.layouts[7].drawFrame(g, 30 + stepCount * 15, 70, 0, frameCount % 4, 0, 0);
				}
				if (stepCount == 4) {
					phase = 2;
					stepCount = 0;
				}
				break;

			case 2:
				stepCount++;
				Layout.layouts[0].drawFrame(g, 30, 70, 8, 1, 0, 0);
				Layout.layouts[7].drawFrame(g, 90 - stepCount * 15, 70, 0, frameCount % 4, 0, 0);
				if (stepCount == 3) {
					phase = 3;
				}
				break;

			case 4:
				Layout.layouts[0].drawFrame(g, 30, 70, 15, 0, 0, 0);
				Layout.layouts[3].drawFrame(g, 27, 38, 7, frameCount % 4, 0, 0);
				break;

			case 5:
			case 3:
				stepCount++;
				Layout.layouts[0].drawFrame(g, 30, 70, 6, frameCount % 3, 0, 0);
				break;
		}
	}

	/**
	 * Picks the Sprite subclass for a layout kind; any kind not listed gets a plain Sprite.
	 */
	public final Sprite createEntity(int kind, Layout layout) {
		switch (kind) {
			case 0:
				return new PlayerSprite(kind, layout, this);

			case 1:
			case 2:
				return new ChaserSprite(kind, layout, this);

			case 3:
				return new Minion(kind, layout, this);

			case 4:
			case 7:
			case 8:
			case 12:
			case 14:
				return new Missile(kind, layout, this);

			case 5:
			case 9:
			case 10:
				return new Trap(kind, layout, this);

			case 6:
			case 15:
				return new Hopper(kind, layout, this);

			case 11:
				return new Patroller(kind, layout, this);

			case 13:
				return new Boss(kind, layout, this);
		}
		return new Sprite(kind, layout);
	}

	/**
	 * Converts the camera to pixels and tests the sprite against a 128x104 view rectangle.
	 */
	public final boolean isInView(Sprite sprite) {
		int left = worldX >> 10;
		int right = left + 128;
		int top = worldY >> 10;
		int bottom = top + 104;
		return sprite.overlaps(left, top, right, bottom);
	}

	/**
	 * 绘制多行文本,各行以回车换行分隔
	 */
	public final void drawMultiline(Graphics graphics, String text, int x, int y, int lineHeight) {
		int start = 0;

		while(true) {
			int crIndex = text.indexOf('\r', start);
			if (crIndex == -1) {
				graphics.drawString(text.substring(start), x, y, 20);
			} else {
				graphics.drawString(text.substring(start, crIndex), x, y, 20);
			}

			y += lineHeight;
			start = crIndex + 2;
			if (crIndex < 0) {
				return;
			}
		}
	}

	public final void drawScrollText(Graphics graphics, String text, int x, int y, int skipLines, int maxLines, int lineHeight, int anchor) {
		int start = 0;

		while(true) {
			int crIndex = text.indexOf('\r', start);
			--skipLines;
			if (skipLines < 0) {
				--maxLines;
				if (crIndex == -1) {
					graphics.drawString(text.substring(start), x, y, anchor);
				} else {
					graphics.drawString(text.substring(start, crIndex), x, y, anchor);
				}

				y += lineHeight;
			}

			start = crIndex + 2;
			if (crIndex < 0 || maxLines <= 0) {
				return;
			}
		}
	}


	/**
	 * Moves the camera by dx/dy and stops it at the target. When both axes have stopped, Level
	 * state becomes 0 if countdown has run out, else 4. setPosition then drops the fractional part
	 * before the viewport scrolls.
	 */
	public final void update() {
		Viewport viewport = Level.getInstance().viewport;
		worldX += dx;
		worldY += dy;
		clampScroll();
		if (dx == 0 && dy == 0) {
			if (Level.getInstance().countdown <= 0) {
				Level.getInstance().state = 0;
			} else {
				Level.getInstance().state = 4;
			}
		}
		int i = worldX >> 10;
		int j = worldY >> 10;
		setPosition(i, j);
		viewport.scrollTo(i, j);
	}

	/**
	 * Each axis snaps to the target once it passes it in its direction of motion, so the camera
	 * never overshoots.
	 */
	private void clampScroll() {
		if (dx != 0) {
			if (dx > 0 && worldX > Level.getInstance().cameraTargetX) {
				worldX = Level.getInstance().cameraTargetX;
				dx = 0;
			} else if (dx < 0 && worldX < Level.getInstance().cameraTargetX) {
				worldX = Level.getInstance().cameraTargetX;
				dx = 0;
			}
		}
		if (dy != 0) {
			if (dy > 0 && worldY > Level.getInstance().cameraTargetY) {
				worldY = Level.getInstance().cameraTargetY;
				dy = 0;
			} else if (dy < 0 && worldY < Level.getInstance().cameraTargetY) {
				worldY = Level.getInstance().cameraTargetY;
				dy = 0;
			}
		}
	}

	/**
	 * Puts the hero in the horizontal centre and three quarters down the 104 px view, then clamps
	 * to the map. Example: hero at x = 100 px gives worldX = (100 - 64) * 1024, i.e. 36 px.
	 */
	public final void centerOnPlayer() {
		int width = 128 << 10;
		int height = 104 << 10;
		
		int playerX = Level.getInstance().getHero().posX;
		int playerY = Level.getInstance().getHero().posY;
		
		worldX = playerX - width / 2;
		worldY = playerY - height * 3 / 4;
		
		int mapWidth = Level.getInstance().viewport.getWidth() << 10;
		int mapHeight = Level.getInstance().viewport.getHeight() << 10;
		
		if (worldX < 0) {
			worldX = 0;
		}
		if (worldX + width > mapWidth) {
			worldX = mapWidth - width;
		}
		if (worldY < 0) {
			worldY = 0;
		}
		if (worldY + height > mapHeight) {
			worldY = mapHeight - height;
		}
		
		updateCamera();
	}

	/**
	 * Truncates to whole pixels and passes the same position to Level's loaded-cell update and to
	 * the viewport.
	 */
	private void updateCamera() {
		Viewport viewport = Level.getInstance().viewport;
		int x = worldX >> 10;
		int y = worldY >> 10;
		setPosition(x, y);
		Level.getInstance().updateLoadedCell(x, y);
		viewport.scrollTo(x, y);
	}

	/**
	 * Takes pixel coordinates; subtracting 64 and 78 (three quarters of 104) matches
	 * centerOnPlayer's placement, but without clamping to the map.
	 */
	public final void centerAt(int x, int y) {
		x -= 64;
		y -= 78;
		worldX = x << 10;
		worldY = y << 10;
	}

	public final void setPosition(int x, int y) {
		worldX = x << 10;
		worldY = y << 10;
	}

	/**
	 * Called once from splash phase 0; logo entries 0 to 4 fill the five splash images, and the
	 * same call loads sprites, help text, save data and sounds.
	 */
	public final void loadImages() {
		imageSplash = GameMIDlet.loadImage("/res/logo.bin", 0);
		imageIntro1 = GameMIDlet.loadImage("/res/logo.bin", 1);
		imageIntro2 = GameMIDlet.loadImage("/res/logo.bin", 2);
		imageTitle = GameMIDlet.loadImage("/res/logo.bin", 3);
		imageLogo = GameMIDlet.loadImage("/res/logo.bin", 4);
		sprites = SpriteSheet.load(12);
		helpText = GameMIDlet.loadString("/res/string.bin", 3);
		GameMIDlet.loadSave(0);
		GameMIDlet.loadSounds();
	}

	/**
	 * One stage per call. Stage 0 resets layouts and destroys the old level only after a load and
	 * only when the index differs; stage 1 loads on the first load or a change; stage 2 frees
	 * unused layouts; 3 resets the level; 4 centres the camera. Replaying the same level therefore
	 * skips destroy, load and release.
	 */
	public final void advancePhase(int index) {
		advanceFlag = false;
		boolean levelChanged = Level.levelIndex != index;
		switch (phase)
        {
            default:
				break;
            case 0:
                Layout.reset();
                if (transitioned && levelChanged)
                {
                    Level.getInstance().destroy();
                }

                break;

            case 1:
                if (!transitioned || levelChanged)
                {
                    Level.load(this, index);
                }

                break;

            case 2:
                if (transitioned && levelChanged)
                {
                    Layout.releaseUnused();
                }

                break;

            case 3:
                Level.getInstance().reset();
                break;

            case 4:
                centerOnPlayer();
                break;

            case 5:
                transitioned = true;
                advanceFlag = true;
                break;
        }
        phase++;
	}

	public final void fillScreen(Graphics g, int color) {
		g.setClip(0, 0, 128, 128);
		g.setColor(color);
		g.fillRect(0, 0, 128, 128);
	}

	/**
	 * Fills the strip with one colour and blits it five times at y = 24, 44, 64, 84 and 104,
	 * covering rows 24 to 123. Alpha takes the top 4 bits, so color must fit in 12 bits.
	 */
	public final void drawPixelPattern(Graphics g, int color, int alpha) {
		// ARGB4444 像素,透明度占高4位
		int pixel = alpha << 12 | color;
		for (int j = 0; j < pixelBuffer.length; j++) {
			pixelBuffer[j] = (short) pixel;
		}

		DirectGraphics directgraphics = DirectUtils.getDirectGraphics(g);
		for (int y = 24; y < 128; y += 20) {
			directgraphics.drawPixels(pixelBuffer, true, 0, 128, 0, y, 128, 20, 0, 4444);
		}

	}

	/**
	 * Aims at one repaint per 80 ms, sleeping two thirds of the time left. Example: 20 ms elapsed
	 * gives a 40 ms sleep. Any exception silently ends the loop.
	 */
	public final void run() {
		try {
			long lastFrame = System.currentTimeMillis();
			while (gameThread != null) {
				if (running && !painting) {
					long elapsed = System.currentTimeMillis() - lastFrame;
					if (elapsed < 80L) {
						Thread.sleep((2L * (80L - elapsed)) / 3L);
					}
					repaint();
					lastFrame = System.currentTimeMillis();
				}
			}

		} catch (Exception exception) {
		}
	}

	/** 将按键码转换为按键位标志 */
	private int mapKeyCode(int keycode) {
		// Codes 48 to 57 are the digit keys and 1, 6, 2, 5 are the MIDP UP, DOWN, LEFT and RIGHT
		// game actions. Up is 4, down 8, left 1, right 2, centre 16, and the soft keys -6 and -7
		// are 262144 and 524288. Unknown codes give 0.
		int i = 0;
		switch (keycode) {
			case -1:
			case 1:
			case 50:
				i = 4;
				break;

			case -2:
			case 6:
			case 56:
				i = 8;
				break;

			case -3:
			case 2:
			case 52:
				i = 1;
				keyMode = 1;
				break;

			case -4:
			case 5:
			case 54:
				i = 2;
				keyMode = 2;
				break;

			case -5:
			case 53:
				i = 16;
				break;

			case 48:
				i = 256;
				break;

			case 35:
			case 57:
				i = 8192;
				break;

			case 55:
				i = 16384;
				break;

			case 51:
				i = 64;
				break;

			case 49:
				i = 32;
				break;

			case -6:
				i = 262144;
				break;

			case -7:
				i = 524288;
				break;
		}
		return i;
	}

	public final void keyPressed(int i) {
		// The left soft key during play opens the menu with item 0 (return to game) reachable and
		// returns before mapping, so the key press is not left in keyState.
		if (i == -6) {
			if (screen == 4) {
				menuCursor = menuMin = 0;
				screen = 2;
				syncKeyState();
				return;
			}
		} else if (i == -7
				&& (screen == 9 || screen == 10 || screen == 12 || 
				screen == 11 || screen == 16)) {
			screen = 2;
			phase = 0;
			syncKeyState();
		}
		keyState = mapKeyCode(i);
	}

	public final void keyReleased(int i) {
		// While a direction is held, releasing any other key keeps keyState, so movement
		// continues.
		if (keyMode == 2) {
			if (isRightKey(i)) {
				keyState = 0;
				keyMode = 0;
			}
		} else if (keyMode == 1) {
			if (isLeftKey(i)) {
				keyState = 0;
				keyMode = 0;
			}
		} else {
			keyState = 0;
		}
	}

	private boolean isRightKey(int i) {
		return i == -4 || i == 5 || i == 54;
	}

	private boolean isLeftKey(int i) {
		return i == -3 || i == 2 || i == 52;
	}

	public final int getKeyState() {
		return keyState;
	}

	/**
	 * Drops a one-shot key so the next screen does not act on it, but keeps a held direction.
	 */
	public final void syncKeyState() {
		keyState = keyMode;
	}

	/**
	 * Leaving the canvas during play opens the menu, as the left soft key does.
	 */
	public final void hideNotify() {
		if (screen == 4) {
			menuCursor = menuMin = 0;
			screen = 2;
			syncKeyState();
		}
	}

	/**
	 * Clearing gameThread ends the loop in run.
	 */
	public final void stop() {
		running = false;
		gameThread = null;
	}
}
