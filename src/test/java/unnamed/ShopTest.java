package unnamed;

import com.sun.net.httpserver.HttpServer;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static unnamed.GameHarness.*;

/**
 * J21 invite-card dungeons, J24 NPC shop, J25 super shop and paid offers, J26 web pages,
 * J27 credits. One game for the class: the town's NPCs stand in a row above the hero's
 * start row (y 80), so each test walks along that row to the one it needs.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest
{
    static final int BEGGAR = 128, SHOPKEEPER = 192, STORYTELLER = 256, OLD_MAN = 320;

    /** Presses the key until the game is in the state, letting each press take effect first. */
    static void reach(int key, int state) throws Exception
    {
        for (int i = 0; i < 30; i++) {
            for (int t = 0; t < 25 && GameCanvas.screenState != state; t++) {
                Thread.sleep(20);
            }
            if (GameCanvas.screenState == state) {
                return;
            }
            press(key);
        }
        waitState(state, 100);
    }

    /** Back on the map with no script, dialogue, message or menu left; a new game at the title. */
    static void onMap() throws Exception
    {
        if (canvas == null) {
            toTitle();
        }
        if (GameCanvas.screenState == 101) {
            reach(FIRE, 104);
            press(FIRE);
        }
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end;) {
            int state = GameCanvas.screenState;
            if (state == 11 && GameCanvas.scriptLines.isEmpty() && GameCanvas.messageQueue.isEmpty()) {
                return;
            }
            if (state == 12) {
                press(FIRE);
            } else if (!GameCanvas.messageQueue.isEmpty()) {
                press(Canvas.KEY_NUM0);
            } else if (state != 11 && state != 13) {
                press(RIGHT_SOFT);
            } else {
                Thread.sleep(100);
            }
        }
        fail("the map did not settle, state " + GameCanvas.screenState);
    }

    /** Walks along the hero's row to the NPC standing above x and talks to it up to its question. */
    static void talkTo(int x) throws Exception
    {
        onMap();
        Player hero = GameCanvas.player;
        int key = hero.x < x ? RIGHT : LEFT;
        canvas.keyPressed(key);
        for (int t = 0; t < 500 && (key == RIGHT ? hero.x < x : hero.x > x); t++) {
            Thread.sleep(10);
        }
        canvas.keyReleased(key);
        Thread.sleep(200);
        reach(FIRE, 64);
    }

    /** Presses the key and reports whether a message with the text showed meanwhile. */
    static boolean pressShows(int key, String text) throws Exception
    {
        canvas.keyPressed(key);
        boolean shown = false;
        for (int t = 0; t < 100 && !shown; t++) {
            for (int i = 0; i < GameCanvas.messageQueue.size(); i++) {
                shown |= ((String[]) GameCanvas.messageQueue.elementAt(i))[0].equals(text);
            }
            Thread.sleep(10);
        }
        canvas.keyReleased(key);
        return shown;
    }

    /** The screen as it stands paints without an exception. */
    static void paints()
    {
        canvas.paint(Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics());
    }

    static void openInviteCards() throws Exception
    {
        onMap();
        reach(LEFT_SOFT, 16);
        for (int i = 0; i < 8 && canvas.menuTabBar.getSelectedIndex() != 4; i++) {
            press(canvas.menuTabBar.getSelectedIndex() < 4 ? RIGHT : LEFT);
        }
        press(DOWN);
        assertTrue(canvas.inviteCardMenu.isActive());
        paints();
    }

    // J21 rule: without a card the floors stay shut.
    @Test
    public void a_inviteCardIsRequired() throws Exception
    {
        openInviteCards();
        assertEquals(0, canvas.countItem(181));
        assertTrue(pressShows(FIRE, "没有邀请卡"));
        assertEquals(0, canvas.getVariable("s"));
        assertEquals("/town.map", GameCanvas.mapName);
    }

    // J24: the shopkeeper's 买 lists his goods; 购买 takes the price and adds the item.
    @Test
    public void b_shopBuys() throws Exception
    {
        talkTo(SHOPKEEPER);
        press(FIRE);
        waitState(106, 2000);
        paints();
        short item = GameCanvas.itemIds[0];
        int money = Player.money;
        int count = canvas.countItem(item);
        press(FIRE, 2);
        assertEquals(count + 1, canvas.countItem(item));
        assertTrue(Player.money < money);
    }

    // J24: 卖 lists the bag; 卖出 gives the sell price for one unit.
    @Test
    public void c_shopSells() throws Exception
    {
        talkTo(SHOPKEEPER);
        press(DOWN);
        press(FIRE);
        waitState(106, 2000);
        short item = GameCanvas.bagItemIds[0];
        int money = Player.money;
        int count = canvas.countItem(item);
        press(FIRE, 2);
        assertEquals(count - 1, canvas.countItem(item));
        assertEquals(money + GameCanvas.itemTypes[item].sellPrice, Player.money);
        onMap();
    }

    // J24 rule: buying with too little money is refused and changes nothing.
    @Test
    public void d_shopRefusesWhenMoneyIsShort() throws Exception
    {
        talkTo(SHOPKEEPER);
        press(FIRE);
        waitState(106, 2000);
        short item = GameCanvas.itemIds[0];
        int count = canvas.countItem(item);
        int money = Player.money;
        Player.money = 0;
        press(FIRE);
        assertTrue(pressShows(FIRE, "金钱不足！"));
        assertEquals(count, canvas.countItem(item));
        assertEquals(0, Player.money);
        Player.money = money;
    }

    /** 7 on the map opens the super shop; its entry 立即升级 shows its fee notice. */
    static void openLevelOffer() throws Exception
    {
        onMap();
        press(RIGHT_SOFT);
        waitState(78, 2000);
        press(DOWN);
        press(FIRE);
        waitState(79, 2000);
        paints();
        String notice = "";
        for (int i = 0; i < GameCanvas.dialogBodyLines.length; i++) {
            notice += GameCanvas.dialogBodyLines[i];
        }
        assertTrue(notice, notice.indexOf("资费") >= 0);
    }

    // J25: unpaid, 是 leaves the fee notice up and grants nothing.
    @Test
    public void e_superShopGrantsNothingUnpaid() throws Exception
    {
        openLevelOffer();
        int level = GameCanvas.player.level;
        int money = Player.money;
        press(LEFT_SOFT);
        Thread.sleep(300);
        assertEquals(79, GameCanvas.screenState);
        assertEquals(level, GameCanvas.player.level);
        assertEquals(money, Player.money);
    }

    // J25 rule: once billing answers paid, the offer is granted and the shop list comes back.
    @Test
    public void f_paidOfferIsGranted() throws Exception
    {
        openLevelOffer();
        int level = GameCanvas.player.level;
        Billing.paid = true;
        try {
            press(LEFT_SOFT);
        } finally {
            Billing.paid = false;
        }
        waitState(78, 2000);
        assertTrue(GameCanvas.player.level > level);
    }

    // J26: the storyteller's 论坛 shows the portal's forum page, closed with its key.
    @Test
    public void g_webPageShowsAndCloses() throws Exception
    {
        HttpServer portal = PortalStub.start(0);
        String url = ChatState.baseUrl;
        ChatState.baseUrl = "http://127.0.0.1:" + portal.getAddress().getPort() + "/";
        try {
            talkTo(STORYTELLER);
            press(FIRE);
            for (int t = 0; t < 100 && (canvas.webPageView == null || canvas.webPageView.state != GameMap.SHOWN); t++) {
                Thread.sleep(50);
            }
            assertEquals(GameMap.SHOWN, canvas.webPageView.state);
            assertTrue(canvas.webPageView.text.indexOf("玩家论坛") >= 0);
            paints();
            press(RIGHT_SOFT);
            assertEquals(GameMap.CLOSED, canvas.webPageView.state);
        } finally {
            portal.stop(0);
            ChatState.baseUrl = url;
        }
    }

    // J26: the storyteller's 网址 hands its URL to the platform.
    @Test
    public void h_urlGoesToThePlatform() throws Exception
    {
        final String[] asked = new String[1];
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable e)
            {
                asked[0] = text;
            }
        });
        talkTo(STORYTELLER);
        press(DOWN);
        press(FIRE);
        for (int t = 0; t < 100 && asked[0] == null; t++) {
            Thread.sleep(20);
        }
        assertTrue(String.valueOf(asked[0]), String.valueOf(asked[0]).endsWith("http://127.0.0.1:8765/"));
    }

    // J27: the old man's 是 scrolls the credits text, then the ending pictures, then the title.
    @Test
    public void i_creditsEndAtTheTitle() throws Exception
    {
        talkTo(OLD_MAN);
        press(UP);
        press(FIRE);
        for (int t = 0; t < 100 && !canvas.isCreditsShown; t++) {
            Thread.sleep(20);
        }
        assertTrue(canvas.isCreditsShown);
        paints();
        for (int t = 0; t < 300 && canvas.isCreditsShown; t++) {
            Thread.sleep(50);
        }
        waitState(101, 30000);
    }

    // J21: the beggar's quest gives a card; tab 4 spends it on 万宝阁 floor one (/25.s).
    @Test
    public void j_inviteCardOpensTheDungeon() throws Exception
    {
        talkTo(BEGGAR);
        press(FIRE);
        onMap();
        assertEquals(1, canvas.countItem(181));
        assertEquals(1, canvas.getVariable("miss1"));
        openInviteCards();
        press(FIRE);
        for (int t = 0; t < 100 && canvas.getVariable("s") != 25; t++) {
            Thread.sleep(20);
        }
        assertEquals("/25.s", canvas.currentScript);
        assertEquals(25, canvas.getVariable("s"));
        assertEquals(0, canvas.countItem(181));
        onMap();
        assertEquals("/wbg.map", GameCanvas.mapName);
    }
}
