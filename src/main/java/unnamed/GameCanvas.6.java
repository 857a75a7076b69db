package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends BaseCanvas implements Runnable {
   public static String statusText;
   static String pendingText;
   static String hintText;
   static int loadingCounter = 0;
   static final String[] onOffItems = new String[]{"开", "关"};
   static final String[] itemMenuLabels = new String[]{"使用", "查看", "卖出", "取消"};
   static final String[] itemMenuItems = new String[]{"使用", "热键", "查看", "卖出", "取消"};
   static final String[] confirmLabels = new String[]{"鉴定", "取消"};
   static int[] bestScores;
   static short[] itemIds;
   static short[] recipeIds;
   static final byte[] levelIndices = new byte[]{0, 1, 2, 3, 4};
   int frameCounter2;
   static boolean bgmEnabled;
   public static byte screenState;
   Menu actionMenu;
   public Thread gameThread;
   public static ResourceLoader bgmPlayerA;
   static Image titleImage;
   static Image frameImage2;
   static Image[] panelImages;
   public static Image[] frameImages2;
   public static Image backgroundImage6;
   public static Image arrowImage2;
   public static Image cursorImage;
   public static Image bannerImage;
   static boolean flashActive = false;
   byte[] mapData;
   Image[] mapTiles;
   public static Player player;
   static Vector scriptLines;
   public static Vector sprites = new Vector();
   public static int cameraX;
   public static int cameraY;
   String previousMap;
   String[] dirNames;
   int[] indexBuffer;
   static int mapCols;
   static int mapRows;
   static int tileWidth;
   static int tileHeight;
   static int viewCols;
   static int viewHalfH;
   public static int selectedIndex3;
   int cursorTile;
   public boolean blocked;
   int readPos;
   String musicSetting = null;
   String heroName;
   String dialogText3 = new String(" ");
   static int eventCount;
   int startLevel;
   int backgroundId;
   public static Item[] itemTypes;
   public static Skill[] accessoryTypes;
   static int sceneCode = 0;
   static short[] itemIds2;
   public static int gameState;
   String currentScript;
   public boolean dirty2 = true;
   public static int maxLevel = 50;
   public int direction;
   private int bossCooldown;
   static byte roleCount;
   static String[] roleKeys = new String[40];
   static AnimData[] monsterTemplates = new AnimData[40];
   int[][] gridOffsets;
   int[][] overlayLayer;
   int[][] tileCosts;
   short[] tileIds;
   static byte lastDirection;
   public static int comboTicks;
   public static boolean keyReady;
   public static boolean inBattle;
   boolean[] enabledSlots;
   static int menuIndex;
   static boolean soundOn = true;
   int batchSize;
   public boolean attackLocked;
   int bgWidth;
   int bgHeight;
   Graphics graphics;
   static Image bgImage;
   private String[] tipLines;

   // Returns 0 once the level cap is reached
   public int expToNextLevel(Player player) {
      int N = player.level;
      if (player.levelCapFlag == 0 && player.level >= maxLevel) {
         player.level = maxLevel;
         player.exp = 0;
         return 0;
      } else {
         return 10 + (N - 1) * (N - 1) * (N - 1) * 80 / 100;
      }
   }

   /**
    * amount counts levels, not experience. Each pass adds exactly the current level's requirement
    * and then levels up, so 3 raises three levels unless the cap stops it.
    */
   public void gainExp(Player player, int amount) {
      for (int i = 0; i < amount; i++) {
         player.exp += expToNextLevel(player);
         levelUp(player);
      }
   }

   public void levelUp(Player player) {
      // The cap check inside the loop is what ends it at the cap. There the requirement is 0, so
      // the loop condition stays true.
      while (player.exp >= this.expToNextLevel(player)) {
         if (player.levelCapFlag == 0 && player.level >= maxLevel) {
            player.level = maxLevel;
            return;
         }

         // Take the requirement before level++ so it is measured at the old level. Surplus
         // experience carries over, and the loop can grant several levels in one call.
         player.exp -= this.expToNextLevel(player);
         player.maxHp = player.maxHp + 30;
         player.maxMp = player.maxMp + 15;
         player.baseMaxHp = player.baseMaxHp + 30;
         player.baseMaxMp = player.baseMaxMp + 15;
         player.maxAttack += 5;
         player.maxDefense += 3;
         player.hitRate = player.hitRate + 2;
         player.dodgeRate = player.dodgeRate + 2;
         // A level-up refills hp, mp, attack and defense to their new maximums.
         player.hp = player.maxHp;
         player.mp = player.maxMp;
         player.attack = player.maxAttack;
         player.magicPower += 5;
         player.defense = player.maxDefense;
         player.level++;
         // Only the main player triggers the effect, and then only when bossCooldown is not
         // positive; it is set to 20 each time. accessoryTypes must hold at least 41 entries.
         if (player == GameCanvas.player && bossCooldown <= 0) {
            bossCooldown = 20;
            accessoryTypes[40].play(GameCanvas.player, 0, 40, 0, 0);
         }
      }
   }

   public void enterScene(String name) {
      this.clearMapData();
      resetGame2();
      if (screenState != 13) {
         menuIndex = ImageUtil.random(0, StringTable.tips.length);
         this.tipLines = null;
         this.tipLines = wrapTextFixed(StringTable.tips[menuIndex], screenWidth - 30, '\n');
      }

      screenState = 13;
      this.musicSetting = name;
      if (bgmPlayerA != null) {
         bgmPlayerA.release();
         bgmPlayerA = null;
      }

      heroName = name;
      this.dialogText3 = name;
      bgmPlayerA = new ResourceLoader(name, true);
   }

   public final int getScrollTileX() {
      // Camera offsets are zero or negative, so the absolute value gives the number of scrolled
      // tiles. The guard covers the time before a map sets tile sizes.
      return tileWidth <= 0 ? 0 : Math.abs(cameraX) / tileWidth;
   }

   public final int getScrollTileY() {
      return tileHeight <= 0 ? 0 : Math.abs(cameraY) / tileHeight;
   }

   public final int getViewEndX() {
      // Two extra columns cover partly visible tiles, except when the right map edge sits exactly
      // on the screen edge.
      return mapCols * tileWidth + cameraX == screenWidth ? viewCols : viewCols + 2;
   }

   public final int getViewEndY() {
      return mapRows * tileHeight + cameraY == screenHeight ? viewHalfH : viewHalfH + 1;
   }

   public final short getTile(int x, int y, int layer) {
      return this.getTileValue(mapCols * 2 * y + x * 2, layer);
   }

   /**
    * Cell c, layer L is read at byte 4c + 2L + 6, after the 6-byte map header. For x=3, y=1,
    * mapCols=10, layer 1, getTile passes 26 and byte 60 is read. A null mapData returns 0, and an
    * offset outside the data returns -1.
    */
   public final short getTileValue(int offset, int layer) {
      if (this.mapData == null) {
         return 0;
      } else {
         offset = offset * 2 + layer * 2 + 6;
         int next = offset + 1;
         return offset >= 0 && offset < this.mapData.length && next >= 0 && next < this.mapData.length
            ? (short)(this.mapData[offset] << 8 | this.mapData[next] & 255)
            : -1;
      }
   }

   // Bubble sort of values, swapping the companion arrays alongside; -1 entries always end up last
   public static short[] sortWithSwap(short[] values, byte[] bytesA, byte[] bytesB, int order) {
      for (int i = 0; i < values.length; i++) {
         if (values[i] == -1) {
            values[i] = 500;
         }
      }

      for (int pass = 0; pass < values.length - 1; pass++) {
         // With order 0 the values end up largest first, so entries rewritten to 500 sort to the
         // front. With any other order they sort to the back. Values is changed in place and also
         // returned.
         for (int j = 0; j < values.length - 1; j++) {
            if (order == 0) {
               if (values[j] < values[j + 1]) {
                  short temp = values[j];
                  // Companion arrays are swapped at the same positions as values, so row j stays
                  // together. A null array is skipped; any other must be at least as long as
                  // values.
                  if (bytesA != null) {
                     byte tmpByte = bytesA[j];
                     bytesA[j] = bytesA[j + 1];
                     bytesA[j + 1] = tmpByte;
                  }

                  if (bytesB != null) {
                     byte tmpByte = bytesB[j];
                     bytesB[j] = bytesB[j + 1];
                     bytesB[j + 1] = tmpByte;
                  }

                  values[j] = values[j + 1];
                  values[j + 1] = temp;
               }
            } else if (values[j] > values[j + 1]) {
               short temp = values[j];
               if (bytesA != null) {
                  byte tmpByte = bytesA[j];
                  bytesA[j] = bytesA[j + 1];
                  bytesA[j + 1] = tmpByte;
               }

               if (bytesB != null) {
                  byte tmpByte = bytesB[j];
                  bytesB[j] = bytesB[j + 1];
                  bytesB[j + 1] = tmpByte;
               }

               values[j] = values[j + 1];
               values[j + 1] = temp;
            }
         }
      }

      for (int i = 0; i < values.length; i++) {
         if (values[i] == 500) {
            values[i] = -1;
         }
      }

      return values;
   }

   /**
    * readByte and readShort advance readPos and do no bounds check. Shorts are big-endian and
    * signed.
    */
   public byte readByte() {
      byte b = this.mapData[this.readPos];
      this.readPos++;
      return b;
   }

   public short readShort() {
      short s = (short)(this.mapData[this.readPos] << 8 | this.mapData[this.readPos + 1] & 255);
      this.readPos += 2;
      return s;
   }

   public static AnimData loadRole(ResourceLoader loader, String name, boolean cache) {
      int found = -1;
      int i = 0;
      byte[] data = null;

      // A cached name returns the shared instance. Otherwise the loader is tried before the /role
      // resource. Only 40 names fit in the cache, and without cache every call builds a new
      // AnimData.
      while (i < roleCount) {
         if (roleKeys[i] != null && name.compareTo(roleKeys[i]) == 0) {
            return monsterTemplates[i];
         }

         i++;
      }

      if (found == -1) {
         if (loader != null) {
            data = loader.readBytes(name);
         }

         if (data == null) {
            data = readResource(name, "/role");
         }

         if (data != null) {
            AnimData sprite = new AnimData(data);
            if (cache) {
               roleKeys[roleCount] = name;
               monsterTemplates[roleCount] = sprite;
               roleCount++;
            }

            return sprite;
         }
      }

      return null;
   }

   /**
    * Any failure, including a missing resource, yields null.
    */
   public static byte[] readResource(String name, String folder) {
      try {
         if (folder != null) {
            name = folder + name;
         }

         InputStream in = "o".getClass().getResourceAsStream(name);
         byte[] data = new byte[in.available()];
         in.read(data);
         int mode = 0;
         ByteArrayInputStream source = new ByteArrayInputStream(data);
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] header = new byte[4];
         source.read(header);

         // Only data whose header matches the packed format gets unpacked
         for (int i = 2; i >= 0; i--) {
            if (header[i] != ResourceLoader.packedHeader[i]) {
               mode = 1;
            }
         }

         if (mode == 0 && header[3] != ResourceLoader.packedHeader[3]) {
            if (header[3] == ResourceLoader.rawHeader[3]) {
               mode = 2;
            } else {
               mode = 1;
            }
         }

         if (mode == 0) {
            ImageUtil.decompress(source, out, 0, 1);
            data = out.toByteArray();
         }

         out.close();
         source.close();
         in.close();
         return data;
      } catch (Exception e) {
         return null;
      }
   }

   private boolean loadMap(String name) {
      this.clearMapData();
      resetGame2();
      this.setTransition(false, 0);
      this.setRepaintPending(false);
      InventoryStore.entries.removeAllElements();
      player.effects.removeAllElements();
      player.floatTexts.removeAllElements();
      // gameState stays 4 while loading and becomes 3 at the end. checkTrigger loads no scripts in
      // state 4.
      gameState = 4;
      cameraY = cameraX = 0;
      comboTicks = 0;
      this.dirty2 = true;
      this.previousMap = this.currentScript;
      this.dirNames = null;
      eventCount = 0;
      sprites.addElement(player);
      player.resetForMap();
      this.startLevel = player.level;
      this.readPos = 0;
      this.mapData = bgmPlayerA.readBytes(name);
      if (this.mapData == null) {
         this.mapData = readResource(name, "/map");
      }

      // The header order is cols, rows, tile width, tile height, then two shorts per cell in
      // row-major order, matching getTileValue.
      mapCols = this.readShort();
      mapRows = this.readShort();
      // Tile sizes come from signed bytes; a zero width or height makes the view division below
      // throw.
      tileWidth = this.readByte();
      tileHeight = this.readByte();
      this.gridOffsets = new int[mapCols][mapRows];
      this.overlayLayer = new int[mapCols][mapRows];
      this.readTileFlags();
      this.tileCosts = new int[mapCols][mapRows];
      short count = this.readShort();
      int i = 0;

      while (i < count) {
         short pos = this.readShort();
         // Positions are linear cell indices, row * mapCols + col.
         int col = pos % mapCols;
         int row = pos / mapCols;
         byte cost = this.readByte();
         this.tileCosts[col][row] = this.tileCosts[col][row] + cost;
         i++;
      }

      count = this.readShort();
      i = 0;

      while (i < count) {
         short pos = this.readShort();
         int col = pos % mapCols;
         int row = pos / mapCols;
         byte cost = this.readByte();
         // Both lists add into one cell value: the first adds as is, the second adds 8 times its
         // value. Costs 2 and 1 give 2 + 8 = 10.
         this.tileCosts[col][row] = this.tileCosts[col][row] + (cost << 3);
         i++;
      }

      // entryCount is a signed byte, so at most 127 entries. Each entry is a position short, a
      // length byte, then that many text bytes.
      byte entryCount = this.readByte();
      String[] entries = new String[entryCount];
      int[] entryPositions = new int[entryCount];
      int filled = 0;
      int n = 0;

      while (n < entryCount) {
         short pos = this.readShort();
         byte len = this.readByte();
         entryPositions[filled] = pos;
         String entry = new String(this.mapData, this.readPos, len);
         this.readPos = this.readPos + len;
         entries[filled++] = entry;
         n++;
      }

      // Entries starting with '.' describe spawns; the others are named spots
      int eventEntries = 0;

      // Character 46 is '.'.
      for (int k = 0; k < entries.length; k++) {
         if (entries[k].charAt(0) == 46) {
            eventEntries++;
         }
      }

      String[] events = new String[eventEntries];
      int[] eventPositions = new int[eventEntries];
      int namedCount = entryCount - eventEntries;
      this.dirNames = new String[namedCount];
      this.indexBuffer = new int[namedCount];
      int namedIndex = 0;
      int eventIndex = 0;

      for (int k = 0; k < entryCount; k++) {
         if (entries[k].charAt(0) != 46) {
            this.indexBuffer[namedIndex] = entryPositions[k];
            this.dirNames[namedIndex] = entries[k];
            namedIndex++;
         } else {
            events[eventIndex] = entries[k];
            eventPositions[eventIndex] = entryPositions[k];
            eventIndex++;
         }
      }

      this.backgroundId = this.readByte();
      this.loadMapImages();
      viewCols = screenWidth / tileWidth;
      // On a 240x320 screen with 16x16 tiles this gives viewCols 15 and viewHalfH 21.
      viewHalfH = screenHeight / tileHeight + 1;
      if (soundOn) {
         // The buffer is one tile larger than the view each way: 256x352 in the example above. It
         // is created only while soundOn is set.
         bgImage = Image.createImage((viewCols + 1) * tileWidth, (viewHalfH + 1) * tileHeight);
         this.bgWidth = bgImage.getWidth();
         this.bgHeight = bgImage.getHeight();
         this.graphics = bgImage.getGraphics();
         this.graphics.setColor(0);
      }

      for (int e = 0; e < events.length; e++) {
         // Each spawn entry holds records split by '|', and each record holds fields split by '.'.
         // Its column and row come from the entry's map position.
         String[] s = wrapText(events[e].substring(1, events[e].length()) + '.', 1000, '|');

         for (int j = 0; j < s.length; j++) {
            String[] fields = wrapText(s[j], 1000, '.');
            int x = 0;
            int y = 0;
            int npcType = eventPositions[e] % mapCols;
            int row = eventPositions[e] / mapCols;
            int extra = 0;
            if (fields != null && fields.length > 0) {
               x = parseIntOrZero(fields[0]);
            }

            if (fields != null && fields.length > 1) {
               y = parseIntOrZero(fields[1]);
            }

            if (fields != null && fields.length > 4) {
               extra = parseIntOrZero(fields[4]);
            }

            // Types 39, 52 and 140 need at least four fields. fields[3] is used only when there
            // are five, otherwise -1 is passed.
            if (x == 39 || x == 52 || x == 140) {
               if (fields != null && fields.length > 3) {
                  int third = parseIntOrZero(fields[2]);
                  int fourth = -1;
                  if (fields != null && fields.length > 4) {
                     fourth = parseIntOrZero(fields[3]);
                  }

                  createSprite(x, y, third, fourth, npcType, row);
                  continue;
               }
            } else {
               // Other types always spawn. With four or more fields, stats are then added to
               // eventCount.
               spawnSprite(x, y, npcType, row, 0, extra, 0, 0, 0);
               if (fields != null && fields.length > 3) {
                  int third = parseIntOrZero(fields[2]);
                  int fourth = parseIntOrZero(fields[3]);
                  addStatsByType(eventCount, third, fourth, 2);
                  continue;
               }
            }
         }
      }

      gameState = 3;
      return true;
   }

   public void readTileFlags() {
      for (int row = 0; row < mapRows; row++) {
         for (int col = 0; col < mapCols; col++) {
            this.gridOffsets[col][row] = this.readShort();
            this.overlayLayer[col][row] = this.readShort();
         }
      }
   }

   public void clearMapData() {
      this.mapData = null;
      this.mapTiles = null;
      this.dirNames = null;
      this.indexBuffer = null;
      System.gc();
   }

   /**
    * mapData must already be read, because bgmPlayerA is replaced first by /map.pak for tile
    * images and then by the heroName loader.
    */
   private void loadMapImages() {
      bgmPlayerA = null;
      bgmPlayerA = new ResourceLoader("/map.pak", true);
      System.gc();
      this.tileIds = this.readTileIds();
      this.mapTiles = new Image[this.tileIds.length];

      for (int i = 0; i < this.tileIds.length; i++) {
         this.mapTiles[i] = bgmPlayerA.readImage("/" + this.tileIds[i] + ".png");
      }

      bgmPlayerA = null;
      System.gc();
      bgmPlayerA = new ResourceLoader(this.heroName, true);
   }

   // Collects the distinct positive tile ids of the map
   public short[] readTileIds() {
      // The scan covers both layer shorts of every cell. Ids are taken as absolute values, and 0
      // is never collected.
      short[] found = new short[mapCols * mapRows * 2];
      short count = 0;

      for (int i = 0; i < mapCols * mapRows * 2 * 2; i += 2) {
         boolean isNew = true;
         short id = (short)Math.abs(this.mapData[i + 6] << 8 | this.mapData[i + 6 + 1] & 255);

         for (int j = 0; j < found.length; j++) {
            if (id == found[j]) {
               isNew = false;
               break;
            }
         }

         if (isNew && id > 0) {
            found[count] = id;
            count++;
         }
      }

      short[] result = new short[count];

      for (int i = 0; i < result.length; i++) {
         result[i] = found[i];
      }

      Object cleared = null;
      return result;
   }

   /**
    * Returns a 1-based index into mapTiles; 0 means no image.
    */
   public int getTileImageIndex(int tileId) {
      if (tileId <= 0) {
         return 0;
      } else {
         for (int i = 0; i < this.tileIds.length; i++) {
            if (this.tileIds[i] == tileId) {
               return i + 1;
            }
         }

         return 0;
      }
   }

   /**
    * Matches a named entry by its map position and returns its index in dirNames.
    */
   public int findNpcIndex(int id) {
      if (this.indexBuffer == null) {
         return -1;
      } else {
         for (int i = 0; i < this.indexBuffer.length; i++) {
            if (id == this.indexBuffer[i] && this.dirNames[i] != null) {
               return i;
            }
         }

         return -1;
      }
   }

   public static boolean isDoorTile(int tile) {
      return tile == 6 || tile == 53 || tile == 5;
   }

   public boolean tryMove(byte dir) {
      boolean moved = false;
      if (!player.isBusy() && !player.frozen) {
         player.lastFacing = player.facing;
         player.inputDirection = dir;
         player.facing = dir;
         // Facing changes even when no action starts. An action starts only if action 7 is not
         // running, no flash is active and the new facing is not turn-locked.
         if (player.action != 7 && !flashActive && Player.turnLocks[player.facing] == 0) {
            player.frame = 0;
            lastDirection = dir;
            flashActive = true;
            if (dir == 0) {
               player.action = 2;
               player.comboStep = 0;
            } else {
               player.action = 7;
            }

            player.actionTick = 0;
            player.actionLength = 10;
            moved = true;
         }

         // Resets whenever the player is neither busy nor frozen, whether or not an action
         // started.
         comboTicks = 100;
         return moved;
      } else {
         return moved;
      }
   }

   public void checkTrigger(Player player) {
      // Needs a selected actor and cursorTile inside the map.
      if (!this.blocked && this.getActorById(selectedIndex3) != null && this.cursorTile >= 0 && this.cursorTile < mapCols * mapRows) {
         String script = player.script;
         // Facing is 3 when the target's y is smaller, otherwise 4.
         if (player.y < GameCanvas.player.y) {
            GameCanvas.player.face(3);
         } else {
            GameCanvas.player.face(4);
         }

         if (script != null && gameState != 4) {
            loadScriptFile(bgmPlayerA, script);
         }

         gameState = 3;
      }
   }

   public void checkInteraction() {
      // Nothing happens while a script is running
      if (scriptLines != null && scriptLines.size() > 0) {
         return;
      }

      // Every handled kind clears the selection afterwards, except the attackLocked return, which
      // keeps it.
      Player player = this.getActorById(selectedIndex3);
      if (player != null) {
         switch (player.kind) {
            case 0:
               if (player.script != null) {
                  this.checkTrigger(player);
               }
               break;
            case 1:
            case 2:
            case 3: {
               if (this.attackLocked) {
                  return;
               }

               int dir = 0;
               if (dir < 0) {
                  dir = 0;
               }

               // Kinds 1 to 3 act only from actions 0, 1 or 35, always with direction 0, which in
               // tryMove starts action 2.
               if (GameCanvas.player.action != 0 && GameCanvas.player.action != 1 && GameCanvas.player.action != 35) {
                  break;
               }

               GameCanvas.player.lastFacing = GameCanvas.player.facing;
               GameCanvas.player.inputDirection = (byte)dir;
               GameCanvas.player.facing = (byte)dir;
               this.tryMove((byte)dir);
               break;
            }
            case 4:
               this.openChest(player);
               inBattle = false;
               break;
            case 5:
               this.collectItem(player);
               break;
            default:
               break;
         }

         Object cleared = null;
         selectedIndex3 = 0;
      }
   }

   // A negative item id means a gold pickup of at least that amount
   public void collectItem(Player player) {
      short itemId = player.itemId;
      if (itemId < 0) {
         // An id of -50 gives 50 plus ImageUtil.random(10, 25).
         int gold = Math.abs(itemId) + ImageUtil.random(10, 25);
         GameCanvas.player.showMessage("获取" + gold + " 金钱", 500);
         Player.gold += gold;
         removeSprites(player.objectId, 0, 0);
      } else {
         int freeSlot = findFreeSlot(itemIds2);
         // With no free slot the pickup stays on the map and only a message is shown.
         if (freeSlot >= 0) {
            GameCanvas.player.showMessage("得到" + itemTypes[itemId].name, 500);
            removeSprites(player.objectId, 0, 0);
            addItem((short)itemId, 1, 0, -1);
            if (freeSlot <= 3) {
               addMessage("背包快满了，注意整理", 100, false);
            }
         } else {
            GameCanvas.player.showMessage("物品已满", 500);
         }
      }
   }
}
