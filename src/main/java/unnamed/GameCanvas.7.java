package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends BaseCanvas implements Runnable {
  public static String statusText;
  static String pendingText;
  static String hintText;

  static String[] commandLabels;
  static final String[] itemMenuLabels = { "使用", "查看", "卖出", "取消" };
  static final String[] confirmLabels = { "鉴定", "取消" };

  static int[] bestScores;
  static String[] dialogTexts;

  static final String[] upgradeLabels = { "可以升级", "最高级别", "暂时不能升级" };

  public static byte screenState;
  public static byte previousState;

  public static boolean isMusicOn;
  public static boolean adsEnabled;
  public static boolean soundEnabled;
  public static boolean canMove;
  public static boolean paused2;

  static int highlightColor = 14460940;

  public Thread gameThread;

  public static ResourceLoader bgmPlayerA;
  public static ResourceLoader resourceLoader;

  static Image frameImage2;
  static Image mapImage;
  static Image[] panelImages;
  static Image[] iconImages;
  static Image logoImage;
  public static Image[] frameImages2;

  public static Scroller backgroundSprite;
  public static Image[][] tileImages = new Image[2][];
  public static Image barImage;
  public static Image arrowImage2;
  static Image arrowImage3;

  byte[] dataBuffer;

  public static Player player;
  public static int selectedIndex3;

  String musicSetting = null;
  static int currentStage;

  public static Item[] itemTypes;
  public static Skill[] accessoryTypes;

  boolean needsRedraw = true;

  public static boolean autoAttack;
  static int bindKey;
  static int keyTimer;
  static int stepCounter = 0;

  static short[] itemIds2;
  static byte[] itemCounts2;
  static byte[] bagFlags;

  Menu activeDialog;
  Menu bagMenu;

  String currentMidi;

  String[] storyLines = null;
  Scroller guide;

  public static boolean keyReady;
  public static int eventTimer;
  public static boolean inBattle;

  private int lastRawKey = -1000;

  static int hudState;
  static boolean dead;
  static boolean alertShown;
  boolean[] enabledSlots;

  static Vector messageQueue = new Vector();
  static boolean soundOn = true;
  static int defaultMenuIndex;

  int selectedIndex5;
  int dialogStep;
  boolean isCreditsShown;
  public boolean attackLocked;

  public void openChest(Player chest) {
    byte chestId = chest.flagId;

    // Order matters: an emptied chest is reported before a full bag, and nothing is taken unless a
    // bag slot is free.
    if (isFlagSet(chestId) == 0) {
      addMessage("你已经拿过了，不要这么贪心好不好", 1000, false);
      return;
    }

    if (countFreeSlots(itemIds2) == 0) {
      addMessage("大侠，你的背包满啦~整理一下行囊吧，免得错过好东西~", 1000, false);
      return;
    }

    if (chest.lockType == 0) {
      // && binds tighter than ||: sprites 52 and 140 open freely, and sprite 39 needs skill 20
      // learned.
      if (chest.spriteId == 52 ||
          chest.spriteId == 140 || chest.spriteId == 39 && player.skills[20] >= 0) {
        // A negative loot id is an amount of money, otherwise an item index
        if (chest.lootId < 0) {
          int amount = Math.abs(chest.lootId);
          addCoins(amount);
          addMessage("得到:" + amount + "钱", 1000, false);
        } else {
          addStatsByType(chest.lootId, 1, 0, -1);
          addMessage("得到:" + itemTypes[chest.lootId].name, 1000, false);
        }
        setFlag(chestId, 0);

        // Each chest sprite has its own opened frame.
        switch (chest.spriteId) {
        case 39:
          chest.frameIndex = 3;
          break;
        case 52:
          chest.frameIndex = 1;
          break;
        case 140:
          chest.frameIndex = 5;
          break;
        }
      } else {
        addMessage("需要开锁技能", 1000, false);
        addMessage("可点击秘籍进入超级商店学习开锁技能", 1000, false);
      }
    } else if (player.skills[20] >= 0) {
      if (chest.lootId < 0) {
        int amount = Math.abs(chest.lootId);
        addCoins(amount);
        addMessage("得到:" + amount + "钱", 1000, false);
      } else {
        addStatsByType(chest.lootId, 1, 0, -1);
        addMessage("得到:" + itemTypes[chest.lootId].name, 1000, false);
      }
      setFlag(chestId, 0);
      chest.frameIndex = 3;
    } else {
      addMessage("需要开锁技能", 1000, false);
      addMessage("可点击秘籍进入超级商店学习开锁技能", 1000, false);
    }
  }

  public void upgradeSkill(int index, int mode) {
    accessoryTypes[41].apply(player, 0, 41, 0, 0);
    // Mode -1 restores flat amounts. Mode 8 restores a percentage of the maximum: maxHp 200 with
    // hpValue 30 restores 60.
    switch (mode) {
      case -1:
        restoreHp(itemTypes[index].hpValue);
        restoreMp(itemTypes[index].mpValue);
        break;
      case 8:
        restoreHp(player.maxHp * itemTypes[index].hpValue / 100);
        restoreMp(player.maxMp * itemTypes[index].mpValue / 100);
        break;
    }
    // One item is used up in every mode, including modes that restore nothing.
    decrementBagSlot(findItemSlot(index));
  }

  public boolean canUpgradeSkill(int index) {
    boolean result = true;
    // Starts at -1, adds 1 if HP is missing and 2 if MP is missing, so it stays -1 only when both
    // are full. Use is refused only then, even if the item restores the stat that is full.
    byte flags = -1;

    if (player.hp < player.maxHp) {
      ++flags;
    }
    if (player.mp < player.maxMp) {
      flags += 2;
    }
    if (itemTypes[index].hpValue > 0 && flags == -1) {
      result = false;
    }
    if (itemTypes[index].mpValue > 0 && flags == -1) {
      result = false;
    }
    return result;
  }

  public void decrementBagSlot(int slot) {
    --itemCounts2[slot];
    // Once the count reaches zero the slot is freed with id -1 and its menu label is cleared.
    if (itemCounts2[slot] <= 0) {
      itemIds2[slot] = -1;
      bagFlags[slot] = 0;
      if (bagMenu != null) {
        bagMenu.labels[slot] = null;
      }
    }
  }

  public void startStory(int startIndex) {
    needsRedraw = true;
    activeDialog = new Menu(tileImages[0], 0, 0, 1, 7, 0, 0);
    activeDialog.selectedImages = tileImages[1];
    activeDialog.showFrame = false;
    activeDialog.setScrollable(false);
    activeDialog.reset();
    activeDialog.align = 2;
    activeDialog.x = 68;
    activeDialog.y = 28;

    // 0 means keep the default menu entry.
    if (startIndex == 0) {
      activeDialog.selectedIndex = defaultMenuIndex;
    } else {
      activeDialog.selectedIndex = startIndex;
    }

    if (backgroundSprite != null) {
      if (getVariable("miss5") == 1) {
        backgroundSprite.setAnimation(9);
      } else {
        backgroundSprite.setAnimation(4);
      }
    }
    activeDialog.active = false;

    int gsValue = getVariable("gs");
    // A negative story stage is clamped so it can index dialogTexts.
    if (gsValue < 0) {
      gsValue = 0;
    }

    syncSelection();
    guide = new Scroller("/af.png", "/af.crd", true);
    guide.setAnimation(34);

    storyLines = wrapTextFixed(dialogTexts[gsValue], 180, '\n');
    screenState = 16;
  }

  public void reloadPlayerSprite() {
    // The old sprite is released and collected before loading, so both sprites are never held in
    // memory together.
    player.spriteData = null;
    player.images[0] = null;
    System.gc();
    player.spriteData = loadArchive(player.dataPath);
    player.images[0] = resourceLoader.loadImage(player.imagePaths[0]);
    if (player.images[0] == null) {
      player.images[0] = loadImageResource(player.imagePaths[0], "/role");
    }
    player.setSpriteData(player.spriteData);
  }

  public void loadGnSprite() {
    player.spriteData = null;
    player.images[0] = null;
    System.gc();
    player.spriteData = loadArchive("/gn.crd");
    player.images[0] = resourceLoader.loadImage("/gn.png");
    if (player.images[0] == null) {
      player.images[0] = loadImageFromPath("/gn.png", "/role", "/gn2.plt");
    }
    player.setSpriteData(player.spriteData);
  }

  // Flags are packed 30 to an int.
  public void setFlag(int flag, int value) {
    // Flags are packed 30 to an int: flag 65 lives in word 2, bit 5. A set bit means the chest or
    // event is still available, so setting it to 0 marks it as used.
    if (flag < 0 || flag > bestScores.length * 30) {
      return;
    }

    int bit = flag % 30;
    int word = flag / 30;

    if (value == 0) {
      if (isFlagSet(flag) != 0) {
        // XOR is applied only when the bit is already set, so it always clears and never turns a
        // cleared bit back on.
        bestScores[word] = bestScores[word] ^ 1 << bit;
      }
    } else {
      bestScores[word] = bestScores[word] | 1 << bit;
    }
  }

  public static int isFlagSet(int flag) {
    if (flag < 0 || flag > bestScores.length * 30) {
      return -1;
    }

    int bit = flag % 30;
    int word = flag / 30;

    // Returns the masked bit value rather than 1, so callers must test against 0. Out of range
    // gives -1.
    return bestScores[word] & 1 << bit;
  }

  public void keyPressed(int keyCode) {
    if (keyCode == -10)
      return;

    lastRawKey = keyCode;
    int key = translateKey(keyCode);
    Player.idleTicks = 0;
    inBattle = true;

    if (key == 48 && isCreditsShown) {
      endCredits();
    }

    // While messages are queued, keys only advance the dialog and nothing else runs. The first
    // press jumps to the end of the text and the next one dismisses it. Entries marked "true" are
    // not dismissed by a key.
    if (messageQueue.size() > 0 && screenState != 39) {
      if (isDoorTile(key) || key == 7 || key == 48) {
        String[] entry = (String[]) (String[]) messageQueue.elementAt(0);

        if (entry.length == 3 && !entry[2].equals("true")) {
          int limit = parseIntOrZero(entry[1]);
          if (dialogStep < limit) {
            dialogStep = limit - 1;
          } else {
            dismissDialog();
          }
        }

        if (key == 7 || key == 48) {
          int limit = parseIntOrZero(entry[1]);
          if (entry.length == 3 && dialogStep < limit) {
            dialogStep = limit - 1;
          }
        }
      }
      return;
    }

    // Sign is dropped only after dialog handling, which sees the raw translated key.
    if (key < 0) {
      key = Math.abs(key);
    }

    eventTimer = key;
    keyReady = true;

    if (dead || paused2 || alertShown) {
      return;
    }

    switch (screenState) {
      case 11:
        if (bindKey == key && !attackLocked) {
          autoAttack = true;
          player.action = 9;
          player.actionFlag = 1;
        }

        Player actor = getActorById(selectedIndex3);
        // Status 5 on the selected actor means it can be picked up.
        if (actor.status == 5) {
          collectItem(actor);
          selectedIndex3 = 0;
        }

        // Each direction code and its keypad digit (50, 56, 52, 54 are '2', '8', '4', '6') share
        // one case.
        switch (key) {
          case 1:
          case 2:
          case 3:
          case 4:
          case 50:
          case 52:
          case 54:
          case 56:
            player.moving = 1;
            bindKey = key;
            keyTimer = 5;
            break;

          case 5:
          case 53:
            checkInteraction();
            break;
        }

        switch (key) {
          case 1:
          case 50:
            isMusicOn = true;
            break;

          case 2:
          case 56:
            adsEnabled = true;
            break;

          case 3:
          case 52:
            soundEnabled = true;
            break;

          case 4:
          case 54:
            canMove = true;
            break;
        }
        break;

      case 17:
      case 24:
      case 58:
      case 59:
      case 60:
      case 65:
      case 67:
      case 68:
      case 77:
      case 79:
      case 90:
      case 95:
      case 97:
      case 102:
      case 109:
        switch (key) {
          case 1:
          case 50:
            isMusicOn = true;
            break;

          case 2:
          case 56:
            adsEnabled = true;
            break;

          case 3:
          case 52:
            soundEnabled = true;
            break;

          case 4:
          case 54:
            canMove = true;
            break;
        }
        break;
    }
  }

  public static void drawGrid(Graphics graphics, int x, int y, int width, int height, int color, int spacing) {
    graphics.setColor(color);
    graphics.setClip(x, y, width, height);

    // Lines run diagonally, and the loop covers height + width so lines that start above the box
    // still fill its lower corner. The clip cuts them to the rectangle.
    for (int i = 0; i <= height + width; ++i) {
      if (i % spacing == 0) {
        graphics.drawLine(x, y + i - width, x + width, y + i + width - width);
      }
    }
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.drawRect(x, y, width, height);
  }

  public SpriteData loadArchive(String name) {
    byte[] data = null;

    // Sources are tried in order: resourceLoader, then bgmPlayerA, then the "/role" resource.
    if (resourceLoader != null) {
      data = resourceLoader.loadBytes(name);
    }
    if (data == null && bgmPlayerA != null) {
      data = bgmPlayerA.loadBytes(name);
    }
    if (data == null) {
      data = readResource(name, "/role");
    }
    return new SpriteData(data);
  }

  public void updateMusic() {
    // A null setting means music is off.
    if (musicSetting == null) {
      return;
    }

    String path = "/3.mid";
    int track = 1;
    int gsValue = getVariable("gs");

    // The first of 32 map rows whose column 0 matches the stage supplies the track from column 3.
    for (int i = 0; i < 32; ++i) {
      if (readMapValue(i, 0) == currentStage) {
        track = readMapValue(i, 3);
        break;
      }
    }

    if (gsValue > 47) {
      switch (currentStage) {
      case 6:
        track = 8;
        break;
      case 7:
        track = 8;
        break;
      case 8:
        track = 8;
        break;
      case 9:
        track = 8;
        break;
      }
    }

    // Checked after the gs > 47 rule, so stage 7 at gs 68 plays track 10.
    if (gsValue == 68) {
      switch (currentStage) {
      case 7:
        track = 10;
        break;
      }
    }

    // A track outside 1 to 10 falls back to "/3.mid".
    if (track >= 1 && track <= 10) {
      path = "/" + track + ".mid";
    }

    // Music restarts only when the path changes.
    if (!path.equals(currentMidi)) {
      currentMidi = path;
      playMusic(path);
    }
  }
}
