package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends BaseCanvas implements Runnable {
    static String hintText;
    static final String[] offOn = {"\u5F00", "\u5173"};
    static final String[] menuItems = {"返回游戏", "保存游戏", "游戏帮助", "游戏设置", "回主菜单"};
    static final String[] helpItems = {"故事简介", "游戏帮助", "游戏关于"};
    static final String[] settingItems = {"  背景音乐"};
    public static byte screenState;
    public static boolean paused2;
    public static ResourceLoader bgmPlayerA;
    static Image[] panelImages;
    static Image[] iconImages;
    public Image[] frameImages;
    public byte[] dirCodes = {1, 20, 4, 21, 2, 18, 3, 19};
    public Image emptyImage;
    public static Image[] frameImages2;
    public static Image digitImage;
    public static Image coinImage;
    public static Image barImage;
    public static Image backgroundImage;
    public static Image bannerImage;
    static Image bannerImage2;
    static Image arrowImage4;
    static Image energyDigits;
    static Image atkLabelImage;
    public static byte[] flags = new byte[10];
    public static PlayerData player;
    public static Vector sprites = new Vector();
    public static int cameraX;
    public static int cameraY;
    String[] dirNames;
    static int mapCols;
    static int mapRows;
    static int tileWidth;
    static int tileHeight;
    public static int selectedIndex3;
    int hitId;  // id of the unit the player is touching
    int cursorTile;
    public boolean blocked;
    public boolean touching;
    int lastHoverCell;
    public static SlotInfo[] itemTypes;
    public static ItemDef[] accessoryTypes;
    static Image[] enemyImages;
    public static boolean autoAttack;

    Menu bgmChoiceMenu;

    public static int gameState;
    static boolean fadeOut;
    public static int comboTicks;

    public static InventoryStore inputHandler = new InventoryStore();

    static String[] dialogLines;

    int selectedId;
    String pendingCommand;

    static Vector messageQueue = new Vector();

    static char[] bracketChars = {'{', '}', '#'};

    int batchSize;
    int dialogY2;
    int boxWidth;
    int dialogH;
    int dialogAnim;
    int dialogStep;
    int dialogSpeed;
    String[] dialogLines2;
    int panelWidth;
    int cooldown;
    int scrollPos;
    int scrollTick;
    int scrollRemain;
    int attackCooldown;
    static int messageType;
    static String fullMessage;
    static int animFrame;
    private byte panelOpen;
    private int panelX;
    public boolean attackLocked;

    public void drawDialog(Graphics graphics) {
        if (messageQueue.size() > 0) {
            // Queue entries are String arrays: text at [0], display frame count at [1].
            String[] entry = (String[]) messageQueue.elementAt(0);
            if (dialogLines2 == null) {
                dialogLines2 = wrapText(entry[0], screenWidth - charWidth * 3);
            }
            int maxWidth = 0;
            for (int i2 = 0; i2 < dialogLines2.length; i2++) {
                int stringWidth = Menu.stringWidth(dialogLines2[i2]);
                if (stringWidth > maxWidth) {
                    maxWidth = stringWidth;
                }
            }
            int i3 = parseIntOrZero(entry[1]);
            int i4 = parseIntOrZero(entry[1]);
            if (i3 == -1) {
                i3 = 40;
            }
            boxWidth = maxWidth + (charWidth * 2);
            int i8 = i4;
            dialogH = (dialogLines2.length * (charHeight + 3)) + (charHeight / 2);
            if (boxWidth > screenWidth) {
                boxWidth = screenWidth;
            }
            if (dialogH > screenHeight) {
                dialogH = screenHeight;
            }
            // Centres the box horizontally. With screenWidth 240, widest line 150 and charWidth
            // 12, the box is 174 wide at x 33.
            batchSize = (screenWidth - boxWidth) / 2;
            dialogY2 = screenHeight / 2;
            // Until dialogStep reaches the frame count in entry[1] (default 40 when it is -1) the
            // box opens. After that it closes unless the value is -1, in which case it stays open.
            // It is dismissed only once fully closed and past that frame.
            if (dialogStep < i3) {
                // Each step is dialogH / dialogSpeed and the speed doubles every frame, capped at
                // 32. With dialogH 100 the box grows by 50, 25, 12, 6, 3, 3... and is then clamped
                // at dialogH. dialogSpeed must not be 0 here.
                dialogAnim += dialogH / dialogSpeed;
            } else if (i8 != -1) {
                if (dialogStep == i3) {
                    // Resetting the speed at the turning frame makes the first closing step half
                    // the box height.
                    dialogSpeed = 2;
                }
                dialogAnim -= dialogH / dialogSpeed;
                if (dialogStep > i3 && dialogAnim <= 0) {
                    dismissDialog();
                    return;
                }
            }
            dialogSpeed *= 2;
            if (dialogSpeed >= 32) {
                dialogSpeed = 32;
            }
            if (dialogAnim >= dialogH) {
                dialogAnim = dialogH;
            }
            if (dialogAnim <= 1) {
                dialogAnim = 1;
            }

            int dialogX = batchSize;
            int dialogTop = dialogY2 - (dialogAnim / 2);
            int dialogWidth = boxWidth;
            // Rounding the height down to even keeps the box centred on dialogY2. dialogAnim is
            // never below 1, so the clip heights stay in range.
            int dialogHeight = (dialogAnim / 2) * 2;
            graphics.setClip(dialogX + 4, dialogTop + 2, dialogWidth - 8, dialogHeight - 6);
            drawPanel(graphics, dialogX, dialogTop, dialogWidth, dialogHeight, false);
            graphics.setClip(dialogX, dialogTop - 5, dialogWidth, dialogHeight + 5);
            drawBorderedPanel(graphics, panelImages, dialogX, dialogTop,
                    dialogWidth, dialogHeight, true, 0, 1, 1, 0);
            graphics.setColor(0x00f8ff87);
            graphics.setClip(dialogX, dialogTop + 2, dialogWidth, dialogHeight - 4);
            for (int l4 = 0; l4 < dialogLines2.length; l4++) {
                drawOutlinedString(graphics, dialogLines2[l4],
                        dialogX + charWidth, dialogTop + 5 + (l4 * (charHeight + 3)) + 1, 0, 0x00f8ff87);
            }
            dialogStep++;
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Precondition: messageQueue is not empty, because the head entry is removed. The reset
     * dialogSpeed of 2 is what keeps the next open from dividing by zero.
     */
    public void dismissDialog() {
        dialogStep = 0;
        dialogSpeed = 2;
        dialogAnim = 0;
        dialogLines2 = null;
        messageQueue.removeElementAt(0);
        gameState = 3;
    }

    public void drawSidePanel(Graphics graphics) {
        int mapX;
        int mapY;
        int x2 = 0;
        int y2 = 0;
        int k2 = mapX = mapY = 0;
        int k6 = selectedId;
        int i7 = mapX;
        int j7 = mapY;
        int k7 = y2;
        int l7 = x2;
        for (int j = 0; j < sprites.size(); j++) {
            PlayerData unit = (PlayerData) sprites.elementAt(j);
            if (pendingCommand == null && k6 == unit.id) {
                i7 = unit.x + cameraX - 4;
                j7 = unit.y + cameraY + unit.heightOffset - 19;
                break;
            }
        }
        // The say icon is drawn only for the selected unit while no command is pending. A
        // coordinate that lands exactly on 0 suppresses it.
        if (i7 != 0 && j7 != 0 && !fadeOut) {
            drawSayIcon(graphics, i7, j7);
        }
        // the panel sits in one of the four screen corners
        switch (messageType) {
            case -1:
            case 0:
                k7 = (charWidth + 4) * 5;
                k2 = screenHeight - k7;
                l7 = charWidth + 10;
                x2 = 2;
                y2 = k2 + l7;
                l7 = panelWidth - 4;
                k2 = (charWidth + 3) * 3 + 10;
                break;

            case 1:
                k7 = (charWidth + 4) * 5;
                k2 = 2;
                l7 = charWidth + 8;
                x2 = 2;
                y2 = k2;
                l7 = panelWidth - 4;
                k2 = (charWidth + 3) * 3 + 10;
                break;

            case 2:
                k7 = (charWidth + 4) * 5;
                k2 = 2;
                l7 = charWidth + 8;
                x2 = 2 + (screenWidth - panelWidth);
                y2 = k2;
                l7 = panelWidth - 4;
                k2 = (charWidth + 3) * 3 + 10;
                break;

            case 3:
                k7 = (charWidth + 4) * 5;
                k2 = screenHeight - k7;
                l7 = charWidth + 8;
                x2 = 2 + (screenWidth - panelWidth);
                y2 = k2 + l7;
                l7 = panelWidth - 4;
                k2 = (charWidth + 3) * 3 + 10;
                break;
        }
        int k8 = 0;
        // While panelOpen is 1, everything in the panel is shifted up by panelX - height - 5.
        if (panelOpen == 1) {
            k8 = panelX - k2 - 5;
        }
        for (int j = 0; j < sprites.size(); j++) {
            PlayerData unit2 = (PlayerData) sprites.elementAt(j);
            if (k6 != unit2.id) {
                continue;
            }
            if (unit2.portrait != null) {
                unit2.portrait.setFrame(animFrame);
                unit2.portrait.update();
                unit2.portrait.draw(graphics, 40, y2 - k8 - 3);
            }
            break;
        }
        if (messageType < 2) {
            graphics.setClip(0, 0, panelWidth, screenHeight);
        } else {
            graphics.setClip(screenWidth - panelWidth, 0, screenWidth, screenHeight);
        }
        drawBorderedPanel(graphics, panelImages, x2, y2 - k8,
                l7, k2, false, 2, 1, 1, 0);
        int text_x = 0;
        int text_y = y2 + 6;

        if (messageType < 2) {
            // The text clip is three lines of (charWidth + 3) tall. Longer text is revealed
            // through scrollPos.
            graphics.setClip(9, text_y - k8, (panelWidth - 6) - 9, 3 * (charWidth + 3));
        } else {
            graphics.setClip(9 + screenWidth - panelWidth, text_y - k8, (screenWidth - 6) - 9, 3 * (charWidth + 3));
        }

        if (cooldown > 0) {
            cooldown--;
            int lineHeight = charWidth + 3;
            // Each cooldown frame scrolls a third of a line. Every third tick the total is snapped
            // to one line. With charWidth 10 a line is 13 and three steps of 4 give 12, so 1 is
            // added.
            int speed = lineHeight / 3;
            scrollPos += speed;
            scrollRemain += speed;
            scrollTick++;
            if (scrollTick >= 3) {
                // snap the scroll position to a whole line
                if (scrollRemain % lineHeight != 0) {
                    if (scrollRemain < lineHeight) {
                        scrollPos += lineHeight - scrollRemain;
                    } else {
                        scrollPos -= scrollRemain - lineHeight;
                    }
                }
                scrollRemain = 0;
                scrollTick = 0;
            }
        }
        // Text containing bracketChars[0] is drawn by drawMarkedText from fullMessage. Otherwise
        // the pre-wrapped dialogLines are drawn.
        if (fullMessage.indexOf("" + bracketChars[0]) != -1) {
            drawMarkedText(graphics, fullMessage, 9, text_y - k8 - scrollPos, screenWidth - charWidth * 3);
        } else {
            for (int i8 = 0; i8 < dialogLines.length; i8++) {
                graphics.drawString(dialogLines[i8], 13, text_y - k8 + i8 * (charWidth + 4) - scrollPos, 0);
                text_x++;
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    public void drawStats(Graphics graphics) {
        if (comboTicks == 0 && !hudVisible) {
            return;
        }
        int i = 5;
        int k = 5;
        if (arrowImage4 != null) {
            graphics.translate(i, k);
            // Bars are clipped to a share of their 60 px width. For example hp 30 of maxHp 120
            // shows 15 px. A 2 px highlight strip is drawn over a 4 px body.
            graphics.setClip(41, 21, player.hp * 60 / player.maxHp, 6);
            graphics.setColor(11927649);
            graphics.fillRect(41, 21, 60, 2);
            graphics.setColor(0x00ff3f09);
            graphics.fillRect(41, 22, 60, 4);
            graphics.setClip(41, 34, player.mp * 60 / player.maxMp, 6);
            graphics.setColor(598426);
            graphics.fillRect(41, 34, 60, 2);
            graphics.setColor(29180);
            graphics.fillRect(41, 35, 60, 4);

            // A zero requirement skips the exp bar rather than divide by zero. The bar is 137 px
            // wide.
            if (expToNextLevel(player) != 0) {
                graphics.setClip(40, 10, (player.exp * 137) / expToNextLevel(player), 8);
                graphics.setColor(12955793);
                graphics.fillRect(40, 10, 137, 6);
                graphics.setColor(0x00fdf9f3);
                graphics.fillRect(41, 12, 137, 3);
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawImage(arrowImage4, 0, 0, 0);

            drawImageText(graphics, atkLabelImage, player.hp + "", 41, 25, 0, 0);
            drawImageText(graphics, energyDigits, player.mp + "", 63 + 2, 25, 0, 0);
            drawImageText(graphics, bannerImage, "" + player.level, 24, 28, 0, 0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (PlayerData.hpItemCount > 0) {
                drawImageText(graphics, digitImage, PlayerData.hpItemCount + "", 130, 21, 0, 0);
            }
            if (PlayerData.mpItemCount > 0) {
                drawImageText(graphics, digitImage, PlayerData.mpItemCount + "", 130, 34, 0, 0);
            }
            // Undoes the translate by (5, 5) so the quick slots use screen coordinates.
            graphics.translate(-i, -k);

            int[] statIds = {1, 3, 7, 9, 42, 35};
            int i2 = i + 40;
            byte byte0 = 3;
            int j2 = screenHeight - 6;
            int k2 = 0;
            int l2 = 0;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            for (int l = 0; l < statIds.length; l++) {
                short idx = PlayerData.quickSlots[l];
                k2 = 0;
                l2 = 0;
                int i3 = i2 + byte0 + l * (bannerImage2.getWidth() + 2);
                int j3 = j2 - 16 + byte0;
                // Slot codes: -1 is empty, 0 and up is a skill in accessoryTypes, and -2 or below
                // is item -(idx + 2), so -2 is item 0 and -5 item 3. An item with a count of 0
                // shows an empty frame.
                if (idx != -1) {
                    graphics.drawImage(emptyImage, i3, j3, 0);
                    if (idx >= 0 && idx < frameImages.length) {
                        graphics.drawImage(frameImages[accessoryTypes[idx].iconIndex], i3, j3, 0);
                    } else if (idx <= -2) {
                        if (countItem(Math.abs(idx + 2)) > 0) {
                            graphics.drawImage(enemyImages[itemTypes[Math.abs(idx + 2)].iconIndex], i3 + 2, j3 + 2, 0);
                        } else {
                            graphics.drawImage(emptyImage, i3, j3, 0);
                        }
                    }
                    if (idx >= 0 && idx < frameImages.length && player.skillTimers[idx] > 0) {
                        short cap = accessoryTypes[idx].cooldownTime;
                        // Cooldown overlay width: timer 30 of cap 60 gives 7 of 15 px. A full
                        // green overlay shows in the last 2 ticks, for caps above 3.
                        int width = (player.skillTimers[idx] * 15) / cap;
                        drawGrid(graphics, i3 + 1, j3 + 1, 18, width, 0xa0a0a0, 2);
                        if (player.skillTimers[idx] < 3 && cap > 3) {
                            drawGrid(graphics, i3 + 1, j3 + 1, 18, 15, 0x00ff00, 2);
                        }
                    }
                } else {
                    graphics.drawImage(emptyImage, i3, j3, 0);
                }

                // Labels above 10 (42 and 35, slots 4 and 5) are drawn as 5x7 glyphs. They are
                // taken from the left and right halves of coinImage.
                if (statIds[l] > 10) {
                    if (l == 4) {
                        graphics.setClip(i3 + bannerImage2.getWidth() - 8, j2 - 5, 5, 7);
                        ImageUtil.drawRegion(graphics, coinImage, 0, 0, 5, 7, 0, i3 + bannerImage2.getWidth() - 8,
                                j2 - 5, 0);
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                    } else {
                        graphics.setClip(i3 + bannerImage2.getWidth() - 8, j2 - 5, 5, 7);
                        ImageUtil.drawRegion(graphics, coinImage, 5, 0, 5, 7, 0, i3 + bannerImage2.getWidth() - 8,
                                j2 - 5, 0);
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                    }
                } else {
                    drawImageText(graphics, digitImage, statIds[l] + "", i3 + bannerImage2.getWidth() - 8,
                            j2 - 5, 0, 0);
                }
            }
        }

        // Clamping happens after drawing, so a negative value only shows an empty bar this frame.
        if (player.hp <= 0) {
            player.hp = 0;
        }
        if (player.mp <= 0) {
            player.mp = 0;
        }
    }

    public void handleDirection(int dir, boolean keepDir) {
        // The first direction input starts auto-attack and sets walking speed 9, unless
        // screenState is 62 or attacks are locked.
        if (!autoAttack && screenState != 62 && !attackLocked) {
            attackCooldown++;
            autoAttack = true;
            player.speed = 9;
            player.walkState = 1;
        }
        // Reversed controls swap up/down (1/2) and left/right (3/4). Any other code passes through
        // unchanged.
        if (player.controlsReversed) {
            switch (dir) {
                default:
                    break;
                case 1:
                    dir = 2;
                    break;
                case 2:
                    dir = 1;
                    break;
                case 3:
                    dir = 4;
                    break;
                case 4:
                    dir = 3;
                    break;
            }
        }
        byte savedK = player.direction;
        player.setDirection(dir);
        // These early returns keep the new facing even when keepDir is false. Only states 0 to 2
        // may move, and state 2 moves only in mode 2.
        if (player.state != 0 && player.state != 1 && player.state != 2) {
            return;
        }
        if (player.mode != 2 && player.state == 2) {
            return;
        }
        // Only codes 1 to 4 move the view. Higher codes change the facing alone.
        if (dir <= 4) {
            player.moveDir = dir;
            if (canMove(player)) {
                scrollView(dir, player.speed);
            }
        }
        // Restoring the earlier facing after the step lets the player move without turning.
        if (!keepDir) {
            player.direction = savedK;
        }
    }

    public boolean checkCellHover() {
        boolean moved = false;
        int cell = toTileIndex(player.x + player.boxOffsetX + player.boxWidth / 2, player.y + player.boxOffsetY + player.boxHeight / 2);
        int i2 = findNpcIndex(cell);
        if (i2 != -1 && (player.state == 1 || player.state == 0 || player.state == 2) && lastHoverCell != cell && gameState == 5) {
            // Fires only when the player's box centre enters a new NPC cell while idle or walking
            // in gameState 5. lastHoverCell is updated every call, so it fires once per entry, and
            // again after stepping off and back on.
            updateCharRecord(bgmPlayerA, "/" + dirNames[i2]);
            gameState = 3;
            moved = true;
        }
        lastHoverCell = cell;
        return moved;
    }

    public boolean canMove(PlayerData entity) {
        if (entity.passType != 0 && entity.isPassing() && entity.passThrough) {
            return true;
        }
        cursorTile = -1;
        blocked = false;
        touching = false;
        int r = 0;
        int lx = entity.x;
        int ty = entity.y;
        int rx = entity.x;
        int by = entity.y;
        switch (entity.direction) {
            default:
                break;
            case 1:
                ty -= entity.speed;
                by -= entity.speed;
                break;
            case 2:
                ty += entity.speed;
                by += entity.speed;
                break;
            case 3:
                lx -= entity.speed;
                rx -= entity.speed;
                break;
            case 4:
                lx += entity.speed;
                rx += entity.speed;
                break;
        }
        int footX = rx + entity.footBox.x;
        int footY = by + 5;
        int footW = entity.footBox.width;
        // Only the player (team 0) runs the hover trigger. When it fires, the step is refused so
        // the triggered event starts with the player standing still.
        if (entity.team == 0 && checkCellHover()) {
            return false;
        }
        // Bounds are tested on the foot box against the map's pixel size (mapCols * tileWidth by
        // mapRows * tileHeight). Leaving the map refuses the move and flags outOfBounds.
        if (footX < 0 || footY < 0 || footX + footW >= mapCols * tileWidth || footY + 5 >= mapRows * tileHeight) {
            if (entity.team == 0) {
                selectedIndex3 = -1;
            }
            entity.movable = false;
            entity.outOfBounds = true;
            return false;
        }
        // Nine probe points at the moved position: the four corners, the four edge midpoints and
        // the centre of the box. The first unwalkable one refuses the move and leaves cursorTile
        // on that tile.
        cursorTile = toTileIndex(lx + entity.boxWidth / 2, ty);
        if (!isWalkable(cursorTile)) {
            blocked = true;
            entity.movable = false;
            return false;
        }
        cursorTile = toTileIndex(lx + entity.boxWidth / 2, ty + entity.boxHeight);
        if (!isWalkable(cursorTile)) {
            blocked = true;
            entity.movable = false;
            return false;
        }
        cursorTile = toTileIndex(lx, ty + entity.boxHeight / 2);
        if (!isWalkable(cursorTile)) {
            blocked = true;
            entity.movable = false;
            return false;
        }
        cursorTile = toTileIndex(lx + entity.boxWidth, ty + entity.boxHeight / 2);
        if (!isWalkable(cursorTile)) {
            blocked = true;
            entity.movable = false;
            return false;
        }
        cursorTile = toTileIndex(lx, ty);
        if (!isWalkable(cursorTile)) {
            blocked = true;
            entity.movable = false;
            return false;
        }
        cursorTile = toTileIndex(lx + entity.boxWidth, ty);
        if (!isWalkable(cursorTile)) {
            blocked = true;
            entity.movable = false;
            return false;
        }
        cursorTile = toTileIndex(lx + entity.boxWidth, ty + entity.boxHeight);
        if (!isWalkable(cursorTile)) {
            blocked = true;
            entity.movable = false;
            return false;
        }
        cursorTile = toTileIndex(lx, ty + entity.boxHeight);
        if (!isWalkable(cursorTile)) {
            blocked = true;
            entity.movable = false;
            return false;
        }
        cursorTile = toTileIndex(lx + entity.boxWidth / 2, ty + entity.boxHeight / 2);
        if (!isWalkable(cursorTile)) {
            blocked = true;
            entity.movable = false;
            return false;
        }
        // Index 0 is never tested here. Meeting a living enemy (team above 0, actionState 0, 4 or
        // 5, during gameState 5) inside 20 px across and 30 px down returns true at once: contact
        // marks the target but does not block the move. Any sprite that is not within range resets
        // touching and selectedIndex3, so without an early return they reflect the last sprite
        // examined.
        for (int j = 1; j < sprites.size(); j++) {
            PlayerData other = (PlayerData) sprites.elementAt(j);
            if (entity.team == 0) {
                int j7 = Math.abs(other.x - entity.x);
                int k7 = Math.abs(other.y - entity.y);
                if (other.team != entity.team && j7 < 20 && k7 < 30) {
                    if (other.team > 0 && (other.actionState == 0 || other.actionState == 4 || other.actionState == 5) && other.hp > 0 && gameState == 5) {
                        touching = true;
                        selectedIndex3 = other.team;
                        hitId = other.id;
                        other.inContact = true;
                        entity.movable = true;
                        return true;
                    }
                    other.inContact = false;
                    continue;
                }
                touching = false;
                selectedIndex3 = -1;
                other.inContact = false;
            }
        }

        entity.outOfBounds = false;
        entity.movable = true;
        return true;
    }

    public int[] getFreeDirs(PlayerData o1) {
        int[] aflag = {-1, -1, -1, -1};
        int j = 0;
        // The position is reduced to a tile cell. Cells past the right or bottom edge are pulled
        // back to mapCols - 2 or mapRows - 2.
        int k = (o1.x - o1.boxOffsetX / 2) / tileWidth;
        int l = (o1.y - o1.boxOffsetY / 2) / tileHeight;
        if (k >= mapCols) {
            k = mapCols - 2;
        }
        if (l >= mapRows) {
            l = mapRows - 2;
        }
        // A neighbour on layer 0 with a value above 0 counts as free. The order is up, down, left,
        // right, giving codes 1 to 4, the same as canMove's direction codes.
        if (getTile(k, l - 1, 0) > 0) {
            aflag[j] = 1;
            j++;
        }
        if (getTile(k, l + 1, 0) > 0) {
            aflag[j] = 2;
            j++;
        }
        if (getTile(k - 1, l, 0) > 0) {
            aflag[j] = 3;
            j++;
        }
        if (getTile(k + 1, l, 0) > 0) {
            aflag[j] = 4;
            j++;
        }
        // Returns exactly the free directions found, an empty array when none are.
        int[] array = new int[j];
        for (int i2 = 0; i2 < array.length; i2++) {
            array[i2] = aflag[i2];
        }
        aflag = null;
        return array;
    }

    public void updateLabels() {
        String s = offOn[0];
        for (int i = 1; i < 3; i++) {
            // A zero flag picks the second offOn label and any other value the first. s is reset
            // so each row is decided on its own.
            if (flags[i] == 0) {
                s = offOn[1];
            }
            bgmChoiceMenu.items[i] = settingItems[i] + s;
            s = offOn[0];
        }
    }

}
