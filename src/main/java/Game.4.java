import java.io.IOException;

//###########################################################################################
//## The primary game object

public final class Game extends Engine 
{
	
	//###############################################################################
	//## Data Members ###############################################################
	//###############################################################################
	
	//## Application object ##
	protected TC2App 		m_tc2;

	//## Keep track of our key ##
	boolean					m_bHoldingCuffsKey;

	//## Position ##
	protected vVector3 		m_position;			// our position
	
	//###############################################################################
	//## Character Code #############################################################
	//###############################################################################
	
	// --------------------------------------------------------------------------------
	// pAttacker will differ from pActualAttacker for guns, grenades, etc.
	private static void character_onDamage(	Entity pEntity,							// entity being damaged
										Entity pAttacker,						// attacking entity (may be projectile)
										Entity pActualAttacker,					// entity behind the attack
										int	dmg,							// damage
										int currentGameTime )				// time of damage

						throws IOException
		{
			//## Can't handle anyone but a character ##
		    if (! character_isCharacter (pEntity))
		    	System.out.println ("VASSERT failed ::character_isCharacter( pEntity )");
		    
			//## Default values ##
		    int	nAttackedWith = 0;		
		    
			//## Spawn blood spray ##
			spawnDecal (pEntity, pEntity.m_position, 0, currentGameTime);
			
			//## Calculate new health (never below -500) ##
			int	iHealth = pEntity.getProperty (3);
			// Health never drops below -500, and only exactly -500 counts as dead further down. A
			// value from 0 down to -499 is a non-lethal knockdown. For example, health 30 hit for
			// 50 gives -20, which stays -20 after a hand or bat hit.
			iHealth = Math.max (iHealth - dmg, -500);
			
			//## If he died, this may not be lethal ##
			if (iHealth <= 0)
			{
				
				//## Attacked by a character ##
				if (character_isCharacter (pAttacker))
				{
				
					//## Attacked things and with what ##
					int	nAttackedCRC	= pEntity.m_definition.m_iDefinitionCRC32;
					int	nAttackedName	= pEntity.m_iCRC32;
					// Read only when health reached 0 and the attacker is a character. Otherwise
					// it keeps its default of 0 for the checks below.
					nAttackedWith			= pActualAttacker.getProperty (6);
					
					//## Ordinary characters aren't killed by hands or bats ##
					if ((nAttackedCRC != -869587791) &&
						(nAttackedCRC != 856764515) &&
						(nAttackedName != 989846864))
					{
						if ((nAttackedWith != 0) &&
						    (nAttackedWith != 7))
						{
							
							//## He did die ##
							if (iHealth <= 0)
								iHealth = -500;
								
						}
						else
							
							//## Non-lethal hit with bat or hand ##
							System.out.println ("Lethal blow from hands or bat...making non-lethal.");
					}
					
					//## Marcus and special characters always die ##
					else
					
						//## He did die ##
						iHealth = -500;

				}
				
				//## Not attacked by a character ##
				else
				
					//## Kill ##
					if ((iHealth <= 0) || (pEntity.m_definition.m_iDefinitionCRC32 == -869587791))
						iHealth = -500;
				
			}
				
			//## Save new health ##
			pEntity.setProperty (3, iHealth);
			
			//## He died ##
			if (iHealth <= -500)
			{

				//## Remove his shadow ##
				Entity	pShadow = pEntity.getUserEntity (0);
				// A dying character must hold its shadow in user slot 0; it is used without a null
				// check.
				pShadow.markAsDead();
				pEntity.setUserEntity (0, null);
				pEntity.setProperty (69, -1);
	
				//## No more weapon ##
				pEntity.setProperty (6, 0);
			
				//## Stop moving ##
				pEntity.terminateMoving();
				
				//## Clear action flags ##
				int mask = 0x30000;
				// Clears user flag bits 16 and 17 and keeps all the others.
				pEntity.setUserFlags (pEntity.getUserFlags() & ~mask);
				
				//## Turn off collision and occlusion ##
				pEntity.setCollidable (false);
				// With collision and occupancy off, the body no longer blocks other movers.
				pEntity.setOccupies (false);

				//## Render him as floor ##
				pEntity.setRenderingAsFloor (true);
				
				//## Set new state ##
				character_setState (pEntity, 5, currentGameTime);
	
				//## Hard-coded check to see if this person should be burned to death or not ##
				boolean	bBurnedToDeath = false;
				// The direct attacker is checked here, because projectile type lives in its
				// property 0. Types 2 to 5 burn, 0 and 1 do not.
				if (pAttacker.m_definition.m_iDefinitionCRC32 == 2146321141)
					{
						//## Might be a flame ##
						int	projectiletype = pAttacker.getProperty (0);
						switch (projectiletype)
							{
		
								//## Not flame ##
								case 0:
								case 1:
									break;
									
								//## Flame ##
								case 2:
								case 3:
								case 4:
								case 5:
									bBurnedToDeath = true;
									break;
									
								//## Bad bad bad ##
								default:
									System.out.println ("VASSERT failed ::false");
									break;
							}
					}			
	
				//## Death animation ##
				if (bBurnedToDeath)
				
					//## Burned death ##
					character_setAnimation (pEntity, 38, 4, currentGameTime);
					
				else
				{

					//## Which death animation should he play? ##
					int	eFacing = pEntity.getFacing();
					// Facings 1 and 2 use death animation 36, facings 0 and 3 use 37. Death
					// animations are passed with facing 4, which character_setAnimation requires.
					if ((eFacing != 0) && (eFacing != 3))
						character_setAnimation (pEntity, 36, 4, currentGameTime);
					else
						character_setAnimation (pEntity, 37, 4, currentGameTime);
					
				}
					
				//## Spawn blood pool ##
				spawnDecal (pEntity, pEntity.m_position, 9, currentGameTime);
		
				//## Notify ##
				Engine.sendEventToEntity (pEntity, pEntity, (byte) 9, currentGameTime);
				// Event 9 goes to the victim and event 14 to the actual attacker. The return skips
				// all stumble and AI handling for the dead.
				Engine.sendEventToEntity (pEntity, pActualAttacker, (byte) 14, currentGameTime);
				return;
				
			}
			
			//## He didn't die ##

			//## If he's handcuffed, don't bother complex logic ##
			int	iState = pEntity.getProperty (8);
			// Health is already saved; a character in state 8 only skips the stumble and AI
			// reaction.
			if (iState == 8)
				{
					System.out.println ("Who is messing up the punk in hand cuffs?");
					return;
				}
		
			//## Marcus only reacts to one hit every two seconds ##
			if (pEntity.m_definition.m_iDefinitionCRC32 == -869587791)
			{
			
				//## Did he get hit recently? ##
				int	lastHit = pEntity.getProperty (84);
				// Health was already saved above, so damage inside the 2000 ms window still
				// counts; only the stumble and AI reaction are skipped. With the last hit at 5000,
				// a hit at 6500 is ignored and a hit at 7000 reacts.
				if (currentGameTime - lastHit < 2000)
					return;
				
				//## Update last hit time ##
				pEntity.setProperty (84, currentGameTime);
				
			}
				
			//## Calculate stumble direction ##
			int		dx, dy;	
			// For a hit by something other than the actual attacker, properties 4 and 5 of that
			// entity give the point instead of its current position.
			if (pAttacker != pActualAttacker)
				{
					dx = (pAttacker.getProperty (4) - pEntity.getX());
					dy = (pAttacker.getProperty (5) - pEntity.getY());
				}
			else
				{
					dx = (pAttacker.getX() - pEntity.getX());
					dy = (pAttacker.getY() - pEntity.getY());
				}
			byte	eStumbleToward;
			// Ties go to the vertical axis. dx=5, dy=-3 gives 3; dx=0, dy=0 gives 1.
			if (Math.abs (dx) > Math.abs (dy))
				eStumbleToward = (byte) ((dx >= 0) ? 3 : 0);
			else
				eStumbleToward = (byte) ((dy >= 0) ? 1 : 2);
		
			//## Halt ##
			pEntity.terminateMoving();
					
			//## Set movement ##
			if (!pEntity.beginMoving (eStumbleToward))
				
				//## If couldn't stumble in this direction, hopefully this isn't a big deal ##
				System.out.println ("Can't stumble in this direction...");
			
			//## Cause him to stumble ##
			character_setState (pEntity, 2, currentGameTime);
			
			//## Stumble animation ##
			character_setAnimation (pEntity, 12, pEntity.getFacing(), currentGameTime);
	
			//## Not for Marcus ##
			if (pEntity.m_definition.m_iDefinitionCRC32 != -869587791)
			{
			
				//## Should we surrender? ##
				if (pEntity.getProperty (19) != 0)
				{
				
					//## Surrender threshold ##
					int	surrenderHealthPercentage = pEntity.getProperty (7);
					int	maxHealth = pEntity.getProperty (4);
					// Property 7 is multiplied in fixed point by the maximum health, then
					// converted back to an integer threshold.
					int	surrenderHealth = vBaseCanvas.toInt (vBaseCanvas.mul (surrenderHealthPercentage, vBaseCanvas.intToFP (maxHealth)));
					
					//## Out of health ##
					if (iHealth <= 0)
					{
					
						//## Go to custody immediately (surrender/arrest) ##
						character_setAISurrendered (pEntity, currentGameTime);
					
						//## Notify ##
						Engine.sendEventToEntity (pEntity, pEntity, (byte) 11, currentGameTime);
						// Event 11 goes to both the surrendering character and its actual
						// attacker.
						Engine.sendEventToEntity (pEntity, pActualAttacker, (byte) 11, currentGameTime);
						
					}
					
					//## Below threshold and not hit by hands or bat ##
					else if (iHealth <= surrenderHealth && nAttackedWith != 0 && nAttackedWith != 7)						
						character_setAIState (pEntity, 3, currentGameTime);
					
					//## Attacked by a character from another team: fight back ##
					else if (character_isCharacter (pActualAttacker) &&
						(pEntity.getProperty (79) != pActualAttacker.getProperty (79)) &&
						(pEntity.m_definition.m_iDefinitionCRC32 != -869587791))
					{
						
						//## Find new target ##
						pEntity.setProperty (80, pActualAttacker.m_iUniqueIndex);
						// Property 80 stores the attacker's unique index and property 81 the time
						// the target was chosen.
						pEntity.setProperty (81, currentGameTime);
						character_setAIState (pEntity, 1, currentGameTime);
						
					}
					// Characters with property 19 set always return here, so the definition check
					// below never applies to them.
					return;
					
				}
				
				// A character with this definition and property 19 clear enters AI state 3 on any
				// hit it survives.
				if (pEntity.m_definition.m_iDefinitionCRC32 == 856764515)
					character_setAIState (pEntity, 3, currentGameTime);
				
			}
			
		}

	// --------------------------------------------------------------------------------
	private static void character_onTasered$3413b0b6 (	Entity pEntity,							// entity being tasered
											int currentGameTime )				// time of damage
							throws IOException
		{
		
			//## Can't handle anyone but a character ##
		    if (! character_isCharacter (pEntity))
		    	System.out.println ("VASSERT failed ::character_isCharacter( pEntity )");
		    
			//## Can't handle if already tasered or handcuffed ##
			int	iState = pEntity.getProperty (8);
			Game	game = (Game) pEntity.m_pEngine;
			
			// A character already in state 6 or 8 is left alone. Otherwise the random roll must be
			// above 0 for the taser to take effect.
			if ((iState != 6) &&
				(iState != 8) &&
				(((vBaseCanvas) game.m_tc2).getRandom (50) > 0))
			{
		
				//## Halt any current action ##
				pEntity.terminateMoving();
					
				//## Set tasered state ##
				character_setState (pEntity, 6, currentGameTime);
			
			}

		}
		
	// --------------------------------------------------------------------------------
	private static void character_setState (	Entity pEntity,		// entity to set state on
												int eState, 	// new state
												int currentGameTime)// current game time

							throws IOException
		{
		
			//## Can't handle anyone but a character ##
		    if (! character_isCharacter (pEntity))
		    	System.out.println ("VASSERT failed ::character_isCharacter( pEntity )");
		    
			//## Exiting the current state ##
			int	eCurrentState = pEntity.getProperty (8);
			switch (eCurrentState)
			{
			
				case 0:
				case 1:
				case 2:
				case 4:
				case 5:
				case 7:
				case 8:
				case 10:
					break;
					
				case 3:
					character_setInput (pEntity, 1, false);
					break;
			
				//## Being tasered ##
				case 6:
				{
		
					//## Destroy the chain of taser decals ##
					Entity pDecal = pEntity.getUserEntity (3);
					if (pDecal != null)
					{

						pEntity.setUserEntity (3, null);
						Entity pNext;
						while (true)
							{
								// The next link is read before it is cleared, and each decal is
								// unlinked before being marked dead. The walk ends at the first
								// decal with no successor.
								pNext = pDecal.getUserEntity (0);
								pDecal.setUserEntity (0, null);
								pDecal.markAsDead();
								if (pNext == null)
									break;
								pDecal = pNext;
							}

					}
					break;
					
				}
					
				//## Exiting aiming state ##
				case 9:
				{ 
				
					//## Destroy targeting entity ##
					Entity	pTarget = pEntity.getUserEntity (1);		
					if (pTarget != null)												
					{
						pTarget.markAsDead();
						pEntity.setUserEntity (1, null);
					}
				
					//## Release projectile entity ##
					Entity	pProjectile = pEntity.getUserEntity (2);
					// The projectile is only detached from slot 2, not marked dead, unlike the
					// target in slot 1.
					if (pProjectile != null)
						pEntity.setUserEntity (2, null);
				
					//## Marcus-specific ##
					if (pEntity.m_definition.m_iDefinitionCRC32 == -869587791)
						marcus_hiliteValidTargetingArea$23c39211 (pEntity, pEntity.getProperty (6), false);
										
					break;
					
				}
							
				default :
					System.out.println ("character_setState : unknown current state " + eCurrentState + " @ time " + currentGameTime);
					System.out.println ("VASSERT failed ::false");
					break;
					
			}
			
			//## Assign new state and time of assignment ##
			pEntity.setProperty (8, eState);
			// Property 9 holds the time the current state was entered.
			pEntity.setProperty (9, currentGameTime);
				
			//## Act on the new state ##
			switch (eState)
			{
			
				case 0:
				{
					pEntity.isMoving();
					character_setRestPose (pEntity, pEntity.getFacing(), currentGameTime);
					return;
				}
			
				case 1:
				case 2:
				case 4:
				case 7:
				case 8:
				case 9:
					return;
					
				case 3:
				{
				
					int	nWeaponEquiped = pEntity.getProperty (6);
					boolean	bFound = false;
					// Only weapon 11 searches in front. Any other weapon simply stays in state 3.
					if (nWeaponEquiped == 11)
					{
					
						//## Look for a character directly in front of him ##
						Entity	pInFrontOf = character_getEntityInFrontOf (pEntity, null, 1);
						while (pInFrontOf != null)
							{
							
								//## Alive character that will surrender but hasn't yet? ##
								if (character_isCharacter (pInFrontOf) &&	
									pInFrontOf.getProperty (20) != 0 &&
									pInFrontOf.getProperty (66) == 0 &&
									pInFrontOf.getProperty (3) > -500)
								{
								
									bFound = true;
									break;
									
								}
									
								//## Advance to next ##
								pInFrontOf = character_getEntityInFrontOf (pEntity, pInFrontOf, 1);
								
							}
								
						//## If no one found, stop aiming ##
						if (!bFound)
						{
						
							//## Marcus-specific ##
							if (pEntity.m_definition.m_iDefinitionCRC32 == -869587791)
								{
									Game game = (Game) pEntity.m_pEngine;
									// Marcus restores the weapon saved in property 83, only while
									// the cuffs key is held.
									if (game.m_bHoldingCuffsKey)
										pEntity.setProperty (6, pEntity.getProperty (83));
								}				
		
							character_setAnimation (pEntity, -1, pEntity.getFacing(), currentGameTime);
							// Property 8 is already 3 at this point, so this nested call runs the
							// state 3 exit (input 1 released) before entering rest state 0.
							character_setState (pEntity, 0, currentGameTime);
							return;
							
						}
						return;
							
					}

					return;
					
				}
				
				//## Dead: drop evidence or weapon below ##
				case 5:
					break;
					
				//## Tasered ##
				case 6:
				{
					int	duration;
		
					//## 10 - 2 seconds of stunning depending on health ##
					duration = vBaseCanvas.clamp (10000 - pEntity.getProperty (3) * 10, 2000, 10000);
		
					//## Notify user about length of mental lapse -- DEBUG ##
					System.out.println ("Tasered . " + duration + " out of " + 10000 + "  seconds.");
				
					//## Record stun time for duration ##
					pEntity.setProperty (23, duration);
		
					//## Take away weapon ##
					pEntity.setProperty (6, 0);
		
					//## Rest pose ##
					character_setRestPose (pEntity, pEntity.getFacing(), currentGameTime);
			
					return;
				
				}
				
				case 10:
					// A character that is already dead and moves to state 10 does not drop
					// anything a second time.
					if (eCurrentState == 5)
						return;
					break;
			
				//## Default case ##
				default :
				{
					System.out.println ("character_setState : unknown state " + eState + " + @ time " + currentGameTime);
					System.out.println ("VASSERT failed ::false");
					return;
				}
		
			}

			//## Weapon dropping ##
			Game game = (Game) pEntity.m_pEngine;
			boolean	bEvidenceDropped = false;
			// Characters with this definition never drop anything. Others drop evidence on a
			// 33-in-100 roll, and drop the weapon only when no evidence came out.
			if (pEntity.m_definition.m_iDefinitionCRC32 != 856764515)
			{

				//## Sometimes try dropping evidence ##
				if (((vBaseCanvas) game.m_tc2).getRandom (100) < 33)
					bEvidenceDropped = character_dropEvidence$79f8181a (pEntity);
					
				//## No evidence dropped: drop weapon ##
				if (!bEvidenceDropped)
					character_dropWeapon$79f8181e (pEntity);
					
			}

		}

// --------------------------------------------------------------------------------
private static void character_reachedNewTile (Entity pEntity, int time)
			throws IOException
{

	//## Get terrain for this tile ##
	int terrain = pEntity.m_pEngine.getTileInfo (pEntity.m_iTileX, pEntity.m_iTileY) & 0x1f;
	
	//## Terrain type ##
	switch (terrain)
	{
			
		//## Swamp ##
		case 19 :
		case 20 :
			// Reaching a tile whose low five terrain bits are 19 or 20 applies the full state 6
			// entry, including losing the weapon.
			character_setState (pEntity, 6, time);
			break;
			
		default :
			break;
				
	}			
	
}



// --------------------------------------------------------------------------------
// Returns character animation for current weapon. Returns -1 if no specific animation
// is available.
private static int character_getCurrentWeaponTorsoAnimation (	Entity pEntity,
																boolean bStrafeMode) {
	// The check only prints; execution continues even for a non-character.
	if (! character_isCharacter (pEntity))
	    System.out.println ("VASSERT failed ::character_isCharacter( pEntity )");
	// Weapons 1 to 5 have no torso animation while property 11 is 1. Weapon 0 has one only in
	// strafe mode.
	switch (pEntity.getProperty (6)) {
		case 0:
			return (bStrafeMode ? 0 : -1);
		case 1:
		case 2:
			if (pEntity.getProperty (11) == 1)
				return -1;
			return 16;
		case 3:
		case 4:
		case 5:
			if (pEntity.getProperty (11) == 1)
				return -1;
			return 20;
		case 6:
		case 7:
			return 24;
		case 8:
		case 9:
			return -1;
		case 10:
			return 28;
		case 11:
			break;
		default:
			System.out.println ("VASSERT failed ::false");
			break;
	}
	return -1;
}

// --------------------------------------------------------------------------------
// Returns character animation for legs of current weapon. Returns -1 if no specific animation
// is available.
private static int character_getCurrentWeaponLegAnimation (Entity pEntity) {
	if (! character_isCharacter (pEntity))
	    System.out.println ("VASSERT failed ::character_isCharacter( pEntity )");
	// Unlike the torso table, weapons 0 and 11 and unknown values fall through to -1 here, without
	// the check message.
	switch (pEntity.getProperty (6)) {
		case 1:
		case 2:
			if (pEntity.getProperty (11) == 1)
				return -1;
			return 16;
		case 3:
		case 4:
		case 5:
			if (pEntity.getProperty (11) == 1)
				return -1;
			return 20;
		case 6:
		case 7:
		case 8:
		case 9:
			return -1;
		case 10:
			return 28;
	}
	return -1;
}

// --------------------------------------------------------------------------------
// Returns character animation for current state of ranged weapon. Returns -1 if no specific animation
// is available.
private static int character_getRangeAnimation (Entity pEntity) {
	if (! character_isCharacter (pEntity))
	    System.out.println ("VASSERT failed ::character_isCharacter( pEntity )");
	int iSelectedWeapon = pEntity.getProperty (6);
	switch (iSelectedWeapon) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 10:
			break;
		case 8:
		case 9:
			return 4;
		default:
			System.out.println ("character_getMeleeAnimation . bad weapon type " + iSelectedWeapon);
			System.out.println ("VASSERT failed ::false");
			break;
	}
	return -1;
}


// --------------------------------------------------------------------------------
// Returns character animation for current state of melee weapon. Returns -1 if no specific animation
// is available.
private static int character_getMeleeAnimation (Entity pEntity) {
	if (! character_isCharacter (pEntity))
	    System.out.println ("VASSERT failed ::character_isCharacter( pEntity )");
	int iSelectedWeapon = pEntity.getProperty (6);
	switch (iSelectedWeapon) {
		case 0:
			return 8;
		case 6:
		case 7:
			return 4;
		case 11:
			return 8;
		default:
			System.out.println ("character_getMeleeAnimation . bad weapon type " + iSelectedWeapon);
			System.out.println ("VASSERT failed ::false");
			return -1;
	}
}

// --------------------------------------------------------------------------------
// Returns base animation of torso (facing removed), the death animation as is,
// or -1 if none.
private static int character_getTorsoAnimation (Entity pEntity) {
	if (! character_isCharacter (pEntity))
	    System.out.println ("VASSERT failed ::character_isCharacter( pEntity )");
	vSprite pSprite = pEntity.getUserSprite (0);
	int uiAnim = pSprite.m_iAnim;
	if (uiAnim == -1)
		return -1;
	if ((uiAnim == 36) || (uiAnim == 37) ||
	    (uiAnim == 38) || (uiAnim == 39) || (uiAnim == 40))
		return uiAnim;
	// Clears the low two bits, which hold the facing, leaving the base of a group of four, so 23
	// becomes 20. Death animations 36 to 40 are returned first because they are not facing groups;
	// 37 would otherwise come back as 36.
	return ((uiAnim >> 2) << 2);
}

// --------------------------------------------------------------------------------
// Returns base animation of legs (facing removed), the death animation as is,
// or -1 if none.
private static int character_getLegsAnimation (Entity pEntity) {
	if (! character_isCharacter (pEntity))
	    System.out.println ("VASSERT failed ::character_isCharacter( pEntity )");
	vSprite pSprite = pEntity.getUserSprite (1);
	int uiAnim = pSprite.m_iAnim;
	if (uiAnim == -1)
		return -1;
	if ((uiAnim == 36) || (uiAnim == 37) ||
	    (uiAnim == 38) || (uiAnim == 39) || (uiAnim == 40))
		return uiAnim;
	return ((uiAnim >> 2) << 2);
}

// --------------------------------------------------------------------------------
// Drives character animation based on the specified animation type. Also adjusts
// for current facing. Pass -1 in eAnim to have the call choose the animation for you
// (typically used for going back into rest pose).
// Handles splitting up the directional animations and selecting the correct angle.
private static void character_setAnimation (Entity pEntity, int eAnim, int iFacing, int iTime) {
	if (! character_isCharacter (pEntity))
	    System.out.println ("VASSERT failed ::character_isCharacter( pEntity )");
	// if pass animation other than a death animation, iFacing must be < 4.
	// if pass death animation, iFacing must be == 4.
	boolean bReverseLegs = false;
	int iTorsoAnimation, iLegsAnimation;

	// With -1, torso and legs come from the weapon tables plus facing. A table result of -1 stays
	// -1 and is not offset.
	if (eAnim == -1) {
		// chose animation based on current weapon
		// and take current facing into account
		if (iFacing < 0 || iFacing >= 4)
			System.out.println ("VASSERT failed ::iFacing >= 0 && iFacing < kFacing_Count");
		eAnim = character_getCurrentWeaponTorsoAnimation (pEntity, false);
		if (eAnim != -1)
			iTorsoAnimation = eAnim + iFacing;
		else
			iTorsoAnimation = -1;
		eAnim = character_getCurrentWeaponLegAnimation (pEntity);
		if (eAnim != -1)
			iLegsAnimation = eAnim + iFacing;
		else
			iLegsAnimation = -1;
	}
	else if ((eAnim == 36) || (eAnim == 37) ||
	         (eAnim == 38) || (eAnim == 39) || (eAnim == 40))
	{
		if (iFacing != 4)
			System.out.println ("VASSERT failed ::iFacing == kFacing_Count");
		iLegsAnimation = eAnim;
		iTorsoAnimation = eAnim;
	}
	else
	{
		// animation type was specified
		if (iFacing < 0 || iFacing >= 4)
			System.out.println ("VASSERT failed ::iFacing >= 0 && iFacing < kFacing_Count");
		iLegsAnimation = eAnim + iFacing;
		// For the rest animation 0 while property 16 is set, the legs follow the movement facing
		// instead of the torso facing. When the movement is opposite the torso (0 against 3, 1
		// against 2), the legs use the torso facing played in reverse. For example, facing 3 while
		// moving 0 gives legs 0 + 3, reversed.
		if (eAnim == 0 && pEntity.getProperty (16) != 0) {
			// shift legs animation to the movement direction, reversed when moving backwards
			int eStrafe = pEntity.m_eMovableFacing;
			switch (eStrafe) {
				case 0:
					if (iFacing == 3) {
						eStrafe = 3;
						bReverseLegs = true;
					}
					break;
				case 1:
					if (iFacing == 2) {
						eStrafe = 2;
						bReverseLegs = true;
					}
					break;
				case 2:
					if (iFacing == 1) {
						eStrafe = 1;
						bReverseLegs = true;
					}
					break;
				case 3:
					if (iFacing == 0) {
						eStrafe = 0;
						bReverseLegs = true;
					}
					break;
			}
			iLegsAnimation = eAnim + eStrafe;
			eAnim = character_getCurrentWeaponTorsoAnimation (pEntity, true);
		}
		iTorsoAnimation = eAnim + iFacing;
	}
	
	vSprite pTorsoSprite = pEntity.getUserSprite (0);
	vSprite pLegsSprite = pEntity.getUserSprite (1);
	if (pTorsoSprite.m_iAnim != iTorsoAnimation) {
		pTorsoSprite.setAnimation (iTorsoAnimation, iTime);
		pTorsoSprite.setTime (iTime);
	}
	// A sprite is restarted only when its animation or reverse flag changes, so calling this every
	// frame does not reset running animations.
	if ((pLegsSprite.isAnimationReversed() != bReverseLegs) || (pLegsSprite.m_iAnim != iLegsAnimation)) {
		pLegsSprite.setReverseAnimation (bReverseLegs);
		pLegsSprite.setAnimation (iLegsAnimation, iTime);
		pLegsSprite.setTime (iTime);
	}
}

// --------------------------------------------------------------------------------
// Sets animation time for both torso and legs.
private static void character_setAnimationTime (Entity pEntity, int iTime) {
	if (! character_isCharacter (pEntity))
	    System.out.println ("VASSERT failed ::character_isCharacter( pEntity )");
	vSprite pTorsoSprite = pEntity.getUserSprite (0);
	vSprite pLegsSprite = pEntity.getUserSprite (1);
	pTorsoSprite.setTime (iTime);
	pLegsSprite.setTime (iTime);
}

// --------------------------------------------------------------------------------
// Determines whether current torso animation has completed.
private static boolean character_isAnimationFinished (Entity pEntity, int iTime) {
	if (! character_isCharacter (pEntity))
	    System.out.println ("VASSERT failed ::character_isCharacter( pEntity )");
	vSprite pTorsoSprite = pEntity.getUserSprite (0);
	return pTorsoSprite.isFinished$134632();
}

// --------------------------------------------------------------------------------
// Resets animation to the rest pose.
private static void character_setRestPose (Entity pEntity, int iFacing, int iTime) {
	if (! character_isCharacter (pEntity))
	    System.out.println ("VASSERT failed ::character_isCharacter( pEntity )");
	vSprite pLegs;
	// Priority order is property 66, then 20, then 62, then the normal rest pose.
	if (pEntity.getProperty (66) != 0) {
		// character has surrendered
		character_setAnimation (pEntity, 40, iFacing, iTime);
		return;
	}
	if (pEntity.getProperty (20) != 0) {
		character_setAnimation (pEntity, 39, 4, iTime);
		return;
	}
	if (pEntity.getProperty (62) != 0) {
		character_setAnimation (pEntity, 32, iFacing, iTime);
		return;
	}
	// normal rest pose
	character_setAnimation (pEntity, 0, iFacing, iTime);
	
	// set legs to frame 3 of run cycle
	pLegs = pEntity.getUserSprite (1);
	// Frame 3 survives the next call only if that call leaves the legs animation and reverse flag
	// unchanged.
	pLegs.setFrame(3);
	
	character_setAnimation (pEntity, -1, iFacing, iTime);							// sets to rest pose!
}

// --------------------------------------------------------------------------------
// Selects the next weapon in the sequence and displays it in the character's hands.
private static void character_selectNextWeapon (Entity pEntity, int iTime)
							throws IOException
{
	int						eSelectedWeapon;
	
	//## Illegal arguments ##
	if (! character_isCharacter (pEntity))
	    System.out.println ("VASSERT failed ::character_isCharacter( pEntity )");

	//## Current weapon in his hands ##
	eSelectedWeapon = pEntity.getProperty (6);
	
	//## Available weapons ##
	int	iWeaponList	= pEntity.getProperty (5);
	
	//## Select next weapon for him ##
	while (true)
	{
	
		//## Advance weapon, wrapping after the last one ##
		if (++eSelectedWeapon == 12)
			eSelectedWeapon = 0;
			
		//## Convert into mask format ##
		int	uiMask;
		// Weapon n is bit n of property 5, for weapons 0 to 11. Current 11 with list 0b101 wraps
		// to 0 and picks it. If only the current weapon's bit is set, the same weapon is picked
		// again. If none of bits 0 to 11 is set, this loop never exits.
		uiMask = 1 << eSelectedWeapon;
		
		//## Test bit ##
		if ((iWeaponList & uiMask) != 0)
			break;
			
	}
	
	//## Select this weapon ##
	character_selectWeapon (pEntity, eSelectedWeapon, iTime);
	
}

// --------------------------------------------------------------------------------
// Selects the given weapon and displays it in the character's hands.
private static void character_selectWeapon (Entity pEntity, int eSelectedWeapon, int iTime)
							throws IOException
{

	//## Illegal arguments ##
	if (! character_isCharacter (pEntity))
	    System.out.println ("VASSERT failed ::character_isCharacter( pEntity )");

	
	//## Give weapon to player ##
	pEntity.setProperty (6, eSelectedWeapon);
	
	//## Set current state of character animation to ready the weapon ##
	character_setRestPose (pEntity, pEntity.getFacing(), iTime);

	switch (eSelectedWeapon)
	{
		case 0 :
		case 2 :
		case 7 :
		case 11 :
			break;
		case 1 :
		case 3 :
		case 4 :
		case 5 :
		case 6 :
		case 8 :
		case 9 :
		case 10 :
		{
			// Property 67 is set for these weapons and is never cleared here.
			pEntity.setProperty (67, 1);
			break;
		}
		//## Default case ##
		default :
			System.out.println ("VASSERT failed ::false");
			break;
	}
	
	//## Only from these leg animations ##
	int eAnim = character_getLegsAnimation (pEntity);
	// Targeting decals are spawned only from these base leg animations. Otherwise the weapon
	// changes without entering state 9.
	if ((eAnim == -1) ||
	    (eAnim == 0) ||
		(eAnim == 28) ||
		(eAnim == 4))
	{
	
		//## Laser has targeting decal ##
		if (eSelectedWeapon == 10)
		{
		
			//## Spawn laser ##
			Entity	pLaser = spawnDecal (pEntity, pEntity.m_position, 5, iTime);
			// Slot 1 holds the targeting decal, which the state 9 exit marks dead.
			pEntity.setUserEntity (1, pLaser);
			
			//## Transition state ##
			character_setState (pEntity, 9, iTime);
		}
		
		//## Grenades have a target decal ##
		else
			if (eSelectedWeapon == 8 || eSelectedWeapon == 9)
			{
			
				//## Spawn target ##
				Entity	pGrenadeTarget = spawnDecal (pEntity, pEntity.m_position, 7, iTime);
				pEntity.setUserEntity (1, pGrenadeTarget);
				
				//## Change state ##
				character_setState (pEntity, 9, iTime);		
						
				//## Marcus-specific ##
				if (pEntity.m_definition.m_iDefinitionCRC32 == -869587791)
					marcus_hiliteValidTargetingArea$23c39211 (pEntity, eSelectedWeapon, true);
					
			}
	}

	//## Change rest/stand pose now that we have different weapon ##
	character_setRestPose (pEntity, pEntity.getFacing(), iTime);
		
}

}
