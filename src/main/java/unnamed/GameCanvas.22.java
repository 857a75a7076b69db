package unnamed;

import com.hakuna.midlet.Tradition;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends BaseCanvas implements Runnable {

	static String pendingText;
	static String hintText;
	static int loadingCounter=0;
	static final String[] mainMenuLabels={"返回游戏","保存游戏","游戏帮助","游戏设置","回主菜单"};
	static final String[] helpMenuItems={"故事简介","游戏帮助","游戏关于"};
	static final String[] bgmMenuItems={"  背景音乐"};
	static final String[] startMenuItems={"进入游戏","删除角色"};
	static final String[] itemMenuLabels={"使用","查看","卖出","取消"};
	static final String[] itemMenuItems={"使用","热键","查看","卖出","取消"};
	static final String[] confirmLabels={"鉴定","取消"};
	static final String[] buyMenuItems2={"买入","查看","取消"};
	static final String[] sellItems={"卖出","查看","取消"};
	static final String[] difficultyLabels={"简单","中等","高级","噩梦"};
	static final String[] yesNoOptions={"否","是"};
	static String[] dialogTexts;
	static final String[] upgradeLabels={"可以升级","最高级别","暂时不能升级"};
	static final String[] attributeNames={"体力+","真气+","攻击+","防御+","闪避+","暴击+","移动速度+","特殊效果+"};
	int frameCounter2;
	public static byte screenState;
	public static byte previousState;
	public static boolean soundEnabled;
	public static boolean paused2;
	public static boolean debugMode2;
	public Thread gameThread;
	public static ResourceLoader bgmPlayerA;
	public static ResourceLoader resourceLoader;
	static Image mapImage;
	static Image frameImage3;
	static Image logoImage;
	public Image[] frameImages;
	public static Image[] frameImages2;
	public static Image[] effectImages;
	public static Image backgroundImage6;
	public static Image dialogImage2;
	public static Image coinImage;
	public static Image barImage;
	public static Image arrowImage2;
	public static Image cursorImage;
	public static Image bannerImage;
	static Image cornerImage;
	static Image arrowImage3;
	static Image arrowImage4;
	byte[] mapData;
	public static byte lineHeight=27;
	public static Player player;
	static Vector scriptLines;
	static Vector eventObjects;
	static Vector dropObjects;
	public static Vector sprites=new Vector();
	public static int cameraX;
	public static int cameraY;
	int[] intValues;
	public static int phase;
	String musicSetting=null;
	static int currentStage;
	String heroName;
	boolean isLoaded;
	int savedCameraX;
	int savedCameraY;
	int savedMode;
	int savedFlag;
	int savedExp;
	int cursorX;
	byte savedDifficulty;
	int savedState;
	public static SceneObject[] sceneObjects;
	public static boolean finished;
	String startCommand=" ";
	String startScript=" ";
	int startPhase=-1;
	public static boolean autoAttack;
	static int markerX;
	static int markerY;
	static int offsetX=0;
	static int offsetY=0;
	static short[] itemIds2;
	static int tickCount;
	static String pendingMessage;
	static String bagFullText;
	boolean running=true;
	private static int lineIndex2;
	public int cursorX2;
	public static int gameState;
	String currentScript;
	boolean loading;
	public int menuOffset=0;
	public static boolean paused;
	static boolean fadeOut;
	public static int saveMode=0;
	static int cursorPos;
	public static int comboTicks;
	int choiceIndex;
	static int scriptCounter;
	static boolean dead;
	static boolean alertShown;
	static int sceneMode;
	String pendingCommand;
	public static boolean autoSave=true;
	boolean[] flags;
	int listSize;
	static int bindKey;
	String musicName;
	public static boolean isLoading;
	private int cameraOffset;
	public int menuBase;
	int extraScriptLines;
	static String[] dialogButtons;
	public static int fadeFrames=0;
	Graphics bufferGraphics;
	// Restores the saved position if one is pending and puts the game back on the map screen
	public void resumeGame(){if(isLoaded){isLoaded=false;cameraX=savedCameraX;cameraY=savedCameraY;player.tileX=savedMode;player.tileY=savedFlag;player.posX=savedExp;player.posY=cursorX;player.direction=savedDifficulty;}if(player.hp<0){player.hp=0;}cursorPos=0;screenState=11;if(isLoading){isLoading=false;placePlayer(getVariable("boxx"),getVariable("boxy"));}running=true;paused2=false;choiceIndex=0;autoAttack=false;if(player.hp<=0){player.hp=50;player.location=player.respawnLocation;dead=false;}fadeOut=false;phase=2;}
	/**
	 * The loop ends only when gameState reaches 5, for example through opcode 59 or a script jump.
	 */
	public void initVariables(){loading=true;eventObjects=new Vector();scriptLines=new Vector();dropObjects=new Vector();loadScriptFile(bgmPlayerA,"/var.s");gameState=3;while(gameState!=5){runScriptStep();}loading=false;}
	private void addScriptLine(String line){scriptLines.addElement(line);}
	private boolean loadScriptFile(ResourceLoader loader, String path){
		ResourceLoader source = bgmPlayerA;
		// A path such as "/12.s" yields scene 12 and musicName "/12.s". The path must contain a
		// '.' after its first character, or substring throws.
		int sceneNum=parseIntOrZero(path.substring(1,path.indexOf(".")));
		if(sceneNum>=0){musicName=new StringBuffer().append("/").append(sceneNum).append(".s").toString();}
		cursorX2=0;
		if(path==null){return false;}
		// The lookup tries bgmPlayerA first and falls back to resourceLoader. If neither holds the
		// path, the method returns false and leaves gameState and scriptLines unchanged.
		if(source.indexOf(path)<0){source=resourceLoader;if(source.indexOf(path)<0){return false;}}
		// gameState stays 4 while the file is being split, and is set to 3 only after a successful
		// load.
		gameState=4;
		currentScript=path;
		// A trailing '\r' is appended so the last line is also terminated and collected by the
		// loop below.
		String text=new StringBuffer().append(source.getText(path)).append('\r').toString();
		// When saveMode is nonzero, the stored "/start.s" resource replaces the packaged text,
		// minus its first three bytes.
		if(path.equals("/start.s") && saveMode!=0){
			byte[] data=readResource("/start.s", "");
			if(data!=null){
				String line=new String(data,3,data.length-3);
				text=new StringBuffer().append(line).append('\r').toString();
			}
		}
		int startLine=0;
		int lineStart=0;
		// Loading always restarts execution at the first line.
		lineIndex2=0;
		scriptLines.removeAllElements();
		for(int pos=0;pos<text.length();pos=pos+1){
			if(text.charAt(pos)=='\r'){
				// lineStart is left on the '\r' itself, and trim() strips it along with any '\n',
				// so both CR and CRLF files split cleanly.
				String line=new String(text.substring(lineStart,pos).trim());
				lineStart=pos;
				// Blank lines are dropped, so executeCommand never receives an empty string.
				if(line.trim().length()>0){scriptLines.addElement(line);}
			}
		}
		measureScriptBlock();
		gameState=3;
		return true;
	}
	// Counts the lines from the opcode 72 line to the opcode 73 line
	public void measureScriptBlock(){
		int first=0;
		int last=0;
		for(int pos=0;pos<scriptLines.size();pos=pos+1){
			// Every kept line needs at least three characters, or substring throws. The text "024"
			// parses to 24 and becomes opcode 72.
			int code=parseIntOrZero(((String)scriptLines.elementAt(pos)).substring(0,3));
			code=code+48;
			if(code==72){first=pos;}
			if(code==73){last=pos;}
		}
		// If the 72 line is at index 4 and the 73 line at index 9, the result is 6. If neither
		// line exists, the result is 1.
		cursorX2=last-first+1;
	}
	/**
	 * gameState is set to 5 first, and a successful load moves it on to 3. A missing script leaves
	 * it at 5. lineIndex2 is set to -1 after the load has reset it to 0.
	 */
	public void jumpToScript(String script){heroName=musicSetting;gameState=5;loadScriptFile(bgmPlayerA,script);lineIndex2=-1;}
	public void jumpToChapter(int chapter){isLoading=true;jumpToScript(new StringBuffer().append("/").append(chapter).append(".s").toString());}
	// Runs one script line: a three-digit opcode followed by its arguments; lines ending in ':' are labels
	public final boolean executeCommand(String command){
		// Label lines end in ':' and do nothing when reached.
		if(command.charAt(command.length()-1)==':'){return true;}
		// commandCounter is cleared before every executed command.
		Player.commandCounter=0;
		ItemSlot slot=new ItemSlot();
		int code=parseIntOrZero(command.substring(0,3));
		code=code+48;
		switch(code){
			case 48:placePlayer(parseIntArg(command,1),parseIntArg(command,2));break;
			case 49:{
				pendingCommand=null;
				String name=getCsvField(command,1);
				int id=parseIntOrZero(name);
				// When the first field reads as -1, the raw field text is kept in pendingCommand
				// and id 10 is shown instead.
				if(id==-1){pendingCommand=name;id=10;}
				showMessage(id,getCsvField(command,2),parseIntArg(command,3),parseIntArg(command,4));
				comboTicks=0;
				break;
			}
			case 50:hideDialog();break;
			case 51:{loadMap(getCsvField(command,1));break;}
			case 52:{
				int duration=parseIntArg(command,2);
				// A missing or nonpositive duration defaults to 1000.
				if(duration<=0){duration=1000;}
				addMessage(getCsvField(command,1),duration,parseBooleanArg(command,3));
				break;
			}
			case 53:addCoins(parseIntArg(command,1));break;
			case 54:jumpToScript(getCsvField(command,1));break;
			case 55:{
				String name=getCsvField(command,1);
				int value=parseIntArg(command,2);
				slot.name=name;slot.value=value;
				// Opcode 55 declares a variable by adding a new slot each time, so repeated names
				// produce repeated entries.
				eventObjects.addElement(slot);
				break;
			}
			case 56:{
				// The variable must already have been added by opcode 55, or elementAt fails on
				// the index.
				ItemSlot existing=(ItemSlot)eventObjects.elementAt(findVariableIndex(getCsvField(command,1)));
				existing.value=parseIntArg(command,2);
				// Variable "s" is mirrored into frameCounter2. Opcode 73 later reads it as
				// currentStage.
				if(existing.name.equals("s")){frameCounter2=existing.value;}
				setStat(existing.name,existing.value);
				break;
			}
			case 57:if(!evaluateCondition(getCsvField(command,1))){
				// On a false condition, execution skips forward to the line that reads exactly
				// "049", or to the end of the script.
				for(int line=lineIndex2;line<scriptLines.size()&&((String)(String)scriptLines.elementAt(line)).compareTo("049")!=0;line=line+1){lineIndex2++;}
			}break;
			case 58:requestExit(parseBooleanArg(command,1));break;
			// Moving lineIndex2 past the last line ends the current script.
			case 59:gameState=5;lineIndex2=scriptLines.size();break;
			case 60:{
				spawnSprite(parseIntArg(command,1),parseDirection(getCsvField(command,2).toLowerCase()),parseIntArg(command,3),parseIntArg(command,4),parseIntArg(command,5),parseIntArg(command,6),
					parseIntArg(command,7),parseIntArg(command,8),parseIntArg(command,9));
				break;
			}
			case 61:startCountdown(parseIntArg(command,1));break;
			case 62:player.setDirection(parseDirection(getCsvField(command,1).toLowerCase()));break;
			case 63:updateSprites(parseIntArg(command,1),parseIntArg(command,2),parseIntArg(command,3),parseIntArg(command,4),parseIntArg(command,5),parseIntArg(command,6),parseIntArg(command,7));break;
			case 64:removeSprites(parseIntArg(command,1),parseIntArg(command,2),parseIntArg(command,3));break;
			case 65:resetPlayer(parseBooleanArg(command,1));break;
			case 66:startEvent(parseIntArg(command,1),parseDirection(getCsvField(command,2).toLowerCase()),parseIntArg(command,3),parseIntArg(command,4),parseIntArg(command,5),parseIntArg(command,6));break;
			case 67:getActorById(parseIntArg(command,1)).hidden=parseBooleanArg(command,2);break;
			// The event faces opposite to the given direction.
			case 70:bindKey=0;startEvent(0,oppositeDirection(parseDirection(getCsvField(command,1).toLowerCase())),parseIntArg(command,2),6,0,1);break;
			case 71:startScene(parseIntArg(command,1),parseIntArg(command,2));break;
			case 72:showHint(getCsvField(command,1));break;
			case 73:
				// resumeGame runs before the scene loads, so the restored camera and position
				// apply to the new scene. The background and dialog images are released before
				// loadScene.
				sceneMode=5;alertShown=true;
				resumeGame();
				backgroundImage6=null;dialogImage2=null;
				currentStage=getVariable("s");
				loadScene();
				if(player!=null){player.actionTimer=0;player.actionStep=0;}
				beginScene();
				break;
			case 76:keepOnlyFirstSprite();break;
			case 77:enterScene(getCsvField(command,1));break;
			case 78:openWebPage((byte)parseIntArg(command,1));break;
			case 79:{addItem((short)parseIntArg(command,1),parseIntArg(command,2),0,-1);break;}
			case 81:levelUp(player);break;
			case 83:openShop(parseIntArg(command,1));break;
			case 84:startTurn(parseIntArg(command,1),parseIntArg(command,2));break;
			case 85:saveSlot(parseIntArg(command,1));break;
			case 86:restoreHp(player.maxHp);restoreMp(player.maxMp);break;
			case 87:keepOnlyFirstSprite();break;
			case 88:applySpriteState(parseIntArg(command,1),parseIntArg(command,2),parseIntArg(command,3),parseIntArg(command,4),parseIntArg(command,5));break;
			case 93:levelUp(player);break;
			case 102:finished=false;break;
			case 103:
				// startPhase goes from 0 to 1. Any other value, including the initial -1, enters
				// startCommand, runs startScript and moves to 3.
				if(startPhase==0){jumpToScript("/start.s");startPhase=1;}
				else{enterScene(startCommand);jumpToScript(startScript);startPhase=3;}
				break;
			case 109:setMapView(parseIntArg(command,1),parseIntArg(command,2),parseIntArg(command,3));break;
			case 110:refreshView();break;
			case 111:showConfirmDialog(getCsvField(command,1),getCsvField(command,2),getCsvField(command,3),parseIntArg(command,4));break;
			case 112:addGold(parseIntArg(command,1));break;
			case 113:restoreStats();break;
			case 114:addCoins(parseIntArg(command,1));break;
			case 115:
				pendingMessage=getCsvField(command,1);
				bagFullText=getCsvField(command,2);
				// The text is wrapped to the screen width minus three character widths.
				// screenState is saved so that state 65 can return to it.
				dialogButtons=wrapText(bagFullText,screenWidth-charWidth*3);
				previousState=screenState;
				screenState=65;
				resetInput(4);
				break;
			case 117:idleHook(parseIntArg(command,1));break;
			case 118:paused2=parseBooleanArg(command,1);break;
			case 119:tryUseSlot((byte)parseIntArg(command,1));break;
			case 121:resetPendingEvents(parseBooleanArg(command,1));break;
			case 122:{giveMoney(parseIntArg(command,1));break;}
			case 123:spendCoins(parseIntArg(command,1));break;
			case 125:expandSlots(parseIntArg(command,1));break;
			case 128:addStatsByType(parseIntArg(command,1),parseIntArg(command,2),parseIntArg(command,3),parseIntArg(command,4));break;
			case 129:{createSprite(parseIntArg(command,1),parseIntArg(command,1),parseIntArg(command,2),parseIntArg(command,3),parseIntArg(command,4),parseIntArg(command,5));break;}
			case 130:paused=parseBooleanArg(command,1);break;
			case 131:setTransition(parseBooleanArg(command,1),parseIntArg(command,2));break;
			case 132:setSpritesFlag(parseIntArg(command,1),parseBooleanArg(command,2),parseIntArg(command,3));break;
			case 134:setStat("rnd",ImageUtil.randomInt(parseIntArg(command,1),parseIntArg(command,2)));break;
			case 135:extraScriptLines=parseIntArg(command,1);break;
			case 136:applySpritesGroup(parseIntArg(command,1),parseDirection(getCsvField(command,2)),parseIntArg(command,3),parseIntArg(command,4),parseIntArg(command,5));break;
			case 137:setActorFrame(parseIntArg(command,1),parseIntArg(command,2),parseIntArg(command,3));break;
			// With a second argument of 0, the first field is opened as a URL. Otherwise page 0 is
			// opened, as with opcode 78.
			case 138:if(parseIntArg(command,2)==0){Tradition.INSTANCE.gotoURL(getCsvField(command, 1));}else{openWebPage((byte)0);}break;
			case 139:setActorTransparent(parseIntArg(command,1),parseBooleanArg(command,2),parseIntArg(command,3));break;
			case 140:resetPlayerStats();break;
			case 141:
				playMusic(getCsvField(command,1));break;
			case 143:showTextBox(getCsvField(command,1),getCsvField(command,2),parseIntArg(command,3),parseIntArg(command,4));break;
			case 144:updateHud();break;
			case 145:setActorState(parseIntArg(command,1),parseIntArg(command,2));break;
			case 146:selectEntry(parseIntArg(command,1));break;
			case 147:setFlagValue(parseIntArg(command,1),parseIntArg(command,2),parseIntArg(command,3));break;
			case 148:setAuto(parseBooleanArg(command,1));break;
			case 149:updateItemCount();break;
			case 150:handleMove(parseIntArg(command,1),parseIntArg(command,2));break;
			case 151:loadCreditsText(getCsvField(command,1));break;
			case 152:endCredits();break;
			case 155:centerViewAt(parseIntArg(command,1),parseIntArg(command,2));break;
			case 156:setRepaintPending(parseBooleanArg(command,1));break;
			case 157:case 158:resetTurnLock();break;
			case 159:
				playMusic(getCsvField(command,1));break;
			case 163:jumpToChapter(getVariable("boxs"));
			case 164:startSpriteAction(parseIntArg(command,1),parseIntArg(command,2),parseIntArg(command,3),parseIntArg(command,4));break;
			case 165:addTimedEvent(parseIntArg(command,1),parseIntArg(command,2),getCsvField(command,3),parseIntArg(command,4),0);break;
			case 166:spawnFromSprite(parseIntArg(command,1),parseIntArg(command,2),parseIntArg(command,3),parseIntArg(command,4),parseDirection(getCsvField(command,5).toLowerCase()),parseIntArg(command,6),
				parseIntArg(command,7),parseIntArg(command,8));break;
			case 167:setLocked(parseBooleanArg(command,1));break;
			case 168:resetScene();break;
			case 169:setSpriteVariable(parseIntArg(command,1),getCsvField(command,2),getCsvField(command,3));break;
			case 170:setEnemyAlert(parseBooleanArg(command,1),getCsvField(command,2));break;
			case 171:notifySprites(parseIntArg(command,1),parseIntArg(command,2),parseIntArg(command,3),parseIntArg(command,4));break;
			// Opcode 172 starts a two-frame fade only when no fade is already running.
			case 172:if(fadeFrames<=0){fadeFrames=2;}break;
			case 173:removeItem((short)parseIntArg(command,1),parseIntArg(command,2));break;
			case 174:startWipe((byte)parseIntArg(command,1),parseIntArg(command,2),parseIntArg(command,3));break;
			case 175:setIconSlot(parseIntArg(command,1),parseIntArg(command,2));break;
			case 176:selectBet(parseIntArg(command,1));break;
			case 177:setShowHud(parseBooleanArg(command,1));break;
			case 178:initCredits();break;
			case 179:setActorSpeed(parseIntArg(command,1),parseIntArg(command,2));break;
			case 180:setTargetState(parseIntArg(command,1));break;
			case 181:setCooldown(parseIntArg(command,1));break;
			case 182:clearEffect();break;
			case 183:setActorFlag(parseIntArg(command,1),parseBooleanArg(command,2));break;
			case 184:setCameraOffset(parseIntArg(command,1));break;
			case 185:setAutoSave(parseBooleanArg(command,1));break;
			default:break;
		}
		slot=null;
		return true;
	}
	public void setAutoSave(boolean flag){autoSave=flag;}
	public void setCameraOffset(int offset){this.cameraOffset=offset;}
	/**
	 * Input is reset before switching to state 28.
	 */
	public void setTargetState(int state){resetInput(4);screenState=28;this.menuBase=state;}
	/**
	 * Only the first sprite with a matching id is changed.
	 */
	public void setActorFlag(int id, boolean flag){for(int i=0;i<sprites.size();i=i+1){Player sprite=(Player)sprites.elementAt(i);if(sprite.id==id){sprite.active=flag;break;}}}
	public void setActorSpeed(int id, int speed){for(int i=0;i<sprites.size();i=i+1){Player sprite=(Player)sprites.elementAt(i);if(sprite.id==id){sprite.speed=speed;break;}}}
	public void updateItemCount(){if(itemIds2!=null){setStat("e4",countItems(itemIds2));}}
	/**
	 * Only group 0 is handled. A slot is written only while it still holds -1, so the first value
	 * stored stays. Index 20 also sets isLearnOpen to 1.
	 */
	public void setFlagValue(int group, int index, int value){if(group==0&&index>=0&&index<player.learnSlots.length){if(index==20){setStat("isLearnOpen",1);}if(player.learnSlots[index]==-1){player.learnSlots[index]=(byte)value;}return;}}
	/**
	 * Every sprite with a matching id is updated, not just the first.
	 */
	public void setActorState(int id, int state){for(int i=0;i<sprites.size();i=i+1){Player sprite=(Player)sprites.elementAt(i);if(sprite.id==id){sprite.state=(byte)state;}}}
	/**
	 * Current, maximum and base values are set together so that later recalculations start from
	 * level 1 figures.
	 */
	public void resetPlayerStats(){Player p1=player;Player p2=player;player.maxHp=100;p2.hp=100;p1.baseMaxHp=100;Player p3=player;Player p4=player;player.maxMp=80;p4.mp=80;p3.baseMaxMp=80;Player p5=player;player.maxMp=80;p5.mp=80;Player p6=player;Player p7=player;player.attack=42;p7.maxAttack=42;p6.baseAttack=42;Player p8=player;player.defense=18;p8.baseDefense=18;player.agility=40;player.luck=50;player.experience=0;player.level=1;}
	/**
	 * A mode of 0 or less matches sprites by id. A positive mode matches every sprite whose
	 * groupId equals id.
	 */
	public void setActorTransparent(int id, boolean transparent, int mode){for(int i=0;i<sprites.size();i=i+1){Player sprite=(Player)sprites.elementAt(i);if(mode<=0){if(sprite.id==id){sprite.transparent=transparent;}}else if(sprite.groupId==id){sprite.transparent=transparent;}}}
	public void setActorFrame(int id, int frame, int mode){for(int i=0;i<sprites.size();i=i+1){Player sprite=(Player)sprites.elementAt(i);if(mode<=0){if(sprite.id==id){sprite.frame=(byte)frame;}}else if(sprite.groupId==id){sprite.frame=(byte)frame;}}}
}
