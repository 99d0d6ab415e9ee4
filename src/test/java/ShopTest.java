import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The shops of the precinct (level 0) and the pawnshop (level 3), opened as a player does: by
 * talking to the person who runs them and choosing the reply that runs the shop's trigger. Each
 * test starts a new game and jumps to the level by reflection, as no key gets there quickly (the
 * city map is not ready); also by reflection, before the jump, it marks the precinct's welcome
 * as heard (flag 90) and sets the starting globals the shop needs, which only long play earns.
 * Precinct: spawn (6, 8); the desk sergeant (armory) at (2, 3), payroll (2, 5), training (2, 7),
 * the evidence clerk (10, 5), the captain (2, 1). Pawnshop: spawn (6, 7), the pawnbroker (6, 2).
 * In the shops SOFT2 is BACK, SELECT is OK and '5' is FIRE.
 */
public class ShopTest
{
	static final int PRECINCT = 0, PAWNSHOP = 3;
	static final int MONEY = 2, EVIDENCE = 25, CAREER = 29, SINCE_PAY = 30, GOOD = 31, BAD = 32;
	static final int BUY_PROMPT = 894166935, LOW_REP = 120710066, LOW_MONEY = -1157810077, ITEM_NAME = 330159584;

	static int global( int index )
	{
		return Phone.call( GameTest.game(), "getGlobalPropertyInt", index );
	}

	static int prop( int index )
	{
		return GameTest.prop( GameTest.player(), index );
	}

	/**
	 * In a game: (reflection) sets the globals, given as index/value pairs, and flag 90, and jumps
	 * to the level; returns once the player stands at its spawn point.
	 */
	static void jump( int level, int... globals )
	{
		synchronized( GameTest.lock() )
		{
			for( int i = 0; i < globals.length; i += 2 )
				Phone.call( GameTest.game(), "setGlobalPropertyInt", globals[i], globals[i + 1] );
			Phone.call( GameTest.game(), "setDependencyIndex", 90, true );
			Phone.call( GameTest.game(), "requestDeferredLoadLevel", level, 0 );
		}
		Phone.waitUntil( () -> Phone.<Integer>field( GameTest.game(), "m_iLevelLoaded" ) == level
			&& Phone.<Boolean>field( GameTest.game(), "m_bLevelLoadedInitialized" )
			&& Phone.<Integer>field( GameTest.app, "m_iLoadStatus" ) == 100, 20000 );
	}

	/** Turns to the person with the direction key and talks with '5'; the conversation shows. */
	static void talk( String direction, int facing )
	{
		GameTest.waitForKeys();
		GameTest.keys( direction );
		Phone.waitUntil( () -> GameTest.facing( GameTest.player() ) == facing && prop( 8 ) == 0, 2000 );
		GameTest.keys( "5" );
		GameTest.waitForConversation();
	}

	/** Chooses the conversation's reply (the first one, or the next with RIGHT) and waits for the shop. */
	static void open( int menu, String... keys )
	{
		GameTest.keys( keys );
		MenuTest.waitForMenu( menu );
		synchronized( GameTest.lock() ) {}  // openMenu has set the shop up
	}

	/** Waits until the shop has closed and the game window takes keys again: no shop flag blocks them. */
	static void backInGame()
	{
		Phone.waitUntil( () -> GameTest.window( 1000 ) == null && GameTest.window( 1001 ) != null
			&& Phone.<Integer>field( GameTest.app, "m_iLoadStatus" ) == 100, 10000 );
		GameTest.waitForKeys();
		for( String shop : new String[] { "Armory", "PawnShop", "PayrollClerk", "Training", "EvidenceClerk", "EvidencePawnShop" } )
			assertFalse( shop, Phone.<Boolean>field( GameTest.game(), "m_bShow" + shop ) );
	}

	static Object shop()
	{
		return MenuTest.front();
	}

	/** The weapon (or 13, the armour) of the store row on show. */
	static int item()
	{
		return Phone.<int[][]>field( shop(), "m_iStoreItems" )[Phone.<Integer>field( shop(), "m_iSelection" )][0];
	}

	static int[] items()
	{
		int[][] rows = Phone.field( shop(), "m_iStoreItems" );
		int[] ids = new int[Phone.<Integer>field( shop(), "m_iMaxStoreItems" )];
		for( int i = 0; i < ids.length; ++i ) ids[i] = rows[i][0];
		return ids;
	}

	/** The evidence held, four kinds. */
	static int[] evidence()
	{
		int[] held = new int[4];
		for( int i = 0; i < 4; ++i ) held[i] = global( EVIDENCE + i );
		return held;
	}

	static boolean shown( int crc )
	{
		return MenuTest.visible( crc );
	}

	@Test
	public void armoryRefillsAndSellsWithinMoneyAndReputation()
	{
		GameTest.play();
		GameTest.goTo( 2, 5 );               // the intro level's pistol, 12 rounds of 96
		Phone.waitUntil( () -> ( prop( 5 ) & 2 ) != 0, 2000 );
		jump( PRECINCT, MONEY, 1500, GOOD, 10 );
		GameTest.goTo( 6, 3 );
		GameTest.goTo( 3, 3 );
		talk( "LEFT", 3 );
		open( 11, "SELECT" );
		assertArrayEquals( "the bat, owned, is not sold", new int[] { 1, 2, 4, 8, 10, 13 }, items() );

		String name = Phone.field( MenuTest.child( ITEM_NAME ), "m_szText" );
		assertTrue( name, name.contains( "refill" ) );
		GameTest.keys( "5" );
		assertTrue( shown( BUY_PROMPT ) );
		int clip = prop( 39 ), ammo = prop( 27 );
		GameTest.keys( "5" );                // yes: a clip more
		assertFalse( shown( BUY_PROMPT ) );
		assertEquals( 1450, global( MONEY ) );
		assertEquals( ammo + (int)Phone.<Integer>call( GameTest.game(), "projectile_getClipSize", 1 ), prop( 27 ) );
		assertEquals( clip, prop( 39 ) );

		GameTest.keys( "RIGHT" );            // needs reputation 10: 10 - 0
		assertEquals( 2, item() );
		GameTest.keys( "5", "UP", "5" );     // no
		assertFalse( shown( BUY_PROMPT ) );
		assertEquals( 1450, global( MONEY ) );
		assertEquals( 0, prop( 5 ) & 4 );
		GameTest.keys( "5", "SELECT" );      // yes
		assertEquals( 450, global( MONEY ) );
		assertEquals( 4, prop( 5 ) & 4 );
		assertEquals( "full ammo", (int)Phone.<Integer>call( GameTest.game(), "projectile_getMaxAmmo", 2 ), prop( 28 ) );
		assertEquals( 0, prop( 40 ) );
		GameTest.keys( "5" );                // its ammo is full: nothing to refill
		assertFalse( shown( BUY_PROMPT ) );

		GameTest.keys( "RIGHT" );            // needs reputation 50
		assertEquals( 4, item() );
		GameTest.keys( "5" );
		assertTrue( shown( LOW_REP ) );
		GameTest.keys( "5" );
		assertFalse( shown( LOW_REP ) );

		GameTest.keys( "LEFT", "LEFT", "LEFT" );  // wraps to the armour, $500
		assertEquals( 13, item() );
		GameTest.keys( "SELECT" );
		assertTrue( shown( LOW_MONEY ) );
		GameTest.keys( "SOFT2" );
		assertFalse( shown( LOW_MONEY ) );
		assertEquals( 11, MenuTest.menu() );
		assertEquals( 450, global( MONEY ) );

		GameTest.keys( "SOFT2" );
		backInGame();
		assertEquals( 4, prop( 5 ) & 4 );
	}

	@Test
	public void pawnShopSellsBelowItsReputationAndTheMeleeWeaponOnce()
	{
		GameTest.play();
		jump( PAWNSHOP, BAD, 50 );           // reputation -50: he sells
		int money = global( MONEY );
		GameTest.goTo( 6, 3 );
		talk( "UP", 1 );
		open( 12, "SELECT" );
		assertArrayEquals( "no bat", new int[] { 1, 6, 3, 9, 5, 13 }, items() );
		GameTest.keys( "RIGHT" );            // needs reputation -50 or lower
		assertEquals( 6, item() );
		GameTest.keys( "5", "5" );
		assertEquals( money - 250, global( MONEY ) );
		assertEquals( 64, prop( 5 ) & 64 );
		assertArrayEquals( "sold once", new int[] { 1, 3, 9, 5, 13 }, items() );
		assertEquals( 3, item() );           // needs -100 or lower
		GameTest.keys( "5" );
		assertTrue( shown( LOW_REP ) );
		GameTest.keys( "5", "SOFT2" );
		backInGame();

		talk( "UP", 1 );
		open( 12, "SELECT" );
		assertArrayEquals( "the owned melee weapon is left out", new int[] { 1, 3, 9, 5, 13 }, items() );
	}

	@Test
	public void payrollPaysFiftyAPointSinceTheLastPayAndLeaves()
	{
		GameTest.play();
		jump( PRECINCT, SINCE_PAY, 7 );
		int money = global( MONEY );
		GameTest.goTo( 6, 5 );
		GameTest.goTo( 3, 5 );
		talk( "LEFT", 3 );
		open( 13, "SELECT" );
		GameTest.keys( "SELECT" );
		backInGame();
		assertEquals( money + 7 * 50, global( MONEY ) );
		assertEquals( 0, global( SINCE_PAY ) );
	}

	@Test
	public void trainingSpendsTheStatPointsOnOkOnly()
	{
		GameTest.play();
		short[][] levels = Phone.field( GameTest.game(), "m_kLevelExpTotals" );
		jump( PRECINCT, CAREER, levels[7][1] );  // 5 points: levels 4-8 over the 3 of a star each
		GameTest.goTo( 6, 7 );
		GameTest.goTo( 3, 7 );
		talk( "LEFT", 3 );
		open( 15, "SELECT" );
		int aim = prop( 1 );
		GameTest.keys( "RIGHT", "SOFT2" );   // leaves without the point
		backInGame();
		assertEquals( 1, global( 4 ) );

		talk( "LEFT", 3 );
		open( 15, "SELECT" );
		Object training = shop();
		GameTest.keys( "LEFT" );             // the star it had stays
		assertEquals( 1, Phone.<int[][]>field( training, "m_iTrainStats" )[0][0] );
		GameTest.keys( "RIGHT", "RIGHT", "RIGHT", "RIGHT", "RIGHT" );  // aim up to 5 stars
		assertEquals( 5, Phone.<int[][]>field( training, "m_iTrainStats" )[0][0] );
		GameTest.keys( "DOWN", "RIGHT", "RIGHT" );  // the last point on power
		assertEquals( 2, Phone.<int[][]>field( training, "m_iTrainStats" )[1][0] );
		assertEquals( 0, (int)Phone.<Integer>field( training, "m_iTrainPtsAvailable" ) );
		GameTest.keys( "DOWN", "LEFT" );     // health: nothing added there
		GameTest.keys( "DOWN", "LEFT" );     // wraps to aim, which gives one back
		assertEquals( 1, (int)Phone.<Integer>field( training, "m_iTrainPtsAvailable" ) );
		GameTest.keys( "SELECT" );
		backInGame();
		assertEquals( 4, global( 4 ) );      // Game.onStarUpgradeSelection, once a point
		assertEquals( 2, global( 5 ) );
		assertEquals( 1, global( 6 ) );
		assertEquals( aim + 3, prop( 1 ) );
		assertEquals( 1, (int)Phone.<Integer>call( GameTest.game(), "getStatPointsAvailable" ) );
	}

	@Test
	public void evidenceClerkTakesWhatIsNotKeptForPoints()
	{
		GameTest.play();
		jump( PRECINCT, EVIDENCE, 2, EVIDENCE + 1, 1, EVIDENCE + 3, 3 );
		int money = global( MONEY );
		GameTest.goTo( 6, 5 );
		GameTest.goTo( 9, 5 );
		talk( "RIGHT", 0 );
		open( 16, "SELECT" );
		Object clerk = shop();
		GameTest.keys( "LEFT", "LEFT", "LEFT" );  // both of item 0 to keep, no more
		assertArrayEquals( new int[] { 0, 1, 0, 3 }, Phone.field( clerk, "m_iTurnInItem" ) );
		assertArrayEquals( new int[] { 2, 0, 0, 0 }, Phone.field( clerk, "m_iKeepItem" ) );
		GameTest.keys( "RIGHT" );            // one back to turn in
		GameTest.keys( "DOWN", "DOWN", "LEFT" );  // none of item 2
		GameTest.keys( "DOWN", "DOWN", "UP", "LEFT" );  // wraps to 0 and back to 3
		assertArrayEquals( new int[] { 1, 1, 0, 2 }, Phone.field( clerk, "m_iTurnInItem" ) );
		assertArrayEquals( new int[] { 1, 0, 0, 1 }, Phone.field( clerk, "m_iKeepItem" ) );
		GameTest.keys( "SELECT" );
		backInGame();
		assertArrayEquals( "kept", new int[] { 1, 0, 0, 1 }, evidence() );
		assertEquals( 4, global( GOOD ) );
		assertEquals( 12, global( CAREER ) );
		assertEquals( 12, global( SINCE_PAY ) );
		assertEquals( money, global( MONEY ) );
	}

	@Test
	public void evidencePawnShopPaysForEvidenceOnOkNotOnBack()
	{
		GameTest.play();
		jump( PAWNSHOP, EVIDENCE, 1, EVIDENCE + 2, 2 );  // reputation 0: he only buys
		int money = global( MONEY );
		GameTest.goTo( 6, 3 );
		talk( "UP", 1 );
		open( 17, "SELECT" );
		GameTest.keys( "LEFT", "SOFT2" );
		backInGame();
		assertArrayEquals( new int[] { 1, 0, 2, 0 }, evidence() );
		assertEquals( money, global( MONEY ) );

		talk( "UP", 1 );
		open( 17, "SELECT" );
		GameTest.keys( "SELECT" );           // all of it
		backInGame();
		assertArrayEquals( new int[] { 0, 0, 0, 0 }, evidence() );
		assertEquals( money + 3 * 500, global( MONEY ) );
		assertEquals( 3, global( BAD ) );
		assertEquals( 0, global( GOOD ) );
	}
}
