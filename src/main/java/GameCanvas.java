/*
 * Runs a whole MIDP game on one Canvas: current picks the screen (0 logo, 1 title, 2 village, 3
 * field, 4 ending) and mode picks the sub-state inside it, and both paint and keyPressed dispatch
 * on current. run requests a repaint and queues itself again through callSerially, so each paint
 * is one frame, and the static turn counter drives blinking, animation and pacing through turn
 * modulo small numbers. Nearly all state is static and shared: player stats, inventory, quest
 * progress, map bytes, three monster slots and a twenty-slot effect ring. Draw methods advance
 * that state as they draw. Text uses bitmap fonts through drawEnglish and drawNumber, and progress
 * and options persist as DataOutputStream records in two RecordStores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable 
{
	/**
	 * Declared false, so play and stop always take the SOUNDt branch.
	 */
	static final boolean isMIDP2 = false;
	static final boolean isCheat = false;
	/**
	 * Length of imgs: the named slots below, MONIMG 28 through 38 for the eleven monster strips,
	 * ETC at 39 and VILL_CURSOR at 40; slots 0, 1, 3 and 22 are filled by literal index in
	 * loading.
	 */
	static final int MAX_IMAGE = 41;
	
	/**
	 * Screen centre, set on the first paint; almost every layout is an offset from it, and
	 * drawStatusMenu shifts _cy temporarily and restores it.
	 */
	static int _cx = 0;
	static int _cy = 0;	
	
	/**
	 * Screen selector read by paint and keyPressed: 0 logo, 1 title, 2 village, 3 field, 4 ending.
	 */
	static int current = 0;
	/**
	 * Sub-state whose meaning depends on current: logo 0/1 picks the logo, title 0 is the blinking
	 * prompt and 1 the menu, village 0 is dialogue and 1 the building menu, field 0 is play, 1 the
	 * status menu and 2 a message box.
	 */
	static int mode = 0;
	
	/**
	 * Slots stay null until loadImg fills them, and loadImg never replaces a filled slot.
	 */
	static Image[] imgs = new Image[MAX_IMAGE];
	static final int NUMFONT = 2;
	static final int LOGOCC = 4;
	static final int LOGORT = 5;
	static final int TITLE = 6;
	static final int TITLE_BG = 7;
	static final int VILLAGE_BG = 8;
	static final int NPC = 9;
	static final int RECOVER_IMG = 10;
	static final int TILE = 11;
	static final int TILE2 = 12;
	static final int PLAYER = 13;
	static final int ICON = 14;
	static final int TILES2 = 15;
	static final int CRITICAL = 16;
	static final int HIT = 17;
	static final int NUMFONT2 = 18;
	static final int LEVEL_ANGEL = 19;
	static final int LEVEL_FONT = 20;
	static final int MISS = 21;
	static final int ENDING = 23;
	static final int TELE = 24;
	static final int BASH = 25;
	static final int MAGNUM_IMG = 26;
	static final int PROVOKE_IMG = 27;
	/**
	 * Base index of the monster strips; monster type t lives at imgs[MONIMG + t], matching
	 * monsterNames[t].
	 */
	static final int MONIMG = 28;
	static final int ETC = 39;
	static final int VILL_CURSOR = 40;
	public void hideNotify() {}
	static boolean isFirst= true;
	
	/**
	 * Half-width of the logo reveal clip; it grows by 10 each frame until it reaches _cx.
	 */
	static int logo_clips = 0;
	static String pressAny = "PRESS ANY KEY";
	/**
	 * backup_time and next_time hold System.currentTimeMillis readings used to flip isBlank every
	 * 500 ms on the title screen.
	 */
	static long backup_time = 0;
	static long next_time = 0;
	static boolean isBlank = false;
	
	
	/**
	 * Title sub-screen: 0 main list, 1 new-game confirmation, 3 help pages, 4 options, 5 about;
	 * keyMenu switches on it.
	 */
	static int menu_cursor = 0;
	
	
	static int subtype = 0;
	/**
	 * Row 0 is the main menu, row 1 the options (its labels rewritten by initOption), row 2 the
	 * about text, rows 4 to 23 are help pages selected by game_tip_progress + 4, and row 24 is the
	 * help footer.
	 */
	static final String[][] menus = {
		{"1.NEW GAME","2.LOAD GAME","3.HELP","4.OPTIONS","5.ABOUT","6.EXIT"},
		{"1.SOUND-ON","2.SPEED-FAST","3.CANCEL"},
		{"Ragnarok SwordMan","Published by","Example Media Inc.","Developed by","SAMPLESOFT","Copyright(C)2005","SAMPLESOFT.","All rights reserved."},
		{"No saved data"},
		{"Help your","sword man","develop skills","and experience","by guiding"},
		{"his through","various quests.","","",""},
		{"CONTROLS","Use the nav key","or 2,4,6,8 to","move the","sword man."},
		{"Press FIRE or 5","to Attack","# opens the","Game Menu","* for Shortcut"},
		{"TOWN INFO","Trade shop-","Sell items here","for zeny.",""},
		{"Shop-","Use zeny to","buy items here.","",""},
		{"Kafra menu-","Save, load,","exit or change","game settings","here."},
		{"Field-","Come here to","fight monsters","and find items","for your quests."},
		{"SKILLS","Each quest you","complete will","reward you with","a skill."},
		{"Assign the skill","of your choice","to the Shortcut","key (*) so you","can use it easily"},
		{"in combat.","","","",""},
		{"1.Sword Mastery","Passive skill.","Makes all your","attacks stronger.",""},
		{"2.Bash","Does a large am","ount of damage","in a single","attack."},
		{"3.Provoke","Forces a monster","to come to you,","increases your","attack, but"},
		{"decreases your","strength.","","4.Magnum Break","Summons a pillar"},
		{"of fire to deal","damage to a wide","area, but decrea","ses your HP.",""},
		{"ITEMS","There are 4 kinds","of items in","the game-","potions,"},
		{"quest items,","weapons and armor.","To use an item,","press FIRE","or '5' to-"},
		{"-drink a potion","-equip a weapon","-equip armor","",""},
		{"Note-","Quest items are","special items","that cannot be","used or equipped."},
		{"*PREV 0CANCEL #NEXT"}
	};
	/**
	 * Both flags are persisted by saveOption and restored by loadOption in the constructor.
	 */
	static boolean isSound = true;
	static boolean isSpeedFast = true;
	/**
	 * Rows that drawMenu and drawHelp draw; it always points at one row of menus.
	 */
	static String[] nowMenu = null;
	static int box_height = 0;
	
	/**
	 * Confirmation text shared by the title new-game screen and the Kafra load confirmation.
	 */
	static String[] szUserLoad = {"Previous data", "will be deleted.", "Continue?", "(1.OK/2.CANCEL)"};
	
	/**
	 * Help page number 0 to 19; keyMenu shows menus[game_tip_progress + 4], so 19 shows row 23.
	 */
	static int game_tip_progress = 0;
	static String[] villMenus = {"FIELD","TRADE SHOP","STORE","KAFRA SERVICE"};
	/**
	 * Vertical offset of the scrolling ending text; starts at 128 and drops by 2 per frame.
	 */
	static int endingY = 128;
	static int ending_Mode = 0;
	static int endingRGB = 0;
	
	/**
	 * Village sub-screen: 0 building chooser, 1 sell, 2 buy, 3 Kafra; on FIRE it takes the value
	 * of vill_cursor.
	 */
	static int vill_isSub = 0;
	static int vill_cursor = 0;
	/**
	 * Four (x, y) pairs, one per building, measured from the top-left of the 176 by 176 village
	 * image; drawVillCursor reads the pair at vill_cursor * 2, so building 0 sits at (46, 124).
	 */
	static byte[] vill_position = {46, 124, 54, 61, 127, 42, 120, 118};
	static String quit = "(0)CANCEL";
	/**
	 * Labels 2 and 3 are rewritten on every drawKaplaMenu call to match isSound and isSpeedFast.
	 */
	static String[] kaplaMenus = {"SAVE","LOAD","SOUND ON","SPEED FAST","GAME EXIT"};
	static int kaplaCursor = 0;
	
    /**
     * Item indices offered in the buy list: potions and equipment; buy row r refers to item
     * storeList[r], while sell row r refers to item r directly.
     */
    static final byte[] storeList = { 0, 1, 2, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17 };
	/**
	 * storeCursor is the first row shown in the four-row list window and oriCursor the highlighted
	 * row inside it; the selected row is their sum.
	 */
	static int storeCursor = 0;
	static int oriCursor = 0;
	/**
	 * Indexed by fixed position: 0/1 the SELL or BUY title, 2 cancel, 3 money, 4 weight label with
	 * spaces leaving room for the number, 5 quantity, 6 to 9 effect labels, 10 quest item.
	 */
	static final String[] storeText = {"SELL","BUY","(0)CANCEL","ZENY","WEIGHT       /", "QUANTITY","HP + ","SP + ","ATK + ","DEF + ","QUEST ITEM"};
    static String[] menuString = {"Zeny", "Weight"};
    /**
     * Row 5 and row 6 label the equip screen's effect line; the spaces in row 1 reserve room for a
     * drawn number.
     */
    static final char[][] vill_storeString = { {'Z', 'e', 'n', 'y'}, {'W', 'e', 'i', 'g', 'h', 't', ' ', ' ', ' ', ' ', '/'}, {'Q', 'u', 'a', 'n', 't', 'i', 't', 'y'}, {'I', 'n', 'f', 'o'}, {'H', 'P', ' ', '+'}, {'A', 'T', 'K', ' ', '+'}, {'D', 'E', 'F', ' ', '+'}, {'N', 'o', ' ', 'E', 'f', 'f', 'e', 'c', 't'}, {'S', 'P', ' ', '+'} };

	
	/**
	 * Images and all three maps load first, then loadOption restores saved flags before initOption
	 * writes matching labels into menus[1].
	 */
	GameCanvas()
	{
		loading(0);	
		loadOption();
		initOption();
		
	}
	protected void paint(Graphics g)
	{		
			
		// The centre is computed once on the first paint and reused afterwards.
		if(isFirst)
		{
			_cx = getWidth() / 2;
			_cy = getHeight() / 2;
			isFirst = false;
		}
		
		// Each screen's draw method also advances its own animation state, so drawing and game
		// logic run together once per frame.
		switch(current) {
			case 0:
				drawLogo(g);
				break;
			case 1:
				drawTitle(g);
				break;
				
			case 2:
				drawVillage(g);
				break;
			case 3:
				drawField(g);
				break;
			case 4:
				drawEnding(g);
				break;
		}
	}
    /**
     * Screen 4 has no case, so keys are ignored during the ending.
     */
    protected void keyPressed(int key) {
		switch(current) {
			case 0:
				keyLogo(key);
				break;
			case 1:
				keyTitle(key);
				break;
				
			case 2:
				keyVillage(key);
				break;
			case 3:
				keyField(key);
				break;
		}
	}
    
   /**
    * A filled slot is left alone, so the repeated loading calls only fill gaps; on failure the
    * slot stays null and only a message is printed.
    */
   public void loadImg(int ind,String str) {
		try {
			if (imgs[ind] == null)
				imgs[ind] = Image.createImage(str);
		} catch (Exception e) {
			System.out.println("Image loading error = " + str);			
		}
	}

   /**
    * Current floor's bytes: the first 2304 (48 by 48) are the ground layer and the next 2304 the
    * object layer; drawMap, availableMoveTile and isExitTile all index it this way.
    */
   static byte[] maps;	
	static byte[][] maps2  = new byte[3][];
	// 0:2:2, 1:2:2, 2:2:3
	static Image tiles = null;
	int floor = 0;
	/**
	 * Resource paths indexed by monster type, loaded by loadMonster into imgs[MONIMG + type].
	 */
	static String[] monsterNames = {"/blackmushroom_7_8.png","/plancton_19_13.png","/bardon_30_22.png","/kernertus_22_26.png","/when_16_18.png","/sodfish_31_28.png","/mars_16_24.png","/marc_19_22.png","/devi_14_17.png","/marina_32_24.png","/merman_30_29.png" };

	/**
	 * mod is never read; every call runs the same steps, and because loadImg and the map loop skip
	 * filled slots, later calls mostly just reroll floor and rebind maps and tiles.
	 */
	public void loading(int mod) {
		try {
			loadImg(0,"/cursor.png");
			loadImg(1,"/words_s.png");
			loadImg(NUMFONT,"/number.png");
			loadImg(3,"/words.png");
			loadImg(ETC,"/etc.png");
			loadImg(NUMFONT2,"/number2.png");
			System.gc();
			loadImg(LOGOCC,"/ci.png");
			loadImg(LOGORT,"/widerthan.png");
			loadImg(TITLE,"/title.png");
			loadImg(TITLE_BG,"/title_176_176.png");
			loadImg(VILLAGE_BG,"/village_176_176.png");
			loadImg(NPC,"/npc_43_42.png");
			loadImg(VILL_CURSOR,"/vill_cursor.png");
			loadImg(22,"/shop.png");
			loadImg(ENDING,"/ending.png");
			loadImg(RECOVER_IMG,"/effect_recover_13_12.png");
			loadImg(TILE,"/tile.png");
			loadImg(TILE2,"/objs.png");
			loadImg(PLAYER,"/cha-move_16_25.png");
			loadImg(ICON,"/icon_12_12_12.png");
			loadImg(TILES2,"/tiles2.png");
			loadImg(CRITICAL,"/critical.png");
			loadImg(HIT,"/eff_hit_24_24_25.png");
			loadImg(LEVEL_ANGEL,"/levelup_angel_50_31_51.png");
			loadImg(LEVEL_FONT,"/levelup_font_45_10_46.png");
			loadImg(MISS,"/miss.png");
			loadImg(BASH,"/bash_51_51.png");
			loadImg(MAGNUM_IMG,"/magnum_42_38.png");
			loadImg(PROVOKE_IMG,"/probok_10_16.png");
			System.gc();

			
			InputStream in = null;
			// getRandom(3) gives 0 to 2, then the level caps it: up to LEVEL 10 only floor 0, up
			// to 20 a draw of 2 becomes 1, so at LEVEL 15 a draw of 2 gives floor 1.
			floor = getRandom(3);
			if(LEVEL <= 10) floor = 0;
			else if(LEVEL <= 20 && floor == 2) floor = 1;
			
			// Only the first call, from the constructor, finds empty maps2 entries; its switch
			// also sets floor, which ends at 2, while later calls keep the level-capped random
			// floor.
			for(int i=0; i<3; i++) {
				if (maps2[i] == null) {
					switch(i) {
						case 0:
							in = getClass().getResourceAsStream("/dun1.map");
							floor = 0;
							break;
						case 1:
							in = getClass().getResourceAsStream("/dun2.map");
							floor = 1;
							break;
						case 2:
							in = getClass().getResourceAsStream("/dun3.map");
							floor = 2;
							break;
					}
						

					// 4608 entries are two 48 by 48 layers; each entry reads two bytes from the
					// stream, keeps the first and discards the second.
					maps2[i] = new byte[4608];
					for(int j=0; j<4608; j++)
					{
						maps2[i][j] = (byte) in.read();
						in.read();
					}

			
					in.close();
					in = null;
				}
			}
			// Loads all eleven monster strips so initMon can bind any type without loading during
			// play.
			for(int i=0; i<11; i++)
			{
				loadMonster(i);
			}
			
			// maps points into the cache rather than copying it.
			maps = maps2[floor];
			
			// Floor 1 uses the second tileset; floors 0 and 2 share TILE.
			if(floor == 1)
				tiles = imgs[TILES2];
			else
				tiles = imgs[TILE];
				
			System.gc();
			System.gc();
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Loads the strip for one monster type into imgs[MONIMG + type] if the slot is empty; failures
	 * are swallowed and the slot stays null.
	 */
	void loadMonster(int type) {
		try {
			if (imgs[MONIMG+type] == null)
				imgs[MONIMG+type] = Image.createImage(monsterNames[type]);	
			System.gc();
		} catch (Exception e) {
		}
	}

	/**
	 * Reveals the logo with a clip that widens from the centre: on a 176-wide screen _cx is 88,
	 * the clip grows 0, 10, ... 80, 90 wide per side, and the next frame fixes it at 88, covering
	 * the full width.
	 */
	public void drawLogo(Graphics g) {
		g.setClip(_cx - logo_clips, 0, logo_clips << 1, getHeight());
	
		if (logo_clips < _cx) logo_clips+=10;
		else logo_clips = _cx;
		switch(mode) {
			case 0:
				g.setColor(255, 255, 255);
				g.fillRect(0, 0, getWidth(), getHeight());
				g.drawImage(imgs[LOGORT], _cx - imgs[LOGORT].getWidth() / 2, _cy - imgs[LOGORT].getHeight() / 2, 0);
				break;
			case 1:
				g.setColor(0, 0, 0);
				g.fillRect(0, 0, getWidth(), getHeight());
				g.drawImage(imgs[LOGOCC], _cx - imgs[LOGOCC].getWidth() / 2, _cy - imgs[LOGOCC].getHeight() / 2, 0);

				break;
		}
	}
	
	/**
	 * The first key switches to the second logo and restarts the wipe; the second enters the title
	 * screen and starts sound 0.
	 */
	public void keyLogo(int key) {
		switch(mode) {
			case 0:
				mode = 1;
				logo_clips = 0;
				break;
			case 1:
				mode = 0;
				current = 1;
				logo_clips = 0;
				loading(1);
				play(0);
				break;
		}
	}
	
	/**
	 * Background and title image are drawn every frame; mode 0 adds the blinking prompt and mode 1
	 * the menu on top.
	 */
	public void drawTitle(Graphics g) {
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.drawImage(imgs[TITLE_BG], _cx - imgs[TITLE_BG].getWidth() / 2, 0, 0);
		g.drawImage(imgs[TITLE], _cx - imgs[TITLE].getWidth() / 2, _cy - imgs[TITLE].getHeight() / 2 - 25, 0);
		switch(mode) {
			case 0:
				next_time = System.currentTimeMillis();
				// Flips isBlank at most every 500 ms, so the prompt shows for half a second and
				// hides for half a second.
				if(next_time - backup_time > 500)
				{
					isBlank = !isBlank;
					backup_time = next_time;
				}
				if(isBlank)
					drawEnglish(pressAny, _cx - (pressAny.length() * 6) / 2, _cy + 30, g);
				break;
			case 1:				
				drawMenu(g);
				break;
		}
	}
	/**
	 * Any key turns the prompt into the main menu; after that keys go to keyMenu.
	 */
	public void keyTitle(int key) {
		switch(mode) {
			case 0:
				mode = 1;
				nowMenu = menus[0];
				
				break;
			case 1:
				keyMenu(key);
				break;
		}
	}
	/**
	 * Rewrites the option labels in menus[1] to match the flags; turning sound off here also stops
	 * all sound at once.
	 */
	public void initOption()
	{
		if(isSound)
			menus[1][0] = "1.SOUND-ON";
		else
		{
			menus[1][0] = "1.SOUND-OFF";
			stop(true);
		}
			
		if(isSpeedFast)
			menus[1][1] = "2.SPEED-FAST";
		else
			menus[1][1] = "2.SPEED-SLOW";
		System.gc();
	}
	/**
	 * Sub-screens 1 and 3 have their own layouts; the rest draw nowMenu in a box sized to it, or a
	 * full-screen box for the about text.
	 */
	public void drawMenu(Graphics g) {
		if(menu_cursor == 1)
		{
			drawUserLoad(g);

			return;
		}
		else if(menu_cursor == 3)
		{
		
			drawHelp(g);
			return;
		}
		
		if(menu_cursor != 5)
			drawGameBox(_cx - 52, _cy - (nowMenu.length * 15 >> 1) - 7,104,nowMenu.length * 15 + 14, g);
		else
			drawGameBox(0, 0,getWidth(),getHeight(), g);
		// Centres the rows vertically: six rows start at _cy - 45, and each row sits 15 pixels
		// lower.
		int sy = _cy - (nowMenu.length * 15 >> 1) -5 + 5;
		for(int i=0; i<nowMenu.length; i++) {
			
			drawEnglish(nowMenu[i], _cx - (nowMenu[i].length() * 6) / 2, sy + i * 15 + 3, g);
		}
	}
	
	/**
	 * Box and four centred lines of szUserLoad, spaced 15 pixels apart.
	 */
	public void drawUserLoad(Graphics g)
	{
		drawGameBox(_cx - 50 - 2, _cy - (szUserLoad.length * 15 >> 1) - 5 - 2,104,szUserLoad.length * 15 + 14, g);
		for(int i=0; i<szUserLoad.length; i++) {
			
			drawEnglish(szUserLoad[i], _cx - (szUserLoad[i].length() * 6) / 2, _cy - (szUserLoad.length * 15 >> 1)  + i * 15, g);
		}
	}
	
	/**
	 * Uses a fixed 128 by 115 box because help pages can hold up to five rows; the footer line of
	 * navigation keys sits near its bottom.
	 */
	public void drawHelp(Graphics g)
	{
		drawGameBox(_cx - 64 - 2, _cy - 54 - 2,128,115, g); 
		drawEnglish(menus[24][0], _cx - (menus[24][0].length() * 6) / 2, _cy + 54 - 7, g);
		
		int sy = _cy - (nowMenu.length * 15 >> 1) -5 + 5;
		for(int i=0; i<nowMenu.length; i++) {
			
			drawEnglish(nowMenu[i], _cx - (nowMenu[i].length() * 6) / 2, sy + i * 15, g);
		}
	}
	
	/**
	 * Acts by menu_cursor first, then by key; keys with no case in a sub-screen are ignored.
	 */
	public void keyMenu(int key) {
		switch(menu_cursor) {
			case 0:
				switch(key) {
					case KEY_NUM1:
						nowMenu = menus[0];
						menu_cursor = 1;
						game_tip_progress = 0;
						break;
					case KEY_NUM2:
						menu_cursor = 1;
						game_tip_progress = 0;
						// current++ is overwritten by setVillageMode, which sets current to 2.
						current++;
						// load falls back to NewGame when no record can be read, so this path
						// still starts a valid game.
						load();
						setVillageMode();

						break;
					case KEY_NUM3:
						menu_cursor = 3;
						nowMenu = menus[4];
						break;
					case KEY_NUM4:
						nowMenu = menus[1];
						menu_cursor = 4;
						break;
					case KEY_NUM5:
						nowMenu = menus[2];
						menu_cursor = 5;
						break;
					case KEY_NUM6:
						stop(true);
						RagSword._this.notifyDestroyed();
						break;
				}
				break;
			case 1:
				switch(key) {
					case KEY_NUM1:
						// No break: after starting the new game, control falls into the KEY_NUM2
						// case, which resets the title menu state for a later return.
						current++;
						NewGame();
						setVillageMode();
					case KEY_NUM2:
						nowMenu = menus[0];
						menu_cursor = 0;
						game_tip_progress = 0;
						break;
				}
				break;
			case 2: {
				menu_cursor = 0;
				nowMenu = menus[0];
				break;
			}
			case 3:
			{
				// STAR steps back a page, POUND forward, 0 leaves; the bounds keep
				// game_tip_progress within 0 to 19.
				if(key == KEY_STAR)
				{
					if(game_tip_progress > 0){
						game_tip_progress--;
						nowMenu = menus[game_tip_progress + 4];

					}
				}
				else if(key == KEY_POUND)
				{
					if(game_tip_progress < 19){
						game_tip_progress++;
						nowMenu = menus[game_tip_progress + 4];
					}
				}
				else if(key == KEY_NUM0)
				{
					menu_cursor = 0;
					nowMenu = menus[0];
					game_tip_progress = 0;

				}
				break;
			}
			case 4:
				switch(key) {
					case KEY_NUM1:
						// Each toggle rewrites the labels, then persists both flags at once.
						isSound = !isSound;
						initOption();
						saveOption();
						System.gc();
						break;
					case KEY_NUM2:
						isSpeedFast = !isSpeedFast;
						initOption();
						saveOption();
						System.gc();
						break;
					case KEY_NUM3:						
						menu_cursor = 0;
						nowMenu = menus[0];
						break;
				}
				break;				
			case 5:
				nowMenu = menus[0];
				menu_cursor = 0;
				break;
			case 6:
				stop(true);
				RagSword._this.notifyDestroyed();
				break;
		}
	}

	
    /**
     * Entry point to the village: clears effects, resets the village cursor, then setQuestManager
     * chooses the dialogue for the current quest state before loading and starting sound 0.
     */
    void setVillageMode() {
		setEffect();
		vill_cursor = 0;
		vill_isSub = 0;
		mode = 0;
		current = 2;
		setQuestManager();
		
		loading(2);

		play(0);
	}
    
    /**
     * The village image is centred; mode 0 draws the dialogue box over it and mode 1 the building
     * menu.
     */
    void drawVillage(Graphics g) {
		
		g.setColor(0, 0, 255);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.drawImage(imgs[VILLAGE_BG],_cx - imgs[VILLAGE_BG].getWidth() / 2, _cy - imgs[VILLAGE_BG].getHeight() / 2, 0);
		
		switch(mode) {
			case 0:
				questManager(g);
				break;
			case 1:
				drawVillMenu(g);
				break;
		}
		
	}
    
    void keyVillage(int key) {
		switch(mode) {
		case 0:

			keyQuest(key);
			break;
		case 1:
			keyVillMenu(key);
			break;
		}
	}

	/**
	 * Resets the scroll and fade counters so drawEnding always starts from the top.
	 */
	void setEnding() {
		current = 4;
		endingY = 128;
		ending_Mode = 0;
		endingRGB = 0;
	}  
	/**
	 * Phase 0 scrolls trigger[6] over the ending image; phase 1 fades a closing line from black to
	 * white and then ends the application.
	 */
	void drawEnding(Graphics g) {
		g.setColor(0, 0, 0);
		if(ending_Mode == 0)
		{
			drawImage(imgs[ENDING], _cx - 88, _cy - 88, 0, 0, 176, 176, g);
		}
		else
			g.fillRect(0, 0, getWidth(), getHeight());
		
		if(ending_Mode == 0)
		{
			endingY-=2;
			for(int i=0; i<trigger[6].length; i++)
			drawEnglish(trigger[6][i], _cx - 64, _cy - 64 + endingY + i * 10, g);
			// Switches phase once the bottom of the last line, 10 pixels per line below the first,
			// has scrolled above the top of the screen.
			if(_cy - 64 + endingY + trigger[6].length * 10 < 0)
				ending_Mode = 1;
		}
		else
		{
			// The colour is clamped at 255, but endingRGB keeps rising by 10, so the fade reaches
			// white after 26 frames and notifyDestroyed runs when it passes 400, after 41 frames.
			if(endingRGB > 0xff)
				g.setColor(255, 255, 255);
			else
				g.setColor(endingRGB, endingRGB, endingRGB);

			g.drawString("Thank you", _cx, _cy, Graphics.HCENTER | Graphics.TOP);
			
			endingRGB += 10;
			if(endingRGB > 400)
				RagSword._this.notifyDestroyed();
		}
	}  
	  
	/**
	 * Returns to the building chooser with the first building selected.
	 */
	void setVillMenu() {
		vill_cursor = 0;
		vill_isSub = 0;
	}
	void drawVillCursor(Graphics g)
	{

		// _cx - 88 is the left edge of the village image, the -9 and -18 place the arrow relative
		// to the building's point, and turn % 3 bobs it by 0 to 2 pixels.
		drawImage(imgs[VILL_CURSOR], _cx - 88 - 9 + vill_position[(vill_cursor * 2)], _cy - 88 - 18 + vill_position[(vill_cursor * 2) + 1] + (turn % 3), 0, 0, imgs[VILL_CURSOR].getWidth(), imgs[VILL_CURSOR].getHeight(), g);
		
		// Bottom bar naming the selected building.
		drawGameBox(_cx - 55 - 2, getHeight() - 18 - 2 - 2, 114, 22, g);
		
		drawEnglish(villMenus[vill_cursor], _cx - 50, getHeight() - 4 - 10 - 2, g);
		
	}
	
	/**
	 * Sell and buy share drawStoreBase, which picks its list from vill_cursor.
	 */
	void drawVillMenu(Graphics g) {
		switch(vill_isSub) {
			case 0:
				drawVillCursor(g);
				break;
			case 1:
			case 2:

				drawStoreBase(g);
				break;
			case 3:
			
				drawKaplaMenu(g);
				drawQuit(g);
				break;
			
		}
	}
	
	void drawQuit(Graphics g) {
		// Box and text are centred on the string width: "(0)CANCEL" is 9 glyphs, 54 pixels.
		drawGameBox(_cx - (quit.length() * 6) / 2 - 4, _cy + 58 - 11 - 1, quit.length() * 6 + 8, 12, g);
		drawEnglish(quit, _cx - (quit.length() * 6) / 2, _cy + 58 - 10, g);
	}
	
	/**
	 * Digits 2, 4, 5, 6 and 8 map to directions and FIRE, 0 stays KEY_NUM0 so callers can test it,
	 * and other keys fall back to the device's getGameAction mapping.
	 */
	int getNewGameAction(int keyCode)
	{
		 int action = -1;
		 switch(keyCode)
		 {
		  case KEY_NUM0:
		   action = KEY_NUM0;
		   break;
		  case KEY_NUM2:
		   action = UP;
		   break;
		  case KEY_NUM4:
		   action = LEFT;
		   break;
		  case KEY_NUM5:
		   action = FIRE;
		   break;
		  case KEY_NUM6:
		   action = RIGHT;
		   break;
		  case KEY_NUM8:
		   action = DOWN;
		   break;
		 }

		 if (action == -1)
		 {
			 action = getGameAction(keyCode);
		 }

		 return action;
	}		
		
	/**
	 * On the chooser LEFT moves to the next building and RIGHT to the previous one, both wrapping
	 * within 0 to 3.
	 */
	void keyVillMenu(int key) {		
		int keyValue = getNewGameAction(key);		
		switch(vill_isSub) {
			case 0:
				switch(keyValue)
				{
					case LEFT:
						vill_cursor++;
						if(vill_cursor > 3)
							vill_cursor = 0;
						break;
					case RIGHT:
						vill_cursor--;
						if(vill_cursor < 0)
							vill_cursor = 3;
						break;
					case FIRE:
					
						// Building 0 is the field: setMap switches current to 3, so vill_isSub 0
						// only matters on the next village visit.
						if(vill_cursor == 0)
							setMap();
						
						vill_isSub = vill_cursor;
						break;
				}
				break;
			case 1:
			case 2:	
				keyStoreList(key);
				break;			
			case 3:
				keyKaplaMenu(key);
				break;
			
		}
	}	
	
	
	/**
	 * kaplaCursor 5 means the load confirmation is open; it reuses the title's confirmation text.
	 */
	void drawKaplaMenu(Graphics g) {
		if(kaplaCursor == 5)
		{
			drawUserLoad(g);
			return;
		}
		if(!isSound)
		{
			kaplaMenus[2] = "SOUND OFF";
			System.gc();
		}
		else
			kaplaMenus[2] = "SOUND ON";
		
		if(!isSpeedFast)
			kaplaMenus[3] = "SPEED SLOW";
		else
			kaplaMenus[3] = "SPEED FAST";
		System.gc();
		
		drawGameBox(_cx - 50, _cy - 30, 100, 60, g);
		for(int i=0; i<kaplaMenus.length; i++)
			drawEnglish(kaplaMenus[i], _cx - (kaplaMenus[i].length() * 6 >> 1), _cy - 25 + i * 10, g);
		// The cursor sits 7 pixels left of the selected label, which is centred like the others.
		drawCursor(0, (_cx - (kaplaMenus[kaplaCursor].length() * 6 >> 1)) - 7, _cy - 25 + kaplaCursor * 10, g);
		
		
	}
	
	void keyKaplaMenu(int key) {
		
		// While the confirmation is open, 1 loads and rebuilds the village, 2 cancels; the same
		// key still passes through the action switch below, where it finds kaplaCursor 0.
		if(kaplaCursor == 5)
		{
			switch(key) {
				case KEY_NUM1:
					load();
					setVillageMode();
					setVillMenu();		
					kaplaCursor = 0;
					break;
				case KEY_NUM2:
					vill_isSub = 0;	
					kaplaCursor = 0;
					setVillMenu();
					break;
			}
		}
		switch(getNewGameAction(key)) {
			case UP:

				if(kaplaCursor > 0)
					kaplaCursor--;
				break;
			case DOWN:

				if(kaplaCursor < kaplaMenus.length -1)
					kaplaCursor++;
				break;
			case FIRE:

				switch(kaplaCursor)
				{
					case 0:
						// After saving, the confirmation text is paged into the dialogue box and
						// mode 0 routes drawing and keys to it.
						save();
						setBoxText("Game saved",-1,5,_cx - 55,_cy - 8 - 2,110,14);
						setQuestString();
						mode = 0;

						break;
					case 1:
						// Opens the confirmation rather than loading immediately.
						kaplaCursor = 5;

						break;
					case 2:
						isSound = !isSound;
						saveOption();
						break;
					case 3:
						isSpeedFast = !isSpeedFast;
						saveOption();
						break;
					case 4:
						stop(true);
						RagSword._this.notifyDestroyed();
						break;
				}
				break;
		}
		// 0 leaves the Kafra menu whatever the cursor position.
		switch(key)
		{
			case KEY_NUM0:	
				vill_isSub = 0;	
				kaplaCursor = 0;
				setVillMenu();
				break;
		}
	}
	/**
	 * Draws the shop panel: title, money, carried weight against getMaxWeight, the selected item's
	 * count and effect line, then the four-row list.
	 */
	void drawStoreBase(Graphics g) {
		drawImage(imgs[22], _cx - 60, _cy - 64, 0, 0,120, 128, g);
		int sx = _cx - 60;
		int sy = _cy - 64;
		drawEnglish(storeText[vill_cursor == 1?0:1], sx + 6, sy + 4, g);
		drawEnglish(storeText[2], sx + 120 - (storeText[2].length() * 6) - 6, sy + 4, g);
		
		drawEnglish(storeText[3], sx + 6, sy + 18, g);
		drawNumber(ZENY, sx + 120 - 6,sy + 18, g, 1, false);
		
		drawEnglish(storeText[4], sx + 6, sy + 18 + 13, g);
		drawNumber(getMaxWeight(),sx + 120 - 6, sy + 18 + 13, g, 1, false);
		drawNumber(WEIGHT, sx + (storeText[4].length() * 6), sy + 18 + 13, g, 1, false);
		
		drawEnglish(storeText[5], sx + 6, sy + 18 + 77, g);
        
        int item = 0;
        // Sell rows are item indices, buy rows go through storeList; the same pairing appears in
        // drawStoreList and keyStoreList.
        if(vill_cursor == 1)
            item = storeCursor + oriCursor;
        else
            item = storeList[storeCursor + oriCursor];
        
		drawNumber(item_have[item], sx + 120 - 6, sy + 18 + 77, g, 1, false);
		
		// Effect type from the item table: type 0 draws the HP label and falls into case 4, whose
		// guard stops the SP label from overwriting it, so both share the value drawing.
		switch(item_value[item * 4 + 2])
		{
			case 0:
				drawEnglish(storeText[6], sx + 6, sy + 18 + 77 + 17, g);	
			case 4:
				if(item_value[item * 4 + 2] == 4)
					drawEnglish(storeText[7], sx + 6, sy + 18 + 77 + 17, g);
				
				drawNumber(item_value[item * 4 + 3], sx + 6 + storeText[7].length() * 6, sy + 18 + 77 + 17, g, 0, false);
				break;
			case 1:
				drawEnglish(storeText[10], sx + 6, sy + 18 + 77 + 17, g);

				break;
			case 2:
				drawEnglish(storeText[8], sx + 6, sy + 18 + 77 + 17, g);

				drawNumber(item_value[item * 4 + 3], sx + 6 + storeText[8].length() * 6, sy + 18 + 77 + 17, g, 0, false);
				break;
			case 3:
			
				drawEnglish(storeText[9], sx + 6, sy + 18 + 77 + 17, g);

				drawNumber(item_value[item * 4 + 3], sx + 6 + storeText[9].length() * 6, sy + 18 + 77 + 17, g, 0, false);
				break;
		}
		drawStoreList(sx + 6, sy + 18 + 30, g);
	}	
	
	/**
	 * Shows up to four rows starting at storeCursor; buy rows show the full price, sell rows half
	 * of it.
	 */
	void drawStoreList(int x,int y, Graphics g) {
        int h = 10;
		int item = vill_cursor == 2?storeList[storeCursor + oriCursor]:storeCursor + oriCursor;
		
		if(vill_cursor == 2)
		{
			for(int i=storeCursor; i< (storeList.length - storeCursor < 4?storeList.length - storeCursor:storeCursor+4); i++)
			{
				drawEnglish(item_names[storeList[i]], x, y + (i - storeCursor)* h, g);
				drawNumber(item_value[storeList[i]*4], x+110, y + (i - storeCursor) * h, g, 1, false);
			}
		}
		else
		{
			for(int i=storeCursor; i< (item_names.length - storeCursor < 4?storeList.length - storeCursor:storeCursor+4); i++)
			{
				drawEnglish(item_names[i], x, y + (i - storeCursor)* h, g);
				drawNumber(item_value[i*4]>>1, x+110, y + (i - storeCursor) * h, g, 1, false);
			}
		}
        
      
        // The cursor is placed right after the selected item's name, on the row oriCursor.
        drawCursor(1,x + item_names[item].length() * 6 + 2, y +  oriCursor * h  + 2, g);
	}
	
	/**
	 * Keys act on the item at storeCursor + oriCursor; limit is the last valid row, 12 for buying
	 * and 17 for selling.
	 */
	void keyStoreList(int key) {
        int key2 = getNewGameAction(key);
        int item = vill_cursor == 2?storeList[storeCursor + oriCursor]:storeCursor + oriCursor;
        int limit = vill_cursor == 2?storeList.length - 1: item_names.length - 1;
        switch(key2) {
            case FIRE:
                if(vill_cursor == 2)
                {   
                    // A purchase needs enough zeny and room under getMaxWeight for one more unit;
                    // otherwise FIRE does nothing.
                    if(ZENY < item_value[item * 4] || WEIGHT + item_value[item * 4 + 1] > getMaxWeight())
                        break;
                    item_have[item]++;
                    ZENY -= item_value[item * 4];
                    createWeight();
                }
                else
                {
                    if(item_have[item] <= 0)
                        break;
                    item_have[item]--;
                    int skill_bonus = 0;
                    // With skill 3 learned, selling adds a share of the half price: a price of 40
                    // at skill level 1 (value 130) gives 20 plus 20 * 130 / 100 = 26, so 46 zeny.
                    if(SKILLS[3] != -1)
                        skill_bonus = item_value[item * 4] / 2 * getSkillValue(3, false) / 100;
                    ZENY += item_value[item * 4] / 2 + skill_bonus;
                    createWeight();
                }
                
                break;
            case UP:
                // UP moves the highlight up, and at the window's top row scrolls the window
                // instead, stopping at row 0.
                if(oriCursor == 0)
                {
                    if(storeCursor != 0)
                        storeCursor--;
                }
                else
                    oriCursor--;
                // UP and DOWN return early, so only FIRE and 0 reach initNowArm.
                return;
            case DOWN:
                // DOWN moves the highlight until it reaches the fourth row, then scrolls; it stops
                // on the last item.
                if(storeCursor + oriCursor != limit)
                {
                    if(oriCursor == 3)
                        storeCursor++;
                    else
                        oriCursor++;
                }
                return;
        }	
        
		switch(key) {
			case KEY_NUM0:
				oriCursor = 0;
                storeCursor = 0;
				setVillMenu();
				break;
		}
        // Selling can bring an equipped item's count to zero, so equipment is re-checked after
        // each transaction.
        initNowArm();	
	}
    
    void initNowArm() 
    {
        // Clears either equipment slot whose item count has dropped to zero.
        for(int i=0; i<2; i++)
        {
            if(nowArm[i] != 0)
            {
                // nowArm holds the item index + 1
                if(item_have[nowArm[i] - 1] <= 0)
                    nowArm[i] = 0;
            }
        }
    }


	/**
	 * Shared message-box state: the full text as chars, the visible rows, the read position, the
	 * portrait, the box geometry and step, the slide-in frames left.
	 */
	static char[] triggerText = null;
	static char[][] quest_buf = null;
	static int nextOffset = 0;
	static int face = 0;
	static int x, y, w, h, step;
	static int boxStep = 0;
	static long messageTime = 0;

	/**
	 * Also sizes the row buffer from the box: 110 by 40 gives 3 rows of 16 characters, 110 by 14
	 * gives 1 row of 16. Callers follow it with setQuestString to fill the first page.
	 */
	void setBoxText(String itemname, int face,int type,int x,int y,int width,int height) {
		triggerText = new char[itemname.length()];
		itemname.getChars(0, itemname.length(), triggerText, 0);
		nextOffset = 0;
		GameCanvas.x = x;
		GameCanvas.y = y;
		w = width;
		h = height;
		GameCanvas.face = face;
		step = type;
		quest_buf = new char[(height -4)/10][(width - 10)/6];
	}

	/**
	 * True while characters remain beyond the current page, so a key shows the next page instead
	 * of closing the box.
	 */
	boolean isNextBox() {
		if(nextOffset >= triggerText.length)
			return false;
		return true;
	}
	


	/**
	 * quest_Str holds the lines of the current dialogue and triggerNo the line on screen; null
	 * means the box has no dialogue behind it.
	 */
	static String[] quest_Str = null;
	static int triggerNo = 0;
	/**
	 * Counts kills of the quest's target monster; reset when a quest is handed in.
	 */
	static int questKillCount = 0;
	static int paraoh = 0;

	
	/**
	 * The box opens vertically over step frames: half-height h >> 1 shifted right by step, so for
	 * h = 40 it shows 0, then 1, 2, 5, 10 and finally 20 pixels either side of centre. The
	 * portrait slides by 37 >> step.
	 */
	void drawQuestBox(Graphics g) {
		

		drawGameBox(x - 2, y + (h>>1) - (h>>1>>step) - 2, w+4, (h>>1>>step) * 2 + 4, g);
		// Portrait 5 is drawn on the left edge, every other one on the right, and -1 shows none;
		// each is a 43 by 42 frame at face * 43 in the NPC strip.
		if (face == 5) {
			drawImage(imgs[NPC], (_cx - (88+1)) + (37 >> step), y - 43, face * 43,0,43,42,g);
		}
		else if (face != -1)
			drawImage(imgs[NPC], (_cx + 50) - (37 >> step), y - 43, face * 43,0,43,42,g);
		
		// Text appears only once the box is fully open.
		if(step == 0)
		{
			for(int i=0; i<quest_buf.length; i++)
				drawEnglish(quest_buf[i],x + 5, y + 2 + i * 10, quest_buf[i].length,g);
		}
		if(step != 0)
		{
			step--;
			// Records when the box finished opening; keyFieldMessageBox waits 500 ms from this.
			if(step == 0)
				messageTime = System.currentTimeMillis();
		}

	}

	/**
	 * Fills the visible rows from nextOffset: a ';' ends a row early, and once the text runs out
	 * each remaining row gets a '\n' in its first column, which drawEnglish treats as the end of
	 * that row.
	 */
	void setQuestString() {
		for (int i=0; i<quest_buf.length; i++)
		{
			for (int j=0; j<quest_buf[0].length; j++)
			{
				if(nextOffset >= triggerText.length)
				{
                    quest_buf[i][j] = '\n';	
					break;
				}
				if (triggerText[nextOffset] == ';')
				{
                    quest_buf[i][j] = '\n';
					nextOffset++;
					
					break;
				}
				else
				{
                    quest_buf[i][j] = triggerText[nextOffset];
					nextOffset++;
				}
			}
		}
	}
	/**
	 * Rows 0 to 5 are each quest's opening dialogue, one box per line; row 6 is the ending text,
	 * whose empty strings give blank lines in the scroll.
	 */
	static final String[][] trigger = {
		{"Kay!", "Sir!",
		"I'm glad that you've finished your training with very satisfactory results.", "Thank you, sir.",
		"Now there's only field training left.", "I'll do my best.",
		"Now, go down to the village and help solve the people's problems. Whenever you complete their requests, they will give you a Certification. Bring them to me. Take them seriously; their requests wouldn't be easy.",
		"No problem, sir. I am the brave Kay!", "Good! I'll be waiting for you here.",
		"Well, here goes the brave Kay from Isrud!", "Hey Romeo!", "...Me? Ma'am, are you talking to me?",
		"Uh-huh. If you're not too busy, can a lady ask you for a favor?",
		"[Wow, it's my first request!] Sure, ma'am!", "Oh, you fancy me don't you?",
		"[Gosh, she's so conceited!] How may I help you?",
		"I need 20 more pieces of garlets for my necklace. Can you get some for me?", "No problem, ma'am!"},
		{"Are you really a swordman?", "Of course! Haven't you seen a swordman before?",
		"So, you can really beat the monsters?!?", "[What's this kid's problem??] Of course, that's what I do!",
		"Phen said they are very very scary. Can you really beat them?",
		"[Who's Phen?] I'm not kidding, kid! How many do you want me to beat?",
		"Well... not many... around... 30? Haha...", "Piece of cake!", "You don't look too sure...",
		"Ahem. Just sit back and wait right here!"},
		{"I...we...went...to th...th...D...Dungeon...", "You've been to the Dungeon?",
		"Y... Yes... Ma... Marina... att... attack... s... sca... scary.",
		"Marina attacked and scared you to death?", "(Nodding.)",
		"Take it easy, you man. Just tell me what happened next.",
		"I...I ran out but later realized that I lost my gold anvil.", "Marina took it?",
		"I believe so. Please, find it for me; it's very precious.", "Of course, I'll get it back. Don't worry."},
		{"Hey... you must be the famous Kay from Izlude.", "I'm the one.",
		"I am the Romanoe knight Theme from Prontera.", "You mean you are THE knight? The Romanoe of Swordman?",
		"Hahaha, that's me! [He's so envious!]", "Good to see you! What can I do for you?",
		"I simply wanted to see if you are good enough to be a knight.", "Are you kidding? It is my destiny!",
		"Really. Then prepare to compete with me...", "I'd love to!", "[Huh?]Oww... my... my stomach...",
		"Knight Theme? What's wrong?", "It's the scar from the baphomet...", "You need to see a doctor!",
		"It's all right... I'm fine... I'm afraid our contest is indefinitely delayed.",
		"Knight Theme from Prontera, while you are healing, I will train harder for our battle to come!",
		"[Eh? Leave me alone!] Well, you don't have to, swordman Kay from Izlude. There is another way. Beat 40 mares, and I will confirm you as a future knight!",
		" You will? I leave at once!", "[Whew. Rid of him at last!]"},
		{"How's your business?", "Oh, here comes Kay!", "Need any help with anything?", "Oh yes, there is!",
		"You see... I have a crush on Lady C...", "You have?",
		"That's why I was looking for Necklaces of Wisdom. If I collect more of them I can make a ring...",
		"Necklaces of Wisdom? How many more do you need?", "I need 30 more to make a ring!",
		"Don't worry; I'll get them for you!", "Please hurry! I want to propose to her as soon as possible!",
		"Yep, no problem!", "30 more Necklaces of Wisdom! 30 more!"},
		{"Kay, I've been hearing nothing but good things about you.", "You couldn't have, sir.",
		"Now, I think that's quite enough.", "Then I'm now a true swordman?", "Not yet. There's one last test...",
		"One last test?", "Yes. Pass this and you will become a true swordman.", "What is the test, sir?",
		"There is a monster in the dungeon; a merman. Here is a book with the high skill 'Pierce'-- you will need it to defeat this monster.",
		"Hum... sounds hard.", "Never underestimate it, Kay. It's very dangerous. Take care.", "Yes sir, I will!",
		"You'll be all right... see you around."},
		{"Wow...", "", "I am finally a", "", "swordman!", "", "I remember", "", "everything that", "",
		"has brought me", "", "here today:", "", "the snobbish", "", "princess,", "", "Lady C...", "",
		"that seemingly", "", "spoiled but", "", "sincere kid,", "", "ha!... a future", "", "crusader?", "",
		"Nah, probably", "", "not brave", "", "enough...", "", "The knight", "", "Theme who", "", "reminded me", "",
		"of my dream...", "", "that shopkeeper", "", "whose proposal,", "", "I heard,", "", "wasn't succes", "",
		"sful...", "", "Whew!", "", "Defeating that", "", "merman was so", "", "hard;", "", "I thought I", "",
		"was going to", "", "fail! But--", "", "finally!", "", "I have passed", "", "all the tests", "",
		"and fulfulled", "", "my dream to", "", "become a", "", "swordman!", "", "Tonight,", "", "I'm going to", "",
		"drink and party!", "", "But what will", "", "my next dream", "", "be-- to become", "", "a crusader?", "",
		"A knight?", "", "Nonetheless,", "", "the romanoe of", "", "swordman is a", "", "knight!", "",
		"Ok, world--", "", "hang on to", "", "your hat!", "", "Here comes the", "", "brave Kay!"}};
	/**
	 * One reply per quest, shown when the player returns before the goal is met.
	 */
	static final String[] questNotDone = {"I see you're completely head over heels over me!",
		"You--  a swordman? Ha! As if you can beat phens! Haha...", "Afraid of marina?",
		"Mares scare you off? A fake swordman, you are!", "Faster, please. I'm in a hurry...",
		"You're still alive? Be careful of the merman's spear attack!"};
	/**
	 * Three reward lines per quest; the last one is shown alone in a small box without a portrait.
	 */
	static final String[][] questDone = {{"You are pretty silly for doing this. Anyway... here's your Certification.",
		"Your first, right? Good luck to you...", "Apprentice swordman."},
		{"Ok, ok... You did it! Here's your Certification!", "I'll also teach you the skill Bash.",
		"Learning Bash completed."},
		{"I'm so sorry! I don't believe it! Here, I'll give you your Certification. Please forgive me--",
		"I knew you were a fine swordman! I'll level you up...", "Intermediate-level swordman."},
		{"Wow, you are definitely a good swordman! Here's a Certification.",
		"The knight confirmed you? That's good news! Here's your level-up present!", "Learning Provoke completed."},
		{"Now I can finally propose to her! Thank you! If you need it, I'll give you my Certification.",
		"Haha... what a scandal! You're becoming better and better! This is your level-up present.",
		"Learning Magnum Break completed."},
		{"You got the merman! You are now truly a swordman! I'm sure that with a little practice, you can easily master Pierce.",
		"Yahoo!", "Learning Pierce completed."}};
	/**
	 * Portrait index for each opening line, read with the same line index as trigger[questNo].
	 */
	static byte[][] questTriggerArray = {
		{0,5,0,5,0,5,0,5,0,5,3,5,3,5,3,5,3,5},
		{2,5,2,5,2,5,2,5,2,5},
		{6,5,6,5,6,5,6,5,6,5},
		{4,5,4,5,4,5,4,5,4,5,4,5,4,5,4,5,4,5,4,5,4},
		{1,5,1,5,1,5,1,5,1,5,1,5,1,5},
		{0,5,0,5,0,5,0,5,0,5,0,5,0,5,0}};
	
	/**
	 * Portrait for each quest's not-done reply.
	 */
	static byte[] questNotArray = {3,2,6,4,1,0};
	/**
	 * Two portraits per quest for the first two reward lines, read at questNo * 2 + line.
	 */
	static byte[] questCompArray = {3,0,2,0,6,0,4,0,1,0,0,5};
	/**
	 * Goal text shown in a message box when entering the field with a quest in progress.
	 */
	static String[] questInfo = {"GATHER 20 GARLETS!!","CATCH 30 PHENS!!","CATCH 10 MARINAS!!","CATCH 40 MARSES!!","GATHER 30 NEC.WISDOMS!!","CATCH 10 MERMANS!!"};

	
	/**
	 * Advances the quest dialogue one line. When the lines run out, questState moves to its next
	 * state and control returns to the village menu.
	 */
	void setNextString() {
		// The not-done reply is a single line, so any key after it returns to the building menu.
		if(questState == 1)
		{
			mode = 1;
	
			return;
		}
		triggerNo++;
		if(quest_Str == null)
		{
			mode = 1;
			setVillMenu();
			return;
		}
		if(triggerNo < quest_Str.length)
		{
			// The last reward line goes in a small box with no portrait.
			if(questState == 2 && triggerNo == quest_Str.length - 1)
			{
				setBoxText(quest_Str[triggerNo],-1,5,_cx - 55,_cy - 8,110,16);
			}
			else if(questState == 1)
			{
				setBoxText(quest_Str[triggerNo],questNotArray[questNo],5,_cx - 55,_cy + 50 - 40,110,40);
			}
			else if(questState == 0)
			{
				setBoxText(quest_Str[triggerNo],questTriggerArray[questNo][triggerNo],5,_cx - 55,_cy + 50 - 40,110,40);
			}
			else if(questState == 2)
			{
				setBoxText(quest_Str[triggerNo],questCompArray[(questNo*2) + triggerNo],5,_cx - 55,_cy + 50 - 40,110,40);
			}
			
			
			setQuestString();
		}
		else
		{
			// Moves 0 to 1 after the opening dialogue and 2 to 3 after the reward; the final
			// quest's reward leads to the ending instead.
			questState++;
			mode = 1;
			if(questState > 2 && questNo == 5)
			{
				setEnding();
				return;
			}
			setVillMenu();
			
		}
	}
	
	/**
	 * questState: 0 = intro dialogue, 1 = quest in progress, 2 = reward being shown, 3 = done and
	 * waiting for the level that unlocks the next quest.
	 */
	void setQuestManager()
	{
		// Level thresholds 8, 15, 22, 28 and 34 unlock quests 1 to 5; until then the finished
		// state stays.
		if(questState > 2)
		{
			switch(questNo)
			{
				case 0:
					if(LEVEL >= 8)
					{
						questNo++;
						questState = 0;
					}
					break;
				case 1:
					if(LEVEL >= 15)
					{
						questNo++;
						questState = 0;
					}
					break;
				case 2:
					if(LEVEL >= 22)
					{
						questNo++;
						questState = 0;
					}
					break;
				case 3:
					if(LEVEL >= 28)
					{
						questNo++;
						questState = 0;
					}
					break;
				case 4:
					if(LEVEL >= 34)
					{
						questNo++;
						questState = 0;
					}
					break;
			}
			// Still waiting for the level: only a one-line place-name box is shown, and quest_Str
			// is null so the next key ends the dialogue.
			if(questState != 0)
			{
				String itemname = "IZLUD";
				int width = itemname.length() * 6 + 10;
				setBoxText(itemname,-1,5,_cx - (width >> 1),_cy - 8,width,14);
				setQuestString();
				quest_Str = null;
				mode = 0;
				
				return;
			}
		}
		
		if(questState == 0)
		{
			quest_Str = trigger[questNo];
			setBoxText(quest_Str[0],questTriggerArray[questNo][0],5,_cx - 55,_cy + 50 - 40,110,40);
			setQuestString();

			triggerNo = 0;
			mode = 0;
			
		}
		else if(questState == 1)
		{
			// Each quest checks its own goal; item quests consume the items, kill quests reset the
			// counter, and some unlock a skill by raising it from -1 to level 0.
			int state = 0;
			
			switch(questNo)
			{
				case 0:
					if(item_have[4] >= 20)
					{
						item_have[4] -= 20;
						state = 1;
					}				
					break;
				case 1:
					if(questKillCount >= 30)
					{
						questKillCount = 0;
						SKILLS[1] = 0;
						state = 1;						
					}
					break;
				case 2:
					if(questKillCount >= 10)
					{
						questKillCount = 0;
						state = 1;						
					}
					break;
				case 3:
					if(questKillCount >= 40)
					{
						questKillCount = 0;
						SKILLS[2] = 0;
						state = 1;						
					}
					break;
				case 4:
					if(item_have[3] >= 30)
					{
						SKILLS[3] = 0;
						item_have[3] -= 30;
						state = 1;						
					}
					break;
				case 5:
					if(questKillCount >= 10)
					{
						questKillCount = 0;
						state = 1;						
					}
					break;
			}

			// On success the reward dialogue starts and questState becomes 2; otherwise the quest
			// stays at 1.
			if(state == 1)
			{
				quest_Str = questDone[questNo];
				setBoxText(quest_Str[0],questCompArray[questNo*2],5,_cx - 55,_cy + 50 - 40,110,40);
				setQuestString();
				triggerNo = 0;
				questState = 2;
				mode = 0;
			}
			else
			{
				setBoxText(questNotDone[questNo],questNotArray[questNo],5,_cx - 55,_cy + 50 - 40,110,40);
				setQuestString();
				triggerNo = 0;
				mode = 0;
				questState = 1;
	
			}

		}
	}
	void questManager(Graphics g) {
		drawQuestBox(g);

	}
	
	/**
	 * Keys are ignored while the box is still opening; otherwise they page the text, then move to
	 * the next line.
	 */
	void keyQuest(int key) {
		if(step != 0)
			return;
		if(isNextBox())
		{
			
			setQuestString();
		}
		else
		{
			setNextString();
	
		}
		System.gc();
	}

	static int nowMode = 0;
	/**
	 * Sets mode 0 before the goal message so setFieldMessageBox saves 0 as the mode to return to;
	 * loading then rerolls the floor, which picks the start screen and position.
	 */
	void setMap() {
		setEffect();
		current = 3;

		mode = 0;
		turn = 0;
		if(questState == 1)
		{
			setFieldMessageBox(questInfo[questNo],_cx - 50,_cy - 15,100,30,5);
			// Paints the field black behind the goal message until it is closed.
			isInfoMode = true;
		}
		
		loading(3);
	
			
		// Each floor has a fixed start: screen (2, 2) or (2, 3), at the given pixel position
		// within the 128 by 128 screen.
		switch(floor)
		{
			case 0:
				MAPX = 2;
				MAPY = 2;
				plX = 64;
				plY = 64;
				break;
			case 1:
				MAPX = 2;
				MAPY = 2;
				plX = 48;
				plY = 64;
				break;
			case 2:
				MAPX = 2;
				MAPY = 3;
				plX = 64;
				plY = 80;
				break;
		}
		plAniTurn = 0;		
		
		action = 0;
		dir = 3;
			
		// Spawns the three monsters for the start screen and clears effects.
		initMon();

		play(1);
	}
		
	/**
	 * Draw order puts map, monsters, player, effects and UI on top of each other; drawMonster and
	 * drawChar also move and resolve combat.
	 */
	void drawField(Graphics g) {
		switch(mode)
		{
			case 0:
				g.setColor(0, 0, 0);
				g.fillRect(0, 0, getWidth(), getHeight());
				drawMap(g);
				drawMonster(g);				
				drawChar(g);		
				drawEffect(g);	
				drawUI(g);
				break;
			case 1:				
				drawStatusMenu(g);
				break;
			case 2:
				if(isInfoMode)
				{
					g.setColor(0, 0, 0);
					g.fillRect(0, 0, getWidth(), getHeight());
				}
				drawFieldMessageBox(g);
				break;
		}
	}
	
	/**
	 * Builds the action like getNewGameAction but also keeps # and * so the status menu and skill
	 * shortcut can be told apart.
	 */
	void keyField(int key) {
		
		int action   = -1;
		 switch(key)
		 {
		  case KEY_POUND:
		   action = KEY_POUND;
		   break;
		  case KEY_STAR:
		   action = KEY_STAR;
		   break;
		  case KEY_NUM0:
		   action = KEY_NUM0;
		   break;
		  case KEY_NUM2:
		   action = UP;
		   break;
		  case KEY_NUM4:
		   action = LEFT;
		   break;
		  case KEY_NUM5:
		   action = FIRE;
		   break;
		  case KEY_NUM6:
		   action = RIGHT;
		   break;
		  case KEY_NUM8:
		   action = DOWN;
		   break;
		 }

		 if (action == -1)
		 {
		  action = getGameAction(key);  // 특별히 정해진 액션이 없으면 기기가 할당한 매핑 값을 가져옵니다
		 }


		switch(mode)
		{
			case 0:
				// # opens the status menu and the same key still reaches keyChar, where it matches
				// no case.
				if(action == KEY_POUND)
					mode = 1;
	
				keyChar(action);
				break;
			case 1:
				keyStatusMenu(action);
				break;
			case 2:
				keyFieldMessageBox(action);
				break;
		}
	}	
	
	
	/**
	 * Draws a 12 by 12 tile area, two tiles beyond the 8 by 8 screen on each side, in two passes:
	 * ground, then objects.
	 */
	void drawMap(Graphics g) {
			
		
		notifyMapUpdate = false;
		int sx = _cx - 64;
		int sy = _cy - 64;	
		
		// Top-left tile of the current screen in the 48-wide grid: MAPX 2, MAPY 3 gives 3 * 384 +
		// 16 = 1168, and tile (i, j) is at 1168 + i + 48 * j.
		int map = MAPY * 48 * 8 + MAPX * 8;
		boolean isScroll = false;
		for(int i=-2; i<10; i++)
		{
			for(int j=-2; j<10; j++)
			{
				// Only the margin beyond an outermost screen is replaced; elsewhere the margin
				// shows the neighbouring screen's tiles.
				if((MAPX == 0 && i < 0) || (MAPY == 0 && j < 0) || (MAPX == 5 && i > 7) || (MAPY == 5 && j > 7) )
					isScroll = true;
				byte data = 0;
				if(isScroll)
				{
					// Tile 12 is the filler drawn outside the outermost screens.
					data = 12;
				
				}
				else
				{
					data = maps[map + i + j * 48];
				}
				// Tile value 0 draws nothing; value v draws the v-th 16 by 16 tile of a vertical
				// strip at (v - 1) * 16.
				if(data != 0)
					drawImage(tiles, sx + (i * 16), sy + j * 16,0, (data - 1) * 16, 16, 16, g);
				isScroll = false;
			}
		}
		// The object layer starts 48 * 48 bytes after the ground layer.
		int map2 = map + 48 * 48;
		for(int i=-2; i<10; i++)
		{
			for(int j=-2; j<10; j++)
			{

				if((MAPX == 0 && i < 0) || (MAPY == 0 && j < 0) || (MAPX == 5 && i > 7) || (MAPY == 5 && j > 7) )
					continue;
				int data = maps[map2 + i + j * 48]; 
				// Objects 9 and 10 swap with 7 and 8 on even turns, and object 1 gets frame 5
				// drawn over it on even turns, giving two-frame animations.
				if(data == 9 || data == 10)
				{
					if(turn % 2 == 0)
						data -= 2;
				}
				if(data == 0)
					continue;
				drawImage(imgs[TILE2], sx + i * 16, sy +  j * 16, 0, (data - 1) * 16, 16, 16, g);
				if(data == 1)
				{
					if(turn % 2 == 0)
						drawImage(imgs[TILE2], sx + i * 16, sy +  j * 16, 0, (5 - 1) * 16, 16, 16, g);
				}
					
				
			}
		}
	}
    
    
    	/**
    	 * Current screen in the 6 by 6 grid of 8 by 8-tile screens; availableMoveTile keeps both
    	 * within 0 to 5.
    	 */
    	static int MAPX = 0;
	static int MAPY = 0;
	
    
    static boolean isInfoMode = false;
    static boolean notifyMapUpdate = true;
    
    /**
     * Remembers the mode to return to unless a box is already open, so nested boxes still go back
     * to the original mode.
     */
    void setFieldMessageBox(String itemname, int x, int y, int width, int height, int type) {
		
		setBoxText(itemname,-1,type,x,y,width,height);
		setQuestString();
		if(mode != 2)
			nowMode = mode;
		mode = 2;
		
	}
		
    
    void drawFieldMessageBox(Graphics g) {
		drawQuestBox(g);
	}      
    /**
     * Besides waiting for the box to open, a key must come at least 500 ms after that; closing
     * clears isQuestMessage, which lets item drops resume.
     */
    void keyFieldMessageBox(int key) {
		if(step != 0)
			return;
		if(System.currentTimeMillis() - messageTime < 500 || messageTime == 0)
			return;
		if(isNextBox())
		{
			
			setQuestString();
		}
		else
		{
			messageTime = 0;
			mode = nowMode;
			isInfoMode = false;
			isQuestMessage = false;
		}
		System.gc();
	}     
	
    
	/**
	 * Moves the whole menu up 5 pixels by shifting _cy and restores it afterwards, so code inside
	 * must not keep the shifted value.
	 */
	void drawStatusMenu(Graphics g) {
		// 게임 화면 마냥 기본 틀
		
		int oriY = _cy;
		_cy-=5;
		drawBase(g);
		
		// status, skill, equip, item, system
			
		switch(nowMenus)
		{
			case 0:
				drawStatus(g);
				break;
			case 1:
				drawSkillStatus(g);
				break;
			case 2:
				drawEquip(g);
				break;
			case 3:
				drawItem(g);
				break;
			case 4:
				drawSystemMenu(g);
				break;
		}
		_cy = oriY;
	}
    	
	/**
	 * 0 closes the menu and resets to the first tab; LEFT and RIGHT switch tabs with wrap-around
	 * over five tabs, and other keys go to the open tab.
	 */
	void keyStatusMenu(int key) {
		if(key == KEY_NUM0)
		{
			mode = 0;
			nowMenus = 0;
		}
		switch(key) {
			case LEFT:
				nowMenus--;
				if(nowMenus < 0)
					nowMenus = 4;
				break;
			case RIGHT:
				nowMenus++;
				if(nowMenus >= 5)
					nowMenus = 0;
				break;
			default:
				switch(nowMenus)
				{
					case 0:
						keyStatus(key);
						break;
					case 1:
						keySkill(key);
						break;
					case 2:
						keyEquip(key);
						break;
					case 3:
						keyItem(key);
						break;
					case 4:
						keySystemMenu(key);
						break;
				}
				break;
		}
	}
	
	/**
	 * Tab titles indexed by nowMenus.
	 */
	char[][] statusMenu = {
		{'S','T','A','T','U','S'},
		{'S','K','I','L','L'},
		{'E','Q','U','I','P'},
		{'I','T','E','M'},
		{'S','Y','S','T','E','M'}
	};	
	
	/**
	 * Header with the tab title and arrows, a two-column block of derived stats, then the quit
	 * box.
	 */
	void drawBase(Graphics g) {
		drawGameBox(_cx - 61 - 2, _cy - 51 - 2, 126, 106, g);
		
		int sy2 = _cy - 50;
		int sx2 = _cx - 60;
		
		
		drawEnglish(statusMenu[nowMenus], sx2 + 60  - (statusMenu[nowMenus].length * 6 >> 1), sy2, statusMenu[nowMenus].length, g);
		
		g.setColor(0x6b, 0x4a, 0x52);
			
		
		g.drawLine(sx2, sy2 + 10, sx2 + 120, sy2 + 10);
		
		drawCursor(1, sx2 + 1, sy2 + 1, g,false);
		drawCursor(0, sx2 + 114, sy2 + 1, g,false);

		sy2+=10;


		drawEnglish(baseText[0], sx2+5, sy2 + 2, baseText[0].length, g);
		// The number is right-aligned at its x, so the max value drawn left-aligned 6 pixels on
		// sits right after the '/' in the label.
		drawNumber(HP, sx2+5+35,sy2 + 2,g,1,false);
		drawNumber(getMaxHP(), sx2+5+35+6,sy2 + 2,g,0,false);
		sy2+=10;
		drawEnglish(baseText[1], sx2+5, sy2 + 2, baseText[1].length, g);
		drawNumber(SP, sx2+5+35, sy2 + 2,g,1,false);
		drawNumber(getMaxSP(), sx2+5+35+6, sy2 + 2,g,0,false);
		
		sy2+=10;
		
		drawEnglish(baseText[5],sx2 + 5, sy2 + 2, baseText[5].length, g);
		drawNumber(getCritical(), sx2+5+42-2, sy2+2, g, 1, false);
		
		sy2+=10;
		// Returns to the first stat row so the second column starts level with HP.
		sy2-=30;
		
		drawEnglish(baseText[2], sx2+70, sy2 + 2, baseText[2].length, g);
		drawNumber(getAtk(), sx2+118, sy2+2, g, 1, false);	
		sy2+=10;
		drawEnglish(baseText[3],sx2 + 70, sy2 + 2, baseText[3].length, g);
		drawNumber(getDef(), sx2+118, sy2+2, g, 1, false);
		sy2+=10;		
		drawEnglish(baseText[4], sx2+70, sy2 + 2, baseText[4].length, g);
		drawNumber(getFlee(), sx2+70+42-2, sy2+2, g, 1, false);

		sy2+=10;		
		drawEnglish(baseText[6], sx2+5, sy2 + 2, baseText[6].length, g);
		drawNumber(WEIGHT, sx2+5+66, sy2 + 2, g, 1, false);
		drawNumber(getMaxWeight(), sx2+5+66+6, sy2 + 2, g, 0, false);
			
	
		sy2+=10;			

		g.drawLine(sx2, sy2 + 2, sx2 + 120, sy2 + 2);
		// Undoes the menu's 5-pixel shift for the quit box so it sits where other screens draw it.
		_cy+=5;

		drawQuit(g);
		_cy-=5;
	}	
    
    
    	/**
    	 * Label rows drawn with a count; the spaces leave room for numbers drawn over them. Rows 7
    	 * to 12 are the stats in the order keyStatus raises them, 13 is the point counter.
    	 */
    	static char[][] baseText = {{'H', 'P', ' ', ' ', ' ', ' ', '/' }, {'S', 'P', ' ', ' ', ' ', ' ', '/'}, {'A', 'T', 'K'}, {'D', 'E', 'F'}, {'F', 'L', 'E', ' ', ' ', ' ', ' ', '%'}, {'C', 'R', 'I', ' ', ' ', ' ', ' ', '%' }, {'W', 'E', 'I', 'G', 'H', 'T', ' ', ' ', ' ', ' ', ' ', '/'},{'S', 'T', 'R'}, {'V', 'I', 'T'}, {'I', 'N', 'T'}, {'D', 'E', 'X'}, {'L', 'U', 'K'}, {'A', 'G', 'I'}, {'P', 'O', 'I', 'N', 'T'}, {'0', '-', 'C', 'L', 'O', 'S', 'E' }} ;
	
	/**
	 * One hint per stat, in the same order as rows 7 to 12 of baseText.
	 */
	static String[] helpStatus = {"ATK,WEIGHT Inc.","HP Inc.","SP,MAGIC Inc.","DEF Inc.","CRITICAL Inc.","EVASION Inc."};
    
	
    static int nowMenus = 0;    
	void drawStatus(Graphics g) {
		int sy2 = _cy - 50;
		int sx2 = _cx - 60;	
		
		int num = 0;
		// Shows three of the six stats from statusTop; the switch picks the value for each row's
		// stat index.
		for(int i=statusTop; i<statusTop + 3; i++){
			drawEnglish(baseText[i + 7], sx2+10, sy2 + 55 + (i - statusTop) * 10, baseText[i + 7].length, g);
		
			switch(i)
			{
				case 0:
					num = STR;
					break;
				case 1:
					num = VIT;
					break;
				case 2:
					num = INT;
					break;
				case 3:
					num = DEX;
					break;
				case 4:
					num = LUK;
					break;
				case 5:
					num = AGI;
					break;
			}
			drawNumber(num, sx2+10+24, sy2 + 55 + (i - statusTop) * 10, g, 0, false);
		}
		drawGameBox(sx2 + 80, sy2 + 54 - 2, 38, 24, g);
		drawEnglish(baseText[13], sx2 + 85, sy2 + 55, baseText[13].length, g);
			drawNumber(STATUS_POINT, sx2 + 85 + (baseText[13].length * 6), sy2 + 55 + 10, g, 1, false);
		drawCursor(0, sx2 + 2, sy2 + 56 + statusCursor * 10, g);
		
		g.setColor(0x6b, 0x4a, 0x52);
		g.drawLine(sx2, sy2 + 100 - 13, sx2 + 120, sy2 + 100 - 13);
		
		drawEnglish(helpStatus[statusTop + statusCursor], sx2 + 5, sy2 + 100 - 11, g);
	}
	
	static int statusCursor = 0;
	static int statusTop = 0;
	/**
	 * The window scrolls over six stats: statusTop ranges 0 to 3 and the cursor 0 to 2, so top 3
	 * with cursor 2 selects the sixth stat.
	 */
	void keyStatus(int key) {
		switch(key) {
			case UP:
				if(statusCursor > 0)
					statusCursor--;
				else
				{
					if(statusTop > 0)
					{
						statusTop--;
						statusCursor = 0;
					}
				}
				break;
			case DOWN:
				if(statusCursor < 2)
					statusCursor++;
				else
				{
					if(statusTop + statusCursor < 5)
					{
						statusTop++;
						statusCursor = 2;
					}
				}
					
				break;
			case FIRE:
				
				// FIRE spends one point on the selected stat and does nothing without points.
				if(STATUS_POINT <= 0)
					return;
										
				switch(statusTop + statusCursor)
				{
					case 0:
				
						STR++;
						break;						
					case 1:
						VIT++;
						break;						
					case 2:
						INT++;
						break;				
					case 3:
						DEX++;
						break;						
					case 4:
						LUK++;
						break;						
					case 5:
						AGI++;
						break;
				}
				
				STATUS_POINT--;
				break;
		}		
	}
    
    	static int skillCursor = 0;
	static int skillTop = 0;
	/**
	 * Pairs per skill: the full name at 2 * i and the short shortcut label at 2 * i + 1.
	 */
	final static String[] skill_names = {"SWORD.M","S.M","BASH","B.S","PROVOK","P.V","MAGNUM.B","M.B"};
	void drawSkillStatus(Graphics g) {
		int sy2 = _cy - 50;
		int sx2 = _cx - 60;	
		
		// Shows three of the four skills; a level of -1 means not learned and is drawn as
		// drawNumber receives it.
		for(int i=skillTop; i<skillTop + 3; i++){
			drawEnglish(skill_names[i * 2],sx2 + 10,sy2 + 55 + (i - skillTop) * 10,g);
			drawNumber(SKILLS[i],sx2 + 10+54+3, sy2 + 55 + (i - skillTop) * 10, g, 0, false);
		}
		drawGameBox(sx2 + 80, sy2 + 54 - 2, 38, 24, g);
		drawEnglish(baseText[13], sx2 + 85, sy2 + 55, baseText[13].length, g);
		drawNumber(SKILL_POINT, sx2 + 85 + (baseText[13].length * 6), sy2 + 55 + 10, g, 1, false);
		drawCursor(0, sx2 + 2, sy2 + 56 + skillCursor * 10, g);
		
		g.setColor(0x6b, 0x4a, 0x52);
		g.drawLine(sx2, sy2 + 100 - 13, sx2 + 120, sy2 + 100 - 13);
		drawEnglish(skill_help,sx2+5,sy2 + 100 - 11,g);
		if(slots[0] != 0)
		{
			drawEnglish(skill_names[(slots[0] - 1) * 2],sx2+5 + (helpStatus.length * 6),sy2 + 100 - 11,g);

		}
	}	
	static String skill_help = "SET(*) ";
	static final String passiv = "PASSIVE SKILL!!";
	
	/**
	 * STAR assigns the highlighted learned skill to the shortcut; skill 0 has no active use, so it
	 * only shows a message box, with current (3) as its slide-in frames.
	 */
	void keySkill(int key) {
		if(key == KEY_STAR)
		{			
		
			if(SKILLS[skillTop + skillCursor] == -1)
				return;
			
			// The shortcut stores skill index + 1 so that 0 can mean empty; keyChar reads 2, 3 and
			// 4.
			if(skillTop + skillCursor != 0)
				slots[0] = (byte) (skillTop + skillCursor + 1);
			else
			{
				setFieldMessageBox(passiv,_cx - 50,_cy - 8,100,16,current);
			}
			
			return;
		}		
		switch(key) {
			case UP:
				if(skillCursor > 0)
					skillCursor--;
				else
				{
					if(skillTop > 0)
					{
						skillTop--;
						skillCursor = 0;
					}
				}
				break;
			case DOWN:
				if(skillCursor < 2)
					skillCursor++;
				else
				{
					// skillTop stops at 1, so the four skills fit a three-row window.
					if(skillTop + skillCursor < 3)
					{
						skillTop++;
						skillCursor = 2;
					}
				}
					
				break;
			case FIRE:
				
				if(SKILLS[skillTop + skillCursor] == -1)
					return;
					
				if(SKILL_POINT <= 0)
					return;
					
				// Level 10 is the cap because skill_value holds ten levels per skill.
				if(SKILLS[skillTop + skillCursor] == 10)
					return;
				
				SKILLS[skillTop + skillCursor]++;
					
				SKILL_POINT--;

				break;
		}
	}    
	
	static int equipTop = 0;
	static int equipCursor = 0;
	
	void drawEquip(Graphics g) {
		int sy2 = _cy - 50;
		int sx2 = _cx - 60;	
		
		// Lists items 8 to 17; rows below 6 are weapons and the rest armour, marked by the first
		// or second icon when equipped.
		for(int i=equipTop; i<equipTop + 3; i++){
			drawEnglish(item_names[8 + i],sx2 + 15,sy2 + 55 + (i - equipTop) * 10,g);
	
			drawNumber(item_have[8 + i], (sx2 + 120) - 5, sy2 + 55 + (i - equipTop) * 10, g, 1, false);	

			
			if(nowArm[0] - 1 == i + 8)
				drawImage(imgs[ICON], sx2 + 2, sy2 + 56 + (i - equipTop) * 10 - 2, 0, 0, 12, 12, g);
			else if(nowArm[1] - 1 == i + 8)
				drawImage(imgs[ICON], sx2 + 2, sy2 + 56 + (i - equipTop) * 10 - 2, 12, 0, 12, 12, g);			
		}
		drawCursor(0, sx2 + 2, sy2 + 56 + equipCursor * 10, g);
		
		g.setColor(0x6b, 0x4a, 0x52);
		
		
		g.drawLine(sx2, (sy2 + 100) - 13, sx2 + 120, (sy2 + 100) - 13);
		if(equipTop + equipCursor < 6)
			drawEnglish(vill_storeString[5],sx2+5, (sy2 + 100) - 11, vill_storeString[5].length, g);
		else
			drawEnglish(vill_storeString[6],sx2+5, (sy2 + 100) - 11, vill_storeString[6].length, g);
		
		
		// Shows the selected item's value with the ATK or DEF label chosen above.
		drawNumber(item_value[((equipCursor + equipTop + 8)*4) + 3],sx2+5+(vill_storeString[6].length * 6), (sy2 + 100) - 11, g, 0, false);
	}	
	
	/**
	 * Rows run 0 to 9 for items 8 to 17; FIRE on an owned item equips it in its slot as item + 1,
	 * or clears the slot if that item is already equipped.
	 */
	void keyEquip(int key) {
		switch(key) {
			case UP:
				if(equipCursor > 0)
					equipCursor--;
				else if(equipTop > 0)
				{
					equipTop--;
					equipCursor = 0;
				}
				break;
			case DOWN:
				if(equipCursor < 2)
					equipCursor++;
				else if(equipTop + equipCursor < 9)
				{
					equipTop++;
					equipCursor = 2;
				}
				break;
			case FIRE:
				if(item_have[equipTop + equipCursor + 8] > 0)
				{
					if(equipTop + equipCursor < 6)
					{
						if(nowArm[0] == (byte) ((equipTop + equipCursor + 8) + 1))
							nowArm[0] = 0;
						else
							nowArm[0] = (byte) ((equipTop + equipCursor + 8) + 1);
					}	
					else
					{
						if(nowArm[1] == (byte) ((equipTop + equipCursor + 8) + 1))
							nowArm[1] = 0;
						else
							nowArm[1] = (byte) ((equipTop + equipCursor + 8) + 1);
					}	
				}
				
				break;
		}
	}
	
	
	static int itemCursor = 0;
	static int itemTop = 0;
	/**
	 * Item index used throughout: four entries per item in item_value and one count in item_have.
	 */
	final static String[] item_names = {"RED POTION","BLUE POTION","WHITE POTION","NEC.WISDOM","GARLET","MUSH.SPORE","TENTACLE","NIPPER","KATANA","BASTARD.S","TWO-HANDED.S","EXECUTIONER","KATZBALGER","BALMUNG","BREASTPLATE","ARMOR","MAIL","PLATE"};
	// price, weight, type (0:HP 1:quest 2:weapon 3:armor 4:SP), value
	final static int[] item_value = { 
			40,10,0,40, //RED POTION
			50, 20, 4, 50, //BLUE POTION
			100, 20, 0, 100, //WHITE POTION
			4, 1, 1, 0, //NEC.WISDOM
			8, 1, 1, 0, //GARLET
			16, 2, 1, 0, //MUSH.SPORE
			20, 2, 1, 0,//TENTACLE
			40, 4, 1, 0,//NIPPER
			500, 20, 2, 10, //KATANA
			3000, 30, 2, 20, //BASTARD.S
			7000, 50, 2, 50, //TWO-HANDED.S
			15000, 60, 2, 80, //EXECUTIONER
			30000, 80, 2, 110, //KATZBALGER 
			50000, 100, 2, 150, //BALMUNG
			3000, 30, 3, 10, //BREASTPLATE
			11000, 40, 3, 20, //ARMOR
			30000, 50, 3, 35, //MAIL
			45000, 70, 3, 60 //PLATE
	};
	/**
	 * Counts per item index, stored as bytes.
	 */
	static byte[] item_have = new byte[item_names.length];
	
	void drawItem(Graphics g) {
		int sy2 = _cy - 50;
		int sx2 = _cx - 60;	
		
		// Shows three of the first eight items: potions and quest items.
		for(int i=itemTop; i<itemTop + 3; i++){
			drawEnglish(item_names[i],sx2 + 10,sy2 + 55 + (i - itemTop) * 10,g);
	
			drawNumber(item_have[i], (sx2 + 120) - 5, sy2 + 55 + (i - itemTop) * 10, g, 1, false);					
		}
		drawCursor(0, sx2 + 2, sy2 + 56 + itemCursor * 10, g);
		
		g.setColor(0x6b, 0x4a, 0x52);
		
		
		g.drawLine(sx2, (sy2 + 100) - 13, sx2 + 120, (sy2 + 100) - 13);
		
		if(itemTop + itemCursor < 3)
			drawEnglish(itemStr[0],sx2+5,sy2 + 100 - 11, g);
		else
			drawEnglish(itemStr[1],sx2+5,sy2 + 100 - 11, g);
			
		
	}	
	String[] itemStr = {"FIRE - USE", "QUEST ITEM"};
	/**
	 * Rows run 0 to 7; only rows 0 to 2 are usable potions, and using one spends a unit only if
	 * the player has it.
	 */
	void keyItem(int key) {

		switch(key) {
			case UP:
				if(itemCursor > 0)
					itemCursor--;
				else if(itemTop > 0)
				{
					itemTop--;
					itemCursor = 0;
				}
				break;
			case DOWN:
				if(itemCursor < 2)
					itemCursor++;
				else if(itemTop + itemCursor < 7)
				{
					itemTop++;
					itemCursor = 2;
				}
				break;
			case FIRE:
				if(itemCursor + itemTop < 3)
				{
					if(item_have[itemCursor + itemTop] > 0)
					{
						item_have[itemCursor + itemTop]--;
						
						switch(itemCursor + itemTop)
						{
							// HP
							case 0:
							case 2:
								// The item's value is added and clamped: a red potion adds 40, so
								// 30 of 40 HP becomes 70 and is cut back to 40.
								HP += item_value[(itemCursor + itemTop) * 4 + 3];
								if(HP > getMaxHP())
									HP = (short) getMaxHP();
								break;
							case 1:
								SP += item_value[(itemCursor + itemTop) * 4 + 3];
								if(SP > getMaxSP())
									SP = (short) getMaxSP();
								break;
						}
					}
				}
				break;
		}		
	}    

	/**
	 * Entries 4 and 5 are the alternate labels drawSystemMenu uses for rows 1 and 2 when an option
	 * is off.
	 */
	static String[] systemMenu = {"SAVE","SOUND ON","SPEED FAST","GAME EXIT","SOUND OFF","SPEED SLOW"};
	static int systemCursor = 0;
	static String save_done = "Game saved"; 
	void drawSystemMenu(Graphics g) {
		int sy2 = _cy - 50;
		int sx2 = _cx - 60;	
		
		for(int i=0; i<4; i++){
			int menu_in = i;
			
			if(i==1)
			{
				if(!isSound)
					menu_in = i + 3;
			}
			if(i==2)
			{
				if(!isSpeedFast)
					menu_in = i + 3;
			}
			drawEnglish(systemMenu[menu_in],sx2 + 15,sy2 + 55 + i * 10,g);
		}
		drawCursor(0, sx2 + 2, sy2 + 56 + systemCursor * 10, g);
	}	
	
	/**
	 * Same actions as the Kafra menu without load; saving shows a message box with a 3-frame
	 * slide.
	 */
	void keySystemMenu(int key) {
		switch(key) {
			case UP:
				if(systemCursor > 0)
					systemCursor--;
				break;
			case DOWN:
				if(systemCursor < 3)
					systemCursor++;
				break;
			case FIRE:
				switch (systemCursor)
				{
					case 0:
						save();
						setFieldMessageBox(save_done,_cx - 50,_cy - 8,100,14,3);
						break;
						
					case 1:
						isSound = !isSound;
						saveOption();
						break;
					case 2:
						isSpeedFast = !isSpeedFast;
						saveOption();
						break;

					case 3:
						stop(true);
					
						RagSword._this.notifyDestroyed();
						break;
				}
				break;
		}		
	}    
    
	/**
	 * HUD label rows drawn with a count; spaces leave room for bars and numbers.
	 */
	static char[][] uiText = {{'H', 'P', ' ', ' ', ' ', ' '}, {'S', 'P', ' ', ' ', ' ', ' '}, {'L', 'v', '.', ' ', ' ', '(', ' ', ' ', '%', ')'}, {'*'}, {'Z', 'e', 'n', 'y'}, {'S', '.', 'S', 'h', 'o', 't' }, {'C', '.', 'R', 'e', 'v'}, {'#', 'M', 'E', 'N', 'U'}};
	void drawUI(Graphics g) {
		int sx = _cx - 64;
		int sy = getHeight() - 20;
		// The HUD sits 20 pixels above the bottom, but on screens taller than 176 it stays at 156,
		// under the 176-pixel play area.
		if(getHeight() > 176)
			sy = 156;
		drawEnglish(uiText[0], sx + 5, sy, uiText[0].length, g);
		g.setColor(255, 255, 255);
		g.fillRect(sx + 5 + 10 + 4, sy, 20, 9);
		g.setColor(200, 0,0);
		// Bar width is the percentage scaled to 18 pixels: 20 of 40 HP gives 50 percent and 9
		// pixels.
		g.fillRect(sx + 5 + 10 + 4 + 1, sy + 1, (HP * 100 / getMaxHP() * 18 / 100) , 7);
		drawEnglish(uiText[1], sx + 5, sy + 11, uiText[0].length, g);
		g.setColor(255, 255, 255);
		g.fillRect(sx + 5 + 10 + 4, sy + 11, 20, 9);
		g.setColor(0, 0, 255);
		g.fillRect(sx + 5 + 10+ 4 + 1, sy + 11 + 1, (SP * 100 / getMaxSP() * 18 / 100) , 7);		
		
		drawEnglish(uiText[2], sx + 128 - 60 + 2, sy, uiText[2].length, g);
		drawNumber(LEVEL, sx + 128 - 30 + 2, sy, g, 1, false);
		
		// Same next-level threshold as putExp; at LEVEL 5 it is 62 - 50 + 5 + 10 = 27, so 20 EXP
		// shows 74 percent, capped at 99.
		int num = (LEVEL * LEVEL * LEVEL / 2) - (2 * (LEVEL * LEVEL)) + LEVEL + 10;
		int num2 = 0;
		if(EXP == 0)
			num2 = 0;
		else
			num2 = (EXP * 100) / num;
		if(num2 >= 100)
			num2 = 99;
		drawNumber(num2, sx + 128 - 12+2, sy, g, 1, false);
		
		
		
		if(slots[0] != 0)
		{
			drawEnglish(uiText[3], sx + 128 - 24, sy - 10, uiText[3].length, g);
			drawEnglish(skill_names[(slots[0] - 1) * 2 + 1], sx + 128 - 24 + (uiText[3].length * 6), sy - 10, g);
		}
		
		
		drawEnglish(uiText[4], sx + 128 - 24, sy + 11, uiText[4].length, g);
		drawNumber(ZENY, sx + 128 - 24 - 3, sy + 11, g, 1, false);
		

		drawEnglish(uiText[7], 3, 3, uiText[7].length, g);
	}
	/**
	 * dir is 0 left, 1 right, 2 up, 3 down; action is 0 idle, 1 walking, 4 attack, 7 hit, 8 dying,
	 * 9 recovering, 10 to 12 skills; plX and plY are the feet position within the 128 by 128
	 * screen.
	 */
	static int dir = 0;
	static int action = 0;
	static int plX = 0;
	static int plY = 0;
	static int plAniTurn = 0;
	
    static long healCurrent = 0;	
	/**
	 * Last plAniTurn for actions 10, 11 and 12 before the action ends.
	 */
	static byte[] skillTurn = { 5, 0, 8};
    static String sp_str = "Not enough SP!";
	
	/**
	 * Advances the player by one frame for the current action, draws the matching sprite frame,
	 * then checks for leaving the screen.
	 */
	void drawChar(Graphics g){
		Image img = imgs[PLAYER];
		switch(action) {
			case 0:
				// While below full HP or SP, idling starts recovery on every 30th turn.
				if(getMaxHP() > HP || getMaxSP() > SP)
				{
					if(turn % 30 == 0)
					{
						action = 9;
						addEffect(EFFECT_RECOVER, plX - 16, plY - 14);
					}
				}
				if(action == 0)
				{
					plAniTurn = 1;
					break;
				}
				break;
			case 1:
				switch(dir) {
					case 0:
						// left
						if(availableMoveTile(plX, plY, -4, 0))				
							plX-=4;
						break;
					case 1:
						// right
						if(availableMoveTile(plX, plY, 4, 0))										
							plX+=4;					
						break;
					case 2:
						// up
						if(availableMoveTile(plX, plY, 0, -4))										
							plY-=4;					
						break;
					case 3:
						// down
						if(availableMoveTile(plX, plY, 0, 4))
							plY+=4;		
						break;
				}					
				break;
			case 9:
		
				if(turn % 15 == 0)
				{
					addEffect(EFFECT_RECOVER, plX - 16, plY - 14);
				}
				
				// Every 500 ms recovery adds 1 HP and 1 + INT / 10 SP, clamped to the maximums,
				// and ends when both are full; at INT 20 SP rises by 3.
				if(System.currentTimeMillis() - healCurrent >= 500)
				{
					if(getMaxHP() > HP)
						HP+=1;
					if(getMaxSP() > SP)
						SP+=1+(INT/10);
					
					if(getMaxHP() < HP)
						HP = (short) getMaxHP();
					if(getMaxSP() < SP)
						SP = (short) getMaxSP();
					
					if(getMaxHP() == HP && getMaxSP() == SP)
							action = 0;
				
					healCurrent = System.currentTimeMillis();
				}
				break;
		}
		if(action < 4)
		{
			// Walking frames are 16 pixels wide, three per direction, cycling plAniTurn 0, 1, 2.
			drawImage(img, _cx - 64 + plX - 8, _cy - 65 + plY - 25, 16 * ((dir * 3) + plAniTurn), 0, 16, 30, g);
			plAniTurn++;
			if(plAniTurn > 2)
				plAniTurn = 0;
		}
		else
		{
			if(action == 4 || action == 10 || action == 11 || action == 12)
			{
				// Attack and skill frames start at x 192 in the player strip, 25 pixels wide per
				// direction.
				int add = 192;
				if(action == 12)
				{
					if(plAniTurn >= 0)
					{					
						if(plAniTurn < 5)
							drawImage(imgs[MAGNUM_IMG], (_cx - 21) - 64 + plX, _cy - 65 + plY - 19, 42 * (plAniTurn == 0?0:1), 0, 42, 38, g);

						if(plAniTurn > 0 && plAniTurn < 5)
						{
							// Magnum hits on frames 1 to 4, four times in all.
							hitMonstersInRange();
						}						
					}
				}
				
				if(plAniTurn == 0)
				{
					drawImage(img, _cx - 64 + plX - 8, _cy - 65 + plY - 30, 16 * ((dir * 3) + plAniTurn), 0, 16, 30, g);
				}
				else if(plAniTurn >= 1)
				{
				
					switch(dir)
					{
						case 0:
							drawImage(img, _cx - 64 + plX - 16, _cy - 65 + plY - 30, add + 0, 0, 25, 30, g);
							break;
						case 1:
							drawImage(img, _cx - 64 + plX - 8, _cy - 65 + plY - 30, add + 25, 0, 25, 30, g);
							break;
						case 2:
							drawImage(img, _cx - 64 + plX - 13, _cy - 65 + plY - 30, add + 75, 0, 25, 30, g);
							break;
						case 3:
							drawImage(img, _cx - 64 + plX - 13, _cy - 65 + plY - 25, add + 25 + 25, 0, 25, 30, g);
							break;
					}
					
				}
				if(action == 10)
				{
					
					if(plAniTurn >= 1)
					{
						// Bash hits on every frame from 1 to 5, five times in all.
						drawImage(imgs[BASH], (_cx - 21) - 64 + plX, _cy - 65 + plY - 38, 0, 0, 51, 52, g);
						hitMonstersInRange();
					}
				}
				else if(action == 11)
				{
					if(plAniTurn >= 0)
					{
						drawImage(imgs[BASH], (_cx - 21) - 64 + plX, _cy - 65 + plY - 38, 0, 0, 51, 52, g);
						// Provoke marks all three slots and ends after one frame, since its
						// skillTurn is 0.
						for(int i=0; i<3; i++)
						{
							monsterProvoked[i] = true;
						}
						
						play(3);
					}
				}
				plAniTurn++;
				// A plain attack ends after frame 1 and lands its single hit then; skills end
				// after frame 5, 0 or 8.
				if(plAniTurn > (action == 4?1:skillTurn[action - 10]))
				{					
					if(action == 4)
						hitMonstersInRange();
					plAniTurn = 0;
					action = 0;
				}
			}
			else if(action == 7)
			{
				drawImage(img, _cx - 64 + plX - 13, _cy - 65 + plY - 30, 292 + 25 * (dir < 2?0:1), 0, 25, 30, g);
				plAniTurn++;
				if(plAniTurn > 1)
				{
					plAniTurn = 0;
					action = 0;
				}
			}
			else if(action == 8)
			{
				// Dying shows five frames, then returns to the village with half HP and SP and 10
				// percent less EXP: 95 EXP becomes 95 - 9 = 86.
				drawImage(img, _cx - 64 + plX - 13, _cy - 65 + plY - 30, 342, 0, 25, 30, g);
				plAniTurn++;
				if(plAniTurn > 4)
				{
					plAniTurn = 0;
					action = 0;
					HP = (short) (getMaxHP() / 2);
					SP = (short) (getMaxSP() / 2);
					
					EXP -= EXP / 10;
					setVillageMode();
				}
			}
			else if(action == 9)
			{
				drawImage(img, _cx - 64 + plX - 13, _cy - 65 + plY - 25, 367, 0, 25, 30, g);
			}
		}
		// Runs every frame for every action.
		NextField();
	}
	
	/**
	 * Applies the current action's hit to each active monster within a square range: 20 pixels for
	 * attack, 25 for bash, 24 for magnum.
	 */
	void hitMonstersInRange()
	{
		
		int l = 0;
		switch(action)
		{
			case 4:
				l = 20;
				break;
			case 10:
				l = 25;
				break;
			case 12:
				l = 24;
				break;
		}
		for(int i=0; i<3; i++)
		{
			if(monsterAction[i] == -1)
				continue;
			if(Math.abs(plX - monsterX[i]) < l && Math.abs(plY - monsterY[i]) < l)
			{
				int damage = 0;
				if(action == 10)
				{
					// Bash rolls attack and adds its skill value, without subtracting monster
					// defence.
					damage = getAtkMin() + getRandom(getAtkMax() - getAtkMin()) + getSkillValue(1, false);
				}
				else if(action == 12)
				{
					// Magnum deals a fixed skill value and costs HP as value / 18, never taking HP
					// below 1: level 1 deals 130 and costs 7 HP.
					damage = getSkillValue(3, false);					
					HP -= getSkillValue(3, false) / 18;
					if(HP <= 0)
						HP = 1;
				}
				
				if(action == 4)
				{
					// A plain attack crits with getCritical percent chance for full max attack,
					// ignoring defence; otherwise it rolls between min and max and subtracts the
					// monster's defence. Provoked targets take the provoke value extra.
					if(getRandom(100) < getCritical())
					{
						damage = getAtkMax();
						if(monsterProvoked[i])
							damage += getSkillValue(2, false);
					}
					else
					{
						damage = (getAtkMin() + getRandom((getAtkMax() - getAtkMin())));
						if(monsterProvoked[i])
							damage += getSkillValue(2, false);
						
						damage = damage - getMonDef(monsterNo[i]);
						
					}
					
				}
				if(damage <= 0)
					damage = 1;
				// The monster may still dodge with its flee percent, turning any damage into a
				// miss.
				if(getRandom(100) < getMonFlee(monsterNo[i]))
				{
					play(7);
					addEffect(EFFECT_MISS, monsterX[i], monsterY[i] - 20);
				}
				else
				{
					play(2);
					// Damage equal to max attack shows the critical mark instead of a number.
					if(damage == getAtkMax())
						addEffect(EFFECT_CRITICAL, monsterX[i], monsterY[i] - (getMonHeight(monsterNo[i])>>1));
					else
					{
						addEffect(EFFECT_HIT, monsterX[i], monsterY[i] - 20);
						addNumberEffect(damage, monsterX[i], monsterY[i] - (getMonHeight(monsterNo[i])>>1), 0);
					}
					
					monsterHp[i] -= damage;
					
					// A monster dies only below zero HP; it gives level * 3 zeny, its EXP and a
					// chance at an item.
					if(monsterHp[i] < 0)
					{
						ZENY += getMonLevel(monsterNo[i]) * 3;
						monsterAction[i] = -1;
						putExp(getMonExp(monsterNo[i]));
						
						getRandomItem(monsterNo[i], false);
					}						
					else
					{
						// A surviving monster is knocked back to idle unless it is in action 3.
						if(monsterAction[i] != 3)
							monsterAction[i] = 0;
					}
				}
			}
		}
	}

	/**
	 * Exit tiles return to the village; otherwise leaving the screen on one side moves one screen
	 * over and enters on the opposite side.
	 */
	void NextField() {
		
		if(isExitTile(plX, plY))
		{
			current = 2;
			setVillageMode();
			return;
		}
		
		if(plX < 0)
		{
			// Walking off the left edge moves to screen MAPX - 1 at x 128, then new monsters spawn
			// there.
			MAPX--;
			plX = 128;
			initMon();
		}
		if(plX > 128)
		{
			MAPX++;
			plX = 0;
			initMon();
		}
		if(plY < 0)
		{
			MAPY--;
			plY = 128;
			initMon();
		}
		if(plY > 128)
		{
			MAPY++;
			plY = 0;
			initMon();
		}		
	}

	void keyChar(int key) {
		
		// Input is ignored while attacking, stunned or dying (actions 2..8) and casting (10..12).
		// Walking, idling and recovery can be interrupted.
		if((action < 9 && action > 1) || action > 9)
			return;		
		
		switch(key) {
			case UP:
				// Pressing the direction already being walked stops the walk; any other direction
				// starts walking that way.
				if(dir == 2 && action == 1)
				{
					action = 0;
					return;
				}
				action = 1;
				plAniTurn = 0;
				dir = 2;					
				break;
			case LEFT:
				if(dir == 0 && action == 1)
				{
					action = 0;
					return;
				}				
				action = 1;
				plAniTurn = 0;
				dir = 0;		
				break;
			case RIGHT:
				if(dir == 1 && action == 1)
				{
					action = 0;
					return;
				}					
		
				action = 1;
				plAniTurn = 0;
				dir = 1;						
			
				break;
			case DOWN:
				if(dir == 3 && action == 1)
				{
					action = 0;
					return;
				}					
			
				action = 1;
				plAniTurn = 0;
				dir = 3;			
			
				break;
			case FIRE:
			
				// FIRE starts a plain attack unless one is already running.
				if(action == 4)
				{
					break;
				}
			
				action = 4;
				plAniTurn = 0;
				break;
	
		}
		// The shortcut casts only with enough SP, paying the cost up front; otherwise a message
		// box shows instead.
		if(key == KEY_STAR)
		{
			if(slots[0] == 2)
			{
				if(SP >= getSkillValue(1, true))
				{
					action = 10;
					plAniTurn = 0;
					SP-= getSkillValue(1, true);
				}
				else
				{
					setFieldMessageBox(sp_str,_cx - 50,_cy - 10,100,20,5);
				}
			}
			else if(slots[0] == 3)
			{
				if(SP >= getSkillValue(2, true))
				{
					action = 11;
					plAniTurn = 0;
					SP-= getSkillValue(2, true);
				}
				else
				{
					setFieldMessageBox(sp_str,_cx - 50,_cy - 10,100,20,5);
				}
			}
			else if(slots[0] == 4)
			{
				if(SP >= getSkillValue(3, true))
				{
					action = 12;
					plAniTurn = 0;
					SP-= getSkillValue(3, true);
				}
				else
				{
					setFieldMessageBox(sp_str,_cx - 50,_cy - 10,100,20,5);
				}
			}
		}
	}

	/**
	 * Reads the object layer under the pixel; object values 8 to 11 are exits.
	 */
	boolean isExitTile(int x,int y) {
		int map = maps[MAPY * 48 * 8 + MAPX * 8 + (x / 16 + (y / 16) * 48)  + 48 * 48] - 1;
		if(map >=7  && map <= 10)
			return true;
		return false;
	}	
	
	/**
	 * Blocks leaving the outer screens of the grid, then checks the tile at the target pixel: a
	 * ground tile with a nonzero tileMove entry or an object with a nonzero objMove entry blocks;
	 * object 0 means none.
	 */
	boolean availableMoveTile(int x, int y, int nx, int ny) {
		int map_tId, map_oId;
		if(x+nx <= 0 && MAPX == 0)
			return false;
		if(y+ny <= 0 && MAPY == 0)
			return false;
		if(x+nx >= 128 && MAPX == 5)
			return false;
		if(y+ny >= 128 && MAPY == 5)
			return false;		
	
		map_tId = maps[MAPY * 48 * 8 + MAPX * 8 + ((x + nx)/16 +(y + ny)/16 * 48)] - 1;
		map_oId = maps[MAPY * 48 * 8 + MAPX * 8 + ((x + nx)/16 +(y + ny)/16 * 48) + 48 * 48] - 1;
		
		if((tileMove[map_tId] != 0 || (map_oId != -1 && objMove[map_oId] != 0)))
			return false;
		else {
			return true;
		}
	}
	
	/**
	 * Tests the tile under the point itself, used to place spawning monsters.
	 */
	boolean isAvailableTile(int x, int y) {
		
		if (availableMoveTile(x, y, 0, 0)) {
			
			return true;
		}	
		return false;	
	}	
	
	final static int STUFFY_LEFT =     0x1000;
	final static int STUFFY_RIGHT =    0x0100;
	final static int STUFFY_UP =       0x0010;
	final static int STUFFY_DOWN =     0x0001;	
	
	/**
	 * Blocking flag per ground tile value - 1.
	 */
	final static int[] tileMove = { 	
		0xffff, 0xffff, 0xffff, 0xffff, 0xffff, 0xffff,0xffff,0xffff,0xffff,0xffff,0xffff,0xffff,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0xffff
	};
	/**
	 * Blocking flag per object value - 1.
	 */
	final static int[] objMove = { 	
		0x0,0x0,0xffff,0x0,0x0,0xffff,0x0,0x0,0x0,0x0,0xffff,0xffff,0xffff,0xffff,0x0,0xffff,0x0,0x0,0x0,0xffff,0x0
		
	};	
	
	/**
	 * Five bytes per monster type: frame width, frame height, walking frames, attack frames and a
	 * type byte.
	 */
	static byte[] monImgInfo = { 7,8,1,0,0,19,13,2,1,1,30,22,2,2,1,22,26,2,2,1,16,18,2,0,1,31,28,1,1,1,16,24,2,2,1,19,22,2,1,1,14,17,1,1,1,32,24,2,2,1,30,29,2,1,1};	
	static int getMonWidth(int value) {
		return monImgInfo[value * 5 + 0];

	}
	
	/**
	 * Height comes from the loaded image, not the table.
	 */
	static int getMonHeight(int value) {
		return imgs[MONIMG + value].getHeight();
	}
	
    static int getMonWalkingMaxFrame(int value) {
		return monImgInfo[value * 5 + 2];

	}
	
	static int getMonAttackMaxFrame(int value) {
		return monImgInfo[value * 5 + 3];

	}
	
	static int getMonType(int value) {
		return monImgInfo[value * 5 + 4];

	}
    
    boolean isQuestMessage = false;
    
    /**
     * Called with isAuthor false from kills; while a quest is active the kill may count toward it,
     * and otherwise the monster's drop rate decides a random item.
     */
    void getRandomItem(int value, boolean isAuthor) {
		int con = -1;
		
		if(isQuestMessage)
			return;
		
		// Quest progress is checked only while a quest is active (questState 1) and only for real
		// kills. The message flag stops further drops until the "MISSION COMPLETE" box is closed.
		if(!isAuthor && questState == 1)
		{
			switch(questNo)
			{
				case 0:
					// Garlets drop half the time if there is room; the one that reaches 20
					// completes the quest at once, while earlier ones go through the normal drop
					// below.
					if(getRandom(100) < 50 && WEIGHT + item_value[13] <= getMaxWeight())
					{
						con = 4;
						if(item_have[con] >= 19)
						{
							item_have[con] += 1;
							setFieldMessageBox("MISSION COMPLETE!",_cx - 50,_cy - 10,100,20,5);
							isQuestMessage = true;
							return;	
						}						
					}
					break;
				case 1:
					// Kills of type 4 only count and return, so they give no item drop while this
					// quest is active.
					if(value == 4)
					{
						questKillCount++;
						if(questKillCount >= 30)
						{
							setFieldMessageBox("MISSION COMPLETE!",_cx - 50,_cy - 10,100,20,5);
							isQuestMessage = true;
							return;	
						}
						return;
					}
					break;
				case 2:
					if(value == 9)
					{
						questKillCount++;
						if(questKillCount >= 10)
						{
							setFieldMessageBox("MISSION COMPLETE!",_cx - 50,_cy - 10,100,20,5);
							isQuestMessage = true;
							return;	
						}							
					}
					break;
				case 3:
					if(value == 6)
					{
						questKillCount++;
						if(questKillCount >= 40)
						{
							setFieldMessageBox("MISSION COMPLETE!",_cx - 50,_cy - 10,100,20,5);
							isQuestMessage = true;
							return;	
						}							
					}
					break;
				case 4:
					if(getRandom(100) < 30 && WEIGHT + item_value[13] <= getMaxWeight())
					{
						con = 3;
						if(item_have[con] >= 29)
						{
							item_have[con] += 1;
							setFieldMessageBox("MISSION COMPLETE!",_cx - 50,_cy - 10,100,20,5);
							isQuestMessage = true;
							return;	
						}						
					}
					break;
				case 5:
					if(value == 10)
					{
						questKillCount++;
						if(questKillCount >= 10)
						{
							setFieldMessageBox("MISSION COMPLETE!",_cx - 50,_cy - 10,100,20,5);
							isQuestMessage = true;
							return;	
						}							
					}
					break;
			}
		}
		
		
		// Without a quest item, the monster's drop rate is a percent chance of one of items 0 to
		// 7.
		if(con == -1)
		{
			if(getRandom(100) < monDropRate[value])
			{
				con = getRandom(8);
			}
		}
		// A drop is kept only if its weight fits, then the weight total is rebuilt.
		if(con != -1  && WEIGHT + item_value[con * 4 + 1] <= getMaxWeight())
		{
			
			setFieldMessageBox("GOT " + item_names[con] + "!",_cx - 50,_cy - 10,100,20,5);
			item_have[con]++;
			createWeight();
		}
	}
	
	/**
	 * Drop chance in percent per monster type.
	 */
	final static byte[] monDropRate = {100,100, 25, 15, 100, 15, 10, 15, 10, 5, 3};
	/**
	 * monInfo holds nine values per monster type; each accessor reads one column.
	 */
	static int getMonDef(int value) {
		return monInfo[value * 9 + 4];

	}		
	static int getMonMinAtk(int value) {
		return monInfo[value * 9 + 2];

	}	
	static int getMonMaxAtk(int value) {
		return monInfo[value * 9 + 3];

	}	
	
	static int getMonFlee(int value) {
		return monInfo[value * 9 + 6];

	}
	static int getMonCri(int value) {
		return monInfo[value * 9 + 7];

	}		
	
	static int getMonLevel(int value) {
		return monInfo[value * 9 + 0];
	}
	
	static int getMonExp(int value) {
		return monInfo[value * 9 + 8];
	}
    
	    final static short[] monInfo = {
		// Level, HP, Atk Min, Atk Max, Def, -, Flee, Critical, Exp
			1, 20, 0, 0, 50, 100, 10, 0, 1,
			3, 40, 3, 8, 2, 25, 5, 10, 3,
			7, 90, 9, 13, 4, 30, 10, 15, 7,
			25, 1500, 30, 50, 5, 35, 20, 30, 155,
			12, 225, 11, 20, 5, 20, 10, 20, 13,
			18, 400, 17, 35, 20, 0, 10, 20, 22,
			24, 700, 25, 45, 10, 25, 10, 25, 34,
			33, 950, 25, 60, 5, 80, 15, 35, 72,
			39, 1300, 40, 75, 10, 30, 10, 25, 140,
			46, 2100, 60, 100, 30, 80, 10, 30, 261,
			52, 4500, 150, 280, 50, 150, 25, 35, 390
	};		

   
    /**
     * Four candidate monster types for each of the 36 screens per floor, at MAPX * 4 + MAPY * 24.
     */
    static byte[][] monsterMap = {
        {0,3,3,4, 2,2,3,3, 2,2,3,3,  1,2,2,3, 0,2,2,3, 3,3,4,4, 0,3,3,4, 0,2,2,1, 1,2,2,1, 1,2,2,1, 1,2,2,3, 0,3,4,4, 0,3,3,4,  1,2,2,1, 0,1,1,1, 0,1,1,1,  1,2,2,1, 3,3,4,4, 3,3,4,4, 1,2,2,1, 0,1,1,1, 0,1,1,1, 1,2,2,1, 0,3,3,4, 0,3,4,4, 1,2,2,3, 1,2,2,1, 1,2,2,1, 0,2,2,1, 0,3,3,4, 3,3,4,4, 0,2,2,3, 1,2,2,3,  2,2,3,3, 2,2,3,3,  0,3,3,4,},
        {3,4,4,5, 3,4,5,5, 0,4,4,5, 4,4,5,5, 0,4,4,5, 0,3,3,4, 0,3,4,5,  3,4,4,5, 0,5,5,6, 3,4,4,5, 3,4,4,5, 3,3,4,4, 3,3,4,4,  0,5,5,6, 4,5,6,6, 4,5,6,6, 0,4,4,5, 0,3,3,4, 0,3,3,4, 4,5,5,6, 4,5,6,6, 4,5,6,6, 0,4,4,5, 3,3,4,4, 3,3,4,4, 0,3,4,5, 0,5,5,6, 3,4,4,5, 3,4,4,5, 0,3,4,5, 0,3,3,4, 0,3,4,5, 3,4,4,5, 0,4,4,5, 4,4,5,5, 3,4,4,5}, 
        {0,7,7,8, 6,6,7,7, 6,6,7,7,  5,6,6,7, 0,6,6,7, 7,7,8,8, 0,7,7,8, 0,6,6,5, 5,6,6,5, 5,6,6,5, 5,6,6,7, 0,7,8,8, 0,7,7,8,   5,6,6,5, 0,5,5,6, 0,5,5,5, 5,6,6,5,   7,7,8,8, 7,7,8,8, 5,6,6,5, 0,5,5,5, 0,5,5,6, 5,6,6,5, 7,7,8,8, 0,7,8,8, 5,6,6,7, 5,6,6,5, 5,6,6,5, 0,6,6,5, 0,7,7,8, 7,7,8,8, 0,6,6,7, 5,6,6,7, 6,6,7,7,  6,6,7,7, 0,7,7,8},
    };	
    
	static Image _nowMonImage = null;
	
	
	/**
	 * Parallel arrays for the three monster slots; monsterAction is -1 inactive, 0 idle, 1
	 * walking, 2 attacking, and 3 draws an overlay and survives hits.
	 */
	static int[] monsterNo = new int[3];
	static int[] monsterAction = new int[3];
	static int[] monsterX = new int[3];
	static int[] monsterY = new int[3];
	static int[] monsterDir = new int[3];
	static int[] monsterTurn = new int[3];
	static int[] monsterHp = new int[3];	
	static boolean[] monsterAngry = new boolean[3];
	static int[] monsterThinkTurn = new int[3];
	static boolean[] monsterProvoked = new boolean[3];
	static Image[] monImg = new Image[3];
	
    static Random ran = new Random();
    
	/**
	 * Returns 0 for a zero bound; otherwise the absolute remainder, so getRandom(3) gives 0, 1 or
	 * 2.
	 */
	int getRandom(int value) {
		int result = 0;
		if((result = ran.nextInt()) == 0 || value == 0)
			return 0;
		result = result % value;
		if(result < 0)
			result *= -1;
		return result;
	}	
	
	/**
	 * Fills the three slots from the screen's four candidates, starting at a random one and taking
	 * the next three in turn.
	 */
	void initMon() {
		setEffect();
		System.gc();
		int map = getRandom(4); // Random Mons
		for(int i=0; i<3; i++)
		{
			map++;
			if(map > 3)
				map = 0;
			// Floor 0, screen (2, 1), starting candidate 1: the slots read candidates 2, 3, 0 at 8
			// + 24 + candidate.
			monsterNo[i] = monsterMap[floor][MAPX * 4 + ((MAPY * 4) * 6) + map];
			// A monster more than five levels above the player is not spawned: at LEVEL 5 a level
			// 12 monster leaves its slot inactive.
			if(LEVEL < getMonLevel(monsterNo[i]) - 5)
			{
				monsterAction[i] = -1;
			}
			else
			{
				// From quest 2 on, the third slot may become type 9 (40 percent), and in quest 5
				// type 10 after a further 20 percent roll.
				if(questNo >= 2 && i==2)
				{
					if(getRandom(100) < 40)
					monsterNo[i] = 9;
				}
				if(questNo == 5 && i==2)
				{
					if(getRandom(100) < 20)
					monsterNo[i] = 10;
				}
				
				monsterAction[i] = 0;
				monsterDir[i] = 0;
				monsterTurn[i] = 0;
				monImg[i] = imgs[MONIMG+monsterNo[i]];
				monsterHp[i] = monInfo[(monsterNo[i] * 9) + 1];
				monsterAngry[i] = true;
				monsterThinkTurn[i] = 0;
				monsterProvoked[i] = false;

				// Tries random tile centres, 8 to 120 in steps of 16, until one is walkable.
				while(true)
				{			
					int x = getRandom(8) * 16 + 8;
					int y = getRandom(8) * 16 + 8;
					if(isAvailableTile(x, y))
					{
						monsterX[i] = x;
						monsterY[i] = y;
						break;
					}
				}	
			}
		}
		notifyMapUpdate = true;
	}
	
	/**
	 * Draws, moves and resolves each active slot for one frame; idle and provoked monsters then
	 * get a think step.
	 */
	void drawMonster(Graphics g) {
		int n = 0;
		for(int i=0; i<3; i++)
		{
			if(monsterNo[i] == -1 || monsterAction[i] == -1)
				continue;		
			if(monsterProvoked[i])
			{
				drawImage(imgs[PROVOKE_IMG], (_cx - 64 + monsterX[i]) - (getMonWidth(monsterNo[i])>>1) - 5, _cy - 64 + monsterY[i] - getMonHeight(monsterNo[i]) - 16, 10 * (turn % 2), 0 , 10, 16, g);
			}
		
			switch(monsterAction[i])
			{
				case 0:
					drawImage(monImg[i], (_cx - 64 + monsterX[i]) - (getMonWidth(monsterNo[i])>>1), _cy - 64 + monsterY[i] - getMonHeight(monsterNo[i]), n * getMonWidth(monsterNo[i]) * getMonWalkingMaxFrame(monsterNo[i])+ getMonWidth(monsterNo[i]) * monsterTurn[i], 0, getMonWidth(monsterNo[i]), getMonHeight(monsterNo[i]), g);
					if(monsterTurn[i] < getMonWalkingMaxFrame(monsterNo[i]) - 1)
						monsterTurn[i]++;
					else
						monsterTurn[i] = 0;
					break;
				case 1:
					// A provoked walker re-aims each frame along the axis where the player is
					// farther away.
					if(monsterProvoked[i])
					{
						if(Math.abs(monsterX[i] - plX) > Math.abs(monsterY[i] - plY))
						{
							if(monsterX[i] - plX > 0)
								monsterDir[i] = 0;
							else
								monsterDir[i] = 1;
						}
						else
						{
							if(monsterY[i] - plY > 0)
								monsterDir[i] = 2;
							else
								monsterDir[i] = 3;
						}						
					}						
			
					switch(monsterDir[i])
					{
						case 0:
							n = 0;
							// Walkers move 3 pixels a frame and fall back to idle at the 5 to 125
							// border or a blocked tile, so a walk lasts until something stops it.
							if(monsterX[i] - 3 < 5 || !availableMoveTile(monsterX[i], monsterY[i], -3, 0))
								monsterAction[i] = 0;
							else
								monsterX[i]-=3;
							break;
						case 1:
							n = 1;
							if(monsterX[i] + 3 >= 125 || !availableMoveTile(monsterX[i], monsterY[i], 3, 0))
								monsterAction[i] = 0;
							else
								monsterX[i]+=3;
							break;
						case 2:
							if(monsterY[i] - 3 < 5 || !availableMoveTile(monsterX[i], monsterY[i], 0, -3))
								monsterAction[i] = 0;
							else
								monsterY[i]-=3;
							break;
						case 3:
							if(monsterY[i] + 3 >= 125 || !availableMoveTile(monsterX[i], monsterY[i], 0, 3))
								monsterAction[i] = 0;
							else
								monsterY[i]+=3;
							break;
					}
					drawImage(monImg[i], (_cx - 64 + monsterX[i]) - (getMonWidth(monsterNo[i])>>1), _cy - 64 + monsterY[i] - getMonHeight(monsterNo[i]), (n * getMonWidth(monsterNo[i]) * getMonWalkingMaxFrame(monsterNo[i])) + getMonWidth(monsterNo[i]) * monsterTurn[i], 0, getMonWidth(monsterNo[i]), getMonHeight(monsterNo[i]), g);
					if(monsterTurn[i] < getMonWalkingMaxFrame(monsterNo[i]) - 1)
						monsterTurn[i]++;
					else
						monsterTurn[i] = 0;
					break;
				case 2:
					if(plX < monsterX[i])
						n = 0;
					else
						n = 1;
					// Attack frames follow both directions' walking frames in the strip; a type
					// with no attack frames reuses its walking frames.
					int a = 2 * ((getMonWidth(monsterNo[i]) * getMonWalkingMaxFrame(monsterNo[i]))) + getMonWidth(monsterNo[i]) * monsterTurn[i] + (n * getMonWidth(monsterNo[i]) * getMonAttackMaxFrame(monsterNo[i]));
					if(getMonAttackMaxFrame(monsterNo[i]) == 0)
						a = getMonWidth(monsterNo[i]) * monsterTurn[i] + (n * getMonWidth(monsterNo[i]) * getMonWalkingMaxFrame(monsterNo[i]));
					drawImage(monImg[i], (_cx - 64 + monsterX[i]) - (getMonWidth(monsterNo[i])>>1), _cy - 64 + monsterY[i] - getMonHeight(monsterNo[i]), a, 0, getMonWidth(monsterNo[i]), getMonHeight(monsterNo[i]), g);
					if(monsterTurn[i] < getMonAttackMaxFrame(monsterNo[i]) - 1)
						monsterTurn[i]++;
					else
					{
						// The blow lands when the attack animation ends, unless the player is
						// already being hit or dying.
						if(!(action == 8 || action == 7))
						{
							if(getRandom(100) < getFlee())
							{
								addEffect(EFFECT_MISS, plX, plY - 30 );
								
							}
							else
							{
								int end = 0;
								
								if(getRandom(100) < getMonCri(monsterNo[i]))
								{
									end = getMonMaxAtk(monsterNo[i]);
								}
								else
								{
									// A monster crit deals its max attack, otherwise the midpoint:
									// attack 11 to 20 gives 15; defence 12 leaves 3, and the
									// minimum is 1.
									end = getMonMinAtk(monsterNo[i]) + ((getMonMaxAtk(monsterNo[i]) - getMonMinAtk(monsterNo[i])) / 2);
								}
								
								int def = getDef();
								if(monsterProvoked[i])
								{
									// Provoke lowers the player's defence by a sixth of its value,
									// not below 0.
									def -= getSkillValue(2, false) / 6;
									if(def < 0)
										def = 0;
								}
								
								end = end - def;
								if(end <= 0)
									end = 1;
								HP -= end;
								
								if(HP <= 0)
								{
									HP = 0;
									action = 8;
									plAniTurn = 0;
								}
								else
								{
									addNumberEffect(end, plX, plY - 30, 1);
									action = 7;
								
								}
							}
							monsterTurn[i] = 0;
							monsterAction[i] = 0;
						}
					}					
					break;
				
				case 3:
					drawImage(monImg[i], (_cx - 64 + monsterX[i]) - (getMonWidth(monsterNo[i])>>1), _cy - 64 + monsterY[i] - getMonHeight(monsterNo[i]), n * getMonWidth(monsterNo[i]) * getMonWalkingMaxFrame(monsterNo[i])+ getMonWidth(monsterNo[i]) * monsterTurn[i], 0, getMonWidth(monsterNo[i]), getMonHeight(monsterNo[i]), g);
				
					drawImage(imgs[MAGNUM_IMG], _cx - 64 +  monsterX[i] - 8, _cy - 64 + monsterY[i] - getMonHeight(monsterNo[i]) - 12 , 17 * (monsterTurn[i] % 3), 0, 16, 12, g);
				
					if(monsterTurn[i] < getMonWalkingMaxFrame(monsterNo[i]) - 1)
						monsterTurn[i]++;
					else
						monsterTurn[i] = 0;
					break;
			}
			if(monsterAction[i] == 0 || monsterProvoked[i])
				think(i);			
		}
	}
    
    /**
     * Type 0 never acts. A near monster that is angry or provoked attacks on 1 in 5 calls and
     * otherwise only updates monsterDir from which side the player is on.
     */
    void think(int value) {
		int random = 0;
		if(monsterNo[value] == 0)
			return;
		if((monsterAngry[value] || monsterProvoked[value]) && Math.abs(plX - monsterX[value]) < 20 && Math.abs(plY - monsterY[value]) < 20)
		{
				random = getRandom(5);			
				
				if(random != 0)
				{
					if(plX - monsterX[value] < 0)
						monsterDir[value] = 1;
					else
						monsterDir[value] = 0;
					return;
				}
				else
				{
					monsterTurn[value] = 0;
					monsterAction[value] = 2;
					if(plX - monsterX[value] < 0)
						monsterDir[value] = 0;
					else
						monsterDir[value] = 1;									
					return;
				}			
		}
		
		
		// Otherwise a new random choice is made every fifth call: walk in one of four directions
		// or stand still.
		monsterThinkTurn[value]--;
	
		if(monsterThinkTurn[value] > 0)
			return;			
		
		random = getRandom(5);
		switch(random)
		{
			case 1: // LEFT
			case 2: // RIGHT
			case 3: // UP
			case 4: // DOWN
				monsterDir[value] = random - 1;
				monsterTurn[value] = 0;
				monsterAction[value] = 1;
				monsterThinkTurn[value] = 5;
				break;
							
			case 0: // STOP
				monsterTurn[value] = 0;
				monsterAction[value] = 0;
				monsterThinkTurn[value] = 5;
				break;			
		}
	}
	
    /**
     * Values stored in effectNo; -1 marks a free slot.
     */
    final static int EFFECT_NUMBER = 0;
	final static int EFFECT_CRITICAL = 1;
	final static int EFFECT_HIT = 2;
	final static int EFFECT_LEVELUP = 3;
	final static int EFFECT_MISS = 4;
	final static int EFFECT_RECOVER = 5;	
    final static int EFFECT_TEL = 6;
    
    
    /**
     * Twenty-slot ring buffer: each add takes slot effCurrent and wraps after 19, overwriting the
     * oldest effect when full.
     */
    static int[] effectNo = new int[20];
	static int[] effectValue = new int[20];
	static int[] effectTurn = new int[20];
	static int[] effectX = new int[20];
	static int[] effectY = new int[20];
	static int[] color = new int[20];
	static int effCurrent = 0;
	static int turn = 0;
	
    /**
     * Clears every slot, used on screen changes and spawns.
     */
    void setEffect() {
		for(int i=0; i<effectNo.length; i++) effectNo[i] = -1;
	}
	
	void addEffect(int No, int x, int y) {
		effectNo[effCurrent] = No;
		effectX[effCurrent] = x;
		effectY[effCurrent] = y;
		effectTurn[effCurrent] = 0;
		// effectValue holds the id for image effects; number effects store their value there
		// instead.
		effectValue[effCurrent] = No;
		effCurrent++;
		if(effCurrent > 19)
			effCurrent = 0;
	}
		
	/**
	 * type 1 draws the number in the second digit font, used for damage taken by the player.
	 */
	void addNumberEffect(int No, int x, int y, int type) {
		effectNo[effCurrent] = EFFECT_NUMBER;
		effectX[effCurrent] = x;
		effectY[effCurrent] = y;
		effectTurn[effCurrent] = 0;
		effectValue[effCurrent] = No;
		color[effCurrent] = type;
		effCurrent++;
		if(effCurrent > 19)
			effCurrent = 0;
	}
	
	/**
	 * Draws each live effect at field coordinates and advances it; each ends after its own frame
	 * count, and some drift upward 1 pixel a frame.
	 */
	void drawEffect(Graphics g) {
		for(int i=0; i<effectNo.length; i++)
		{
			if(effectNo[i] == -1)
				continue;
	
			switch(effectNo[i])
			{
				case EFFECT_NUMBER:
					drawNumber(effectValue[i], _cx - 64 +effectX[i], (_cy - 64 + effectY[i]) - effectTurn[i]++, g, 0,color[i] != 0);

					if(effectTurn[i] > 5)
						effectNo[i] = -1;
					break;
				case EFFECT_CRITICAL:
					g.drawImage(imgs[CRITICAL], (_cx - 64 + effectX[i]) - imgs[CRITICAL].getWidth() / 2, (_cy - 64 + effectY[i]) - imgs[CRITICAL].getHeight(), 0);
					if(effectTurn[i] > 5)
						effectNo[i] = -1;
					else
						effectTurn[i]++;
					effectY[i]--;
					
					break;	
				case EFFECT_HIT:
					drawImage(imgs[HIT], (_cx - 64 + effectX[i]) - (effectTurn[i] == 0?5:15), _cy - 64 + effectY[i], effectTurn[i] == 0?0:10, 0, effectTurn[i] == 0?10:30, 30, g);
					if(effectTurn[i] > 0)
						effectNo[i] = -1;
					else
						effectTurn[i]++;
					break;
				case EFFECT_LEVELUP:
					drawImage(imgs[LEVEL_ANGEL], (_cx - 64 + effectX[i]) - 25, (_cy - 64 + effectY[i]) - 31, effectTurn[i] * 50, 0, 50, 31, g);
					drawImage(imgs[LEVEL_FONT], (_cx - 64 + effectX[i]) - 22, (_cy - 64 + effectY[i]) - 10, 0, 0, 45, 10, g);
					if(effectTurn[i] > 3)
						effectNo[i] = -1;
					else
						effectTurn[i]++;
					effectY[i]--;
					break;					
				case EFFECT_MISS:
					
					drawImage(imgs[MISS], (_cx - 64 + effectX[i]) - 12, (_cy - 64 + effectY[i]) - 7, 0, 0, 23, 7, g);
					
					if(effectTurn[i] > 3)
						effectNo[i] = -1;
					else
						effectTurn[i]++;
					effectY[i]--;
					
					break;
				case EFFECT_RECOVER:
					drawImage(imgs[RECOVER_IMG], (_cx - 64 + effectX[i]) - 6, (_cy - 64 + effectY[i]) - 12, effectTurn[i] * 13, 0, 13, 12, g);
					if(effectTurn[i] > 2)
						effectNo[i] = -1;
					else
						effectTurn[i]++;
					break;
				case EFFECT_TEL:
					drawImage(imgs[TELE], (_cx - 64 + effectX[i]) - 17, (_cy - 64 + effectY[i]) - 15, effectTurn[i] * 36, 0, 35, 31, g);
					
					if(effectTurn[i] > 2)
						effectNo[i] = -1;
					else
						effectTurn[i]++;
					break;
			}
		}
	}
	/**
	 * Draws a 7 by 7 cursor frame chosen by type; moving cursors shift by turn % 3, leftward for
	 * type 0 and rightward otherwise.
	 */
	void drawCursor(int type, int x, int y, Graphics g, boolean move) {
		if(move)
			drawImage(imgs[0], x + (turn % 3 * (type == 0?-1:1)), y, type * 7, 0, 7, 7, g);
		else
			drawImage(imgs[0], x, y, type * 7, 0, 7, 7, g);
	}   
    
      
    void drawCursor(int type, int x, int y, Graphics g) {
		drawCursor(type, x, y, g,true);
	}    
	
	/**
	 * One frame: slow speed waits 100 ms first, then repaint and the next run are queued; turn
	 * wraps at ten million so modulo timings keep working.
	 */
	public void run()
	{
		if(!isSpeedFast)
		{
			try{
				Thread.sleep(100); 
			}
			catch(Exception e)
			{
			}
		}
			
		repaint();
		RagSword.dis.callSerially(this);
		turn++;
		if(turn > 10000000)
			turn = 0;
	}	
    
    	/**
    	 * Shows one frame of a sprite strip: clips to w by h at (cx, cy) and draws the image
    	 * shifted by (sx, sy), so with sx 32 and w 16 columns 32 to 47 appear; the clip is reset
    	 * afterwards.
    	 */
    	public void drawImage(Image img, int cx, int cy, int sx, int sy, int w, int h, Graphics g) {
	
		g.setClip(cx, cy, w, h);
		g.drawImage(img,cx - sx,cy - sy,0);
		g.setClip(0,0,getWidth(),getHeight());	
	}		
    
    	/**
    	 * Draws count characters in 6 by 9 glyph cells: lowercase, uppercase and digits from their
    	 * font strips, other symbols from the ETC strip at a fixed index; a space only advances,
    	 * '\n' stops drawing, and unlisted symbols use glyph 0.
    	 */
    	void drawEnglish(char[] chars, int x, int y, int count, Graphics g) {
		int width = 6;
		int height = 9;
		for(int i=0; i<count; i++) {
			if (chars[i] >= 'a' && chars[i] <= 'z') {
				g.setClip(x, y, width, height);
				g.drawImage(imgs[1], x - (chars[i] - 'a') * width, y, 0);
			} else if (chars[i] >= 'A' && chars[i] <= 'Z') {
				g.setClip(x, y, width, height);
				g.drawImage(imgs[3], x - (chars[i] - 'A') * width, y, 0);
			} else if (chars[i] >= '0' && chars[i] <= '9') {
				g.setClip(x, y, width, height);
				g.drawImage(imgs[NUMFONT], x - (chars[i] - '0') * width, y, 0);
			} else {
				
				if (chars[i] == '\n') {
					g.setClip(0, 0, getWidth(), getHeight());
					return;
				} 
				if(chars[i] == ' ') {
			
					x+=width;
					 continue;
				}
				
				int data = 0;
				switch (chars[i]) {					
					case '@': data = 2; break;
					case '!': data = 1; break;

				
					case '(': data = 9; break;
					case ')': data = 10; break;
					case '*': data = 8; break;
					case '-': data = 11; break;
					case '+': data = 12; break;
					case '=': data = 13; break;
					
					
					case '/': data = 14; break;
					case '#': data = 3; break;
					case '$': data = 4; break;
					case '%': data = 5; break;
					case '&': data = 7; break;
					case '^': data = 6; break;

					case '.': data = 16; break;
					case ',': data = 17; break;
					case '\'': data = 15; break;
	
					case '?': data = 18; break;

					case '_': data = 19; break;

						
					case '~': data = 0; break;
				}
			
				g.setClip(x, y, width, height);
				g.drawImage(imgs[ETC], (x) - (data * width), y, 0);
			}
			x+=width;
		}
		g.setClip(0, 0, getWidth(), getHeight());
	}    
	
    
    /**
     * Copies into the shared 100-character engStr buffer, so the string must fit it.
     */
    void drawEnglish(String word, int x, int y,Graphics g) {
		word.getChars(0, word.length(), engStr, 0);
		drawEnglish(engStr, x, y, word.length(), g);
	}   
	
    static char[] engStr = new char[100];	
    static byte[] number_Strs = new byte[20]; 
	/**
	 * Splits n into digits right to left into number_Strs and draws k 6-pixel digits; align 1
	 * makes x the right edge. For 305 the digits fill slots 17 to 19, k is 3, and x moves 18
	 * pixels left.
	 */
	void drawNumber(int n, int x, int y, Graphics g, int align,boolean isFont2) {
		int k=0;
		int i=0;	
		if(n != 0)
		{
			for(i=0; i<20; i++)
			{
				number_Strs[19-i] = (byte)(n%10);
				n = n/10;
				k++;
				if(n == 0)
					break;
			}
		}else {
			number_Strs[19] = 0;
			k=1;
			i=19;
		}
		i = 20 - k;		
		
		if(align == 1) x -= 6 * k;
		for(int j=0; j<k; j++)
		{
			if(!isFont2)
				drawImage(imgs[NUMFONT], x + (j*6), y, number_Strs[i + j] * 6, 0, 6, 9, g);
			else
				drawImage(imgs[NUMFONT2], x + (j*6), y, number_Strs[i + j] * 6, 0, 6, 9, g);
		}
	}
	
	/**
	 * Red panel with a three-line border.
	 */
	void drawGameBox(int x, int y, int w, int h, Graphics g) {
		g.setColor(200, 0, 0);
		g.fillRect(x, y, w, h);
		
		g.setColor(0x6b, 0x4a, 0x52);
		
		g.drawRect(x, y, w, h);
		g.drawRect(x + 2, y + 2 , w - 4, h - 4);
		
		g.setColor(0xff, 0xff, 173);
		g.drawRect(x + 1, y + 1 , w - 2, h - 2);		
	}

    /**
     * Sound numbers used here: 0 for screen music, 1 for the field, 2 for hits and EXP, 3 for
     * provoke, 6 for level up, 7 for misses.
     */
    void play(int soundNo)
	{
		if(isMIDP2)
			SOUND.getInstance().play(soundNo);
		else
			SOUNDt.getInstance().play(soundNo);
	}	
	void stop(boolean isAll)
	{		
		// Only a full stop does anything.
		if(isAll && isMIDP2)
			SOUND.getInstance().stop();
		else if(isAll)
			SOUNDt.getInstance().stop();
	}	
    
    	// LEVEL STAT
	int getMaxHP() {
		// 35 plus 5 per level plus level times VIT / 4: level 10 with VIT 9 gives 35 + 50 + 20 =
		// 105.
		int i = 35;
		i += LEVEL * 5;
		i += LEVEL * (VIT/4);
		return i;
	}
	
	int getMaxSP() {
		// 10 plus three times level times INT / 10, so INT below 10 adds nothing: level 10 with
		// INT 20 gives 70.
		int i = 10;
		
		i += 3 *(LEVEL * (INT/10));
		return i;
	} 
	
    
    	/**
    	 * 80 percent of getAtkMax, rounded down.
    	 */
    	int getAtkMin() {
		int k = 0;
		int sk = 0;
		if(nowArm[0] != 0)
			k = item_value[((nowArm[0] - 1) * 4) + 3];
		
		if(SKILLS[0] != 0)
			sk = getSkillValue(0, false);
						
		return ((sk + k + 7 + STR) * 80) / 100;
	}
	
	/**
	 * Sword mastery value plus weapon value plus 7 plus STR: mastery level 2 (10), a weapon of 10
	 * and STR 10 give 37, so getAtkMin is 29 and getAtk 33.
	 */
	int getAtkMax() {
		int k = 0;
		int sk = 0;
		if(nowArm[0] != 0)
			k = item_value[((nowArm[0] - 1) * 4) + 3];
		
		if(SKILLS[0] != 0)
			sk = getSkillValue(0, false);
		return sk + k + 7 + STR;
	}	
	
	int getAtk() {
		return  getAtkMin() + (((getAtkMax() - getAtkMin())) >> 1);
	}	
	
	/**
	 * Armour value plus DEX / 3: armour 10 with DEX 7 gives 12.
	 */
	int getDef() {
		
		int k = 0;
		if(nowArm[1] != 0)
			k = item_value[((nowArm[1] - 1) * 4) + 3];
		
		return k + (DEX/3);
	}	
	
	/**
	 * Percent chances: flee is 10 + AGI / 2 and critical 10 + LUK / 4, so AGI 9 gives 14 and LUK 9
	 * gives 12.
	 */
	int getFlee() {
		return 10 + (AGI * 50 / 100);
	}		

	int getCritical() {
		return 10 + (LUK * 25 / 100);
	}		

	/**
	 * The threshold is L^3 / 2 - 2L^2 + L + 10, 9 at level 1, and EXP must exceed it; levelling
	 * discards leftover EXP and refills HP and SP. At level 50 EXP stays 0.
	 */
	void putExp(int i) {
		int k = (LEVEL * LEVEL * LEVEL / 2) - (2 * (LEVEL * LEVEL)) + LEVEL + 10;
		EXP += i;
		if(LEVEL >= 50)
		{
			EXP = 0;
		}
		if(EXP > k && LEVEL < 50)
		{
			//Level Up
			addEffect(EFFECT_LEVELUP, plX, plY - 30);
			EXP = 0;
			LEVEL++;
			STATUS_POINT++;
			SKILL_POINT++;
			HP = (short) getMaxHP();
			SP = (short) getMaxSP();
			
			play(6);
		}
		else
			play(2);		
	}
		
	int getMAtk(int i) {
		
		// Rolls between half and one and a half times (i + INT): i 20 with INT 10 gives 15 plus 0
		// to 29.
		int min = (i + INT) * 50 / 100;
		int max = (i + INT) * 150 / 100;
		return min + getRandom(max - min);
	}		
	
	int getMaxWeight()
	{
		// New game, STR 1 and level 1, gives 400 + 30 + 5 = 435.
		return 400 + (STR * 30) + (LEVEL * 5);
	}	
	
    /**
     * min true returns the SP cost and false the effect value; a skill at level 0 or unlearned
     * gives 0.
     */
    int getSkillValue(int no, boolean min) {
		if(no == -1)
			return 0;
			
		if(SKILLS[no] > 0)
		{
			// The index simplifies to no * 20 + (level - 1) * 2 + (min ? 0 : 1): bash level 3
			// reads entries 24 and 25, cost 6 and effect 30.
			return skill_value[(no * 20) + ((SKILLS[no] - 1) * 2 - 1) + (min?0:1) + 1];
		}
		return 0;
	}
    
    // per skill, levels 1-10: SP cost, effect value
	final static short[] skill_value = {
			0,5,0,10,0,15,0,20,0,25,0,30,0,35,0,40,0,45,0,50,
			4,10,5,20,6,30,7,40,8,50,9,60,10,70,11,80,12,90,13,100,
			2,10,2,15,3,20,3,25,4,30,4,35,5,40,5,45,6,50,6,55,
			15,130,15,160,15,190,15,220,15,250,15,280,15,310,15,340,15,370,15,400
			
		 };	
    
	/**
	 * Rebuilds WEIGHT from scratch; the new-game kit of three red and one blue potion weighs 3 *
	 * 10 + 20 = 50.
	 */
	void createWeight() {
		WEIGHT = 0;
		for(int i=0; i<item_names.length; i++)
		{
			if(item_have[i] == 0)
				continue;
			WEIGHT += item_value[(i * 4) + 1] * item_have[i];
		}
	}
	/**
	 * Stats are bytes and HP, SP, WEIGHT and LEVEL shorts; save writes them as ints and load
	 * narrows them back.
	 */
	static byte SKILL_POINT = 0;
	static byte STATUS_POINT = 0;
	
	static byte STR = 0;
	static byte VIT = 0;
	static byte INT = 0;
	static byte AGI = 0;
	static byte DEX = 0;
	static byte LUK = 0;
	static short HP = 0;
	static short SP = 0;
	static short WEIGHT = 0;
	static short LEVEL = 0;
	static int ZENY = 0;
	static int EXP = 0;
	/**
	 * Per skill: -1 not learned, 0 learned, 1 to 10 trained.
	 */
	static byte[] SKILLS = new byte[4];
	/**
	 * Only slots[0] is read as the skill shortcut and only it is saved.
	 */
	static byte[] slots = new byte[2];
	/**
	 * Equipped weapon and armour as item index + 1, 0 for none.
	 */
	static byte[] nowArm = new byte[2];
	static int questNo = 0;
	/**
	 * Quest stage, see setQuestManager.
	 */
	static int questState = 0;
	/**
	 * Level 1 with all stats at 1 and 24 points to spend; only sword mastery is known, the kit is
	 * three red and one blue potion and 500 zeny, and HP and SP start full at 40 and 10.
	 */
	void NewGame() {

		SKILL_POINT = 0;
		STATUS_POINT = 24;
		STR = 1;
		VIT = 1;
		INT = 1;
		AGI = 1;
		DEX = 1;
		LUK = 1;
		EXP = 0;			
		for(int i=0; i<SKILLS.length; i++)
			SKILLS[i] = -1;
		for(int i=0; i<item_have.length; i++)
			item_have[i] = 0;
		
		SKILLS[0] = 0;
		item_have[0] = 3;
		item_have[1] = 1;
		slots[0] = 0;
		slots[1] = 0;
		nowArm[0] = 0;
		nowArm[1] = 0;
		questNo = 0;
		questState = 0;
		questKillCount = 0;
		paraoh = 0;
		
		
		LEVEL = 1;
		ZENY = 500;
		HP = (short) getMaxHP();
		SP = (short) getMaxSP();
		createWeight();
	}		
    
    void save() {		
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();					
			DataOutputStream dos = new DataOutputStream(baos);
			
			// Write order defines the record layout; load must read the same fields in the same
			// order.
			dos.writeInt(WEIGHT);
			dos.writeInt(ZENY);
			dos.writeInt(LEVEL);
			dos.writeInt(EXP);
			dos.writeInt(HP);
			dos.writeInt(SP);
			dos.writeInt(STATUS_POINT);
			dos.writeInt(SKILL_POINT);
			dos.writeInt(STR);
			dos.writeInt(DEX);
			dos.writeInt(INT);
			dos.writeInt(VIT);
			dos.writeInt(AGI);
			dos.writeInt(LUK);
			for(int i=0; i<SKILLS.length; i++)
				dos.writeInt(SKILLS[i]);	
			for(int i=0; i<item_have.length; i++)
				dos.writeInt(item_have[i]);	
				
			dos.writeInt(slots[0]);
			dos.writeInt(nowArm[0]);
			dos.writeInt(nowArm[1]);
			dos.writeInt(questNo);
			dos.writeInt(questState);
			dos.writeInt(questKillCount);
			dos.writeInt(paraoh);
			
			dos.close();			
			baos.close();
			

			byte[] record = baos.toByteArray();
			

			RecordStore rs = RecordStore.openRecordStore("RagSword", true);
			// The first save adds the record, later saves overwrite record 1, the first ID a
			// RecordStore assigns.
			if(rs.getNumRecords() == 0)
				rs.addRecord(record, 0, record.length);
			else
				rs.setRecord(1, record, 0, record.length);
			rs.closeRecordStore();			
			rs = null;
			record = null;
			System.gc();
			

		} catch(Exception e) {

		}

	}		
	
	/**
	 * Reads record 1 in the order save wrote it; any failure, such as no record yet, is swallowed
	 * and leaves the earlier values.
	 */
	void load() {
		try {
			byte[] record = null;
			RecordStore rs = null;

			
			rs = RecordStore.openRecordStore("RagSword", true); 
			try {
				record = rs.getRecord(1);
			} finally {
				rs.closeRecordStore();
			}
			rs = null;

			
			ByteArrayInputStream bais = new ByteArrayInputStream(record);
			DataInputStream dis = new DataInputStream(bais);
			WEIGHT = (short) dis.readInt();
			ZENY = dis.readInt();
			LEVEL = (short) dis.readInt();
			EXP = dis.readInt();
			HP = (short) dis.readInt();
			SP = (short) dis.readInt();
			STATUS_POINT = (byte) dis.readInt();
			SKILL_POINT = (byte) dis.readInt();
			STR = (byte) dis.readInt();
			DEX = (byte) dis.readInt();
			INT = (byte) dis.readInt();
			VIT = (byte) dis.readInt();
			AGI = (byte) dis.readInt();
			LUK = (byte) dis.readInt();
			for(int i=0; i<SKILLS.length; i++)
				SKILLS[i] = (byte) dis.readInt();
			for(int i=0; i<item_have.length; i++)
				item_have[i] = (byte) dis.readInt();
			
			
			slots[0] = (byte)dis.readInt();
			nowArm[0] = (byte) dis.readInt();
			nowArm[1] = (byte) dis.readInt();
			questNo = dis.readInt();
			questState = dis.readInt();
			questKillCount = dis.readInt();
			paraoh = dis.readInt();
			dis.close();

			bais.close();
			
			record = null;
			rs = null;
			bais = null;
			dis = null;			
			createWeight();
		} catch(Exception e) {

		}	
		// If nothing set a level, a new game starts instead.
		if(LEVEL == 0)
		{
			NewGame();
			
		}
	}		
	
	/**
	 * Writes the two option flags as a separate one-record store, using the same add-or-overwrite
	 * rule as save.
	 */
	void saveOption() {		
		// option
		if(!isSound)
			stop(true);
		
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();					
			DataOutputStream dos = new DataOutputStream(baos);
			
			dos.writeBoolean(isSound);
			dos.writeBoolean(isSpeedFast);
			
			dos.close();			
			baos.close();
			

			byte[] record = baos.toByteArray();
			

			RecordStore rs = RecordStore.openRecordStore("RagSwordOption", true);
			if(rs.getNumRecords() == 0)
				rs.addRecord(record, 0, record.length);
			else
				rs.setRecord(1, record, 0, record.length);
			rs.closeRecordStore();			
			rs = null;
			record = null;
			System.gc();
			

		} catch(Exception e) {

		}		
	}		
	
	/**
	 * Restores the two flags saved by saveOption; with no record the defaults stay.
	 */
	void loadOption() {
		try {
			byte[] record = null;
			RecordStore rs = null;

			
			rs = RecordStore.openRecordStore("RagSwordOption", true); 
			try {
				record = rs.getRecord(1);
			} finally {
				rs.closeRecordStore();
			}
			rs = null;
			
			ByteArrayInputStream bais = new ByteArrayInputStream(record);
			DataInputStream dis = new DataInputStream(bais);
			
			isSound = dis.readBoolean();
			isSpeedFast = dis.readBoolean();
			dis.close();

			bais.close();
			
			record = null;
			rs = null;
			bais = null;
			dis = null;			
			createWeight();
		} catch(Exception e) {
			
		}	
	}		
}
