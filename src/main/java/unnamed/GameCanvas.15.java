package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas whose paint output is chosen entirely by screenState; each case code in paint picks which
 * scene, menus and dialogs are drawn.
 */
public class GameCanvas extends BaseCanvas implements Runnable {

	public static String statusText;
	static String headerText;
	static String bodyText;
	static String[] textLines;
	static String[] hintLabels;
	static String[] mainMenuItems = { "新的游戏", "读取游戏", "帮助信息", "游戏设置", "退出游戏" };
	final static String[] mainMenuLabels = { "返回游戏", "保存游戏", "游戏帮助", "游戏设置", "回主菜单" };
	final static String[] helpMenuItems = { "故事简介", "游戏帮助", "游戏关于" };
	final static String[] bgmMenuItems = { "  背景音乐" };
	final static String[] startMenuItems = { "进入游戏", "删除角色" };
	final static String[] itemMenuLabels = { "使用", "查看", "卖出", "取消" };
	public boolean loadCompleted = false;
	final static String[] itemMenuItems = { "使用", "热键", "查看", "卖出", "取消" };
	final static String[] confirmItems = { "鉴定", "取消" };
	final static String[] confirmLabels = { "卖出", "查看", "取消" };
	static int[] animations;
	final static String[] upgradeLabels = { "可以升级", "最高级别", "暂时不能升级" };
	public static byte screenState;
	Widget actionMenu;
	Widget currentMenu;
	public static boolean isLoading;
	public static int frameCounter;
	public static ResourceLoader resourceLoader;
	static Image titleImage;
	static Image frameImage4;
	public static Image[] cornerImages;
	public static Image hudImage;
	public static Image backgroundImage6;
	public static Image dialogImage2;
	public static Image buttonImage;
	public static Image arrowImage;
	public static Image barImage;
	int animTick;
	public static Player player;
	public static Vector sprites = new Vector();
	static Vector damageTexts = new Vector();
	public static int cameraX;
	public static int cameraY;
	static int tileWidth;
	static int tileHeight;
	public static int frameCounter4;
	int shakeTimer;
	boolean isShaking;
	Widget activeDialog;
	Widget currentDialog;
	Widget battleScene;
	Widget armorPanel;
	Widget bagMenu;
	Widget bagPanel;
	Widget cursor;
	Widget helpMenu;
	Widget menuPanel;
	Widget helpMenu2;
	Widget bgmMenu;
	Widget bgmChoiceMenu;
	Widget deleteConfirmMenu;
	Widget chatPanel;
	Widget saveSlotMenu;
	Widget aboutMenu;
	Widget lastMenu;
	Widget confirmPanel2;
	Widget exitMenu;
	static String pendingMessage;
	String messageText;
	private static int lineIndex2;
	public int cursorX2;
	public static int gameState;
	int cornerTick;
	Popup alertBox;
	static boolean fadeOut;
	Animation menuSprite;
	Widget charSelectMenu;
	Widget deleteMenu;
	Widget dropMenu;
	Widget deleteMenu2;
	static Vector lines = new Vector();
	static int dialogY;
	static Widget deathMenu;
	static String dialogText;
	public static Vector effectList = new Vector();
	public static SceneLayer inputHandler = new SceneLayer();
	public static Vector foregroundSprites = new Vector();
	Widget bankMenu;
	public String footerText;
	public boolean eventTriggered;
	public static boolean autoSave = true;
	Widget mainPanel;
	int currentTask;
	static boolean soundOn = true;
	public boolean[] slotEnabled;
	int panelWidth;
	private Image headerImage;
	private int imageOffsetX;
	private int imageOffsetY;
	boolean isCreditsShown;
	Widget backMenu;
	public boolean flashCircleVisible;
	public static boolean menuActive;
	private int cameraOffset;
	private boolean isFlashing;
	public static int dialogWidth = 128;
	public static int dialogHeight = 128;
	static String[] dialogButtons;
	Image canvasBuffer;
	private String[] tipLines;
	public static Vector activeEffects = new Vector();

	/**
	 * The switch draws the screen for the current state. The alert box, menu sprite, dialog and
	 * credits drawn after it go on top in every state, except when the loading case returns early.
	 */
	public void paint(Graphics g) {
		g.setFont(font);
		switch (screenState) {
		default:
			break;

		case 107: // 'k'
		case 106: // 'j'
		case 112: // 'p'
		case 115: // 's'
		case 78: // 'N'
		case 11: // '\013'
		case 62: // '>'
		case 16: // '\020'
		case 12: // '\f'
		case 18: // '\022'
		case 49: // '1'
		case 74: // 'J'
		case 28: // '\034'
		case 66: // 'B'
		case 73: // 'I'
		case 75: // 'K'
		case 76: // 'L'
		case 83: // 'S'
		case 98: // 'b'
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			try {
				// A zero tile size means there is no map to draw, so the whole scene block is
				// skipped and only the overlays further down are painted.
				if (tileWidth != 0 && tileHeight != 0 && screenState != 13) {
					// A shake lasts 20 painted frames. The timer advances only while shaking and
					// is reset at 20.
					if (isShaking) {
						shakeTimer++;
					}
					if (shakeTimer >= 20) {
						isShaking = false;
						shakeTimer = 0;
					}
					if (soundOn) {
						paintScreen(g);
					} else {
						drawBackdrop(g, true, true);
					}
					if (activeEffects.size() > 0) {
						for (int l = 0; l < activeEffects.size(); l++) {
							ScreenEffect canvasEffect = (ScreenEffect) activeEffects
									.elementAt(l);
							// Effects within 80 px of the player are triggered on every frame they
							// stay in range. Finished effects are disposed and dropped from the
							// list.
							if (canvasEffect.isInRange(player.posX,
									player.posY, 80)) {
								canvasEffect.trigger(player.posX,
										player.posY);
							}
							canvasEffect.draw(g, cameraX, cameraY);
							if (canvasEffect.isFinished()) {
								canvasEffect.dispose();
								activeEffects.removeElementAt(l);
							}
						}
					}
					// Effects and the input layer are drawn in two passes. Pass 0 goes before the
					// sprites so it appears behind them, and pass 3 goes after so it appears in
					// front.
					for (int x = 0; x < effectList.size(); x++) {
						Effect itemEffect = (Effect) effectList
								.elementAt(x);
						itemEffect.draw(g, 0, player);
					}

					inputHandler.draw(g, 0, player);
					// Only on-screen sprites are collected, so k counts them. Both arrays are
					// sized for all sprites, but only the first k entries are used.
					int unSortedSprites[] = new int[sprites.size()];
					int sortedSprites[] = new int[sprites.size()];
					int k = 0, unusedInt = 0, sortedIndex = 0;
					for (int i = 0; i < unSortedSprites.length; i++) {
						Player human = (Player) sprites.elementAt(i);
						if (isOnScreen(human)) {
							unSortedSprites[k] = human.posY;
							sortedSprites[k] = i;
							k++;
						}
					}
					// selection sort of the visible sprites by their y position
					for (int i = 0; i < k - 1; i++) {
						// Holds the smallest y found so far and its sprite index, then swaps them
						// into slot i. For example, y values 50, 20, 35 give a draw order of 20,
						// 35, 50, so lower sprites are painted over higher ones.
						unusedInt = unSortedSprites[i];
						sortedIndex = sortedSprites[i];
						int minIndex = i;
						for (int l = i + 1; l < k; l++) {
							if (unSortedSprites[l] < unusedInt) {
								minIndex = l;
								unusedInt = unSortedSprites[l];
								sortedIndex = sortedSprites[l];
							}
						}

						unSortedSprites[minIndex] = unSortedSprites[i];
						unSortedSprites[i] = unusedInt;
						sortedSprites[minIndex] = sortedSprites[i];
						sortedSprites[i] = sortedIndex;
					}

					// Flashing blacks out everything drawn so far. It can add a centred 80x130
					// white ellipse; with a 240-wide screen, (240-80)>>1 puts its left edge at
					// x=80. The sprites are still drawn over it.
					if (isFlashing) {
						g.setColor(0);
						g.fillRect(0, 0, screenWidth, screenHeight);
						if (flashCircleVisible) {
							g.setColor(0xffffff);
							g.fillArc(screenWidth - 80 >> 1, screenHeight - 130 >> 1, 80,
									130, 0, 360);
						}
					}
					// Three passes, for layers -1, 0 and 1, each in y order, so layer always wins
					// over y. The size check skips indices left stale if the sprite list shrank.
					for (int i = 0; i < k; i++) {
						if (sortedSprites[i] < sprites.size()) {
							Player human = (Player) sprites
									.elementAt(sortedSprites[i]);
							if (((Player) (human)).layer == -1) {
								((Player) (human)).draw(g, cameraX, cameraY,
										true);
								((Player) (human)).drawOverlay(g);
							}
						}
					}

					for (int j = 0; j < k; j++) {
						if (sortedSprites[j] < sprites.size()) {
							Player npc = (Player) sprites
									.elementAt(sortedSprites[j]);
							if (((Player) (npc)).layer == 0) {
								((Player) (npc)).draw(g, cameraX, cameraY,
										true);
								((Player) (npc)).drawOverlay(g);
							}
						}
					}

					for (int j = 0; j < k; j++) {
						if (sortedSprites[j] < sprites.size()) {
							Player npc = (Player) sprites
									.elementAt(sortedSprites[j]);
							if (((Player) (npc)).layer == 1) {
								((Player) (npc)).draw(g, cameraX, cameraY,
										true);
								((Player) (npc)).drawOverlay(g);
							}
						}
					}

					for (int x = 0; x < effectList.size(); x++) {
						Effect itemEffect = (Effect) effectList
								.elementAt(x);
						itemEffect.draw(g, 3, player);
					}

					inputHandler.draw(g, 3, player);
					int i2 = 0;
					// Foreground sprites are set inactive and drawn after every character, so they
					// cover them.
					for (int l2 = 0; l2 < foregroundSprites.size(); l2++) {
						Player stone = (Player) foregroundSprites
								.elementAt(l2);
						stone.active = false;
						stone.draw(g, cameraX, cameraY, true);
					}

					if (isFlashing && screenState == 12) {
						drawSidePanel(g);
					}
					// Each record holds {x, y, rise offset, value, rise speed, style}. Camera
					// values are added to turn the stored position into a screen position.
					for (int m2 = 0; m2 < damageTexts.size(); m2++) {
						int damageText[] = (int[]) damageTexts
								.elementAt(m2);
						i2 = damageText[2];
						// The offset is clamped at -15 for the default style and at -20 for styles
						// 2 and 3. Style 2 is drawn 20 px higher, and style 4 is not drawn but
						// still ages.
						switch (damageText[5]) {
						default:
							if (i2 < -15) {
								i2 = -15;
							}

							drawNumber(g, arrowImage,
									(new StringBuffer()).append(
											damageText[3])
											.append("").toString(),
									damageText[0] + cameraX,
									damageText[1] + cameraY + i2,
									6, 0);
							break;

						case 2: // '\002'
							if (i2 < -20) {
								i2 = -20;
							}

							drawNumber(g, buttonImage,
									(new StringBuffer()).append(
											damageText[3])
											.append("").toString(),
									damageText[0] + cameraX,
									damageText[1] + cameraY + i2 - 20,
									6, 0);
							break;

						case 3: // '\003'
							if (i2 < -20) {
								i2 = -20;
							}

							drawNumber(g, barImage,
									(new StringBuffer()).append(
											damageText[3])
											.append("").toString(),
									damageText[0] + cameraX,
									damageText[1] + cameraY + i2,
									6, 0);
							break;

						case 4: // '\004'
							break;
						}
						// The speed is divided by 3 while above 2, so the text eases out. Starting
						// at 0 with speed 9, the offset goes -9, -12, then -13, -14 and so on, one
						// per frame.
						damageText[2] -= damageText[4];
						if (damageText[4] > 2) {
							damageText[4] /= 3;
						}
						// Once the offset passes -25, the record at index 0 is removed.
						if (damageText[2] < -25) {
							damageTexts.removeElementAt(0);
						}
					}

					drawSceneOverlay(g);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			drawWipe(g);
			if (frameCounter4 < 40 && messageText != null) {
				drawMessage(g);
			}
			drawStats(g);
			// Animated corners appear only in gameState 5 with no dialog open. States 78, 66, 107
			// and 106 use the static corners instead.
			if (activeDialog == null && screenState != 12
					&& gameState == 5 && screenState != 78
					&& screenState != 107
					&& screenState != 106) {
				drawAnimatedCorners(g);
			}
			if (screenState == 78 || screenState == 66
					|| screenState == 107
					|| screenState == 106) {
				drawStaticCorners(g, true);
			}
			if (activeDialog != null) {
				paintPanel(g);
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(0xffff00);
				// slotEnabled is indexed by the dialog selection, so it needs at least as many
				// entries as the dialog has items.
				drawStaticCorners(g, slotEnabled[activeDialog
						.getSelectedIndex()]);
				int j3 = 0;
				int i3 = (panelWidth - frameImage4
						.getWidth()) >> 1;
				// Scrolls the item strip so the selection stays in view. With spacing 30, index 3
				// gives x = i3 - 60. Indices 5 and 6 both shift by 4 spacings, so 6 does not
				// scroll further.
				switch (activeDialog.getSelectedIndex()) {
				case 2: // '\002'
				case 3: // '\003'
				case 4: // '\004'
				case 5: // '\005'
					activeDialog.x = i3
							- (activeDialog.getSelectedIndex() - 1)
							* activeDialog.itemSpacing;
					break;

				case 0: // '\0'
				case 1: // '\001'
					activeDialog.x = i3;
					break;

				case 6: // '\006'
					activeDialog.x = i3
							- (activeDialog.getSelectedIndex() - 2)
							* activeDialog.itemSpacing;
					break;
				}
				g.setClip(i3 + 5,
						activeDialog.y, 205, 35);
				activeDialog.y = 7;
				activeDialog.draw(g);

				g.setClip(0, 0, screenWidth, screenHeight);
				g.drawImage(hudImage, 5 - imageOffsetX, 20, 0);
				ImageUtil.drawRegion(g, hudImage, 0, 0,
						hudImage.getWidth(),
						hudImage.getHeight(), 2,
						5 + frameImage4.getWidth()
								+ imageOffsetY, 20, 0);
				if (armorPanel != null
						&& armorPanel.isActive()) {
					drawTooltip(g, dialogY, armorPanel,
							80);
				}
				if (bagPanel != null && bagPanel.isActive()) {
					drawTooltip(g, dialogY, bagPanel, 80);
				}
				if (bagMenu != null && bagMenu.isActive()) {
					drawTooltip(g, dialogY, bagMenu, 80);
				}
				// While the dialog is active, the text lines are cleared on every frame.
				if (activeDialog.isActive()) {
					lines.removeAllElements();
				}
				if (saveSlotMenu != null) {
					saveSlotMenu.draw(g);
				}
				if (confirmPanel2 != null) {
					confirmPanel2.draw(g);
				}
			}
			// The current dialog is hidden whenever the help, music-choice or active dialog is
			// open.
			if (currentDialog != null && helpMenu == null
					&& bgmChoiceMenu == null
					&& activeDialog == null) {
				currentDialog.draw(g);
			}
			if (helpMenu != null) {
				helpMenu.draw(g);
			}

			if (bgmChoiceMenu != null) {
				bgmChoiceMenu.draw(g);
			}
			if (chatPanel != null) {
				chatPanel.draw(g);
			}
			if (helpMenu2 != null) {
				helpMenu2.draw(g);
			}
			if (backMenu != null) {
				// The frame allows 25 px per menu item plus 40. With 3 items the height is 115,
				// and on a 320-high screen y = (320-115)>>1 = 102.
				drawFrame(
						g,
						screenWidth - headerImage.getWidth()
								+ 8 >> 1,
						(screenHeight - backMenu.itemCount * 25)
								- 40 >> 1, (headerImage
								.getWidth() + 4),
						(backMenu.itemCount * 25) + 40);
			}
			if (actionMenu != null) {
				actionMenu.draw(g);
			}
			if (screenState == 112) {
				drawBarChart(g, 100, 70, 8, 8, 50, 8, 5);
			}
			if (cursor != null) {
				paintShop(g);
			}
			if (deathMenu != null) {
				deathMenu.draw(g);
			}
			if (fadeOut && !isFlashing) {
				paintWipe(g, 3, 0, 0, 30, screenHeight, 0);
			}
			// Counts down one step per frame and alternates full-screen black and red fills, so
			// the screen blinks red for cameraOffset frames.
			if (cameraOffset > 0) {
				cameraOffset--;
				g.setColor(cameraOffset % 2 != 1 ? 0 : 0xff0000);
				g.fillRect(0, 0, screenWidth, screenHeight);
			}
			if (screenState == 12) {
				drawSidePanel(g);
			}
			break;

		case 17: // '\021'
			drawOptionDialog(g, lastMenu.items[lastMenu.getSelectedIndex()],
					dialogButtons, dialogWidth, dialogHeight, 1);
			break;

		case 38: // '&'
		case 41: // ')'
		case 48: // '0'
		case 50: // '2'
		case 104: // 'h'
		case 113: // 'q'
			drawTitle(g);
			if (canvasBuffer != null && screenState == 104
					&& bgmMenu != null) {
				bgmMenu.x = 150;
				bgmMenu.draw(g);
			}
			if (menuPanel != null) {
				menuPanel.draw(g);
			}
			if (bgmChoiceMenu != null) {
				bgmChoiceMenu.draw(g);
			}
			if (helpMenu != null) {
				helpMenu.draw(g);
			}
			if (deleteConfirmMenu != null) {
				deleteConfirmMenu.draw(g);
			}
			if (deleteMenu2 != null) {
				deleteMenu2.draw(g);
			}
			if (screenState == 113) {
				drawBarChart(g, 100, 70, 8, 8, 50, 8, 5);
			}
			break;

		case 59: // ';'
		case 60: // '<'
		case 97: // 'a'
		case 102: // 'f'
			String title = "";
			if (screenState == 102) {
				title = "帮助信息";
			}
			if (screenState == 60) {
				title = "关于游戏";
			}
			if (screenState == 97) {
				title = "制作团队";
			}
			if (screenState == 59) {
				title = "故事背景";
			}
			drawOptionDialog(g, title, dialogButtons,
					screenWidth, screenHeight, 2);
			break;

		case 92: // '\\'
		case 109: // 'm'
		case 67: // 'C'
			drawOptionDialog(g, dialogText, dialogButtons,
					dialogWidth, dialogHeight, 2);
			if (charSelectMenu != null) {
				charSelectMenu.draw(g);
			}
			if (deleteMenu != null) {
				deleteMenu.draw(g);
			}
			break;

		case 77: // 'M'
			// hintLabels is indexed by the helpMenu2 selection, so helpMenu2 must exist in this
			// state.
			int m = helpMenu2.getSelectedIndex();
			drawOptionDialog(g, hintLabels[m], dialogButtons, dialogWidth, dialogHeight, 2);
			break;

		case 79: // 'O'
			int menuSelection = 0;
			if (backMenu != null) {
				menuSelection = backMenu.getSelectedIndex();
			} else {
				menuSelection = currentTask;
			}

			drawOptionDialog(g, "资费说明", dialogButtons,
					dialogWidth, dialogHeight, 2);
			break;

		case 39: // '\''
			endCredits();
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0xffffff);
			String creditsText = "按任意键返回";
			g.drawString(creditsText, (screenWidth - font
					.stringWidth(creditsText)) / 2, screenHeight / 2, 0);
			break;

		case 93: // ']'
			dropMenu.draw(g);
			break;

		case 94: // '^'
			if (mainPanel != null) {
				mainPanel.draw(g);
			}
			break;

		case 96: // '`'
			bankMenu.draw(g);
			break;

		case 100: // 'd'
			g.setColor(0xffffff);
			g.fillRect(0, 0, screenWidth, screenHeight);
			if (titleImage != null) {
				g.drawImage(titleImage, screenWidth >> 1, screenHeight >> 1, 3);
			}

			break;

		case 80: // 'P'
			currentMenu.draw(g);
			break;

		case 90: // 'Z'
			drawOptionDialog(g, footerText, dialogButtons, screenWidth, screenHeight, 0);
			break;

		case 101: // 'e'
			drawTitle(g);
			// The post-increment with reset at 3 makes animTick cycle 0, 1, 2, 3, 0.
			if (animTick++ >= 3) {
				animTick = 0;
			}
			break;

		case 108: // 'l'
			if (confirmPanel2 != null) {
				confirmPanel2.draw(g);
			}
			break;

		case 114: // 'r'
			if (exitMenu != null) {
				exitMenu.draw(g);
			}
			break;

		case 105: // 'i'
			// Clears the shared dialogButtons field, so this prompt has no buttons, and the field
			// stays null for later states until something sets it again.
			dialogButtons = null;
			drawOptionDialog(g, "是否下载更多精彩游戏？", dialogButtons, screenWidth, screenHeight, 2);
			break;

		case 84: // 'T'
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0xffffff);
			String text = "开启音乐？";
			g.drawString(text, (screenWidth - font
					.stringWidth(text)) / 2, screenHeight / 2, 0);
			if (!softKeysHidden) {
				// Swapped soft keys put 否 on the left and 是 on the right.
				if (!softKeysSwapped) {
					g.drawString("是", 5, screenHeight - fontHeight - 5, 0);
					g.drawString("否", screenWidth - charWidth - 5, screenHeight
							- fontHeight - 5, 0);
				} else {
					g.drawString("否", 5, screenHeight - fontHeight - 5, 0);
					g.drawString("是", screenWidth - charWidth - 5, screenHeight
							- fontHeight - 5, 0);
				}
			}
			break;

		case 127: // '\177'
			paintIntro(g, 114, 240);
			break;

		case 13: { // '\r'
			// The loading images are loaded on the first frame of this state and then kept.
			if (backgroundImage6 == null) {
				backgroundImage6 = resourceLoader.loadImage("/loading.png");
				dialogImage2 = resourceLoader.loadImage("/gameLogo.png");
			}
			// Returning here also skips the overlays after the switch and the System.gc call.
			if (cursorX2 <= 5) {
				return;
			}
			drawProgressBar(g, lineIndex2, cursorX2);
			if (dialogImage2 != null) {
				g.drawImage(dialogImage2, 10, 10,
						0);
			}
			if (tipLines != null) {
				TextRenderer.setBorderMode(true, 0xffff66,
						0xffa523);
				for (int i = 0; i < tipLines.length; i++) {
					// The block height assumes 12 px per line, but rows step by fontHeight + 2, so
					// the text is only centred exactly when fontHeight is 10.
					TextRenderer.drawString(tipLines[i], g,
							(screenWidth - TextRenderer
									.stringWidth(tipLines[i])) >> 1,
							((screenHeight - (tipLines.length * 12)) >> 1)
									+ (i * (fontHeight + 2))
							,
							0xff0000,
							12, 0);
				}
				TextRenderer.setBorderMode(false, 0xffff66,
						0xffa523);
			}
		}
			break;

		case 14: // '\016'
			if (battleScene != null) {
				battleScene.draw(g);
			}
			break;

		case 65: // 'A'
			drawOptionDialog(g, pendingMessage, dialogButtons,
					dialogWidth, dialogHeight, 2);
			break;

		case 64: // '@'
			if (aboutMenu != null) {
				aboutMenu.draw(g);
			}
			break;
		}
		if (alertBox != null && alertBox.state != 4) {
			alertBox.draw(g);
		}
		if (menuSprite != null) {
			menuSprite.draw(g, screenWidth / 2, screenHeight / 2 - 20);
			menuSprite.update();
		}
		if (isCreditsShown) {
			drawCreditsLines(g);
		}
		// The credits screen is drawn without the dialog layer.
		if (screenState != 39) {
			drawDialog(g);
		}
		drawCornerBackground(g);
		drawCredits(g);
		// Requests garbage collection after every painted frame.
		System.gc();
	}

	/**
	 * Draws the soft-key corners with one blinking image. When swapped, the blink sits on the left
	 * with a 10-frame period; otherwise it sits on the right with a 4-frame period. cornerTick is
	 * not advanced here.
	 */
	private void drawAnimatedCorners(Graphics g) {
		if (softKeysSwapped) {
			if (cornerTick % 10 > 4) {
				g.drawImage(GameCanvas.cornerImages[4], 0, screenHeight
						- GameCanvas.cornerImages[4].getHeight(), 0);
			} else {
				g.drawImage(GameCanvas.cornerImages[5], 0, screenHeight
						- GameCanvas.cornerImages[5].getHeight(), 0);
			}
			g.drawImage(GameCanvas.cornerImages[0], screenWidth
					- GameCanvas.cornerImages[0].getWidth(),
					screenHeight - GameCanvas.cornerImages[0].getHeight(), 0);
		} else {
			g.drawImage(GameCanvas.cornerImages[0], 0, screenHeight
					- GameCanvas.cornerImages[0].getHeight(), 0);
			if (cornerTick % 4 > 1) {
				g.drawImage(GameCanvas.cornerImages[4], screenWidth
						- GameCanvas.cornerImages[4].getWidth(), screenHeight
						- GameCanvas.cornerImages[4].getHeight(), 0);
			} else {
				g.drawImage(GameCanvas.cornerImages[5], screenWidth
						- GameCanvas.cornerImages[5].getWidth(), screenHeight
						- GameCanvas.cornerImages[5].getHeight(), 0);
			}
		}
	}

	/**
	 * Image 3 is always drawn, while image 2 is drawn only when z1 is true. The two images switch
	 * sides when the soft keys are swapped.
	 */
	private void drawStaticCorners(Graphics g, boolean z1) {
		if (softKeysSwapped) {
			g.drawImage(GameCanvas.cornerImages[3], 0, screenHeight
					- GameCanvas.cornerImages[3].getHeight(), 0);
			if (z1)
				g.drawImage(GameCanvas.cornerImages[2], screenWidth
						- GameCanvas.cornerImages[2].getWidth(), screenHeight
						- GameCanvas.cornerImages[2].getHeight(), 0);
		} else {
			if (z1)
				g.drawImage(GameCanvas.cornerImages[2], 0, screenHeight
						- GameCanvas.cornerImages[2].getHeight(), 0);
			g.drawImage(GameCanvas.cornerImages[3], screenWidth
					- GameCanvas.cornerImages[3].getWidth(), screenHeight
					- GameCanvas.cornerImages[3].getHeight(), 0);
		}
	}
}
