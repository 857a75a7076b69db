package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * This class holds shared static game state and builds item text as rows in lines, tracking the
 * widest row in maxLineWidth.
 */
public class GameCanvas extends BaseCanvas implements Runnable {

    public static Image backgroundImage;

    static String pendingText;
    static String hintText;

    static final String[] mainMenuLabels = new String[]{
            "返回游戏",
            "保存游戏",
            "游戏帮助",
            "游戏设置",
            "回主菜单"
    };

    static final String[] startMenuItems = new String[]{
            "\u8fdb\u5165\u6e38\u620f",
            "\u5220\u9664\u89d2\u8272"
    };

    static final String[] confirmLabels = new String[]{
            "\u9274\u5b9a",
            "\u53d6\u6d88"
    };

    static final String[] buyMenuItems2 = new String[]{
            "\u4e70\u5165",
            "\u67e5\u770b",
            "\u53d6\u6d88"
    };

    static final String[] sellItems = new String[]{
            "\u5356\u51fa",
            "\u67e5\u770b",
            "\u53d6\u6d88"
    };

    static final String[] upgradeLabels = new String[]{
            "\u53ef\u4ee5\u5347\u7ea7",
            "\u6700\u9ad8\u7ea7\u522b",
            "\u6682\u65f6\u4e0d\u80fd\u5347\u7ea7"
    };

    Menu menu;

    public static boolean isMusicOn;

    public static boolean adsEnabled;

    public static boolean soundEnabled;
    public static boolean leftHeld;
    public static boolean isGameOver;
    public static ResourceLoader resourceLoader;
    public static ResourceLoader auPak;

    static Image[] arrowImages;

    public static Player player;
    public static Vector sprites = new Vector();

    static int
            mapCols,
            mapRows;

    static int
            tileWidth,
            tileHeight;

    public static Item[] itemTypes;
    public static BuffTemplate[] buffTemplates;
    // Item id worn in each equipment slot, -1 when empty
    static short[] itemSlots = new short[slotCount];

    MenuLayout menuLayout;

    public static int gameState;

    public int selectedIndex2 = 0;

    TextBox textBox;

    static Vector lines = new Vector();
    static boolean statChangeShown;
    static int maxLineWidth;

    static int frameCounter;
    static int nextTurnTick;
    static boolean isBusy = false;
    static int shakeAmount;

    private long lastFpsTime;
    private int fps;
    private int frameCount;

    static int priceMode;

    /**
     * This is the percentage applied to price when priceMode is 0.
     */
    private int priceRate;

    public String describeItem(int index) {
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < itemStatPlusLabels.length - 1; ++i) {
            switch (i) {
                case 0:
                    lines.addElement(itemTypes[index].name);
                    addLine(itemStatPlusLabels[i] + itemTypes[index].name);
                    break;
                case 1:
                    lines.addElement(TextUtil.statLine(itemStatLabels[i], itemTypes[index].category));
                    addLine(itemStatPlusLabels[i] + itemTypes[index].category);
                    break;
                case 2:
                    // When priceMode is 0 the price is scaled by priceRate percent. For example,
                    // price 250 at rate 80 shows 200. Otherwise altPrice is shown unscaled. A
                    // price of 0 or less adds no row.
                    if (priceMode == 0) {
                        if (itemTypes[index].price > 0) {
                            lines.addElement(TextUtil.infoLine(itemStatPlusLabels[i], "" + ((itemTypes[index].price * priceRate) / 100)));
                            addLine(itemStatPlusLabels[i] + ((itemTypes[index].price * priceRate) / 100));
                        }
                    } else if (itemTypes[index].altPrice > 0) {
                        lines.addElement(TextUtil.infoLine(itemStatPlusLabels[i], "" + itemTypes[index].altPrice));
                        addLine(itemStatPlusLabels[i] + itemTypes[index].altPrice);
                    }
                    break;
            }

        }

        // Stat differences come before any set attributes in the listing.
        addStatDiffs(index);

        int setIndex = findSetIndex(index);
        // Item 160 counts as part of set 4
        if (index == 160) {
            setIndex = 4;
        }

        if (setIndex >= 0) {
            addSetAttributes(setIndex);
        }
        // The description is collected in lines, and this returned string is always empty.
        return sb.toString();
    }

    public int findSetIndex(int itemId) {

        // The first set whose itemIds contain the item is returned, and -1 means the item belongs
        // to no set.
        for (byte i = 0; i < buffTemplates.length; i = (byte) (i + 1)) {
            for (byte j = 0; j < buffTemplates[i].itemIds.length; j = (byte) (j + 1)) {
                if (itemId == buffTemplates[i].itemIds[j]) {
                    return i;
                }
            }
        }
        return -1;
    }

    public void addSetAttributes(int setIndex) {
        lines.addElement("套装属性");

        for (int i = 0; i < buffTemplates[setIndex].attributes.length; ++i) {
            // Active attributes, those whose state is 1, get one color and all others a second
            // color.
            lines.addElement(TextUtil.coloredLine(BuffTemplate.attributeNames[buffTemplates[setIndex].attributes[i]], BuffTemplate.attributeStates[buffTemplates[setIndex].attributes[i]] == 1 ? 16187136 : 10855845));
            addLine(BuffTemplate.attributeNames[buffTemplates[setIndex].attributes[i]]);
        }
    }

    public void addStatDiffs(int index) {
        int i = 0;
        int diff;
        if (itemTypes[index].kind >= 0 && itemTypes[index].kind <= 4) {
            // The item kind doubles as the equipment slot index, which is why only kinds 0 to 4
            // take this branch.
            short slotItem = itemSlots[itemTypes[index].kind];

            for (int stat = 0; stat < 6; ++stat) {
                switch (stat) {
                    case 0:
                        // A slot value of 0 or less counts as empty, so the full stat of the
                        // candidate item is shown as the gain.
                        diff = itemTypes[index].hp - (slotItem > 0 ? itemTypes[slotItem].hp : 0);
                        addChangeHeader(index);
                        lines.addElement(TextUtil.statLine("生命", diff + ""));
                        addLine("生命" + diff);
                        break;
                    case 1:
                        diff = itemTypes[index].mp - (slotItem > 0 ? itemTypes[slotItem].mp : 0);
                        addChangeHeader(index);
                        lines.addElement(TextUtil.statLine("真气", diff + ""));
                        addLine("真气" + diff);
                        break;
                    case 2:
                        diff = itemTypes[index].attack - (slotItem > 0 ? itemTypes[slotItem].attack : 0);
                        addChangeHeader(index);
                        lines.addElement(TextUtil.statLine("攻击", diff + ""));
                        addLine("攻击" + diff);
                        break;
                    case 3:
                        diff = itemTypes[index].defense - (slotItem > 0 ? itemTypes[slotItem].defense : 0);
                        addChangeHeader(index);
                        lines.addElement(TextUtil.statLine("防御", diff + ""));
                        addLine("防御" + diff);
                        break;
                    case 4:
                        diff = itemTypes[index].crit - (slotItem > 0 ? itemTypes[slotItem].crit : 0);
                        addChangeHeader(index);
                        // Crit is shown in tenths of a percent. For example, a diff of 25 prints
                        // "2.5%" and -25 prints "-2.5%". The fraction digit uses the absolute
                        // value so the sign appears only once.
                        lines.addElement(TextUtil.statLine("暴击", (diff / 10) + "." + (Math.abs(diff) % 10) + "%"));
                        addLine("暴击" + (diff / 10) + "." + (Math.abs(diff) % 10) + "%");
                        break;
                    case 5:
                        diff = itemTypes[index].dodge - (slotItem > 0 ? itemTypes[slotItem].dodge : 0);
                        addChangeHeader(index);
                        lines.addElement(TextUtil.statLine("闪避", (diff / 10) + "." + (Math.abs(diff) % 10) + "%"));
                        addLine("闪避" + (diff / 10) + "." + (Math.abs(diff) % 10) + "%");
                        break;
                }
            }
        } else if (itemTypes[index].kind == 10) {
            // Compared against the sum of everything currently equipped
            int[] totals = new int[6];
            for (i = 0; i < totals.length; ++i) {
                for (int j = 0; j < itemSlots.length; ++j) {
                    if (itemSlots[j] == -1) {
                        continue;
                    }
                    switch (i) {
                        case 0:
                            totals[i] += itemTypes[itemSlots[j]].hp;
                            break;
                        case 1:
                            totals[i] += itemTypes[itemSlots[j]].mp;
                            break;
                        case 2:
                            totals[i] += itemTypes[itemSlots[j]].attack;
                            break;
                        case 3:
                            totals[i] += itemTypes[itemSlots[j]].defense;
                            break;
                        case 4:
                            totals[i] += itemTypes[itemSlots[j]].crit;
                            break;
                        case 5:
                            totals[i] += itemTypes[itemSlots[j]].dodge;
                            break;
                    }
                }
            }

            for (int stat = 0; stat < 6; ++stat) {
                switch (stat) {
                    case 0:
                        diff = itemTypes[index].hp - totals[stat];
                        addChangeHeader(index);
                        lines.addElement(TextUtil.statLine("生命", diff + ""));
                        addLine("生命" + diff);
                        break;
                    case 1:
                        diff = itemTypes[index].mp - totals[stat];
                        addChangeHeader(index);
                        lines.addElement(TextUtil.statLine("真气", diff + ""));
                        addLine("真气" + diff);
                        break;
                    case 2:
                        diff = itemTypes[index].attack - totals[stat];
                        addChangeHeader(index);
                        lines.addElement(TextUtil.statLine("攻击", diff + ""));
                        addLine("攻击" + diff);
                        break;
                    case 3:
                        diff = itemTypes[index].defense - totals[stat];
                        addChangeHeader(index);
                        lines.addElement(TextUtil.statLine("防御", diff + ""));
                        addLine("防御" + diff);
                        break;
                    case 4:
                        diff = itemTypes[index].crit - totals[stat];
                        addChangeHeader(index);
                        lines.addElement(TextUtil.statLine("暴击", (diff / 10) + "." + (Math.abs(diff) % 10) + "%"));
                        addLine("暴击" + (diff / 10) + "." + (Math.abs(diff) % 10) + "%");
                        break;
                    case 5:
                        diff = itemTypes[index].dodge - totals[stat];
                        addChangeHeader(index);
                        lines.addElement(TextUtil.statLine("闪避", (diff / 10) + "." + (Math.abs(diff) % 10) + "%"));
                        addLine("闪避" + (diff / 10) + "." + (Math.abs(diff) % 10) + "%");
                        break;
                }
            }
        }
    }

    private void addChangeHeader(int index) {
        if (!statChangeShown) {
            statChangeShown = true;
            // The header is added once, before the first stat row. It stays suppressed until
            // statChangeShown is cleared.
            lines.addElement("属性变化");
        }
    }

    // Keeps the widest line seen so far, plus padding
    public void addLine(String text) {
        int width = TextUtil2.stringWidth(text);
        if (width > maxLineWidth) {
            // The stored maximum includes the 24-pixel padding, so later lines are compared
            // against the padded value. For example, starting from 0, a 100-pixel line sets 124,
            // and a following 110-pixel line leaves it at 124.
            maxLineWidth = width + 24;
        }

    }

    public String describeShopItem(int index, int extra) {
        StringBuffer sb = new StringBuffer();

        lines.addElement(itemTypes[index].name);
        addLine(itemTypes[index].name);

        if (priceMode == 0) {
            if (itemTypes[index].price > 0) {
                lines.addElement(TextUtil.infoLine("\u4ef7\u683c", "" + ((itemTypes[index].price * priceRate) / 100)));
                addLine("\u4ef7\u683c" + ((itemTypes[index].price * priceRate) / 100));
            }
        } else if (itemTypes[index].altPrice > 0) {
            lines.addElement(TextUtil.infoLine("\u4ef7\u683c", itemTypes[index].altPrice + ""));
            addLine("\u4ef7\u683c" + itemTypes[index].altPrice);
        }

        // The description is wrapped at width 120, and every wrapped line gets the same color.
        String[] wrapped = wrapText(itemTypes[index].description, 120, '\n');
        for (int j = 0; j < wrapped.length; ++j) {
            lines.addElement(TextUtil.coloredLine(wrapped[j], 16776960));
            addLine(wrapped[j]);
        }

        return sb.toString();
    }

    public String describeDetails(int index, int extra) {
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < itemStatLabels.length; i++) {
            switch (i) {
                case 0:
                    lines.addElement(itemTypes[index].name);
                    addLine(itemTypes[index].name);
                    break;
                case 1:
                    // Kind 6 items skip the category row and show their description at the end
                    // instead.
                    if (itemTypes[index].kind == 6) {
                        break;
                    }
                    lines.addElement(TextUtil.statLine(itemStatLabels[i], itemTypes[index].category));
                    addLine(itemStatLabels[i] + itemTypes[index].category);
                    break;
                case 2:
                    if (priceMode == 0) {
                        if (itemTypes[index].price > 0) {
                            lines.addElement(TextUtil.infoLine(itemStatLabels[i], "" + ((itemTypes[index].price * priceRate) / 100)));
                            addLine(itemStatLabels[i] + ((itemTypes[index].price * priceRate) / 100));
                        }
                    } else if (itemTypes[index].altPrice > 0) {
                        lines.addElement(TextUtil.infoLine(itemStatLabels[i], "" + itemTypes[index].altPrice));
                        addLine(itemStatLabels[i] + itemTypes[index].altPrice);
                    }
                    break;
                case 3:
                    if (itemTypes[index].hp > 0) {
                        // For kind 8 the value is shown with a percent sign. The width measure
                        // leaves the sign out.
                        if (itemTypes[index].kind == 8) {
                            lines.addElement(TextUtil.infoLine(itemStatLabels[i], "" + itemTypes[index].hp + "%"));
                            addLine(itemStatLabels[i] + itemTypes[index].hp);
                        } else {
                            lines.addElement(TextUtil.infoLine(itemStatLabels[i], "" + itemTypes[index].hp));
                            addLine(itemStatLabels[i] + itemTypes[index].hp);
                        }
                    }
                    break;
                case 4:
                    if (itemTypes[index].mp > 0) {
                        if (itemTypes[index].kind == 8) {
                            lines.addElement(TextUtil.infoLine(itemStatLabels[i], "" + itemTypes[index].mp + "%"));
                            addLine(itemStatLabels[i] + itemTypes[index].mp);
                        } else {
                            lines.addElement(TextUtil.infoLine(itemStatLabels[i], "" + itemTypes[index].mp));
                            addLine(itemStatLabels[i] + itemTypes[index].mp);
                        }
                    }
                    break;
                case 5:
                    if (itemTypes[index].attack > 0) {

                        lines.addElement(TextUtil.infoLine(itemStatLabels[i], "" + itemTypes[index].attack));
                        addLine(itemStatLabels[i] + itemTypes[index].attack);
                    }
                    break;
                case 6:
                    if (itemTypes[index].defense > 0) {
                        lines.addElement(TextUtil.infoLine(itemStatLabels[i], "" + itemTypes[index].defense));
                        addLine(itemStatLabels[i] + itemTypes[index].defense);
                    }
                    break;
                case 7:
                    if (itemTypes[index].dodge > 0) {
                        lines.addElement(TextUtil.infoLine(itemStatLabels[i], "" + itemTypes[index].dodge));
                        addLine(itemStatLabels[i] + itemTypes[index].dodge);
                    }
                    break;
                case 8:
                    if (itemTypes[index].crit > 0) {

                        lines.addElement(TextUtil.infoLine(itemStatLabels[i], "" + itemTypes[index].crit));
                        addLine(itemStatLabels[i] + itemTypes[index].crit);
                    }
                    break;
                // Effects and the kind-6 description go into the returned string, while every
                // earlier case writes into lines instead.
                case 10:
                    if (itemTypes[index].effects != null) {
                        sb.append(itemStatLabels[i]);
                        sb.append("\n");
                        for (int j = 0; j < itemTypes[index].effects.length; ++j) {
                            sb.append(Item.effectNames[itemTypes[index].effects[j]]);
                            sb.append("\n");
                        }
                    }
                    break;
                case 11:
                    if (itemTypes[index].kind == 6) {
                        sb.append(itemTypes[index].description);
                        sb.append("\n");
                    }
                    break;
            }
        }
        return sb.toString();
    }

    public String describeUnknown(int index, int extra) {
        StringBuffer sb = new StringBuffer();

        // Unidentified items show only the label at index 2 with the value 1, followed by the 未鉴定
        // line.
        lines.addElement(TextUtil.infoLine(itemStatLabels[2], "1"));
        addLine(itemStatLabels[2] + 1);
        lines.addElement(TextUtil.coloredLine("未鉴定", 16777215));
        addLine("未鉴定");
        return sb.toString();
    }

    public static void restoreHp(int amount) {
        player.hp += amount;
        // Only the upper bound is enforced, and a negative amount can take hp below zero.
        if (player.hp > player.maxHp) {
            player.hp = player.maxHp;
        }
        return;
    }

    public void restoreMp(int amount) {
        // As with hp, mp is capped at maxMp and has no lower bound.
        player.mp += amount;
        if (player.mp > player.maxMp) {
            player.mp = player.maxMp;
        }
        return;
    }

    public void setTab(int tab) {
        gameState = tab;
        return;
    }

    public static void startTurn(int turnTick, int shakeValue) {
        // Further calls are ignored until resetTurnLock clears isBusy. Calling this also restarts
        // frameCounter.
        if (isBusy) {
            return;
        }
        shakeAmount = shakeValue;
        isBusy = true;
        frameCounter = 0;
        // The choice depends on the parity of the previous nextTurnTick, not the new one. For
        // example, with 4 stored and turnTick 7 the result is 7. With 5 stored it is 8.
        if (nextTurnTick % 2 == 0) {
            nextTurnTick = turnTick;
        } else {
            nextTurnTick = turnTick + 1;
        }
        return;
    }

    public void selectBet(int bet) {
        Object placeholder = null;
        setStat("bet", 0);

        for (int i = 0; i < sprites.size(); i++) {
            // Every element of sprites is cast to Player, so only Player objects may be stored
            // there. The stat stays 1 if any sprite matches the bet.
            if (((Player) sprites.elementAt(i)).betValue == bet) {
                setStat("bet", 1);
                break;
            }
        }
        return;
    }

    public void updateFps() {
        long now = System.currentTimeMillis();

        // The frame that closes a one-second window resets the count without being counted itself.
        if (now - this.lastFpsTime > 1000L) {
            this.fps = this.frameCount;
            this.frameCount = 0;
            this.lastFpsTime = now;
        } else {
            ++this.frameCount;
        }

        this.repaint();
        // serviceRepaints blocks until the requested paint has finished, so each call renders one
        // frame synchronously.
        this.serviceRepaints();
        return;
    }

    public int pickSlideDirection(Player sprite) {
        int result = -1;

        // A slide is only sought when the sprite is blocked and not locked. Otherwise -1 means no
        // slide.
        if (canMove(sprite)) {
            return -1;
        }

        if (sprite.locked) {
            return -1;
        }

        // Offsetting by half the size picks the tile under the sprite's top-left corner. For
        // example, x=50, width=16 and tileWidth=16 gives column 2. Only the upper bound is
        // clamped, so the sprite must not reach negative coordinates.
        int tileX = (sprite.x - sprite.width / 2) / tileWidth;
        int tileY = (sprite.y - sprite.height / 2) / tileHeight;

        if (tileX >= mapCols) {
            tileX = mapCols - 1;
        }

        if (tileY >= mapRows) {
            tileY = mapRows - 1;
        }

        switch (sprite.direction) {
            case 1:
                tileY--;
                // The tile to the +1 side is tested first, so it wins when both sides are open. A
                // value above 0 on layer 0 qualifies a tile, and both tiles of the pair must
                // qualify.
                if (getTile(tileX + 1, tileY, 0) > 0 && getTile(tileX + 1, tileY + 1, 0) > 0) {
                    result = 3;
                } else if (getTile(tileX - 1, tileY, 0) > 0 && getTile(tileX - 1, tileY + 1, 0) > 0) {
                    result = 4;
                }
                break;
            case 2:
                tileY++;
                if (getTile(tileX + 1, tileY, 0) > 0 && getTile(tileX + 1, tileY - 1, 0) > 0) {
                    result = 3;
                } else if (getTile(tileX - 1, tileY, 0) > 0 && getTile(tileX - 1, tileY - 1, 0) > 0) {
                    result = 4;
                }
                break;
            case 3:
                tileX--;
                if (getTile(tileX, tileY + 1, 0) > 0 && getTile(tileX + 1, tileY + 1, 0) > 0) {
                    result = 1;
                } else if (getTile(tileX, tileY - 1, 0) > 0 && getTile(tileX + 1, tileY - 1, 0) > 0) {
                    result = 2;
                }
                break;
            case 4:
                // This direction examines the column two past the corner column, while direction 3
                // examines the column just before it.
                tileX += 2;
                if (getTile(tileX, tileY + 1, 0) > 0 && getTile(tileX - 1, tileY + 1, 0) > 0) {
                    result = 1;
                } else if (getTile(tileX, tileY - 1, 0) > 0 && getTile(tileX - 1, tileY - 1, 0) > 0) {
                    result = 2;
                }
                break;
        }

        return result;
    }

    public void processPendingMoves() {
        // Knockback is advanced before any input is applied. The player update below runs even
        // when the game is over.
        if (player.knockedBack) {
            updateKnockback(player);
        }

        if (!isGameOver) {
            // Each flag maps to a fixed direction: adsEnabled to 1, isMusicOn to 2, leftHeld to 3
            // and soundEnabled to 4. Several can fire in the same frame, in this order.
            if (adsEnabled) {
                handleDirection(1, true);
            }

            if (isMusicOn) {
                handleDirection(2, true);
            }

            if (leftHeld) {
                handleDirection(3, true);
            }

            if (soundEnabled) {
                handleDirection(4, true);
            }

            int slideDirection = pickSlideDirection(player);

            // The slide is applied only while moveState is 1. It is passed false, unlike the
            // held-input calls above.
            if (slideDirection != -1 && player.moveState == 1) {
                handleDirection(slideDirection, false);
            }
        }

        player.update();
        return;
    }

    private void resetTurnLock() {
        isBusy = false;
        return;
    }

    public void assignRandomSpeed(Player sprite) {
        // Directions 1 and 2 get a speed drawn from random(3, 5), while 3 and 4 get a speed from
        // random(1, 3). Any other direction keeps its speed.
        switch (sprite.direction) {
            case 1:
            case 2:
                sprite.setSpeed(ImageUtil.random(3, 5));
                break;
            case 3:
            case 4:
                sprite.setSpeed(ImageUtil.random(1, 3));
                break;
        }

        // The new direction is applied only if the sprite can move after the speed change.
        if (canMove(sprite)) {
            applyDirection(sprite, true);
        }
        return;
    }

    public byte randomKind(Player sprite) {
        // The result is narrowed to a byte, so Player.kinds must stay small enough to fit.
        return (byte) ImageUtil.random(0, Player.kinds.length);
    }
}
