package unnamed;

import com.hakuna.midlet.Tradition;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends BaseCanvas implements Runnable {

	static String pendingText;
	static String hintText;
	static String[] mainMenuItems = {"新的游戏", "读取游戏", "帮助信息", "游戏设置", "退出游戏"};
	static final String[] helpMenuItems = {"故事简介", "游戏帮助", "游戏关于"};
	static final String[] itemMenuLabels = {"使用", "查看", "卖出", "取消"};
	static final String[] buyMenuItems = {"买入", "查看", "取消"};
	static final String[] sellItems = {"卖出", "查看", "取消"};
	static final String[] difficultyLabels = {"简单", "中等", "高级", "噩梦"};
	static final String[] yesNoOptions = {"否", "是"};

	public static byte screenState;
	Menu currentMenu;

	public static boolean upPressed;
	public static boolean downPressed;
	public static boolean leftPressed;
	public static boolean rightPressed;
	public static boolean paused2;
	public static boolean extraKeyPressed;
	public static boolean sideKeyPressed;
	public static boolean firePressed;

	public static ResourceLoader resourceLoader;

	public Image[] frameImages;
	public static Image[][] tileImages = new Image[2][];

	public static Image borderImage1;
	public static Image borderImage2;
	public static Image borderImage3;
	public static Image borderImage4;
	public static Image warFrameImage;

	public static byte[] flags = new byte[10];
	byte[] mapData;
	public static byte[] mapData2;

	public static Player player;
	static Vector lines;
	static int tileWidth;
	static int tileHeight;
	static String[] cachedAltImageKeys = new String[altImageKeyCount];

	public static int selectedIndex3;
	static int currentStage;
	public static int deathCount;
	static int eventCount;
	int cursorX;
	int cursorRow = 5;
	int cursorY;
	public static Item[] itemTypes;
	public static Buff[] effects;
	public static boolean autoAttack;
	static int bindKey;
	static short[] itemIds2;
	static byte[] bagFlags;
	static short[] itemSlots = new short[itemSlotCount];
	Menu menuPanel;

	int selectedId;
	int selectedIndex;
	static String charStoreName = "Tra_role";
	public int currentLevel;
	GameMap alertBox;
	public static boolean eventDone;
	public static int maxLevel = 50;

	Menu deleteMenu;
	int[][] gridOffsets;
	public static boolean inBattle;

	private int bonusCount;

	static int msgTimer;
	static int lastSkill;
	static int lastSkillResult;
	static String errorMessage;
	static String[] tooltipLines;
	static Vector lines1 = new Vector<>();
	static boolean dynamicShowInfo;
	static int dialogY;
	static int maxLineWidth;
	static boolean isHighlighted;

	static Menu deathMenu;
	static String[] deathOptions = {"原地复活", "取消"};
	static boolean dead;
	static boolean alertShown;

	public boolean eventTriggered;
	boolean[] enabledSlots;
	int currentTask;

	static boolean soundOn = true;

	private int imageOffsetX;

	private int imageOffsetY;
	int textColor;

	Menu backMenu;
	public boolean attackLocked;

	static int priceMode;
	private int priceRate;

	private boolean enemyAlert;
	private String alertText;
	private static boolean immortal;

	/**
	 * The choice comes from backMenu when one is open, otherwise from the stored currentTask.
	 * Cases 0, 4 and 5 are one-time and refuse once their flag is set. Case 1 refuses at maxLevel.
	 * All other cases go straight to ChatState.pay(0), and the reward is only given when it
	 * returns true.
	 */
	public void updateTask() {
		int currentTask;
		if (backMenu != null) {
			currentTask = backMenu.getCommandIndex();
		} else {
			currentTask = this.currentTask;
		}
		boolean b = true;

		String s = "已激活!";
		// The screen state and back handling are applied before any check, so a refused or failed
		// task still leaves the menu.
		screenState = 79;
		handleBack();
		switch (currentTask) {
		case 0: {
			if (GameCanvas.flags[7] == (byte) 1) {
				b = false;
				this.addMessage(s, 1000, false);
			}
			break;
		}
		case 1: {
			if (GameCanvas.player.level >= GameCanvas.maxLevel) {
				b = false;
				this.addMessage("已达到最高等级", 1000, false);
			}
			break;
		}
		case 2: {
			break;
		}
		case 3: {
			break;
		}
		case 4: {
			if (GameCanvas.flags[8] == (byte) 1) {
				b = false;
				this.addMessage(s, 1000, false);
			}
			break;
		}
		case 5: {
			if (GameCanvas.flags[6] == (byte) 1) {
				b = false;
				this.addMessage(s, 1000, false);
			}
			break;
		}
		case 6: {
			break;
		}
		case 7: {
			break;
		}
		case 8: {
			break;
		}
		case 9: {
			break;
		}
		case 10: {
			break;
		}
		case 11: {
			break;
		}
		case 12: {
			break;
		}
		}
		if (!b) {
			this.currentMenu = null;
			return;
		}
		boolean b2 = false;

		if (ChatState.pay(0)) {
			b2 = true;
		}
		if (b2) {
			this.currentMenu = null;
			screenState = 78;
			handleBack();
			switch (currentTask) {
			case 0: {
				GameCanvas.flags[7] = (byte) 1;

				this.setFlagValue(0, 1, 0);

				this.addMessage("习得技能情愿挨一刀!", 1000, false);
				this.setFlagValue(0, 2, 0);

				this.addMessage("习得技能甘心十八摸!", 1000, false);
				this.setFlagValue(0, 3, 0);
				this.addMessage("习得技能迎风一板砖!", 1000, false);
				this.setFlagValue(0, 4, 0);
				this.addMessage("习得技能霸气爷们波!", 1000, false);

				this.refreshLevels();
				this.saveOptions();
				break;
			}
			/* 升级 */
			case 1: {
				this.gainExp(GameCanvas.player, 10);
				this.addMessage("已升至" + GameCanvas.player.level + "级", 1000, false);
				this.addGoldReward(2000);
				break;
			}
			case 2: {
				/* 体力恢复 */
				GameCanvas.player.hp = GameCanvas.player.maxHp;
				this.addMessage("体力恢复!", 1000, false);
				Player.bonusHp += 10000;
				this.bonusCount++;
				this.addMessage("获得10000点额外体力!", 1000, false);
				this.addGoldReward(2000);
				break;
			}
			case 3: {
				/* 真气恢复 */
				GameCanvas.player.qi = GameCanvas.player.maxQi;
				this.addMessage("真气恢复!", 1000, false);
				Player.bonusQi += 10000;
				this.addMessage("获得10000点额外真气!", 1000, false);
				break;
			}
			case 4: {
				/* 解锁技能 */
				GameCanvas.eventDone = true;
				GameCanvas.flags[8] = (byte) 1;
				this.setFlagValue(0, 20, 0);
				this.addMessage("习得开锁技能!", 1000, false);
				this.refreshLevels();
				this.addGoldReward(2000);
				this.saveOptions();
				break;
			}
			case 5: {
				GameCanvas.flags[6] = (byte) 1;
				setStat("isZhuce", 1);
				addItem((short) 164, 5, 0, -1);
				addItem((short) 23, 3, 0, -1);
				this.saveOptions();
				this.jumpToScript("/eventBuy.s");
				break;
			}
			case 6: {
				Player.gold += 20000;
				this.addMessage("获得金钱20000金", 1000, false);
				addItem((short) 164, 5, 0, -1);
				this.showItemGain(164, 5);
				break;
			}
			case 7: {
				addItem((short) 181, 5, 0, -1);
				this.showItemGain(181, 5);
				break;
			}
			case 8: {
				addItem((short) 27, 1, 0, -1);
				this.showItemGain(27, 1);

				addItem((short) 56, 1, 0, -1);
				this.showItemGain(56, 1);

				addItem((short) 85, 1, 0, -1);
				this.showItemGain(85, 1);

				addItem((short) 114, 1, 0, -1);
				this.showItemGain(114, 1);

				addItem((short) 144, 1, 0, -1);
				this.showItemGain(144, 1);

				setStat("isBuyZZ", 1);
				removeSprites(144, 2, -1);

				break;
			}
			case 9: {
				addItem((short) 81, 1, 0, -1);
				removeSprites(133, 2, -1);
				setStat("chun2", 1);
				this.showItemGain(81, 1);
				break;
			}
			case 10: {
				addItem((short) 139, 1, 0, -1);
				removeSprites(166, 2, -1);
				setStat("chun1", 1);
				this.showItemGain(139, 1);
				break;
			}
			case 11: {
				this.deleteMenu = null;
				addItem((short) 23, 5, 0, -1);
				this.showItemGain(23, 5);
				this.addGoldReward(2000);
				this.saveSlot(2);
				GameCanvas.screenState = 67;
				break;
			}
			case 12: {
				setStat("bbgbx", 1);
				this.showMessage(35, "里面的5件装备都是你的了。想出来的话就跟树旁边的我兄弟说话。", -1, -1);
				this.initMapView(6, 24);
				break;
			}
			}
		} else {
			this.currentMenu = null;
			handleBack();
		}
	}

	public void showItemGain(int a, int b) {
		boolean totalNumber = false;

		// A count is only shown for categories -1, 5, 6, 8 and 9. Other items show just the name.
		switch (GameCanvas.itemTypes[a].category) {
		case -1:
		case 5:
		case 6:
		case 8:
		case 9:
			totalNumber = true;
			break;
		}
		this.addMessage("获得" + (totalNumber ? b + "个" : "") + GameCanvas.itemTypes[a].name, 1000, false);

	}

	public void addGoldReward(int a) {
		Player.gold += a;
		this.addMessage("获赠" + a + "金", 1000, false);
	}

	public static void quitGame() {
		if (BaseCanvas.exitOnQuit) {
			Tradition.exit();
		} else {
			// When the app is not exiting, state -1 marks that the game was quit.
			screenState = -1;
		}
	}

	public void loadMapArea(Player p, int rect_x, int rect_y, int type) {
		if (p == null) {
			return;
		}
		// The old path is emptied before it is replaced.
		p.path.removeAllElements();

		int sx = p.pixelX / tileWidth;
		int sy = p.pixelY / tileHeight;

		p.facing = type;
		// The finder takes row before column, so y comes before x for both the target and the
		// start. The start tile comes from pixels: pixelX 50 with tileWidth 16 gives column 3.
		p.path = PathFinder.findPath(gridOffsets, rect_y, rect_x, sy, sx);

		if (p.path.size() > 0) {

			p.hasPath = true;
		} else {

			p.hasPath = false;
		}
	}

	public void selectSkill(int index, byte costMp, int effectType, int effectValue) {
		isHighlighted = false;
		// An out-of-range index clears the tooltip instead of showing one.
		if (index < 0 || index >= itemTypes.length) {
			errorMessage = null;
			lines1.removeAllElements();
			dynamicShowInfo = false;
			maxLineWidth = 0;
		} else {
			dialogY = index;

			msgTimer = 10;

			lastSkillResult = 0;
			lastSkill = index;
			errorMessage = "{4" + itemTypes[index].name + "}";
			byte skillLevel = itemTypes[index].reqLevel;
			int money = 0;
			// In price mode 0 the base price is scaled by priceRate percent with truncation, so
			// 250 at a rate of 80 gives 200. Otherwise the fixed sell price is used.
			if (priceMode == 0) {
			money = itemTypes[index].basePrice * priceRate / 100;
			} else {
				money = itemTypes[index].sellPrice;
			}

			if (skillLevel > 0) {
				// The level tag takes the plain form while the player is below the required level.
				if (player.level < skillLevel) {
					errorMessage = errorMessage + " {[" + skillLevel + "级" + "]}";
				} else {
					errorMessage = errorMessage + " {1" + "[" + skillLevel + "级" + "]}";
				}
			}

			errorMessage = errorMessage + " {2$:" + money + "}";

			tooltipLines = buildDescription((short) index, costMp, effectType, effectValue);
		}
	}

	/**
	 * An empty store is seeded with two manual slots and then the auto slot, in that order, so
	 * their record positions match the slots.
	 */
	private void checkSaveRecords() {
		try {
			boolean empty = false;
			RecordStore rms = RecordStore.openRecordStore(charStoreName, true);
			if (rms.getNumRecords() == 0) {
				empty = true;
			}
			rms.closeRecordStore();
			if (empty) {
				writeCharRecord("存档一", false, 0);
				writeCharRecord("存档二", false, 0);
				writeCharRecord("自动存档", false, 0);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void loadSaveList() {
		// If reading fails, the menu shows this single null label.
		String[] saveLabels = new String[1];
		boolean empty = false;
		try {
			RecordStore rms = RecordStore.openRecordStore(charStoreName, true);
			if (rms.getNumRecords() == 0) {
				empty = true;
			}
			rms.closeRecordStore();
			if (empty) {
				writeCharRecord("存档一", false, 0);
				writeCharRecord("存档二", false, 0);
				writeCharRecord("自动存档", false, 0);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			RecordStore rms = RecordStore.openRecordStore(charStoreName, true);
			ByteArrayInputStream byteIn = null;
			DataInputStream dataIn = null;
			if (rms.getNumRecords() > 0) {
				saveLabels = new String[rms.getNumRecords()];

				for (int i = 0; i < rms.getNumRecords(); i++) {
					// Record IDs start at 1, so slot i is record i+1. This assumes the records are
					// numbered 1..n with no gaps.
					byte[] record = rms.getRecord(i + 1);
					byteIn = new ByteArrayInputStream(record);
					dataIn = new DataInputStream(byteIn);
					String name = dataIn.readUTF();
					// a bare slot title means the slot holds no save yet
					if (name.length() == 3) {
						saveLabels[i] = name + " <空>";
					} else {
						saveLabels[i] = name;
					}
					dataIn.close();
					byteIn.close();
				}
			}
			rms.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		int length = saveLabels.length;
		this.menuPanel = new Menu("选择存档:", saveLabels, 0, 0, length,
				1, screenWidth - 40, 0, 0);
		this.menuPanel.mode = 1;
		this.menuPanel.prepare();
		this.menuPanel.show(false);
	}

	public static void resetKeyFlags() {
		firePressed = false;
		sideKeyPressed = false;
		leftPressed = false;
		rightPressed = false;
		downPressed = false;
		upPressed = false;
		extraKeyPressed = false;
	}

	protected void keyReleased(int keyCode) {

		// All key releases are ignored outside battle, including clearing the direction flags.
		if (!inBattle) {
			return;
		}

		int key = keyToGameKey(keyCode);

		if (!dead && !paused2 && !alertShown) {
			switch (screenState) {
			case 11:
				// Releasing the bound key starts auto-attack unless attacks are locked.
				if (bindKey == key && !attackLocked) {
					autoAttack = true;
					player.actionState = 9;
					player.animFrame = 1;
				}
				Player p1 = getActorById(selectedIndex3);
				if (p1.kind == 5) {
					this.collectItem(p1);
					selectedIndex3 = 0;
				}

				switch (key) {
				case 5:
				case 53: {
					GameCanvas.firePressed = true;
					break;
				}
				}
				break;
			case 16:
				imageOffsetY = 0;
				imageOffsetX = 0;
				break;
			}

		}

		// Each direction accepts both the mapped game key and the MIDP numeric key code (50, 56,
		// 52, 54 and 53 for keys 2, 8, 4, 6 and 5).
		switch (key) {
		case 1:
		case 50:
			GameCanvas.upPressed = false;
			break;
		case 2:
		case 56:
			GameCanvas.downPressed = false;
			break;
		case 3:
		case 52:
			GameCanvas.leftPressed = false;
			break;
		case 4:
		case 54:
			GameCanvas.rightPressed = false;
			break;
		case 5:
		case 53:
			GameCanvas.firePressed = false;
			// Releasing fire also clears every direction flag.
			GameCanvas.resetKeyFlags();
			break;
		}

	}

	public void reviveHero(Player p) {
		// A running guard timer skips the check entirely.
		if (player.guardTime > 0) {
			return;
		}
		
		if (player.hp <= 0) {
			// The first three deaths, or any death while immortal, fully restore hp and qi.
			// deathCount is not changed here.
			if (deathCount < 3 || GameCanvas.immortal) {
				player.hp = player.maxHp;
				player.qi = player.maxQi;
				this.addMessage("万能的春哥赐你永生", 1000, false);
			} else {
				player.hp = 0;
				autoAttack = false;
				dead = true;
				player.respawnTimer = 30;
			}
		}
	}

	public static void showDeathDialog() {
		dead = false;

		// The death menu is built once and reused. Reaching this method clears dead.
		if (deathMenu == null) {
			deathMenu = new Menu("被杀死!", deathOptions,
					0, 0, deathOptions.length,
					1, 0, 0, 0);
			deathMenu.prepare();
			deathMenu.show();
		}
		screenState = 66;
	}

	public void onMonsterKilled(Player player, int itemType) {
		if (player == null) {
			return;
		}
		
		// Kills whose type is above eventCount are ignored entirely.
		if (itemType > eventCount) {
			return;
		}
		
		// In this case the monster is not killed. Its hp is set to 28% of max (500 gives 140), the
		// event script runs, and no stat, experience or respawn is recorded.
		if (player.monsterId == 63 && getVariable("gs") == 53) {
			player.hp = player.maxHp * 28 / 100;
			eventTriggered = true;
			jumpToScript("/event17.s");
			return;
		}
		
		switch (player.monsterId) {
		case 27:
			setStat("qy", 1);
		break;
		case 28:
			setStat("zh", 1);
			break;
		case 63:
			setStat("dfh", 1);
			break;
		case 64:
			setStat("lxy", 1);
			break;
		case 65:
			setStat("bbgboss1", 1);
			break;
		case 66:
			setStat("bbgboss2", 1);
			break;
		case 67:
			setStat("bbgboss3", 1);
			break;
		case 68:
			setStat("bbgboss4", 1);
			break;
		case 69:
			setStat("bbgboss5", 1);
			break;
		case 70:
			setStat("bbgboss6", 1);
			break;
		}

		player.onKilled();

		updateTimedEvents(player);

		if (player.monsterId != 0) {
			// stages 25 to 29 give double experience
			if (currentStage == 25 || currentStage == 26 || currentStage == 27 || currentStage == 28
					|| currentStage == 29) {
				GameCanvas.player.exp += player.exp * 2;
			} else {
				GameCanvas.player.exp += player.exp;
			}
		}

		player.respawnTimer = 30;
		player.actionState = 0;

		player.alive = false;
		
		// With an alert pending, the monster's own script is not loaded.
		if (enemyAlert) {
			this.setEnemyAlert(this.enemyAlert, this.alertText);
			return;
		}
		
		if (player.scriptName != null) {
			this.loadScriptFile(resourceLoader, player.scriptName);
			setStat("e7", 0);
		}

	}
	
	public static boolean isHit(int tx, int ty, int tw, int th, int ox, int oy, int ow, int oh) {
		// While the hero is dead, nothing registers a hit.
		if (dead) {
			return false;
		}
		
		// rectangles overlap unless one lies fully beside the other
		if ((oy + oh) < ty || oy > (ty + th) || (ox + ow) < tx || ox > (tx + tw)) {
			
		} else {
			return true;
		}
		
		return false;
	}

	public int[] getItemTypes(short[] array) {

		int[] array2 = new int[array.length];
		// Empty slots (-1) map to -1 rather than to an image index.
		for (int i = 0; i < array.length; ++i) {
			array2[i] = -1;
		}
		for (int j = 0; j < array.length; ++j) {
			if (array[j] != -1) {
				array2[j] = GameCanvas.itemTypes[array[j]].imageIndex;
			}
		}
		return array2;
	}

	public byte[] getItemLevels(short[] array) {
		final byte[] bArray2 = new byte[array.length];
		for (int i = 0; i < array.length; ++i) {
			bArray2[i] = -1;
		}
		
		// The arrays are compared by identity. Bag slots whose flag is 0 report level 5 whatever
		// the item is. Empty slots (-1) stay -1.
		if (array == itemIds2) {
			for (int j = 0; j < array.length; ++j) {
				if (array[j] != -1) {
					if (bagFlags[j] == 0) {
						bArray2[j] = 5;
					} else {
						bArray2[j] = GameCanvas.itemTypes[array[j]].level;
					}
				}
			}
		} else if (array == itemSlots) {
			for (int j = 0; j < array.length; j++) {
				if (array[j] != -1) {
					bArray2[j] = GameCanvas.itemTypes[array[j]].level;
				}
			}
		} else {
			for (int j = 0; j < array.length; j++) {
				if (array[j] != -1) {
					bArray2[j] = GameCanvas.itemTypes[array[j]].level;
				}
			}
		}
		return bArray2;
	}

	public int findItemIndex(String name) {

		for (int i = 0; i < GameCanvas.itemTypes.length; ++i) {
			if (GameCanvas.itemTypes[i].name.equals(name)) {
				return i;
			}
		}
		// 0 is also returned when no name matches, so a miss looks the same as a match on the
		// first item type.
		return 0;
	}
	
	// reads a big-endian 16-bit value from the map data
	public static int readMapValue(int x, int y) {
		int score = 0;
		int offset = x * 8 + y * 2 + 2;
		if (offset >= 0 && offset + 1 < mapData2.length) {
			score = mapData2[offset] << 8 | (mapData2[offset + 1] & 255);
		}
		return score;
	}

	public void openWebPage(byte i) {

		alertBox = new GameMap(midlet, 0, 0, screenWidth, screenHeight, "N7610",
				ChatState.baseUrl);
		// Values 1 to 3 are passed on as set_game. Any other value creates the view but loads no
		// page.
		switch (i) {
		case 0:
			this.alertBox.loadPage("index.php?action=forum", false);
			break;
		case 1:
		case 2:
		case 3:
			this.alertBox.loadPage(
					"netqs/answer_game.php?isok=0&isno=0&play_num=0&set_game=" + i,
					false);
			break;
		}
	}
}
