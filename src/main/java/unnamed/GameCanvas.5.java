package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends BaseCanvas
  implements Runnable
{
  public static String statusText;
  static String hintText;
  static String[] commandLabels;

  static final String[] helpMenuItems = { "故事简介", "游戏帮助", "游戏关于" }; static final String[] bgmMenuItems = { "  背景音乐" };
  static final String[] startMenuItems = { "进入游戏", "删除角色" };
  static final String[] itemMenuLabels = { "使用", "查看", "卖出", "取消" };

  public boolean dirty = false;
  static final String[] yesNoOptions = { "否", "是" };

  static int[] bestScores;
  public static boolean soundEnabled; public static boolean canMove; public static boolean paused2;

  public static ResourceLoader bgmPlayerA;
  public static ResourceLoader resourceLoader;
  static Image logoImage;
  static Image backgroundImage3;
  public static Image[] attributeIcons;

  public static Image backgroundImage6; public static Image buttonImage; public static Image arrowImage; public static Image frameImage; public static Image coinImage; static Image backgroundImage2;
  public static byte[] flags = new byte[10];

  byte[] mapData;
  public static Player player;
  static Vector eventObjects;
  public static Vector sprites = new Vector();
  static Vector damageTexts = new Vector();
  static Vector activeObjects = new Vector();

  public static int cameraX = 0; public static int cameraY = 0;
  String previousMap;
  String[] dirNames;
  static byte cachedImageCount;
  static byte maxImageSlots = 40;
  static String[] cachedImageKeys = new String[maxImageSlots];
  static Image[] cachedImages = new Image[maxImageSlots];
  static String[] cachedAltImageKeys = new String[maxImageSlots];
  static Image[] cachedAltImages = new Image[maxImageSlots];
  public static int deathCount = 0;
  String heroName;
  boolean isLoaded; boolean hasPlayed;
  int savedCameraX;
  int savedCameraY;
  int savedMode;
  int savedFlag;
  int savedExp;
  int cursorX;
  byte savedDifficulty;
  int cursorRow = 5;
  int backgroundId;
  int animTick = 0;
  int idleTicks;
  static short[] itemIds2;
  static byte[] itemCounts2;
  static byte[] bagFlags;
  static short[] itemSlots = new short[itemSlotCount];
  static byte[] bagCounts = new byte[itemSlotCount];
  private static int lineIndex2;
  int animTick2;
  static String gameTextKey = "Tra_game";
  static String statsStoreName = "Tra_time";
  static boolean isFirstRun2 = false;
  static int bestScore;
  static boolean isAutoSave = false;
  static int eventCounter;
  static int saveVersion;
  static int currentSlot2;
  public static boolean hasBonus;
  public static boolean showHints; public static boolean isNight = false;
  public static boolean eventDone = false;
  public static boolean isCheatOn = false;
  public static boolean isLocked = false;

  public static int maxLevel = 50;

  boolean inShop;

  static boolean eventsEnabled = true;
  boolean hasError = false;
  boolean hasQuit = false; static int recordCount;
  static long startTime; static long elapsedTime; static long[] playTimes = new long[3];

  static byte roleCount; static String[] roleKeys = new String[40]; static AnimData[] monsterTemplates = new AnimData[40];

  private int bonusCount;

  static int maxLineWidth;
  public static Vector effectList = new Vector();
  public static InventoryStore inputHandler = new InventoryStore();
  public static Vector foregroundSprites = new Vector(); static boolean alertShown; static int frameCounter; static int nextTurnTick; static boolean isBusy = false; public boolean eventTriggered; public static boolean autoSave = true; int batchSize; public boolean attackLocked; private boolean enemyAlert; public boolean hasPotion; public Vector roleList; public static Vector activeEffects = new Vector(); public static int cachedAltImageCount; private boolean autoSellFlag; private byte autoSellSlot; 

  // Reads a save record in the same order saveSlot writes it.
  private void restoreState(byte[] data) { 
  try
    {
      ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
      DataInputStream dataIn = new DataInputStream(byteIn);
      // eventObjects must already hold at least slotCount ItemSlot entries; this loop overwrites
      // existing slots and never adds new ones.
      short slotCount = dataIn.readShort();
      int i;
      for (i = 0; i < slotCount; i++) {
        ItemSlot slot = (ItemSlot)eventObjects.elementAt(i);
        slot.itemId = dataIn.readInt();
        slot.count = dataIn.readByte();
      }
      cameraX = dataIn.readShort();
      cameraY = dataIn.readShort();
      eventsEnabled = dataIn.readBoolean();
      hasPotion = dataIn.readBoolean();
      recordCount = dataIn.readInt();
      this.dirty = dataIn.readBoolean();
      autoSellFlag = dataIn.readBoolean();
      autoSellSlot = dataIn.readByte();
      this.player.exp = dataIn.readInt();
      this.attackLocked = dataIn.readBoolean();
      this.player.level = dataIn.readShort();
      this.player.gold = dataIn.readInt();
      Player.coins = dataIn.readInt();
      this.player.attack = dataIn.readInt();
      this.player.defense = dataIn.readInt();
      this.player.magic = dataIn.readInt();
      this.player.hpMax = dataIn.readInt();
      this.player.mpMax = dataIn.readInt();
      this.player.speed = dataIn.readInt();
      this.player.hp = dataIn.readInt();
      this.player.mp = dataIn.readInt();
      // The saved copies of hp and mp start equal to the loaded values.
      this.player.savedHp = this.player.hp;
      this.player.savedMp = this.player.mp;
      this.player.str = dataIn.readShort();
      this.player.agi = dataIn.readShort();
      this.player.mapX = dataIn.readShort();
      this.player.mapY = dataIn.readShort();
      this.player.startX = dataIn.readShort();
      this.player.startY = dataIn.readShort();
      this.player.direction = dataIn.readByte();
      this.player.lives = dataIn.readShort();
      this.player.weaponType = dataIn.readByte();
      Player.bonusExp = dataIn.readInt();
      Player.bonusGold = dataIn.readInt();
      this.bonusCount = dataIn.readInt();
      for (i = 0; i < this.player.skillLevels.length; i++) this.player.skillLevels[i] = dataIn.readByte();
      for (i = 0; i < Player.equipIds.length; i++) { Player.equipIds[i] = dataIn.readShort();
        this.player.equipLevels[i] = dataIn.readByte(); }
      for (i = 0; i < itemSlots.length; i++) { itemSlots[i] = dataIn.readShort();
        bagCounts[i] = dataIn.readByte(); }
      // These arrays are sized from recordCount, which was read earlier in the record. saveSlot
      // writes itemIds2.length entries, so that length must equal recordCount when saving.
      itemIds2 = new short[recordCount];
      itemCounts2 = new byte[recordCount];
      bagFlags = new byte[recordCount];
      for (i = 0; i < itemIds2.length; i++) { itemIds2[i] = -1;
        itemCounts2[i] = 0;
        bagFlags[i] = 0; }
      for (i = 0; i < recordCount; i++) { itemIds2[i] = dataIn.readShort();
        itemCounts2[i] = dataIn.readByte();
        bagFlags[i] = dataIn.readByte(); }
      // Each string has a one-byte length prefix, and that value sizes the buffer. The second
      // string is the one saveSlot writes from previousMap.
      byte[] nameBytes = new byte[dataIn.readByte()];
      dataIn.read(nameBytes);
      this.heroName = new String(nameBytes);

      byte[] textBytes = new byte[dataIn.readByte()];
      dataIn.read(textBytes);
      String scriptText = new String(textBytes);
      // Snapshots the loaded camera and player position into the saved* fields once the whole
      // position block has been read.
      this.savedCameraX = cameraX;
      this.savedCameraY = cameraY;
      this.savedMode = this.player.mapX;
      this.savedFlag = this.player.mapY;
      this.savedExp = this.player.startX;
      this.cursorX = this.player.startY;
      this.savedDifficulty = this.player.direction;
      this.isLoaded = true;
      // The script line index is reset before the hero name line and then the map text line are
      // added.
      lineIndex2 = 0;
      addScriptLine(new StringBuffer().append("029").append(this.heroName).toString());
      addScriptLine(new StringBuffer().append("006").append(scriptText).toString());
      this.animTick2 = dataIn.readInt();
      // saveSlot writes hasBonus twice, so it is read twice here to keep the offsets aligned; the
      // second value is the one kept.
      hasBonus = dataIn.readBoolean();
      isFirstRun2 = dataIn.readBoolean();
      bestScore = dataIn.readInt();
      isAutoSave = dataIn.readBoolean();
      eventCounter = dataIn.readInt();
      saveVersion = dataIn.readInt();
      hasBonus = dataIn.readBoolean();
      showHints = dataIn.readBoolean();
      isNight = dataIn.readBoolean();
      eventDone = dataIn.readBoolean();
      isCheatOn = dataIn.readBoolean();
      isLocked = dataIn.readBoolean();
      this.inShop = dataIn.readBoolean();
      maxLevel = dataIn.readInt();
      // readUTF mirrors writeUTF in saveSlot, which throws if chatText or statusText is null when
      // saving.
      ChatState.chatText = dataIn.readUTF();
      statusText = dataIn.readUTF();
      for (i = 0; i < bestScores.length; i++) { bestScores[i] = dataIn.readInt();
      }
      // Loaded roles are appended to roleList; entries already in the list stay.
      int readInt = dataIn.readInt();
      for (i = 0; i < readInt; i++) {
        RoleData role = new RoleData();
        role.readFrom(dataIn);
        this.roleList.addElement(role);
      }
      if (flags[6] == 1) setStat("isZhuce", 2);
      deathCount = getVariable("gs");
      dataIn.close();
      byteIn.close();
    } catch (Exception ex) { 
      this.hasError = true;
      ex.printStackTrace();
    }
  }

  /**
   * Fills the table row-major from '|'-terminated cells and moves to the next row after
   * table[0].length cells. With two columns, "a|b|c|d|" gives {a,b},{c,d}. Text after the last '|'
   * is dropped, and more cells than the table holds throw. If resourceLoader lacks the key,
   * bgmPlayerA is used instead.
   */
  private void parseTable2D(String key, String[][] table)
  {
    String text;
    if (resourceLoader.findKey(key) == -1)
      text = bgmPlayerA.getText(key);
    else
      text = resourceLoader.getText(key);
    int col = 0;
    int start = 0;
    int row = 0;
    for (int pos = 0; pos < text.length(); pos++)
      if (text.charAt(pos) == '|') {
        table[row][col] = new String(text.substring(start, pos));
        col++;
        if (col >= table[0].length)
        {
          col = 0;
          row++;
        }
        start = pos + 1;
      }
  }

  // Splits '|'-separated text into up to five parallel columns; null columns are skipped.
  private void parseTextColumns(String key, String[] column0, String[] column1, String[] column2, String[] column3, String[] column4)
  {
    String text;
    if (resourceLoader.findKey(key) == -1)
      text = bgmPlayerA.getText(key);
    else {
      text = resourceLoader.getText(key);
    }
    // The cells per row equal the position of the last non-null column. Only trailing nulls lower
    // the count, so a null column placed before a non-null one is still written to. With three
    // columns, "a|1|x|b|2|y|" gives column0 = {a,b}.
    int pipes = 5;
    if ((column1 == null) && (column2 == null) && (column3 == null) && (column4 == null))
      pipes = 1;
    else if ((column2 == null) && (column3 == null) && (column4 == null))
      pipes = 2;
    else if ((column3 == null) && (column4 == null))
      pipes = 3;
    else if (column4 == null) {
      pipes = 4;
    }

    int colIndex = 0;
    int start = 0;
    int row = 0;
    for (int pos = 0; pos < text.length(); pos++) {
      if (text.charAt(pos) != '|') {
        continue;
      }
      switch (colIndex) {
      case 0:
        column0[row] = new String(text.substring(start, pos));
        break;
      case 1:
        column1[row] = new String(text.substring(start, pos));
        break;
      case 2:
        column2[row] = new String(text.substring(start, pos));
        break;
      case 3:
        column3[row] = new String(text.substring(start, pos));
        break;
      case 4:
        column4[row] = new String(text.substring(start, pos));
      }if (++colIndex >= pipes)
      {
        colIndex = 0;
        row++;
      }
      start = pos + 1;
    }
  }

  /**
   * Stored in whole seconds. getElapsedSeconds measures from this point.
   */
  public void markStartTime() {
    startTime = System.currentTimeMillis() / 1000L;
  }

  public long getElapsedSeconds() {
    return System.currentTimeMillis() / 1000L - startTime;
  }

  /**
   * The store keeps a single record, id 1, holding one long per entry of playTimes.
   */
  public void saveStats(int slot) {
    try { ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
      DataOutputStream dataOut = new DataOutputStream(byteOut);
      for (int i = 0; i < playTimes.length; i++) {
        dataOut.writeLong(playTimes[i]);
      }RecordStore store = RecordStore.openRecordStore(statsStoreName, true);
      if (store.getNumRecords() > 0)
        store.setRecord(1, byteOut.toByteArray(), 0, byteOut.toByteArray().length);
      else
        store.addRecord(byteOut.toByteArray(), 0, byteOut.toByteArray().length);
      store.closeRecordStore();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public void loadStats() {
    // Opening with create set makes an empty store if none exists. In that case playTimes keeps
    // its current values.
    try { RecordStore store = RecordStore.openRecordStore(statsStoreName, true);
      if (store.getNumRecords() > 0) {
        byte[] record = store.getRecord(1);
        ByteArrayInputStream byteIn = new ByteArrayInputStream(record);
        DataInputStream dataIn = new DataInputStream(byteIn);
        for (int i = 0; i < playTimes.length; i++) {
          playTimes[i] = dataIn.readLong();
        }dataIn.close();
      }
      store.closeRecordStore();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * slot must be 0, 1 or 2. playTimes has three entries, and slot 2 is the auto-save.
   */
  public void saveSlot(int slot) {
    currentSlot2 = slot;
    // The timer restarts here, so the next save adds only the time played after this one.
    elapsedTime = getElapsedSeconds();
    markStartTime();
    // Stored totals are reloaded before adding, so the time written comes from the record store
    // plus this interval.
    loadStats();
    // The first save of a run replaces the slot's stored time with the elapsed time. Later saves
    // add to it.
    if (this.hasPlayed)
      playTimes[currentSlot2] += elapsedTime;
    else {
      this.hasPlayed = true;
      playTimes[currentSlot2] = elapsedTime;
    }
    // Play time is stored before the game record is written, so it is kept even if the write below
    // fails.
    saveStats(slot);
    // Example: 3725 seconds gives 1 h, 2 min and 5 s, shown as " 01:02:05". Hours above 99 keep
    // all their digits.
    long hours = playTimes[currentSlot2] / 60L / 60L;
    long minutes = playTimes[currentSlot2] / 60L % 60L;
    long seconds = playTimes[currentSlot2] % 60L;
    String hoursText = new StringBuffer().append("").append(hours).toString();
    String minutesText = new StringBuffer().append("").append(minutes).toString();
    String secondsText = new StringBuffer().append("").append(seconds).toString();
    if (hoursText.length() == 1) hoursText = new StringBuffer().append("0").append(hours).toString();
    if (minutesText.length() == 1) minutesText = new StringBuffer().append("0").append(minutes).toString();
    if (secondsText.length() == 1) secondsText = new StringBuffer().append("0").append(seconds).toString();
    String timeText = new StringBuffer().append(" ").append(hoursText).append(":").append(minutesText).append(":").append(secondsText).toString();
    String slotName = "";
    int i;
    switch (slot) { case 0:
      slotName = "存档一";
      break;
    case 1:
      slotName = "存档二";
      break;
    case 2:
      slotName = "自动存档"; }

    // The auto-save entry is labelled without a play time.
    if (slot == 2)
      updateCharRecord(slotName, slotName);
    else
      updateCharRecord(new StringBuffer().append(slotName).append(timeText).toString(), slotName);
    try {
      ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
      DataOutputStream dataOut = new DataOutputStream(byteOut);

      // The first field is the ItemSlot count. restoreState reads that many entries back into
      // existing slots.
      dataOut.writeShort(eventObjects.size());
      for (i = 0; i < eventObjects.size(); i++) {
        ItemSlot slotItem = (ItemSlot)eventObjects.elementAt(i);
        dataOut.writeInt(slotItem.itemId);
        dataOut.writeByte(slotItem.count);
      }
      dataOut.writeShort(cameraX);
      dataOut.writeShort(cameraY);
      dataOut.writeBoolean(eventsEnabled);
      dataOut.writeBoolean(this.hasPotion);
      dataOut.writeInt(recordCount);
      dataOut.writeBoolean(this.dirty);
      dataOut.writeBoolean(this.autoSellFlag);
      dataOut.writeByte(this.autoSellSlot);
      dataOut.writeInt(this.player.exp);
      dataOut.writeBoolean(this.attackLocked);
      dataOut.writeShort(this.player.level);
      dataOut.writeInt(this.player.gold);
      dataOut.writeInt(Player.coins);
      dataOut.writeInt(this.player.attack);
      dataOut.writeInt(this.player.defense);
      dataOut.writeInt(this.player.magic);
      dataOut.writeInt(this.player.hpMax);
      dataOut.writeInt(this.player.mpMax);
      dataOut.writeInt(this.player.speed);
      dataOut.writeInt(this.player.hp);
      dataOut.writeInt(this.player.mp);
      
      dataOut.writeShort(this.player.str);
      dataOut.writeShort(this.player.agi);
      dataOut.writeShort(this.player.mapX);
      dataOut.writeShort(this.player.mapY);
      dataOut.writeShort(this.player.startX);
      dataOut.writeShort(this.player.startY);
      dataOut.writeByte(this.player.direction);
      dataOut.writeShort(this.player.lives);
      dataOut.writeByte(this.player.weaponType);
      dataOut.writeInt(Player.bonusExp);
      dataOut.writeInt(Player.bonusGold);
      dataOut.writeInt(this.bonusCount);
      for (i = 0; i < this.player.skillLevels.length; i++) dataOut.writeByte(this.player.skillLevels[i]);
      for (i = 0; i < Player.equipIds.length; i++) { dataOut.writeShort(Player.equipIds[i]);
        dataOut.writeByte(this.player.equipLevels[i]); }
      for (i = 0; i < itemSlots.length; i++) { dataOut.writeShort(itemSlots[i]);
        dataOut.writeByte(bagCounts[i]); }
      for (i = 0; i < itemIds2.length; i++) { dataOut.writeShort(itemIds2[i]);
        dataOut.writeByte(itemCounts2[i]);
        dataOut.writeByte(bagFlags[i]); }

      dataOut.writeByte(this.heroName.length());
      dataOut.write(this.heroName.getBytes());
      dataOut.writeByte(this.previousMap.length());
      dataOut.write(this.previousMap.getBytes());
      dataOut.writeInt(this.animTick2);
      dataOut.writeBoolean(hasBonus);
      dataOut.writeBoolean(isFirstRun2);
      dataOut.writeInt(bestScore);
      dataOut.writeBoolean(isAutoSave);
      dataOut.writeInt(eventCounter);
      // saveVersion is incremented before it is written, so each save stores one more than the
      // value last loaded or saved.
      saveVersion += 1;
      dataOut.writeInt(saveVersion);
      dataOut.writeBoolean(hasBonus);
      dataOut.writeBoolean(showHints);
      dataOut.writeBoolean(isNight);
      dataOut.writeBoolean(eventDone);
      dataOut.writeBoolean(isCheatOn);
      dataOut.writeBoolean(isLocked);
      dataOut.writeBoolean(this.inShop);
      dataOut.writeInt(maxLevel);
      dataOut.writeUTF(ChatState.chatText);
      dataOut.writeUTF(statusText);
      for (i = 0; i < bestScores.length; i++) {
        dataOut.writeInt(bestScores[i]);
      }
      dataOut.writeInt(this.roleList.size());
      Object marker = null;
      for (int j = 0; j < this.roleList.size(); j++) {
        ((RoleData)this.roleList.elementAt(j)).writeTo(dataOut);
      }RecordStore store = RecordStore.openRecordStore(new StringBuffer().append(gameTextKey).append(slotName).toString(), true);
      if (store.getNumRecords() > 0)
        store.setRecord(1, byteOut.toByteArray(), 0, byteOut.toByteArray().length);
      else
        store.addRecord(byteOut.toByteArray(), 0, byteOut.toByteArray().length);
      store.closeRecordStore();
      dataOut.close();
      byteOut.close();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Resets each active Player before dropping the list, then clears damage texts and the turn
   * counters.
   */
  public static void clearActiveObjects()
  {
    for (int i = 0; i < activeObjects.size(); i++) {
      ((Player)activeObjects.elementAt(i)).reset();Object local = null;
    }
    activeObjects.removeAllElements();
    damageTexts.removeAllElements();
    isBusy = false;
    frameCounter = 0;
    nextTurnTick = 0;
  }

  public static void resetGame2()
  {
    clearActiveObjects();
    // Starts at index 1, so element 0 is removed without being reset.
    for (int i = 1; i < sprites.size(); i++) {
      ((Player)sprites.elementAt(i)).reset();Object local = null;
    }sprites.removeAllElements();
    inputHandler.clear();
    effectList.removeAllElements();
    activeEffects.removeAllElements();
    foregroundSprites.removeAllElements();
    // All cache references are dropped before System.gc() so the old images can be reclaimed.
    // Fresh empty arrays are allocated only afterwards.
    cachedImageKeys = null;
    cachedImages = null;
    roleKeys = null;
    monsterTemplates = null;
    cachedAltImages = null;
    cachedAltImageKeys = null;
    System.gc();
    if (cachedImageKeys == null) cachedImageKeys = new String[maxImageSlots];
    if (cachedImages == null) cachedImages = new Image[maxImageSlots];
    if (roleKeys == null) roleKeys = new String[40];
    if (monsterTemplates == null) monsterTemplates = new AnimData[40];
    if (cachedAltImages == null) cachedAltImages = new Image[maxImageSlots];
    if (cachedAltImageKeys == null) cachedAltImageKeys = new String[maxImageSlots];
    // The counts go back to zero to match the new, empty arrays.
    cachedAltImageCount = 0;
    cachedImageCount = 0;
    roleCount = 0;
  }

  /**
   * Looks up the first cachedImageCount keys. On a miss the image comes from loader, or else from
   * the jar under "/role". With cache false, the image is loaded again on every call.
   */
  public static Image loadCachedImage(ResourceLoader loader, String key, boolean cache)
  {
    int index = -1;
    for (int i = 0; i < cachedImageCount; i++) {
      if ((cachedImageKeys[i] != null) && (key.compareTo(cachedImageKeys[i]) == 0)) {
        index = i;
        break;
      }
    }
    if (index == -1) {
      Image image = loader.loadImage(key);
      if (image == null)
      {
        image = loadImageResource(key, "/role");
      }if (cache) {
        cachedImageKeys[cachedImageCount] = key;
        cachedImages[cachedImageCount] = image;
        cachedImageCount = ((byte)(cachedImageCount + 1));
      }
      return image;
    }
    return cachedImages[index];
  }

  /**
   * Paths should start with '/', since they resolve against the String class. A null prefix leaves
   * path unchanged. Any failure, including a missing resource, returns null.
   */
  public static Image loadImageResource(String path, String prefix)
  {
    try {
      if (prefix != null) path = new StringBuffer().append(prefix).append(path).toString();
      InputStream resourceAsStream = "".getClass().getResourceAsStream(path);
      // The first pass counts the bytes so the buffer can be sized exactly. The stream is then
      // reopened for the real read.
      int length = 0;
      while (resourceAsStream.read() != -1) length++; resourceAsStream.close();

      Object localObject1 = null;
      byte[] bytes = new byte[length];
      resourceAsStream = "".getClass().getResourceAsStream(path);
      resourceAsStream.read(bytes);
      resourceAsStream.close();
      Object localObject2 = null;
      return Image.createImage(bytes, 0, bytes.length);
    } catch (Exception ex) {  }
    return null;
  }

  /**
   * Opening with create set makes the store if it is missing. The result is true only if it holds
   * at least one record. Errors return false.
   */
  private boolean hasRecordStore(String name)
  {
    try {
      RecordStore store = RecordStore.openRecordStore(name, true);
      if (store.getNumRecords() > 0) { store.closeRecordStore();
        return true; }
      store.closeRecordStore();
    } catch (Exception ex) { ex.printStackTrace(); }
    return false;
  }
}
