package unnamed;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends BaseCanvas implements Runnable {
    static String pendingText;
    static String hintText;
    static String[] commandLabels;
    static String[] hintLabels;
    static int loadingCounter = 0;

    /**
     * rows must hold at least count entries. Each table advances the loading progress once, after
     * all of its rows are parsed.
     */
    private void loadHeroTemplates(int count, String[][] rows) {
        itemTypes = new Item[count];

        for (int i = 0; i < itemTypes.length; ++i) {
            itemTypes[i] = new Item();
            itemTypes[i].init();
            itemTypes[i].parse(rows[i]);
        }

        LoadingProgress.advance();
    }

    private void loadBuffTemplates(int count, String[][] rows) {
        buffTemplates = new BuffTemplate[count];

        for (int i = 0; i < buffTemplates.length; ++i) {
            buffTemplates[i] = new BuffTemplate();
            buffTemplates[i].init();
            buffTemplates[i].parse(rows[i]);
        }

        LoadingProgress.advance();
    }

    /**
     * This table fills effects with Buff entries.
     */
    private void loadItemTemplates(int count, String[][] rows) {
        effects = new Buff[count];

        for (int i = 0; i < effects.length; ++i) {
            effects[i] = new Buff();
            effects[i].init();
            effects[i].parse(rows[i]);
        }

        LoadingProgress.advance();
    }

    private void loadEquipTemplates(int count, String[][] rows) {
        equipTemplates = new EquipTemplate[count];

        for (int i = 0; i < equipTemplates.length; ++i) {
            equipTemplates[i] = new EquipTemplate();
            equipTemplates[i].init();
            equipTemplates[i].parse(rows[i]);
        }

        LoadingProgress.advance();
    }

    private void loadSkillTemplates(int count, String[][] rows) {
        accessoryTypes = new Skill[count];

        for (int i = 0; i < accessoryTypes.length; ++i) {
            accessoryTypes[i] = new Skill();
            accessoryTypes[i].init();
            accessoryTypes[i].parse(rows[i]);
        }

        LoadingProgress.advance();
    }

    // 加载角色图片
    public static Image loadCharacterImage(ResourceLoader loader, String name, String palette) {
        int foundIndex = -1;
        byte foundAltIndex = -1;
        if (null == palette) {
            for (int i = 0; i < cachedImageCount; ++i) {
                if (null != cachedImageKeys[i] && name.compareTo(cachedImageKeys[i]) == 0) {
                    foundIndex = i;
                    break;
                }
            }
            if (foundIndex == -1) {
                Image image = null;
                if (null != loader) {
                    image = loader.loadImage(name);
                }
                // If the loader is missing or returns null, the image is read from the "/role"
                // directory instead.
                if (null == image) {
                    image = loadImageFromPath(name, "/role", (String) null);
                }
                // A failed load still stores its null result, so later calls with this name return
                // null without trying again.
                cachedImageKeys[cachedImageCount] = name;
                cachedImages[cachedImageCount] = image;
                cachedImageCount++;
                return image;
            }
            return cachedImages[foundIndex];
        } else {
            // Recoloured images are looked up by palette alone. The name is not part of this key.
            for (int i = 0; i < cachedAltImageCount; ++i) {
                if (null != cachedAltImages[i] && palette.compareTo(cachedAltImageKeys[i]) == 0) {
                    foundAltIndex = (byte) i;
                    break;
                }
            }
            if (foundAltIndex == -1) {
                cachedAltImageKeys[cachedAltImageCount] = palette;
                Image image = null;
                if (null != loader) {
                    image = loader.loadImage(name);
                }
                if (null == image) {
                    image = loadImageFromPath(name, "/role", palette);
                }
                cachedAltImages[cachedAltImageCount] = image;
                cachedAltImageCount++;
                return image;
            }
            return cachedAltImages[foundAltIndex];
        }
    }

    // 从路径加载图片
    public static Image loadImageFromPath(String name, String dir, String palette) {
        try {
            // The directory is put in front of the name. The palette path is built from the same
            // directory.
            if (null != dir) {
                name = new StringBuffer().append(dir).append(name).toString();
            }
            if (null != palette) {
                return loadPatchedImage(name, new StringBuffer().append(dir).append(palette).toString());
            } else {
                return Image.createImage(name);
            }
        } catch (Exception e) {
            return null;
        }
    }

    // 读取资源字节数据
    public static byte[] readResourceBytes(String path) {
        byte[] data = null;
        // Null, empty, blank or one-character paths return null without touching the resources.
        // Any exception while reading is swallowed.
        if (null != path && path.trim().length() > 1) {
            try {
                if (null == data) {
                    // The stream length is not known in advance, so the first pass only counts
                    // bytes. The resource is then reopened and read into an array of that exact
                    // size.
                    InputStream stream = "".getClass().getResourceAsStream(path);
                    int length = 0;
                    while (stream.read() != -1) {
                        length++;
                    }
                    stream.close();
                    stream = null;
                    data = new byte[length];
                    stream = "".getClass().getResourceAsStream(path);
                    stream.read(data);
                    stream.close();
                    stream = null;
                }
            } catch (Exception e) {
            }
        }
        return data;
    }

    // 加载补丁图片
    public static Image loadPatchedImage(String path, String palettePath) {
        Image image = null;
        if (null == palettePath) {
            try {
                image = Image.createImage(path);
            } catch (Exception e) {
            }
            return image;
        } else {
            // Without image bytes, null is returned. Without palette bytes, the image is decoded
            // unchanged.
            byte[] imageData = readResourceBytes(path);
            byte[] paletteData = readPrefixedResource(palettePath);
            if (null != imageData) {
                try {
                    int sourceOffset = 0;
                    if (null != paletteData) {
                        int targetOffset = 0;

                        // 查找 "PLTE" 标记
                        for (int i = 0; i < imageData.length - 3; ++i) {
                            // The bytes 80, 76, 84, 69 are ASCII "PLTE", the palette chunk type of
                            // a PNG.
                            if (imageData[i] == 80 && imageData[i + 1] == 76 && imageData[i + 2] == 84 && imageData[i + 3] == 69) {
                                targetOffset = i + 4;
                                break;
                            }
                        }

                        // Palette bytes overwrite the image in place from just after the four
                        // marker bytes, so the palette file must hold exactly the bytes to replace
                        // there. The image keeps its original length.
                        System.arraycopy(paletteData, sourceOffset, imageData, targetOffset, paletteData.length - sourceOffset);
                    }
                    image = Image.createImage(imageData, 0, imageData.length);
                    imageData = null;
                    paletteData = null;
                } catch (Exception e) {
                }
                return image;
            } else {
                return image;
            }
        }
    }

    // 读取带长度前缀的资源
    public static byte[] readPrefixedResource(String path) {
        byte[] data = null;
        if (null != path && path.trim().length() > 1) {
            try {
                if (null == data) {
                    InputStream stream = "".getClass().getResourceAsStream(path);
                    byte[] header = new byte[2];
                    stream.read(header);
                    // The first two bytes give the payload length, high byte first. For example,
                    // header 0x01 0x2C gives 300 bytes. The largest length is 65535.
                    int length = (header[0] & 255) << 8 | header[1] & 255;
                    data = new byte[length];
                    stream.read(data, 0, length);
                    stream.close();
                    stream = null;
                }
            } catch (Exception e) {
            }
        }
        return data;
    }

    // 检测模拟器
    public static final boolean isEmulator() {
        // Detection counts if either class below can be loaded, or if total memory is exactly
        // 8000000 bytes. A missing class is not an error.
        boolean detected = false;
        try {
            if (!detected) {
                Class found = null;
                String className = "java.applet.Applet";
                found = null;
                String ignored = null;
                if (!className.equals("XMessage") && !className.equals("XConnection")) {
                    found = Class.forName(className);
                }
                if (found != null) {
                    detected = true;
                }
            }
        } catch (ClassNotFoundException e) {
        }

        try {
            if (!detected) {
                Class found = null;
                String className = "emulator.Emulator";
                found = null;
                String ignored = null;
                if (!className.equals("XMessage") && !className.equals("XConnection")) {
                    found = Class.forName(className);
                }
                if (found != null) {
                    detected = true;
                }
            }
        } catch (ClassNotFoundException e) {
        }

        if (!detected) {
            // Only an exact match counts; any other total memory leaves the result false.
            if (Runtime.getRuntime().totalMemory() == 8000000L) {
                detected = true;
            }
        }

        return detected;
    }

    // 查找已集齐的套装
    private byte findEquippedIndex() {
        // Sets are checked in template order, and the first one whose matches reach its required
        // count wins. A set with no required items can never match. Returns -1 when no set is
        // complete.
        for (byte set = 0; set < buffTemplates.length; ++set) {
            int matches = 0;
            for (byte slot = 0; slot < itemSlots.length; ++slot) {
                for (byte member = 0; member < buffTemplates[set].requiredItems.length; ++member) {
                    if (itemSlots[slot] == buffTemplates[set].requiredItems[member]) {
                        ++matches;
                        if (matches >= buffTemplates[set].requiredItems.length) {
                            return set;
                        }
                    }
                }
            }
        }
        return -1;
    }

    // 激活套装效果
    private void applySetBonus(Player player, byte setIndex) {
        autoSellFlag = true;
        this.autoSellSlot = setIndex;
        for (int i = 0; i < buffTemplates[setIndex].bonusEffects.length; ++i) {
            BuffTemplate.activeBonuses[buffTemplates[setIndex].bonusEffects[i]] = 1;
            switch (buffTemplates[setIndex].bonusEffects[i]) {
                case 0:
                    player.speed += 40;
                    break;
                case 1:
                    player.hitRate += 50;
                    break;
                case 2:
                    player.dodgeRate += 50;
                    break;
                case 3:
                    player.attack += 200;
                    break;
                case 4:
                    player.defense += 200;
                    break;
                case 5:
                    player.maxHp += 50;
                    break;
                case 6:
                    player.maxMp += 50;
                    break;
                case 7:
                    player.attack += 1000;
                    break;
                case 8:
                    player.defense += 500;
                    break;
                case 9:
                    // Besides raising the maximum, HP is refilled to the new maximum.
                    player.maxHp += 200;
                    player.hp = player.maxHp;
                    break;
                case 10:
                    player.maxMp += 200;
                    player.mp = player.maxMp;
                    break;
                case 11:
                    godMode = true;
                    break;
                case 12:
                    player.attack += 100;
                    break;
                case 13:
                    player.defense += 100;
                    break;
                default:
                    break;
            }
        }
    }

    // 取消套装效果
    private void removeSetBonus(Player player, byte setIndex) {
        autoSellFlag = false;
        this.autoSellSlot = setIndex;
        for (int i = 0; i < buffTemplates[setIndex].bonusEffects.length; ++i) {
            // The activeBonuses entry is indexed by effect id, not by set.
            BuffTemplate.activeBonuses[buffTemplates[setIndex].bonusEffects[i]] = 0;
            switch (buffTemplates[setIndex].bonusEffects[i]) {
                case 0:
                    player.speed -= 40;
                    break;
                case 1:
                    player.hitRate -= 50;
                    break;
                case 2:
                    player.dodgeRate -= 50;
                    break;
                case 3:
                    player.attack -= 200;
                    break;
                case 4:
                    player.defense -= 200;
                    break;
                case 5:
                    player.maxHp -= 50;
                    break;
                case 6:
                    player.maxMp -= 50;
                    break;
                case 7:
                    player.attack -= 1000;
                    break;
                case 8:
                    player.defense -= 500;
                    break;
                case 9:
                    player.maxHp -= 200;
                    player.hp = player.maxHp;
                    break;
                case 10:
                    player.maxMp -= 200;
                    player.mp = player.maxMp;
                    break;
                case 11:
                    godMode = false;
                    break;
                case 12:
                    player.attack -= 100;
                    break;
                case 13:
                    player.defense -= 100;
                    break;
                default:
                    break;
            }
        }
    }

    public static byte screenState;
    public static byte previousState;
    public static ResourceLoader resourceLoader;
    static Image cursorImage2;
    static Image frameImage3;
    static Image frameImage4;
    static Image manaBarImage;
    public static Image[] uiIconImages;
    public static Scroller backgroundSprite;
    public static Image[][] tileImages = new Image[2][];
    public static Image hudImage;
    public static Image dialogImage;
    public static Image arrowImage5;
    public static Image headerImage2;

    // 图片缓存数组
    static byte cachedImageCount;
    /**
     * maxImageSlots is static, so reading it through a null reference is legal Java and throws
     * nothing. All four caches get the same capacity.
     */
    static String[] cachedImageKeys = new String[((GameCanvas) null).maxImageSlots];
    static Image[] cachedImages = new Image[((GameCanvas) null).maxImageSlots];
    static String[] cachedAltImageKeys = new String[((GameCanvas) null).maxImageSlots];
    static Image[] cachedAltImages = new Image[((GameCanvas) null).maxImageSlots];

    public static int frameCounter4;
    public static Item[] itemTypes;
    public static Buff[] effects;
    public static Skill[] accessoryTypes;
    public static EquipTemplate[] equipTemplates;
    public static BuffTemplate[] buffTemplates;
    static Image[] itemImages;

    static short[] itemSlots = new short[((GameCanvas) null).itemSlotCount];
    MenuLayout armorBar;
    public int selectedIndex2 = 0;
    static int currentSlot2;
    Scroller menuSprite;
    private Scroller listView;
    public Player activeCharacter;
    static long elapsedTime;
    int batchSize;
    Image canvasBuffer;

    private long hiddenSinceTime;
    private boolean gamePaused;
    private boolean resumePending;

    public static int cachedAltImageCount;

    // 套装效果是否生效及其套装序号
    private boolean autoSellFlag;
    private byte autoSellSlot;

    private static boolean godMode;

    static final String[] mainMenuLabels = new String[]{
        "返回游戏", "保存游戏", "游戏帮助", "游戏设置", "回主菜单"
    };

    static final String[] itemMenuLabels = new String[]{
        "使用", "查看", "卖出", "取消"
    };

    static final String[] confirmLabels = new String[]{
        "鉴定", "取消"
    };

    static final String[] buyMenuItems2 = new String[]{
        "买入", "查看", "取消"
    };

    public void drawTitle(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (null == canvasBuffer) {
            canvasBuffer = loadImageResource("/xxxz.png", "");
        }

        graphics.setColor(5401100);
        String message = "";
        // The ASCII and full-width exclamation marks are chosen to match the font's punctuation
        // setting.
        if (BaseCanvas.asciiPunctuation) {
            message = "按任意键开始!";
        } else {
            message = "按任意键开始！";
        }
        if (null != canvasBuffer) {
            // Anchor 3 is HCENTER | VCENTER, so the image is centred on the screen.
            graphics.drawImage(canvasBuffer, screenWidth / 2, screenHeight / 2, 3);
        }
        if (null != listView && null != listView.image && screenState == 101) {
            listView.update();
            listView.draw(graphics, screenWidth - 60, screenHeight - 30);
            // The prompt waits until action 0 has played to its last frame. The sprite is then
            // held on action 1, so this test stays true on later frames.
            if ((0 == listView.action && ((Scroller) listView).frame >= listView.animation.frames.length - 1)
                || 1 == listView.action) {
                listView.setAction(1);
                if (null != canvasBuffer) {
                    // The prompt shows on 7 of every 10 frames (remainders 3 to 9), which makes it
                    // blink.
                    if (screenState == 101 && frameCounter4 % 10 > 2) {
                        drawOutlinedString(graphics, message, (screenWidth - font.stringWidth(message)) / 2, screenHeight - 10 - fontHeight, 0, 16776960);
                    }
                }
            }
        }
    }

    protected void hideNotify() {
        // Hiding again while in state 39 or 38 must not overwrite previousState, or the screen to
        // return to would be lost.
        if (39 != screenState && 38 != screenState) {
            previousState = screenState;
            screenState = 39;
            stopMusic();
            this.gamePaused = true;
        }
    }

    protected void showNotify() {
        // Resuming is not done here. The time of showing is recorded and a resume is flagged,
        // while gamePaused stays set.
        if (this.gamePaused) {
            this.hiddenSinceTime = System.currentTimeMillis();
            this.resumePending = true;
        }
    }

    private void loadMenuImages() {
        // All loads share one try block, so a failure stops every load after it. Images guarded by
        // a null check are kept across calls; the others are reloaded each time.
        try {
            Image defaultMenu = resourceLoader.loadImage("/defaultmenu.png");
            Image selectMenu = resourceLoader.loadImage("/selectmenu.png");
            // The menu strips are cut into 64x26 tiles, one array for the normal look and one for
            // the selected look.
            tileImages[0] = splitImage(defaultMenu, 64, 26);
            tileImages[1] = splitImage(selectMenu, 64, 26);
            dialogImage = resourceLoader.loadImage("/map.png");
            arrowImage5 = resourceLoader.loadImage("/smallMapHandle.png");
            if (null == cursorImage2) {
                cursorImage2 = resourceLoader.loadImage("/menutop.png");
            }
            if (null == frameImage4) {
                frameImage4 = resourceLoader.loadImage("/menuitembg.png");
            }

            if (null == frameImage3) {
                frameImage3 = resourceLoader.loadImage("/menuherohead.png");
            }
            if (null == itemImages) {
                itemImages = splitImage(resourceLoader.loadImage("/skillshowimg.png"), 54, 54);
            }

            if (null == backgroundSprite) {
                backgroundSprite = new Scroller("/bbg.png", "/bbg.crd", false);
                backgroundSprite.setAction(5);
            }

            if (null == headerImage2) {
                headerImage2 = resourceLoader.loadImage("/mn.png");
            }

            manaBarImage = resourceLoader.loadImage("/ui6.png");
            uiIconImages = splitImage(manaBarImage, 22, 19);
            hudImage = resourceLoader.loadImage("/menuhandle.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void releaseMenuImages() {
        Object released1 = null;
        Object released2 = null;
        // tileImages[1] must be at least as long as tileImages[0]. uiIconImages must hold at least
        // 5 entries.
        for (int i = 0; i < tileImages[0].length; ++i) {
            tileImages[0][i] = null;
            tileImages[1][i] = null;
        }
        manaBarImage = null;
        for (int i = 0; i < 5; ++i) {
            uiIconImages[i] = null;
        }
        hudImage = null;
        backgroundSprite = null;
        dialogImage = null;
        arrowImage5 = null;
        cursorImage2 = null;
        frameImage4 = null;
        frameImage3 = null;
        // Nulling these lets the next loadMenuImages reload them despite their null guards.
        headerImage2 = null;
        itemImages = null;
        // This asks the VM to reclaim the released image memory right away.
        System.gc();
    }
}
