import java.io.IOException;

/**
 * The precinct (level 0) and the pawnshop (level 3), their people and the shops they lead to.
 * Global strings 200-299 are its.
 *
 * The shops open only from conversation triggers (Game.callTriggerByIndex): 4 armory, 5 pawn
 * shop, 9 payroll, 10 evidence clerk, 38 training, 43 evidence pawn shop, and 11 the nurse; the
 * end of the story (36, the credits) is StoryData's. A reply that ends a conversation sets the
 * speaker's conversation ID to its "next" snippet (Engine.onConversationSnippetAction), so every
 * reply here that ends points back at its own snippet: the person can be talked to again.
 */
final class PrecinctData
{
	// ------------------------------------------------------------------
	// Definitions

	/** Captain Dixon (npc_getFrame frame 0): onLevelInit_precinct finds him by definition. */
	static final int DIXON = -995070609;
	/**
	 * The sergeants (frame 1): the desk sergeant (instance name = this CRC, conversation 11 or 12
	 * by reputation) and the payroll, evidence and training sergeants (conversations 8, 9, 10);
	 * onLevelInit_precinct finds all four by instance name.
	 */
	static final int SARGE = -2124883900;
	/** The pawnbroker (frame 2): onLevelInit_pawnshop finds him by definition. */
	static final int PAWNBROKER = -1054913993;
	/** The nurse: an NPC type npc_getFrame knows (frame 7); the code names no nurse definition. */
	static final int NURSE = -386032406;
	/** The precinct narrator: onLevelInit_precinct begins its snippet 0 while flag 90 is clear. */
	static final int NARRATOR = 189275240;
	/**
	 * The way out to the city map: MissionData's map exit (188,30), a floor mat whose touch runs
	 * mapTransition_onEvent. Only placed here; no shop depends on it.
	 */
	static final int MAP_EXIT = -861241617;

	/** Instance names onLevelInit_precinct looks up. */
	static final int NAME_SARGE = SARGE, NAME_PAYROLL = 424698246, NAME_EVIDENCE = 1922527838,
		NAME_TRAINING = 336620781;

	/** Function indices (Game.callFunctionByIndex). */
	static final int NPC_INIT = 51, NPC_RENDER = 52;

	/** Trigger indices (Game.callTriggerByIndex). */
	static final int SET_DEPENDENCY = 0, ARMORY = 4, PAWN_SHOP = 5, PAYROLL = 9, EVIDENCE_CLERK = 10,
		NURSE_HEAL = 11, END_OF_INTRO = 15, END_OF_MISSION_06 = 23, END_OF_MISSION_06B = 25,
		END_OF_MISSION_05 = 33, TRAINING = 38, EVIDENCE_PAWN_SHOP = 43,
		POST_ESCORT = 56;

	/** Flag 17 is set by Dixon's welcome (trigger 15); table 102 is true while it is clear. */
	static final int WELCOMED = 17;
	static final int[] TABLE_WELCOME_UNHEARD = { 1, WELCOMED };
	/** Flag 90: the player has had the introduction (the tutorial's last narrator reply sets it). */
	static final int INTRO_DONE = 90;

	/** Global strings: the speakers' names. */
	static final int STR_SARGE = 200, STR_CAPTAIN = 201, STR_PAWNBROKER = 202, STR_NURSE = 203,
		STR_NARRATOR = 204;

	static byte[] definition( int crc ) throws IOException
	{
		switch( crc )
		{
			case DIXON: return dixon();
			case SARGE: return sarge();
			case PAWNBROKER: return pawnbroker();
			case NURSE: return nurse();
			case NARRATOR: return narrator();
			default: return null;
		}
	}

	/**
	 * An NPC: drawn by npc_onRender with the frame npc_getFrame picks for its definition, with a
	 * shadow decal from npc_onInit; occupies its tile, so the player stops in front of it and
	 * talks with 5. Property 0 is its conversation ID.
	 */
	static GameData.Def npc( int crc, int name, int conversation )
	{
		GameData.Def d = new GameData.Def( 0, crc );
		d.flags = GameData.VISIBLE | GameData.OCCUPIES | GameData.CONVERSATION;
		d.handlers( NPC_INIT, -1, -1, NPC_RENDER, -1 );
		d.friendlyName = name;
		d.props = new int[] { conversation };
		return d;
	}

	/** A line whose only reply ends the conversation and keeps the same snippet. */
	static void line( GameData.Def d, int id, String text, String reply )
	{
		d.say( d.crc, text ).reply( reply, id, -1, -1, 0, true );
	}

	/** A snippet that offers one trigger; "Not now" ends without it. Both keep the snippet. */
	static GameData.Snippet offer( GameData.Def d, int id, String text, String yes, int trigger )
	{
		return d.say( d.crc, text )
			.reply( yes, id, -1, trigger, 0, true )
			.reply( "Not now", id, -1, -1, 0, true );
	}

	/**
	 * Dixon, the captain. onLevelInit_precinct picks his conversation from the story flags: 0 (flag
	 * 78, after the escort), 43 (80), 35 (86), 38 (85), 22 (6 without 25), 8 (7 without 26), 9 (8
	 * without 27); otherwise he keeps the definition's 1, the welcome, whose reply runs
	 * dixon_endOfIntroConversation (15: flags 17 and 93, three crimes to the next story step)
	 * the first time only (table 102, flag 17 clear).
	 * The welcome also gives the debriefs while they are due: mission 1 (22), the club (64),
	 * mission 3 (26); see StoryData. The story replies run the trigger that follows their talk
	 * and lead to the plain line 2.
	 */
	static byte[] dixon() throws IOException
	{
		GameData.Def d = npc( DIXON, STR_CAPTAIN, 1 );
		for( int id = 0; id <= 43; ++id )
		{
			switch( id )
			{
				case 0:
					d.say( DIXON, "Good work on the escort. Keep working the streets." )
						.reply( "Yes, sir", 2, -1, POST_ESCORT, 0, true );
					break;
				case 1:
					d.say( DIXON, "Welcome to the precinct, officer. Crimes show on the city map. Solve them and come back." )
						.reply( "Yes, sir", 2, 102, END_OF_INTRO, 0, true )
						.reply( "The docks boss talked", 2, StoryData.TABLE_DEBRIEF_1, StoryData.DIXON_02, 0, true )
						.reply( "The club is done", 2, 74, StoryData.NIGHTCLUB, 0, true )
						.reply( "The warehouse boss talked", 2, StoryData.TABLE_DEBRIEF_3, StoryData.DIXON_03, 0, true )
						.reply( "OK", 2, WELCOMED, -1, 0, true );
					break;
				case 8:
					d.say( DIXON, "We have a lead on the next case. Be ready." )
						.reply( "Ready", 2, -1, END_OF_MISSION_06, 0, true );
					break;
				case 9:
					d.say( DIXON, "This is the last case. Find the boss and bring him down." )
						.reply( "On it", 2, -1, END_OF_MISSION_06B, 0, true );
					break;
				case 22:
					d.say( DIXON, "A new case is open. Check the map." )
						.reply( "On it", 2, -1, END_OF_MISSION_05, 0, true );
					break;
				case 35:
					d.say( DIXON, "Stay sharp out there." ).reply( "Yes, sir", 35, -1, -1, 0, true );
					break;
				case 38:
					d.say( DIXON, "Finish your training first." ).reply( "Yes, sir", 38, -1, -1, 0, true );
					break;
				case 43:
					d.say( DIXON, "Isaiah Reed knew your father. He is in the prison. Check the map." ).reply( "Yes, sir", 43, -1, -1, 0, true );
					break;
				default:
					d.say( DIXON, "Get back out there, officer." ).reply( "Yes, sir", id, -1, -1, 0, true );
					break;
			}
		}
		return d.bytes();
	}

	/**
	 * The sergeants share one definition; onLevelInit_precinct gives each its conversation: 8
	 * payroll (trigger 9), 9 evidence clerk (10), 10 training (38), 11 the desk sergeant's armory
	 * (4) while the reputation is at least -10, 12 his refusal below it. 0-7 are plain lines.
	 */
	static byte[] sarge() throws IOException
	{
		GameData.Def d = npc( SARGE, STR_SARGE, 0 );
		for( int id = 0; id < 8; ++id ) line( d, id, "Busy day, officer.", "OK" );
		offer( d, 8, "Payroll. Collect the pay you have earned?", "Collect pay", PAYROLL );
		offer( d, 9, "Evidence desk. Turn in what you found?", "Turn in", EVIDENCE_CLERK );
		offer( d, 10, "Training. Spend your stat points?", "Train", TRAINING );
		offer( d, 11, "Armory. Buy weapons, ammo and armor?", "Armory", ARMORY );
		line( d, 12, "Your reputation is too low. No armory for you.", "OK" );
		return d.bytes();
	}

	/**
	 * The pawnbroker: onLevelInit_pawnshop gives him 10 while the reputation is -10 or lower
	 * (he sells, trigger 5, and buys evidence, 43) and 11 above it (he only buys evidence).
	 * 0-9 are plain lines.
	 */
	static byte[] pawnbroker() throws IOException
	{
		GameData.Def d = npc( PAWNBROKER, STR_PAWNBROKER, 11 );
		for( int id = 0; id < 10; ++id ) line( d, id, "Buying or selling?", "Bye" );
		d.say( PAWNBROKER, "What do you need?" )
			.reply( "Buy", 10, -1, PAWN_SHOP, 0, true )
			.reply( "Sell evidence", 10, -1, EVIDENCE_PAWN_SHOP, 0, true )
			.reply( "Bye", 10, -1, -1, 0, true );
		d.say( PAWNBROKER, "I sell nothing to clean cops. I buy evidence, though." )
			.reply( "Sell evidence", 11, -1, EVIDENCE_PAWN_SHOP, 0, true )
			.reply( "Bye", 11, -1, -1, 0, true );
		return d.bytes();
	}

	/** The nurse: her reply runs interactWithNurse (11), which restores the player's health. */
	static byte[] nurse() throws IOException
	{
		GameData.Def d = npc( NURSE, STR_NURSE, 0 );
		offer( d, 0, "Hurt? Let me patch you up.", "Heal me", NURSE_HEAL );
		return d.bytes();
	}

	/**
	 * The precinct narrator: conversation only, not drawn, standing in a wall corner (no sector)
	 * since it only talks. Its snippet 0's reply sets flag 90, so the welcome plays once.
	 */
	static byte[] narrator() throws IOException
	{
		GameData.Def d = GameData.speaker( NARRATOR, STR_NARRATOR );
		d.say( NARRATOR, "This is the precinct. Walk up to a person and press 5 to talk. The gap in the south wall leads to the city map." )
			.reply( "OK", -1, -1, SET_DEPENDENCY, INTRO_DONE, true );
		return d.bytes();
	}

	// ------------------------------------------------------------------
	// Levels

	static byte[] level( int level ) throws IOException
	{
		switch( level )
		{
			case 0: return precinct();
			case 3: return pawnshop();
			default: return null;
		}
	}

	/**
	 * Level 0, the precinct: one room, 13 x 11. Along the west wall stand the desk sergeant
	 * (armory), payroll and training, on the east side the evidence clerk; Dixon in the north-west
	 * corner, the nurse in the north-east one. Each stands with free floor on every side, so the
	 * player can face them from any side. The spawn point is in the south middle, above the
	 * doorway (6,10) with the map exit; the narrator stands in the north-west wall corner. The wall stub at (6,1) makes more than one
	 * sector (a single sector trips a KDTree2D check).
	 */
	static byte[] precinct() throws IOException
	{
		GameData.Level l = new GameData.Level(
			"#############",
			"#.....#.....#",
			"#...........#",
			"#...........#",
			"#...........#",
			"#...........#",
			"#...........#",
			"#...........#",
			"#...........#",
			"#...........#",
			"######.######" );
		l.entity( GameData.SPAWN_POINT, GameData.SPAWN_POINT, 6, 8 );
		l.entity( NARRATOR, 0, 0, 0 );
		l.entity( MAP_EXIT, 0, 6, 10 );
		l.entity( DIXON, 0, 2, 1 );
		l.entity( NURSE, 0, 10, 1 );
		l.entity( SARGE, NAME_SARGE, 2, 3 );
		l.entity( SARGE, NAME_PAYROLL, 2, 5 );
		l.entity( SARGE, NAME_TRAINING, 2, 7 );
		l.entity( SARGE, NAME_EVIDENCE, 10, 5 );
		return l.bytes();
	}

	/**
	 * Level 3, the pawnshop: one room, 13 x 10, the pawnbroker in the north middle, the spawn
	 * point in the south middle above the doorway (6,9) with the map exit.
	 */
	static byte[] pawnshop() throws IOException
	{
		GameData.Level l = new GameData.Level(
			"#############",
			"#...........#",
			"#...........#",
			"#...........#",
			"#...#.......#",
			"#...........#",
			"#...........#",
			"#...........#",
			"#...........#",
			"######.######" );
		l.entity( GameData.SPAWN_POINT, GameData.SPAWN_POINT, 6, 7 );
		l.entity( MAP_EXIT, 0, 6, 9 );
		l.entity( PAWNBROKER, 0, 6, 2 );
		return l.bytes();
	}

	// ------------------------------------------------------------------
	// Global properties

	/**
	 * The shops read and write money (2), the stats (4-6), evidence held (25-28), career points
	 * (29) and those since the last pay (30), good and bad cop points (31, 32); GameData gives
	 * their start values (500 money, one star each, the rest 0). Here: the speakers' names.
	 */
	static void globals( int[] values, String[] strings )
	{
		strings[STR_SARGE] = "Sergeant";
		strings[STR_CAPTAIN] = "Captain";
		strings[STR_PAWNBROKER] = "Pawnbroker";
		strings[STR_NURSE] = "Nurse";
		strings[STR_NARRATOR] = "Narrator";
	}
}
