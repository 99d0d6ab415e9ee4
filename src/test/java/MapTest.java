import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The map and random missions (issue 5), played from a new game with the phone's keys. The map
 * (window 1002) holds 20 mission pins, the precinct (pin 20, level 0) where the cursor starts, and
 * the pawnshop (pin 21, level 3).
 */
public class MapTest
{
	static final int MAP = 1002, LABEL = -1569513538, GUNMAN = -652737603, CITIZEN = 856764515, SPAWN_A = -1152854882;

	static Object game()
	{
		return GameTest.game();
	}

	static Object map()
	{
		return GameTest.window( MAP );
	}

	static int selection()
	{
		return Phone.field( map(), "m_iSelection" );
	}

	static Object pin( int i )
	{
		return Phone.<Object[]>field( map(), "m_pMapPins" )[i];
	}

	static String label()
	{
		Object text = GameTest.child( map(), LABEL );
		return GameTest.visible( text ) ? Phone.field( text, "m_szText" ) : null;
	}

	static int cursor( int axis )
	{
		return Phone.field( GameTest.app, axis == 0 ? "m_iMapCursorX" : "m_iMapCursorY" );
	}

	static int level()
	{
		return Phone.field( game(), "m_iLevelLoaded" );
	}

	/**
	 * Starts a new game and begins the random mission of that row of (186,0) from slot 0 on pin
	 * 0 (reflection: the map rolls missions and pins at random), as choosing its pin does.
	 */
	static void mission( int row )
	{
		GameTest.play();
		synchronized( GameTest.lock() )
		{
			Phone.<int[]>field( game(), "m_iRandomMissions" )[0] = row;
			Phone.<int[]>field( game(), "m_iRandomMissionPins" )[0] = 0;
			Phone.call( game(), "setDependencyIndex", 33, true );
			Phone.call( game(), "requestDeferredLoadLevel", -1, 0 );
		}
	}

	/** Waits until the map window has loaded (the cursor then stands over its pin). */
	static void waitForMap()
	{
		Phone.waitUntil( () -> map() != null && Phone.<Integer>field( GameTest.app, "m_iLoadStatus" ) >= 100
			&& Phone.field( map(), "m_pMapPinSprite" ) != null && Phone.<Integer>field( map(), "m_iLastUpdateTime" ) != 0, 20000 );
	}

	/** Holds the arrow key until the cursor is within 4 px of the pin on that axis (0 x, 1 y). */
	static void steer( int axis, int pin )
	{
		int to = Phone.field( pin( pin ), axis == 0 ? "iX" : "iY" );
		if( Math.abs( cursor( axis ) - to ) <= 4 ) return;
		String key = axis == 0 ? ( to > cursor( 0 ) ? "RIGHT" : "LEFT" ) : ( to > cursor( 1 ) ? "DOWN" : "UP" );
		Phone.press( key );
		Phone.waitUntil( () -> Math.abs( cursor( axis ) - to ) <= 4, 10000 );
		Phone.release( key );
	}

	static void steerTo( int pin )
	{
		steer( 0, pin );
		steer( 1, pin );
	}

	@Test
	public void exitMatOpensTheMapWhichIsSavedNamesPinsAndLoadsTheChosenLevel()
	{
		GameTest.play();
		// the tutorial's last narrator reply sets flag 90, which wakes the exit mat; a test that plays the tutorial is GameTest's
		Phone.call( game(), "setDependencyIndex", 90, true );
		Phone.press( "6" );                  // east onto the mat at (11, 8)
		waitForMap();
		Phone.release( "6" );
		assertEquals( -1, level() );
		assertEquals( "the precinct pin", 20, selection() );
		assertEquals( "Precinct", label() );
		int[] missions = Phone.<int[]>field( game(), "m_iRandomMissions" ).clone();
		int[] pins = Phone.<int[]>field( game(), "m_iRandomMissionPins" ).clone();

		Phone.restart();                     // the map visit saved the slot: loading it opens the map again
		GameTest.toMainMenu();
		GameTest.keys( "SELECT" );
		MenuTest.waitForMenu( 5 );
		GameTest.keys( "SELECT" );
		waitForMap();
		assertEquals( 20, selection() );
		assertEquals( java.util.Arrays.toString( missions ), java.util.Arrays.toString( Phone.<int[]>field( game(), "m_iRandomMissions" ) ) );
		assertEquals( java.util.Arrays.toString( pins ), java.util.Arrays.toString( Phone.<int[]>field( game(), "m_iRandomMissionPins" ) ) );

		GameTest.keys( "SOFT2" );
		Phone.waitUntil( () -> GameTest.window( GameTest.PAUSE ) != null, 2000 );
		assertTrue( GameTest.paused() );
		GameTest.keys( "SELECT" );
		Phone.waitUntil( () -> GameTest.window( GameTest.PAUSE ) == null && !GameTest.paused(), 2000 );

		Phone.hold( "RIGHT", 600 );
		assertEquals( -1, selection() );
		assertEquals( null, label() );
		steerTo( 21 );
		assertEquals( 21, selection() );
		assertEquals( "Pawnshop", label() );
		GameTest.keys( "SELECT" );
		Phone.waitUntil( () -> level() == 3 && GameTest.window( 1001 ) != null, 20000 );
		assertEquals( null, map() );
	}

	@Test
	public void aRandomMissionsPinLoadsItsLevelTheDispatcherBriefsAndArrestingTheCriminalWinsIt()
	{
		GameTest.play();
		Phone.call( game(), "setDependencyIndex", 90, true );  // (reflection) as the tutorial's end does: table 100 then holds
		Phone.press( "6" );
		waitForMap();
		Phone.release( "6" );
		int[] missions = Phone.field( game(), "m_iRandomMissions" ), pins = Phone.field( game(), "m_iRandomMissionPins" );
		int slot = missions[0] != -1 ? 0 : missions[1] != -1 ? 1 : 2, pin = pins[slot];
		assertEquals( "one mission a visit", 2, java.util.Arrays.stream( missions ).filter( m -> m == -1 ).count() );
		for( int i = 0; i < 20; ++i )
			assertEquals( "crime pin " + i, i == pin, Phone.<Boolean>field( pin( i ), "bVisible" ) );
		assertEquals( ~slot, (int)Phone.<Integer>field( pin( pin ), "iLevel" ) );
		steerTo( pin );
		assertEquals( pin, selection() );
		int name = Phone.call( game(), "getRandomMissionName", missions[slot] );
		assertEquals( Phone.call( game(), "getGlobalPropertyString", name ), label() );

		missions[slot] = 4;                  // (reflection) the roll is random: a hold-up, a gunman and a citizen, keeps the fight short
		GameTest.keys( "5" );
		GameTest.waitForConversation();
		assertEquals( 6, level() );
		assertEquals( GameTest.DISPATCH, GameTest.speaker() );
		Object row = Phone.<Object[]>field( game(), "m_kRandomMissionData" )[4];
		Object dispatch = Phone.call( game(), "getDefinition", GameTest.DISPATCH );
		assertTrue( "the hold-up's briefing", GameTest.snippet() == Phone.call( dispatch, "getSnippet", Phone.<Integer>field( row, "iDispatcherSnippet" ) ) );
		assertEquals( "used up", -1, missions[slot] );
		Object[] enemies = Phone.field( game(), "m_pRandomEntities" );
		Object gunman = enemies[0], citizen = enemies[1];
		assertEquals( GUNMAN, Phone.<Integer>field( Phone.field( gunman, "m_definition" ), "m_iDefinitionCRC32" ).intValue() );
		assertEquals( CITIZEN, Phone.<Integer>field( Phone.field( citizen, "m_definition" ), "m_iDefinitionCRC32" ).intValue() );
		for( Object e : new Object[] { gunman, citizen } )
			assertTrue( "on a spawn area", CombatTest.at( SPAWN_A, GameTest.x( e ), GameTest.y( e ) ) != null );
		GameTest.keys( "5" );

		GameTest.subdue( gunman );
		CombatTest.arrest( gunman );
		Phone.waitUntil( () -> CombatTest.global( 36 ) == 1, 2000 );
		assertEquals( "arrested", 1, CombatTest.global( 23 ) );
		assertEquals( 0, CombatTest.global( 22 ) + CombatTest.global( 24 ) + CombatTest.global( 37 ) );
		Object gameWindow = GameTest.window( 1001 );
		String escaped = Phone.call( Phone.type( "vBaseCanvas" ), "getString", 50 ) + " 0";  // the panel's last line
		Phone.waitUntil( () -> escaped.equals( Phone.field( gameWindow, "m_szBuffer" ) ), 2000 );
		assertTrue( GameTest.time() < Phone.<Integer>field( game(), "m_iDisplayMissionSuccessUntil" ) );
		assertTrue( "the citizen lives", GameTest.prop( citizen, 3 ) > 0 );
	}

	@Test
	public void escapesAndKillsAreCountedAndTheMissionIsWonWhenNoCriminalIsLeft()
	{
		mission( 0 );                        // a mugging in level 1: a thug at (12, 2), a thief running about from (15, 2)
		GameTest.waitForConversation();
		GameTest.keys( "5" );
		Object[] enemies = Phone.field( game(), "m_pRandomEntities" );
		Object thug = enemies[0], thief = enemies[1];
		// (reflection) where he runs is random: first to (18, 5), then south across the exit mat at (18, 9)
		synchronized( GameTest.lock() )
		{
			Phone.<int[]>field( thief, "m_pPropertyListData" )[76] = 18 << 16 | 5;
		}
		Phone.waitUntil( () -> GameTest.prop( thief, 11 ) == 4, 15000 );
		synchronized( GameTest.lock() )
		{
			Phone.call( Phone.type( "Game" ), "character_setAIState", thief, 3, GameTest.time() );
			Phone.<int[]>field( thief, "m_pPropertyListData" )[76] = 18 << 16 | 12;
		}
		Phone.waitUntil( () -> CombatTest.global( 24 ) == 1, 10000 );
		assertEquals( "he is gone", null, enemies[1] );
		assertEquals( "the thug is still about", 0, CombatTest.global( 36 ) );
		assertEquals( 0, (int)Phone.<Integer>field( game(), "m_iDisplayMissionSuccessUntil" ) );

		CombatTest.pistol();
		synchronized( GameTest.lock() )
		{
			Phone.set( game(), "m_iCheatFlags", 1 );  // (reflection) cheat 0: his shots must not knock the player about
			Phone.<int[]>field( thug, "m_pPropertyListData" )[3] = 1;  // (reflection) one shot from death
		}
		CombatTest.hit( thug );
		assertEquals( -500, GameTest.prop( thug, 3 ) );
		Phone.waitUntil( () -> CombatTest.global( 36 ) == 1, 2000 );
		assertEquals( "killed", 1, CombatTest.global( 22 ) );
		assertEquals( 0, CombatTest.global( 23 ) );
		Object gameWindow = GameTest.window( 1001 );
		String escaped = Phone.call( Phone.type( "vBaseCanvas" ), "getString", 50 ) + " 1";  // the success panel's last line
		Phone.waitUntil( () -> escaped.equals( Phone.field( gameWindow, "m_szBuffer" ) ), 2000 );
	}

	@Test
	public void aCitizensDeathFailsTheMissionWhenItsLastCriminalIsTaken()
	{
		mission( 4 );                        // a hold-up in level 6: a gunman and a citizen
		GameTest.waitForConversation();
		GameTest.keys( "5" );
		Object[] enemies = Phone.field( game(), "m_pRandomEntities" );
		Object gunman = enemies[0], citizen = enemies[1];
		synchronized( GameTest.lock() )
		{
			Phone.set( game(), "m_iCheatFlags", 1 );  // (reflection) cheat 0: the gunman's shots must not knock the player about
			Phone.<int[]>field( citizen, "m_pPropertyListData" )[3] = 1;  // one blow from death: fists kill citizens
		}
		CombatTest.hit( citizen );
		assertEquals( -500, GameTest.prop( citizen, 3 ) );
		assertEquals( "a citizen's death fires no mission event", 0, CombatTest.global( 22 ) );

		GameTest.subdue( gunman );
		CombatTest.arrest( gunman );
		Phone.waitUntil( () -> CombatTest.global( 37 ) == 1, 2000 );
		assertEquals( 1, CombatTest.global( 23 ) );
		assertEquals( 0, CombatTest.global( 36 ) );
		assertTrue( GameTest.time() < Phone.<Integer>field( game(), "m_iDisplayMissionFailureUntil" ) );
		assertEquals( 0, (int)Phone.<Integer>field( game(), "m_iDisplayMissionSuccessUntil" ) );
	}

	@Test
	public void missionsAppearOnTheMapOnlyOnceTheTutorialOrThePrecinctsWelcomeIsDone()
	{
		GameTest.play();
		Phone.call( game(), "requestDeferredMapWindow" );  // (reflection) the exit mat is dead until the tutorial's end
		waitForMap();
		assertEquals( "[-1, -1, -1]", java.util.Arrays.toString( Phone.<int[]>field( game(), "m_iRandomMissions" ) ) );
		for( int i = 0; i < 20; ++i )
			assertFalse( Phone.<Boolean>field( pin( i ), "bVisible" ) );

		GameTest.keys( "5" );                // the precinct
		Phone.waitUntil( () -> level() == 0, 20000 );
		Phone.call( game(), "setDependencyIndex", 93, true );  // (reflection) as the precinct's welcome does
		Phone.call( game(), "requestDeferredMapWindow" );
		waitForMap();
		assertEquals( 2, java.util.Arrays.stream( Phone.<int[]>field( game(), "m_iRandomMissions" ) ).filter( m -> m == -1 ).count() );
	}
}
