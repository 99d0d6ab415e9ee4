import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The map, random missions and combat: map pins, mission levels, enemies, doors, lights, glass
 * walls, objects and pickups. Global strings 100-199 are its.
 *
 * Every definition here is written so that any level can place it by its CRC: instance names are
 * only needed where the code looks one up, and none of these definitions needs one.
 */
final class MissionData
{
	// ------------------------------------------------------------------
	// Definition CRCs. Those the code names keep their meaning (doors, glass walls, the barrel,
	// the car, enemies, bosses, bouncer, white collar, spawn areas, the story radio); the others
	// are entries of packs 188/189 the code never names, used here for areas, lights and objects.

	/** Map exit (188,30): a floor mat; touching it opens the map (mapTransition_onEvent). */
	static final int MAP_EXIT = -861241617;
	/** Trigger area (188,31): areaTrigger_onEvent; its level events carry the data triggers. */
	static final int AREA_NOTE = 351396284;
	/** Light (188,32): light_onInit only, not drawn. */
	static final int LIGHT = -1797241655;
	/** Light objects (lightObject_*): lamp post (188,33), train (188,34), car (188,35), pushable lamp (188,39). */
	static final int LAMP = -593761524, TRAIN = -413974393, CAR = -1125470992, PUSH_LAMP = 824219192;
	/** Objects (object_*): crate that fists push (188,40), bench (188,43), first-aid kit (188,44). */
	static final int CRATE = 1727775035, BENCH = 1430697394, FIRST_AID = -886956015;
	/** Spawn areas: the two types onLevelInit_mission_02a/02c look up (188,41 and 188,42). */
	static final int SPAWN_A = -1152854882, SPAWN_B = 574719268;
	/** Doors: horizontal (188,36), vertical (189,6) (door_isDoorH). */
	static final int DOOR_H = -1288748182, DOOR_V = 802968516;
	/** Glass walls: type 12 (188,37) and type 26 (189,12), which passes hits to its neighbours. */
	static final int GLASS = -1505037684, GLASS_CHAIN = 746574969;
	/** Explosive barrel (189,22) and the car a tracker is planted on (189,28) (object_onEvent). */
	static final int BARREL = -1087246963, PARKED_CAR = -386962727;
	/** The eight enemy types mission01_miniBoss_Taken and character_onHit list (the first is GameData's tutorial perp). */
	static final int THUG = 1680236498, BRAWLER = -852606780, GUNMAN = -652737603, GUNMAN_B = -709570442,
		HEAVY = 150034435, SHOTGUNNER = 1903537310, GRENADIER = -2100702537;
	/** Bosses that character_onRender draws the boss arrow over (StoryData has the others; BOSS is its first mission's). */
	static final int BOSS = -475418655, BOSS_B = 229101261, BOSS_C = 2110601794;
	static final int BOUNCER = 881027093, CITIZEN = 856764515;
	/**
	 * A thief (188,20, an entry the code never names): an enemy that starts out running (AI state
	 * 3) from place to place and escapes when it reaches a map exit (mapTransition_onEvent).
	 */
	static final int THIEF = -66404678;
	/** The radio onRandomMissionEvent speaks through when the story counter (global 42) runs out (StoryData). */
	static final int RADIO = 986060119;

	static final int TEMPLATE_BLAST = -710943524;

	/** Engine flag: builds a portal sector over the footprint (doors). */
	static final int PORTAL = 0x200;

	// ------------------------------------------------------------------
	// Global strings 100-199

	static final int STR_RADIO = 100, STR_FIRST_AID = 101, STR_PRECINCT = 102, STR_PAWNSHOP = 103,
		STR_MISSION = 104, STR_PIN = 120, STR_THUG = 140, STR_GUNMAN = 141, STR_BOSS = 142, STR_BOUNCER = 143,
		STR_CITIZEN = 144, STR_NOTE = 145, STR_CRATE = 146, STR_THIEF = 147;

	/** Mission names (strings 104-119); the code keeps a mission's name in a byte, so they stay below 128. */
	static final String[] MISSION_NAMES = {
		"Mugging", "Break-in", "Drug deal", "Gang fight", "Hold-up", "Vandals", "Car thieves", "Hostages",
		"Smugglers", "Armed robbery", "Street fight", "Fugitive", "Gang war", "Bomber", "Gang boss", "Shootout",
	};

	static void globals( int[] values, String[] s )
	{
		s[STR_RADIO] = "Radio";
		s[STR_FIRST_AID] = "First aid";
		s[STR_PRECINCT] = "Precinct";
		s[STR_PAWNSHOP] = "Pawnshop";
		for( int i = 0; i < MISSION_NAMES.length; ++i ) s[STR_MISSION + i] = MISSION_NAMES[i];
		for( int i = 0; i < 20; ++i ) s[STR_PIN + i] = "Street " + ( i + 1 );
		s[STR_THUG] = "Thug";
		s[STR_GUNMAN] = "Gunman";
		s[STR_BOSS] = "Boss";
		s[STR_BOUNCER] = "Bouncer";
		s[STR_CITIZEN] = "Citizen";
		s[STR_NOTE] = "Note";
		s[STR_CRATE] = "Crate";
		s[STR_THIEF] = "Thief";
	}

	// ------------------------------------------------------------------
	// Definitions

	/** Its definitions; null for a CRC it does not write. */
	static byte[] definition( int crc ) throws IOException
	{
		switch( crc )
		{
			case MAP_EXIT: return mapExit();
			case AREA_NOTE: return areaNote();
			case LIGHT: return new GameData.Def( 0, LIGHT ).handlers( 37, -1, -1, -1, -1 ).bytes();
			case SPAWN_A: return new GameData.Def( 0, SPAWN_A ).bytes();
			case SPAWN_B: return new GameData.Def( 0, SPAWN_B ).bytes();
			case LAMP: return lightObject( LAMP, 0, 1, false );
			case CAR: return lightObject( CAR, 1, 2, false );
			case TRAIN: return lightObject( TRAIN, 2, 6, false );
			case PUSH_LAMP: return lightObject( PUSH_LAMP, 4, 1, true );
			case CRATE: return object( CRATE, 0, 1, true, STR_CRATE );
			case BENCH: return object( BENCH, 19, 1, false, -1 );
			case BARREL: return object( BARREL, 9, 1, false, -1 );
			case PARKED_CAR: return object( PARKED_CAR, 35, 3, false, -1 );
			case FIRST_AID: return GameData.pickup( FIRST_AID, 34, STR_FIRST_AID );
			case DOOR_H: return door( DOOR_H, 2, 1 );
			case DOOR_V: return door( DOOR_V, 1, 2 );
			case GLASS: return glass( GLASS, 12 );
			case GLASS_CHAIN: return glass( GLASS_CHAIN, 26 );
			default: break;
		}
		return character( crc );
	}

	/**
	 * The map exit: a floor mat (object type 20, drawn under the characters by object_onInit and
	 * object_onRender) whose event 4 is mapTransition_onEvent: the player touching it opens the
	 * map, a fleeing enemy touching it escapes (event 15). Collidable, not occupying.
	 */
	static byte[] mapExit() throws IOException
	{
		GameData.Def d = new GameData.Def( 0, MAP_EXIT );
		d.flags = GameData.VISIBLE | GameData.COLLIDABLE;
		d.handlers( 54, -1, -1, 56, 45 );
		d.props = new int[] { 20, 0 };
		return d.bytes();
	}

	/**
	 * A trigger area: areaTrigger_onEvent acts on the instance names of the story's areas; in
	 * other levels the data triggers of its event 4 act (e.g. 2 begins its own snippet 0). Not
	 * drawn, collidable, not occupying.
	 */
	static byte[] areaNote() throws IOException
	{
		GameData.Def d = new GameData.Def( 0, AREA_NOTE );
		d.flags = GameData.COLLIDABLE | GameData.CONVERSATION;
		d.handlers( -1, -1, -1, -1, 1 );
		d.friendlyName = STR_NOTE;
		d.props = new int[] { -1 };
		d.say( AREA_NOTE, "Step on a green mat to leave. The map then shows where to go." ).end( "OK" );
		return d.bytes();
	}

	/**
	 * Light objects (lightObject_*): property 0 the type (0 lamp post, 1 car driving left, 2 train
	 * driving right, 4 small lamp), 1 the image frame, 2 bullet sparks, 3 the speed (type 1 only
	 * needs it above 0; type 2 moves 16.16 tiles a second). Moving types kill characters in their
	 * footprint and neither occupy nor stop shots; the pushable one moves a tile when punched
	 * (object_onEvent) and stands in the way like the lamp post.
	 */
	static byte[] lightObject( int crc, int type, int width, boolean pushable ) throws IOException
	{
		GameData.Def d = new GameData.Def( GameData.TEMPLATE_OBJECT, crc );
		boolean moving = type == 1 || type == 2;
		d.width = width;
		d.flags = GameData.VISIBLE;
		if( !moving ) d.flags |= GameData.OCCUPIES | GameData.PROJECTILE_TARGET;
		if( pushable ) d.flags |= GameData.MOVABLE | GameData.MELEE_TARGET;
		d.handlers( 41, 44, 42, 43, 53 );
		d.props = new int[] { type, 0, 1, type == 1 ? 1 : type == 2 ? 0x8000 : 0 };
		return d.bytes();
	}

	/**
	 * Objects (object_*): property 0 the type (object_onInit picks the image frame from it into
	 * property 1), 2 bullet sparks when shot. A crate is movable: a punch pushes it one tile
	 * (object_onEvent, moved by object_onProcess). The barrel breaks open on any hit and sets off
	 * a blast (a hidden grenade projectile) over the 3x3 tiles around it.
	 */
	static byte[] object( int crc, int type, int width, boolean movable, int name ) throws IOException
	{
		GameData.Def d = new GameData.Def( GameData.TEMPLATE_OBJECT, crc );
		d.width = width;
		d.flags = GameData.VISIBLE | GameData.OCCUPIES | GameData.PROJECTILE_TARGET | GameData.MELEE_TARGET;
		if( movable ) d.flags |= GameData.MOVABLE;
		d.handlers( 54, 57, movable ? 55 : -1, 56, 53 );
		d.friendlyName = name;
		d.props = new int[] { type, 0, 1, 0 };
		return d.bytes();
	}

	/**
	 * Doors (door_*): closed, they occupy their two tiles and stop shots; FIRE facing them (event
	 * 5) opens them onto the swing tile (x-1, y+1), and closes them again when nothing stands in
	 * the doorway. A portal sector over the doorway keeps the room behind a closed door asleep.
	 * Property 4 is open, 2 bullet sparks. The horizontal door spans (x, y) and (x+1, y), the
	 * vertical one (x, y-1) and (x, y).
	 */
	static byte[] door( int crc, int width, int height ) throws IOException
	{
		GameData.Def d = new GameData.Def( GameData.TEMPLATE_OBJECT, crc );
		d.width = width;
		d.height = height;
		d.flags = GameData.VISIBLE | PORTAL | GameData.PROJECTILE_TARGET;
		d.handlers( 11, -1, -1, 12, 10 );
		d.props = new int[] { 0, 0, 1, 0, 0 };
		return d.bytes();
	}

	/**
	 * Glass walls (glassWall_*): properties 0 type (12, or 26 which passes each hit on to its left
	 * and right glass neighbours), 2 bullet sparks, 3 chance a shot stops, 4 health, 5 frame, 6
	 * target frame, 7 next frame time. A hit cracks it a frame every 100 ms towards the frame its
	 * health gives; at 0 it breaks, stops occupying and is drawn as floor.
	 */
	static byte[] glass( int crc, int type ) throws IOException
	{
		GameData.Def d = new GameData.Def( TEMPLATE_BLAST, crc );
		d.flags = GameData.VISIBLE | GameData.OCCUPIES | GameData.MELEE_TARGET | GameData.PROJECTILE_TARGET;
		d.handlers( 32, -1, 33, 34, 31 );
		d.props = new int[] { type, 0, 1, 100, 100, 0, 0, 0 };
		return d.bytes();
	}

	/** Function indices (Game.callFunctionByIndex). */
	static final int FIST_A = 16, ENEMY_PROCESS = 27, ENEMY_EVENT = 25, CHAR_RENDER = 4;

	/**
	 * Enemies and other characters: template -520539526, the 85 character properties. Enemies are
	 * hostile (property 19), so they notice the player within 7 tiles in sight, chase, and fight
	 * with their weapon; below a quarter health from a gun they flee (AI state 3), knocked down by
	 * fists they give up (property 20) and can be cuffed. Property 79 is the faction, which a
	 * random mission sets.
	 */
	static byte[] character( int crc ) throws IOException
	{
		switch( crc )
		{
			case THUG: return enemy( crc, 15, STR_THUG, 40, 0, 0, 0 );
			case BRAWLER: return enemy( crc, 16, STR_THUG, 50, 7, 0, 0 );
			case GUNMAN: return enemy( crc, 20, STR_GUNMAN, 40, 1, 12, 24 );
			case GUNMAN_B: return enemy( crc, 17, STR_GUNMAN, 40, 1, 12, 24 );
			case HEAVY: return enemy( crc, 18, STR_GUNMAN, 60, 4, 30, 60 );
			case SHOTGUNNER: return enemy( crc, 22, STR_GUNMAN, 50, 3, 6, 12 );
			case GRENADIER: return enemy( crc, 19, STR_GUNMAN, 40, 9, 1, 4 );
			case THIEF: return thief();
			case BOSS_B: return boss( crc, 23, 150, 4, 30, 90, 1 );
			case BOSS_C: return boss( crc, 30, 150, 3, 6, 24, 1 );
			case BOUNCER: return bouncer();
			case CITIZEN: return citizen();
			default: return null;
		}
	}

	static GameData.Def characterDef( int crc, int init, int process, int event, int name )
	{
		GameData.Def d = new GameData.Def( GameData.TEMPLATE_CHARACTER, crc );
		d.flags = GameData.VISIBLE | GameData.COLLIDABLE | GameData.OCCUPIES | GameData.MOVABLE | GameData.CONVERSATION
			| GameData.MELEE_TARGET | GameData.PROJECTILE_TARGET;
		d.handlers( init, -1, process, CHAR_RENDER, event );
		d.friendlyName = name;
		d.facing = 2;
		d.props = GameData.characterProperties();
		return d;
	}

	/** Gives a weapon (fists are always held): its bit, in hand, clip and reserve ammo. */
	static void arm( int[] p, int weapon, int clip, int reserve )
	{
		p[5] |= 1 | ( 1 << weapon );
		p[6] = weapon;
		if( clip > 0 )
		{
			p[38 + weapon] = clip;
			p[26 + weapon] = reserve;
		}
	}

	/** A hostile enemy: init (a fistA/fistB index picks the torso), base health, weapon and its ammo. */
	static byte[] enemy( int crc, int init, int name, int health, int weapon, int clip, int reserve ) throws IOException
	{
		GameData.Def d = characterDef( crc, init, ENEMY_PROCESS, ENEMY_EVENT, name );
		int[] p = d.props;
		p[5] = 1;
		arm( p, weapon, clip, reserve );
		p[18] = 0x20000;  // 2 tiles a second
		p[19] = 1;        // hostile
		p[21] = 700;      // melee rate
		p[22] = 700;      // AI fire delay
		p[78] = health;
		p[79] = 1;
		return d.bytes();
	}

	/**
	 * The thief: a hostile fist fighter whose AI starts in state 3, running to a random tile
	 * within 12 (character_setAIState picks a new one whenever the last is reached or has no
	 * path). Touching a map exit while running, it escapes (event 15). Hit, it fights back (AI
	 * state 1); knocked down by fists it gives up.
	 */
	static byte[] thief() throws IOException
	{
		GameData.Def d = characterDef( THIEF, 29, ENEMY_PROCESS, ENEMY_EVENT, STR_THIEF );
		int[] p = d.props;
		p[5] = 1;
		p[11] = 3;        // running
		p[18] = 0x28000;  // 2.5 tiles a second
		p[19] = 1;
		p[21] = 700;
		p[78] = 40;
		p[79] = 1;
		return d.bytes();
	}

	/** A boss: an enemy with more health and the boss arrow; talks through its snippets (areaTrigger_onEvent, mission hooks). */
	static byte[] boss( int crc, int init, int health, int weapon, int clip, int reserve, int snippets ) throws IOException
	{
		GameData.Def d = bossDef( crc, init, ENEMY_PROCESS, health, weapon, clip, reserve );
		for( int i = 0; i < snippets; ++i )
			d.say( crc, i == 0 ? "You will never take me in, cop!" : "Back off, cop." ).end( "We'll see." );
		return d.bytes();
	}

	static GameData.Def bossDef( int crc, int init, int process, int health, int weapon, int clip, int reserve )
	{
		GameData.Def d = characterDef( crc, init, process, ENEMY_EVENT, STR_BOSS );
		int[] p = d.props;
		p[5] = 1;
		arm( p, weapon, clip, reserve );
		p[18] = 0x20000;
		p[19] = 1;
		p[21] = 600;
		p[22] = 500;
		p[78] = health;
		p[79] = 1;
		return d;
	}

	/** The bouncer (bouncer_onInit): not hostile until hit, fists; snippet 0 when spoken to. */
	static byte[] bouncer() throws IOException
	{
		GameData.Def d = characterDef( BOUNCER, 2, ENEMY_PROCESS, ENEMY_EVENT, STR_BOUNCER );
		int[] p = d.props;
		p[0] = 0;
		p[5] = 1;
		p[18] = 0x20000;
		p[78] = 120;
		p[79] = 1;
		d.say( BOUNCER, "Private club. Move along." ).end( "OK" );
		return d.bytes();
	}

	/**
	 * A citizen (white collar, whiteCollar_onInit/onEvent): not hostile; flees when hurt (AI state
	 * 3). In a random mission one dying fails the mission; the code gives it a thought (global
	 * strings 16/73, and 74-76 after a win).
	 */
	static byte[] citizen() throws IOException
	{
		GameData.Def d = characterDef( CITIZEN, 64, ENEMY_PROCESS, 63, STR_CITIZEN );
		int[] p = d.props;
		p[5] = 1;
		p[18] = 0x20000;
		p[78] = 50;
		for( int i = 0; i < 9; ++i ) d.say( CITIZEN, "Thank you, officer." ).end( "Stay safe." );
		return d.bytes();
	}

	// ------------------------------------------------------------------
	// Random missions: 64 rows of (186,0)

	static final int[] MISSION_LEVELS = { 1, 2, 4, 5, 6, 7, 8, 9 };

	/**
	 * The 16 kinds of random mission: spawn type, evidence drop (0-3, 4 any), then enemy and
	 * faction pairs. Citizens (faction 0, the player's) must survive; enemies of factions 1 and 2
	 * also fight each other.
	 */
	static final int[][] KINDS = {
		{ SPAWN_A, 0, THUG, 1, THIEF, 1 },                                                      // mugging
		{ SPAWN_B, 2, GUNMAN, 1, THIEF, 1 },                                                    // break-in
		{ SPAWN_A, 0, GUNMAN, 1, GUNMAN_B, 1, THUG, 1 },                                        // drug deal
		{ SPAWN_A, 4, THUG, 1, BRAWLER, 1, THUG, 2, BRAWLER, 2 },                              // gang fight
		{ SPAWN_A, 1, GUNMAN, 1, CITIZEN, 0 },                                                  // hold-up
		{ SPAWN_A, 3, BRAWLER, 1, BRAWLER, 1, BRAWLER, 1 },                                     // vandals
		{ SPAWN_A, 3, THIEF, 1, THIEF, 1, GUNMAN_B, 1 },                                       // car thieves
		{ SPAWN_A, 4, GUNMAN, 1, SHOTGUNNER, 1, CITIZEN, 0, CITIZEN, 0 },                       // hostages
		{ SPAWN_A, 2, HEAVY, 1, GUNMAN, 1, GUNMAN_B, 1, THUG, 1 },                              // smugglers
		{ SPAWN_B, 1, SHOTGUNNER, 1, GUNMAN, 1, CITIZEN, 0 },                                   // armed robbery
		{ SPAWN_A, 4, THUG, 1, THUG, 1, THUG, 2, THUG, 2 },                                     // street fight
		{ SPAWN_A, 2, BOSS, 1 },                                                                // fugitive
		{ SPAWN_A, 4, THUG, 1, BRAWLER, 1, GUNMAN, 1, GUNMAN_B, 1, THUG, 2, BRAWLER, 2, GUNMAN, 2, GUNMAN_B, 2 }, // gang war
		{ SPAWN_A, 2, GRENADIER, 1, THUG, 1 },                                                  // bomber
		{ SPAWN_A, 0, BOSS_B, 1, GUNMAN, 1, GUNMAN_B, 1 },                                      // gang boss
		{ SPAWN_B, 4, BOSS_C, 1, SHOTGUNNER, 1 },                                               // shootout
	};

	/** The dispatcher's briefing for kind k is its snippet BRIEFING + k (see briefings). */
	static final int BRIEFING = 1;

	/**
	 * The 64 rows (Game.init): level, spawn type, name string, dispatcher snippet, evidence drop
	 * type, 8 enemy definitions (0 none), 8 faction bytes. Row r is kind r % 16 in level
	 * MISSION_LEVELS[(r + r / 16) % 8], so row 0 is a mugging by two thugs in level 1.
	 */
	static void missions( DataTool.Out o ) throws IOException
	{
		for( int r = 0; r < 64; ++r )
		{
			int k = r % KINDS.length;
			int[] kind = KINDS[k];
			o.writeInt( MISSION_LEVELS[( r + r / 16 ) % MISSION_LEVELS.length] );
			o.writeInt( kind[0] );
			o.writeInt( STR_MISSION + k );
			o.writeInt( BRIEFING + k );
			o.writeInt( kind[1] );
			int n = ( kind.length - 2 ) / 2;
			DataTool.check( n <= 8 && n <= ( kind[0] == SPAWN_A ? 8 : 4 ), "more enemies than spawn areas" );
			for( int i = 0; i < 8; ++i ) o.writeInt( i < n ? kind[2 + 2 * i] : 0 );
			for( int i = 0; i < 8; ++i ) o.write( i < n ? kind[3 + 2 * i] : 0 );
		}
	}

	static final String[] BRIEFINGS = {
		"Dispatch: a mugging in progress. Two men, one is running. Bring them in.",
		"Dispatch: a break-in. The suspects are inside the building.",
		"Dispatch: a drug deal going down. Three suspects, two armed.",
		"Dispatch: two gangs are fighting. Stop them all.",
		"Dispatch: a hold-up. Keep the citizen alive.",
		"Dispatch: vandals are wrecking the place. Three of them.",
		"Dispatch: car thieves at work. Two run, one is armed.",
		"Dispatch: armed men hold two citizens. Keep them alive.",
		"Dispatch: smugglers, heavily armed. Be careful.",
		"Dispatch: an armed robbery inside. Keep the citizen alive.",
		"Dispatch: a street fight. Four men, two sides.",
		"Dispatch: a wanted fugitive was seen here. He is armed.",
		"Dispatch: a gang war. Eight men, two sides. Watch yourself.",
		"Dispatch: a man with grenades. Keep your distance.",
		"Dispatch: a gang boss and his guards. Take them down.",
		"Dispatch: a shootout inside. Two armed men.",
	};

	/** The briefings, which GameData.dispatch adds after its snippet 0. */
	static void briefings( GameData.Def dispatch )
	{
		for( String b : BRIEFINGS ) dispatch.say( dispatch.crc, b ).end( "On my way." );
	}

	// ------------------------------------------------------------------
	// Map pins (186,1), MapWindow.load: count, 2 padding shorts, then per pin name string, level,
	// x and y as 16.16 fractions of the map image, dependency table (-1 always shown), frame.

	static final int MAP_SIZE = 320;

	/** Pins 0-19 hold random missions (Game.showMapWindow sets dependency 33 + pin); their position on the map. */
	static final int[][] MISSION_PINS = {
		{ 40, 56 }, { 104, 52 }, { 168, 60 }, { 232, 56 }, { 288, 64 },
		{ 36, 104 }, { 100, 100 }, { 228, 104 }, { 292, 120 }, { 40, 168 },
		{ 228, 168 }, { 292, 184 }, { 36, 232 }, { 164, 232 }, { 228, 228 },
		{ 288, 248 }, { 44, 292 }, { 104, 288 }, { 168, 296 }, { 232, 290 },
	};
	/** The precinct (level 0) in the middle, where the cursor starts, and the pawnshop (level 3). */
	static final int[] PRECINCT_PIN = { 160, 160 }, PAWNSHOP_PIN = { 100, 228 };
	/** Pin frames (ArtData pins): 0 place, 1 crime, 2 precinct; 3 selected, 4 cursor. */
	static final int FRAME_PLACE = 0, FRAME_CRIME = 1, FRAME_PRECINCT = 2;

	static byte[] mapPins() throws IOException
	{
		DataTool.Out o = new DataTool.Out();
		o.writeShort( MISSION_PINS.length + 2 + StoryData.PINS.length );
		o.writeShort( 0 );
		o.writeShort( 0 );
		for( int i = 0; i < MISSION_PINS.length; ++i )
			pin( o, STR_PIN + i, MISSION_LEVELS[i % MISSION_LEVELS.length], MISSION_PINS[i], 33 + i, FRAME_CRIME );
		pin( o, STR_PRECINCT, 0, PRECINCT_PIN, -1, FRAME_PRECINCT );
		pin( o, STR_PAWNSHOP, 3, PAWNSHOP_PIN, -1, FRAME_PLACE );
		StoryData.pins( o );
		return o.bytes();
	}

	static void pin( DataTool.Out o, int name, int level, int[] xy, int table, int frame ) throws IOException
	{
		o.writeShort( name );
		o.writeShort( level );
		o.writeInt( fraction( xy[0] ) );
		o.writeInt( fraction( xy[1] ) );
		o.writeShort( table );
		o.write( frame );
	}

	/** MapWindow multiplies by the image size and shifts by 16: rounded up, pixel p comes back as p. */
	static int fraction( int pixel )
	{
		return ( ( pixel << 16 ) + MAP_SIZE - 1 ) / MAP_SIZE;
	}

	// ------------------------------------------------------------------
	// Dependency tables 100-101 (the others: table i is flag i)

	/** Table 100, read by Game.showMapWindow: random missions appear once the intro is done (flag 90) or the precinct's first talk (flag 93). */
	static final int[] TABLE_RANDOM_MISSIONS = { 0x8000, 90, 93 };
	/** Table 101: the park's note has not been read yet (flag 101 clear). */
	static final int NOTE_READ = 101;
	static final int[] TABLE_NOTE_UNREAD = { 1, NOTE_READ };

	// ------------------------------------------------------------------
	// Levels

	/** Its levels; null for a level it does not write. */
	static byte[] level( int level ) throws IOException
	{
		switch( level )
		{
			case 1: return backyard();
			case 2: return warehouse();
			case 4: return shopFront();
			case 5: return parkingLot();
			case 6: return street();
			case 7: return railYard();
			case 8: return courtyard();
			case 9: return park();
			default: return null;
		}
	}

	/** A mission level: evidence of any type drops, and what every mission level has (common). */
	static final class MLevel extends GameData.Level
	{
		MLevel( String... map )
		{
			super( map );
			properties = new int[] { 0, 0, 4 };
		}

		/**
		 * What every mission level has: the player's spawn point, the dispatcher (stage 6 of
		 * beginLevel briefs through it), the radio, a light (these three in wall corners, where
		 * they stand in no sector), the exits, and 8 spawn areas of type A and 4 of type B, far
		 * enough from the spawn point that the enemies start out of sight. The exits lie on the
		 * way along the side walls, not in corners: a running thief escapes only while crossing
		 * one (a mat that is its own destination turns it to AI state 4 before it arrives).
		 */
		MLevel common( int spawnX, int spawnY, int[] exits, int[] a, int[] b ) throws IOException
		{
			DataTool.check( a.length == 16 && b.length == 8, "8 spawn areas of type A and 4 of type B" );
			int w = map[0].length(), h = map.length;
			entity( GameData.SPAWN_POINT, GameData.SPAWN_POINT, spawnX, spawnY );
			entity( GameData.DISPATCH, 0, 0, 0 );
			entity( RADIO, 0, w - 1, 0 );
			entity( LIGHT, 0, 0, h - 1 );
			putAll( MAP_EXIT, exits );
			putAll( SPAWN_A, a );
			putAll( SPAWN_B, b );
			return this;
		}
	}

	/**
	 * Level 1, a backyard: an open yard, a back room (top left) behind a horizontal door from the
	 * yard and a vertical door from the side yard (top right). Spawn areas B are in the back room.
	 */
	static byte[] backyard() throws IOException
	{
		MLevel l = new MLevel(
			"####################",
			"#,,,,,,,,#.........#",
			"#,,,,,,,,#.........#",
			"#,,,,,,,,,.........#",
			"#,,,,,,,,,.........#",
			"#,,,,,,,,#.........#",
			"#####..###.........#",
			"#..................#",
			"#..................#",
			"#..................#",
			"#..................#",
			"#..................#",
			"#..................#",
			"####################" );
		l.common( 2, 11, new int[] { 1, 10, 18, 9 },
			new int[] { 12, 2, 15, 2, 17, 4, 13, 5, 16, 8, 14, 10, 17, 10, 12, 12 },
			new int[] { 2, 2, 5, 2, 7, 4, 3, 4 } );
		l.entity( DOOR_V, 0, 9, 4 );
		l.entity( DOOR_H, 0, 5, 6 );
		l.entity( BENCH, 0, 7, 1 );
		l.entity( FIRST_AID, 0, 1, 1 );
		l.entity( LAMP, 0, 9, 9 );
		return l.bytes();
	}

	/** Level 2, a warehouse: crates to push, explosive barrels, a bench. */
	static byte[] warehouse() throws IOException
	{
		MLevel l = new MLevel(
			"####################",
			"#::::::::::::::::::#",
			"#::::::::::::::::::#",
			"#::::::::::::::::::#",
			"#::::::::::::::::::#",
			"#::::::::::::::::::#",
			"#::::::::::::::::::#",
			"#::::::#:::::::::::#",
			"#::::::::::::::::::#",
			"#::::::::::::::::::#",
			"#::::::::::::::::::#",
			"#::::::::::::::::::#",
			"#::::::::::::::::::#",
			"####################" );
		l.common( 2, 12, new int[] { 1, 6, 18, 7 },
			new int[] { 14, 2, 17, 2, 16, 4, 13, 4, 17, 7, 15, 9, 17, 11, 13, 12 },
			new int[] { 9, 2, 11, 2, 10, 1, 8, 1 } );
		l.putAll( CRATE, 5, 3, 6, 3, 5, 4, 12, 7, 12, 8, 4, 9 );
		l.putAll( BARREL, 9, 5, 15, 6, 10, 10, 16, 11 );
		l.entity( BENCH, 0, 3, 6 );
		return l.bytes();
	}

	/**
	 * Level 4, a shop front: the shop (top, with a counter) behind a row of glass walls with an
	 * open doorway; the left glass is type 12, the right type 26, which passes hits along.
	 */
	static byte[] shopFront() throws IOException
	{
		MLevel l = new MLevel(
			"####################",
			"#,,,,,,,,,,,,,,,,,,#",
			"#,,~~~~~~,,,,,,,,,,#",
			"#,,,,,,,,,,,,,,,,,,#",
			"#,,,,,,,,,,,,,,,,,,#",
			"#,,,,,,,,,,,,,,,,,,#",
			"#..................#",
			"#..................#",
			"#..................#",
			"#....#.............#",
			"#..................#",
			"#..................#",
			"#..................#",
			"####################" );
		l.common( 3, 11, new int[] { 1, 9, 18, 9 },
			new int[] { 4, 1, 8, 1, 12, 1, 16, 1, 10, 4, 14, 4, 17, 3, 6, 4 },
			new int[] { 13, 9, 16, 10, 17, 12, 11, 12 } );
		for( int x = 1; x <= 6; ++x ) l.entity( GLASS, 0, x, 6 );
		for( int x = 9; x <= 17; ++x ) l.entity( GLASS_CHAIN, 0, x, 6 );
		l.entity( LAMP, 0, 9, 9 );
		return l.bytes();
	}

	/** Level 5, a parking lot: lamp posts, small lamps that punches push, parked cars. */
	static byte[] parkingLot() throws IOException
	{
		MLevel l = new MLevel(
			"####################",
			"#..................#",
			"#..................#",
			"#..................#",
			"#..................#",
			"#..................#",
			"#..................#",
			"#..................#",
			"#..................#",
			"#........#.........#",
			"#..................#",
			"#..................#",
			"#..................#",
			"####################" );
		l.common( 2, 12, new int[] { 1, 7, 18, 6 },
			new int[] { 16, 2, 18, 2, 17, 5, 12, 2, 16, 8, 18, 10, 12, 12, 16, 12 },
			new int[] { 9, 1, 3, 1, 1, 4, 10, 4 } );
		l.putAll( LAMP, 5, 4, 14, 4, 5, 10, 14, 10 );
		l.putAll( PUSH_LAMP, 11, 3, 4, 7 );
		l.putAll( PARKED_CAR, 7, 7, 11, 10 );
		return l.bytes();
	}

	/**
	 * Level 6, a street: a car drives along the lane at the top (light object type 1) across the
	 * whole width once; the sidewalk below is the play area.
	 */
	static byte[] street() throws IOException
	{
		MLevel l = new MLevel(
			"####################",
			"====================",
			"#..................#",
			"#..................#",
			"#..................#",
			"#..................#",
			"#..................#",
			"#..................#",
			"#........#.........#",
			"#..................#",
			"#..................#",
			"#..................#",
			"#..................#",
			"####################" );
		l.common( 2, 12, new int[] { 1, 7, 18, 8 },
			new int[] { 12, 3, 15, 3, 18, 4, 14, 6, 17, 7, 13, 9, 16, 10, 18, 11 },
			new int[] { 6, 3, 8, 2, 3, 3, 9, 5 } );
		l.entity( CAR, 0, 17, 1 );
		l.putAll( LAMP, 6, 7, 12, 7 );
		l.entity( BENCH, 0, 9, 11 );
		return l.bytes();
	}

	/** Level 7, a rail yard: a slow train (light object type 2) crosses along the top lane. */
	static byte[] railYard() throws IOException
	{
		MLevel l = new MLevel(
			"####################",
			"====================",
			"#..................#",
			"#..................#",
			"#...~~~~....~~~~...#",
			"#..................#",
			"#.........#........#",
			"#..................#",
			"#..................#",
			"#...~~~~....~~~~...#",
			"#..................#",
			"#..................#",
			"#..................#",
			"####################" );
		l.common( 2, 12, new int[] { 1, 7, 18, 7 },
			new int[] { 12, 3, 15, 3, 18, 5, 14, 6, 17, 7, 13, 8, 16, 10, 18, 11 },
			new int[] { 6, 3, 8, 2, 3, 5, 9, 6 } );
		l.entity( TRAIN, 0, 0, 1 );
		l.putAll( BARREL, 10, 4, 10, 9 );
		return l.bytes();
	}

	/**
	 * Level 8, a courtyard around a block: two guards patrol on waypoints (there and back, waiting
	 * a second at each end) and notice the player within 7 tiles in sight.
	 */
	static byte[] courtyard() throws IOException
	{
		MLevel l = new MLevel(
			"####################",
			"#..................#",
			"#..................#",
			"#..................#",
			"#.....########.....#",
			"#.....########.....#",
			"#.....########.....#",
			"#.....########.....#",
			"#..................#",
			"#..................#",
			"#..................#",
			"#..................#",
			"#..................#",
			"####################" );
		l.common( 2, 12, new int[] { 1, 6, 18, 9 },
			new int[] { 14, 2, 17, 2, 16, 5, 18, 7, 15, 9, 15, 11, 12, 11, 18, 10 },
			new int[] { 9, 2, 11, 2, 7, 1, 4, 2 } );
		l.put( GUNMAN_B, 0, 10, 1, new int[0][], new int[][] { { 10, 1, 1000 }, { 17, 1, 1000 } } );
		l.put( THUG, 0, 17, 6, new int[0][], new int[][] { { 17, 6, 1000 }, { 17, 11, 1000 } } );
		l.putAll( BENCH, 4, 9, 10, 9 );
		return l.bytes();
	}

	/**
	 * Level 9, a park: a note by the spawn point (a trigger area whose event 4 begins its snippet
	 * and sets flag 101, while table 101 says it is unread), benches, a first-aid kit.
	 */
	static byte[] park() throws IOException
	{
		MLevel l = new MLevel(
			"####################",
			"#..................#",
			"#..................#",
			"#....~~......~~....#",
			"#..................#",
			"#..................#",
			"#........##........#",
			"#..................#",
			"#..................#",
			"#....~~......~~....#",
			"#..................#",
			"#..................#",
			"#..................#",
			"####################" );
		l.common( 2, 12, new int[] { 1, 7, 18, 6 },
			new int[] { 14, 2, 17, 2, 16, 5, 12, 4, 17, 8, 15, 10, 12, 11, 17, 12 },
			new int[] { 9, 2, 11, 2, 7, 1, 4, 1 } );
		l.put( AREA_NOTE, 0, 2, 10, new int[][] { { 4, NOTE_READ, 2, 0, 0, NOTE_READ } }, new int[0][] );
		l.putAll( BENCH, 9, 4, 9, 8 );
		l.entity( FIRST_AID, 0, 1, 6 );
		return l.bytes();
	}
}
