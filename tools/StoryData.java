import java.io.IOException;

/**
 * The story: missions 1-6 (levels 10-18), Griffin's apartment (20), the escort (21) and the
 * prison (22); the radio, Marcus's own lines, the story's people, pins and dependency tables.
 * Global strings 300-399 are its.
 *
 * The code carries the story; this data only connects its pieces. Story mission m is active while
 * its flag is set (Game.setActiveStoryMission: 0 flag 27, 1 53, 2 55, 3 60, 4 64, 5 65, 6 71, 7
 * 73), and each flag is the dependency table of the pin that leads to the mission's level (table
 * 107 for flag 27, as table 27 is Dixon's). The
 * story counter (globals 42-44, see Game.onRandomMissionEvent) makes the radio speak after some
 * won random missions. The way through:
 * <ol>
 * <li>Dixon's welcome (trigger 15); three crimes later the radio's snippet 5: the gang deal (59),
 * mission 1.</li>
 * <li>Level 10: the boss challenges the player (area "Boss", until flag 57). Beaten by fists he
 * gives up (13) and talks (his snippet 4, trigger 62): flag 3, mission 2, and Dixon's debrief
 * (22). Killed before he talks, the mission fails (Marcus's snippet 18, trigger 63).</li>
 * <li>Levels 11-13, the nightclub: the bouncer outside (his death fails it, 24 then 61), the club
 * (12), where the boss's men beat the player, who wakes in the back room (13) without his
 * weapons; the boss's words there (flag 81) let him fight, its way out sets flag 83, and outside
 * again (11) the club is done: flag 74, Dixon's talk (64) sets 80, the prison pin.</li>
 * <li>Level 22, the prison: Isaiah (45); three crimes later (flag 0) he talks again (46), mission
 * 3.</li>
 * <li>Levels 14-15: the boss of mission 3 gives up (17) and talks (57): mission 4; killed before,
 * it fails (Marcus 3, trigger 27). Dixon's debrief (26).</li>
 * <li>Level 16: the runner talks (area, until flag 63), flees through his door (28) and fights;
 * taken (19-21), Marcus's phone rings (his snippet 9, trigger 44): mission 0.</li>
 * <li>Level 20, Griffin's apartment: the narrator at the door (39), the gang (40 when all are down,
 * flag 29), Griffin found (41, flag 30) and inspected (60); leaving (42) sets the counter: two
 * crimes to the radio's snippet 13 (54), three more to its snippet 14 (55): mission 7.</li>
 * <li>Level 21, the escort: he joins (47), follows (48) and waits (49); Tony's gunners (50), the
 * first enemy (51); at the end (52, with flag 19) flag 78; his death fails it (53). Dixon (56): one
 * crime to flag 6, Dixon (33): mission 5.</li>
 * <li>Level 17: a tracker on each of the eight taxis (flag 7 on leaving); a driver who sees the
 * player (flag 32) sends him back (67). Dixon (23): five crimes to flag 8, Dixon (25): mission 6.</li>
 * <li>Level 18: the informant (29), the main door (30, 58), the lieutenant (31, 68), Cip (66, 32),
 * the main boss (65, 34); his death (35) and the narrator's last reply (36) win the game.</li>
 * </ol>
 */
final class StoryData
{
	// ------------------------------------------------------------------
	// Definitions: those the code names, and free entries of packs 188/189 for the others

	static final int RADIO = MissionData.RADIO;
	/** Mission 1's boss: the "Boss" area's speaker (areaTrigger_onEvent). */
	static final int BOSS_1 = MissionData.BOSS;
	/** Mission 3's boss (188,21, a free entry). */
	static final int BOSS_3 = 1360806094;
	/** Mission 4's runner: no damage until flag 63 (character_onHit), onLevelInit_mission_04. */
	static final int RUNNER = -1815913618;
	/** The main boss (enemy_Boss_Main_onProcess): the back room (onLevelInit_mission_02c) and level 18. */
	static final int MAIN_BOSS = 989846864;
	/** Mission 6's lieutenant (188,22, free) and informant (188,23, free), Griffin (188,24, free), the escort (188,25, free). */
	static final int LIEUTENANT = 45912063, INFORMANT = 1130659174, GRIFFIN = -92099633, ESCORT = -287236885;
	static final int CIP = 1303881929, ISAIAH = -81686917;
	/** Narrators: Griffin's apartment, and the two endings (good cop, bad cop). */
	static final int GRIFFIN_NARRATOR = -1468054223, GOOD_END = -1539030588, BAD_END = 1044304463;

	/** Instance names the code looks up. */
	static final int NAME_SPAWN_1 = -239310022, NAME_BOSS_AREA = -1978073505, NAME_CLUB_DOOR = 69218708,
		NAME_CLUB_EXIT = 1768333134, NAME_BACK_ROOM_EXIT = -677256554, NAME_TO_LEVEL_15 = 143997155,
		NAME_RUNNER_AREA = -1487343975, NAME_RUNNER_DOOR = -1290931987, NAME_RUNNER_HOSTILE = -1217477465,
		NAME_MAIN_DOOR = -130018065, NAME_BOSS_DOOR = 1680216449, NAME_GUARD_DOOR = -1786866295,
		NAME_GRIFFIN = -1187939767, NAME_GRIFFIN_DOOR = -2086642555, NAME_ESCORT = 222718679,
		NAME_TONY = -1349636352, NAME_FIRST_ENEMY = 1234265217, NAME_ESCORT_END = -1479979515;

	/** Trigger indices (Game.callTriggerByIndex). */
	static final int SET = 0, M1_ARREST = 12, M1_SURRENDER = 13, M1_DEATH = 14, M3_ARREST = 16, M3_SURRENDER = 17,
		M3_DEATH = 18, M4_ARREST = 19, M4_SURRENDER = 20, M4_DEATH = 21, DIXON_02 = 22,
		DIXON_03 = 26, M3_FAILED = 27, RUNNER_FLEES = 28, INFORMANT_DEATH = 29, MAIN_DOOR = 30, LIEUTENANT_DEATH = 31,
		CIP_TOO_SOON = 32, FIGHT_MAIN_BOSS = 34, MAIN_BOSS_DEATH = 35, WON_GAME = 36, GRIFFIN_ENTER = 39,
		GRIFFIN_GANG = 40, GRIFFIN_FOUND = 41, GRIFFIN_LEAVE = 42, PHONE = 44, ISAIAH_1 = 45, ISAIAH_2 = 46,
		ESCORT_JOINS = 47, ESCORT_FOLLOW = 48, ESCORT_WAIT = 49, GUNNERS = 50, FIRST_ENEMY = 51,
		ESCORT_FAILED = 53, PRE_ESCORT = 54, ESCORT_BRIEF = 55, SHAKE = 58, GANG_DEAL = 59, GRIFFIN_INSPECT = 60,
		M2_FAILED = 61, M1_INTERROGATE = 62, M1_FAILED = 63, NIGHTCLUB = 64, FOUND_BOSS = 65, ATTACK_CIP = 66,
		TAXI_SEEN = 67, LIEUTENANT_ARREST = 68, M3_INTERROGATE = 57;

	/**
	 * Event types: 4 touched, 9 died, 11 gave up (Game.character_onDamage), 10 cuffed by the player,
	 * whose handler makes the arrest before the level's triggers run (as the random missions'
	 * records have it; event 13 comes before the arrest is made).
	 */
	static final int TOUCHED = 4, DIED = 9, ARRESTED = 10, GAVE_UP = 11;

	static byte[] definition( int crc ) throws IOException
	{
		switch( crc )
		{
			case RADIO: return radio();
			case BOSS_1: return boss1();
			case BOSS_3: return boss3();
			case RUNNER: return runner();
			case MAIN_BOSS: return mainBoss();
			case LIEUTENANT: return MissionData.bossDef( LIEUTENANT, 23, MissionData.ENEMY_PROCESS, 150, 4, 30, 90 ).bytes();
			case INFORMANT:
			case GRIFFIN:
				GameData.Def d = person( crc, crc == INFORMANT ? STR_INFORMANT : STR_GRIFFIN );
				d.say( crc, "Don't hurt me!" ).end( "..." );
				return d.bytes();
			case ESCORT: return escort();
			case CIP: return cip();
			case ISAIAH: return isaiah();
			case GRIFFIN_NARRATOR: return griffinNarrator();
			case GOOD_END: return ending( GOOD_END, "The boss is down. The city is safer, thanks to an honest cop." );
			case BAD_END: return ending( BAD_END, "The boss is down. The city got its hero, bent as he is." );
			default: return null;
		}
	}

	/**
	 * The radio: the story counter's messages. Snippet 5 (after Dixon's welcome) brings the gang
	 * deal, 13 (after Griffin's apartment) and 14 (after the next crimes) the escort; 0 and 4 only
	 * send the player to the precinct and the prison.
	 */
	static byte[] radio() throws IOException
	{
		GameData.Def d = GameData.speaker( RADIO, MissionData.STR_RADIO );
		for( int i = 0; i < 15; ++i )
		{
			switch( i )
			{
				case 4:
					d.say( RADIO, "Isaiah Reed wants to talk to you again. Go to the prison." ).end( "Copy" );
					break;
				case 5:
					d.say( RADIO, "A gang deal goes down at the docks. It's on your map." )
						.reply( "On my way", -1, -1, GANG_DEAL, 0, true );
					break;
				case 13:
					d.say( RADIO, "Griffin's killers are still out there. Keep your ears open." )
						.reply( "Copy", -1, -1, PRE_ESCORT, 0, true );
					break;
				case 14:
					d.say( RADIO, "A witness needs an escort. It's on your map." )
						.reply( "On my way", -1, -1, ESCORT_BRIEF, 0, true );
					break;
				default:
					d.say( RADIO, "The captain wants to see you at the precinct." ).end( "Copy" );
					break;
			}
		}
		return d.bytes();
	}

	/**
	 * Marcus's own lines (beginConversationSnippet on the player): 0 a taxi driver saw him (67
	 * sends him back), 3 and 18 a boss died before he talked (27, 63 fail the mission), 9 his
	 * phone (44), 15 the bouncer died (61 sends him back). Where a cut has moved the camera, the
	 * next line's flag gives it back (onDependencyUpdate): 5 the main door (58 shakes the screen,
	 * then 10 sets 88), 11 the gunners (49: the escort waits, then 12 sets 72), 14 the first enemy
	 * (48: he follows, then 13 sets 87). The others are plain notes.
	 */
	static void marcusLines( GameData.Def d )
	{
		String[] lines = {
			"The driver saw me!", "I must plant all eight trackers first.",
			"Eight taxis. Face each from the south and punch to plant a tracker.", "He's dead. He can't talk now.",
			"The hideout. The boss is inside.", "The main door is open.", "The informant is dead.",
			"The lieutenant is down. The boss is near.", "The informant is dead. No more help.",
			"My phone... It's Griffin. He wants me at his apartment.", "Inside, quick.", "Gunners ahead!",
			"Wait here.", "Stay close.", "All clear.", "The bouncer is dead. That won't help.",
			"The boss must be in the back.", "The club is done. Time to see the captain.",
			"He's dead. He can't talk now.", "Careful now.", "Quiet here.",
		};
		// {snippet, trigger, argument, next}
		int[][] replies = {
			{ 0, TAXI_SEEN, 0, -1 }, { 3, M3_FAILED, 0, -1 }, { 5, SHAKE, 0, 10 }, { 10, SET, 88, -1 },
			{ 9, PHONE, 0, -1 }, { 11, ESCORT_WAIT, 0, 12 }, { 12, SET, 72, -1 }, { 14, ESCORT_FOLLOW, 0, 13 },
			{ 13, SET, 87, -1 }, { 15, M2_FAILED, 0, -1 }, { 18, M1_FAILED, 0, -1 },
		};
		for( int i = 0; i < lines.length; ++i )
		{
			int[] r = { i, -1, 0, -1 };
			for( int[] t : replies ) if( t[0] == i ) r = t;
			d.say( GameData.MARCUS, lines[i] ).reply( "OK", r[3], -1, r[1], r[2], r[3] < 0 );
		}
	}

	/**
	 * Mission 1's boss: snippets 0 and 1 his challenge (flag 57: it plays once; flag 54 gives the
	 * camera back), 3 his last words after he talked, 4 the interrogation once he gave up (62).
	 */
	static byte[] boss1() throws IOException
	{
		GameData.Def d = MissionData.bossDef( BOSS_1, 21, MissionData.ENEMY_PROCESS, 150, 1, 12, 48 );
		d.say( BOSS_1, "You will never take me in, cop!" ).reply( "We'll see.", 1, -1, SET, 57, false );
		d.say( BOSS_1, "Get him, boys!" ).reply( "Bring it", -1, -1, SET, 54, true );
		d.say( BOSS_1, "Back off, cop." ).end( "No." );
		d.say( BOSS_1, "I told you all I know..." ).end( "Too late." );
		d.say( BOSS_1, "OK, OK! The money goes to a nightclub downtown." ).reply( "Talk", -1, -1, M1_INTERROGATE, 0, true );
		return d.bytes();
	}

	/** Mission 3's boss: snippet 0 his last words after he talked, 1 the interrogation once he gave up (57). */
	static byte[] boss3() throws IOException
	{
		GameData.Def d = MissionData.bossDef( BOSS_3, 30, MissionData.ENEMY_PROCESS, 150, 3, 6, 24 );
		d.say( BOSS_3, "I told you all I know..." ).end( "Too late." );
		d.say( BOSS_3, "Fine! The man you want hides in the old theatre." ).reply( "Talk", -1, -1, M3_INTERROGATE, 0, true );
		return d.bytes();
	}

	/**
	 * Mission 4's runner: not hostile (onLevelInit_mission_04 clears property 19 and his
	 * occupying); his snippet 0 runs when the player steps on the "Boss" area, and its reply opens
	 * his door and lets hits count (28). Stepping on his own area turns him hostile.
	 */
	static byte[] runner() throws IOException
	{
		GameData.Def d = MissionData.bossDef( RUNNER, 23, MissionData.ENEMY_PROCESS, 150, 1, 12, 48 );
		d.say( RUNNER, "You'll never catch me, cop!" ).reply( "Stop!", -1, -1, RUNNER_FLEES, 0, true );
		return d.bytes();
	}

	/**
	 * The main boss: enemy_Boss_Main_onProcess (14) calls guards through the doors named
	 * -1786866295 / 209175603 at 2250, 1500 and 750 health. Snippets 0 and 1 in level 18 (65: the
	 * first reply turns him hostile, 34, the second's flag 12 gives the camera back), 4 in the back
	 * room (onLevelInit_mission_02c), whose reply (flag 81) lets the player move there.
	 */
	static byte[] mainBoss() throws IOException
	{
		GameData.Def d = MissionData.bossDef( MAIN_BOSS, MissionData.FIST_A, 14, 3000, 1, 12, 48 );
		MissionData.arm( d.props, 5, 30, 90 );
		d.say( MAIN_BOSS, "So you made it this far. It ends here." ).reply( "It does.", 1, -1, FIGHT_MAIN_BOSS, 0, false );
		d.say( MAIN_BOSS, "Get him!" ).reply( "...", -1, -1, SET, 12, true );
		for( int i = 2; i < 4; ++i ) d.say( MAIN_BOSS, "Get him!" ).end( "..." );
		d.say( MAIN_BOSS, "Look who's awake. No gun now, cop?" ).reply( "Fight", -1, -1, SET, 81, true );
		return d.bytes();
	}

	/** A citizen-like person (whiteCollar_*): not hostile, fists only. */
	static GameData.Def person( int crc, int name )
	{
		GameData.Def d = MissionData.characterDef( crc, 64, MissionData.ENEMY_PROCESS, 63, name );
		d.props[5] = 1;
		d.props[78] = 50;
		return d;
	}

	/**
	 * The escort (whiteCollar_*, named 222718679): snippet 0 when the player meets him (47), 7 at
	 * the end, 8 his death (whiteCollar_onEvent; 53 fails the mission).
	 */
	static byte[] escort() throws IOException
	{
		GameData.Def d = person( ESCORT, STR_ESCORT );
		d.say( ESCORT, "You're my escort? Get me out of here." ).reply( "Let's go", -1, -1, ESCORT_JOINS, 0, true );
		for( int i = 1; i < 7; ++i ) d.say( ESCORT, "Let's keep moving." ).end( "OK" );
		d.say( ESCORT, "We made it. Thank you, officer." ).end( "Stay safe" );
		d.say( ESCORT, "Aargh..." ).reply( "No!", -1, -1, ESCORT_FAILED, 0, true );
		return d.bytes();
	}

	/** Cip (trigger_mission06_attackCip): snippet 0 alive (flag 107: once), 3 dead (32 leaves for the map). */
	static byte[] cip() throws IOException
	{
		GameData.Def d = person( CIP, STR_CIP );
		d.say( CIP, "Don't shoot! The boss is behind the east door." ).reply( "Thanks", -1, -1, SET, CIP_SPOKE, true );
		d.say( CIP, "..." ).end( "..." );
		d.say( CIP, "..." ).end( "..." );
		d.say( CIP, "Cip is dead. There is nothing more to do here." ).reply( "Leave", -1, -1, CIP_TOO_SOON, 0, true );
		return d.bytes();
	}

	/** Isaiah Reed (isaiah_reed_onInit): onLevelInit_Prison gives him 0 (45), 1 (flag 89) or 2 (flag 0: 46). */
	static byte[] isaiah() throws IOException
	{
		GameData.Def d = MissionData.characterDef( ISAIAH, 35, MissionData.ENEMY_PROCESS, MissionData.ENEMY_EVENT, STR_ISAIAH );
		d.props[0] = 0;
		d.props[5] = 1;
		d.props[78] = 50;
		d.say( ISAIAH, "Your father? I knew him. Come back when you've proven yourself." ).reply( "I will", 1, -1, ISAIAH_1, 0, true );
		d.say( ISAIAH, "Not yet, officer." ).reply( "OK", 1, -1, -1, 0, true );
		d.say( ISAIAH, "Now I trust you. The men who framed him meet at the warehouses." ).reply( "Thanks", 1, -1, ISAIAH_2, 0, true );
		return d.bytes();
	}

	/**
	 * Griffin's apartment's narrator: 0 at the door (39; flag 105: once), 1 Griffin found (41;
	 * flag 66 gives the camera back), 2 inspected (60; 42 leaves).
	 */
	static byte[] griffinNarrator() throws IOException
	{
		GameData.Def d = GameData.speaker( GRIFFIN_NARRATOR, GameData.STR_NARRATOR );
		d.say( GRIFFIN_NARRATOR, "The door is open. Someone got here first." ).reply( "OK", -1, -1, SET, ENTERED_GRIFFIN_APT, true );
		d.say( GRIFFIN_NARRATOR, "Griffin lies on the floor. Take a closer look." ).reply( "OK", -1, -1, SET, 66, true );
		d.say( GRIFFIN_NARRATOR, "He's dead. Whoever did this will pay." ).reply( "Leave", -1, -1, GRIFFIN_LEAVE, 0, true );
		return d.bytes();
	}

	/** An ending narrator (mission06_killedMainBoss picks by reputation): its reply wins the game (36). */
	static byte[] ending( int crc, String text ) throws IOException
	{
		GameData.Def d = GameData.speaker( crc, GameData.STR_NARRATOR );
		d.say( crc, text ).reply( "The end", -1, -1, WON_GAME, 0, true );
		return d.bytes();
	}

	// ------------------------------------------------------------------
	// Dependency tables (GameData.dependencyTable: table i is flag i unless given here)

	/** Flag 105: the apartment's narrator has spoken at the door; 107: Cip has spoken. */
	static final int ENTERED_GRIFFIN_APT = 105, CIP_SPOKE = 107;
	/**
	 * Tables: Dixon's talks of missions 5, 6 and 6b are done (25-27: flags 22-24); debriefs 1 and 3
	 * are due; the apartment's areas; story mission 0 is active (flag 27, for its pin).
	 */
	static final int TABLE_DEBRIEF_1 = 103, TABLE_DEBRIEF_3 = 104, TABLE_NOT_ENTERED = 105, TABLE_GRIFFIN_TO_FIND = 106,
		TABLE_MISSION_0 = 107;
	/**
	 * An area's level triggers fire whoever touches it (enemies and the witness too), so the areas
	 * that start a cut fire only until its last reply has set its flag: 108 the main door (flag
	 * 88), 109 the main boss (12), 110 the gunners (72), 111 the first enemy (87), 112 Cip (107).
	 */
	static final int TABLE_MAIN_DOOR = 108, TABLE_BOSS_FOUND = 109, TABLE_GUNNERS = 110, TABLE_FIRST_ENEMY = 111,
		TABLE_CIP = 112;
	static final int[][] ONCE = { { TABLE_MAIN_DOOR, 88 }, { TABLE_BOSS_FOUND, 12 }, { TABLE_GUNNERS, 72 },
		{ TABLE_FIRST_ENEMY, 87 }, { TABLE_CIP, CIP_SPOKE } };

	/** Its table (term bits, then flags), or null for table i = flag i. */
	static int[] table( int i )
	{
		switch( i )
		{
			case 25: return new int[] { 0, 22 };
			case 26: return new int[] { 0, 23 };
			case 27: return new int[] { 0, 24 };
			case TABLE_DEBRIEF_1: return new int[] { 2, 3, 19 };
			case TABLE_DEBRIEF_3: return new int[] { 2, 5, 21 };
			case TABLE_NOT_ENTERED: return new int[] { 1, ENTERED_GRIFFIN_APT };
			case TABLE_GRIFFIN_TO_FIND: return new int[] { 2, 29, 30 };
			case TABLE_MISSION_0: return new int[] { 0, 27 };
			default: break;
		}
		for( int[] once : ONCE )
			if( once[0] == i ) return new int[] { 1, once[1] };
		return null;
	}

	// ------------------------------------------------------------------
	// Map pins: one for each story mission's level, shown while its flag (= table, but 107 for 27) is set

	static final int STR_PINS = 300, STR_INFORMANT = 310, STR_GRIFFIN = 311, STR_ESCORT = 312, STR_CIP = 313,
		STR_ISAIAH = 314;
	/** Pins: name, level, x, y, table. The prison shows from Dixon's talk after the club (flag 80) until Isaiah's lead. */
	static final int[][] PINS = {
		{ 10, 136, 200, 53 }, { 11, 200, 200, 55 }, { 14, 70, 140, 60 }, { 16, 260, 200, 64 },
		{ 17, 140, 80, 65 }, { 18, 200, 80, 71 }, { 20, 70, 200, TABLE_MISSION_0 }, { 21, 260, 140, 73 }, { 22, 120, 140, 80 },
	};
	static final String[] PIN_NAMES = {
		"Docks", "Nightclub", "Warehouses", "Old theatre", "Taxi rank", "Hideout", "Griffin's", "Witness", "Prison",
	};

	static void pins( DataTool.Out o ) throws IOException
	{
		for( int i = 0; i < PINS.length; ++i )
			MissionData.pin( o, STR_PINS + i, PINS[i][0], new int[] { PINS[i][1], PINS[i][2] }, PINS[i][3], MissionData.FRAME_PLACE );
	}

	static void globals( int[] values, String[] s )
	{
		for( int i = 0; i < PIN_NAMES.length; ++i ) s[STR_PINS + i] = PIN_NAMES[i];
		s[STR_INFORMANT] = "Informant";
		s[STR_GRIFFIN] = "Griffin";
		s[STR_ESCORT] = "Witness";
		s[STR_CIP] = "Cip";
		s[STR_ISAIAH] = "Isaiah";
	}

	// ------------------------------------------------------------------
	// Levels: small rooms. Each has the spawn point at (3, 8) and a map exit at (1, 8) unless said.

	static byte[] level( int level ) throws IOException
	{
		switch( level )
		{
			case 10: return docks();
			case 11: return nightclub();
			case 12: return club();
			case 13: return backRoom();
			case 14: return warehouses();
			case 15: return warehouseYard();
			case 16: return theatre();
			case 17: return taxiRank();
			case 18: return hideout();
			case 20: return griffinsApartment();
			case 21: return escortRoute();
			case 22: return prison();
			default: return null;
		}
	}

	/** A 13 x 10 room with a wall stub (a single sector trips a KDTree2D check), the spawn point and the map exit. */
	static GameData.Level room() throws IOException
	{
		GameData.Level l = new GameData.Level(
			"#############",
			"#...........#",
			"#...........#",
			"#...........#",
			"#.....#.....#",
			"#...........#",
			"#...........#",
			"#...........#",
			"#...........#",
			"#############" );
		l.entity( GameData.SPAWN_POINT, GameData.SPAWN_POINT, 3, 8 );
		l.entity( MissionData.MAP_EXIT, 0, 1, 8 );
		return l;
	}

	static int[] on( int type, int... triggers )
	{
		int[] e = new int[2 + triggers.length];
		e[0] = type;
		e[1] = -1;
		System.arraycopy( triggers, 0, e, 2, triggers.length );
		return e;
	}

	static int[] onIf( int type, int table, int... triggers )
	{
		int[] e = on( type, triggers );
		e[1] = table;
		return e;
	}

	/** Level 10, the docks: the boss (9, 2) behind the "Boss" area (3, 6), a thug by him. */
	static byte[] docks() throws IOException
	{
		GameData.Level l = room();
		l.entity( BOSS_1, 0, 9, 2, on( DIED, M1_DEATH, 0 ), on( ARRESTED, M1_ARREST, 0 ), on( GAVE_UP, M1_SURRENDER, 0 ) );
		l.entity( MissionData.THUG, 0, 10, 2 );
		l.entity( MissionData.AREA_NOTE, NAME_BOSS_AREA, 3, 6 );
		return l.bytes();
	}

	/** Level 11, outside the nightclub: the bouncer's spawn area (9, 3) by the club door (9, 1). */
	static byte[] nightclub() throws IOException
	{
		GameData.Level l = room();
		l.entity( MissionData.SPAWN_A, 0, 9, 3 );
		l.entity( MissionData.MAP_EXIT, NAME_CLUB_DOOR, 9, 1 );
		l.entity( GameData.SPAWN_POINT, NAME_SPAWN_1, 9, 2 );
		return l.bytes();
	}

	/**
	 * Level 12, the club: two of the boss's men, within sight of the player's spawn (3, 8), who
	 * beat him (he cannot move until flag 83; Game.onKeyPressed); out of their sight, the back
	 * room's way in (spawn 1, 3, 2) and the door out (1, 2).
	 */
	static byte[] club() throws IOException
	{
		GameData.Level l = room();
		l.entity( MissionData.MAP_EXIT, NAME_CLUB_EXIT, 1, 2 );
		l.entity( GameData.SPAWN_POINT, NAME_SPAWN_1, 3, 2 );
		l.entity( MissionData.BRAWLER, 0, 8, 7 );
		l.entity( MissionData.THUG, 0, 9, 8 );
		return l.bytes();
	}

	/**
	 * Level 13, the back room (onLevelInit_mission_02c): the boss at the spawn area, his two men
	 * at the others; the player wakes at spawn 1 (3, 7), and moves once the boss has spoken (flag
	 * 81; Game.onKeyPressed). The way out (11, 8) leads back into the club, and the area before
	 * it (10, 8) marks the club done (flag 83, which also frees the player there).
	 */
	static byte[] backRoom() throws IOException
	{
		GameData.Level l = room();
		l.entity( GameData.SPAWN_POINT, NAME_SPAWN_1, 3, 7 );
		l.entity( MissionData.SPAWN_A, 0, 9, 2 );
		l.putAll( MissionData.SPAWN_B, 8, 3, 10, 3 );
		l.entity( MissionData.AREA_NOTE, 0, 10, 8, on( TOUCHED, SET, 83 ) );
		l.entity( MissionData.MAP_EXIT, NAME_BACK_ROOM_EXIT, 11, 8 );
		return l.bytes();
	}

	/** Level 14, the warehouses: the way on to the yard (11, 2). */
	static byte[] warehouses() throws IOException
	{
		GameData.Level l = room();
		l.entity( MissionData.MAP_EXIT, NAME_TO_LEVEL_15, 11, 2 );
		return l.bytes();
	}

	/** Level 15, the warehouse yard: mission 3's boss (9, 2). */
	static byte[] warehouseYard() throws IOException
	{
		GameData.Level l = room();
		l.entity( BOSS_3, 0, 9, 2, on( DIED, M3_DEATH, 0 ), on( ARRESTED, M3_ARREST, 0 ), on( GAVE_UP, M3_SURRENDER, 0 ) );
		return l.bytes();
	}

	/**
	 * Level 16, the old theatre: the runner (11, 2) in the side room behind his door (10, 2-3),
	 * his way out (waypoints) across his area (9, 2), which turns him hostile once the door is
	 * open; the "Boss" area (3, 6) makes him talk.
	 */
	static byte[] theatre() throws IOException
	{
		GameData.Level l = new GameData.Level(
			"#############",
			"#.........#.#",
			"#...........#",
			"#...........#",
			"#.....#...#.#",
			"#.........#.#",
			"#.........#.#",
			"#.........#.#",
			"#.........#.#",
			"#############" );
		l.entity( GameData.SPAWN_POINT, GameData.SPAWN_POINT, 3, 8 );
		l.entity( MissionData.MAP_EXIT, 0, 1, 8 );
		l.put( RUNNER, 0, 11, 2, new int[][] { on( DIED, M4_DEATH, 0 ), on( ARRESTED, M4_ARREST, 0 ), on( GAVE_UP, M4_SURRENDER, 0 ) },
			new int[][] { { 11, 2, 500 }, { 8, 2, 500 } } );
		l.entity( MissionData.DOOR_V, NAME_RUNNER_DOOR, 10, 3 );
		l.entity( MissionData.AREA_NOTE, NAME_RUNNER_AREA, 3, 6 );
		l.entity( MissionData.AREA_NOTE, NAME_RUNNER_HOSTILE, 9, 2 );
		return l.bytes();
	}

	/**
	 * Level 17, the taxi rank: eight taxis (3 tiles wide) in two rows; a driver's area (11, 8) who
	 * sees the player (flag 32). Any exit opens the map only with all trackers planted.
	 */
	static byte[] taxiRank() throws IOException
	{
		GameData.Level l = new GameData.Level(
			"####################",
			"#..................#",
			"#..................#",
			"#..................#",
			"#..................#",
			"#..................#",
			"#........#.........#",
			"#..................#",
			"#..................#",
			"####################" );
		l.entity( GameData.SPAWN_POINT, GameData.SPAWN_POINT, 3, 8 );
		l.entity( MissionData.MAP_EXIT, 0, 1, 8 );
		l.putAll( MissionData.PARKED_CAR, 2, 2, 6, 2, 10, 2, 14, 2, 2, 5, 6, 5, 11, 5, 15, 5 );
		l.entity( MissionData.AREA_NOTE, 0, 17, 8, on( TOUCHED, SET, 32 ) );
		return l.bytes();
	}

	/**
	 * Level 18, the hideout: the informant (2, 1), the main door's area (5, 5) before the door
	 * (7-8, 6), the lieutenant (10, 2), Cip's area (14, 4) with Cip (16, 2); the boss's room behind
	 * his door (13, 10-11), where the area (15, 10) shuts it behind the player, the boss (17, 11)
	 * and the door his guards come through (18, 7-8).
	 */
	static byte[] hideout() throws IOException
	{
		GameData.Level l = new GameData.Level(
			"####################",
			"#..................#",
			"#..................#",
			"#..................#",
			"#..................#",
			"#..................#",
			"#######..###########",
			"#............#.....#",
			"#............#.....#",
			"#............#.....#",
			"#..................#",
			"#..................#",
			"#............#.....#",
			"####################" );
		l.entity( GameData.SPAWN_POINT, GameData.SPAWN_POINT, 3, 3 );
		l.entity( MissionData.MAP_EXIT, 0, 1, 3 );
		l.entity( INFORMANT, 0, 2, 1, on( DIED, INFORMANT_DEATH, 0 ) );
		l.entity( MissionData.AREA_NOTE, 0, 5, 5, onIf( TOUCHED, TABLE_MAIN_DOOR, MAIN_DOOR, 0 ) );
		l.entity( MissionData.DOOR_H, NAME_MAIN_DOOR, 7, 6 );
		l.entity( LIEUTENANT, 0, 10, 2, on( DIED, LIEUTENANT_DEATH, 0 ), on( ARRESTED, LIEUTENANT_ARREST, 0 ) );
		l.entity( MissionData.AREA_NOTE, 0, 14, 4, onIf( TOUCHED, TABLE_CIP, ATTACK_CIP, 0 ) );
		l.entity( CIP, 0, 16, 2 );
		l.entity( MissionData.DOOR_V, NAME_BOSS_DOOR, 13, 11 );
		l.entity( MissionData.AREA_NOTE, 0, 15, 10, onIf( TOUCHED, TABLE_BOSS_FOUND, FOUND_BOSS, 0 ) );
		l.entity( MissionData.DOOR_V, NAME_GUARD_DOOR, 18, 8 );
		l.entity( MAIN_BOSS, 0, 17, 11, on( DIED, MAIN_BOSS_DEATH, 0 ) );
		l.entity( GOOD_END, 0, 0, 0 );
		l.entity( BAD_END, 0, 19, 0 );
		return l.bytes();
	}

	/**
	 * Level 20, Griffin's apartment (onLevelInit_Griffin_Apt: Griffin dies, his door starts
	 * open): the narrator at the door (area 3, 6, once), the gang (each down, 40 checks all),
	 * Griffin (10, 2) found from the area (7, 2) once the gang is down, inspected from (9, 2).
	 */
	static byte[] griffinsApartment() throws IOException
	{
		GameData.Level l = room();
		l.entity( GRIFFIN_NARRATOR, 0, 12, 0 );
		l.entity( MissionData.DOOR_H, NAME_GRIFFIN_DOOR, 3, 5 );
		l.entity( MissionData.AREA_NOTE, 0, 3, 7, onIf( TOUCHED, TABLE_NOT_ENTERED, GRIFFIN_ENTER, 0 ) );
		for( int[] e : new int[][] { { MissionData.BRAWLER, 10, 4 }, { MissionData.GUNMAN, 11, 7 }, { MissionData.GUNMAN_B, 9, 6 } } )
			l.entity( e[0], 0, e[1], e[2], on( DIED, GRIFFIN_GANG, 0 ), on( ARRESTED, GRIFFIN_GANG, 0 ) );
		l.entity( MissionData.AREA_NOTE, 0, 7, 2, onIf( TOUCHED, TABLE_GRIFFIN_TO_FIND, GRIFFIN_FOUND, 0 ) );
		l.entity( MissionData.AREA_NOTE, 0, 9, 2, onIf( TOUCHED, 30, GRIFFIN_INSPECT, 0 ) );
		l.entity( GRIFFIN, NAME_GRIFFIN, 10, 2 );
		return l.bytes();
	}

	/**
	 * Level 21, the escort's route: the witness (4, 8) joins the player; Tony's gunners' area (6,
	 * 5), the first enemy's (9, 5) by the spawn area of his men; the end (10, 8) where the witness
	 * arriving ends the mission.
	 */
	static byte[] escortRoute() throws IOException
	{
		GameData.Level l = room();
		l.entity( ESCORT, NAME_ESCORT, 4, 8 );
		l.entity( MissionData.AREA_NOTE, 0, 6, 5, onIf( TOUCHED, TABLE_GUNNERS, GUNNERS, 0 ) );
		l.entity( MissionData.AREA_NOTE, 0, 9, 5, onIf( TOUCHED, TABLE_FIRST_ENEMY, FIRST_ENEMY, 0 ) );
		l.entity( MissionData.GUNMAN, NAME_TONY, 10, 1 );
		l.entity( MissionData.THUG, NAME_FIRST_ENEMY, 11, 3 );
		l.entity( MissionData.SPAWN_A, 0, 11, 1 );
		l.entity( MissionData.AREA_NOTE, NAME_ESCORT_END, 10, 8 );
		return l.bytes();
	}

	/** Level 22, the prison: Isaiah (9, 2). */
	static byte[] prison() throws IOException
	{
		GameData.Level l = room();
		l.entity( ISAIAH, 0, 9, 2 );
		return l.bytes();
	}
}
