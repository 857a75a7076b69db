package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends BaseCanvas implements Runnable {
	public static String defaultPlayerName;

	static String dialog_text;

	static String statusText;

	static String[] CMD_TEXT;

	static String[] menuLabels;

	static String[] MM_ITEMS = { "\u65b0\u7684\u6e38\u620f", "\u8bfb\u53d6\u6e38\u620f", "\u5e2e\u52a9\u4fe1\u606f",
			"\u6e38\u620f\u8bbe\u7f6e", "\u9000\u51fa\u6e38\u620f" };

	static final String[] M1_ITEMS = { "\u8fd4\u56de\u6e38\u620f", "\u4fdd\u5b58\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9",
			"\u6e38\u620f\u8bbe\u7f6e", "\u56de\u4e3b\u83dc\u5355" };

	static final String[] ITEM_ACTIONS = { "\u4f7f\u7528", "\u67e5\u770b", "\u5356\u51fa", "\u53d6\u6d88" };

	static final String[] BAG_ACTIONS = { "\u4f7f\u7528", "\u70ed\u952e", "\u67e5\u770b", "\u5356\u51fa", "\u53d6\u6d88" };

	static int[] bestScores;

	static String[] dialogTexts;

	static short[] itemIds;

	static short[] recipeIds;

	public static byte gameState;

	public static boolean menuVisible;

	public static boolean dialogVisible;

	public static ResourceLoader bgmPlayerA;

	public static ResourceLoader resourceLoader;

	static Image[] faceImages;

	static Image titleImage;

	static Image frameImage;

	public static Image[] itemSprites;

	public static Image[][] imageSets = new Image[2][];

	public static Image cursorImage;

	public static Image screenImage;

	public static byte[] flags = new byte[10];

	public static byte[] mapData;

	public static Player player;

	static Vector scriptLines;

	public static int cameraX;

	public static int cameraY;

	String dialog_text3 = new String(" ");

	public static Skill[] skills;

	public static EquipTemplate[] equipTemplates;

	static byte[] boxData;

	static Image[] enemyImages;

	static String[] buyNames;

	static String[] buyDescriptions;

	static String saveSlotName = "\u5c0f\u5b9d";

	int lastKeyA;

	int lastKeyB;

	int lastKeyC = -1;

	static int slotLimit = 0;

	static short[] itemIds2;

	static short[] shopItemIds;

	static byte[] itemCounts2;

	static byte[] bagFlags;

	static byte itemSlotCount = 5;

	static short[] itemSlots = new short[itemSlotCount];

	static byte[] bagCounts = new byte[itemSlotCount];

	Widget bagMenu;

	Widget bagPanel;

	int selectedIndex;

	public int scrollIndex;

	public static int screenState;

	static String gameTextKey = "Tra_game";

	public static byte[] equipIds = { -1, -1, -1 };

	static boolean isFirstRun2 = false;

	static int bestScore;

	static boolean isAutoSave = false;

	static int eventCounter;

	public static boolean hasBonus;

	boolean inShop;

	public static int chumo_times = 50;

	static int currentSceneId;

	// last result of wrapText / wrapTextFixed
	static String[] cachedLines;

	static String cachedText;

	static int nowRmsVersion;

	static int msgTimer;

	static int tipIndex;

	int stepCount;

	public boolean attackLocked;

	static int priceMode;

	private int priceRate;

	private boolean waiting;

	private byte[] savedEquips;

	String[] mapNames;

	static int selectedOption;

	private String[] tipLines;

	/**
	 * Only indices 0, 1, 2, 5 and 6 build a widget; any other index leaves widget null when the
	 * shared setup after the switch runs.
	 */
	private Widget createScene(short index) {
		msgTimer = 0;
		currentSceneId = index;
		Widget widget = null;

		int j = this.cv / 2;

		int i;

		i = (this.cw - 128) / 2 + 6;
		byte[] abyte0 = null;
		int[] ai = null;
		switch (index) {
		case 0:
			{
				ai = getItemTypes(itemIds2);
				abyte0 = getItemLevels(itemIds2);
				widget = new Widget(toImages(ai, false), 53, 60, 5, 7, true, 4, 3);
				widget.counts = itemCounts2;
				widget.slotValues = bagFlags;
				widget.setLevels(abyte0, true);
			}
			break;

		case 1:
			if (itemIds == null) {
				itemIds = loadItemIds((short) 1);
			}
			ai = getItemTypes(itemIds);

			abyte0 = getItemLevels(itemIds);
			widget = new Widget(toImages(ai, false), j - 64, i, 6, 4, false, 4, 3);
			widget.setLevels(abyte0, true);
			break;

		case 2:
			recipeIds = loadItemIds((short) 2);
			ai = getItemTypes(recipeIds);

			widget = new Widget(toImages(ai, false), j - 64, i, 3, 5, false, 2, 2);
			break;
		case 5:

			ai = getItemTypes(itemIds2);
			abyte0 = getItemLevels(itemIds2);
			widget = new Widget(toImages(ai, false), j - 64, i, 3, 5, false, 1, 2);
			widget.counts = itemCounts2;
			widget.slotValues = bagFlags;
			widget.setLevels(abyte0, true);
			break;

		// Shop grid is 7 columns with rows = items / 7 + 1, never fewer than 7. Example: 30 items
		// give 5 rows, raised to 7, so 49 cells; 60 items give 9 rows, so 63 cells.
		case 6:
			int shopItemNum = equipTemplates[0].itemIds.length;
			int rNum = shopItemNum / 7 + 1;
			if (rNum < 7)
				rNum = 7;
			shopItemIds = new short[rNum * 7];
			byte[] itemCount = new byte[rNum * 7];
			priceRate = equipTemplates[0].rate;
			priceMode = 0;
			for (int z = 0; z < shopItemIds.length; z++) {
				// Cells past the last template item hold id -1 with count 1; real item cells keep
				// count 0.
				if (z > shopItemNum - 1) {
					shopItemIds[z] = -1;
					itemCount[z] = 1;
				} else {
					shopItemIds[z] = equipTemplates[0].itemIds[z];
				}
			}
			ai = getItemTypes(shopItemIds);
			byte[] itemLevel = getItemLevels(shopItemIds);

			widget = new Widget(toImages(ai, false), 53, 60, 7, 7, true, 5, 5);
			widget.counts = itemCount;
			widget.slotValues = bagFlags;
			widget.setLevels(itemLevel, true);
			break;
		default:
			break;
		}
		widget.cellWidth = 19;
		widget.cellHeight = 16;
		widget.columns = 1;
		widget.cyclic = false;
		widget.selectable = false;
		widget.visible = true;
		widget.setEnabled(true);
		widget.build();
		return widget;
	}

	/**
	 * Each stream element is a byte array whose first byte is the item id; unused cells stay -1.
	 */
	public short[] loadItemIds(short npkType) {
		Vector itemStream = new Vector();
		short[] recipeIds;

		int len = itemStream.size();
		// padded up to a whole row of 5
		recipeIds = new short[len + (5 - (len % 5))];
		for (int j = 0; j < recipeIds.length; j++)
			recipeIds[j] = -1;
		for (int j = 0; j < len; j++) {
			recipeIds[j] = (short) ((byte[]) (byte[]) itemStream.elementAt(j))[0];
		}
		itemStream.removeAllElements();
		itemStream = null;
		return recipeIds;
	}

	private Widget createShopSprite(int index) {
		int[] ai = getItemTypes(itemSlots);
		byte[] abyte0 = getItemLevels(itemSlots);
		Widget widget = null;

		widget = new Widget(toImages(ai, true), 0, 60, itemSlotCount, 1, 0, 3);
		widget.slotValues = bagCounts;
		widget.cyclic = false;
		widget.selectable = false;
		widget.setEnabled(true);
		widget.cellWidth = 23;
		widget.cellHeight = 20;
		widget.setLevels(abyte0, true);
		widget.build();

		return widget;
	}

	private void initSprites() {
		bagPanel = createShopSprite(0);
		bagMenu = createScene((short) 0);
	}

	private Widget createSkillMenu() {
		Image aimage[] = new Image[6];

		Widget spriteSkill = new Widget(aimage, 22, 12, 6, 1, 0, 4);
		spriteSkill.cyclic = false;
		spriteSkill.selectable = false;
		spriteSkill.animated = false;
		spriteSkill.setEnabled(true);
		spriteSkill.cellWidth = 50;
		spriteSkill.cellHeight = 18;
		spriteSkill.build();
		return spriteSkill;
	}

	private Widget createTradeMenu() {
		Image aimage[] = new Image[5];

		Widget m_menuTrade = new Widget(aimage, 22, 12, 5, 1, 0, 4);
		m_menuTrade.cyclic = false;
		m_menuTrade.selectable = false;
		m_menuTrade.animated = false;
		m_menuTrade.centered = false;
		m_menuTrade.looping = false;
		m_menuTrade.setEnabled(false);
		m_menuTrade.cellWidth = 50;
		m_menuTrade.cellHeight = 18;
		m_menuTrade.build();
		m_menuTrade.selection = -1;
		return m_menuTrade;
	}

	/**
	 * Types outside enemyImages leave a null image in that cell.
	 */
	private Image[] toImages(int[] ai, boolean flag) {
		Image aimage[] = new Image[ai.length];
		for (int i = 0; i < ai.length; i++)
			if (ai[i] >= 0 && ai[i] < enemyImages.length)
				aimage[i] = enemyImages[ai[i]];

		return aimage;
	}

	/**
	 * Anchor 20 is Graphics.TOP | Graphics.LEFT. The four offset copies are drawn first so the
	 * inner color lands on top of them.
	 */
	public static void drawOutlinedString(Graphics g, String s, int x, int y, int outColor, int inColor) {
		if (s == null)
			return;
		g.setColor(outColor);
		g.drawString(s, x - 1, y, 20);
		g.drawString(s, x + 1, y, 20);
		g.drawString(s, x, y - 1, 20);
		g.drawString(s, x, y + 1, 20);
		g.setColor(inColor);
		g.drawString(s, x, y, 20);
	}

	/**
	 * Frames are cut row by row and leftover edge pixels are dropped. Example: a 64x32 image cut
	 * at 16x16 gives 4 columns, 2 rows and 8 frames; frame 5 starts at (16, 16).
	 */
	public static Image[] splitImage(Image image, int width, int height) {
		if (image == null)
			return null;
		int columns = image.getWidth() / width;
		int rows = image.getHeight() / height;
		Image[] images = new Image[columns * rows];
		for (int i = 0; i < columns * rows; ++i)
			images[i] = Image.createImage(image, (i % columns) * width, (i / columns) * height, width, height,
					Sprite.TRANS_NONE);
		return images;
	}

	public static String[] wrapText(String s, int wide) {
		return wrapText(s, wide, '\n');
	}

	/**
	 * The cached lines are returned only when s equals cachedText and selectedOption is 2;
	 * otherwise the text is wrapped again and the cache replaced.
	 */
	public static String[] wrapText(String s, int wrapWidth, char delimiter) {
		if (!s.equals(cachedText) || selectedOption != 2) {
		String text = replaceChar(s, '\\', '\n');
		int i = 0;
		int j = i;
		int k = 0;
		int l = 0;
		Vector vLines = new Vector();
		// The trailing delimiter forces the last segment to be emitted; an empty input yields one
		// empty line.
		text = new StringBuffer().append(text).append(delimiter).toString();
		int max_length = text.length();
		for (; i < max_length; ++i) {
			k += Widget.charWidth(text.charAt(i));
			// The character that crosses the width starts the next line, while a delimiter is
			// dropped from both lines.
			if ((k >= wrapWidth) || (text.charAt(i) == delimiter)) {
				vLines.addElement(new String(text.substring(j, i)));
				j = i;
				if (text.charAt(i) == delimiter)
					j += 1;
				l++;
				k = 0;
			}
		}
		String[] lines = new String[vLines.size()];
		for (i = 0; i < vLines.size(); ++i)
			lines[i] = ((String) vLines.elementAt(i));
		vLines.removeAllElements();
		vLines = null;
		cachedLines = lines;
		cachedText = text;
		return lines;
		}
		return cachedLines;
	}

	public static String[] wrapTextFixed(String s, int wrapWidth, char delimiter) {
		if (!s.equals(cachedText) || selectedOption != 2) {
		String text = replaceChar(s, '\\', '\n');
		int i = 0;
		int j = i;
		int k = 0;
		int l = 0;
		Vector vLines = new Vector();
		text = new StringBuffer().append(text).append(delimiter).toString();
		int max_length = text.length();

		for (; i < max_length; ++i) {
			// every character counts as 12 pixels wide
			k += 12;
			// Example: with wrapWidth 120 the first break falls at the tenth character, so the
			// first line holds 9 characters.
			if ((k >= wrapWidth) || (text.charAt(i) == delimiter)) {
				vLines.addElement(new String(text.substring(j, i)));
				j = i;
				if (text.charAt(i) == delimiter)
					j += 1;
				l++;
				k = 0;
			}
		}
		String[] lines = new String[vLines.size()];
		for (i = 0; i < vLines.size(); ++i)
			lines[i] = ((String) vLines.elementAt(i));
		vLines.removeAllElements();
		vLines = null;
		cachedLines = lines;
		cachedText = text;
		return lines;
		}
		return cachedLines;
	}

	private void loadGameData(boolean loadData) {
		String[][] as = (String[][]) null;
		showHint("");
		// Each .dat resource starts with a row count that sizes the table parsed from the matching
		// .das file.
		DataReader.data = bgmPlayerA.readResource("/npc.dat");
		int i = DataReader.read();
		as = new String[i][7];
		parseTable2D("/npc.das", as);

		loadItemTemplates(i, as);

		DataReader.data = bgmPlayerA.readResource("/sellshop.dat");
		int j = DataReader.read();
		String[][] sellshopValues = new String[j][2];
		parseTable2D("/sellshop.das", sellshopValues);

		loadEquipTemplates(j, sellshopValues);
		DataReader.data = bgmPlayerA.readResource("/test.dat");
		int k = DataReader.read();
		String[][] testValues = new String[i][12];
		parseTable2D("/test.das", testValues);

		loadSkillTemplates(k, testValues);
		DataReader.data = bgmPlayerA.readResource("/equitsuit.dat");
		int l = DataReader.read();
		String[][] suitValues = new String[l][3];
		parseTable2D("/equitsuit.das", suitValues);

		loadBuffTemplates(l, suitValues);
		player = new Player(0, 0, 0);
		player.level = 1;

		bestScores = new int[5];

		for (int l2 = 0; l2 < bestScores.length; ++l2)
			bestScores[l2] = java.lang.Integer.MAX_VALUE;

		// random numeric default name
		defaultPlayerName = new StringBuffer().append(Math.abs(ImageUtil.random.nextInt() % 900000000)
				+ Math.abs(ImageUtil.random.nextInt() % 90000000)).append("").toString();
		defaultPlayerName = new StringBuffer()
				.append(defaultPlayerName).append(Math.abs(ImageUtil.random.nextInt() % 99999)).append("").toString();

		mapData = bgmPlayerA.readResource("/map.dat");
		// Count is a big-endian 16-bit value; masking the second byte stops sign extension.
		// Example: bytes 0x01, 0x02 give 258.
		this.mapNames = new String[(((mapData[0] << 8) | mapData[1] & 0xff))];
		parseTextColumns("/map.das", this.mapNames, null, null, null, null);

		DataReader.data = bgmPlayerA.readResource("/arm.dat");
		int i2 = DataReader.data[0] << 8 | DataReader.data[1] & 0xff;
		as = (String[][]) null;
		String[][] aHeroValues2D = new String[i2][3];
		parseTable2D("/arm.das", aHeroValues2D);

		loadHeroTemplates(i2, aHeroValues2D);
		aHeroValues2D = (String[][]) null;
		System.gc();

		boxData = bgmPlayerA.readResource("/box.dat");

		buyNames = new String[13];
		buyDescriptions = new String[13];
		parseTextColumns("/buy.das", buyNames, buyDescriptions, null, null, null);

		dialogTexts = new String[70];
		parseTextColumns("/main.das", dialogTexts, null, null, null, null);

		cameraY = 0;
		cameraX = 0;

		this.lastKeyC = -1;
		this.lastKeyB = -1;
		this.lastKeyA = -1;

		this.inShop = false;
		// skills must have at least 22 entries, since indices up to 21 are written below.
		player.skillLevels = new byte[skills.length];
		player.skillExp = new short[skills.length];
		player.skillPoints = new short[skills.length];
		int equipSlotCount = 6;
		player.skillLevels[1] = -1;
		player.skillLevels[2] = -1;
		player.skillLevels[3] = -1;
		player.skillLevels[4] = -1;
		player.skillLevels[18] = -1;
		player.skillLevels[19] = -1;
		player.skillLevels[20] = -1;
		player.skillLevels[21] = -1;
		Player.startEquips = new short[] { -1, -1, -1, -1, -1, -1 };
		player.equipSlots = new byte[equipSlotCount];

		slotLimit = 63;
		// These three arrays are parallel and share slotLimit; an empty slot is id -1 with count 0
		// and flag 0.
		itemIds2 = new short[slotLimit];
		itemCounts2 = new byte[slotLimit];
		bagFlags = new byte[slotLimit];

		for (int i3 = 0; i3 < itemIds2.length; ++i3) {
			itemIds2[i3] = -1;

			itemCounts2[i3] = 0;
			bagFlags[i3] = 0;
		}

		for (int i3 = 0; i3 < itemSlots.length; ++i3) {
			itemSlots[i3] = -1;
			bagCounts[i3] = 0;
		}
		Player.startGold = 2000;
		equipIds[0] = -1;
		equipIds[1] = -1;
		equipIds[2] = -1;
		hasBonus = false;
		isFirstRun2 = false;
		bestScore = 0;
		isAutoSave = false;
		eventCounter = 0;
		ChatState.text = "";
		// A tip is chosen only when not already in state 13, so repeated loads keep the current
		// tip.
		if (gameState != 13) {
			tipIndex = ImageUtil.randomInt(0, StringTable.entries.length);
			tipLines = null;
			tipLines = wrapTextFixed(StringTable.entries[tipIndex], this.cv - 30, '\n');
		}
		gameState = 13;
		loadStartScript();
		if (loadData) {
			try {
				// The store name joins gameTextKey and saveSlotName; passing true creates it when
				// missing.
				RecordStore rs = RecordStore.openRecordStore(
						new StringBuffer()
								.append(gameTextKey).append(saveSlotName).toString(),
						true);
				nowRmsVersion = rs.getVersion();
				// An empty store returns here, skipping the sprite reload and the autoSaveEnabled
				// copy at the end.
				if (rs.getNumRecords() <= 0) {
					screenState = 3;
					rs.closeRecordStore();
					return;
				}
				screenState = 5;
				scriptLines.removeAllElements();

				this.dialog_text3 = " ";

				showHint("");
				// Record ids in a RecordStore start at 1, so this is the first saved record.
				restoreState(rs.getRecord(1));
				rs.closeRecordStore();
			} catch (Exception a) {
				a.printStackTrace();
			}
			System.gc();
			screenState = 3;
		} else {
			prepareStart();
			loadScriptFile(resourceLoader, "/start.s");

			initStartupActions();
			if (flags[7] == 1) {

				setFlagValue(0, 1, 0);

				setFlagValue(0, 2, 0);

				setFlagValue(0, 3, 0);

				setFlagValue(0, 4, 0);
				// Requires savedEquips to be set; only its first four entries are copied.
				for (int i3 = 0; i3 < this.savedEquips.length; i3++) {
					if (i3 < 4) {
						Player.startEquips[i3] = (short) this.savedEquips[i3];
					}
				}
			}

			if (flags[8] == 1) {

				setFlagValue(0, 20, 0);
			}

			if (flags[6] == 1) {

				this.setStat("isZhuce", 2);
			}

			screenState = 3;
		}

		if (attackLocked) {
			loadGnSprite();
		} else {
			reloadPlayerSprite();
		}

		player.autoSaveEnabled = player.savedFlag;
	}

	/**
	 * Items must be added before findItemSlot looks them up; item 23 is the only one not passed to
	 * unequipSlot.
	 */
	private void initStartupActions() {

		addItem((short) 23, 2, 0, -1);
		addItem((short) 24, 0, 0, -1);

		addItem((short) 53, 0, 0, -1);
		addItem((short) 82, 0, 0, -1);
		addItem((short) 111, 0, 0, -1);
		unequipSlot(findItemSlot(24));
		unequipSlot(findItemSlot(53));
		unequipSlot(findItemSlot(82));
		unequipSlot(findItemSlot(111));
		addItem((short) 2, 5, 0, -1);
		addItem((short) 3, 5, 0, -1);
	}

}
