import java.io.IOException;
import java.util.Vector;

public final class Game extends Engine 
{
	private Vector		m_characterList = new Vector<>();
	protected TC2App	m_tc2;
	public Entity		m_pPlayerEntity;
	private static int	m_iTileX;
	private static int	m_iTileY;
	private static int	m_iOutX;
	private static int	m_iOutY;
		
	/*
		========================================================================
		character_*
		========================================================================
	*/		
		
	// Cycle entity attack
	private static void character_doMeleeAttack( Entity pEntity, int iTime ) throws IOException {
		if ( !character_isCharacter( pEntity ) )
		{
			// The check only prints; execution continues.
			System.out.println( "VASSERT failed ::character_isCharacter( pEntity )" );
		}
		
		// attack all entities in front of the character
		Entity	pAttack = null;
		// Each hit is passed back as the starting point of the next lookup. The loop ends when the
		// lookup returns null.
		while ( 
			(	pAttack = character_getEntityInFrontOf( 
					pEntity, pAttack, 
					1 ) ) != null )
		{
			// attack any character that responds to damage events
			if ( ( pAttack.m_iFlags & 0x10000 ) != 0 )
			{
				Engine.sendEventToEntity( pEntity, pAttack, (byte)8, iTime );
			}
		}
		
		// set next attack time
		int	iMeleeAttackRate = pEntity.getProperty( 21 );
		pEntity.setProperty( 13, 
						iTime + iMeleeAttackRate );
	}

	// get the entity in front of this character
	private static Entity character_getEntityInFrontOf( 
		Entity pEntity, Entity pFrom, int iDistance )
	{
		if ( !character_isCharacter( pEntity ) )
		{
			System.out.println( "VASSERT failed ::character_isCharacter( pEntity )" );
		}
		
		int		iFacingX;
		int		iFacingY;
		
		iFacingX = pEntity.m_iTileX;
		iFacingY = pEntity.m_iTileY;
		// Facing 0 is +X, 1 is -Y, 2 is +Y and 3 is -X. Any other facing leaves the character's
		// own tile as the queried location.
		switch ( pEntity.getFacing() )
		{
			case 1:
				iFacingY -= iDistance;
				break;
				
			case 0:
				iFacingX += iDistance;
				break;
			
			case 2:
				iFacingY += iDistance;
				break;
			
			case 3:
				iFacingX -= iDistance;
				break;
		}
		
		return pEntity.m_pEngine.
			getEntityIntersectingLocation( iFacingX, iFacingY, pFrom );
	}

	// Terminate the character and release all resources
	private static void character_terminate( Entity pEntity ) throws IOException {
		Entity	pShadow;
		
		// terminate the shadow sprite
		if ( ( ( pShadow = pEntity.
				getUserEntity( 0 ) ) ) != null )
		{
			pShadow.markAsDead();
			// Clearing slot 0 keeps the dead shadow from being marked dead again by a later call.
			pEntity.setUserEntity( 0, null );
		}
		
		// clear user flags
		pEntity.setUserFlags( ( pEntity.getUserFlags() ) & 
			~0x30000 );
		pEntity.setCollidable( false );
		pEntity.setOccupies( false );
		pEntity.markAsDead();
	}

	// do ranged attack for character
	private static void character_doRangedAttack( 
		Entity pEntity, int iTime, int fpElapsedTime, 
		boolean bSwitchStates )
		throws IOException
	{
		Game			pGame = ( Game )pEntity.m_pEngine;
		int				iFacing = pEntity.getFacing();
		int			eRangeAnim = character_getRangeAnimation( pEntity );
		int				iWeapon = pEntity.
			getProperty( 6 );

		int		iFireCount = pEntity.
			getProperty( 82 );
			
		// set animation
		character_setAnimation( pEntity, eRangeAnim, iFacing, iTime );
		
		//firing action
		//create projectile
		int			iIterations = Math.max( fpElapsedTime >> 10, 1 ); // at least once
		// Shots are spread over the elapsed window in steps of 15. For example, fpElapsedTime 3072
		// gives 3072>>10 = 3 iterations, fired at iTime-45, iTime-30 and iTime-15.
		int		iProjectileTime = iTime - iIterations * 15;
		Entity		pProjectile;
		
		// attack times
		for ( int n=0; n<iIterations; n++ )
		{
			// Property 50+weapon holds the earliest fire time for that weapon, which AI state 5
			// sets.
			if ( iProjectileTime > pEntity.getProperty( 50 + iWeapon ) && 
				iFireCount != 0 )
			{
				if ( ( pProjectile = pGame.projectile_fire( 
					pEntity, iProjectileTime ) ) == null )
				{ 
					// A failed fire stops the remaining iterations, and the count is not
					// decremented for it.
					break; 
				}
				
				// Only positive counts go down, so a count of -1 (set by AI state 2) keeps firing
				// without running out, and 0 stops firing.
				if ( iFireCount > 0 ) 
				{ 
					// count down remaining shots
					iFireCount --; 			
				}
			}
			iProjectileTime += 15;
		}
				
		// entity has fired his weapon
		pEntity.setProperty( 82, iFireCount );
		if ( bSwitchStates ) {
			character_setState( pEntity, 4, iTime );
		}
	}

	// order of facing-based commands
	static final int[]	kFacingCommands = new int[] {
		15728644,
		8,
		16, 2, 0 };

	// set the AI state of a character
	private static void character_setAIState( 
		Entity pEntity, int iState, int iTime )
		throws IOException

	{
				
		// this entity ignores the flee state
		if ( iState == 3 &&
			pEntity.m_iCRC32 == 222718679 )
		{
			// Returns before properties 11 and 12 are written, so the current AI state and its
			// start time stay unchanged.
			return;
		}
		pEntity.setProperty( 11, iState );
		pEntity.setProperty( 12, iTime );
		
		switch ( iState )
		{
			case 0:	
				character_setInput( pEntity, 0xffffffff, false ); 
				break;
				
			case 1:
				pEntity.m_pEngine.setDependencyIndex( 32, true );
				break;
				
			case 2:
				pEntity.setProperty( 82, -1 );
				break;
			
			// flee to a random tile near the current one
			case 3:
			{
				Game		pGame = ( Game )pEntity.m_pEngine;
				
				int			iFleeX, iFleeY;
				iFleeX = ( ( vBaseCanvas )pGame.m_tc2 ).getRandom( 24 ) - 12;
				iFleeY = ( ( vBaseCanvas )pGame.m_tc2 ).getRandom( 24 ) - 12;
								
				// get flee from current tile
				iFleeX += pEntity.m_iTileX;
				iFleeY += pEntity.m_iTileY;
				
				// Clamp to 0..width-1 and 0..height-1 so the target stays on the level.
				if ( iFleeX < 0 )
				{
					iFleeX = 0;
				} else if ( iFleeX >= pGame.m_iLevelWidth ) {
					iFleeX = pGame.m_iLevelWidth-1;
				}
				
				if ( iFleeY < 0 )
				{
					iFleeY = 0;
				} else if ( iFleeY >= pGame.m_iLevelHeight ) {
					iFleeY = pGame.m_iLevelHeight-1;
				}
				
				// Packs the tile as X in the high 16 bits and Y in the low 16 bits. For example,
				// (5,7) becomes 0x00050007. The mask keeps Y from touching the X half.
				pEntity.setProperty(
					76, iFleeX << 16 | ( 0xffff & iFleeY ) );
					
				// maybe pick a conversation too
				if ( ( ( vBaseCanvas )pGame.m_tc2 ).getRandom( 100 ) > 60 ) {
		
					pEntity.setProperty( 69, ( ( vBaseCanvas )pGame.m_tc2 ).getRandom( 4 ) + 69 );
				}
			} break;

			case 4:
				pEntity.setProperty( 69, -1 );
				break;

			case 5:
			{
				int eCurrWeapon = pEntity.
					getProperty( 6 );
					
				// set next fire time
				Game		pGame = ( Game )pEntity.m_pEngine;
				int		iNextFireTime = iTime +
					pEntity.getProperty( 
						22 );
				pEntity.setProperty( 
					50 + eCurrWeapon, iNextFireTime );
				pEntity.setProperty( 
					82, pGame.projectile_getBurstCount( 
						eCurrWeapon ) );
			} break;

			// move to the tile behind the player
			case 6:
			{
				Game		pGame = ( Game )pEntity.m_pEngine;
				Entity		pMarcus = pGame.m_pPlayerEntity;
				int			iMarcusTileX = 0;
				int			iMarcusTileY = 0;
				
				// The tile behind the player is read back from the static m_iTileX/m_iTileY
				// straight after the call, before anything else can overwrite them.
				getTileBehind( pMarcus );
				iMarcusTileX = m_iTileX;
				iMarcusTileY = m_iTileY;
				
				pEntity.setProperty( 76,
					iMarcusTileX << 16 | ( iMarcusTileY & 0xffff ) );
			} break;

			case 7:
				// stop running in place
				pEntity.endMoving();
				character_setInput( pEntity, 0xffffffff, false );
				break;
			
			default:
				System.out.println( "character_setAIState -- unknown state " + 
					iState + " @ time  " + iTime );
				break;
		}
	}

	// set ai entity arrested
	private static void character_setAIArrested( Entity pCriminal, int iTime )
		throws IOException
	{
		pCriminal.terminateMoving();
		pCriminal.setProperty( 66, 1 );
		pCriminal.setProperty( 6, 0 );
		pCriminal.setProperty( 69, -1 );
		// Non-hostile also resets the AI state to 0 and clears all input.
		character_setAIHostile( pCriminal, false, iTime );
		character_setState( pCriminal, 
			8, iTime );
		character_setAnimation( pCriminal, 40, 4, iTime );
	}

	// set ai entity surrendered
	private static void character_setAISurrendered( Entity pCriminal, int iTime )
		throws IOException
	{
		Game			pGame = ( Game )pCriminal.m_pEngine;
		pCriminal.terminateMoving();
		// Property 20 is set first, so the following character_setAIHostile call is forced
		// non-hostile.
		pCriminal.setProperty( 20, 1 );
		pCriminal.setProperty( 6, 0 );
		pCriminal.setProperty( 69, ( ( vBaseCanvas )pGame.m_tc2 ).getRandom( 2 ) == 0 ? 18 : 19 );
		character_setAIHostile( pCriminal, false, iTime );
		character_setState( pCriminal, 
			7, iTime );
		character_setAnimation( pCriminal, 39, 4, iTime );
		pGame.checkTutorialPerpSurrender( pCriminal, iTime );
	}

	// set whether an ai character is hostile
	private static void character_setAIHostile( 
		Entity pEntity, boolean bIsHostile, int iTime )
		throws IOException
	{
		// surrendered characters are never hostile
		if ( pEntity.getProperty( 20 ) != 0 )
		{
			bIsHostile = false;
		}
		
		pEntity.setProperty( 19, bIsHostile ? 1 : 0 );
			
		// not hostile, go idle and clear input; hostile, cancel conversation
		if ( bIsHostile != true )
		{
			character_setAIState( pEntity, 0, iTime );

			character_setInput( pEntity, 0xffffffff, false );
		}
		else 
		{
			pEntity.setConversationID( (byte)-1 );
		}
	}
	
	// find the closest tile in line with the destination that has line of sight to it
	private static boolean character_getAIClosestLOS( Entity pSrc, Entity pDst )
	{
		Game			pGame = ( Game )pSrc.m_pEngine;
		
		// src, dest tile coordinates
		int				iSrcX = pSrc.m_iTileX;
		int				iSrcY = pSrc.m_iTileY;
		int				iDstX = pDst.m_iTileX;
		int				iDstY = pDst.m_iTileY;
		
		// Integer.MAX_VALUE marks a line as unusable. A finite value is the signed tile difference
		// along that line.
		int			iHorzSqr = Integer.MAX_VALUE;
		int			iVertSqr = Integer.MAX_VALUE;
		
		// line vert, quit if occupied
		if ( Math.abs( iDstX - iSrcX ) <= 9 )
		{
			int			iDelta = ( iDstY - iSrcY > 0 ) ? 1 : -1;
				
			iVertSqr = iDstY - iSrcY;
			// Walks from the tile next to the source up to and including the destination row. When
			// the rows are already equal, no tile is checked and the value stays 0.
			for ( int i = iSrcY+iDelta; i != iDstY+iDelta; 
				i += iDelta )
			{
				if ( pGame.areTilesOccupied( iSrcX, i ) )
				{
					iVertSqr = Integer.MAX_VALUE;
					break;
				}
			}
			
			if ( iVertSqr != Integer.MAX_VALUE &&
				pGame.haveStraightLOS( iSrcX, iDstY, iDstX, iDstY ) == false )
			{
				iVertSqr = Integer.MAX_VALUE;
			}
		}
		
		// line horz, quit if occupied
		if ( Math.abs( iDstY - iSrcY ) <= 9 )
		{
			int			iDelta = ( iDstX - iSrcX > 0 ) ? 1 : -1;
				
			iHorzSqr = iDstX - iSrcX;
			for ( int i = iSrcX+iDelta; i != iDstX+iDelta; 
				i += iDelta )
			{
				if ( pGame.areTilesOccupied( i, iSrcY ) )
				{
					iHorzSqr = Integer.MAX_VALUE;
					break;
				}
			}
			
			if ( iHorzSqr != Integer.MAX_VALUE &&
				pGame.haveStraightLOS( iDstX, iSrcY, iDstX, iDstY ) == false )
			{
				iHorzSqr = Integer.MAX_VALUE;
			}
		}
		
		// got a winner along Y?
		if ( iVertSqr < iHorzSqr )
		{
			m_iOutX = iSrcX;
			m_iOutY = iDstY;
			return true;
		}
		else if ( iHorzSqr != Integer.MAX_VALUE )
		{
			m_iOutX = iDstX;
			m_iOutY = iSrcY;
			return true;
		}
		
		// no winners
		return false;
	}

	// get the entity this character should attack
	private static Entity character_getTargetEntity( 
		Entity pEntity, int iTime ) 
	{
		Game			pGame = ( Game )pEntity.m_pEngine;
		
		// default target
		Entity			pTarget = pGame.m_pPlayerEntity;
			
		int			iTargetID = pEntity.getProperty( 80 );
		int			iFaction = pEntity.getProperty( 79 );
		
		int		iDistSqr = Integer.MAX_VALUE;
		int		iAttackTime = pEntity.getProperty( 81 );
			
		// Rescans when no target is stored, or in AI state 1 once 3000 has passed since the last
		// target change.
		if ( ( pEntity.getProperty( 11 ) == 1 &&
			iTime - iAttackTime >= 3000 ) ||
			iTargetID == -1 )
			
		{
			Entity		pTest = null;
			int			iTestDist = 0;
			
			final Vector			charList = pGame.
					m_characterList;
				
			// recalc closest character of another faction
			int			iCharCount = charList.size();
			
			for ( int i=0; i<iCharCount; i++ )
			{
				if ( ( pTest = ( Entity )charList.elementAt( i ) ).
							getProperty( 79 ) != iFaction &&
					pTest.isVisible() && (pTest.isDead() == false) )
				{
					// could target - is closest?
					if ( ( iTestDist = getEntityTileDistanceSq( pTest, pEntity ) ) < iDistSqr &&
						pTest.getProperty( 8 ) != 5 &&
						pTest.getProperty( 66 ) == 0 )
					{
						iDistSqr = iTestDist;
						pTarget = pTest;
					}
				}
			}
		}
		else if ( iTargetID != -1 )
		{
			// look up the current target and validate it
			if ( ( 
				( pTarget = pGame.
					getEntityByUniqueIndex( iTargetID ) ) != null ) &&
				( pTarget.isVisible() == false || 
					pTarget.getProperty( 8 ) == 5 ||
					pTarget.getProperty( 66 ) != 0 ) )
			{
				pTarget = null;
			}
		}
		
		// store the target, fall back to the player
		if ( pTarget != null ) 
		{
			pEntity.setProperty( 80, 	
				pTarget.m_iUniqueIndex );
			if ( pTarget.m_iUniqueIndex != iTargetID ) 
			{
				// Property 81 moves only when the target changes, which times the 3000 rescan
				// window.
				pEntity.setProperty( 81, 
					iTime );
			}
		}
		else 
		{
			pEntity.setProperty( 80, -1 );
			pTarget = pGame.m_pPlayerEntity;
		}
		
		return pTarget;
	}

	// does the ai have a ranged weapon with clips or ammo
	private static boolean character_doesAIHaveRangedWeapon( Entity pEntity )
	{
		int		iWeaponList = pEntity.getProperty( 5 );
		// Keeps only weapon bits 1, 3, 4, 5, 8, 9 and 10. Clips are read at 38+bit and ammo at
		// 26+bit.
		iWeaponList &= 0x73a;
		if ( iWeaponList != 0 )
		{
			// is a ranged weapon, but has a clip?
			for ( int i=0; i<12; i++ )
			{
				if ( ( iWeaponList & ( 1 << i ) ) != 0 )
				{
					// has clips, return true
					int 	iClipCount = pEntity.getProperty( 38 + i );
					if ( iClipCount > 0 )
					{
						return true;
					}
					
					// has ammo, return true
					int		iAmmoCount = pEntity.getProperty( 26 + i );
					if ( iAmmoCount > 0 )
					{
						return true;
					}
				}
			}
		}
		
		return false;
			
	}
	
	// on arrest callback for AI player arrest
	private static void character_onArrestAI( Entity pCriminal, 
		Entity pArrestingOfficer, int iTime ) 
		throws IOException
	{
		// don't rearrest criminals or non-perps
		if ( pCriminal.getProperty( 66 ) == 0 &&
			( pCriminal.getProperty( 19 ) != 0 || 
				pCriminal.getProperty( 20 ) != 0 ) )
		{
			// officer and criminal should know about arrest
			Engine.sendEventToEntity( pCriminal, pCriminal, (byte)13, iTime );
			Engine.sendEventToEntity( pCriminal, pArrestingOfficer, (byte)13, iTime );
			character_setAIArrested( pCriminal, iTime );
		}
	}

}
