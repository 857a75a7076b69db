package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends BaseCanvas implements Runnable{
	
	public static String statusText;
	static String pendingText;
	static String hintText;
	static String altTitle;
	static String[] commandLabels;
	static String[] hintLabels;
	static String[] mainMenuItems = {"新的游戏","读取游戏","帮助信息","游戏设置","退出游戏"};
	static final String[] mainMenuLabels = {"返回游戏","保存游戏","游戏帮助","游戏设置","回主菜单"};
	static final String[] itemMenuLabels = {"使用","查看","卖出","取消"};
	static final String[] confirmLabels = {"鉴定","取消"};
	public static byte screenState;
	public Thread gameThread;
	public static int frameCounter3;
	public static ResourceLoader resourceLoader;
	public static ResourceLoader auPak;
	
	static Image[] panelImages;
	static Image[] itemIconImages;
	static Image[] iconImages;
	
	public Image[] frameImages;
	public Image emptyImage;
	public static Image sayIcon;
	public static Image backgroundImage;
	public static Image arrowImage2;
	public static Image cursorImage;
	static Image cornerImage;
	static Image backgroundImage2;
	static Image arrowImage3;
	public static byte[] flags = new byte[10];
	public static int frameCounter4;
	int leftKeyCode;
	public int rightKeyCode;
	int OKKeyCode;
	static String saveStoreName = "Tra_seting";
	static String charStoreName = "Tra_role";
	public static int savedScreenHeight;
    static Image leftButtonIcon;
    static Image rightButtonIcon;
    public static int saveMode = 0;
    static int scrollOffset;
    String currentMidi;
    public Scroller startCartoon=null;
	public Player activeCharacter;
	public Player afSprite;
	public Player zzSprite;
	public Scroller efActor;
	public Scroller efHitActor;
	public int direction;
	public int sprite17X;
	public int zzX;
	public int shakeCount;
	public int shakeAmount2;
	public int efFrame;
	public int introTick = 0;
    static int lastCrit;
    final int slotCount = 3;
    int loadStep = 0;
    private long lastTickTime = 0L;
    private int idleTicks = 0;
    boolean[] arrowKeysHeld = new boolean[4];
    public int selectedItem = 0;
    int listOffset = 0;
    int listCursor = 0;
    boolean menuOpen = false;
    public boolean dialogOpen = false;
    public boolean inputLocked = false;
    public boolean showHud = true;
    public boolean showStatus = true;
    public boolean inBattle = false;
    int maxProgress = 100;
    short[] pathBuffer = new short[4];
    public boolean[] optionFlags = {false, false, false, true, true, false, false, true};
    private int blinkTicks = 0;
    int barWidth = 50;
    /**
     * These take screenWidth and screenHeight as they are when the canvas is constructed.
     */
    int centerX = screenWidth >> 1;
    int centerY = screenHeight >> 1;
    byte[] byteSlots = new byte[8];
    int viewWidth = screenWidth;
    int viewHeight = screenHeight;
    String[] floorNames = {"第六层","第五层","第四层","第三层","第二层","第一层"};
    String[] statLabels = {"体力：","真气：","攻击：","防御：","暴击：","闪避："};
    String[] equipSlotLabels = {"头：","手：","胸：","鞋：","饰："};
    int[] equipSlotOrder = {1, 0, 2, 4, 3};
    private int frameColor = 0x895000;
    private int fillColor = 0x0074a7;
    private int textColor = 0xffffff;
    int scrollY;
    int panelTop = 0;
    int panelBottom = screenHeight - (bottomBarHeight + 50);
    public int panelScroll = 0;
    public boolean overlayVisible = false;
    // 透明度从低到高的 ARGB 掩码
    public int[] alphaMasks = {369098752, 838860800, 1207959552, 1677721600, Integer.MIN_VALUE, -1778384896, -1358954496,
            -939524096, -520093696, -16777216};
    public byte alphaLevel = 0;
    public boolean fadingIn = false;
    private int delayTicks = 100;
    private int delayCounter = 0;
    private byte[] itemTypeIds = {1, 2, 3, 4, 18, 19, 20, 21};
    public int targetIndex = -1;
    int targetCount = 0;
    public Vector messageQueue = new Vector<>();
    byte pendingType = -1;
    boolean firstFrame = true;
    public int effectTick = 0;
    public int scaleX = 128;
    public int scaleY = 128;
    public static int fadeFrames = 0;
    Image canvasBuffer;
    private String[] wrappedLines = null;
    private boolean linesReady = false;

	public GameCanvas() {
		try {
			TextUtil2.loadFont("/font/font.dzk");//加载位图字库
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		ChatState.init();
		this.checkSaveRecords();
		try {
			RecordStore rs = RecordStore.openRecordStore(GameCanvas.saveStoreName, true);
			if(rs.getNumRecords()>0){
				byte[] data = rs.getRecord(1);
				// flags is replaced by the stored record, so its length is whatever was saved, not
				// necessarily 10.
				flags = data;
			}else{
				// Defaults fill indices 0–8 and index 9 stays 0. The whole array becomes record 1,
				// which sp() later overwrites in place.
				flags[0]=0;//音乐(0,1)
				flags[1]=1;
				flags[2]=1;
				flags[3]=1;
				flags[4]=3;
				flags[5]=0;//是否已看过过场动画(0,1)
				
				flags[6]=0;
				flags[7]=0;
				flags[8]=0;
				rs.addRecord(flags, 0, flags.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		resourceLoader = new ResourceLoader("/co.pak",true);
		auPak = new ResourceLoader("/au.pak", true);
		if (frameImages == null) {
	            frameImages = splitImage(resourceLoader.loadImage("/mf.png"), 22, 18);
	    }
		if (emptyImage == null) {
	            emptyImage = resourceLoader.loadImage("/skillnull.png");
	    }
		if (sayIcon == null) {
	            sayIcon = resourceLoader.loadImage("/sayIcon.png");
	    }
		if (itemIconImages == null) {
            itemIconImages = new Image[3];
            for (int i = 0; i < itemIconImages.length; i++) {
            	itemIconImages[i] = resourceLoader.loadImage("/menurect" + i + ".png");
            }
        }
        if (backgroundImage == null) {
        	backgroundImage = resourceLoader.loadImage("/scollhandle.png");
        }
        if (arrowImage2 == null) {
        	arrowImage2 = resourceLoader.loadImage("/infoname.png");
        }
        if (panelImages == null) {
            panelImages = new Image[4];
            for (int i = 0; i < panelImages.length; i++) {
            	panelImages[i] = resourceLoader.loadImage("/rect" + i + ".png");
            }
        }
        if (iconImages == null) {
            iconImages = splitImage(resourceLoader.loadImage("/loadingrect.png"), 9, 8);
        }
        if (cornerImage == null) {
        	cornerImage = resourceLoader.loadImage("/backRect.png");
        }
        if (arrowImage3 == null) {
        	arrowImage3 = resourceLoader.loadImage("/equitback.png");
        }
        if (backgroundImage2 == null) {
        	backgroundImage2 = resourceLoader.loadImage("/menubackrect.png");
        }
        try{
        	if(leftButtonIcon == null){
        		leftButtonIcon = Image.createImage("/bL.png");
        	}
        	if(rightButtonIcon == null){
        		rightButtonIcon = Image.createImage("/bR.png");
        	}
        }catch(Exception e){
        	e.printStackTrace();
        }
		String[] mapScript = new String[1];
		parseTextColumns("/a1.das", mapScript, null, null, null, null);
		pendingText = mapScript[0];
	
		deviceModels = new String[15];
		parseTextColumns("/dev.das",deviceModels, null, null, null, null);
		for (int i = 0; i < deviceModels.length; i++) {
			if (deviceModel.equals(deviceModels[i])) {
				// smallScreenDevice is set only for a listed model that also has a 176×208 screen.
				if(screenWidth==176 && screenHeight==208){
					smallScreenDevice = true;
				}
			}
		}
		// Model "80" wraps altTitle instead of hintText, both at width 500.
		if(deviceModel.equals("80")){
			commandLabels = wrapText(altTitle, 500);
		}else{
			commandLabels = wrapText(hintText, 500);
		}
		savedScreenHeight = screenHeight;
		frameCounter3 = 80;
		if (gameThread == null) {
			gameThread = new Thread(this);
			gameThread.start();
		}
		if(appVersion.endsWith("0.9"))saveMode = 1;
		// The thread is already running when this path loads resources. Otherwise screenState
		// becomes 100 and frameCounter3 stays at 80.
		if(saveMode!=0){
			frameCounter3 = 5;
			loadResources();
			resetState();
		}else{
			screenState = 100;
		}
			
	}
	
	public static void drawSayIcon(Graphics g,int x,int y){
		g.setClip(x,y,16,15);
		// The icon advances one 16-px cell on every third value of frameCounter4 and wraps at 64,
		// cycling through offsets 0, 16, 32 and 48. The clip shows a single 16×15 cell.
		if(frameCounter4%3==0)scrollOffset+=16;
		if(scrollOffset>=64)scrollOffset = 0;
		g.drawImage(sayIcon, x-scrollOffset, y, 0);
		// The clip is restored to the full screen so later drawing is not confined to the icon
		// cell.
		g.setClip(0,0,screenWidth,screenHeight);
	}
	
    public void setOption1(boolean sk){
    	if(sk)flags[1]=1;else flags[1]=0;
    	sp();
	}
	public void setOption2(boolean sk){
		if(sk)flags[2]=1;else flags[2]=0;
		sp();
	}
	
	public void setOption3(boolean sk){
		if(sk)flags[3]=1;else flags[3]=0;
		sp();
	}
	
	private void sp(){
		RecordStore rs;
		try {
			rs = RecordStore.openRecordStore(saveStoreName, true);
			// Record 1 is created by the constructor; setRecord relies on it existing.
			rs.setRecord(1, flags, 0, flags.length);//更新
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Only in screenState 11 with flags[6] set is the "isZhuce" stat also written.
		if(screenState == 11 && flags[6]==1){
			setStat("isZhuce", 1);
		}
	}
	
    public void updateCharRecord(String recordInfo,String compareStr){
    	try {
    		RecordStore rs =  RecordStore.openRecordStore(charStoreName, true);
    		if(rs.getNumRecords()>0){
    			int myLen = rs.getNumRecords();
        		// Every record is decoded before any is rewritten. Record ids are taken to run
        		// 1..n.
        		String sk[] = new String[myLen];
        		for (int i = 0; i < sk.length; i++) {
        			byte[] data = rs.getRecord(i+1);
    				ByteArrayInputStream bais = new ByteArrayInputStream(data);
    				DataInputStream dis = new DataInputStream(bais); 
    				sk[i] = dis.readUTF();
    				dis.close();
    				bais.close();
				}
        		for (int i = 0; i < sk.length; i++) {
        			// Every record whose field 1 equals compareStr is replaced, not only the first
        			// match.
        			if(getNthField(sk[i], 1, " ").equals(compareStr)){
        				ByteArrayOutputStream baos = new ByteArrayOutputStream();
        				DataOutputStream dos = new DataOutputStream(baos);
        				dos.writeUTF(recordInfo);
        				byte[] data = baos.toByteArray();
        				rs.setRecord(i+1, data, 0, data.length);//更新角色信息
        				dos.close();
        				baos.close();
        			}
				}
    		}
    		rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    public void writeCharRecord(String recordInfo,boolean rep,int sk) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			RecordStore rs = RecordStore.openRecordStore(charStoreName, true);
			// writeUTF prefixes a 2-byte length, so the encoded string is limited to 65535 bytes.
			dos.writeUTF(recordInfo);
			byte[] data = baos.toByteArray();
			// When rep is false a new record is appended; when rep is true, record id sk is
			// overwritten and must already exist.
			if(!rep){
				rs.addRecord(data, 0, data.length);
			}else{
				rs.setRecord(sk, data, 0, data.length);
			}
			rs.closeRecordStore();
			dos.close();
			baos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void playMusic(){
		// Music plays only when flags[0] is 1. Volume is flags[4] × 12, so the default level 3
		// gives 36.
		if(flags[0] == 1){
			if(player2 == null){
				player2 = new MidiPlayer();
			}
			player2.setVolume(flags[4]*12);
			// When no track has been chosen, /3.mid plays.
			if(currentMidi == null){
				player2.load("/3.mid", "audio/midi");
			}else{
				player2.load(currentMidi, "audio/midi");
			}
			player2.setVolume(flags[4]*12);
			player2.prefetch();
			player2.start();
		}
	}
	
	public void stopMusic(){
		if(player2 != null){
			player2.stop();
		}
	}
	
	public void loadIntroActors(){
		startCartoon = new Scroller();
		try {
			if(canvasBuffer==null){
				canvasBuffer = loadImageResource("/xxxz.png", "");
			}
			startCartoon.frames = new Image[1];
			startCartoon.frames[0] = Image.createImage("/startCartoon/wt.png");
			startCartoon.animData = new AnimData(readResource("/startCartoon/wt.crd", null)); 
			startCartoon.setAnimData(startCartoon.animData);
			startCartoon.repeatCount = 2;
			startCartoon.startFrame = 1;
			String[] images = {
					"/hhs.png",
					"/wcjn.png",
			};
			activeCharacter = new Player(images, "/wc.crd", null);
			String[] images2 = {
					"/af.png",
			};
			afSprite = new Player(images2, "/af.crd", null);
			String[] images3 = {
					"/zz.png",
			};
			zzSprite =new Player(images3, "/zz.crd", null);
			efActor = new Scroller();
			efActor.frames = new Image[1];
			efActor.frames[0] = Image.createImage("/role/ef.png");
			efActor.animData = new AnimData(readResource("/role/ef.crd", null)); 
			efActor.setAnimData(efActor.animData);
			efActor.play(23);
			efHitActor = new Scroller();
			efHitActor.frames = new Image[1];
			// The hit effect reuses the image already loaded for efActor instead of loading the
			// sheet again.
			efHitActor.frames[0] = efActor.frames[0];
			efHitActor.animData = new AnimData(readResource("/role/ef.crd", null)); 
			efHitActor.setAnimData(efActor.animData);
			efHitActor.play(22);
			if(cursorImage == null){
				cursorImage = Image.createImage("/role/crihit.png");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void setShake(int times,int range){
		shakeCount = times;
		shakeAmount2 = range;
	}
	
	public void fillScreen(Graphics g,int color){
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(color);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}
	
	// 开场动画按帧推进
	public void stepIntro(){
		if(introTick == 0){
			activeCharacter.playAction(28, -1, 0, 0, 0);
		}
		if(introTick == 20){
			afSprite.playAction(11, -1, 0, 0, 0);
		}
		if(introTick < 34&&introTick>20)sprite17X+=7;
		if(introTick == 34){
			afSprite.playAction(46, -1, 0, 0, 0);
		}
		if(introTick < 38&&introTick>34)sprite17X+=20;
		if(introTick == 38){
			afSprite.playAction(2, -1, 0, 0, 0);
		}
		if(introTick == 45){
			activeCharacter.playAction(15, 1, 0, 0, 0);
		}
		if(introTick == 43){
			afSprite.playAction(11, -1, 0, 0, 0);
		}
		if(introTick == 50){
			activeCharacter.playAction(11, -1, 0, 0, 0);
		}
		if(introTick < 80&&introTick>43)sprite17X+=7;
		if(introTick < 80&&introTick>50)direction+=7;
		if(introTick==81){
			// 02 is an octal literal equal to 2.
			setShake(10, 02);
		}
		if(introTick==80){
			fadeFrames = 2;
		}
		if(introTick==84){
			fadeFrames = 2;
		}
		if(introTick==85){
			activeCharacter.playAction(6, -1, 0, 0, 0);
			zzSprite.playAction(6, -1, 0, 0, 0);
		}
		if(introTick < 113&&introTick>85){
			direction-=7;
		}
		if(introTick < 110&&introTick>90){
			zzX-=12;
		}
		if(introTick==110){
			zzSprite.playAction(14, -1, 0, 0, 0);
			zzSprite.facing = 1;
		}
		
		if(introTick==113){
			fadeFrames = 2;
			activeCharacter.playAction(18, -1, 0, 0, 0);
			activeCharacter.facing = 1;
		}
		if(introTick==113){
			setShake(2,4);
		}
		if(introTick==114){
			zzSprite.facing = 2;
			zzSprite.playAction(6, -1, 0, 0, 0);
		}
		if(introTick==115){
			activeCharacter.facing = 2;
			activeCharacter.playAction(6, -1, 0, 0, 0);
		}
		if(introTick < 138&&introTick>115){
			direction-=6;
		}
		if(introTick < 135&&introTick>115){
			zzX-=8;
		}
		if(introTick==135){
			zzSprite.playAction(14, -1, 0, 0, 0);
			zzSprite.facing = 1;
		}
		
		if(introTick==138){
			fadeFrames = 2;
			activeCharacter.playAction(18, -1, 0, 0, 0);
			activeCharacter.facing = 1;
		}
		if(introTick==138){
			setShake(2, 4);
		}
		
		if(introTick==139){
			zzSprite.facing = 2;
			zzSprite.playAction(6, -1, 0, 0, 0);
		}
		if(introTick==140){
			activeCharacter.facing = 2;
			activeCharacter.playAction(6, -1, 0, 0, 0);
		}
		if(introTick < 150&&introTick>140){
			direction-=7;
		}
		if(introTick < 150&&introTick>139){
			zzX-=10;
		}
		if(introTick==140){
			afSprite.playAction(10, -1, 0, 0, 0);
		}
		if(introTick < 170&&introTick>135)sprite17X-=7;
		
		if(introTick==170){
			afSprite.playAction(47, -1, 0, 0, 0);
			afSprite.facing = 1;
		}
		if(introTick==174){
			startCartoon.play(1);
			startCartoon.reset();
		}
		if(introTick==176){
			afSprite.playAction(11, -1, 0, 0, 0);
			afSprite.facing = 2;
		}
		if(introTick < 205&&introTick>176)sprite17X+=7;
		// Tick 205 ends the intro. The seen flag is persisted so the skip hint appears next time,
		// the actors are freed before loadResources, and screenState moves to 101.
		if(introTick==205){
			flags[5] = 1;
			sp();
			releaseIntro();
			loadResources();
			screenState = 101;
		}
		introTick++;
	}
	public void releaseIntro(){
		startCartoon=null;
		efActor=null;
		efHitActor=null;
		activeCharacter=null;
		afSprite=null;
		zzSprite=null;
		System.gc();
	}
	public void paintIntro(Graphics g , int x , int y) {
		fillScreen(g, 0x000000);
		if(flags[5] == 1){
			// The skip hint shows only once the intro has been seen, and it blinks: visible when
			// introTick % 4 is 2 or 3. Anchor 17 is HCENTER | TOP.
			if(introTick%4>1){
				g.setColor(0xffffff);
				// 底部指示文字
				g.drawString("0键跳过", screenWidth>>1, screenHeight-30, 17);
			}
		}
		// stepIntro runs before any drawing, so on tick 205 it has already released every actor;
		// each draw below checks for null because of that.
		stepIntro();
		if(startCartoon != null){
			startCartoon.update();
			int roleImageClipHeight = 0;
			int roleImageClipHeight2 = 0;
			// 裁剪高的显示范围
			short height = this.startCartoon.frameState.frameInfo.height;
			// The band's top sits height above y+6 and its bottom line at y+6; both shift by the
			// frame offset when one is present. For example, y = 150 and height 40 give 116 to
			// 156.
			roleImageClipHeight = (y + 6) - height;    
			roleImageClipHeight2= y + 6;    
			
			if (this.startCartoon.frameState.hasOffset) {
				roleImageClipHeight += this.startCartoon.frameState.offset.height;
				roleImageClipHeight2 += this.startCartoon.frameState.offset.height;
			}
			
			// While the cartoon is playing, the buffer is drawn only inside the frame's band.
			// After the last frame it fills the whole screen.
			if (this.startCartoon.state == 1) {
				if (((Scroller) this.startCartoon).curFrame < ((Scroller) this.startCartoon).frameCount) {
					g.setClip(0, roleImageClipHeight, screenWidth, height);
					g.drawImage(canvasBuffer, 0, 0, 0);
					// 绘制动作
					startCartoon.draw(g, x, y);
					g.setColor(0xd38b60); // 分隔线
					g.fillRect(0, roleImageClipHeight - 1, screenWidth, 1);
					// 下分隔线
					g.fillRect(0, roleImageClipHeight2 + 1, screenWidth, 1);
				}
				else {
					g.setClip(0, 0, screenWidth, screenHeight);
					g.drawImage(canvasBuffer, 0, 0, 0);
				}
			}
			else {
				// 震屏偏移
				int offsetY = 0;
				int offsetX = 0;
				
				if (this.shakeCount > 0) {
					// The count is decremented before its parity is taken, so setShake(10, 2)
					// shakes for exactly 10 frames. The first frame moves by -2, the next by +2,
					// and so on alternately.
					this.shakeCount--;
				    switch (this.shakeCount % 2) {
					case 0:
						offsetX += this.shakeAmount2;
						offsetY += this.shakeAmount2;
						break;
					case 1:
						offsetX -= this.shakeAmount2;
						offsetY -= this.shakeAmount2;
						break;
					}
				}
				else {
					offsetX = offsetY = 0;
				}
				
				startCartoon.draw(g, x+offsetX, y+offsetY);
				g.setColor(0xd38b60); // 分隔线
				g.fillRect(offsetX, roleImageClipHeight - 2 + offsetY, screenWidth, 1);
				// 下分隔线
				g.fillRect(offsetX, roleImageClipHeight2 + 1+ offsetY, screenWidth, 1);
			}
		}
		
		if (activeCharacter != null) {
			// The effect shows on ticks 36–44 and rises 4 px per frame (efFrame 3 draws at y-72),
			// while x wobbles over a 12-px range.
			if(introTick>35&& introTick<45){
				efFrame++;
				efActor.draw(g, 
						x - 4 + efFrame % 12, y- 60 - ((efFrame<<2)));  
				efActor.update();
			}
			activeCharacter.draw(g, x + direction, y -8);
			activeCharacter.update();
			
			if(introTick>33&&introTick<38){
				efHitActor.draw(g, x-5, y-28);
				efHitActor.update();
			}
		}
		
		if(afSprite != null&&introTick>20) {
			afSprite.draw(g, x-120 + sprite17X, y-8);
			afSprite.update();
		}
		
		if(zzSprite != null&&introTick>90) {
			// zz starts 300 px right of x, and zzX pulls it left: -228 by tick 109, a further -152
			// over ticks 116–134.
			zzSprite.draw(g, x + 300 + zzX, y-10);
			zzSprite.update();
		}
	}
}
