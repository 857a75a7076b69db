package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class GameCanvas extends BaseCanvas
        implements Runnable
{
    static String pendingText;

    static String hintText;

    static final String[] onOffItems =
    {
        "开", "关"
    };
    static final String[] itemMenuLabels =
    {
        "使用", "查看", "卖出", "取消"
    };
    static final String[] itemMenuItems =
    {
        "使用", "热键", "查看", "卖出", "取消"
    };
    static int[] bestScores;

    static short[] recipeIds;

    static boolean bgmEnabled;

    public static byte screenState;

    public static boolean canMove;

    public static boolean paused2;

    public static boolean debugMode;

    public static ResourceLoader resourceLoader;

    static Image titleImage;

    static Image[] panelImages;

    static Image[] iconImages;

    static Image bgImage2;

    public static Image[] frameImages2;

    public static Image backgroundImage6;

    public static Image cursorImage;

    static Image cornerImage;

    static Image backgroundImage2;

    Image[] mapTiles;

    static Vector scriptLines;

    public static int cameraX;

    public static int cameraY;

    static int mapCols;

    static int mapRows;

    static int tileWidth;

    static int tileHeight;

    static int viewCols;

    static int viewHalfH;

    public static int frameCounter4;

    public static SlotInfo[] itemTypes;

    static String[] buyNames;

    static short[] itemIds2;

    static byte[] itemCounts2;

    public boolean dirty2 = true;
    public int currentLevel;
    public int lastTop;

    static Image leftButtonIcon;

    static Image rightButtonIcon;

    static boolean showWarning;

    private boolean actionBusy;

    int[][] gridOffsets;

    int[][] overlayLayer;

    int[][] tileCosts;

    public int listOffset;

    public int dialogX;
    public int dialogY3;
    public static int dialogWidth = 128;
    public static int dialogHeight = 128;
    public int contentX;
    public int contentY;
    public int scrollTrackLength;
    public int contentWidth;
    static int selectedOption;
    public static int fadeFrames = 0;
    int bgWidth;
    int bgHeight;
    int lastRight;
    int lastBottom;
    Graphics graphics;
    static Image bgImage;
    public static void drawTiledBackground(Graphics graphics, int w, int h, int spacing, int many)
    {
        graphics.setClip(w, h, spacing, many);
        for(int y = 0; y < many / backgroundImage2.getHeight() + 1; y++) {
            for(int x = 0; x < spacing / backgroundImage2.getWidth() + 1; x++)
            {
                if(y % 2 == 0) {
                    // Alternating mirror and rotation per row and column makes neighbouring tiles
                    // meet edge to edge. The +1 in each loop covers a partial tile at the far
                    // edge. The clip set above is left in place.
                    if(x % 2 == 0) drawFrame(graphics, backgroundImage2, w+x * backgroundImage2.getWidth(), h+y * backgroundImage2.getHeight(),Sprite.TRANS_NONE);
                    else drawFrame(graphics, backgroundImage2, w+x * backgroundImage2.getWidth(), h+y * backgroundImage2.getHeight(),Sprite.TRANS_MIRROR);
                } else
                if(x % 2 == 0) drawFrame(graphics, backgroundImage2, w+x * backgroundImage2.getWidth(), h+y * backgroundImage2.getHeight(),Sprite.TRANS_MIRROR_ROT180);
                else drawFrame(graphics, backgroundImage2, w+x * backgroundImage2.getWidth(), h+y * backgroundImage2.getHeight(),Sprite.TRANS_ROT180);
            }
        }
    }
    public static void drawPanel(Graphics g, int x, int y, int width, int height, boolean bottom)
    {
        // The inset clip (4 pixels left and right, 2 top, 4 bottom) is set only when bottom is
        // true. Otherwise the caller's clip applies.
        if(bottom) g.setClip(x + 4, y + 2, width - 8, height - 6);
        for(int hei = 0; hei < height / cornerImage.getHeight() + 1; hei++) {
            for(int wid = 0; wid < width / cornerImage.getWidth() + 1; wid++) {
                if (hei % 2 == 0) {//垂直
                    if (wid % 2 == 0)//水平
                        drawFrame(g, cornerImage, x + wid * cornerImage.getWidth(), y + hei * cornerImage.getHeight(), Sprite.TRANS_NONE);
                    else
                        drawFrame(g, cornerImage, x + wid * cornerImage.getWidth(), y + hei * cornerImage.getHeight(), Sprite.TRANS_MIRROR);

                } else {
                    if (wid % 2 == 0)
                        drawFrame(g, cornerImage, x + wid * cornerImage.getWidth(), y + hei * cornerImage.getHeight(), Sprite.TRANS_MIRROR_ROT180);
                    else
                        drawFrame(g, cornerImage, x + wid * cornerImage.getWidth(), y + hei * cornerImage.getHeight(), Sprite.TRANS_ROT180);
                }
            }
        }
    }
    public static void drawFrame(Graphics g, Image img, int x, int y, int transform) {
        ImageUtil.drawRegion(g,img,0, 0,img.getWidth(), img.getHeight(), transform, x, y, 0);
    }
    public void drawOptionDialog(Graphics g, String text, String[] items,int x, int y, int type)   {
        int color = 0xffffff; int valignment=0;
        int width = 128;  int height = 128;
        if (screenWidth <= 128) { width = 128; height = screenHeight; }else { width = screenWidth; height = screenHeight; }
        // These screens always use the full screen, whatever its width.
        if (screenState == 59 || screenState == 102 || screenState == 60 || screenState == 105) {width = screenWidth; height = screenHeight; }

        selectedOption = type;
        // The incoming x and y are ignored; the dialog is always centred from width and height.
        x = (screenWidth - width) / 2;
        y = (screenHeight - height) / 2;
        int CacheNumber=0;
        this.dialogX = x; this.dialogY3 = y; dialogWidth = width; dialogHeight = height; this.contentX = x + 3; this.contentY = y + 3 + this.lineHeight + 10; this.contentWidth = width - 6;
        this.scrollTrackLength = y+ height - (y + this.lineHeight + 16);
        x += 10;
        //列表相对于对话框顶部的偏移
        int listTop = this.lineHeight + 18;
        //修饰框
        drawBorderedPanel(g, panelImages, dialogX, dialogY3, dialogWidth, dialogHeight, false, 0, 1,1, 0);
        //标题
        if(text!=null)
        drawOutlinedString(g, text, x-10+(width-font.stringWidth(text))/2, y+7, 0xffff00, 0);
        //items
        if(items!=null){
            switch(type) {
                case 0:
                    // With a null title in type 0, or with a type other than 0..2, CacheNumber
                    // stays 0 and no rows are drawn.
                    if(text != null) {
                        int idx = findItemIndex(text);
                        byte Kind = itemTypes[idx].kind;
                        if (CacheNumber < items.length) {
                            int n = 0;
                            while (lineHeight * n < this.scrollTrackLength - lineHeight * 2) ++n;
                            CacheNumber = n;
                        } else {CacheNumber = items.length;}
                    }
                    break;
                case 1:
                    int n = 0;
                    while(lineHeight * n < this.scrollTrackLength - lineHeight * 2)  ++n;
                    CacheNumber = n;
                    break;
                case 2:
                    int n2 = 0;
                    while(lineHeight * n2 < this.scrollTrackLength - lineHeight * 2)  ++n2;
                    CacheNumber = n2;
                    break;
            }
            // The upper clamp runs before the lower one. When there are fewer items than rows, the
            // negative result is raised back to 0.
            if (this.listOffset >= items.length - CacheNumber) {this.listOffset = items.length - CacheNumber;}
            if (this.listOffset <= 0) {this.listOffset = 0;}

            if (screenState == 60 && showWarning) {
                //水印
                if (bgImage2 == null) {try { bgImage2 = resourceLoader.loadImage("/tm.png"); } catch (Exception e) { e.printStackTrace(); }}
                final int CacheLineHeight = lineHeight;
                int n4 = (this.listOffset + 2) * CacheLineHeight;
                if (screenHeight < 130)  n4 = (this.listOffset + 2) * CacheLineHeight;
                //居中绘制水印
                if (bgImage2 != null) {
                    g.setClip(0, 0, screenWidth, screenHeight-6);
                    // The watermark scrolls with the list: it is drawn (items.length - listOffset
                    // - 2) rows below the top.
                    g.drawImage(bgImage2, (screenWidth - bgImage2.getWidth()) / 2, (items.length) * lineHeight - n4, 0);
                    g.setClip(0, 0, screenWidth, screenHeight);
                }
            }
            //滚动条
            int len = items.length;
            int scrollArcSize = 7;
            int trackHeight = CacheNumber * lineHeight;
            int arcX = x - 10 + width - 11;
            // The thumb moves from 0 to trackHeight as listOffset goes from 0 to len -
            // CacheNumber. For example, len 20, CacheNumber 9, trackHeight 144 and offset 11 give
            // 144. The divisor becomes 1 when nothing scrolls, which avoids division by zero.
            int arcY = y + listTop + this.listOffset * trackHeight / ((len - CacheNumber == 0)?1:(len - CacheNumber));
            if(len > CacheNumber){
                g.setColor(0xFFFF94);
                g.drawLine(arcX+scrollArcSize/2, y + listTop, arcX+scrollArcSize/2, y + listTop + trackHeight);
                g.setColor(0x5A2900);
                g.fillArc(arcX, arcY, scrollArcSize, scrollArcSize, 0, 360);
                if (frameCounter4 % 3 == 0)   g.setColor(0xFF2900);
                else   g.setColor(0xFF8000);
                g.fillArc(arcX + 1, arcY + 1, scrollArcSize - 2, scrollArcSize - 2, 0, 360);
            }
            //只绘制可见的选项,选项太多时可以上下滑动
            int yi = y - this.listOffset * this.lineHeight;
            for(int i = this.listOffset; i < this.listOffset + CacheNumber; i++){
                if(i < items.length) {
                    switch (type)  {
                        case 0:
                            color =   0xffffff;
                            drawOutlinedString(g, items[i], x,  listTop + yi+i * this.lineHeight, 0, color);
                            break;
                        case 1:
                            drawOutlinedString(g, items[i], x,  listTop + yi+i * this.lineHeight, 0, color);
                            break;
                        case 2:
                            if (screenState != 102 && screenState != 60 && screenState != 59)  {
                                g.setColor(0xffffff);
                                if (i < items.length) {
                                    drawMarkedText(g, items[i],( screenWidth-font.stringWidth(items[i]) >> 1) + x, listTop + yi+i * this.lineHeight, width);
                                }
                            }
                            else {g.setColor(0xffffff);
                                if (i < items.length) { g.drawString(items[i], x, listTop + yi+i * this.lineHeight, 0); } }
                            break;
                    }
                }
            }
        }
        //返回-确定
        boolean showButtons = true;
        boolean f1 = true;
        // A title found in buyNames switches the soft keys from icons to text labels.
        if (buyNames != null) //标题在buyNames中时用文字代替按钮图片
            for (int idx = 0; idx < buyNames.length; idx++)  if (buyNames[idx].equals(text))  {   f1 = false;break;}
        if (showButtons) {
            int margin = 6;
            String leftMenuName = "返回";  String rightMenuName = "确定";
            // Screen 105 is a yes/no prompt and always uses text labels.
            if (screenState == 105){ rightMenuName = "是"; leftMenuName = "否";  f1 = false; g.setColor(0xffffff); }
            if (screenState == 79 || (screenState == 67 && actionBusy))
            {
                // swapButtons mirrors which label sits at the left and which at the right edge.
                if (swapButtons ){
                    g.drawString(leftMenuName, margin, screenHeight - bottomMargin - margin, 0);
                    g.drawString("破解", screenWidth - margin - charWidth * rightMenuName.length(), screenHeight - bottomMargin - margin, 0);
                }else{
                    g.drawString("破解", margin, screenHeight - bottomMargin - margin, 0);
                    g.drawString(leftMenuName, screenWidth - margin - charWidth * leftMenuName.length(), screenHeight - bottomMargin - margin, 0);
                }
            }else if  (screenState == 67 && !actionBusy) {
                if (swapButtons) {
                    g.drawString(leftMenuName, margin, screenHeight - bottomMargin - margin, 0);
                    g.drawString(rightMenuName, screenWidth - margin - charWidth * rightMenuName.length(), screenHeight - bottomMargin - margin, 0);
                }else{
                    g.drawString(rightMenuName, margin, screenHeight - bottomMargin - margin, 0);
                    g.drawString(leftMenuName, screenWidth - margin - charWidth * leftMenuName.length(), screenHeight - bottomMargin - margin, 0);
                }
            }else if (swapButtons)  {
                if (!f1) {
                    g.drawString(leftMenuName, margin, screenHeight - bottomMargin - margin, 0);
                    // Screens 59, 102, 60 and 90 show only the back label.
                    if (screenState != 59 && screenState != 102 && screenState != 60 && screenState != 90)  g.drawString(rightMenuName, screenWidth - margin - charWidth * rightMenuName.length(), screenHeight - bottomMargin - margin, 0); }
                else  {
                    g.drawImage(rightButtonIcon, margin, screenHeight - rightButtonIcon.getHeight() - margin, 0);
                    g.drawImage(leftButtonIcon, screenWidth - margin - leftButtonIcon.getWidth(), screenHeight - leftButtonIcon.getHeight() - margin, 0);
                }
            }else{
                if (f1) {
                    g.drawImage(leftButtonIcon, margin, screenHeight - leftButtonIcon.getHeight() - margin, 0);
                    g.drawImage(rightButtonIcon, screenWidth - margin - rightButtonIcon.getWidth(), screenHeight - rightButtonIcon.getHeight() - margin, 0); }
                else  {
                    if (screenState != 59 && screenState != 102 && screenState != 60 && screenState != 90)  g.drawString(rightMenuName, margin, screenHeight - bottomMargin - margin, 0);
                    g.drawString(leftMenuName, screenWidth - margin - charWidth * leftMenuName.length(), screenHeight - bottomMargin - margin, 0); }
            }
        }
    }
    public void drawProgressBar(Graphics  g, int bytesRead, int bytesTotal)
    {
        int totalWidth = screenWidth - 40;
        int totalHeight = 14 -1;
        int x1 = (screenWidth - totalWidth) / 2;
        int y1 = screenHeight - 50;
        // bytesTotal must be greater than zero. bytesRead * totalWidth must also fit in an int, or
        // the width is wrong.
        int width1 = bytesRead * totalWidth / bytesTotal;
        // Fill is capped at the full bar if more bytes than expected arrive.
        if (width1 > totalWidth) width1 = totalWidth;
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);

        g.setColor(0x005F3C);
        g.fillRect(x1, y1, width1, totalHeight + 1);
        drawBorderedPanel(g, iconImages, x1, y1, totalWidth, totalHeight + 1, true, 0, 1,1, 0);
        g.setClip(0, 0, screenWidth, screenHeight);
        // The marker image rides at the leading edge of the fill.
        g.drawImage(backgroundImage6, width1, y1 - 10, 0);
    }
    public static void drawCornerBackground(Graphics g)
    {
        if(cursorImage != null && fadeFrames > 0)
        {
            // Each call uses up one frame, so the corners show for fadeFrames paints and then
            // stop.
            fadeFrames--;
            g.drawImage(cursorImage, 0, 0, 0);
            // One image is mirrored and rotated to fill all four corners.
            ImageUtil.drawRegion(g, cursorImage, 0, 0, cursorImage.getWidth(), cursorImage.getHeight(), Sprite.TRANS_MIRROR, screenWidth - cursorImage.getWidth(), 0, 0);
            ImageUtil.drawRegion(g, cursorImage, 0, 0, cursorImage.getWidth(), cursorImage.getHeight(), Sprite.TRANS_MIRROR_ROT180, 0, screenHeight - cursorImage.getHeight(), 0);
            ImageUtil.drawRegion(g, cursorImage, 0, 0, cursorImage.getWidth(), cursorImage.getHeight(), Sprite.TRANS_ROT180, screenWidth - cursorImage.getWidth(), screenHeight - cursorImage.getHeight(), 0);
        }
    }
    //返回data中以dataDelim分隔的第n个字段(从1开始)，不存在时返回null
    public static String getNthField(String data, int n, String dataDelim)
    {
        int start = indexAfterNthDelimiter(data, n, dataDelim);

        // A missing field gives null. The last field runs to the end of data.
        if (start == -1)
            return null;

        return new String(data.substring(start, indexOfNthDelimiter(data, n, dataDelim)));
    }
    //返回第n个字段的起始位置(即第n-1个分隔符之后)，不存在时返回-1
    //例如，indexAfterNthDelimiter(“1,2,3”，2，“，”)返回2。
    //例如，indexAfterNthDelimiter(“a,abc,”，2，“，”)返回2;
    //例如，indexAfterNthDelimiter(“a,abc,def,ghi”，5，“，”)返回-1
    public static int indexAfterNthDelimiter(String data, int n, String dataDelim)
    {
        //特殊的情况
        if (n == 1)
            return 0;

        // n below 1 never matches the counter, so the loop runs until the delimiters run out and
        // returns -1.
        int start = 0, delimCounter = 1;

        do
        {
            //找到接下来的分隔符的位置
            start = data.indexOf(dataDelim, start);

            //增加分隔符计数器
            delimCounter++;

            //如果没有这样的分隔符
            if (start == -1)
                return -1;
            else
                start += dataDelim.length();
        }
        //直到找到所需的分隔符为止
        while (delimCounter != n);
        return start;
    }
    //返回第n个分隔符的位置，不存在时返回字符串长度
    //例如，indexOfNthDelimiter(“1,2,3”，2，“，”)返回3。
    //例如，indexOfNthDelimiter(“a,abc,”，2，“，”)返回5;
    public static int indexOfNthDelimiter(String data, int n, String dataDelim)
    {
        // If fewer than n delimiters exist, the string length is returned so the last field
        // extends to the end.
        int start = 0, delimCounter = 0;

        do
        {
            //找到接下来的分隔符的位置
            start = data.indexOf(dataDelim, start);

            //增加分隔符计数器
            delimCounter++;

            //如果没有这样的分隔符
            if (start == -1)
                return data.length();
            else
            if (delimCounter == n)  return start;
            else   start += dataDelim.length();
        }
        //直到找到所需的分隔符为止
        while (true);
    }
    public static int parseIntOrZero(String str)
    {
        // A null or empty string gives 0, but text that does not parse gives -1. Callers cannot
        // tell -1 in the data from a parse failure.
        if (str == null || str.equals("")) return 0;
        try {return Integer.valueOf(str); } catch (Exception exception) { return -1; }
    }
    public void paintMap(Graphics g)
    {
        int currentLevel = -cameraX / tileWidth;//第一个可见列
        int right = currentLevel + viewCols;//最后一个可见列
        int top = -cameraY / tileHeight;
        int bottom = top + viewHalfH;
        // A full redraw clears the buffer and records the drawn range. The incremental steps below
        // then find nothing to patch for this frame.
        if(dirty2) //需要整体重绘时
        {
            dirty2 = false;
            graphics.setColor(0);
            graphics.fillRect(0, 0, bgWidth, bgHeight);
            repaintMapRegion(currentLevel, top, right, bottom);
            this.currentLevel = currentLevel;
            lastRight = right;
            lastTop = top;
            lastBottom = bottom;
        }
        // Columns are patched using the previous rows (lastTop..lastBottom); the row step below
        // then uses the new columns. Doing it in this order also covers the corner tiles exposed
        // by a diagonal move.
        if(this.currentLevel != currentLevel)
        {
            int from, to;

            if(currentLevel < this.currentLevel)
            {
                from = currentLevel; to = this.currentLevel - 1;
                // Clamping keeps a jump wider than the view from redrawing more than one view's
                // worth of columns.
                if(to > right) to = right;
            }
            else
            {
                from = lastRight + 1; to = right;
                if(from < currentLevel) from = currentLevel;
            }
            repaintMapRegion(from, lastTop, to, lastBottom);
            this.currentLevel = currentLevel;
            lastRight = right;
        }
        if(lastTop != top)
        {
            int from, to;

            if(top < lastTop)
            {
                from = top; to = lastTop - 1;
                if(to > bottom) to = bottom;
            }
            else
            {
                from = lastBottom + 1; to = bottom;
                if(from < top) from = top;
            }
            repaintMapRegion(this.currentLevel, from, lastRight, to);
            lastTop = top;
            lastBottom = bottom;
        }
        // bgImage is a wrap-around buffer, so the view can straddle its seam. cameraX and cameraY
        // must be zero or negative, or these remainders go negative. For example, bgWidth 192,
        // screenWidth 176 and cameraX -100 give leftWidth 100 and rightWidth 84. The seam then
        // falls at screen x 92, so the image is drawn in two clipped pieces, 92 and 84 pixels
        // wide.
        int leftWidth = -cameraX % bgWidth,  rightWidth = (-cameraX + screenWidth) % bgWidth,
                topHeight = -cameraY % bgHeight,  bottomHeight = (-cameraY + screenHeight) % bgHeight;
        // rightWidth > leftWidth means the view does not cross the horizontal seam. This holds
        // only while screenWidth is smaller than bgWidth; the same applies to the height test.
        if(rightWidth > leftWidth) {
            if(bottomHeight > topHeight) g.drawImage(bgImage, -leftWidth, -topHeight, 0);
            else
            {
                g.setClip(0, 0, screenWidth, bgHeight - topHeight);
                g.drawImage(bgImage, -leftWidth, -topHeight, 0);
                g.setClip(0, bgHeight - topHeight, screenWidth, bottomHeight);
                g.drawImage(bgImage, -leftWidth, (bgHeight - topHeight), 0);
            }
        } else if(bottomHeight > topHeight) {
            g.setClip(0, 0, bgWidth - leftWidth, screenHeight);
            g.drawImage(bgImage, -leftWidth, -topHeight, 0);
            g.setClip(bgWidth - leftWidth, 0, rightWidth, screenHeight);
            g.drawImage(bgImage, bgWidth - leftWidth, -topHeight, 0);
        } else {
            g.setClip(0, 0, bgWidth - leftWidth, bgHeight - topHeight);
            g.drawImage(bgImage, -leftWidth, -topHeight, 0);
            g.setClip(bgWidth - leftWidth, 0, rightWidth, bgHeight - topHeight);
            g.drawImage(bgImage, bgWidth - leftWidth, -topHeight, 0);
            g.setClip(0, bgHeight - topHeight, bgWidth - leftWidth, bottomHeight);
            g.drawImage(bgImage, -leftWidth, bgHeight - topHeight, 0);
            g.setClip(bgWidth - leftWidth, bgHeight - topHeight, rightWidth, bottomHeight);
            g.drawImage(bgImage, bgWidth - leftWidth, bgHeight - topHeight, 0);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }
    //重新绘制地图图像的一部分
    public void repaintMapRegion(int mapX, int mapY, int xEnd, int yEnd)
    {
        int worldX = 0;
        graphics.setColor(0);

        for(int x = mapX; x <= xEnd; x++)
        if(x >= 0 && x < mapCols)
        {
            // Map column x wraps into the buffer modulo bgWidth >> 4 columns. For example, with
            // bgWidth 192 the buffer holds 12 columns, so map column 13 is drawn at buffer column
            // 1. Rows wrap the same way with bgHeight.
            worldX = x % (bgWidth >> 4) * tileWidth;
            for(int y = mapY; y <= yEnd; y++)
                if(y >= 0 && y < mapRows)
                {
                    int worldY = y % (bgHeight >> 4) * tileHeight;
                    int tid = gridOffsets[x][y];
                    if(tid < 0) tid *= -1;
                    int tiid = getTileImageIndex(tid);
                    //绘制grid的第一部分
                    if(tiid > 0 && mapTiles[tiid - 1] != null)
                    {
                        // The low 3 bits of tileCosts are the Sprite transform for the base layer,
                        // and the bits above them are the transform for the overlay. Negative tile
                        // ids are drawn like their positive value.
                        ImageUtil.drawRegion(graphics, mapTiles[tiid - 1], 0, 0, tileWidth, tileHeight, tileCosts[x][y] & 7, worldX, worldY);
                        if((tileCosts[x][y] & 7) == 1 && !mapName.equals("E2"))
                            ImageUtil.drawRegion(graphics, mapTiles[tiid - 1], 0, 0, tileWidth, tileHeight, tileCosts[x][y] & 7, worldX, worldY - 1);
                    }
                    tid = overlayLayer[x][y];
                    if(tid < 0) tid *= -1;
                    tiid = getTileImageIndex(tid);
                    //绘制grid第二部分
                    if(tiid > 0 && mapTiles[tiid - 1] != null)
                        ImageUtil.drawRegion(graphics, mapTiles[tiid - 1], 0, 0, tileWidth, tileHeight, tileCosts[x][y] >> 3, worldX, worldY);
                }
        }
    }
    public void paintScreen(Graphics g)
    {
        paintMap(g);
    }
    //直接绘制可见范围内的地图图层
    public void paintLayers(Graphics g,boolean base,boolean overlay) {
        int startX = this.getScrollTileX();
        int startY = this.getScrollTileY();

        int viewWidth = getViewEndX();
        int viewHeight = getViewEndY();

        int endX = startX + viewWidth;
        int endY = startY + viewHeight;

        for(int y = startY; y < endY; y++)
        {
            for(int x = startX; x < endX; x++)
            {
                if(y < mapRows && x < mapCols && y >= 0 && x >= 0)
                {
                    if(base){
                        g.setClip(0, 0, screenWidth, screenHeight);
                        // This path draws straight to g at camera offsets, bypassing the
                        // wrap-around buffer.
                        int tileID = getTileImageIndex(Math.abs(getTile(x, y, 0)));
                        if (tileID > 0 && tileID <= mapTiles.length)
                        {
                            ImageUtil.drawRegion(g, mapTiles[tileID - 1],0, 0, tileWidth, tileHeight, tileCosts[x][y] & 7, x * tileWidth + cameraX, y * tileHeight + cameraY);
                        }
                    }
                    if( overlay)
                    {
                        int tileID = getTileImageIndex(Math.abs(getTile(x, y, 1)));
                        if(tileID > 0 && tileID <= mapTiles.length)
                        {
                            ImageUtil.drawRegion(g, mapTiles[tileID - 1],   0, 0, tileWidth, tileHeight, tileCosts[x][y] >> 3, x * tileWidth + cameraX, y * tileHeight + cameraY);
                        }
                    }
                }
            }
        }
    }
    //从头查找物品所在的位置，找不到返回-1
    public int findItemSlot(int itemId)
    {
        int iidx = -1;
        // Returns the first slot holding itemId, or -1.
        for(int ii = 0; ii < itemIds2.length; ii++)   if(itemIds2[ii] == itemId) {iidx = ii; break;}
        return iidx;
    }
    //检查项目编号，返回数组中有多少个
    public int countItem(int itemType)
    {
        int count = 0;
        // One id may occupy several slots, so counts from all of them are summed. Each slot's
        // count is a byte.
        for(int ii = 0; ii < itemIds2.length; ii++)  if(itemIds2[ii] == itemType) count += itemCounts2[ii];
        return count;
    }
    //从数组末尾搜索，返回最后一个该物品的位置
    public static int lastIndexOfItem(int itemId)
    {
        // Scans from the end, so this returns the last matching slot.
        for(int ii = itemIds2.length - 1; ii > -1; ii--)  if(itemIds2[ii] == itemId) return ii;
        return -1;
    }
    public static void drawImageText(Graphics g, Image source, String text, int x, int y, int startCharacterOffset, int numOfClips)
    {
        //用数字图片逐字绘制文本，'*'对应图片中的第11格
        if(source != null)
        {
            int numOfLetters = 0;
            if(numOfClips > 0) { numOfLetters = text.length(); numOfLetters *= 5; }
            int frameWidth = 0, letterId = 0, offsetHeight = 0;
            offsetHeight = 0;
            frameWidth = 0;
            // The strip is taken as ten equal cells.
            frameWidth = source.getWidth() / 10;//每个字符的宽度
            for(int i = 0; i < text.length(); i++)
            {
                // A one-character string's hashCode equals its char code. Digits '0'..'9' become
                // cells 0..9, and '*' (42) becomes 58 and then cell 10.
                letterId = text.substring(i, i + 1).hashCode();
                offsetHeight = (i * frameWidth + x);

                if(letterId == 42)  letterId = 58;
                letterId -= 48;
                // Each character gets a clip window one cell wide. The whole strip is then shifted
                // left by letterId cells so only the wanted cell shows. For example, with
                // frameWidth 8, "12" draws '2' at 8 with the image placed at -8. When numOfClips >
                // 0, everything shifts left by 5 pixels per character.
                g.setClip(offsetHeight - numOfLetters, y, frameWidth, source.getHeight());
                drawImageIfPresent(g, source, offsetHeight - letterId * frameWidth - numOfLetters, y);
            }
            g.setClip(0, 0, screenWidth, screenHeight);
        }
    }
}
