import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Game extends Engine
{
	protected static Path s_path;
	
	// input masks indexed by facing (0 = east, 1 = north, 2 = south, 3 = west, 4 = none)
	static final int[] kFacingCommands = { 15728644, 8, 16, 2, 0 };
	
	protected TC2App				m_tc2;
	
	public Entity		m_pPlayerEntity;
	public int			m_iCurrentLevel;
	
	vSprite				m_decalSprite;
	int					m_iDecalSpriteFile;
	int					m_iDecalSpriteImage;
	int					m_iDecalSpriteData;
	
	/**
	 * AI state machine keyed on property 11. States: 0 patrol/detect, 1 chase, 2 aim, 3/6 move to
	 * the property 76 tile, 4 pause, 5 fire, 7 stay near the player. Every state transition goes
	 * through character_setAIState with iTime.
	 */
	private static void character_processAI(Entity pEntity, int iTime) throws IOException
	{
		// Entities with property 3 at or below -500 get no AI processing at all.
		if(pEntity.getProperty(3) <= -500)
		{
			return;
		}
		
		Game pGame			= (Game)pEntity.m_pEngine;
		Entity pPlayer		= null;
		
		int iAIFlags		= pEntity.getProperty(12);
		
			int iState		= pEntity.getProperty(11);
			
			switch(iState)
			{
				case 0:
				
					pPlayer		= pGame.m_pPlayerEntity;
					
					if(pEntity.getProperty(19) != 0)
					{
						int iDistSq = getEntityTileDistanceSq(pEntity, pPlayer);
						
						// line of sight distance
						
						int iSearchRangeSquared;
						
						if(pGame.m_iCurrentLevel == 17)
						{
							iSearchRangeSquared	= 6 * 6;
						}
						else
						{
							iSearchRangeSquared	= 7 * 7;
						}
						
						// The comparison is strict, so on level 17 a squared distance of 35
						// detects and 36 does not. Other levels use 49.
						if(iDistSq < iSearchRangeSquared && pGame.haveLOS(pEntity, pPlayer))
						{
							// When the player's property 70 is 0, range and line of sight alone
							// are enough to detect.
							if(pPlayer.getProperty(70 ) != 0)
							{
								// do a facing check: the player must be inside a cone in front of the AI
								
								int iDiamondX			= pEntity.m_iTileX;
								int iDiamondY			= pEntity.m_iTileY;
								int iDiamondWidth;
								int iDiamondHeight;
								
								int iFacing				= pEntity.getFacing();
								
								if(iFacing == 0)
								{
									iDiamondWidth		= 7;
									iDiamondHeight		= 1;
								}
								else if(iFacing == 3)				// west
								{
									iDiamondX				-= 7;
									iDiamondWidth		= 7;
									iDiamondHeight		= 1;
								}
								else if(iFacing == 1)				// north
								{
									iDiamondY				-= 7;
									iDiamondWidth		= 1;
									iDiamondHeight		= 7;
								}
								else
								{
									if(iFacing != 2)			// south
									{
										System.out.println("VASSERT failed ::iFacing == kFacing_South");
									}
									iDiamondWidth		= 1;
									iDiamondHeight		= 7;
								}
								
								boolean bDetected		= false;
								int iPlayerX			= pPlayer.m_iTileX;
								int iPlayerY			= pPlayer.m_iTileY;
								
								// The facing zone is a wedge that widens away from the AI. Each
								// pass moves one tile further out, shrinks the depth by 1 and
								// widens by 2 across. For east at (X,Y), pass 0 tests x X..X+6 on
								// row Y, and pass 3 tests x X+3..X+6 on rows Y-3..Y+3. So d tiles
								// ahead the wedge is 2d+1 tiles wide.
								for(int n = 0;n < 7;n++)
								{
									if(iPlayerX >= iDiamondX && iPlayerX < iDiamondX + iDiamondWidth &&
											iPlayerY >= iDiamondY && iPlayerY < iDiamondY + iDiamondHeight)
									{
										bDetected			= true;
										break;
									}
									
									switch(iFacing)
									{
										case 0:			// east
											
											iDiamondX++;
											iDiamondY--;
											
											iDiamondWidth--;
											iDiamondHeight   += 2;
											break;
											
										case 3:		// west
											iDiamondY--;
											
											iDiamondWidth--;
											iDiamondHeight   += 2;
											break;
										
										case 1:		// north
											iDiamondX--;
											iDiamondWidth   += 2;
											iDiamondHeight--;
											break;
										case 2:			// south
											iDiamondX--;
											iDiamondY++;
											iDiamondWidth   += 2;
											iDiamondHeight--;
											break;
									}
								}
								
								if(bDetected != false)
								{
									character_setAIState(pEntity, 1, iTime);
								}
							}
							else
							{
								character_setAIState(pEntity, 1, iTime);
							}
						}
					}
					
					if(pEntity.getProperty(11) == 0)
					{
						int iNumWaypoints;
						
						if((iNumWaypoints = pEntity.getNumWaypoints()) > 0)
						{
							// Input is cleared each tick, so a waiting AI stops instead of
							// carrying on in its last direction.
							character_setInput(pEntity, -1, false);
							
							if(!pEntity.isMoving())
							{
								// waiting...
								
								int iNextWaypointTime = pEntity.getProperty(72);
								
								// Property 72 is the earliest time the AI may move on. Equal times
								// still wait one more tick.
								if(iTime > iNextWaypointTime)
								{
									// get the next waypoint in our list
									int iCurrentWaypoint = pEntity.getProperty(71);
									
									int iDstX = pEntity.getWaypointX(iCurrentWaypoint);
									int iDstY = pEntity.getWaypointY(iCurrentWaypoint);
									
									if(pEntity.m_iTileX == iDstX && pEntity.m_iTileY == iDstY)
									{
										// waypoint has been reached!
										
										// calculate the next waypoint
										pEntity.setProperty(72, iTime + pEntity.getWaypointTime(iCurrentWaypoint));
										
										int iCurrentlyReversingPath = pEntity.getProperty(73);
										boolean bLoopWaypoints		 = pEntity.doWaypointsLoop();
										
										// Property 73 is the reversing flag and property 71 the
										// current index. With 3 waypoints a non-looping path
										// visits 0,1,2,1,0,1,... and a looping one visits
										// 0,1,2,0,1,...
										if(iCurrentlyReversingPath == 0)
										{
											if(iCurrentWaypoint < iNumWaypoints - 1)
											{
												iCurrentWaypoint++;
											}
											else
											{
												if(bLoopWaypoints != false)
												{
													iCurrentWaypoint = 0;
												}
												else
												{
													// turn on reverse mode
													pEntity.setProperty(73, 1);
													
													if(iCurrentWaypoint > 0)
													{
														iCurrentWaypoint--;
													}
													else
													{
														// this only happens if there is 1 waypoint
														if(iNumWaypoints != 1)
														{
															System.out.println("VASSERT failed ::iNumWaypoints == 1");
														}
														// iTime can never exceed Integer.MAX_VALUE, so a
														// single-waypoint entity stays parked on its
														// waypoint for good.
														pEntity.setProperty(72, Integer.MAX_VALUE);
													}
												}
											}
										}
										else
										{
											if(bLoopWaypoints)
											{
												System.out.println("VASSERT failed ::!bLoopWaypoints");
											}
											
											if(iCurrentWaypoint > 0)
											{
												iCurrentWaypoint--;
											}
											else
											{
												pEntity.setProperty(73, 0);
												
												if(iCurrentWaypoint < iNumWaypoints - 1)
												{
													iCurrentWaypoint++;
												}
												else
												{
													// this only happens if there is 1 waypoint
													if(iNumWaypoints != 1)
													{
														System.out.println("VASSERT failed ::iNumWaypoints == 1");
													}
													pEntity.setProperty(72, Integer.MAX_VALUE);
												}
											}
										}
										
										pEntity.setProperty(71, iCurrentWaypoint);
									}
									else
									{
										// head for the waypoint
										if(pGame.pathfindingBegin(15) != false)
										{
											boolean bSolved = pGame.pathfindingSearch(pEntity, iDstX, iDstY, s_path);
											
											if(bSolved != false)
											{
												// Bits 6-7 of the first path step hold the step
												// direction, 0..3, which indexes kFacingCommands
												// directly.
												int iFacing = (s_path.m_iSteps[0] >> 6) & 3;
												character_setInput(pEntity, kFacingCommands[iFacing], true);
											}
											
											pGame.pathfindingEnd();
										}
									}
								}
							}
						}
					}
					break;
				
				
				case 1:
				{
					pPlayer = character_getTargetEntity(pEntity, iTime);
					
					int iDeltaX = pPlayer.m_iTileX - pEntity.m_iTileX;
					int iDeltaY = pPlayer.m_iTileY - pEntity.m_iTileY;
					
					// Stays 4 when the AI is already moving or no path is found.
					// kFacingCommands[4] is 0, so no direction gets pressed.
					int iFacing = 4;
					int iAttack = 0;
					
					int iAbsDeltaX = Math.abs(iDeltaX);
					int iAbsDeltaY = Math.abs(iDeltaY);
					
					int iCurrentWeapon = pEntity.getProperty(6);
					int iAttackType	= projectile_getAttackType(iCurrentWeapon);
					
					// Ties (|dx| == |dy|) resolve to north or south.
					if(iAbsDeltaX > iAbsDeltaY)
					{
						if(iDeltaX >= 0)
						{
							iAttack	   = 0;	// east
						}
						else
						{
							iAttack	   = 3;	// west
						}
					}
					else
					{
						if(iDeltaY >= 0)
						{
							iAttack	   = 2;	// south
						}
						else
						{
							iAttack	   = 1;	// north
						}
					}
					
					if(!pEntity.isMoving())
					{
						final int kPathfindingGridSize = 11;
						
						// run the pathfinder
						if(pGame.pathfindingBegin(kPathfindingGridSize))
						{
							int iDstX = pPlayer.m_iTileX;
							int iDstY = pPlayer.m_iTileY;
							
							if(iAttackType == 1)
							{
								if(character_getAIClosestLOS(pEntity, pPlayer))
								{
									// m_iOutX/m_iOutY are static and shared by all entities. They
									// are read only right after character_getAIClosestLOS returns
									// true.
									iDstX = m_iOutX;
									iDstY = m_iOutY;
								}
							}
							
							boolean bSolved = pGame.pathfindingSearch(pEntity,
									iDstX,
									iDstY,
									s_path);
							
							if(bSolved != false)
							{
								iFacing =	(s_path.m_iSteps[0] >> 6) & 3;
							}
							pGame.pathfindingEnd();
						}
					}
					
					character_setInput(pEntity, -1, false);
					
					character_setInput(pEntity, kFacingCommands[iFacing], true);
					
					// switch the ammo if we need to
					
					boolean bRangedWeaponEmpty = false;
					
					// Per-weapon property slots: clip at 38 + weapon, reserve at 26 + weapon, next
					// fire time at 50 + weapon. A clip of -1 never triggers a reload or a switch.
					int iClipCount = pEntity.getProperty(38 + iCurrentWeapon);

					if(iClipCount != -1 && iClipCount == 0)
					{
						int iAmmoCount = pEntity.getProperty(26 + iCurrentWeapon);
						
						if(iAmmoCount != 0)
						{
							System.out.println("Reloading...");
							
						}
						else
						{
							System.out.println("Empty...switching weapons...");
							bRangedWeaponEmpty = true;
							
							character_setInput(pEntity, 32, true);
						}
					}
					
					iAttackType = projectile_getAttackType(iCurrentWeapon);
					
					// if we're not out of ammo, and we have a ranged weapon and a melee weapon, then use the ranged weapon
					if(bRangedWeaponEmpty == false &&
							character_doesAIHaveRangedWeapon(pEntity) != false &&
							iAttackType != 1)
					{
						character_setInput(pEntity, 32, true);
					}
					
					if(iAttackType == 1)
					{
						 // Weapons 8, 9 and 10 need only a square range box (both axes within
						 // range), not a straight line. They go to the aiming state 2.
						 if(iCurrentWeapon == 8 ||
								iCurrentWeapon == 9 ||
								iCurrentWeapon == 10)
						{
							
							int iRange = pGame.projectile_getRange(iCurrentWeapon);
							
							if(iAbsDeltaX <= iRange && iAbsDeltaY <= iRange)
							{
								character_setAIState(pEntity, 2, iTime);
							}
						}
						else
						{
							// check to see if we're lined up and in line of sight
							if(iAbsDeltaX == 0 || iAbsDeltaY == 0)
							{
								if(pGame.haveStraightLOS(pEntity, pPlayer))
								{
									if(iAttack == pEntity.getFacing())
									{
										// see if we're close enough to fire
										int iDistSq = getEntityTileDistanceSq(pEntity, pPlayer);
										
										int iRange	= 9;
										// Compared against the squared tile distance, so a range
										// of 9 tiles becomes 81.
										int iRangeSq = iRange * iRange;
										
										if(iDistSq <= iRangeSq)
										{
											// stop the AI and make sure it's facing the correct direction
											character_setInput(pEntity, 15728670, false);
											character_setAIState(pEntity, 5, iTime);
											
											int eTorsoAnim = character_getTorsoAnimation(pEntity);
											
											if(eTorsoAnim != 12)
											{
												character_setAnimation(pEntity, -1, pEntity.getFacing(), iTime);
											}
										}
									}
									else
									{
										// turn this AI towards the player as it can't fire yet
										character_setInput(pEntity, -1, false);
										character_setInput(pEntity, kFacingCommands[iAttack], true);
									}
								}
							}
						}
					}
					else
					{
						// see if we're next to the player
						if((iAbsDeltaX == 1 && iAbsDeltaY == 0) ||
								(iAbsDeltaX == 0 && iAbsDeltaY == 1))
						{
							// see if we're facing the player
							if(iAttack == pEntity.getFacing())
							{
								character_setAIState(pEntity, 0, iTime);
								character_setInput(pEntity, 1, true);
							}
							else
							{
								// turn this AI towards the player as it can't fire yet
								character_setInput(pEntity, -1, false);
								character_setInput(pEntity, kFacingCommands[iAttack], true);
							}
						}
					}
					break;
				}
				
				
				case 2:
				{
					pPlayer = character_getTargetEntity(pEntity, iTime);
					
					// current weapon
					int iCurrentWeapon = pEntity.getProperty(6);
					
					int iClipCount = pEntity.getProperty(38 + iCurrentWeapon);
					
					if(iClipCount == 0)
					{
						character_setAIState(pEntity, 1, iTime);
					}
					else
					{
						Entity pTarget = pEntity.getUserEntity(1);
						
						 // Input is cleared every tick, so the aim target is nudged along one axis
						 // at a time until it sits on the player's tile.
						 character_setInput(pEntity, -1, false);
						
						if(pTarget != null)
						{
							System.out.println("AI . aiming...");
							
							// compare the aim target's tile with the player's
							int iDeltaX   = pPlayer.m_iTileX - pTarget.m_iTileX;
							int iDeltaY   = pPlayer.m_iTileY - pTarget.m_iTileY;
							
							int iAbsDeltaX = Math.abs(iDeltaX);
							int iAbsDeltaY = Math.abs(iDeltaY);
							
							// on target?
							if(iAbsDeltaX == 0 && iAbsDeltaY == 0)
							{
								// lob this grenade!
								int iDistSq = getEntityTileDistanceSq(pEntity, pPlayer);
								
								int iRange	= pGame.projectile_getRange(iCurrentWeapon);
								// Squared so it can be compared with the squared tile distance.
								iRange *= iRange;
								
								if(iDistSq <= iRange)
								{
									if(pGame.haveLOS(pEntity, pPlayer))
									{
										System.out.println("Throwing...");
										character_setInput(pEntity, 1, true);
									}
									else
									{
										System.out.println("Waiting for LOS...");
									}
								}
								else
								{
									System.out.println("Waiting...out of range...");
								}
							}
							else
							{
								// set the facing of this AI to line up with the player
								if(iAbsDeltaX > iAbsDeltaY)
								{
									if(iDeltaX >= 0)
									{
										// These masks are the kFacingCommands entries for east,
										// west, south and north.
										character_setInput(pEntity, 15728644, true);
									}
									else
									{
										character_setInput(pEntity, 2, true);
									}
								}
								else
								{
									if(iDeltaY >= 0)
									{
										character_setInput(pEntity, 16, true);
									}
									else
									{
										character_setInput(pEntity, 8, true);
									}
								}
							}
						}
						else
						{
							System.out.println("AIM . Pathfinding...");
							character_setAIState(pEntity, 1, iTime);
						}
					}
					break;
				}
				
				
				case 3:
				case 6:
				{
					// Property 76 packs the flee tile as (x << 16) | y. For example, (5 << 16) | 9
					// unpacks to x 5, y 9.
					int iFleeX = pEntity.getProperty(76) >> 16;
					int iFleeY = pEntity.getProperty(76) & 0xffff;
					
					int iDeltaX = iFleeX - pEntity.m_iTileX;
					int iDeltaY = iFleeY - pEntity.m_iTileY;
					
					int iFacing = 4;
					
					if(!pEntity.isMoving())
					{
						final int kPathfindingGridSize = 15;
						
						// run the pathfinder
						if(pGame.pathfindingBegin(kPathfindingGridSize))
						{
							boolean bSolved = pGame.pathfindingSearch(pEntity,
									iFleeX,
									iFleeY,
									s_path);
							
							if(bSolved != false)
							{
								// direction of the first step
								iFacing =	(s_path.m_iSteps[0] >> 6) & 3;
							}
							else
							{
								if(iState == 3)
								{
									// can't find a path, restart the state
									character_setAIState(pEntity, 3, iTime);
									
									// pathfindingEnd must pair with the successful
									// pathfindingBegin before any early return, or the shared
									// s_path setup is left open.
									pGame.pathfindingEnd();
									return;
								}
								else if(iState == 6)
								{
									// can't find a path, restart the state
									character_setAIState(pEntity, 6, iTime);
									
									pGame.pathfindingEnd();
									return;
								}
							}
							
							pGame.pathfindingEnd();
						}
					}
					
					character_setInput(pEntity, -1, false);
					
					character_setInput(pEntity, kFacingCommands[iFacing], true);
					
					if(iState == 3)
					{
						if(iDeltaX == 0 && iDeltaY == 0)
						{
							character_setAIState(pEntity, 4, iTime);
						}
					}
					else if(iState == 6)
					{
						Entity pMarcus	  = pGame.m_pPlayerEntity;
						int iMarcusTileX = pMarcus.m_iTileX;
						int iMarcusTileY = pMarcus.m_iTileY;
						
						if(Math.abs(iMarcusTileX - pEntity.m_iTileX) <= 1 &&
								Math.abs(iMarcusTileY - pEntity.m_iTileY) <= 1 )
						{
							// Joining within 1 tile but leaving only beyond 2 tiles (state 7)
							// keeps the AI from flipping between states 6 and 7 every tick.
							character_setAIState(pEntity, 7, iTime);
						}
						else if(iDeltaX == 0 && iDeltaY == 0)
						{
							character_setAIState(pEntity, 6, iTime);
						}
					}
					break;
				}
				
				case 4:
					// Returns to state 3 once 800 time units have passed since the time held in
					// property 12.
					if((iTime - pEntity.getProperty(12)) >= 800)
					{
						character_setAIState(pEntity, 3, iTime);
					}
					break;
				
				case 5:
				{
					pPlayer = character_getTargetEntity(pEntity, iTime);
					
					int eCurrWeapon		= pEntity.getProperty(6);
					int iFireTime = pEntity.getProperty(50 + eCurrWeapon);
					
					int iDeltaX		= pPlayer.m_iTileX - pEntity.m_iTileX;
					int iDeltaY		= pPlayer.m_iTileY - pEntity.m_iTileY;
					
					int iFireCount		= pEntity.getProperty(82);
					
					// The weapon is switched only when both the clip and the reserve are empty.
					if(pEntity.getProperty(38 + eCurrWeapon) == 0 &&
							pEntity.getProperty(26 + eCurrWeapon) == 0)
					{
						// out of ammo, switch weapons
						character_setInput(pEntity, 32, true);
						
						character_setAIState(pEntity, 1, iTime);
					}
					else if((iDeltaX != 0 && iDeltaY != 0) ||
							!pGame.haveStraightLOS(pEntity, pPlayer))
					{
						character_setAIState(pEntity, 1, iTime);
					}
					else
					{
						if(iFireCount == 0)
						{
							// Re-entering state 5 with a fire count of 0 restarts the state at
							// iTime.
							character_setAIState(pEntity, 5, iTime);
						}
						else
						{
							if(iFireTime <= iTime)
							{
								character_setInput(pEntity, 1, true);
							}
						}
					}
					break;
				}
					
				case 7:
				{
					Entity pMarcus = pGame.m_pPlayerEntity;
					int iMarcusTileX = pMarcus.m_iTileX;
					int iMarcusTileY = pMarcus.m_iTileY;
					
					if(!pEntity.isMoving())
					{
						character_setRestPose(pEntity, pEntity.getFacing(), iTime);
					}
					
					if(Math.abs(iMarcusTileX - pEntity.m_iTileX) > 2 ||
							Math.abs(iMarcusTileY - pEntity.m_iTileY) > 2)
					{
						character_setAIState(pEntity, 6, iTime);
					}
					break;
				}
					
				default:
					System.out.println("character_processAI -- unknown state " + iState + " @ time " + iTime);
					break;
			}
	}
	
	
	
	
	private static int					m_iTileX;
	private static int					m_iTileY;
	private static int					m_iOutX;
	private static int					m_iOutY;
	
	protected vVector3					m_position;
	
	

	/**
	 * Spawns a decal entity of iType at position. Type sets sort bias, floor rendering, sprite
	 * frame or animation, the offsets in properties 1/2 and the persist flag in property 3.
	 */
	private static Entity spawnDecal(Entity pSpawner, vVector3 position, int iType, int iTime) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		
		// The record spawnEntity reads is two ints, then four bytes: the x and y position, then
		// two zeros.
		dos.writeInt(-291974428);
		dos.writeInt(0);
		dos.writeByte(vBaseCanvas.toInt(position.x));
		dos.writeByte(vBaseCanvas.toInt(position.y));
		dos.writeByte(0);
		dos.writeByte(0);
		
		ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
		DataInputStream dis = new DataInputStream(bis);
		
		Game pGame = (Game)pSpawner.m_pEngine;
		Entity pDecal = pGame.spawnEntity(dis, iTime);
		
		// writeByte keeps only the low 8 bits of each coordinate, so the full position is set here
		// after spawning.
		pDecal.m_position.set(position);
		pDecal.setProperty(0, iType);
		
		switch(iType)
		{
			case 6:
			case 13:
				pDecal.m_fpSortBias	   = 65534;
				break;
			
			case 4:
			case 8:
				pDecal.setRenderingAsFloor(true);
				pDecal.m_fpSortBias	   = 65535;
				break;
				
			case 9:
			case 12:
				pDecal.setRenderingAsFloor(true);
				pDecal.m_fpSortBias	   = 1;
				break;
				
			case 10:
				pDecal.m_fpSortBias	   = 65535;
				break;
		}
		
		pDecal.updateCache();
		
		vSprite pSprite		   = pDecal.getUserSprite(0);
		
		TC2App tc2 = pGame.m_tc2;
		int iOffsetX			   = 0;
		int iOffsetY			   = 0;
		int iTerminateWhenSpriteFinished	   = 1;
		
		switch(iType)
		{
			case 0:
				iOffsetY = -25;
				pSprite.setAnimation(2, iTime);
				break;
				
			case 1:
				iOffsetY = -25;
				pSprite.setAnimation(3, iTime);
				break;
				
			case 2:
				pSprite.setAnimation(0, iTime);
				break;
				
			case 3:
				pSprite.setAnimation(1, iTime);
				break;
				
			case 4:
				pSprite.setFrame(14);
				break;
				
			case 5:
				pSprite.setAnimation(-1, iTime);
				pSprite.setVisible(false);
				break;
				
			case 6:
				iOffsetY = -37 + ((vBaseCanvas)tc2).getRandom(24);
				iOffsetX = -6 + ((vBaseCanvas)tc2).getRandom( 12);

				pSprite.setFrame(15);
				
				switch(pSpawner.m_definition.m_iTemplateCRC32)
				{
					case -710943524:
					case 231135088:
						
						// append the decal to the end of the spawner's bullet list
						Entity pPreviousBullet = pSpawner.getUserEntity(2);
						
						// Walks user-entity slot 0 from the spawner's slot 2 to the last bullet.
						// An empty list makes the decal the head.
						for(Entity pNextBullet; pPreviousBullet != null &&
						(pNextBullet = pPreviousBullet.getUserEntity(0)) != null;
						pPreviousBullet = pNextBullet)
						{
						}
						
						if(pPreviousBullet != null)
						{
							pPreviousBullet.setUserEntity(0, pDecal);
						}
						else
						{
							pSpawner.setUserEntity(2, pDecal);
						}
						break;
						
					case 2146321141:
						break;
					
					default:
						System.out.println("VASSERT failed ::iTemplateType == kTemplateCRC32_Projectile");
				}
				
				break;
				
			case 7:
				pSprite.setFrame(16);
				break;
				
			case 8:
				pSprite.setAnimation(-1, iTime);
				pSprite.setVisible(false);
				break;
				
			case 9:
				pSprite.setAnimation(4, iTime);
				// Type 9 is the only decal type that persists after its animation ends.
				iTerminateWhenSpriteFinished = 0;
				break;
				
			case 10:
				pSprite.setAnimation(5, iTime);
				break;
				
			case 11:
				pSprite.setAnimation(6, iTime);
				break;
				
			case 12:
				pSprite.setFrame(29);
				break;
				
			case 13:
				pSprite.setFrame(30);
				break;
				
			default:
				System.out.println("spawnDecal -- unknown decal type " + iType);
				System.out.println("VASSERT failed ::false");
				break;
		}
		
		pDecal.setProperty(1, iOffsetX);
		pDecal.setProperty(2, iOffsetY);
		
		pDecal.setProperty(3, iTerminateWhenSpriteFinished);
		
		// Invisible types (5 and 8) have no sprite bounds, so their box comes from the tile
		// height.
		if(pSprite.isVisible() != false)
		{
			setBoundingBoxFromSprite(pDecal, pSprite);
		}
		else
		{
			pDecal.updateBoundingBox(pGame.m_iTilePixelY);
		}
		
		return pDecal;
	}
	
	
	
	
	private static void decal_onInit(Entity pEntity, int iOpenEvent)
	{
		Game pGame = (Game)pEntity.m_pEngine;
		
		vSprite pSprite = new vSprite(pGame.m_decalSprite );
		
		pEntity.setUserSprite(0,
				pSprite,
				pGame.m_iDecalSpriteFile,
				pGame.m_iDecalSpriteImage,
				pGame.m_iDecalSpriteData,
				-1);
		
		// Bounds are set here only when iOpenEvent is nonzero. Otherwise spawnDecal sets them
		// after choosing the frame.
		if(iOpenEvent != 0)
		{
			if(pSprite.isVisible() != false)
			{
				setBoundingBoxFromSprite(pEntity, pSprite);
			}
			else
			{
				pEntity.updateBoundingBox(pGame.m_iTilePixelY);
			}
		}
	}
	
	
	
	
	private static void decal_onProcess(Entity pEntity, int iTime)
	{
		vSprite pSprite	   = pEntity.getUserSprite(0);
		
		// Decals with animation -1, such as types 5 and 8, are never advanced or removed here.
		if(pSprite.m_iAnim != -1)
		{
			// A true result from setTime skips the finish check for this tick.
			if(pSprite.setTime(iTime))
			{
				return;
			}
			
			// the decal is removed once its animation finishes, unless it is set to persist
			if(pSprite.isFinished() && pEntity.getProperty(3) != 0)
			{
				pEntity.markAsDead();
			}
		}
	}
	

}
