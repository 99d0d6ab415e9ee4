import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Game extends Engine
{
	// Entities.
	/** The entity controlled by the local player. */
    // pEntity of the player that is currently playing the game
	public Entity					m_pPlayerEntity;
	
  // Entity the camera centres on
  // (if null, the player or its laser/projectile is followed)
	// Entity focus
    // pEntity that is currently the focus of the following camera
	Entity							m_pCamFocusEntity;
	
	// -1 for none
    // Level number that is currently loaded
	int								m_iLevelLoaded;

	final class Path
	{
		/**
		 * Capacity is fixed at 32 steps.
		 */
		protected		int		m_iSteps[]  = new int[32];
	}

				
	/**
	 * Handles only event 4, when a trigger area is touched. The sender's definition CRC picks the
	 * branch, then the area's own CRC picks the action. Several area CRCs share one action, so any
	 * of those areas has the same effect. Every other event type returns without doing anything.
	 */
	private void areaTrigger_onEvent(Entity pEntity, int iEventType, int iTime, Object pSendingEntity) throws IOException
	{
		Entity pSender  = null;
		// The engine is cast to Game, so an entity whose engine is another Engine subclass throws
		// ClassCastException here.
		Game   pGame    = (Game)pEntity.m_pEngine;

		switch (iEventType)
		{
		//------------------------------------------------------------------------------------------------------------------------
		case 4:
			// sent from player entity when it touches a Trigger_Area and acts as the trigger on the area entity.
			if ((pSender = (Entity)pSendingEntity) == null)
				return;

			//--------------------------------------------------------------------------------------------------------------------
			//--------------------------------------------------------------------------------------------------------------------

			if (pSender.m_definition.m_iDefinitionCRC32 == -869587791) {
				
				switch (pEntity.m_iCRC32)
				{
				//----------------------------------------------------------------------------------------------------------------
				case -2126713402:
				case 406174844:
					beginConversation(pSender, 19, iTime);
					break;

				//----------------------------------------------------------------------------------------------------------------
				case -1978073505:	// Boss
				case -48247095:
				case 1679204211:
					// The conversation runs only while dependency flag 57 reads false.
					if ( !pGame.getDependencyTable( (byte)57 ) )
					{
						Entity pBoss;

						if ((pBoss = pGame.getEntityByDefinition(-475418655, null)) == null) { System.out.println("VASSERT failed ::pBoss != null"); }

						pGame.m_pCamFocusEntity = pBoss;
						beginConversation(pBoss, 0, 0);
					}
					break;

				//----------------------------------------------------------------------------------------------------------------
				case -1967386227:
				case -360998808:
					if ( !pGame.getDependencyTable( (byte)98 ) )
					{
						Entity pNarrator = pGame.getEntityByDefinition(1095923720, null);
						Entity pPerp     = pGame.getEntityByName(581980967);	// Perp03
							
						if (pNarrator != null)
						{
							// The camera moves only if the named entity exists. The conversation
							// still starts as long as the narrator is found.
							if (pPerp != null)
								pGame.m_pCamFocusEntity = pPerp;

							beginConversation(pNarrator, 6, iTime);
						}
					}
					break;

				//----------------------------------------------------------------------------------------------------------------
				case -1798642475:
				case 179204470:
					if ( !pGame.getDependencyTable( (byte)99 ) )
					{
						Entity pNarrator;

						if ((pNarrator = pGame.getEntityByDefinition(1095923720, null)) != null)
							beginConversation(pNarrator, 3, iTime);
					}
					break;

				//----------------------------------------------------------------------------------------------------------------
				case -1656342748:
				case 72312478:
					beginConversation(pSender, 20, iTime);
					break;

				//----------------------------------------------------------------------------------------------------------------
				case -1652774658:
				case -473050045:
				case 230929775:
				case 2059699705:
					if ( !pGame.getDependencyTable( (byte)95 ) )
					{
						Entity pNarrator;
						Entity pPerp;
						
						pNarrator = pGame.getEntityByDefinition(1095923720, null);
						pPerp     = pGame.getEntityByName(1438081969);	// Perp02
							
						if (pNarrator != null)
						{
							if (pPerp != null)
							{
								// The AI state is set before the camera focus and the conversation
								// start.
								character_setAIState(pPerp, 1, iTime);
								pGame.m_pCamFocusEntity = pPerp;
							}
							beginConversation(pNarrator, 4, iTime);
						}
					}
					break;

				//----------------------------------------------------------------------------------------------------------------
				case -1487343975:	// Boss
				case 1282364826:
					if ( !pGame.getDependencyIndex( 63 ) )
					{

						beginConversation(pGame.getEntityByDefinition(-1815913618, null), 0, iTime);
					}
					break;

				//----------------------------------------------------------------------------------------------------------------
				case -459272102:
				case 2108244448:
					if ( !pGame.getDependencyTable( (byte)94 ) )
					{
						Entity pNarrator = pGame.getEntityByDefinition(1095923720, null);
						Entity pPerp     = pGame.getEntityByName(-859950581);	// Perp01
							
						if (pNarrator != null)
						{
							if (pPerp != null)
								pGame.m_pCamFocusEntity = pPerp;

							beginConversation(pNarrator, 0, iTime);
						}
					}
					break;

				//----------------------------------------------------------------------------------------------------------------
				case -38067941:
				case 1689415841:
					if ( !pGame.getDependencyTable( (byte)97 ) )
					{
						Entity pNarrator = pGame.getEntityByDefinition(1095923720, null);
						Entity pPerp     = pGame.getEntityByName(-1126906236);	// Perp04
							
						if (pNarrator != null)
						{
							if (pPerp != null)
								pGame.m_pCamFocusEntity = pPerp;

							beginConversation(pNarrator, 7, iTime);
						}
					}
					break;
				
				//----------------------------------------------------------------------------------------------------------------
				case 330645559:
					// Unlike the other branches, this one fires only while flag 92 reads true.
					if ( pGame.getDependencyTable( (byte)92 ) )
					{
						Entity pNarrator;

						if ((pNarrator = pGame.getEntityByDefinition( 1095923720, null )) != null)
						{
							// Index 85 is cleared before the conversation starts, so it already
							// reads false while the conversation runs.
							pGame.setDependencyIndex( 85, false );
							beginConversation( pNarrator, 9, iTime );
						}
					}
					break;
				}

			} else if (pSender.m_definition.m_iDefinitionCRC32 == -1815913618) { // Boss
				
				switch (pEntity.m_iCRC32)
				{
				//----------------------------------------------------------------------------------------------------------------
				case -1217477465:
					{
						Entity pBoss = pGame.getEntityByDefinition(-1815913618, null);
						
						pBoss.setProperty(19, 1);
						pBoss.setOccupies(true);
					}
					break;

				}
				
			} else if (pSender.m_iCRC32 == 222718679) {

				switch (pEntity.m_iCRC32)
				{
				//----------------------------------------------------------------------------------------------------------------
				case -1479979515:
				case -1367408082:
				case -1178616995:
				case -791773549:
				case -677135734:
				case -646434120:
				case 967695270:
				case 1052778431:
				case 1237790505:
				case 1319824176:
					escortTriggerEnding(pEntity, iTime);
					break;
				}

			}
			
			break;
		//------------------------------------------------------------------------------------------------------------------------
		default:
			// do nothing
			return;
		}
	}

	/**
	 * Only event 4 is handled. Other event types drop through the switch with no effect.
	 */
	private void mapTransition_onEvent(Entity pEntity, int iEventType, int iTime, Object pSendingEntity) throws IOException
	{
		Entity pSender  = null;
		Game   pGame    = (Game)pEntity.m_pEngine;
		
		switch (iEventType) {
		
		//------------------------------------------------------------------------------------------------------------------------
		case 4:
			// sent from player entity when it touches a Trigger_Area and acts as the trigger on the area entity.
			pSender = (Entity)pSendingEntity;

			//--------------------------------------------------------------------------------------------------------------------
			//--------------------------------------------------------------------------------------------------------------------

			if ((pSender != null) && pSender.m_definition.m_iDefinitionCRC32 == -869587791) {
				int iState;

				// A transition happens only while the sender's property 8 is 0 or 1. Any other
				// value leaves the player on the current map.
				if (((iState = pSender.getProperty(8)) == 0) || (iState == 1)) {
					// On level 17 the touched area is ignored. A global property 38 below 8 plays
					// a snippet, and 8 or above opens the map window.
					switch (pGame.m_iLevelLoaded) {
					case 17:
						if (pGame.getGlobalPropertyInt(38) < 8)
							pGame.beginConversationSnippet( pGame.m_pPlayerEntity, (byte)1, 0, iTime );
						else
							pGame.requestDeferredMapWindow();
						
						break;
						
					default:
						switch (pEntity.m_iCRC32)
						{
						//------------------------------------------------------------------------------------------------------------
						case -2023162270:
						case -261107980:
						case 420244417:
						case 1768333134:
							loadLevel(pEntity, 65547);
							break;
							
						//------------------------------------------------------------------------------------------------------------
						case -1852020391:
						case 143997155:
							loadLevel(pEntity, 15);
							break;

						//------------------------------------------------------------------------------------------------------------
						case -1658232786:
						case 69218708:
							loadLevel(pEntity, 12);
							break;

						//------------------------------------------------------------------------------------------------------------
						case -677256554:
						case 1319678764:
							loadLevel(pEntity, 65548);
							break;
							
						//------------------------------------------------------------------------------------------------------------
						default:
							pGame.requestDeferredMapWindow();
						}
					}
				}
			} else if (pSender != null && character_isCharacter( pSender ) && pSender.getProperty(11) == 3)  {
				sendEventToEntity( pSender, pSender, (byte)15, iTime );
			}
			break;
		}
	}
	
	/**
	 * These scratch objects are static, so all Game instances share the same ones.
	 */
	protected static vVector3 s_usPos 	   = new vVector3();
	protected static vVector3 s_targetPos  = new vVector3();
    /**
     * These rectangles are shared by every call, so their fields hold nothing between uses.
     */
	protected static vRect	  s_healthBar  = new vRect();
	protected static vRect	  s_paintRect = new vRect();

    /**
     * Each character is added once, in character_onInit.
     */
    // list of character entities
	private Vector			  m_characterList = new Vector(); 
	/**
	 * This has no initializer and stays null until it is assigned.
	 */
	protected static Path     s_path;

	//## Application object ##
	protected TC2App m_tc2;
	// Set when the strafe and stealth keys are pressed.
	boolean m_bSetStrafe;
	boolean m_bSetStealth;
    // Tile coordinates written by helpers such as getTileBehind
	private static int m_iTileX;
	private static int m_iTileY;

	// Per-frame update of a character: refills empty clips, then runs the state machine
	// (idle, moving, melee, stunned, dying, aiming) and keeps the shadow entity in place.
	private static void character_onProcess(Entity pEntity, int iTime, int fpElapsedTime) throws IOException
	{
		if (!character_isCharacter(pEntity))
		{
			System.out.println("VASSERT failed ::character_isCharacter( pEntity )");
		}
		Game pGame = (Game) pEntity.m_pEngine;
		int iWeaponList = pEntity.getProperty(5);
		// Bit i of property 5 marks weapon slot i (0..11) as held. Clip is 38+i, reserve ammo
		// 26+i, earliest refill time 50+i. With reserve 25 and clip size 10, an empty clip becomes
		// 10 and reserve 15. A negative reserve refills the clip without drawing it down.
		for (int i = 0; i < 12; ++i)
		{
			int iClipCount;
			if ((iWeaponList & (1 << i)) != 0 && (iClipCount = pEntity.getProperty(38 + i)) == 0)
			{
				int iAmmoCount;
				if ((iAmmoCount = pEntity.getProperty(26 + i)) > 0)
				{
					if (iTime >= pEntity.getProperty(50 + i))
					{
						int iTransfered = Math.min(iAmmoCount, pGame.projectile_getClipSize(i));
						pEntity.setProperty(38 + i, iTransfered);
						pEntity.setProperty(26 + i, iAmmoCount - iTransfered);
					}
				}
				else if (iAmmoCount < 0 && iTime >= pEntity.getProperty(50 + i))
				{
					pEntity.setProperty(38 + i, pGame.projectile_getClipSize(i));
				}
			}
		}
		boolean bDifferentState;
		int iState;
		switch (iState = pEntity.getProperty(8))
		{
			case 0:
				if (character_wantsInput(pEntity, -1, false))
				{
					// Once a weapon switch has changed the state, the remaining input handlers are
					// skipped this frame.
					bDifferentState = false;
					if (character_wantsInput(pEntity, 32, true))
					{
						character_selectNextWeapon(pEntity, iTime);
						int iStateCheck = pEntity.getProperty(8);
						if (iState != iStateCheck)
						{
							bDifferentState = true;
						}
					}
					int iCrouchMode = pEntity.getProperty(62);
					if (!bDifferentState && character_wantsInput(pEntity, 256, true))
					{
						iCrouchMode ^= 1;
						pEntity.setProperty(62, iCrouchMode);
						character_setRestPose(pEntity, pEntity.getFacing(), iTime);
						if (iCrouchMode == 0)
						{
							character_selectWeapon(pEntity, pEntity.getProperty(6), iTime);
						}
					}
					if (!bDifferentState && character_wantsInput(pEntity, 64, true))
					{
						// Properties 16 and 70 toggle only while the other is zero, so at most one
						// can be turned on here.
						if (pEntity.getProperty(70) == 0)
						{
							int iStrafeMode = pEntity.getProperty(16);
							pEntity.setProperty(16, iStrafeMode ^ 1);
						}
						int iCommands;
						// Clears bits 64 and 128 of property 15 on the player entity, not on
						// pEntity, and resets both pending flags.
						iCommands = pGame.m_pPlayerEntity.getProperty(15)&(~64);
						iCommands = iCommands&(~128);
						pGame.m_pPlayerEntity.setProperty(15, iCommands);
						pGame.m_bSetStrafe = false;
						pGame.m_bSetStealth = false;
					}
					if (!bDifferentState && character_wantsInput(pEntity, 128, true))
					{
						if (pEntity.getProperty(16) == 0)
						{
							int iStealthMode = pEntity.getProperty(70);
							pEntity.setProperty(70, iStealthMode ^ 1);
						}
						int iCommands;
						iCommands = pGame.m_pPlayerEntity.getProperty(15)&(~64);
						iCommands = iCommands&(~128);
						pGame.m_pPlayerEntity.setProperty(15, iCommands);
						pGame.m_bSetStrafe = false;
						pGame.m_bSetStealth = false;
					}
					if (!bDifferentState && character_wantsInput(pEntity, 1, false))
					{
						if (iCrouchMode == 0)
						{
							Entity pFacing = null;
							Entity pStoreEntity = null;
							Entity pStoreFacing = null;
							boolean bAttack = true;
							boolean bFacingLiveCharacter = false;
							boolean bFacingDoor = false;
							boolean bFacingDeadCharacter = false;
							// A conversation always overrides the attack. A corpse counts only
							// with weapon 11 equipped. A live character (property 3 above -500 and
							// property 66 zero) blocks both corpse and door handling.
							if (pEntity.m_definition.m_iDefinitionCRC32 == -869587791)
							{
								while ((pFacing = character_getEntityInFrontOf(pEntity, pFacing, 1)) != null)
								{
									if ((pFacing.m_iFlags & 128) != 0 && pFacing.getConversationID() != -1)
									{
										beginConversation(pFacing, pFacing.getConversationID(), iTime);
										character_setInput(pEntity, 512, false);
										bAttack = false;
									}
									else if (character_isCharacter(pFacing))
									{
										if (pFacing.getProperty(3) <= -500)
										{
											if (pEntity.getProperty(6) == 11)
											{
												bFacingDeadCharacter = true;
											}
										}
										else if (pFacing.getProperty(3) > -500 && pFacing.getProperty(66) == 0)
										{
											bFacingLiveCharacter = true;
										}
									}
									else
									{
										switch (pFacing.m_definition.m_iDefinitionCRC32)
										{
											case -1288748182:
											case 802968516:
												pStoreEntity = pEntity;
												pStoreFacing = pFacing;
												bFacingDoor = true;
												break;
										}
									}
								}
							}
							if (bFacingDeadCharacter && !bFacingLiveCharacter)
							{
								character_setInput(pEntity, 512, false);
								bAttack = false;
								character_setState(pEntity, 3, iTime);
							}
							// The door event goes to the last matching door the scan found.
							if (bFacingDoor && !bFacingLiveCharacter)
							{
								Engine.sendEventToEntity(pStoreEntity, pStoreFacing, (byte)5, iTime);
								character_setInput(pStoreEntity, 512, false);
								bAttack = false;
								character_setState(pEntity, 3, iTime);
							}
							if (bAttack)
							{
								pFacing = null;
								if (pEntity.m_definition.m_iDefinitionCRC32 == -869587791)
								{
									while ((pFacing = character_getEntityInFrontOf(pEntity, pFacing, 2)) != null)
									{
										if ((pFacing.m_iFlags & 128) != 0 && pFacing.getConversationID() != -1)
										{
											beginConversation(pFacing, pFacing.getConversationID(), iTime);
											character_setInput(pEntity, 512, false);
											bAttack = false;
										}
									}
								}
							}
							if (bAttack)
							{
								int iAttackType;
								if ((iAttackType = projectile_getAttackType(pEntity.getProperty(6))) == 1)
								{
									character_doRangedAttack(pEntity, iTime, fpElapsedTime, true);
									bDifferentState = true;
								}
								else if (iAttackType == -1)
								{
									if (iTime > pEntity.getProperty(13))
									{
										int iFacing = pEntity.getFacing();
										int eMeleeAnim = character_getMeleeAnimation(pEntity);
										pEntity.setProperty(68, 0);
										character_setAnimation(pEntity, eMeleeAnim, iFacing, iTime);
										character_setState(pEntity, 3, iTime);
										bDifferentState = true;
									}
								}
								else if (iAttackType != 0)
								{
									System.out.println("VASSERT failed ::iAttackType == kAttackType_None");
								}
								
								// Property 70 is cleared unless the first entity in front has that
								// one definition.
								Entity pInfront = null;
								if ((pInfront = character_getEntityInFrontOf(pEntity, null, 1)) == null ||
									pInfront.m_definition.m_iDefinitionCRC32 != -386962727)
								{
									pEntity.setProperty(70, 0);
								}
							}
							else
							{
								character_setInput(pEntity, 1, false);
							}
						}
						else
						{
							// Pressing 1 while crouched only stands up and reselects the current
							// weapon.
							iCrouchMode = 0;
							pEntity.setProperty(62, 0);
							character_setRestPose(pEntity, pEntity.getFacing(), iTime);
							character_selectWeapon(pEntity, pEntity.getProperty(6), iTime);
							character_setInput(pEntity, 1, false);
						}
					}
					if (!bDifferentState && character_wantsInput(pEntity, 15728670, false))
					{
						byte iFacing;
						// Check order sets priority when several directions are held: 15728644,
						// then 8, then 16, with 3 as the fallback. The 15728670 test above covers
						// all four.
						if (character_wantsInput(pEntity, 15728644, false))
						{
							iFacing = 0;
						}
						else if (character_wantsInput(pEntity, 8, false))
						{
							iFacing = 1;
						}
						else if (character_wantsInput(pEntity, 16, false))
						{
							iFacing = 2;
						}
						else
						{
							character_wantsInput(pEntity, 2, false);
							iFacing = 3;
						}
						boolean bStrafe;
						// When not strafing, a new direction first only turns the entity and holds
						// movement back 100 ms through property 17.
						if (!(bStrafe = (pEntity.getProperty(16) != 0)) && pEntity.getFacing() != iFacing)
						{
							pEntity.setProperty(17, iTime + 100);
							pEntity.setFacing(iFacing);
							character_setRestPose(pEntity, iFacing, iTime);
						}
						else
						{
							if (iTime > pEntity.getProperty(17))
							{
								byte eMovement = iFacing;
								if (bStrafe)
								{
									// While strafing, the body keeps its facing and moves in the
									// pressed direction.
									iFacing = pEntity.getFacing();
								}
								if (iCrouchMode == 0 && pEntity.beginMoving(eMovement))
								{
									character_setAnimation(pEntity, 0, iFacing, iTime);
									character_setState(pEntity, 1, iTime);
								}
								else
								{
									character_setRestPose(pEntity, iFacing, iTime);
								}
							}
						}
					}
				}
				break;
			case 1:
				{
					// Indexed by facing 0..3 with the same commands as in state 0. While strafing,
					// the movement direction is used instead of the facing.
					int[] kMovementCommands = {15728644, 8, 16, 2};
					int iMovement = pEntity.getFacing();
					if (pEntity.getProperty(16) != 0)
					{
						iMovement = pEntity.m_eMovableFacing;
					}
					boolean bStop;
					if (bStop = !character_wantsInput(pEntity, kMovementCommands[iMovement], false))
					{
						pEntity.endMoving();
					}
					int fpSpeed = pEntity.getProperty(18);
					if (pEntity.getProperty(70) != 0)
					{
						// Speed is halved while property 70 is set.
						fpSpeed >>= 1;
					}
					int fpTimeDiff;
					// Elapsed time is walked in steps of at most 1980 so no single processMoving
					// call covers too much distance; 5000 runs as 1980, 1980, 1040. The break
					// stops using leftover time once the entity has halted on a tile.
					for (int fpTimeIter = 0; fpTimeIter < fpElapsedTime; fpTimeIter += fpTimeDiff)
					{
						if (fpElapsedTime - fpTimeIter < 1980)
						{
							fpTimeDiff = fpElapsedTime - fpTimeIter;
						}
						else
						{
							fpTimeDiff = 1980;
						}
						int fpDistance = vBaseCanvas.mul(fpSpeed, fpTimeDiff);
						if (pEntity.processMoving(fpDistance, iTime))
						{
							character_reachedNewTile(pEntity, iTime);
							if (pEntity.getProperty(8) == 1 && !pEntity.isMoving())
							{
								character_setState(pEntity, 0, iTime);
								break;
							}
						}
					}
					break;
				}
			case 2:
				{
					int iStateTime = iTime - pEntity.getProperty(9);
					int iWeapon = pEntity.getProperty(6);
					// Movement in this state ends after 200 ms, runs at a fixed speed, and hands
					// back to state 0 once stopped and 350 ms have passed.
					if (iStateTime >= 200)
					{
						pEntity.endMoving();
					}
					if (pEntity.isMoving())
					{
						int fpDistance = vBaseCanvas.mul(262144, fpElapsedTime);
						if (pEntity.processMoving(fpDistance, iTime))
						{
							character_reachedNewTile(pEntity, iTime);
						}
					}
					if (!pEntity.isMoving() && iStateTime >= 350)
					{
						character_setState(pEntity, 0, iTime);
						if (iWeapon == 8 || iWeapon == 9 || iWeapon == 10)
						{
							character_selectWeapon(pEntity, iWeapon, iTime);
						}
					}
					break;
				}
			case 3:
				if (pEntity.getProperty(68) == 0)
				{
					int iTorsoAnim = character_getTorsoAnimation(pEntity);
					vSprite pTorsoSprite = pEntity.getUserSprite(0);
					// Property 68 makes the hit land once per swing. Torso animations 4 and 8 wait
					// for sprite frame 1 first.
					if ((iTorsoAnim != 4 && iTorsoAnim != 8) || pTorsoSprite.m_iFrame == 1)
					{
						pEntity.setProperty(68, 1);
						character_doMeleeAttack(pEntity, iTime);
					}
				}
				if (character_isAnimationFinished(pEntity, iTime))
				{
					// Weapon 11 can hold this state up to 3000 ms while 1 is held and someone is
					// in front. At 3000 ms, event 10 goes to every entity in front, but only for
					// that one template.
					if (pEntity.getProperty(6) != 11)
					{
						character_setState(pEntity, 0, iTime);
					}
					else
					{
						int iStateTime;
						if ((iStateTime = iTime - pEntity.getProperty(9)) >= 3000)
						{
							Entity pArrest = null;
							while ((pArrest = character_getEntityInFrontOf(pEntity, pArrest, 1)) != null)
							{
								if (pEntity.m_definition.m_iTemplateCRC32 == -520539526)
								{
									Engine.sendEventToEntity(pEntity, pArrest, (byte)10, iTime);
								}
							}
							character_setState(pEntity, 0, iTime);
						}
						else
						{
							if (character_wantsInput(pEntity, 1, false) && character_getEntityInFrontOf(pEntity, null, 1) != null)
							{
								break;
							}
							character_setState(pEntity, 0, iTime);
						}
					}
				}
				break;
			case 4:
				if (character_isAnimationFinished(pEntity, iTime))
				{
					character_setState(pEntity, 0, iTime);
				}
				break;
			case 5:
				{
					int iStateTime;
					// That one entity never fades. Others wait 4000 ms, then blink every 256 ms
					// until 6000 and every 128 ms until 8000, then are hidden and moved to state
					// 10.
					if (pEntity.m_iCRC32 == -1187939767 || (iStateTime = iTime - pEntity.getProperty(9)) < 4000)
					{
						break;
					}
					if (iStateTime >= 8000)
					{
						pEntity.setVisible(false);
						character_setState(pEntity, 10, iTime);
					}
					else if (iStateTime >= 6000)
					{
						pEntity.setVisible(((iStateTime >> 7) & 1) != 0);
					}
					else
					{
						pEntity.setVisible(((iStateTime >> 8) & 1) != 0);
					}
				}
				break;
			case 6:
				{
					if (pEntity.isMoving())
					{
						System.out.println("VASSERT failed ::!pEntity.isMoving()");
					}
					int iStateTime;
					iStateTime = iTime - pEntity.getProperty(9);
					int iOffsetX = 0;
					int iOffsetY = 0;
					// For the first 1000 ms the offset jitters around zero. After that it is zero,
					// and three decals are spawned once, at iTime+400, +221 and +42. The head
					// decal sits in user slot 3, with each decal linking the next through slot 0.
					if (iStateTime > pEntity.getProperty(23))
					{
						character_setState(pEntity, 0, iTime);
					}
					else if (iStateTime > 1000)
					{
						Entity[] pStunnedDecals;
						Entity pMasterStunned;
						if ((pMasterStunned = pEntity.getUserEntity(3)) == null)
						{
							pStunnedDecals = new Entity[3];
							int iStaggered = -400;
							for (int i = 0; i < 3; ++i)
							{
								pStunnedDecals[i] = spawnDecal(pEntity, pEntity.m_position, 10, iTime - iStaggered);
								iStaggered += 179;
							}
							pStunnedDecals[0].setProperty(1, -8);
							pStunnedDecals[0].setProperty(2, -36);
							pStunnedDecals[1].setProperty(1, 9);
							pStunnedDecals[1].setProperty(2, -35);
							pStunnedDecals[2].setProperty(1, 0);
							pStunnedDecals[2].setProperty(2, -42);
							pEntity.setUserEntity(3, pStunnedDecals[0]);
							pStunnedDecals[0].setUserEntity(0, pStunnedDecals[1]);
							pStunnedDecals[1].setUserEntity(0, pStunnedDecals[2]);
						}
					}
					else
					{
						iOffsetX = -3 + pGame.m_tc2.getRandom(6);
						iOffsetY = -3 + pGame.m_tc2.getRandom(6);
					}
					pEntity.setProperty(24, iOffsetX);
					pEntity.setProperty(25, iOffsetY);
				}
				break;
			case 8:
				{
					int iStateTime;
					// Waits for any conversation to end. -196609 clears bits 16 and 17 of the user
					// flags. The entity blinks slowly from 1000 ms and fast from 2500 ms, and the
					// shadow mirrors its visibility. At 4000 ms the shadow is killed and the
					// entity becomes hidden, non-colliding and non-occupying.
					if (pEntity.getConversationID() == -1 && (iStateTime = iTime - pEntity.getProperty(9)) >= 1000)
					{
						pEntity.setUserFlags(pEntity.getUserFlags() & -196609);
						Entity pShadow = pEntity.getUserEntity(0);
						if (iStateTime >= 4000)
						{
							if (pShadow != null)
							{
								pShadow.markAsDead();
								pShadow = null;
								pEntity.setUserEntity(0, null);
							}
							pEntity.setVisible(false);
							pEntity.setCollidable(false);
							pEntity.setOccupies(false);
							character_setState(pEntity, 10, iTime);
						}
						else if (iStateTime >= 2500)
						{
							pEntity.setVisible(((iStateTime >> 7) & 1) != 0);
						}
						else
						{
							pEntity.setVisible(((iStateTime >> 8) & 1) != 0);
						}
						if (pShadow != null)
						{
							pShadow.setVisible(pEntity.isVisible());
						}
					}
					break;
				}
			case 9:
				{
					// When the fire animation ends with both reserve and clip at zero, the
					// weapon's bit is dropped and weapon 0 is selected.
					if (character_getTorsoAnimation(pEntity) == 4 && character_isAnimationFinished(pEntity, iTime))
					{
						character_setRestPose(pEntity, pEntity.getFacing(), iTime);
						int iWeapon = pEntity.getProperty(6);
						int iAmmo = pEntity.getProperty(26 + iWeapon);
						int iClip = pEntity.getProperty(38 + iWeapon);
						if (iAmmo == 0 && iClip == 0)
						{
							int iNewWeaponList;
							iNewWeaponList = pEntity.getProperty(5)&(~(1 << iWeapon));
							pEntity.setProperty(5, iNewWeaponList);
							character_setState(pEntity, 0, iTime);
							character_selectWeapon(pEntity, 0, iTime);
						}
					}
					
					Entity pProjectile;
					if ((pProjectile = pEntity.getUserEntity(2)) != null && pProjectile.isDead())
					{
						pEntity.setUserEntity(2, null);
					}
					if (character_wantsInput(pEntity, 1, true))
					{
						Entity pTarget;
						if ((pTarget = pEntity.getUserEntity(1)) != null)
						{
							// No shot is fired while the target shares the shooter's tile.
							if (pEntity.m_iTileX == pTarget.m_iTileX && pEntity.m_iTileY == pTarget.m_iTileY)
							{
								break;
							}
							character_doRangedAttack(pEntity, iTime, fpElapsedTime, false);
						}
						else
						{
							System.out.println("pTarget is null!!!");
						}
					}
					else if (character_wantsInput(pEntity, 32, false) || character_wantsInput(pEntity, 256, false))
					{
						character_setState(pEntity, 0, iTime);
					}
					else if (character_wantsInput(pEntity, 15728670, false) && iTime > pEntity.getProperty(17))
					{
						pEntity.setProperty(17, iTime + 100);
						Entity pTarget;
						vVector3 pos;
						// Each press moves the target one whole unit per held direction, clamped
						// to 0 and the level size, at most once per 100 ms. The +32768 before
						// toInt rounds to the nearest tile.
						int fpX = (pos = (pTarget = pEntity.getUserEntity(1)).m_position).x;
						int fpY = pos.y;
						if (character_wantsInput(pEntity, 15728644, false))
						{
							fpX = Math.min(fpX + 65536, vBaseCanvas.intToFP(pGame.m_iLevelWidth));
						}
						if (character_wantsInput(pEntity, 8, false))
						{
							fpY = Math.max(fpY - 65536, 0);
						}
						if (character_wantsInput(pEntity, 16, false))
						{
							fpY = Math.min(fpY + 65536, vBaseCanvas.intToFP(pGame.m_iLevelHeight));
						}
						if (character_wantsInput(pEntity, 2, false))
						{
							fpX = Math.max(fpX - 65536, 0);
						}
						int iX = vBaseCanvas.toInt(fpX + 32768);
						int iY = vBaseCanvas.toInt(fpY + 32768);
						int iWeapon;
						if ((iWeapon = pEntity.getProperty(6)) == 10)
						{
							if (pGame.haveLOS(iX, iY, pEntity.m_iTileX, pEntity.m_iTileY))
							{
								byte tile;
								byte tiletype = (byte)((tile = pGame.getTile(iX, iY)) & 31);
								if ((tile & 64) != 0 || tiletype == 13 || tiletype == 12)
								{
									pos.x = fpX;
									pos.y = fpY;
								}
							}
						}
						else if (isTargetInRange(pEntity, iWeapon, iX, iY, true))
						{
							pos.x = fpX;
							pos.y = fpY;
						}
						pTarget.updateCache();
						if (pEntity.m_iTileX == pTarget.m_iTileX && pEntity.m_iTileY == pTarget.m_iTileY)
						{
							pTarget.setVisible(false);
							break;
						}
						pTarget.setVisible(true);
						int iCurrentWeapon = pEntity.getProperty(6);
						if (!character_isAnimationFinished(pEntity, iTime) && iCurrentWeapon != 10)
						{
							break;
						}
						pTarget = pEntity.getUserEntity(1);
						
						// These assignments make the statics alias the entities' own position
						// objects; writing through them moves the entities.
						s_usPos = pEntity.m_position;
						s_targetPos = pTarget.m_position;
						int fpDeltaX = s_usPos.x - s_targetPos.x;
						int fpDeltaY = s_usPos.y - s_targetPos.y;
						byte iFacing;
						// Facing comes from the larger axis of shooter minus target, with ties
						// going to the vertical axis.
						if (Math.abs(fpDeltaX) > Math.abs(fpDeltaY))
						{
							if (fpDeltaX >= 0)
							{
								iFacing = 3;
							}
							else
							{
								iFacing = 0;
							}
						}
						else if (fpDeltaY >= 0)
						{
							iFacing = 1;
						}
						else
						{
							iFacing = 2;
						}
						if (iFacing != pEntity.getFacing())
						{
							pEntity.setFacing(iFacing);
							character_setRestPose(pEntity, iFacing, iTime);
						}
					}
					break;
				}
		}
		// Runs for every state, so the shadow follows the entity each frame.
		character_setAnimationTime(pEntity, iTime);
		Entity pShadow;
		if ((pShadow = pEntity.getUserEntity(0)) != null)
		{
			pShadow.m_position.set(pEntity.m_position);
			pShadow.updateCache();
		}
	}

	// -1 if none
    int m_iCurrentRandomMission;

    vBitmapFont m_font;

    Image m_bossArrowImage;
    Image m_spConvBubbleImage;
    vSprite m_weaponSprite;

    private static void character_onRender(Entity pEntity, int iLightLevel, int iTime, Object pGraphicsPtr) {
      if (!character_isCharacter( pEntity )) {
          System.out.println("VASSERT failed ::character_isCharacter( pEntity )");
      }
      vGraphics pGraphics = (vGraphics)pGraphicsPtr;
      Game pGame = (Game)pEntity.m_pEngine;

      int iCharacterState = pEntity.getProperty( 8 );
      vSprite torsoSprite = pEntity.getUserSprite(0);
      vSprite legsSprite = pEntity.getUserSprite(1);
      int iDef = pEntity.m_definition.m_iDefinitionCRC32;

      int iLocalPixelX = pEntity.m_iScreenX + pEntity.getProperty(24);
      int iLocalPixelY = pEntity.m_iScreenY + pEntity.getProperty(25);

      // The legs are painted before the torso so the torso covers them.
      legsSprite.paint(pGraphics, iLocalPixelX, iLocalPixelY);

      // off-screen enemies get an arrow at the window edge
      int iAIState;
      // AI states 2 and 5 get an edge arrow when the legs' top point, in window coordinates, falls
      // outside the inner width or height.
      if( (iAIState = pEntity.getProperty(11)) == 2 || iAIState == 5 )
      {
          GameWindow pGameWindow = (GameWindow)pGame.m_tc2.findWindowByUserID( 1001 );
           
         int iScreenX = iLocalPixelX + pGraphics.m_iTranslateX;
         int iScreenY = iLocalPixelY + pGraphics.m_iTranslateY - legsSprite.m_paintRect.dy;
         if ( iScreenX < 0 || iScreenX > pGameWindow.getInnerWidth() || iScreenY < 0 || iScreenY > pGameWindow.getInnerHeight() )
              {
             pGameWindow.addEnemyArrow( iScreenX, iScreenY );
              }
      }

      
      int iTorsoAnim = character_getTorsoAnimation(pEntity);
      int iLegsAnim = character_getLegsAnimation(pEntity);
      
      // shift the torso in the facing direction for this torso animation
      if(iTorsoAnim == 20 && 
         iLegsAnim != 20)
      {
          switch(pEntity.getFacing())
          {
          case 0:
             iLocalPixelX += 3;
             break;
          case 1:
             iLocalPixelY -= 2;
             break;
          case 2:
             iLocalPixelY += 2;
             break;
          case 3:
             iLocalPixelX -= 3;
             break;
          }
      }
      
      torsoSprite.paint(pGraphics, iLocalPixelX, iLocalPixelY);


      // now get the weaponSprite info
               
      if(iTorsoAnim != 12 && 
                    iLegsAnim != 32 &&
                    (iLegsAnim != 0 ||
                     pEntity.getProperty(16) != 0))
      {                    
       int                               iSelectedWeapon = pEntity.getProperty( 6 );
         
         vSprite weaponSprite = pGame.m_weaponSprite;
         
         int iWeaponFrame = -1, iSwooshFrame = -1, iFlashFrame = -1;
         
         int iFacing = pEntity.getFacing();
         
         boolean bSetWeaponFlashFrames = true;
         
         // In AI state 1, weapons 1 to 5 skip the whole frame switch, so no weapon, swoosh or
         // flash is drawn.
         if(pEntity.getProperty(11) == 
            1)
         {
            switch(iSelectedWeapon)
            {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
               bSetWeaponFlashFrames = false;
               break;									
            }
         }
         
         if(bSetWeaponFlashFrames)
         {
                        
             switch( iSelectedWeapon )
             {
                 case 0:
                 {
                     // Unarmed characters get a swoosh only on frame 1 of torso animation 8, at 94
                     // + facing.
                     if( iTorsoAnim == 8 &&   torsoSprite.m_iFrame == 1)  
                  iSwooshFrame = 70 + 24 + iFacing;
                     break;
                 }
                    
                 case 1:
                     iWeaponFrame = 0+iFacing;
                     iFlashFrame = 64+iFacing;
                     break;

                 case 2:               
                     iWeaponFrame = 4+iFacing;
                    
               if(pEntity.getProperty( 40 ) > 0)
                  {
                     iSwooshFrame = 82 + iFacing*3;
                     int iFrame;
                     // (iTime >> 5) & 3 gives 0..3, and 3 is clamped to 2, so each facing cycles
                     // three swoosh frames at 82 + facing*3. For example, iTime 100 gives 3,
                     // clamped to 2, and iTime 64 gives 2.
                     if ((iFrame = ((iTime >>5)&3)) > 2)  iFrame = 2;
                     iSwooshFrame += iFrame;
                  }
                  
                  break;
                    
                 case 3:   
                     iWeaponFrame = 8+iFacing;
                     iFlashFrame = 60+iFacing;
                 break;
                             
                 case 4:   
                     iWeaponFrame = 12+iFacing;
                     iFlashFrame = 60+iFacing;
                 break;
                
                 case 5:   
                     iWeaponFrame = 16+iFacing;
                     break;
                    
                 case 6:   
                     if( iTorsoAnim == 24)
                     {
                         iWeaponFrame = 28+iFacing;
                     }
                     else
                     {
                         // These weapons have two frames per facing, so facing 3 uses frame 26, or
                         // 27 once the torso frame passes 0. The swoosh shows only on torso frame
                         // 1.
                         iWeaponFrame = 20+(iFacing<<1);
                         int iAnimFrame;
                         if( (iAnimFrame = torsoSprite.m_iFrame) > 0)
                         {
                             iWeaponFrame++;
                             if( iAnimFrame == 1)
                     iSwooshFrame = 56 + iFacing;
                         }
                      }
                     break;
                 case 7:   
                     if( iTorsoAnim == 24)
                     {
                         iWeaponFrame = 40+iFacing;
                     }
                     else
                     {
                         iWeaponFrame = 32+(iFacing<<1);
                         int iAnimFrame;
                         if( (iAnimFrame = torsoSprite.m_iFrame) > 0)
                         {
                             iWeaponFrame++;
                             if( iAnimFrame == 1)
                    iSwooshFrame = 56 + iFacing;
                         }
                      }
                     break;
                 case 8:
                     if(iTorsoAnim == 4 &&
                        torsoSprite.m_iFrame == 0)
                     {
                     iWeaponFrame = 44+iFacing;
                     }
                     break;
                 case 9:
                     if(iTorsoAnim == 4 &&
                        torsoSprite.m_iFrame == 0)
                     {
                     iWeaponFrame = 48+iFacing;
                     }
                     break;	
                 case 10: 
                     iWeaponFrame = 52 + iFacing;
                     iFlashFrame = 68+iFacing;
                     break;
                 case 11:
                 break;
             default:   
                             System.out.println("Bad weapon type... " + iSelectedWeapon);
                 break;
             }
                
         }
             
         
         if ( iWeaponFrame != -1 || iSwooshFrame != -1)
         {
                        
             int iWeaponPixelX = iLocalPixelX;
             int iWeaponPixelY = iLocalPixelY;
                    
             // the flash shows only until it expires, and nudges the weapon back
             if(iFlashFrame != -1)
             {
                // The flash shows only while iTime is below property 14. While it does, the weapon
                // shifts 1 pixel opposite to the torso shift. The flash is painted last, so it
                // sits on top.
                if (iTime < pEntity.getProperty( 14 ))
               {
                   switch(pEntity.getFacing())
                   {
                  case 0 : iWeaponPixelX--; break;
                  case 1 : iWeaponPixelY++; break;
                  case 2 : iWeaponPixelY--; break;
                  case 3 : iWeaponPixelX++; break;
                   }
               }
               else iFlashFrame = -1;
            }
          
          // now paint the weapon, swoosh and flash
          if(iWeaponFrame != -1)
          {
        weaponSprite.paint(pGraphics, iWeaponPixelX, iWeaponPixelY, iWeaponFrame);
          }
          
          if(iSwooshFrame != -1)
               {
                   weaponSprite.paint( pGraphics, iWeaponPixelX, iWeaponPixelY, iSwooshFrame );
               }
                    
               if(iFlashFrame != -1)
               {
                   weaponSprite.paint( pGraphics, iWeaponPixelX, iWeaponPixelY, iFlashFrame );
         }
         
         }
      }
        

      // effects
      if(iCharacterState == 6 &&
         iTime - pEntity.getProperty( 9 ) <= 1000)
      {
          vSprite weaponSprite = pGame.m_weaponSprite;
          weaponSprite.paint(pGraphics, iLocalPixelX, iLocalPixelY, 72 + 
               pGame.m_tc2.getRandom(4));
      }

      // health bar
      if( iDef != -869587791 )
      {
         if ( pEntity.getProperty( 3 ) > 0)
         {
                       
        int                     fillColor;
        // Centers the 15-pixel bar on the tile. With a 16-pixel tile, x becomes left + 8 - 7, so
        // the bar spans left+1 to left+15.
        s_healthBar.x = iLocalPixelX + (pEntity.m_pEngine.m_iTilePixelX >> 1);
        s_healthBar.y = iLocalPixelY;
        s_healthBar.x -= 7;
        s_healthBar.dx = 15;
        s_healthBar.dy = 4;
        
        if (pEntity.getProperty( 19 ) != 0)
           {
           if (pEntity.getProperty( 67 ) != 0)     fillColor = 0xc40100;
              else                                     fillColor = 0xc4c400;
           }
        else                                                fillColor = 0x1c400;
        
        // The background is drawn first in color 0 across the full 15x4 so the empty part of the
        // bar shows. The fill goes on top, inset by 1 pixel on each side.
        pGraphics.fillRect(s_healthBar, 0);
        
        int iHealth = pEntity.getProperty( 3 );
        int iHealthMax = pEntity.getProperty( 4 );
                   
              if (iHealth > 0)
              {
                  if( iHealth == iHealthMax)
                      s_healthBar.dx = 15;
                  else
                      s_healthBar.dx = (15 * iHealth) / iHealthMax;
              
                   s_healthBar.x += 1;
                   s_healthBar.y += 1;
                  s_healthBar.dx -= 2;
                  s_healthBar.dy -= 2;
                    
        pGraphics.fillRect(s_healthBar,fillColor);
              }
         }
      }

      
      // A conversation bubble takes the place of the boss arrow. The boss arrow shows only while
      // health is above 0 and sits 3 pixels further left.
      if( pEntity.getConversationID() != -1)
      {
          torsoSprite.getPaintRect(s_paintRect, iLocalPixelX, iLocalPixelY);
          pGraphics.drawImage(pGame.m_spConvBubbleImage, s_paintRect.x + (s_paintRect.dx >> 1), s_paintRect.y - pGame.m_spConvBubbleImage.getHeight() - 3);
      }
      else if( (pEntity.m_definition.m_iDefinitionCRC32 == -475418655 || 
              pEntity.m_definition.m_iDefinitionCRC32 == 229101261 || 
              pEntity.m_definition.m_iDefinitionCRC32 == -1815913618 || 
              pEntity.m_definition.m_iDefinitionCRC32 == 2110601794 ||
                  pEntity.m_definition.m_iDefinitionCRC32 == 989846864) &&
                  pEntity.getProperty( 3 ) > 0)
      {
            torsoSprite.getPaintRect(s_paintRect, iLocalPixelX - 3, iLocalPixelY);
            pGraphics.drawImage(pGame.m_bossArrowImage, s_paintRect.x + (s_paintRect.dx >> 1), s_paintRect.y - pGame.m_bossArrowImage.getHeight() - 3);
      }
      
      // thought bubble
      int iThoughtID;
      if ( (iThoughtID = pEntity.getProperty( 69 )) != -1)
      {        
        torsoSprite.getPaintRect(s_paintRect, iLocalPixelX, iLocalPixelY);
    String szString = pGame.getGlobalPropertyString( iThoughtID );

          int iTextHeight = pGame.m_font.getHeight();
          int iTextWidth = pGame.m_font.measureString( szString );
        
        // The text's horizontal middle falls on the paint rect's left edge, and the text sits two
        // text heights above the rect's top.
        pGraphics.drawBitmapStyleText(szString, pGame.m_tc2.m_font_white, s_paintRect.x - (iTextWidth >> 1), (s_paintRect.y - (iTextHeight<<1)));
      }
    }
    
    private static void character_onInit(Entity pEntity, int iTime, int iOpenEvent) throws IOException {
        vSprite pTorsoSprite = pEntity.getUserSprite(0);
        vSprite pLegsSprite = pEntity.getUserSprite( 1 );
        
        //sets the current bounding box for the entity.
        setBoundingBoxFromSprites( pEntity, pTorsoSprite, pLegsSprite );
        
        // Only open event 0 sets the rest pose, shadow, health and weapon. Every event still
        // registers the character, and the contains check stops duplicates when init runs again.
        if(iOpenEvent == 0 )
        {
            character_setRestPose(pEntity, pEntity.getFacing(),0);
            
            // everybody gets a shadow
            Entity pShadow;
            // The shadow is kept in user entity slot 0.
            pShadow = spawnDecal( pEntity, pEntity.m_position, 4,iTime );
            pEntity.setUserEntity(0, pShadow);
            
            // Max health is property 78 plus 100 per point of property 77. For example, 2 and 50
            // give 250. Current health is set to the same value, so the bar starts full.
            int iMaxHealth = pEntity.getProperty( 78 ) + (pEntity.getProperty( 77 ) * 100);
            pEntity.setProperty( 4, iMaxHealth );
            pEntity.setProperty( 3, iMaxHealth );
            
          pEntity.setProperty( 80, -1);
          
            character_selectWeapon(pEntity, pEntity.getProperty( 6 ), 0);            
        }
        
        // add the character to the list of characters
        Game pGame = (Game)pEntity.m_pEngine;
        Vector charList = pGame.m_characterList;
        if (!charList.contains( pEntity ))
        {
            charList.addElement( pEntity );
        }
     }
    
    private static void character_setInput( Entity pEntity, int iInputMask, boolean bSet ) {
        if (!character_isCharacter( pEntity )) {
            System.out.println("VASSERT failed ::character_isCharacter( pEntity )");
        }

      int iInputBits;
      iInputBits = pEntity.getProperty( 15 );

      // A true flag ORs the mask into the input bits and false clears those bits; other bits stay
      // as they were.
      if ( bSet )
      {
         pEntity.setProperty( 15, iInputBits |  iInputMask );
         return;
      }
      pEntity.setProperty( 15, iInputBits & ~iInputMask );
   }
    
    
   private static boolean character_dropEvidence(Entity pEntity) throws IOException {

      if ( pEntity.m_definition.m_iDefinitionCRC32 == -869587791 )
      {
         return false;
      }
      
      Game pGame = (Game)pEntity.m_pEngine;
      
    int                                      evidenceType = 0;
    int                              randMission = 0;
    int                                      iDropDefCRC32 = 0;
              
    
    evidenceType = pGame.getLevelPropertyInt( 2 );
    
    // An active random mission overrides the level setting, and the -1 check applies only to the
    // level setting. The method returns false only here or for the excluded definition; otherwise
    // it returns true even when nothing spawns.
    if( (randMission = pGame.m_iCurrentRandomMission) != -1)
    {
        evidenceType = pGame.getRandomMissionEvidenceDrop( randMission);
    }
   else if( evidenceType == -1) return false;
    
   
   // type 4 picks any of the four evidence types at random
   if( evidenceType == 4)
      {
       if( (evidenceType = pGame.m_tc2.getRandom(4)) >= 4)
       {
         System.out.println("VASSERT failed ::evidenceType < kEvidenceDropType_Any");
      }
    }

   switch( evidenceType )
   {
      case 0:      iDropDefCRC32 =  1461910943;   break;
      case 1:     iDropDefCRC32 =  1844882245; break;
      case 2:    iDropDefCRC32 =  857940342; break;
      case 3:       iDropDefCRC32 =  -332776709; break;
   default:                                   
         System.out.println("VASSERT failed ::false");
         break;
   }
    
    if( iDropDefCRC32 != 0 )
    {
    // Builds the spawn record that spawnEntity reads: definition int, an int 0, tile x and y
    // bytes, then two 0 bytes. Only the low 8 bits of each tile coordinate are kept.
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(bos);
    
    //Spawn an evidence.
    dos.writeInt( iDropDefCRC32 );               //definition crc32.
    dos.writeInt( 0 );
    
    dos.writeByte( (byte) pEntity.m_iTileX ); // x
    dos.writeByte( (byte) pEntity.m_iTileY ); // y
    dos.writeByte( 0 );
    dos.writeByte( 0 );
    ByteArrayInputStream bis = new ByteArrayInputStream( bos.toByteArray() );
    DataInputStream dis = new DataInputStream( bis );
    pGame.spawnEntity( dis, 0 );
    }


   return true;
}
    
    private static boolean character_wantsInput( Entity pEntity, int iInputMask, boolean bClearFlag ) {
      
      if (!character_isCharacter( pEntity )) {
          System.out.println("VASSERT failed ::character_isCharacter( pEntity )");
      }

      int iInputBits;
      iInputBits = pEntity.getProperty( 15 );

      // The bits are read before the optional clear, so the result reflects the input as it was
      // and a clearing call consumes it.
      if ( bClearFlag ) pEntity.setProperty( 15, iInputBits & ~iInputMask );
      if ( (iInputBits & iInputMask) != 0 ) return true;
      return false;
   }
    
    
    
    /**
     * Drop one weapon from the character's available weapons and clear the list.
     * 
     * @param pEntity
     */
   private static void character_dropWeapon(Entity pEntity) throws IOException
   {
      if ( pEntity.m_definition.m_iDefinitionCRC32 ==  -869587791 )
      {
         return;
      }

      Game pGame;
      pGame = (Game)pEntity.m_pEngine;
      
      {
         int                                                               iWeaponList;
         int                                                               iDropDefCRC32;
      
         iWeaponList = pEntity.getProperty( 5 );

         iDropDefCRC32 = 0;
      
         // Exactly one weapon is dropped, the first set bit in this order: 2, 0x10, 4, 0x200,
         // 0x100, 0x20, 0x400, 8. The list is cleared afterwards even if no bit was set.
         if ( (2 & iWeaponList) != 0)  iDropDefCRC32 =  -1590976273;
         else if ( (0x10 & iWeaponList) != 0) iDropDefCRC32 =  1353306893;
         else if ( (4 & iWeaponList) != 0) iDropDefCRC32 =  -86486997;
         else if ( (0x200 & iWeaponList) != 0) iDropDefCRC32 =  131387852;
         else if ( (0x100 & iWeaponList) != 0) iDropDefCRC32 =  -723033251;
         else if ( (0x20 & iWeaponList) != 0) iDropDefCRC32 =  1886762783;
         else if ( (0x400 & iWeaponList) != 0) iDropDefCRC32 =  -1378696033;
         else if ( (8 & iWeaponList) != 0) iDropDefCRC32 =  714078572;
        
         if ( iDropDefCRC32 != 0)
         {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            
            dos.writeInt( iDropDefCRC32 );               //definition crc32.
            dos.writeInt( 0 );
            
            dos.writeByte( (byte) pEntity.m_iTileX ); // x
            dos.writeByte( (byte) pEntity.m_iTileY ); // y
            dos.writeByte( 0 );
            dos.writeByte( 0 );
            ByteArrayInputStream bis = new ByteArrayInputStream( bos.toByteArray() );
            DataInputStream dis = new DataInputStream( bis );
            
            pGame.spawnEntity( dis, 0 );
         }
      }
     
      // Reset the weapon list.
      pEntity.setProperty( 5, 0 );
   }
    
    private static void character_onHit(Entity pEntity, Entity pAttacker, int iTime) throws IOException {
       
       if (pAttacker == null) {
           System.out.println("VASSERT failed ::pAttacker != null");
       }
       if (!character_isCharacter( pEntity )) {
           System.out.println("VASSERT failed ::character_isCharacter( pEntity )");
       }

      Game pGame = (Game)pEntity.m_pEngine;
       
            //Ignore damage to this boss until he has been activated.
      if( pEntity.m_definition.m_iDefinitionCRC32 ==  -1815913618 && 
            !pGame.getDependencyIndex( 63 ) ) return;
       
       
      // ignore dead
      if ( pEntity.getProperty( 3 ) <= -500 ) return;

      // The alert runs only while property 11 is 0 and the definition is not the excluded one.
      // Every sector's entities are scanned, so the cost grows with the entity count.
      if ( pEntity.m_definition.m_iDefinitionCRC32 !=  856764515 && pEntity.getProperty( 11 ) == 0 )
      {
         if ( pEntity.getProperty( 20 ) == 0 && pEntity.m_definition.m_iDefinitionCRC32 != -869587791 )
         {
            character_setAIHostile( pEntity, true, iTime );
            character_setAIState(pEntity, 1, iTime);
         }

         // nearby characters of these types join in
         for (vNode pS = pEntity.m_pEngine.m_sectors.m_pFirst; pS != null;
             pS = pS.m_pNext) {
             Sector pSector = (Sector)pS;

             for (vNode pNode = pSector.m_entities.m_pFirst;
                 pNode != null; pNode = pNode.m_pNext) {
                 Entity pBadGuy;
                 int iDefinitionCRC32;

                 // Only other characters of these definitions with property 20 at 0 join in. A
                 // squared tile distance of 49 or less means within 7 tiles.
                 if ( (pBadGuy = (Entity)pNode) != pEntity && ( (iDefinitionCRC32 = pBadGuy.m_definition.m_iDefinitionCRC32) ==  -47247768 || iDefinitionCRC32 ==  1680236498 || iDefinitionCRC32 ==  -852606780 || iDefinitionCRC32 ==  -652737603 || iDefinitionCRC32 ==  -709570442 || iDefinitionCRC32 ==  150034435 || iDefinitionCRC32 ==  1903537310 || iDefinitionCRC32 ==  -2100702537)
                     && pBadGuy.getProperty( 20 ) == 0
                     && getEntityTileDistanceSq( pEntity, pBadGuy ) <= 49 )
                 {
                     character_setAIHostile( pBadGuy, true, iTime );
                     character_setAIState(pBadGuy, 1, iTime);
                 }
             }
         }
      }
      
      // The sign of the damage decides the path: below 0 ends the hit with no effect, 0 is a taser
      // hit, and above 0 goes through armor and then into character_onDamage.
      int iDmg = getDamageDone( pAttacker, pEntity );
        
        // Get the actual attacker behind the damage.
        Entity pActualAttacker = getActualAttackerFromDamageDone( pAttacker );
        
        // Cannot hurt the entity. No interaction.
        if( iDmg < 0)
        {
            return;
        }
        // No damage means the entity was tasered.
        if( iDmg == 0 )
        {
            character_onTasered(pEntity, iTime);
            return;
        }
        
        // Armor absorbs damage first.
        int iArmorHP;
        // Armor soaks damage before health. With armor 5 and damage 8, armor ends at 0 and 3
        // damage carries over. With armor 10 and damage 4, armor drops to 6 and 0 damage carries
        // over. The taser check above runs first, so fully absorbed damage still goes to
        // character_onDamage as 0 and does not count as a taser hit.
        if( (iArmorHP = pEntity.getProperty( 63 )) > 0)
        {
            iArmorHP -= iDmg;
            iDmg = 0;
            if( iArmorHP < 0)
            {
                iDmg = iArmorHP * -1;
                iArmorHP = 0;
            }
            
            // Store the new armor health points.
            pEntity.setProperty( 63, iArmorHP );
        }

        character_onDamage(pEntity, pAttacker, pActualAttacker, iDmg, iTime);
    }

	
	//###############################################################################
	//## Data Members ###############################################################
	//###############################################################################
	

	//## Keep track of our key ##
  // Current state indicating
  // we're holding the cuffs key
	boolean					m_bHoldingCuffsKey;
	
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
		    int	nAttackedWith = character_isCharacter (pActualAttacker) ? pActualAttacker.getProperty (6) : 0;
		    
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
	private static void character_onTasered (	Entity pEntity,							// entity being tasered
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
				(game.m_tc2.getRandom (50) > 0))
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
						marcus_hiliteValidTargetingArea (pEntity, pEntity.getProperty (6), false);
										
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
				if (game.m_tc2.getRandom (100) < 33)
					bEvidenceDropped = character_dropEvidence (pEntity);
					
				//## No evidence dropped: drop weapon ##
				if (!bEvidenceDropped)
					character_dropWeapon (pEntity);
					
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
		iTorsoAnimation = (eAnim != -1) ? eAnim + iFacing : -1;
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
	return pTorsoSprite.isFinished();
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
					marcus_hiliteValidTargetingArea (pEntity, eSelectedWeapon, true);
					
			}
	}

	//## Change rest/stand pose now that we have different weapon ##
	character_setRestPose (pEntity, pEntity.getFacing(), iTime);
		
}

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
		// the engine frees it after this frame: the target scans must no longer find it
		( ( Game )pEntity.m_pEngine ).m_characterList.removeElement( pEntity );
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
	// input masks indexed by facing (0 = east, 1 = north, 2 = south, 3 = west, 4 = none)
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
				iFleeX = pGame.m_tc2.getRandom( 24 ) - 12;
				iFleeY = pGame.m_tc2.getRandom( 24 ) - 12;
								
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
				if ( pGame.m_tc2.getRandom( 100 ) > 60 ) {
		
					pEntity.setProperty( 69, pGame.m_tc2.getRandom( 4 ) + 69 );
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
		pCriminal.setProperty( 69, pGame.m_tc2.getRandom( 2 ) == 0 ? 18 : 19 );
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
		if ( !bIsHostile )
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
		
		// Integer.MAX_VALUE marks a line as unusable. A finite value is the squared tile
		// difference along that line.
		int			iHorzSqr = Integer.MAX_VALUE;
		int			iVertSqr = Integer.MAX_VALUE;
		
		// line vert, quit if occupied
		if ( Math.abs( iDstX - iSrcX ) <= 9 )
		{
			int			iDelta = ( iDstY - iSrcY > 0 ) ? 1 : -1;
				
			iVertSqr = ( iDstY - iSrcY ) * ( iDstY - iSrcY );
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
				
			iHorzSqr = ( iDstX - iSrcX ) * ( iDstX - iSrcX );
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
								
								if(bDetected)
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
												if(bLoopWaypoints)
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
										if(pGame.pathfindingBegin(15))
										{
											boolean bSolved = pGame.pathfindingSearch(pEntity, iDstX, iDstY, s_path);
											
											if(bSolved)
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
							
							if(bSolved)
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
							character_doesAIHaveRangedWeapon(pEntity) &&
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
							
							if(bSolved)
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
				iOffsetY = -37 + tc2.getRandom(24);
				iOffsetX = -6 + tc2.getRandom( 12);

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
		if(pSprite.isVisible())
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
			if(pSprite.isVisible())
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
	

  private static void decal_onRender ( Entity pEntity, Object pGraphicsPtr )
    {
    Game pGame;
    vGraphics pGraphics;
    int eDecalType;
    int iX, iY;
    vSprite pSprite;
    pGame = (Game) pEntity.m_pEngine;
    pGraphics = (vGraphics) pGraphicsPtr;
    eDecalType = pEntity.getProperty ( 0 );
    if ( eDecalType == 5 )
      {
      // debug line from the player to the decal, coloured by line of sight
      Entity pPlayer;
      int iSrcX, iSrcY;
      pPlayer = pGame.m_pPlayerEntity;
      // The centre is half a tile right of and half a tile above the entity's screen position. The
      // line is lifted a further 25 pixels.
      iX = pEntity.m_iScreenX + ( pGame.m_iTilePixelX >> 1 );
      iY = pEntity.m_iScreenY - ( pGame.m_iTilePixelY >> 1 );
      iSrcX = pPlayer.m_iScreenX + ( pGame.m_iTilePixelX >> 1 );
      iSrcY = pPlayer.m_iScreenY - ( pGame.m_iTilePixelY >> 1 );
      // The first colour is used when line of sight is blocked.
      if ( !pGame.haveLOS ( pEntity.m_iTileX, pEntity.m_iTileY, pPlayer.m_iTileX, pPlayer.m_iTileY ) )
        pGraphics.drawLine ( iSrcX, iSrcY - 25, iX, iY - 25, 65280 );
      else
        pGraphics.drawLine ( iSrcX, iSrcY - 25, iX, iY - 25, 16711680 );
      return;
      }
    // Properties 1 and 2 are pixel offsets from the tile centre.
    iX = pEntity.m_iScreenX + ( pGame.m_iTilePixelX >> 1 ) + pEntity.getProperty ( 1 );
    iY = pEntity.m_iScreenY - ( pGame.m_iTilePixelY >> 1 ) + pEntity.getProperty ( 2 );
    pSprite = pEntity.getUserSprite ( 0 );
    pSprite.paint ( pGraphics, iX, iY );
    }
  private void door_doOpen ( Entity pEntity )
    {
    boolean bOpen, bIsDoorH;
    Game pGame;
    int iTileX, iTileY, iFrame;
    Entity pBullet;
    Sector pSector;
    bOpen = pEntity.getProperty ( 4 ) != 0;
    if ( bOpen )
      return;
    pGame = (Game) pEntity.m_pEngine;
    iTileX = pEntity.m_iTileX;
    iTileY = pEntity.m_iTileY;
    bIsDoorH = door_isDoorH ( pEntity );
    if ( bIsDoorH )
      {
      // Opening only needs the swing tile (x-1, y+1) free. If it is blocked the door stays shut
      // and nothing changes.
      if ( pGame.areTilesOccupied ( iTileX - 1, iTileY + 1 ) )
        return;
      pGame.markTilesAsOccupied ( iTileX, iTileY, false );
      pGame.markTilesAsOccupied ( iTileX + 1, iTileY, false );
      pGame.markTilesAsOccupied ( iTileX - 1, iTileY + 1, true );
      }
    else
      {
      if ( pGame.areTilesOccupied ( iTileX - 1, iTileY + 1 ) )
        return;
      pGame.markTilesAsOccupied ( iTileX, iTileY, false );
      pGame.markTilesAsOccupied ( iTileX, iTileY - 1, false );
      pGame.markTilesAsOccupied ( iTileX - 1, iTileY + 1, true );
      }
    pEntity.updateCache ();
    // Property 4 must be set before door_getFrame, which reads it; otherwise the bounding box
    // would keep the closed frame.
    pEntity.setProperty ( 4, 1 );
    pEntity.setUserFlags ( pEntity.getUserFlags () & ~0x20000 );
    iFrame = door_getFrame ( pEntity );
    setBoundingBoxFromObjectImage ( pEntity, iFrame );
    // hide the chain of attached entities
    pBullet = pEntity.getUserEntity ( 2 );
    if ( pBullet != null )
      {
      // Follows user entity 2, then user entity 0 of each link; the chain must end with a null
      // slot 0.
      do
        {
        pBullet.setVisible ( false );
        }
      while ( ( pBullet = pBullet.getUserEntity ( 0 ) ) != null );
      }
    pSector = pEntity.m_pSector;
    if ( pSector != null )
      pGame.openPortal ( pSector );
    }
  private void door_doClose ( Entity pEntity )
    {
    boolean bOpen, bIsDoorH;
    Game pGame;
    int iTileX, iTileY, iFrame;
    Entity pBullet;
    Sector pSector;
    bOpen = pEntity.getProperty ( 4 ) != 0;
    if ( !bOpen )
      return;
    pGame = (Game) pEntity.m_pEngine;
    iTileX = pEntity.m_iTileX;
    iTileY = pEntity.m_iTileY;
    bIsDoorH = door_isDoorH ( pEntity );
    if ( bIsDoorH )
      {
      // Closing needs both door tiles free, so anyone standing in the doorway keeps it open.
      if ( pGame.areTilesOccupied ( iTileX, iTileY ) || pGame.areTilesOccupied ( iTileX + 1, iTileY ) )
        return;
      pGame.markTilesAsOccupied ( iTileX, iTileY, true );
      pGame.markTilesAsOccupied ( iTileX + 1, iTileY, true );
      pGame.markTilesAsOccupied ( iTileX - 1, iTileY + 1, false );
      }
    else
      {
      if ( pGame.areTilesOccupied ( iTileX, iTileY ) || pGame.areTilesOccupied ( iTileX, iTileY - 1 ) )
        return;
      pGame.markTilesAsOccupied ( iTileX, iTileY, true );
      pGame.markTilesAsOccupied ( iTileX, iTileY - 1, true );
      pGame.markTilesAsOccupied ( iTileX - 1, iTileY + 1, false );
      }
    pEntity.updateCache ();
    pEntity.setProperty ( 4, 0 );
    pEntity.setUserFlags ( pEntity.getUserFlags () | 0x20000 );
    iFrame = door_getFrame ( pEntity );
    setBoundingBoxFromObjectImage ( pEntity, iFrame );
    // show the chain of attached entities again
    pBullet = pEntity.getUserEntity ( 2 );
    if ( pBullet != null )
      {
      do
        {
        pBullet.setVisible ( true );
        }
      while ( ( pBullet = pBullet.getUserEntity ( 0 ) ) != null );
      }
    pSector = pEntity.m_pSector;
    if ( pSector != null )
      pGame.closePortal ( pSector );
    }
  /**
   * Frames index m_objectImages and the reference tables: 8 or 30 when open, 9 or 29 when closed,
   * horizontal first.
   */
  private int door_getFrame ( Entity pEntity )
    {
    boolean bOpen;
    int iFrame;
    bOpen = pEntity.getProperty ( 4 ) != 0;
    if ( bOpen )
      {
      if ( door_isDoorH ( pEntity ) )
        iFrame = 8;
      else
        iFrame = 30;
      }
    else if ( door_isDoorH ( pEntity ) )
      iFrame = 9;
    else
      iFrame = 29;
    return iFrame;
    }
  private static boolean door_isDoorH ( Entity pEntity )
    {
    int iDefinitionCRC32;
    // VASSERT only prints; execution continues. Any definition other than -1288748182 is treated
    // as vertical.
    if ( pEntity == null )
      System.out.println ( "VASSERT failed ::pEntity != null" );
    iDefinitionCRC32 = pEntity.m_definition.m_iDefinitionCRC32;
    if ( iDefinitionCRC32 != -1288748182 && iDefinitionCRC32 != 802968516 )
      System.out.println ( "VASSERT failed ::iDefinitionCRC32 == kDefinitionCRC32_Door || iDefinitionCRC32 == kDefinitionCRC32_DoorV" );
    if ( iDefinitionCRC32 == -1288748182 )
      return true;
    return false;
    }
  private void door_onInit ( Entity pEntity )
    {
    Game pGame;
    int iFrame, iTileX, iTileY;
    boolean bIsDoorH, bOpen;
    pGame = (Game) pEntity.m_pEngine;
    iFrame = door_getFrame ( pEntity );
    setBoundingBoxFromObjectImage ( pEntity, iFrame );
    iTileX = pEntity.m_iTileX;
    iTileY = pEntity.m_iTileY;
    bIsDoorH = door_isDoorH ( pEntity );
    bOpen = pEntity.getProperty ( 4 ) != 0;
    // A tile held by a non-door occupier stays occupied whatever the door state. The swing tile is
    // set from bOpen alone.
    if ( door_isOccupied ( pEntity, iTileX, iTileY ) )
      pGame.markTilesAsOccupied ( iTileX, iTileY, true );
    else
      pGame.markTilesAsOccupied ( iTileX, iTileY, !bOpen );
    if ( bIsDoorH )
      {
      if ( door_isOccupied ( pEntity, iTileX + 1, iTileY ) )
        pGame.markTilesAsOccupied ( iTileX + 1, iTileY, true );
      else
        pGame.markTilesAsOccupied ( iTileX + 1, iTileY, !bOpen );
      pGame.markTilesAsOccupied ( iTileX - 1, iTileY + 1, bOpen );
      }
    else
      {
      if ( door_isOccupied ( pEntity, iTileX, iTileY - 1 ) )
        pGame.markTilesAsOccupied ( iTileX, iTileY - 1, true );
      else
        pGame.markTilesAsOccupied ( iTileX, iTileY - 1, !bOpen );
      pGame.markTilesAsOccupied ( iTileX - 1, iTileY + 1, bOpen );
      }
    // A large bias places doors after other entities at the same depth in the sort.
    pEntity.m_fpSortBias = 40000;
    pEntity.updateCache ();
    }
  // true if an occupying entity other than a door stands on the tile
  private static boolean door_isOccupied ( Entity pEntity, int iTileX, int iTileY )
    {
    Game pGame;
    Entity pCheckEntity;
    pGame = (Game) pEntity.m_pEngine;
    for ( pCheckEntity = pGame.getEntityAtLocation ( iTileX, iTileY, null ); pCheckEntity != null; pCheckEntity = pGame.getEntityAtLocation ( iTileX, iTileY, pCheckEntity ) )
      {
      if ( pCheckEntity.m_definition.m_iDefinitionCRC32 != -1288748182
          && pCheckEntity.m_definition.m_iDefinitionCRC32 != 802968516 && pCheckEntity.doesOccupy () )
        return true;
      }
    return false;
    }
  private void door_onRender ( Entity pEntity, Object pGraphicsPtr )
    {
    vGraphics pGraphics;
    Game pGame;
    Image[] objImage;
    int iFrame;
    int    iLocalPixelX, iLocalPixelY;
    pGraphics = (vGraphics) pGraphicsPtr;
    pGame = (Game) pEntity.m_pEngine;
    objImage = pGame.m_objectImages;
    iFrame = door_getFrame ( pEntity );
    iLocalPixelX = pEntity.m_iScreenX;
    iLocalPixelY = pEntity.m_iScreenY;
    // Reference offsets are per-frame anchor points subtracted from the screen position.
    pGraphics.drawImage ( objImage[iFrame], iLocalPixelX - m_aiObjectRefX[iFrame], iLocalPixelY - m_aiObjectRefY[iFrame] );
    }
  private void door_onEvent ( Entity pEntity, int iEventType, int iTime )
    {
    boolean bOpen;
    // Event 5 toggles the door. Either direction can be refused while its tiles are occupied.
    if ( iEventType == 5 )
      {
      bOpen = pEntity.getProperty ( 4 ) != 0;
      if ( bOpen )
        {
        door_doClose ( pEntity );
        return;
        }
      door_doOpen ( pEntity );
      }
    }
  /**
   * pBodyType carries the body type as an Integer; legs always use leg sprite 1.
   */
  private static void enemy_onInit ( Entity pEntity, int iTime, int iOpenEvent, Object pBodyType ) throws IOException
    {
    Integer bodyType;
    int iBodyType;
    Game pGame;
    vSprite torsoSprite, legsSprite;
    int iEnemyStars, iAttackStars, iHealthStars, uiWeapon;
    bodyType = (Integer) pBodyType;
    iBodyType = bodyType.intValue ();
    pGame = (Game) pEntity.m_pEngine;
    torsoSprite = new vSprite ( pGame.m_characterSprites[iBodyType] );
    legsSprite = new vSprite ( pGame.m_legSprites[1] );
    pEntity.setUserSprite ( 0, torsoSprite, pGame.m_iTorsoSpriteFile[iBodyType], pGame.m_iTorsoSpriteImage[iBodyType],
        pGame.m_iTorsoSpriteData[iBodyType], pGame.m_iTorsoSpritePal[iBodyType] );
    pEntity.setUserSprite ( 1, legsSprite, pGame.m_iLegSpriteFile[1], pGame.m_iLegSpriteImage[1],
        pGame.m_iLegSpriteData[1], pGame.m_iLegSpritePal[1] );
    iEnemyStars = pGame.getLevelPropertyInt ( 1 );
    // no level setting: derive from half the player's global stars
    if ( iEnemyStars < 0 )
      iEnemyStars = ( pGame.getGlobalPropertyInt ( 6 ) + pGame.getGlobalPropertyInt ( 5 ) + pGame.getGlobalPropertyInt ( 4 ) ) >> 1;
    iAttackStars = iEnemyStars >> 1;
    iHealthStars = iEnemyStars - iAttackStars;
    uiWeapon = pEntity.getProperty ( 6 );
    // Weapons 0, 6 and 7 put attack stars in property 2; all others use property 1.
    if ( uiWeapon != 0 && uiWeapon != 6 && uiWeapon != 7 )
      pEntity.setProperty ( 1, iAttackStars );
    else
      pEntity.setProperty ( 2, iAttackStars );
    pEntity.setProperty ( 77, iHealthStars );
    character_onInit ( pEntity, iTime, iOpenEvent );
    }
  private static void enemy_onProcess ( Entity pEntity, int iTime, int fpElapsedTime, Object pUnusedPtr ) throws IOException
    {
    character_processAI ( pEntity, iTime );
    character_onProcess ( pEntity, iTime, fpElapsedTime );
    }
  /**
   * For each of the two matching vertical doors (definition 802968516), opens the door, then
   * spawns one guard of definition uiDef on the door's tile and sets it to AI state 1. The guard
   * spawns even if the door stayed shut because its swing tile was blocked.
   */
  private void enemy_Boss_Main_SpawnGuards ( Entity pEntity, int iTime, int uiDef ) throws IOException
    {
    Game pGame;
    Entity pGuard, pDoor;
    DataInputStream dis;
    DataOutputStream dos;
    ByteArrayInputStream bis;
    ByteArrayOutputStream bos;
    pGame = (Game) pEntity.m_pEngine;
    pGuard = null;
    pDoor = null;
    while ( ( pDoor = pGame.getEntityByDefinition ( 802968516, pDoor ) ) != null )
      {
      if ( pDoor.m_iCRC32 != -1786866295 && pDoor.m_iCRC32 != 209175603 )
        continue;
      door_doOpen ( pDoor );
      bos = new ByteArrayOutputStream ();
      dos = new DataOutputStream ( bos );
      dos.writeInt ( uiDef );
      dos.writeInt ( 0 );
      // writeByte keeps only the low 8 bits, so tile coordinates above 255 wrap in the spawn
      // record.
      dos.writeByte (  pDoor.m_iTileX );
      dos.writeByte (  pDoor.m_iTileY );
      dos.writeByte (  0 );
      dos.writeByte (  0 );
      bis = new ByteArrayInputStream ( bos.toByteArray () );
      dis = new DataInputStream ( bis );
      pGuard = pGame.spawnEntity ( dis, 0 );
      if ( pGuard == null )
        System.out.println ( "VASSERT failed ::pGuard != null" );
      if ( pGuard != null )
        character_setAIState ( pGuard, 1, iTime );
      }
    }
  private void enemy_Boss_Main_onProcess ( Entity pEntity, int iTime, int fpElapsedTime, Object pUnusedPtr ) throws IOException
    {
    int iCurrHealth, eCurrBossState, uiGuardDef;
    boolean bSpawnGuys = false;
    // Health and stage are read before enemy_onProcess runs, so the thresholds below test this
    // frame's starting health.
    iCurrHealth = pEntity.getProperty ( 3 );
    eCurrBossState = pEntity.getProperty ( 83 );
    // This default is never passed on, because bSpawnGuys stays false unless a case replaces it.
    uiGuardDef = -852606780;
    enemy_onProcess ( pEntity, iTime, fpElapsedTime, pUnusedPtr );
    if ( iCurrHealth <= 0 )
      return;
    // At most one stage advances per call: 0 to 1 at 2250 or less, 1 to 2 at 1500 or less, 2 to 3
    // at 750 or less. A hit from 2300 to 500 therefore passes all three stages over three frames
    // and spawns guards each frame. Stage 3 has no case, so spawning ends there.
    switch ( eCurrBossState )
      {
      case 0:
        if ( iCurrHealth > 2250 )
          break;
        pEntity.setProperty ( 83, 1 );
        bSpawnGuys = true;
        uiGuardDef = 150034435;
        character_selectWeapon ( pEntity, 5, iTime );
        break;
      case 1:
        if ( iCurrHealth > 1500 )
          break;
        pEntity.setProperty ( 83, 2 );
        uiGuardDef = 1903537310;
        bSpawnGuys = true;
        pEntity.setProperty ( 29, 0 );
        pEntity.setProperty ( 31, 0 );
        pEntity.setProperty ( 41, 0 );
        pEntity.setProperty ( 43, 0 );
        break;
      case 2:
        if ( iCurrHealth > 750 )
          break;
        pEntity.setProperty ( 83, 3 );
        bSpawnGuys = true;
        uiGuardDef = 150034435;
        break;
      }
    if ( bSpawnGuys )
      enemy_Boss_Main_SpawnGuards ( pEntity, iTime, uiGuardDef );
    }
  private void enemy_onEvent ( Entity pEntity, int iEventType, int iTime, Object pSendingEntity ) throws IOException
    {
    boolean bPlayTutorial = false;
    switch ( iEventType )
      {
      case 8:
        character_onHit ( pEntity, (Entity) pSendingEntity, iTime );
        break;
      case 9:
        // Event 9 clears the conversation ID; events 9 and 10 may start the tutorial below.
        pEntity.setConversationID ( ( byte ) - 1 );
        bPlayTutorial = true;
        break;
      case 10:
        character_onArrestAI ( pEntity, (Entity) pSendingEntity, iTime );
        bPlayTutorial = true;
        break;
      }
    if ( bPlayTutorial )
      {
      Entity pNarrator;
      Game pGame;
      pGame = (Game) pEntity.m_pEngine;
      if ( pGame == null )
        System.out.println ( "VASSERT failed ::pGame != null" );
      // The narrator conversation plays only for this one entity, and only while dependency 96 is
      // unset.
      switch ( pEntity.m_iCRC32 )
        {
      case 1438081969:
        if ( !pGame.getDependencyTable ( (byte) 96 ) && ( pNarrator = pGame.getEntityByDefinition ( 1095923720, null ) ) != null )
          beginConversation ( pNarrator, 5, iTime );
        break;
        }
      }
    }
  private void enemy_fistA_onInit ( Entity pEntity, int iTime, int iOpenEvent ) throws IOException
    {
    Integer bodyType = new Integer(2);
    enemy_onInit ( pEntity, iTime, iOpenEvent, bodyType);
    }
  private void enemy_fistB_onInit ( Entity pEntity, int iTime, int iOpenEvent ) throws IOException
    {
    Integer bodyType = new Integer(1);
    enemy_onInit ( pEntity, iTime, iOpenEvent, bodyType);
    }
  private static void glassWall_onInit ( Entity pEntity, int iOpenEvent )
    {
    int iFrame;
    // iOpenEvent 0 means first setup: start at the intact frame, 20 or 35, with no pending update.
    // Otherwise the saved frame is restored.
    if ( iOpenEvent == 0 )
      {
      if ( pEntity.getProperty ( 0 ) == 12 )
        iFrame = 20;
      else
        {
        if ( pEntity.getProperty ( 0 ) != 26 )
          System.out.println ( "VASSERT failed ::pEntity.getProperty( kObjectField_Type ) == kObjectType_GlassWall2" );
        iFrame = 35;
        }
      pEntity.setProperty ( 5, iFrame );
      pEntity.setProperty ( 7, 0x7fffffff );
      }
    else
      iFrame = pEntity.getProperty ( 5 );
    setBoundingBoxFromObjectImage ( pEntity, iFrame );
    }
  private static void glassWall_onProcess ( Entity pEntity, int iTime )
    {
    int iNextFrameUpdate;
    int iFrame;
    iNextFrameUpdate = pEntity.getProperty ( 7 );
    // A next-update time of 0x7fffffff can never be passed, so it stops the animation.
    if ( iTime <= iNextFrameUpdate )
      return;
    iFrame = pEntity.getProperty ( 5 );
    // Advances one frame per 100 time units until it reaches the target in property 6.
    iFrame++;
    pEntity.setProperty ( 5, iFrame );
    if ( iFrame == pEntity.getProperty ( 6 ) )
      {
      // 23 and 38 are the destroyed frames (base plus 3). From then on the wall renders as floor,
      // stops occupying its tile and loses its user flags.
      if ( iFrame == 23 || iFrame == 38 )
        {
        pEntity.setRenderingAsFloor ( true );
        pEntity.m_fpSortBias = 3;
        pEntity.updateCache ();
        pEntity.setOccupies ( false );
        pEntity.setUserFlags ( 0 );
        }
      iNextFrameUpdate = 0x7fffffff;
      }
    else
      iNextFrameUpdate = iTime + 100;
    pEntity.setProperty ( 7, iNextFrameUpdate );
    }
  private static void glassWall_onRender ( Entity pEntity, Object pGraphicsPtr )
    {
    vGraphics pGraphics;
    Game pGame;
    Image[] objImage;
    int iFrame;
    int    iLocalPixelX, iLocalPixelY;
    pGraphics = (vGraphics) pGraphicsPtr;
    pGame = (Game) pEntity.m_pEngine;
    objImage = pGame.m_objectImages;
    iFrame = pEntity.getProperty ( 5 );
    iLocalPixelX = pEntity.m_iScreenX;
    iLocalPixelY = pEntity.m_iScreenY;
    pGraphics.drawImage ( objImage[iFrame], iLocalPixelX - m_aiObjectRefX[iFrame], iLocalPixelY - m_aiObjectRefY[iFrame] );
    }
  private static void glassWall_onEvent ( Entity pEntity, int iEventType, int iTime, Object pSendingEntity ) throws IOException
    {
    int iHealth, iDmg;
    Entity pAttacker;
    if ( iEventType == 8 )
      {
      iHealth = pEntity.getProperty ( 4 );
      if ( iHealth > 0 )
        {
        pAttacker = (Entity) pSendingEntity;
        iDmg = getDamageDone ( pAttacker, pEntity );
        // Health clamps at 0. Example: 100 health minus 50 damage gives 50, which selects base
        // frame plus 1.
        iHealth = Math.max ( iHealth - iDmg, 0 );
        pEntity.setProperty ( 4, iHealth );
        int iNewFrame;
        if ( pEntity.getProperty ( 0 ) == 12 )
          iNewFrame = 20;
        else
          iNewFrame = 35;
        // Offsets from the intact frame: 60 or more gives +0, 30 to 59 gives +1, 1 to 29 gives +2,
        // 0 gives +3.
        if ( iHealth == 0 )
          iNewFrame += 3;
        else if ( iHealth < 30 )
          iNewFrame += 2;
        else if ( iHealth < 60 )
          iNewFrame += 1;
        // Since health never rises, the target frame only moves forward.
        if ( iNewFrame != pEntity.getProperty ( 5 ) )
          {
          pEntity.setProperty ( 6, iNewFrame );
          pEntity.setProperty ( 7, iTime + 100 );
          }
        }
      // Runs even when this wall is already at 0 health. A hit is forwarded 100 time units later
      // to the left and right neighbours of the two listed definitions that still have health. The
      // sender is skipped, so the hit travels outward one tile per step instead of bouncing back.
      if ( pEntity.getProperty ( 0 ) == 26 )
        {
        Engine pEngine;
        Entity pSender;
        Entity[] pNeighbors;
        pEngine = pEntity.m_pEngine;
        pSender = (Entity) pSendingEntity;
        pNeighbors = new Entity[2];
        pNeighbors[0] = pEngine.getEntityAtLocation ( pEntity.m_iTileX - 1, pEntity.m_iTileY, null );
        pNeighbors[1] = pEngine.getEntityAtLocation ( pEntity.m_iTileX + 1, pEntity.m_iTileY, null );
        // For a sender of this template, the attacker is taken from the sender's user entity 0.
        // The user entity slots hold attacker and sender only while the events are sent, and are
        // cleared afterwards.
        if ( pSender.m_definition.m_iTemplateCRC32 == -710943524 )
          {
          pAttacker = pSender.getUserEntity ( 0 );
          pEntity.setUserEntity ( 1, pSender );
          }
        else
          pAttacker = pSender;
        pEntity.setUserEntity ( 0, pAttacker );
        for ( int i = 0; i < 2; i++ )
          {
          if ( pNeighbors[i] == null )
            continue;
          if ( pNeighbors[i] == pSender )
            continue;
          int uiNeighborDefinition;
          uiNeighborDefinition = pNeighbors[i].m_definition.m_iDefinitionCRC32;
          if ( uiNeighborDefinition != -1505037684 && uiNeighborDefinition != 746574969 )
            continue;
          int iNeighborHealth = pNeighbors[i].getProperty ( 4 );
          if ( iNeighborHealth > 0 )
	        {
	        sendEventToEntity ( pEntity, pNeighbors[i], (byte) 8, iTime + 100 );
	        }
          }
        pEntity.setUserEntity ( 1, null );
        pEntity.setUserEntity ( 0, null );
        }
      }
    }

    // Level events
    private void onLevelInit_precinct() throws IOException
    {
        if( getDependencyTable( ( byte )90 ) == false )
        {
            Entity pNarrator = getEntityByDefinition( 189275240, null );
            // These checks only print. A missing entity still reaches the next call and throws a
            // NullPointerException.
            if( pNarrator == null )
            {
                System.out.println( "VASSERT failed ::pNarrator != null" );
            }
            beginConversation( pNarrator, 0, 0 );
        }
        // Update Dixon
        Entity pDixon = getEntityByDefinition( -995070609, null );
        if( pDixon == null )
        {
            System.out.println( "VASSERT failed ::pDixon != null" );
        }
        // The first true dependency wins, so order matters: 78 comes before 80, 86, 85 and the
        // mission checks. If none match, Dixon keeps his current conversation.
        if( getDependencyTable( ( byte )78 ) == true )
        {
            System.out.println( ". Dixon Intro -- unlock random crimes .");
            pDixon.setConversationID( ( byte )0 );
        }
        else if( getDependencyTable( ( byte )80 ) == true )
        {
            System.out.println( ". Dixon Explains Finding father .");
            pDixon.setConversationID( ( byte )43 );
        }
        else if( getDependencyTable( ( byte )86 ) == true )
        {
            System.out.println( ". Dixon Explains where babies come from .");
            pDixon.setConversationID( ( byte )35 );
        }
        else if( getDependencyTable( ( byte )85 ) == true )
        {
            pDixon.setConversationID( ( byte )38 );
        }
        else if( getDependencyTable( ( byte )6 ) == true &&
                  getDependencyTable( ( byte )25 ) == false)
        {
            System.out.println( ". Dixon Explains Mission Five .");
            pDixon.setConversationID( ( byte )22 );
        }
        else if( getDependencyTable( ( byte )7 ) == true &&
                  getDependencyTable( ( byte )26 ) == false)
        {
            System.out.println( ". Dixon Explains Mission Six .");
            pDixon.setConversationID( ( byte )8 );
        }
        else if( getDependencyTable( ( byte )8 ) == true &&
                  getDependencyTable( ( byte )27 ) == false)
        {
            System.out.println( ". Dixon Explains Mission Six Part Deux .");
            pDixon.setConversationID( ( byte )9 );
        }

        Entity pSarge = getEntityByName( -2124883900 );
        if( pSarge == null )
        {
            System.out.println( "VASSERT failed ::pSarge != null" );
        }
        // Reputation is global 31 minus global 32. At exactly -10 the sarge counts it as at least
        // -10.
        int iReputation = getGlobalPropertyInt( 31 ) - getGlobalPropertyInt( 32 );
        if ( iReputation >= -10 ) pSarge.setConversationID( ( byte )11 );
        else                      pSarge.setConversationID( ( byte )12 );

        Entity pPayrollSarge = getEntityByName( 424698246 );
        if( pPayrollSarge == null )
        {
            System.out.println( "VASSERT failed ::pPayrollSarge != null" );
        }
        pPayrollSarge.setConversationID( ( byte )8 );
        Entity pEvidenceSarge = getEntityByName( 1922527838 );
        if( pEvidenceSarge == null )
        {
            System.out.println( "VASSERT failed ::pEvidenceSarge != null" );
        }
        pEvidenceSarge.setConversationID( ( byte )9 );
        Entity pTrainingSarge = getEntityByName( 336620781 );
        if( pTrainingSarge == null )
        {
            System.out.println( "VASSERT failed ::pTrainingSarge != null" );
        }
        if( pTrainingSarge != null )
            pTrainingSarge.setConversationID( ( byte )10 );

        Entity pMarcus = getEntityByDefinition( -869587791, null );
        pMarcus.setProperty( 6, 0 );
    }
    private void onLevelInit_pawnshop() {
        // change dialog based on reputation.
        Entity pPawnDealer = getEntityByDefinition( -1054913993, null);
        if( pPawnDealer == null )
        {
            System.out.println( "VASSERT failed ::pPawnDealer != null" );
        }
        int iReputation = getGlobalPropertyInt( 31 ) -
                          getGlobalPropertyInt( 32 );
        // At exactly -10 the pawn dealer takes the low-reputation branch.
        if ( iReputation <= -10 ) pPawnDealer.setConversationID( ( byte )10 );
        else                      pPawnDealer.setConversationID( ( byte )11 );

    }
    private void onLevelShutdown_mission_01() throws IOException
    {
        setDependencyIndex( 54, false );
    }
    private void onLevelInit_mission_02a() throws IOException
    {
        // With dependency 83 set, this level only plays the snippet and clears the active story
        // mission; no bouncer is spawned.
        if(getDependencyTable(( byte )83))
        {
            beginConversationSnippet( m_pPlayerEntity, ( byte )17, 0, 0 );
            setDependencyIndex(74, true);
            setActiveStoryMission( -1 );
        }
        else
        {
            Entity pSpawnArea = getEntityByDefinition( -1152854882, null);
            if( pSpawnArea == null )
            {
                System.out.println( "VASSERT failed ::pSpawnArea != null" );
            }
            int iTileX = pSpawnArea.m_iTileX;
            int iTileY = pSpawnArea.m_iTileY;
            // Build the spawn record for the bouncer at the spawn area
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            // The bytes must match the layout spawnEntity reads. This record is 25 bytes:
            // 4+4+1+1+1+2+2+1+4+4+1. writeByte keeps only the low 8 bits, so tile coordinates
            // above 255 wrap.
            dos.writeInt(881027093);
            dos.writeInt(0);
            dos.writeByte(iTileX);
            dos.writeByte(iTileY);
            dos.writeByte(1);
            dos.writeShort(9);
            dos.writeShort(-1);
            dos.writeByte(1);
            dos.writeInt(24);
            dos.writeInt(0);
            dos.writeByte(0);

            byte[] data = bos.toByteArray();
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bis);
            Entity pBouncer = spawnEntity(dis, 0);
            // On repeats, set by dependency 82, the bouncer is left with no conversation.
            if(getDependencyTable(( byte )82))
            {// Nothing on repeats
                pBouncer.setConversationID( (byte)-1);
            }
        }
    }
	private void onLevelInit_mission_02b() throws IOException
	{
		// This mirrors mission_02a, where dependency 83 skips the opening snippet.
		if(!getDependencyTable(( byte )83))
        beginConversationSnippet( m_pPlayerEntity, ( byte )16, 0, 0 );
	}
    private void onLevelInit_mission_02c() throws IOException
    {
        if(!getDependencyTable(( byte )81))
        {
            Entity pMarcus = m_pPlayerEntity;
            // Property 3 becomes a quarter of property 4; for example, 2000 gives 500.
            pMarcus.setProperty( 3, (pMarcus.getProperty(4) >> 2) );
            pMarcus.setProperty(5, 2049);
            // Reset weapons.
            for(int i = 0; i < 12; i++)
            {
                m_pPlayerEntity.setProperty(26 + i, 0);
                m_pPlayerEntity.setProperty(38 + i, 0);
            }
            character_selectWeapon(pMarcus, 0, 0);

            int[] auiCRCs = { 989846864, -47247768,
                                -47247768};
            Entity pSpawnArea = null;
            Entity pBoss = null;
            for ( int i = 0; i < auiCRCs.length; i++ )
            {// the first entity goes to the spawn area, the others to successive spawn points
                // Passing the previous result continues the search after that entity. The three
                // records spawn at the first spawn area and then at successive 574719268 entities.
                pSpawnArea = getEntityByDefinition(i == 0 ? -1152854882 : 574719268, pSpawnArea );
                if( pSpawnArea == null )
                {
                    System.out.println( "VASSERT failed ::pSpawnArea != null" );
                }

                int iTileX = pSpawnArea.m_iTileX;
                int iTileY = pSpawnArea.m_iTileY;

                // Cleared after the first spawn so that the search for the other definition starts
                // from the beginning rather than after the spawn area entity.
                if( i == 0 ) pSpawnArea = null;
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);
                // This shorter record is 12 bytes: two ints and four bytes.
                dos.writeInt(auiCRCs[i]);
                dos.writeInt(0);
                dos.writeByte(iTileX);
                dos.writeByte(iTileY);
                dos.writeByte(0);
                dos.writeByte(0);

                byte[] data = bos.toByteArray();
                ByteArrayInputStream bis = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bis);
                Entity pEntity = spawnEntity(dis, 0);
                // Only the first record, spawned at the spawn area, is kept as the boss.
                if( i == 0 ) pBoss = pEntity;
            }
            pBoss.setProperty(19, 0);
            beginConversationSnippet( pBoss, ( byte )4, 0, 0 );
        }
    }
    private void onLevelInit_mission_04() throws IOException
    {
        Entity pBoss = getEntityByDefinition( -1815913618, null);
        if( pBoss == null )
        {
            System.out.println( "VASSERT failed ::pBoss != null" );
        }
        pBoss.setConversationID( ( byte )0 );
        pBoss.setProperty(19, 0);
        pBoss.setOccupies( false );

        setDependencyIndex(63, false);
    }
    private void onLevelInit_mission_05() throws IOException
    {
        // The counter starts at zero here, and shutdown requires exactly 8 to set dependency 7.
        setGlobalPropertyInt( 38, 0 );
        setDependencyIndex( 32, false );
        beginConversationSnippet( m_pPlayerEntity, ( byte )2, 0, 0 );
    }
    private void onLevelShutdown_mission_05() throws IOException
    {
        if (getGlobalPropertyInt(38) == 8)
        {
            System.out.println( "Planted devices on all taxis...");
            setDependencyIndex(7, true);
            setActiveStoryMission( -1 );
        }
        else
        {
            System.out.println( "Didn't plant all devices...");
        }
    }
    private void onLevelInit_mission_06() throws IOException
    {
        setDependencyIndex(70, false);
        setDependencyIndex(69, false);
        beginConversationSnippet( m_pPlayerEntity, ( byte )4, 0, 0 );
    }

    private void onLevelInit_Intro() throws IOException
    {
        Entity pDispatch = getEntityByDefinition(886354394, null);
        Entity pEvidence = getEntityByName(1172548802);
        if( pDispatch == null )
        {
            System.out.println( "VASSERT failed ::pDispatch != null" );
        }
        if( pEvidence == null )
        {
            System.out.println( "VASSERT failed ::pEvidence != null" );
        }
        pEvidence.setCollidable( false );
        beginConversation( pDispatch, 0, 0 );
    }
    private void onLevelInit_Griffin_Apt() throws IOException
    {
        Entity pEntity = getEntityByName(-1187939767);
        if( pEntity == null )
        {
            System.out.println( "VASSERT failed ::pEntity != null" );
        }
        if( pEntity != null )
        {
            // Property 3 is zeroed before the 500 damage, which this entity deals to itself.
            pEntity.setProperty( 3, 0 );
            character_onDamage(pEntity, pEntity, pEntity, 500, m_iGameTime );
        }
        pEntity = getEntityByName(-2086642555);
        if( pEntity == null )
        {
            System.out.println( "VASSERT failed ::pEntity != null" );
        }
        if( pEntity != null )
        {
            door_doOpen( pEntity );// this door needs to start open.
        }
    }
    private void onLevelInit_escort_mission() throws IOException
    {
        Entity pEscort = null;
        setDependencyIndex(14, false);
        setDependencyIndex(13, false);

        pEscort = getEntityByName(222718679);
        if( pEscort == null )
        {
            System.out.println( "VASSERT failed ::pEscort != null" );
        }
        pEscort.setConversationID( ( byte )0 );
        pEscort.setProperty(4, 2000);
        pEscort.setProperty(3, 2000);
        pEscort.setProperty(18, 163340);
    }
    private void onLevelInit_Prison() {
        Entity pIsaiah = getEntityByDefinition( -81686917, null );
        if( pIsaiah == null )
        {
            System.out.println( "VASSERT failed ::pIsaiah != null" );
        }
        if(getDependencyTable( ( byte )0 ))
        {
            pIsaiah.setConversationID( ( byte )2 );
        }else if(getDependencyTable( ( byte )89 ))
        {
            pIsaiah.setConversationID( ( byte )1 );
        }
        else
        {
            pIsaiah.setConversationID( ( byte )0 );
        }
    }

    private static void light_onInit(Entity pEntity)
    {
        pEntity.updateBoundingBox(0);
    }

    protected static vVector3 s_pos = new vVector3();

    private static void lightObject_onInit(Entity pEntity, int iOpenEvent)
    {
        int iFrame = 0;
        int iType = pEntity.getProperty(0);
        // Any other type keeps frame 0 after printing the warning.
        switch( iType )
        {
            case 0:
                iFrame = 6;
                break;
            case 1:
                iFrame = 28;
                break;
            case 2:
                iFrame = 27;
                break;
            case 3:
                iFrame = 40;
                break;
            case 4:
                iFrame = 41;
                break;
            default:
                System.out.println( "Unknown LightObject type" );
                break;
        }
        pEntity.setProperty(1, iFrame);
        setBoundingBoxFromObjectImage( pEntity, iFrame );
    
        // This applies only on a fresh open (event 0) and only to type 4.
        if( iOpenEvent == 0 && iType == 4 )
        {
            // sort bias is set after the bounding box
            pEntity.m_fpSortBias = 32800;
            pEntity.updateCache();
        }
    }
    private void lightObject_onShutdown(Entity pEntity) throws IOException
    {
        object_killBulletDecals( pEntity );
    }
    private void lightObject_onProcess(Entity pEntity, int iTime, int fpElapsedTime) throws IOException
    {
        int iType = pEntity.getProperty(0);
        s_oldPos.set(pEntity.getX(), pEntity.getY(), 0);

        if ( pEntity.isMovable() )
        {
            if ( pEntity.isMoving() )
            {
                int fpDist = vBaseCanvas.mul( 262144, fpElapsedTime );
                pEntity.processMoving( fpDist, iTime );
            }
        }
        else
        {// moving objects wrap around the level and kill characters they touch
            boolean bInstantKill = false;
            if ( iType == 2 )
            {
                int fpSpeed;
                if ( ( fpSpeed = pEntity.getProperty( 3 ) ) > 0 )
                {
                    // s_pos now refers to the entity's own position, so changing x moves the
                    // entity. updateCache must run before m_iTileX is tested.
                    s_pos = pEntity.m_position;
                    s_pos.x += vBaseCanvas.mul( fpSpeed, fpElapsedTime );
                    pEntity.updateCache();
                    // past the right edge: jump back to the left side
                    if ( pEntity.m_iTileX >= pEntity.m_pEngine.m_iLevelWidth + 16)
                    {
                        // Type 2 moves right and restarts one width plus 16 left of the level.
                        s_pos.x = -vBaseCanvas.intToFP( pEntity.m_iWidth + 16 );
                        pEntity.updateCache();
                    }
                    
                    bInstantKill = true;
                }
            }
            else
            {
                if( iType == 1 && pEntity.getProperty( 3 ) > 0 )
                {
                    s_pos = pEntity.m_position;
                    // Type 1 moves at a fixed rate; property 3 only has to be positive to start
                    // the movement.
                    s_pos.x -= vBaseCanvas.mul( 524288, fpElapsedTime );
                    pEntity.updateCache();
                    // past the left edge: jump back to the right side
                    if ( pEntity.m_iTileX + pEntity.m_iWidth < 0)
                    {
                        // Type 1 restarts at the level's right edge once its right side has passed
                        // x = 0.
                        s_pos.x = vBaseCanvas.intToFP( pEntity.m_pEngine.m_iLevelWidth) ;
                        pEntity.updateCache();
                    }

                    bInstantKill = true;
                }
            }
            if(bInstantKill)
            {
                // The object is anchored at its bottom-left corner. A character is hit when its
                // anchor x is in [left, right) and its anchor y is in (top, bottom].
                int iLeft = pEntity.m_iTileX;
                int iRight = pEntity.m_iTileX + pEntity.m_iWidth;
                int iTop = pEntity.m_iTileY - pEntity.m_iHeight;
                int iBottom = pEntity.m_iTileY;
                // Every entity in every sector is checked on every frame the object moves.
                for ( vNode pS = pEntity.m_pEngine.m_sectors.m_pFirst; pS != null; pS = pS.m_pNext)
                {
                    Sector pSector = (Sector)pS;
                    for ( vNode pNode = pSector.m_entities.m_pFirst; pNode != null; pNode = pNode.m_pNext )
                    {
                        Entity pCompare = (Entity)pNode;
                        if( pCompare == pEntity )
                        {
                            continue;
                        }
            
                        int iTileX = pCompare.m_iTileX;
                        int iTileY = pCompare.m_iTileY;
                        if( (iLeft <= iTileX && iRight > iTileX) &&
                            (iBottom >= iTileY && iTop < iTileY) )
                        {
                            // Only characters with property 3 above -500 take the 9999 damage.
                            if( character_isCharacter( pCompare ) && pCompare.getProperty(3) > -500 )
                            {
                                character_onDamage( pCompare, pEntity, pEntity, 9999, iTime );
                            }
                        }
                    }
                }
            }
        }
        object_moveBulletDecals( pEntity, s_oldPos );
    }
    private static void lightObject_onRender(Entity pEntity, int iTime, Object pGraphicsPtr)
    {
        vGraphics pGraphics = (vGraphics)pGraphicsPtr;
        Game pGame = (Game)pEntity.m_pEngine;
        Image[] objImage = pGame.m_objectImages;
        // light objects are drawn from object images, not sprites.
        int iFrame = pEntity.getProperty(1);

        int iLocalPixelX = pEntity.m_iScreenX;
        int iLocalPixelY = pEntity.m_iScreenY;

        pGraphics.drawImage(objImage[iFrame], iLocalPixelX - m_aiObjectRefX[iFrame], iLocalPixelY - m_aiObjectRefY[iFrame]);
        
        if ( pEntity.getProperty(0) == 2 )
        {
            for ( int i = 0; i < 4; i++ )
            {
                // The first step uses the width of the leading frame, and later steps use frame
                // 26. Type 2 draws its leading frame, four frame-26 pieces and a frame-25 end, six
                // images side by side.
                iLocalPixelX += objImage[iFrame].getWidth();
                iFrame = 26;
                pGraphics.drawImage(objImage[iFrame], iLocalPixelX - m_aiObjectRefX[iFrame], iLocalPixelY - m_aiObjectRefY[iFrame]);
            }
            iLocalPixelX += objImage[iFrame].getWidth();
            pGraphics.drawImage(objImage[25], iLocalPixelX - m_aiObjectRefX[25], iLocalPixelY - m_aiObjectRefY[25]);
            // The camera shakes on every frame a type 2 object is drawn.
            pGame.shakeCamera( iTime, 250 );
        }
    }

    protected static vVector3 s_position = new vVector3();
    protected static vRect s_transparentRect = new vRect();

    private static void marcus_onInit(Entity pEntity, int iTime, int iOpenEvent) throws IOException
    {
        Game pGame = (Game)pEntity.m_pEngine;

        // Give marcus his own copies of the torso and leg sprites.
        vSprite torsoSprite = new vSprite(pGame.m_characterSprites[ 0 ]);
        vSprite legsSprite = new vSprite(pGame.m_legSprites[ 0 ]);

        // Set torso sprite
        pEntity.setUserSprite(0, torsoSprite,
        pGame.m_iTorsoSpriteFile[ 0 ],
        pGame.m_iTorsoSpriteImage[ 0 ],
        pGame.m_iTorsoSpriteData[ 0 ],
        pGame.m_iTorsoSpritePal[ 0 ] );

        // Set leg sprite
        pEntity.setUserSprite(1, legsSprite,
        pGame.m_iLegSpriteFile[ 0 ],
        pGame.m_iLegSpriteImage[ 0 ],
        pGame.m_iLegSpriteData[ 0 ],
        pGame.m_iLegSpritePal[ 0 ] );
        if( iOpenEvent == 0 )
        {
            pEntity.setProperty(77, pGame.getGlobalPropertyInt(6));
        }
        // On a fresh open, property 77 is set before character_onInit, and the stored stats are
        // loaded after it, so the stored values replace whatever character_onInit sets.
        character_onInit( pEntity, iTime, iOpenEvent );
        if( iOpenEvent == 0 )
        {
            // load the stats stored in the global properties.
            pEntity.setProperty( 5, pGame.getGlobalPropertyInt( 1 ) );
            pEntity.setProperty( 1, pGame.getGlobalPropertyInt( 4 ) );
            pEntity.setProperty( 2, pGame.getGlobalPropertyInt( 5 ) );
            pEntity.setProperty( 3, pGame.getGlobalPropertyInt( 7 ) );

            // load ammo and fill the clips.
            for ( int i = 0; i < 12; i++ )
            {
                int iAmmo = pGame.getGlobalPropertyInt(8 + i);
                int iClip = 0;
                if ( iAmmo != -1 )
                {
                    if ( iAmmo == -2 )
                    {
                        iClip = pGame.projectile_getClipSize( i );
                    }
                    else
                    {
                        // fill clip
                        iClip = Math.min( iAmmo, pGame.projectile_getClipSize( i ) );
                        // decrement ammo
                        iAmmo -= iClip;
                    }
                }
                else
                {
                    iClip = -1;
                }
                pEntity.setProperty( 38 + i, iClip );
                pEntity.setProperty( 26 + i, iAmmo );
            }
            pEntity.setProperty( 63, pGame.getGlobalPropertyInt( 33 ) );
            pEntity.setProperty( 64, pGame.getGlobalPropertyInt( 34 ) );
            pEntity.setProperty( 65, pGame.getGlobalPropertyInt( 35 ) );


            // select weapon
            character_selectWeapon( pEntity, pGame.getGlobalPropertyInt( 3 ), 0 );
            // Update the camera
            pGame.updateCamera( pEntity, iTime, 0 );
        }
    }

    /**
     * Writes the stats back to the global slots that marcus_onInit reads on the next level. Global
     * 3 takes property 6, which onInit uses to select the weapon.
     */
    private static void marcus_onShutdown(Entity pEntity)
    {
        Engine pEngine = pEntity.m_pEngine;
        // store the stats in the global properties.
        pEngine.setGlobalPropertyInt(1, pEntity.getProperty(5));
        pEngine.setGlobalPropertyInt(3, pEntity.getProperty(6));
        // A non-positive property 3 is not saved; property 4 is stored in its place, so the next
        // onInit never reads back zero or less.
        if( pEntity.getProperty(3) > 0 )
        {
            pEngine.setGlobalPropertyInt(7, pEntity.getProperty(3));
        }else
        {
            pEngine.setGlobalPropertyInt(7, pEntity.getProperty(4));
        }
        int iAmmo = 0;
        // This reverses the split in onInit by adding the clip back into the reserve, so 8 in the
        // clip plus 12 in reserve is stored as 20. A reserve of -1 or -2 is stored unchanged.
        for ( int i = 0; i < 12; i++ )
        {
            if ( ( iAmmo = pEntity.getProperty( 26 + i) ) != -2 )
            {
                // combine reserve and clip sizes
                if ( iAmmo != -1 )
                {
                    iAmmo += pEntity.getProperty( 38 + i );
                }
            }
            pEngine.setGlobalPropertyInt( 8 + i, iAmmo );
        }

        pEngine.setGlobalPropertyInt( 33, pEntity.getProperty( 63 ) );
        pEngine.setGlobalPropertyInt( 34, pEntity.getProperty( 64 ) );
        pEngine.setGlobalPropertyInt( 35, pEntity.getProperty( 65 ) );
    }

  public int     m_iDisplayObjectiveCompleteUntil;

  int     m_iSelectWeaponKeyStartTime;           // Tracks how long the user
  // has been holding the select
  // weapon key
    // Player is holding down weapon menu key
  boolean m_bHoldingSelectWeaponKey;           // Current state indicating
  // we're holding the select key

  // Resources
  vSprite       m_npcSprite;

  private static void marcus_onProcess(Entity pEntity, int iTime, int fpElapsedTime, Object pUnusedPtr) throws IOException {
    Game pGame = (Game)pEntity.m_pEngine;
    int iState = pEntity.getProperty(8);
    int iWeapon = pEntity.getProperty(6);

    // Cheats
    if (pGame.isCheatEnabled(1)) {
      pEntity.setProperty(18, 655360);
    }
    else {
      // Only the exact cheat value is reset to the default, so a value that was changed while the
      // cheat was on is left as it stands.
      if (pEntity.getProperty(18) == 655360) {
        pEntity.setProperty(18, pEntity.m_definition.m_pDefaultPropertyValues[18]);
      }
    }

    // << Special weapon key handling

    // Cuffs
    if (iState == 0) {
      if (pGame.m_bHoldingCuffsKey) {
        // have released cuffs key
        pGame.m_bHoldingCuffsKey = false;
        // Restores the weapon saved in property 83 the first time state 0 is seen with the cuffs
        // flag still set.
        character_selectWeapon(pEntity, pEntity.getProperty(83), iTime);
      }
      else {
        if (character_wantsInput(pEntity, 512, false)) {
          // have begun holding cuffs key
          character_setInput(pEntity, -1, false);
          character_setInput(pEntity, 1, true);
          character_setInput(pEntity, 512, true);
          // The current weapon must be saved in property 83 before switching to 11, or the saved
          // weapon would be 11 itself.
          pEntity.setProperty(83, iWeapon);
          character_selectWeapon(pEntity, 11, iTime);
          pGame.m_bHoldingCuffsKey = true;
        }
      }

      // Select weapon key
      if (character_wantsInput(pEntity, 32, true)) {
        // have begun holding it
        pGame.m_iSelectWeaponKeyStartTime = iTime;
        pGame.m_bHoldingSelectWeaponKey = true;
      }
      else {
        if (pGame.m_bHoldingSelectWeaponKey) {
          // A long press counts only for weapons with a clip larger than 1. For example, a press
          // starting at 1000 triggers at 1500 or later.
          if (pGame.projectile_getClipSize(iWeapon) > 1) {
            int iDelta = (iTime - pGame.m_iSelectWeaponKeyStartTime);
            if (iDelta >= 500) {
              // Has been held down for at least half a second
              pGame.onReleaseSelectWeaponKey(true);
            }
          }
        }
      }
    }
    else {
      if (iState == 3) {
        if (iWeapon == 11) {
          // While cuffing, input 1 follows the cuffs key: on while it is held, off once it is let
          // go.
          if (pGame.m_bHoldingCuffsKey && character_wantsInput(pEntity, 512, false)) {
            character_setInput(pEntity, 1, true);
          }
          else if (pGame.m_bHoldingCuffsKey) {
            character_setInput(pEntity, 1, false);
          }
        }
      }
    }
    // >> Special weapon key handling

    character_onProcess(pEntity, iTime, fpElapsedTime);

    // Update view
    Entity pFocusOn;
    if (pGame.m_pCamFocusEntity == null) {
      Entity pLaser;
      // The projectile (user entity 2) is followed only while a laser (user entity 1) exists.
      // Without a laser the player is followed even if a projectile exists.
      if ((pLaser = pEntity.getUserEntity(1)) != null) {
        Entity pProjectile;
        if ((pProjectile = pEntity.getUserEntity(2)) != null) {
          pFocusOn = pProjectile;
        }
        else {
          pFocusOn = pLaser;
        }
      }
      else {
        pFocusOn = pEntity;
      }
    }
    else {
      pFocusOn = pGame.m_pCamFocusEntity;
    }

    s_transparentRect.x = pFocusOn.m_iTileX;
    s_transparentRect.y = pFocusOn.m_iTileY;
    // The rectangle starts 2 tiles left of the focus and is 5 wide, so a focus at x=10 covers x=8
    // to 12.
    s_transparentRect.x -= 2;
    s_transparentRect.dx = 5;
    s_transparentRect.dy = 4;
    pGame.setTransparentRect(s_transparentRect);

    // Shake the camera while in state 6
    // State is read again because character processing may have changed it. iState holds the value
    // from before that call.
    if (pEntity.getProperty(8) == 6) {
      pGame.shakeCamera(iTime, 250);
    }

    pGame.updateCamera(pFocusOn, iTime, fpElapsedTime);

    // Check for death
    if (pEntity.getProperty(3) <= 0) {
      // These early returns skip the pause window and global property 45, so the player goes on
      // into level 13 instead.
      if (pGame.m_iCurrentLevel == 12 && !pGame.getDependencyTable((byte)83)) {
        // We've failed out of level 12, so we need to go to level 13
        pGame.setDependencyIndex(77, true);
        pGame.requestDeferredLoadLevel(13, 1);
        return;
      }
      else if (pGame.m_iCurrentLevel == 13 && !pGame.getDependencyTable((byte)81)) {
        // We've failed out of level 13, so we need to go to level 13 again
        pGame.setDependencyIndex(75, true);
        pGame.requestDeferredLoadLevel(13, 1);
        return;
      }

      // Property 45 is set before the pause window opens.
      pGame.setGlobalPropertyInt(45, 1);
      pGame.openPauseWindow();
    }
  }

  private static void marcus_onEvent(Entity pEntity, int iEventType, int iTime, Object pSendingEntity) throws IOException {
    switch (iEventType) {
      case 8 : {
        // Cheat 0 ignores hits entirely.
        if (!((Game)pEntity.m_pEngine).isCheatEnabled(0)) {
          character_onHit(pEntity, (Entity)pSendingEntity, iTime);
        }
        return;
      }
      case 11 :
        marcus_onSubdueBadGuy(pEntity, (Entity)pSendingEntity);
        return;
      case 13 :
        marcus_onArrestedBadGuy(pEntity);
        return;
      case 14 : {
        int iCareerPoints = 0;
        int iBadCopPoints = 0;
        Entity pDeadGuy = (Entity)pSendingEntity;

        // A dead entity of this definition earns no points. The same definition is the only one
        // allowed to collect pickups below.
        if (pDeadGuy.m_definition.m_iDefinitionCRC32 == -869587791) {
          return;
        }

        // Points: property 20 gives 5 bad-cop points. Property 19 with 67 at zero gives 1 and 1,
        // and with 67 set it gives 2 career points. Neither gives 10 bad-cop points. Property 66
        // gives none.
        if (pDeadGuy.getProperty(66) != 0) {
          System.out.println("VASSERT failed ::false");
        }
        else if (pDeadGuy.getProperty(20) != 0) {
          iBadCopPoints = 5;
        }
        else {
          if (pDeadGuy.getProperty(19) != 0) {
            if (pDeadGuy.getProperty(67) == 0) {
              iCareerPoints = 1; iBadCopPoints = 1;
            }
            else {
              iCareerPoints = 2;
            }
          }
          else {
            iBadCopPoints = 10;
          }
        }

        Game pGame = (Game)pEntity.m_pEngine;
        pGame.addPoints(iBadCopPoints, 32);
        pGame.addPoints(iCareerPoints, 29);
      }
    }
  }

  private static void marcus_hiliteValidTargetingArea(Entity pEntity, int iWeapon, boolean bShow) throws IOException {
    Game pGame = (Game)pEntity.m_pEngine;
    int iRange = pGame.projectile_getRange(iWeapon);
    int iSrcX = pEntity.m_iTileX;
    int iSrcY = pEntity.m_iTileY;
    // The bounds are clamped to the level, and the max is exclusive. With tile 3, range 5 and
    // width 20, x runs from 0 to 8.
    int iMinX = Math.max(iSrcX - iRange, 0);
    int iMaxX = Math.min(iSrcX + iRange + 1, pGame.m_iLevelWidth);
    int iMinY = Math.max(iSrcY - iRange, 0);
    int iMaxY = Math.min(iSrcY + iRange + 1, pGame.m_iLevelHeight);

    for (int x = iMinX; x < iMaxX; x++) {
      for (int y = iMinY; y < iMaxY; y++) {
        if (isTargetInRange(pEntity, iWeapon, x, y, bShow)) {
          s_position.set(vBaseCanvas.intToFP(x), vBaseCanvas.intToFP(y), 0);
          // Only tiles whose info has bit 64 set are marked.
          if ((pEntity.m_pEngine.getTileInfo(x, y) & 64) != 0) {
            pEntity.m_pEngine.markTilesAsValid(x, y, bShow);
          }
        }
      }
    }
  }

  private static void marcus_onArrestedBadGuy(Entity pEntity) {
    Game pGame = (Game)pEntity.m_pEngine;
    pGame.addPoints(1, 31);
    pGame.addPoints(1, 29);
  }

  private static void marcus_onSubdueBadGuy(Entity pEntity, Entity pCriminal) {
    int iCareerDelta;
    int iGoodDelta;
    Game pGame = (Game)pEntity.m_pEngine;
    // Subduing gives 1 and 1 when property 67 is zero, otherwise 2 career and 3 good points.
    if (pCriminal.getProperty(67) == 0) {
      iCareerDelta = 1;
      iGoodDelta = 1;
    }
    else {
      iCareerDelta = 2;
      iGoodDelta = 3;
    }
    pGame.addPoints(iGoodDelta, 31);
    pGame.addPoints(iCareerDelta, 29);
  }

  private void npc_onInit(Entity pEntity, int iTime, int iOpenEvent) throws IOException {
    Game pGame = (Game)pEntity.m_pEngine;
    int iFrame = npc_getFrame(pEntity);
    pGame.m_npcSprite.setFrame(iFrame);
    setBoundingBoxFromSprite(pEntity, pGame.m_npcSprite);

    // The decal is spawned only for open event 0.
    if (iOpenEvent == 0) {
      spawnDecal(pEntity, pEntity.m_position, 4, iTime);
    }
  }

  private void npc_onRender(Entity pEntity, Object pGraphicsPtr) {
    vGraphics pGraphics = (vGraphics)pGraphicsPtr;
    Game pGame = (Game)pEntity.m_pEngine;
    int iFrame = npc_getFrame(pEntity);
    vSprite sprite = pGame.m_npcSprite;
    int iLocalPixelX = pEntity.m_iScreenX;
    // The sprite is drawn one tile height above the entity's screen position.
    int iLocalPixelY = pEntity.m_iScreenY - pGame.m_iTilePixelY;
    sprite.paint(pGraphics, iLocalPixelX, iLocalPixelY, iFrame);

    if (pEntity.getConversationID() != -1) {
      sprite.getPaintRect(s_paintRect, iLocalPixelX, iLocalPixelY);
      // The bubble is centred on the sprite's paint rect and drawn 3 pixels above its top.
      pGraphics.drawImage(pGame.m_spConvBubbleImage, s_paintRect.x + (s_paintRect.dx >> 1), s_paintRect.y - pGame.m_spConvBubbleImage.getHeight() - 3);
    }
  }

  private static int npc_getFrame(Entity pEntity) {
    int iFrame = 0;
    switch (pEntity.m_definition.m_iDefinitionCRC32) {
	    case 1936622897 :
        iFrame = 5;
        break;
      case 573883395 :
        iFrame = 4;
        break;
      case 328704975 :
        iFrame = 6;
        break;
      case -1054913993 :
        iFrame = 2;
        break;
      case 514988460 :
        iFrame = 3;
        break;
      case -386032406 :
        iFrame = 7;
        break;
      case -2124883900 :
        iFrame = 1;
        break;
      case -995070609 :
        iFrame = 0;
        break;
      default :
        // An unknown definition yields 255, and that frame is still passed on to setFrame and
        // paint.
        iFrame = 255;
        System.out.println("Unknown definition type");
    }
    return iFrame;
  }

  private static void isaiah_reed_onInit(Entity pEntity, int iTime, int iOpenEvent) throws IOException  {
    Game pGame = (Game)pEntity.m_pEngine;
    vSprite torsoSprite = new vSprite(pGame.m_characterSprites[2]);
    vSprite legsSprite = new vSprite(pGame.m_legSprites[1]);

    pEntity.setUserSprite(0, torsoSprite,
    		pGame.m_iTorsoSpriteFile[2], pGame.m_iTorsoSpriteImage[2],
    		pGame.m_iTorsoSpriteData[2], pGame.m_iTorsoSpritePal[2]);

    pEntity.setUserSprite(1, legsSprite,
    		pGame.m_iLegSpriteFile[1], pGame.m_iLegSpriteImage[1],
    		pGame.m_iLegSpriteData[1], pGame.m_iLegSpritePal[1]);

    character_onInit(pEntity, iTime, iOpenEvent);

    // Set after character_onInit so these values override anything init assigns. Only property 74
    // differs from bouncer.
    pEntity.setProperty(74, 1);
    pEntity.setProperty(75, 0);
  }

  private static void bouncer_onInit(Entity pEntity, int iTime, int iOpenEvent) throws IOException  {
    Game pGame = (Game)pEntity.m_pEngine;
    vSprite torsoSprite = new vSprite(pGame.m_characterSprites[2]);
    vSprite legsSprite = new vSprite(pGame.m_legSprites[1]);

    pEntity.setUserSprite(0, torsoSprite,
    		pGame.m_iTorsoSpriteFile[2], pGame.m_iTorsoSpriteImage[2],
    		pGame.m_iTorsoSpriteData[2], pGame.m_iTorsoSpritePal[2]);

    pEntity.setUserSprite(1, legsSprite,
    		pGame.m_iLegSpriteFile[1], pGame.m_iLegSpriteImage[1],
    		pGame.m_iLegSpriteData[1], pGame.m_iLegSpritePal[1]);

    character_onInit(pEntity, iTime, iOpenEvent);

    pEntity.setProperty(74, 0);
    pEntity.setProperty(75, 0);
  }

  private static void object_onInit(Entity pEntity) {
    int iType = pEntity.getProperty(0);
    // Property 0 must be a valid index into kObjectFrames.
    int iFrame = kObjectFrames[iType];
    setBoundingBoxFromObjectImage(pEntity, iFrame);
    pEntity.setProperty(1, iFrame);

    // Objects of type 20 are rendered as part of the floor
    if (iType == 20) {
      pEntity.setRenderingAsFloor(true);
      pEntity.m_fpSortBias = 0;
      // The cache is refreshed after the floor flag and sort bias change.
      pEntity.updateCache();
    }
  }

  private void object_onShutdown(Entity pEntity) throws IOException  {
    // Remove the bullet decals attached to this object
    object_killBulletDecals(pEntity);
  }

  private void object_onProcess(Entity pEntity, int iTime, int fpElapsedTime) throws IOException {
    if (pEntity.isMovable() && pEntity.isMoving()) {
      int fpDist = vBaseCanvas.mul(262144, fpElapsedTime);
      // The old position is taken before moving so the bullet decals can be shifted by the same
      // amount. s_oldPos is shared static state.
      s_oldPos.set(pEntity.getX(), pEntity.getY(), 0);
      pEntity.processMoving(fpDist, iTime);
      object_moveBulletDecals(pEntity, s_oldPos);
    }
  }

  private static void object_onRender(Entity pEntity, Object pGraphicsPtr) {
    vGraphics pGraphics = (vGraphics)pGraphicsPtr;
    Image[] pObjectImage;
    pObjectImage = ((Game)pEntity.m_pEngine).m_objectImages;

    int iFrame = pEntity.getProperty(1);
    int iLocalPixelX = pEntity.m_iScreenX;
    int iLocalPixelY = pEntity.m_iScreenY;
    // Per-frame reference offsets make the screen position the image's anchor, not its corner.
    pGraphics.drawImage(pObjectImage[iFrame], iLocalPixelX - m_aiObjectRefX[iFrame], iLocalPixelY - m_aiObjectRefY[iFrame]);
  }

  private void object_onEvent(Entity pEntity, int iEventType, int iTime, Object pSendingEntity) throws IOException {
    if (iEventType == 8) {
      Entity pAttacker;
      switch (pEntity.m_definition.m_iDefinitionCRC32) {
        case -1087246963 :
          pAttacker = (Entity)pSendingEntity;
          // This guard makes the break-open run at most once. A second hit on a dead object must
          // not spawn a second projectile or free its tiles twice.
          if (pEntity.isDead()) {
            return;
          }

          pEntity.m_pEngine.markTilesAsOccupied(pEntity, false);
          pEntity.markAsDead();

          ByteArrayOutputStream bos = new ByteArrayOutputStream();
          DataOutputStream dos = new DataOutputStream(bos);
          // The spawned entity is built from an in-memory record: two ints, then tile x and y and
          // two zero bytes. writeByte keeps only the low 8 bits, so a tile coordinate above 255
          // would wrap.
          dos.writeInt(2146321141);
          dos.writeInt(0);
          dos.writeByte(pEntity.m_iTileX);
          dos.writeByte(pEntity.m_iTileY);
          dos.writeByte(0);
          dos.writeByte(0);

          ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
          DataInputStream dis = new DataInputStream(bis);
          Entity pProjectile = pEntity.m_pEngine.spawnEntity(dis, iTime);
          pProjectile.setProperty(0, 4);
          pProjectile.setProperty(1, 0);
          pProjectile.setProperty(2, 0);
          pProjectile.setProperty(3, 9);
          pProjectile.setProperty(4, pEntity.getX());
          pProjectile.setProperty(5, pEntity.getY());
          pProjectile.setProperty(6, -1);
          pProjectile.setUserEntity(0, pEntity);
          projectile_deferredInit(pProjectile, iTime);
          // The projectile is hidden, and user entity 0 links it back to this object.
          pProjectile.setVisible(false);

          return;
        case -386962727 :
          pAttacker = (Entity)pSendingEntity;
          // Falls through to the homing-device handling below the switch.
          break;
        default :
          if (pEntity.isMovable()) {
            if (character_isCharacter((Entity)pSendingEntity) && ((Entity)pSendingEntity).getProperty(6) == 0) {
              pEntity.terminateMoving();
              pAttacker = (Entity)pSendingEntity;
              int fpDeltaX = (pAttacker.getX() - pEntity.getX());
              int fpDeltaY = (pAttacker.getY() - pEntity.getY());
              byte iStumbleToward;

              // On a tie the vertical axis wins. A nonnegative delta (attacker at or beyond the
              // object) gives 3 or 1, otherwise 0 or 2.
              if (Math.abs(fpDeltaX) > Math.abs(fpDeltaY)) {
                iStumbleToward = (byte) (fpDeltaX >= 0 ? 3 : 0);
              }
              else {
                iStumbleToward = (byte) (fpDeltaY >= 0 ? 1 : 2);
              }

              // If the stumble starts, it is ended at once.
              if (pEntity.beginMoving(iStumbleToward)) {
                pEntity.endMoving();
              }
            }
            else {
              System.out.println("Movable Object attacked by something other than character...");
            }
          }
        return;
      }
      if (character_isCharacter(pAttacker)) {
        if (pAttacker.getProperty(6) == 0) {
          Game pGame = (Game)pEntity.m_pEngine;
          if (pGame.m_iLevelLoaded == 17) {
            // Planting needs level 17 and an attacker facing 1. Every entity in the car's bounds
            // is scanned, each call continuing from the previous result.
            if (pAttacker.getFacing() == 1) {
              // Check if there's already a homing device planted
              Entity pExistingHoming = null;
              boolean alreadyPlaced = false;
              pEntity.getRect(s_carBounds);
              while ((pExistingHoming = pEntity.m_pEngine.getEntityByArea(s_carBounds, true, pExistingHoming)) != null) {
                if (pExistingHoming.m_definition.m_iDefinitionCRC32 == -291974428 && pExistingHoming.getProperty(0) == 13 /* HOMING_DEVICE */) {
                  alreadyPlaced = true;
                  break;
                }
              }
              // Only allow it to be planted once
              if (!alreadyPlaced) {
                s_dmgPos.set(pAttacker.m_position);
                // The decal sits 65536 above the attacker's position.
                s_dmgPos.y -= 65536;
                spawnDecal(pEntity, s_dmgPos, 13, iTime);
                int iDevicesPlanted = (pGame.getGlobalPropertyInt(38) + 1);
                pGame.setGlobalPropertyInt(38, iDevicesPlanted);
                // The first device shows string 37 and the eighth shows 44.
                pGame.setNotificationStringID(37 + pGame.getGlobalPropertyInt(38) - 1);
                // Only the count reaching exactly 8 shows the objective for 5000 ms.
                if (pGame.getGlobalPropertyInt(38) == 8) {
                  // Display the fact that we've completed that objective
                  pGame.m_iDisplayObjectiveCompleteUntil = iTime + 5000;
                }
                System.out.println("Planted homing device... " + iDevicesPlanted + " planted.");
              }
              else {
                System.out.println("Can't plant...already planted a device on this car.");
              }
            }
            else {
              System.out.println("Can't plant...need to face north.");
            }
          }
        }
      }
      return;
    }

    // Only hit (8) and collision (4) events are handled.
    if (iEventType != 4) {
      return;
    }

    Game pGame = (Game)pEntity.m_pEngine;
    int iType = pEntity.getProperty(0);
    Engine pEngine = pEntity.m_pEngine;
    Entity pCollidedWithEntity = (Entity)pSendingEntity;
    switch (iType) {
      case 30 :
        if (pCollidedWithEntity.m_definition.m_iDefinitionCRC32 != -869587791)  {
          return;
        }
        pGame.setNotificationStringID(102);
        // Each collectible type counts into its own global property, 25 to 28.
        pEngine.setGlobalPropertyInt(25, pEngine.getGlobalPropertyInt(25) + 1);
        pEntity.markAsDead();
        return;
      case 33 :
        // Type 33 leaves the switch and is handled after it.
        break;
      case 31 :
        if (pCollidedWithEntity.m_definition.m_iDefinitionCRC32 != -869587791)  {
          return;
        }
        pGame.setNotificationStringID(103);
        pEngine.setGlobalPropertyInt(26, pEngine.getGlobalPropertyInt(26) + 1);
        pEntity.markAsDead();
        return;
      case 32 :
        if (pCollidedWithEntity.m_definition.m_iDefinitionCRC32 != -869587791)  {
          return;
        }
        pGame.setNotificationStringID(104);
        pEngine.setGlobalPropertyInt(27, pEngine.getGlobalPropertyInt(27) + 1);
        pEntity.markAsDead();
        return;
      case 36 :
        // A pickup stays in the world when object_weaponPickUp refuses it.
        if (!object_weaponPickUp((Entity)pSendingEntity, 1, iTime))  {
          return;
        }
        pGame.setNotificationStringID(51);
        pEntity.markAsDead();
        return;
      case 34 :
        if (pCollidedWithEntity.m_definition.m_iDefinitionCRC32 != -869587791 || pCollidedWithEntity.getProperty(3) >= pCollidedWithEntity.getProperty(4)) {
          return;
        }
        pGame.setNotificationStringID(62);
        // Heals 250, capped at the maximum. 900 of 1000 becomes 1000. At full health the pickup
        // stays.
        int iHealth = Math.min(pCollidedWithEntity.getProperty(3) + 250, pCollidedWithEntity.getProperty(4));
        pCollidedWithEntity.setProperty(3, iHealth);
        pEntity.markAsDead();
        return;
      case 38 :
        if (!object_weaponPickUp((Entity)pSendingEntity, 2, iTime))  {
          return;
        }
        pGame.setNotificationStringID(52);
        pEntity.markAsDead();
        return;
      case 37 :
        if (!object_weaponPickUp((Entity)pSendingEntity, 4, iTime))  {
          return;
        }
        pGame.setNotificationStringID(54);
        pEntity.markAsDead();
        return;
      case 39 :
        if (!object_weaponPickUp((Entity)pSendingEntity, 8, iTime))  {
          return;
        }
        pGame.setNotificationStringID(58);
        pEntity.markAsDead();
        return;
      case 40 :
        if (!object_weaponPickUp((Entity)pSendingEntity, 9, iTime))  {
          return;
        }
        pGame.setNotificationStringID(59);
        pEntity.markAsDead();
        return;
      case 41 :
        if (!object_weaponPickUp((Entity)pSendingEntity, 3, iTime))  {
          return;
        }
        pGame.setNotificationStringID(53);
        pEntity.markAsDead();
        return;
      case 42 :
        if (!object_weaponPickUp((Entity)pSendingEntity, 10, iTime))  {
          return;
        }
        pGame.setNotificationStringID(60);
        pEntity.markAsDead();
        return;
      case 43 :
        if (!object_weaponPickUp((Entity)pSendingEntity, 5, iTime))  {
          return;
        }
        pGame.setNotificationStringID(55);
        pEntity.markAsDead();
        return;
      default :
        return;
    }

    // Type 33
    if (pCollidedWithEntity.m_definition.m_iDefinitionCRC32 != -869587791)  {
      return;
    }

    pGame.setNotificationStringID(105);
    pEngine.setGlobalPropertyInt(28, pEngine.getGlobalPropertyInt(28) + 1);
    pEntity.markAsDead();
  }


	/**
	 * This is an inner, non-static class, so every instance needs an enclosing Game.
	 */
    final class PathNode extends vNode
    {

		/**
		 * Sets parent 16383 and flags 0, which differ from the construction values 14 and 2. A
		 * freshly built node and a reset node are not alike.
		 */
        final void reset()
        {
            m_iParent = kInvalidParent;

            m_iCost = 0;

            m_iHeuristic = 0;

            m_iFlags = 0;
        }

        int m_iFlags = PathNode.kInOpenList;

        static final int kInOpenList = 1 << 1;

        // set once a node has been seen, whether it went to the open or the closed list
        static final int kVisited = 1 << 0;

        /**
         * This is above the highest node index, 224, so it never names a real node.
         */
        static final int kInvalidParent = 16383;

        int m_iParent = 14;

        int m_iCost, m_iHeuristic;

        int m_iX, m_iY;
    };
    protected static vVector3 s_oldPos = new vVector3();
    /**
     * Shared scratch vector, overwritten on every call of object_moveBulletDecals.
     */
    protected static vVector3 s_delta = new vVector3();
    protected static vRect s_carBounds = new vRect();

    /**
     * Slot 2 holds the first bullet decal, and each decal links to the next through its slot 0.
     * The head is detached first, then every link along the chain is cleared.
     */
    private static void object_killBulletDecals(Entity pEntity)
    throws IOException
    {
        Entity pBullet;
        Entity pNext;

        if ((pBullet = pEntity.getUserEntity(2)) != null)
        {
            pEntity.setUserEntity(2, null);

            do
            {
                pNext = pBullet.getUserEntity(0);
                pBullet.setUserEntity(0, null);

                pBullet = pNext;
            }
            while (pNext != null);
        }
    }

    /**
     * oldPos must be the entity position before its move. Every decal in the chain is shifted by
     * the same delta, and its cache is refreshed because m_position is written directly. Example:
     * an entity moving from (10,5) to (13,5) shifts each decal by (3,0).
     */
    private static void object_moveBulletDecals(Entity pEntity, vVector3 oldPos)
    {
        Entity pBullet;

        if ((pBullet = pEntity.getUserEntity(2)) != null)
        {
            s_delta.x = pEntity.getX() - oldPos.x;
            s_delta.y = pEntity.getY() - oldPos.y;

            do
            {
                vVector3 bulletPos = pBullet.m_position;
                bulletPos.x += s_delta.x;
                bulletPos.y += s_delta.y;
                pBullet.updateCache();
            }
            while ((pBullet = pBullet.getUserEntity(0)) != null);
        }
    }

    /**
     * The weapon bit is set before any ammo check, so a false return for full ammo still leaves
     * the weapon in property 5. Properties 26+, 38+ and 50+ hold a value per weapon, 12 slots each
     * for weapons 0 to 11.
     */
    private static boolean object_weaponPickUp(Entity pEntity, int iWeapon, int iTime)
    {
        int uiAmmo = 0;
        int uiMaxAmmo = 0;
        int uiCurrAmmo = 0;

        int uiWeaponList = 0;
        Game pGame;

        if (pEntity == null)
        {
            // VASSERT checks in this class only print; execution continues past them.
            System.out.println("VASSERT failed ::pEntity != null");
        }

        // only entities of this definition can pick up weapons.
        if (pEntity.m_definition.m_iDefinitionCRC32 != -869587791)
        {
            return false;
        }

        // put weapon on (property 5 is the weapon bitmask).
        uiWeaponList = pEntity.getProperty(5);
        uiWeaponList |= (1 << iWeapon);
        pEntity.setProperty(5, uiWeaponList);


        pGame = (Game) pEntity.m_pEngine;

        uiAmmo = pGame.projectile_getClipSize(iWeapon);
        uiMaxAmmo = pGame.projectile_getMaxAmmo(iWeapon);

        // get current ammo: ammo in the clip plus ammo in reserve.
        uiCurrAmmo = pEntity.getProperty(26 + iWeapon);
        uiCurrAmmo += pEntity.getProperty(38 + iWeapon);

        if (uiCurrAmmo == -1)
        {
            System.out.println("VASSERT failed ::(uiCurrAmmo) != -1");
        }

        if (uiCurrAmmo >= uiMaxAmmo)
        {
            return false;
        }

        // ammo is 0. they need to reload.
        if (uiCurrAmmo == 0)
        {
            // An empty weapon gets a reload deadline of iTime plus the weapon's reload time.
            pEntity.setProperty(50 + iWeapon,
                                pGame.projectile_getReloadTime(iWeapon) + iTime);
        }

        // Example: clip size 10, max 30, property 26 slot 8, reserve 18 gives 26 + 10 = 36, capped
        // to 30, minus 18 leaves 12 stored. Ammo above the maximum is dropped.
        uiCurrAmmo += uiAmmo;
        uiCurrAmmo = Math.min(uiCurrAmmo, uiMaxAmmo);

        // the reserve part stays where it is.
        uiCurrAmmo -= pEntity.getProperty(38 + iWeapon);

        // set ammo.
        pEntity.setProperty(26 + iWeapon, uiCurrAmmo);
        return true;
    }

    static final int[] kObjectFrames =
    {
        16, 17, 19, 5, 18, 15, 11, 13, 12, 2, 14, 10, 255, 1, 0, 255, 3, 4, 255, 7, 24, 255,
        31, 32, 33, 34, 255, 39, 42, 43, 44, 45, 46, 47, 48, 28, 49, 50, 51, 52, 53, 54, 55, 56
    };

    // right, up, down, left. Not clockwise.
    protected static final int[][] kFacingOffsets =
    {
        {1, 0},// right
        {0, -1},// up
        {0, 1}, // down
        {-1, 0}, // left
    };

    /**
     * Random mission data struct.
     */
    final class RandomMissionDataStruct
    {
        byte iLevel;
        int iSpawnType;
        byte iName;
        int iDispatcherSnippet;
        byte iEvidenceDropType;
        /**
         * Fixed at 8 entries each.
         */
        int iEnemy[] = new int[8];
        byte iFaction[] = new byte[8];

    };
    private int m_iPathfindingGridSize = 15;

    private void pathfindingInit()
    {
        int iX = 0, iY = 0;
        int i = 0;

        // Nodes are laid out row by row, so index i holds x = i % 15 and y = i / 15. Index 17 is
        // (2,1).
        for (i = 0; i < (15 * 15); i++)
        {
            m_pathNodes[i] = new PathNode();

            // reset overrides the field initialisers, so every node starts with flags 0 and parent
            // kInvalidParent.
            m_pathNodes[i].reset();

            m_pathNodes[i].m_iX = iX;
            m_pathNodes[i].m_iY = iY;

            if (++iX >= 15)
            {
                iX = 0;
                iY++;
            }
        }

        s_path = new Path();

        m_bPathReady = false;
    }

    /**
     * Must be paired with pathfindingEnd; m_bPathReady flags a begin without a matching end.
     * Always returns true.
     */
    private boolean pathfindingBegin(int iGridSize)
    {
        if (m_bPathReady)
        {
            System.out.println("VASSERT failed ::!m_bPathReady");
        }

        // Node indices use a fixed row stride of 15, so iGridSize must not exceed 15 for local
        // coordinates to map to their own node.
        m_iPathfindingGridSize = iGridSize;
        m_bPathReady = true;
        return m_bPathReady;
    }

    /**
     * Resets only nodes that sit on the open or closed list; the search puts every node it touches
     * on one of them.
     */
    private void pathfindingEnd()
    {
        PathNode pNode;

        while (!m_openList.isEmpty())
        {
            pNode = (PathNode) m_openList.removeFirst();

            pNode.reset();
        }

        while (!m_closedList.isEmpty())
        {
            pNode = (PathNode) m_closedList.removeFirst();

            pNode.reset();
        }

        m_bPathReady = false;
    }


    // For pathfindingSearch

    private PathNode m_fakePathNode = new PathNode();

    // Shared scratch vectors
    protected static vVector3 s_speed = new vVector3();
    /**
     * These scratch vectors are static and shared. Each routine uses its own vector so that nested
     * calls, such as an explosion raised inside a time slice, don't overwrite one still in use.
     */
    protected static vVector3 s_v = new vVector3();
    protected static vVector3 s_vProjPos = new vVector3();
    protected static vVector3 s_dmgPos = new vVector3();
    protected static vVector3 s_expPos = new vVector3();
    protected static vVector3 s_positionVect = new vVector3();

    private boolean pathfindingSearch(Entity pEntity, int iDstX, int iDstY, Path path)
    {
        int dx, dy;
        int iMaxX, iMaxY;
        PathNode pParent;
        PathNode pNode, pStartNode;

        int iParentIndex;
        int iIndex, iX, iY;
        int i;

        // get entity xy coordinate.
        m_iPathfindingSrcX = pEntity.m_iTileX;
        m_iPathfindingSrcY = pEntity.m_iTileY;

        // When the destination is occupied, the free neighbour closest to the source by squared
        // distance is used instead. On a tie the first one in kFacingOffsets order wins, because
        // the test is strict.
        if (areTilesOccupied(iDstX, iDstY))
        {
            int iClosestAlternative = Integer.MAX_VALUE;

            for (i = 0; i < 4; i++)
            {
                iX = iDstX + kFacingOffsets[i][0];
                iY = iDstY + kFacingOffsets[i][1];

                if (areTilesOccupied(iX, iY) == false)
                {
                    int iDX = m_iPathfindingSrcX - iX;
                    int iDY = m_iPathfindingSrcY - iY;

                    int iDstSq = (iDX * iDX) + (iDY * iDY);

                    if (iDstSq < iClosestAlternative)
                    {
                        m_iPathfindingDstX = iX;
                        m_iPathfindingDstY = iY;
                        iClosestAlternative = iDstSq;
                    }
                }
            }

            if (iClosestAlternative == Integer.MAX_VALUE)
            {
                // no free tiles.

                return (false);
            }
        }
        else
        {
            m_iPathfindingDstX = iDstX;
            m_iPathfindingDstY = iDstY;
        }

        // This also catches an occupied destination whose chosen free neighbour is the source tile
        // itself.
        if (m_iPathfindingSrcX == m_iPathfindingDstX && m_iPathfindingSrcY == m_iPathfindingDstY)
        {
            System.out.println("Source and destination are the same...");
            return (false);
        }

        // the search grid is centred on the box around source and destination.
        if (m_iPathfindingSrcX <= m_iPathfindingDstX)
        {
            m_iPathfindingMinX = m_iPathfindingSrcX;

            iMaxX = m_iPathfindingDstX;
        }
        else
        {
            m_iPathfindingMinX = m_iPathfindingDstX;

            iMaxX = m_iPathfindingSrcX;
        }

        if (m_iPathfindingSrcY <= m_iPathfindingDstY)
        {
            m_iPathfindingMinY = m_iPathfindingSrcY;

            iMaxY = m_iPathfindingDstY;
        }
        else
        {
            m_iPathfindingMinY = m_iPathfindingDstY;

            iMaxY = m_iPathfindingSrcY;
        }

        dx = (iMaxX - m_iPathfindingMinX);
        dy = (iMaxY - m_iPathfindingMinY);

        // Both spans must be below the grid size so the box fits with room to centre it.
        if (dx >= m_iPathfindingGridSize || dy >= m_iPathfindingGridSize)
        {
            System.out.println("WARNING . entity is too far away from destination.");
            return (false);
        }

        // This centres the box in the grid, and both endpoints stay inside because ((size - d) >>
        // 1) + d stays below size when d < size. Example: source x 20, destination x 26, size 15
        // gives dx 6, min x 20 - 4 = 16, and local x 4 and 10.
        m_iPathfindingMinX -= (m_iPathfindingGridSize - dx) >> 1;

        m_iPathfindingMinY -= (m_iPathfindingGridSize - dy) >> 1;

        // translate source and destination.
        m_iPathfindingSrcX -= m_iPathfindingMinX;
        m_iPathfindingSrcY -= m_iPathfindingMinY;

        m_iPathfindingDstX -= m_iPathfindingMinX;
        m_iPathfindingDstY -= m_iPathfindingMinY;

        pStartNode = m_pathNodes[m_iPathfindingSrcY * 15 + m_iPathfindingSrcX];

        // the source node starts in the open list.
        pStartNode.m_iFlags = PathNode.kInOpenList | PathNode.kVisited;

        // These hold only if the previous search was closed with pathfindingEnd, which resets
        // every node left on a list.
        if (pStartNode.m_iParent != PathNode.kInvalidParent)
        {
            System.out.println("VASSERT failed ::pStartNode.m_iParent == kInvalidParent");
        }

        if (pStartNode.m_iCost != 0)
        {
            System.out.println("VASSERT failed ::pStartNode.m_iCost == 0");
        }

        if (pStartNode.m_iHeuristic != 0)
        {
            System.out.println("VASSERT failed ::pStartNode.m_iHeuristic == 0");
        }

        m_openList.insertLast(pStartNode);

        do
        {
            pParent = (PathNode) m_openList.removeFirst();

            if (pParent == null)
            {
                System.out.println("VASSERT failed ::pParent != null");
            }

            if ((pParent.m_iFlags & PathNode.kInOpenList) == 0)
            {
                System.out.println("VASSERT failed ::(pParent.m_iFlags & PathNode.kInOpenList) != 0");
            }

            pParent.m_iFlags &= ~PathNode.kInOpenList;

            // if we are at our destination, then we are done.
            if (pParent.m_iX == m_iPathfindingDstX && pParent.m_iY == m_iPathfindingDstY)
            {
                // The destination node goes back on the open list so that pathfindingEnd, which
                // resets only nodes found on the two lists, also clears its flags and parent
                // before the next search.
                m_openList.insertLast(pParent);

                return pathfinding_buildPath(pParent, path);
            }

            iParentIndex = pParent.m_iY * 15 + pParent.m_iX;

            for (i = 0; i < 4; i++)
            {
                iX = pParent.m_iX + kFacingOffsets[i][0];
                iY = pParent.m_iY + kFacingOffsets[i][1];

                // Neighbours are bounded by the grid size, not by 15.
                if (iX < 0 || iX >= m_iPathfindingGridSize || iY < 0 || iY >= m_iPathfindingGridSize)
                {
                    continue;
                }

                iIndex = iY * 15 + iX;

                pNode = m_pathNodes[iIndex];

                if (areTilesOccupied(m_iPathfindingMinX + iX, m_iPathfindingMinY + iY))
                {
                    // An occupied tile is marked visited and parked on the closed list, so it is
                    // tested once per search and is still reset by pathfindingEnd.
                    if ((pNode.m_iFlags & PathNode.kVisited) == 0)
                    {
                        pNode.m_iFlags |= PathNode.kVisited;
                        m_closedList.insertLast(pNode);
                    }

                    continue;
                }

                if ((pNode.m_iFlags & PathNode.kVisited) == 0)
                {
                    pNode.m_iFlags |= PathNode.kVisited | PathNode.kInOpenList;
                    // The parent must be set before scoring, because
                    // pathfinding_calculateHeuristic reads the parent's and grandparent's cost
                    // through it.
                    pNode.m_iParent = iParentIndex;
                    pNode.m_iHeuristic = pathfinding_calculateHeuristic(pNode);
                    pathfinding_insertSort(m_openList, pNode);
                    continue;
                }

                // A visited node that is off the open list is either closed or an occupied tile,
                // and it is never reopened.
                if ((pNode.m_iFlags & PathNode.kInOpenList) == 0)
                {
                    continue;
                }

                // A scratch node on pNode's tile is scored so that pNode keeps its stored parent,
                // cost and score unless the new score is lower. An improved node is removed and
                // reinserted to keep the open list sorted.
                m_fakePathNode.m_iParent = iParentIndex;
                m_fakePathNode.m_iX = pNode.m_iX;
                m_fakePathNode.m_iY = pNode.m_iY;

                m_fakePathNode.m_iHeuristic = pathfinding_calculateHeuristic(m_fakePathNode);

                if (m_fakePathNode.m_iHeuristic < pNode.m_iHeuristic)
                {
                    pNode.m_iParent = iParentIndex;
                    pNode.m_iHeuristic = m_fakePathNode.m_iHeuristic;
                    pNode.m_iCost = m_fakePathNode.m_iCost;
                    m_openList.remove(pNode);
                    pathfinding_insertSort(m_openList, pNode);
                }
            }

            m_closedList.insertLast(pParent);
        }
        while (m_openList.isEmpty() == false);

        return (false);
    }

    /**
     * Walks parent links back from the destination to the node whose parent is the start, and
     * writes only that first step into m_iSteps[0]. The start is the one node with kInvalidParent,
     * because every node reached through the open list gets a parent. Always returns true.
     */
    private boolean pathfinding_buildPath(PathNode pLastNode, Path path)
    {
        PathNode pStartNode = m_pathNodes[m_iPathfindingSrcY * 15 + m_iPathfindingSrcX];

        PathNode pNode = pLastNode;

        if (pStartNode == pNode)
        {
            System.out.println("VASSERT failed ::pStartNode != pNode");
        }

        for (;;)
        {
            if (pNode.m_iParent == PathNode.kInvalidParent)
            {
                System.out.println("VASSERT failed ::pNode.m_iParent != kInvalidParent");
            }

            PathNode pParent = m_pathNodes[pNode.m_iParent];

            if (pParent.m_iParent == PathNode.kInvalidParent)
            {
                // pParent is the start node, pNode is the first step.
                if (pParent.m_iX != pNode.m_iX)
                {
                    // The four step codes are 1 + 64 * i, where i is the direction's index in
                    // kFacingOffsets: right 1, up 65, down 129, left 193.
                    if (pParent.m_iX < pNode.m_iX)
                    {
                        path.m_iSteps[0] = 1;
                    }
                    else
                    {
                        path.m_iSteps[0] = 193;
                    }
                }
                else
                {
                    if (pParent.m_iY < pNode.m_iY)
                    {
                        path.m_iSteps[0] = 129;
                    }
                    else
                    {
                        path.m_iSteps[0] = 65;
                    }
                }

                break;
            }

            pNode = pParent;
        }

        return (true);
    }

    /**
     * Returns the path cost plus the Manhattan distance to the destination, and stores the cost in
     * pNode.m_iCost as a side effect. A step whose grandparent differs from the node on both axes
     * costs 8 instead of 1. Example: grandparent (2,2), parent (3,2), node (3,3) gives dx -1, dy
     * -1, so it costs 8.
     */
    private int pathfinding_calculateHeuristic(PathNode pNode)
    {
        int iCost;

        int dx, dy;

        if (pNode == null)
        {
            System.out.println("VASSERT failed ::pNode != null");
        }

        if (pNode.m_iParent == PathNode.kInvalidParent)
        {
            System.out.println("VASSERT failed ::pNode.m_iParent != kInvalidParent");
        }

        PathNode pParent = m_pathNodes[pNode.m_iParent];

        iCost = pParent.m_iCost;

        if (pParent.m_iParent == PathNode.kInvalidParent)
        {
            iCost += 1;
        }
        else
        {
            PathNode pGrandParent;

            pGrandParent = m_pathNodes[pParent.m_iParent];

            dx = pGrandParent.m_iX - pNode.m_iX;
            dy = pGrandParent.m_iY - pNode.m_iY;

            if (dx != 0 && dy != 0)
            {
                // a turn costs more than going straight.
                iCost += 8;
            }
            else
            {
                iCost += 1;
            }
        }

        pNode.m_iCost = iCost;

        int iETA = Math.abs(pNode.m_iX - m_iPathfindingDstX) + Math.abs(pNode.m_iY - m_iPathfindingDstY);

        return (iCost + iETA);
    }

    /**
     * Inserts before the first node whose score is greater or equal, so among equal scores the
     * newest node comes first. Example: scores 3,5,7 plus a new 5 give 3, new 5, 5, 7.
     */
    private static void pathfinding_insertSort(vLinkedList pList, PathNode pInsert)
    {
        if (pList == null)
        {
            System.out.println("VASSERT failed ::pList != null");
        }

        if (pInsert == null)
        {
            System.out.println("VASSERT failed ::pInsert != null");
        }

        vNode pListNode;
        PathNode pNode;

        // list is ordered low to high heuristic.
        for (pListNode = pList.m_pFirst; (pListNode != null); pListNode = pListNode.m_pNext)
        {
            pNode = (PathNode) pListNode;

            if (pNode.m_iHeuristic >= pInsert.m_iHeuristic)
            {
                break;
            }
        }

        if (pListNode != null)
        {
            pList.insertBefore(pInsert, pListNode);

            return;
        }

        pList.insertLast(pInsert);
    }

    /**
     * Weapon indices run 0 to 11. The getters read these m_kWeaponData columns: 8 reload time, 2
     * range, 7 clip size, 9 max ammo, 10 burst count.
     */
    public final int projectile_getReloadTime(int iWeapon)
    {
        if (iWeapon < 0 || iWeapon >= 12)
        {
            System.out.println("VASSERT failed ::iWeapon >= kWeaponType_None && iWeapon < kWeaponType_Count");
        }

        return m_kWeaponData[iWeapon][8];
    }

    private int projectile_getRange(int iWeapon)
    {
        if (iWeapon < 0 || iWeapon >= 12)
        {
            System.out.println("VASSERT failed ::iWeapon >= kWeaponType_None && iWeapon < kWeaponType_Count");
        }

        return m_kWeaponData[iWeapon][2];
    }

    public final int projectile_getClipSize(int iWeapon)
    {
        if (iWeapon < 0 || iWeapon >= 12)
        {
            System.out.println("VASSERT failed ::iWeapon >= kWeaponType_None && iWeapon < kWeaponType_Count");
        }

        return m_kWeaponData[iWeapon][7];
    }

    public final int projectile_getMaxAmmo(int iWeapon)
    {
        if (iWeapon < 0 || iWeapon >= 12)
        {
            System.out.println("VASSERT failed ::iWeapon >= kWeaponType_None && iWeapon < kWeaponType_Count");
        }

        return m_kWeaponData[iWeapon][9];
    }

    private int projectile_getBurstCount(int iWeapon)
    {
        if (iWeapon < 0 || iWeapon >= 12)
        {
            System.out.println("VASSERT failed ::iWeapon >= kWeaponType_None && iWeapon < kWeaponType_Count");
        }

        return m_kWeaponData[iWeapon][10];
    }

    /**
     * Unknown weapon numbers are logged and give 0, which is distinct from the -1 and 1 groups.
     */
    public static int projectile_getAttackType(int iSelectedWeapon)
    {
        switch (iSelectedWeapon)
        {
            case 0:
            case 6:
            case 7:
            case 11:
                return -1;

            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 8:
            case 9:
            case 10:
                return 1;

            default:
                System.out.println("character_getAttackType . unknown weapon type.");
                System.out.println("VASSERT failed ::false");
                return 0;
        }
    }
    // X and Y reference offsets per object frame
    /**
     * Per-frame reference points, indexed in step with m_objectImages.
     */
    private static final byte[] m_aiObjectRefX =
    {
        -2, 0, 0, -1, -3, -3, 5, 0, 6, 6, 0, 0, 0, 0, 0, -2, 0, 0, 0, -6, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 24, 24, 0, -4, 2, -3, 0, 0, 0, 0, 0, -4, -1, 0, -2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    private static final byte[] m_aiObjectRefY =
    {
        23, 23, 37, 25, 26, 17, 90, 34, 48, 48, 46, 26, 26, 26, 18, 33, 28, 49, 36, 17, 50,
        50, 50, 50, 12, 66, 66, 66, 45, 63, 63, 36, 27, 26, 32, 50, 50, 50, 50, 24, 43, 27, 47, 23, 13, 13, 13,
        13, 13, 9, 7, 9, 9, 18, 12, 9, 0
    };
	// Camera.
	// global values, not state.
    public boolean m_bLookAhead;
    public boolean m_bRespawnMarcus;
	// pause requested to take effect later
    boolean m_bDeferredPause;
    // Attacking character, cached by projectile_getDamageDone()
    // Attacker cached by getDamageDone
    protected Entity m_pCachedCharacterAttack;
    protected boolean m_bInfoOnly;
	/** Level to load over several idle calls, or -10 when no load is pending. */
    protected int m_iDeferredBeginLevel;
    protected int m_iDeferredBeginSpawnPoint;
    protected boolean m_bDeferredBeginNewInstances;
    protected int m_iDeferedLoadStage;
    protected int m_iActualLevel;
    protected boolean m_bIsRandomMission;
    protected int m_iBeginLevel;
	/* Current inventory selection, or -1 when the inventory is closed. */
    // Item index currently hovered in the character inventory screen
    public int m_iCurrentInventorySelection;
    protected boolean m_bLevelLoadedInitialized;
	// state
    public boolean m_bIsNewGame;
    public long m_iFileTime;
    int m_iCurrentSlotIndex;
    int m_iShakeCameraUntil;
	/**
	 * 16.16 fixed point, where 0x10000 is one tile. These hold the smoothed camera position before
	 * any shake.
	 */
    int m_fpCameraX;
    int m_fpCameraY;
    // Inventory list currently being viewed in inventory screen
    public int m_iCurrentInventoryList;
    boolean m_bShowMapWindow;
    boolean m_bShowArmory;
    boolean m_bShowTraining;
    boolean m_bShowPawnShop;
    boolean m_bShowEvidencePawnShop;
    boolean m_bShowPayrollClerk;
    boolean m_bShowEvidenceClerk;
    int m_iPreviousLevel;
    int m_iDeferredLevelRequest;
    int m_iDeferredSpawnPoint;
    // Numeric ID for the storyline mission that is currently active
    int m_iStoryLineMission;
    boolean m_bDeferredMapWindow;
    boolean m_bExit;
    public int m_iDisplayMissionSuccessUntil;
    public int m_iDisplayMissionFailureUntil;
    int m_iCurrentNotificationID;
    public int m_iDisplayNotificationTime;
    public int m_iScrollingState;
    int m_iCheatFlags;
    public boolean m_bHideNotificationWindow;
    public boolean m_bResetPointText;
    private static final byte[] terrainImageMap =
    {
        0, 1, 2,
        3, 4, 5,
        3, 4, 5,
        3, 4, 5,
        6, 7, 8,
        9, 10, 11,
        12, 13, 14,
        15, 16, 17,
        17, 17, -1,
        18, 18, 18,
        19, 20,
    };
    int m_iPathfindingSrcX,  m_iPathfindingSrcY,  m_iPathfindingDstX,  m_iPathfindingDstY;
    /**
     * These give the world tile of local cell (0,0); local coordinates plus these are what
     * areTilesOccupied receives.
     */
    int m_iPathfindingMinX,  m_iPathfindingMinY;
    boolean m_bPathReady;
    protected static vRect s_markerRect = new vRect();
	// set by the line of sight tests when only a crouched view gets through
    // Set when a line of sight crosses a tile that only blocks crouched entities
    private static boolean m_bCrouchedOnly;
    int m_iWeaponSpriteFile;
    int m_iWeaponSpriteImage;
    int m_iWeaponSpriteData;
    protected static vRect m_paintRectA = new vRect();
    protected static vRect m_paintRectB = new vRect();
    protected static vVector3 s_origin = new vVector3();

    //
    //  ** Projectiles. **
    //

    //
    // Projectile Functions.
    //
    private static void projectile_deferredInit( Entity pEntity, int iTime )
    {
        // Type 2 becomes an animated decal, types 3 and 4 show a fixed weapon frame, and type 5
        // animates by the owner's facing. Every other type, including bullets 0 and 1, stays
        // invisible.
        int iProjectileType = pEntity.getProperty( 0 );
        if( iProjectileType == 2 )
        {
            Game g = (Game) pEntity.m_pEngine;
            vSprite sprite = new vSprite( g.m_decalSprite );
            sprite.setAnimation( 7, iTime );
            pEntity.setUserSprite( 0, sprite, g.m_iDecalSpriteFile, g.m_iDecalSpriteImage, g.m_iDecalSpriteData, -1 );
            pEntity.setVisible( true );
            pEntity.m_fpSortBias = 65534;
            pEntity.updateCache();

            // Set bb
            setBoundingBoxFromSprite( pEntity, sprite );
        }
        else if( iProjectileType == 3 ||
                 iProjectileType == 4 )
        {
            Game g = (Game) pEntity.m_pEngine;

            // Create sprite
            vSprite sprite = new vSprite( g.m_weaponSprite );
            if( iProjectileType == 3 )
            {
                sprite.setFrame( 99 );
            }
            else
            {
                sprite.setFrame( 98 );
            }
            pEntity.setUserSprite( 0, sprite, g.m_iWeaponSpriteFile, g.m_iWeaponSpriteImage, g.m_iWeaponSpriteData, -1 );
            pEntity.setVisible( true );
            pEntity.m_fpSortBias = 65534;
            pEntity.updateCache();

            // Set bb
            setBoundingBoxFromSprite( pEntity, sprite );
        }
        else if( iProjectileType == 5 )
        {
            Game g = (Game) pEntity.m_pEngine;

            // Create sprite
            vSprite sprite = new vSprite( g.m_weaponSprite );

            // Pick the animation from the owner's facing
            Entity pOwner = pEntity.getUserEntity( 0 );
            if( pOwner == null )
            {
                System.out.println( "VASSERT failed ::pOwner != null" );
            }
            // Facings 0 and 3 use animation 0, and facings 1 and 2 use animation 1.
            if( (pOwner.getFacing() == 0) ||
                (pOwner.getFacing() == 3) )
            {
                sprite.setAnimation( 0, iTime );
            }
            else
            {
                sprite.setAnimation( 1, iTime );
            }
            pEntity.setUserSprite( 0, sprite, g.m_iWeaponSpriteFile, g.m_iWeaponSpriteImage, g.m_iWeaponSpriteData, -1 );

            pEntity.setVisible( true );
            pEntity.m_fpSortBias = 65534;
            pEntity.updateCache();

            // Set bb
            setBoundingBoxFromSprite( pEntity, sprite );
        }
        else
        {
            pEntity.setVisible( false );
        }
    }

    private Entity projectile_fire( Entity pEntity, int iTime ) throws IOException
    {
        Entity pOutProjectile = null;
        System.out.println( "projectile_fire -- " + iTime );
        if( !character_isCharacter( pEntity ) )
        {
            System.out.println( "VASSERT failed ::character_isCharacter( pEntity )" );
        }

        //
        // Get weapon data.
        //
        int iWeaponFired = pEntity.getProperty( 6 );

        //
        // Deduct Ammo.
        //
        int iClipCount = pEntity.getProperty( 38 + iWeaponFired );
        // An empty clip fires nothing, leaves reload timers and state untouched, and returns null.
        // The decremented count is stored at once, so a clip of 1 reaches 0 here and triggers the
        // clip reload below.
        if( iClipCount == 0 )
        {
            // Clip is empty.
            System.out.println( "Clip is empty..." );
            return( null );
        }
        pEntity.setProperty( 38 + iWeaponFired, --iClipCount );

        //
        // Play firing sound.
        //
        switch( iWeaponFired )
        {
            case 1:
            case 3:
            case 4:
            case 10:
                System.out.println( "m_tc2.m_iSoundState = " + m_tc2.m_iSoundState );

                int iState = m_tc2.m_iSoundState;

                // The shot sound plays only for weapons 1, 3, 4 and 10, and only while the sound
                // state is 0.
                if( iState == 0 )
                {
                    m_tc2.playSound( 1, 0 );
                }
                break;

            default:
                break;
        }

        //
        // Set reload and next fire time.
        //
        int iReloadTime = Math.max( m_kWeaponData[iWeaponFired][6], 64 );

        // If emptied clip, add clip time.
        if( iClipCount == 0 )
        {
            System.out.println( "Just emptied the clip..." + iTime );
            // An emptied clip waits for the longer of the per-shot reload (at least 64) and the
            // clip reload in column 8.
            int iClipReloadTime = m_kWeaponData[iWeaponFired][8];
            if( iClipReloadTime > iReloadTime )
            {
                iReloadTime = iClipReloadTime;
            }
        }

        if( iReloadTime <= 0 )
        {
            System.out.println( "VASSERT failed ::iReloadTime > 0" );
        }
        // Reload is added to the later of the stored next-fire time and now, so shots queue behind
        // a pending reload. For example, stored 1000, now 900, reload 64 gives 1064; stored 800
        // gives 964.
        int iNextTime = Math.max( pEntity.getProperty( 50 + iWeaponFired ), iTime );
        pEntity.setProperty( 50 + iWeaponFired, iNextTime + iReloadTime );

        // Move to firing state.
        pEntity.setProperty( 14, iTime + 200 );

        //
        // Fire projectile.
        //

        // Determine projectile speed.
        int iProjectileType = m_kWeaponData[iWeaponFired][4];
        int fpSpeed = m_kWeaponData[iWeaponFired][5];

        // Determine range.
        int iRange = m_kWeaponData[iWeaponFired][2];
        // A range of 0 means unlimited. The clamp below is skipped, and projectile_onTimeSlice
        // skips its range check when property 6 is 0.
        int iRangeSq = iRange * iRange;

        // Get target.
        Entity pTarget = pEntity.getUserEntity( 1 );
        // This is cleared first, so a facing outside 0–3 gives zero velocity. z stays 0 for
        // untargeted shots, which keeps them flat, because the arc is skipped when property 8 is
        // 0.
        s_speed.setEmpty();
        if( pTarget == null )
        {
            // No target. Use current facing.
            switch( pEntity.getFacing() ) {
                case 0:
                    s_speed.x = fpSpeed;
                    break;
                case 1:
                    s_speed.y = -fpSpeed;
                    break;
                case 2:
                    s_speed.y = fpSpeed;
                    break;
                case 3:
                    s_speed.x = -fpSpeed;
                    break;
            }
        }
        else
        {
            // Calculate parabolic trajectory.
            s_v.x = pTarget.getX() - pEntity.getX();
            s_v.y = pTarget.getY() - pEntity.getY();
            s_v.z = 0;
            int fpMagnitude = s_v.normalize();

            // Clamp distance to range if target is further.
            if( iRangeSq != 0 )
            {
                int iMagnitudeSq = vBaseCanvas.toInt( vBaseCanvas.mul( fpMagnitude, fpMagnitude ) );
                if( iMagnitudeSq > iRangeSq )
                {
                    fpMagnitude = vBaseCanvas.intToFP( iRange );
                }
                else if( iMagnitudeSq < iRangeSq )
                {
                    // A target inside range shrinks the stored range to the target's distance, so
                    // the projectile stops, and explosives go off, at the target instead of flying
                    // on. A target beyond range clamps the magnitude instead, so the arc is worked
                    // out for maximum range.
                    iRangeSq = iMagnitudeSq;
                }
            }

            // Calculate velocity vector.
            s_v.scale( fpSpeed );
            s_speed.x = s_v.x;
            s_speed.y = s_v.y;

            // Calculate Z axis.
            int fpTimeIntersect = vBaseCanvas.div( fpMagnitude, fpSpeed );
            int fpTimeIntersectSq = vBaseCanvas.mul( fpTimeIntersect, fpTimeIntersect );
            int fpArcTerm = -116523 - vBaseCanvas.mul( -107042, fpTimeIntersectSq );
            // The vertical speed is chosen so that the height formula in projectile_onTimeSlice,
            // 116523 + vz*t - 107042*t², returns to zero at t = fpTimeIntersect. Substituting vz =
            // (-116523 + 107042*t²)/t cancels every term, so both constants must stay identical in
            // the two methods.
            s_speed.z = vBaseCanvas.div( fpArcTerm, fpTimeIntersect );
        }

        // Spawn projectiles.
        int iNumEntities;
        switch( iWeaponFired )
        {
            case 4:
                // Weapon 4 fires a spread of five, and every other weapon fires one.
                iNumEntities = 5;
                break;

            default:
                iNumEntities = 1;
                break;
        }

        int i, x, y;
        for( i = 0; i < iNumEntities; i++ )
        {
            //
            // Spawn projectile.
            //

            // Create payload.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream( bos );
            // projectile_getDamageDone checks this same template id to recognise a projectile
            // attacker, so the two must change together. Each spawn gets a freshly built stream.
            dos.writeInt( 2146321141 );
            dos.writeInt( 0 );
            // writeByte keeps only the low 8 bits of each tile coordinate.
            dos.writeByte( pEntity.m_iTileX );              // Tile X
            dos.writeByte( pEntity.m_iTileY );              // Tile Y
            dos.writeByte( 0 );              // No properties
            dos.writeByte( 0 );              // 0 user properties
            ByteArrayInputStream bis = new ByteArrayInputStream( bos.toByteArray() );
            DataInputStream dis = new DataInputStream( bis );

            // Spawn
            Entity pProjectile = pEntity.m_pEngine.spawnEntity( dis, iTime );
            x = s_speed.x;
            y = s_speed.y;
            if( i > 0 )
            {
                // Spread the extra projectiles.
                if( x != 0 )
                {
                    if( i < 3 )
                    {
                        // Extra projectiles replace the cross component with a fraction of the
                        // main one. With x = 65536, y = 0: i=1 gives y = -16384, i=2 gives -8192,
                        // i=3 gives 16384, i=4 gives 8192. That is two on each side, the inner
                        // pair nearer the centre line.
                        y = -x >> ( 1 + i );
                    }
                    else
                    {
                        y = x >> ( 1 + i - 2 );
                    }
                }
                else
                {
                    if( i < 3 )
                    {
                        x = -y >> ( 1 + i );
                    }
                    else
                    {
                        x = y >> ( 1 + i - 2 );
                    }
                }
            }
            else
            {
                // Keep track of original projectile.
                pOutProjectile = pProjectile;
            }

            // Set properties:
            pProjectile.setProperty( 0, iProjectileType );
            // Projectile property layout: 0 type, 1 and 2 horizontal velocity, 8 vertical speed, 3
            // weapon, 4 and 5 firing position, 6 squared range in fixed point (0 = unlimited), 9
            // spawn time. projectile_onTimeSlice, projectile_onRender and projectile_getDamageDone
            // read these slots.
            pProjectile.setProperty( 1, x );
            pProjectile.setProperty( 2, y );
            pProjectile.setProperty( 8, s_speed.z );
            pProjectile.setProperty( 3, iWeaponFired );
            pProjectile.setProperty( 4, pEntity.getX() );
            pProjectile.setProperty( 5, pEntity.getY() );
            pProjectile.setProperty( 6, vBaseCanvas.intToFP( iRangeSq ) );
            // The owner set next must be in place before projectile_deferredInit, which reads its
            // facing for type 5. The hit test uses the owner to skip the shooter, and damage uses
            // it to find the attacker.
            pProjectile.setProperty( 9, iTime );

            // Remember who fired it.
            pProjectile.setUserEntity( 0, pEntity );

            // Start slightly ahead of the shooter.
            if( iWeaponFired == 5 )
            {
                // Update position.
                s_vProjPos = pProjectile.m_position;
                boolean bUpdatePos = false;
                // s_vProjPos aliases the projectile's own position, so it moves directly. Only
                // weapon 5 is nudged, by a fixed step on each axis with nonzero speed. updateCache
                // then refreshes the tile coordinates.
                if( s_speed.x > 0 ) { s_vProjPos.x += 52429; bUpdatePos = true; }
                else if( s_speed.x < 0 ) { s_vProjPos.x -= 52429; bUpdatePos = true; }
                if( s_speed.y > 0 ) { s_vProjPos.y += 52429; bUpdatePos = true; }
                else if( s_speed.y < 0 ) { s_vProjPos.y -= 52429; bUpdatePos = true; }
                if( bUpdatePos )
                {
                    pProjectile.updateCache();
                }
            }

            // Do deferred init & scene attach.
            projectile_deferredInit( pProjectile, iTime );
        }

        return( pOutProjectile );
    }

    private static void projectile_explode( Entity pEntity, int iTime ) throws IOException
    {
        // Spawn damage.
        int iProjectileType = pEntity.getProperty( 0 );

        // Calculate bounds.
        int iMinX = pEntity.m_iTileX - 1;
        // This covers a 3×3 block of tiles around the projectile, because the max bounds are
        // exclusive.
        int iMinY = pEntity.m_iTileY - 1;
        int iMaxX = pEntity.m_iTileX + 2;
        int iMaxY = pEntity.m_iTileY + 2;

        Game g = (Game) pEntity.m_pEngine;

        int x, y;
        int iDecalType;
        if( iProjectileType == 3 )
        {
            iDecalType = 11;
        }
        else
        {
            iDecalType = 2;
        }

        for( x = iMinX; x < iMaxX; x++ )
        {
            for( y = iMinY; y < iMaxY; y++ )
            {
                // Find and damage entities:
                Entity pBlownUp = null;
                while( ( pBlownUp = g.getEntityIntersectingLocation( x, y, pBlownUp ) ) != null )
                {
                    // The projectile itself is skipped. Only entities with one of the 0x70000 flag
                    // bits receive the damage event.
                    if( ( pBlownUp != pEntity ) && ( ( pBlownUp.m_iFlags & 0x70000 ) != 0 ) )
                    {
                        sendEventToEntity( pEntity, pBlownUp, (byte) 8, iTime );
                    }
                }

                // Spawn explosion tile.
                s_expPos.x = vBaseCanvas.intToFP( x ) - 32768 + g.m_tc2.getRandom( 65536 );
                // The random offset is centred on the tile coordinate, so the decals don't line up
                // in a grid.
                s_expPos.y = vBaseCanvas.intToFP( y ) - 32768 + g.m_tc2.getRandom( 65536 );
                s_expPos.z = 0;
                spawnDecal( pEntity, s_expPos, iDecalType, iTime );
            }
        }

        // Spawn AI explosion.
        s_dmgPos.set( pEntity.getX() - 65536, pEntity.getY() + 65536, 0 );
        spawnDecal( pEntity, s_dmgPos, 12, iTime );
    }

    private int projectile_getDamageDone( Entity pAttacker )
    {
        // Calculate base damage.
        int iWeaponType = 0;
        int iAttackTemplateCRC32 = ( pAttacker.m_definition.m_iTemplateCRC32 );
        int iCheatMultiplier = 1;
        if( iAttackTemplateCRC32 == 2146321141 )
        {
            iWeaponType = pAttacker.getProperty( 3 );
            // The attacking character is cached only when the attacker is a projectile. For the
            // other template, the value left by an earlier call is used below, so it must already
            // be set.
            m_pCachedCharacterAttack = pAttacker.getUserEntity( 0 );
        }
        else if( iAttackTemplateCRC32 == -520539526 )
        {
            iWeaponType = pAttacker.getProperty( 6 );
        }

        int iDmg = m_kWeaponData[iWeaponType][0];
        int iDmgMultiplier;
        if( projectile_getAttackType( iWeaponType ) == 1 )
        {
            // Attack type 1 scales with the attacker's property 1, and any other type with
            // property 2.
            iDmgMultiplier = ( m_pCachedCharacterAttack.getProperty( 1 ) );
        }
        else
        {
            iDmgMultiplier = ( m_pCachedCharacterAttack.getProperty( 2 ) );
        }
        if( ( m_pCachedCharacterAttack.m_definition.m_iDefinitionCRC32 == -869587791 ) && isCheatEnabled( 2 ) )
        {
            iCheatMultiplier = 2;
        }

        // For example, base 10, per-point 3 and multiplier 4 give (10 + 12) * 1 = 22, or 44 with
        // the cheat.
        return ( iDmg + iDmgMultiplier * m_kWeaponData[iWeaponType][1] ) * iCheatMultiplier;
    }


    private static void projectile_onInit( Entity pEntity, int iTime, int iOpenEvent )
    {
        // A zero open event skips setup, leaving sprite and visibility as they were.
        if( iOpenEvent != 0 )
        {
            projectile_deferredInit( pEntity, iTime );
        }
    }

    private static void projectile_onProcess( Entity pEntity, int iTime, int fpElapsedTime, Object unused ) throws IOException
    {
        // Update position.
        if( pEntity.isDead() )
        {
            return;
        }

        // Detect fast projectiles, and slice into smaller time slices.
        int fpSpeedX = vBaseCanvas.mul( pEntity.getProperty( 1 ), fpElapsedTime );
        int fpSpeedY = vBaseCanvas.mul( pEntity.getProperty( 2 ), fpElapsedTime );
        int fpMax;
        if( ( fpMax = Math.max( Math.abs( fpSpeedX ), Math.abs( fpSpeedY ) ) ) > 65536 )
        {
            // We're moving more than a tile on 1 time slice!!
            int iNumIterations;
            // The number of slices is one more than the whole number of tiles moved. For example,
            // 2.5 tiles (163840) gives the integer part of 229376, which is 3.
            iNumIterations = vBaseCanvas.toInt( fpMax + 65536 );
            int fpNumIterations = vBaseCanvas.intToFP( iNumIterations );

            // Call this on smaller movements
            int fpDeltaT;
            int iDeltaT;
            fpDeltaT = vBaseCanvas.div( fpElapsedTime, fpNumIterations );
            iDeltaT = vBaseCanvas.toInt( vBaseCanvas.mul( fpDeltaT, 65536000 ) );
            // The time is rewound by the total of all slices, so each slice runs at the time the
            // projectile would reach it.
            iTime -= ( iDeltaT * iNumIterations );  // Minus delta time since we increment by delta time in the loop
            int i;
            for( i = 0; i < iNumIterations; i++ )
            {
                projectile_onTimeSlice( pEntity, iTime, fpDeltaT );
                // If this projectile hit something than stop moving.
                if( pEntity.isDead() )
                {
                    // A projectile that hit something must not keep moving in later slices.
                    break; // Get out of this for loop
                }
                iTime += iDeltaT;
            }
        }
        else
        {
            projectile_onTimeSlice( pEntity, iTime, fpElapsedTime );
        }
    }

    private static void projectile_onRender( Entity pEntity, Object graphics )
    {
        Game g = (Game) pEntity.m_pEngine;
        vGraphics gr = (vGraphics) graphics;

        int iPixelX = pEntity.m_iScreenX + ( g.m_iTilePixelX >> 1 );
        int iPixelY = pEntity.m_iScreenY - ( g.m_iTilePixelY >> 1 );

        // Blit.
        vSprite pSprite = pEntity.getUserSprite( 0 );
        int iProjectileType = pEntity.getProperty( 0 );

        // The ground position is kept before the height offset so the marker below sits under the
        // projectile.
        int iRawY = iPixelY; // Keep the raw y value
        // Take the projectile height into consideration
        if( pEntity.getZ() != 0 )
        {
            iPixelY -= vBaseCanvas.toShort( vBaseCanvas.mul( pEntity.getZ(), 1400026 ) );
        }

        if( (pSprite.m_iAnim != -1) && (iProjectileType != 5) )
        {
            iPixelY -= 25;
            pSprite.paint( gr, iPixelX, iPixelY );
        }
        else
        {
            iPixelY -= 25;
            pSprite.paint( gr, iPixelX, iPixelY );

            // Draw a small marker at ground level.
            s_markerRect.set( iPixelX - 2, iRawY - 2, 4, 4 );
            // Type 5 projectiles and sprites with no animation also get a ground marker.
            gr.fillRect( s_markerRect, 0x404040 );
        }
    }

    private static void projectile_onTimeSlice( Entity pEntity, int iTime, int fpTimeSlice ) throws IOException
    {
        // update position.
        int iProjectileType = pEntity.getProperty( 0 );
        boolean bExplodes = ( iProjectileType == 3 || iProjectileType == 4 );

        // s_positionVect aliases the entity position, so the moves below change the entity
        // directly. s_origin keeps the position before the move, for decals.
        s_positionVect = pEntity.m_position;

        s_origin.set( s_positionVect );

        // Move the projectile.
        s_positionVect.x += vBaseCanvas.mul( pEntity.getProperty( 1 ), fpTimeSlice );
        s_positionVect.y += vBaseCanvas.mul( pEntity.getProperty( 2 ), fpTimeSlice );

        // Adjust height along the arc.
        int fpSpeedZ = pEntity.getProperty( 8 );
        if( fpSpeedZ != 0 )
        {
            int iLifeTime = iTime - pEntity.getProperty( 9 );
            int fpLifeMilli = vBaseCanvas.mul( vBaseCanvas.intToFP( iLifeTime ), 66 );
            int fpLifeMilliSq = vBaseCanvas.mul( fpLifeMilli, fpLifeMilli );
            // This uses the same two constants as projectile_fire. With the vertical speed set
            // there, the height is back at zero when the projectile has covered the target
            // distance. Time counts from the spawn time in property 9.
            s_positionVect.z = 116523 +
                               vBaseCanvas.mul( fpSpeedZ, fpLifeMilli ) +
                               vBaseCanvas.mul( -107042, fpLifeMilliSq );
        }

        // have we exceeded range?
        int fpRangeSq = pEntity.getProperty( 6 );
        if( fpRangeSq != 0 )
        {
            int fpDeltaX = pEntity.getX() - pEntity.getProperty( 4 );
            int fpDeltaY = pEntity.getY() - pEntity.getProperty( 5 );
            int fpDistSq = vBaseCanvas.mul( fpDeltaX, fpDeltaX ) +
                           vBaseCanvas.mul( fpDeltaY, fpDeltaY );
            if( fpDistSq >= fpRangeSq )
            {
                if( bExplodes )
                {
                    projectile_explode( pEntity, iTime );
                }
                pEntity.markAsDead();
            }
        }

        // The old tile must be read before updateCache so that bNewTile can detect a tile change.
        int iOldTileX = pEntity.m_iTileX;
        int iOldTileY = pEntity.m_iTileY;

        // update the cache.
        pEntity.updateCache();

        // have we hit anything?
        if( !pEntity.isDead() )
        {
            Game g = (Game) pEntity.m_pEngine;
            if( g.doesWorldBlockProjectile( pEntity.m_iTileX, pEntity.m_iTileY ) )
            {
                if( bExplodes )
                {
                    // Spawn explosion effect.
                    projectile_explode( pEntity, iTime );
                }
                pEntity.markAsDead();

                // Spawn decal for small projectiles only.
                if( ( iProjectileType == 0 ||
                      iProjectileType == 1 ) )
                {
                    // Don't add decal to the pEntity.m_position that we moved to, add it where the bullet was.
                    spawnDecal( pEntity, s_origin, 1, iTime );
                }
            }
            else
            {
                // Check for AI collisions.
                int iTileX = pEntity.m_iTileX;
                int iTileY = pEntity.m_iTileY;
                if( g.areTilesOccupied( iTileX, iTileY ) )
                {
                    Entity pOwner = pEntity.getUserEntity( 0 );

                    // Check to see if the projectile has moved to a new tile
                    final boolean bNewTile = ( iTileX != iOldTileX ) || ( iTileY != iOldTileY );

                    final byte bTile = g.getTile( iTileX, iTileY );
                    final int iTileType = bTile & 0x1f;

                    // The low five bits of the tile hold its type. This value marks the
                    // projectile the same way a missed roll does below.
                    if( iTileType == 13 )
                    {
                        pEntity.setProperty( 7, 1 );
                    }

                    // Find first AI on tile
                    Sector pSector = pEntity.m_pSector;
                    vNode pNode = pSector.m_entities.m_pFirst;
                    for( ; pNode != null; pNode = pNode.m_pNext )
                    {
                        Entity pHaveHit = (Entity) pNode;

                        if( ( pHaveHit == pEntity ) || ( pHaveHit == pOwner ) )
                        {
                            // Skip self, and owner
                            continue;
                        }

                        // Filter out entities of the wrong kind
                        if( ( pHaveHit.m_iFlags & 0x60000 ) == 0 )
                        {
                            continue;
                        }

                        //  rough check AI is on same tile.
                        if( ( pHaveHit.m_iTileX > iTileX ) ||
                                ( ( pHaveHit.m_iTileX + pHaveHit.m_iWidth ) <= iTileX ) ||
                                ( pHaveHit.m_iTileY < iTileY ) ||
                                ( ( pHaveHit.m_iTileY - pHaveHit.m_iHeight ) >= iTileY ) )
                        {
                            continue; // not on same tile.
                        }

                        // Determine whether the AI should stop the projectile.
                        boolean bHit = false;
                        // Entities with this flag always stop the projectile. Others get one
                        // chance roll, and only on the slice that enters a new tile, so a slow
                        // projectile isn't rolled on every frame.
                        if( ( pHaveHit.m_iFlags & 0x20000 ) != 0 )
                        {
                            bHit = true;
                        }
                        else if( bNewTile )
                        {
                            if( ( pHaveHit.m_definition.m_iTemplateCRC32 ) == -710943524 )
                            {
                                // A random roll decides whether the projectile is stopped.
                                int iChance = pHaveHit.getProperty( 3 );
                                // Property 3 holds the stop chance, compared against a roll of
                                // getRandom(100).
                                bHit = g.m_tc2.getRandom( 100 ) < iChance;
                            }
                            else
                            {
                                System.out.println( "VASSERT failed ::false" );
                            }

                            // A missed roll marks the projectile. From then on, characters it
                            // reaches are only hurt when their property 62 is 0.
                            if( !bHit )
                            {
                                // Mark projectile as hitting a stack of entities.
                                pEntity.setProperty( 7, 1 );
                            }
                        }
                        if( bHit )
                        {
                            // Explode and die, or hurt.
                            if( bExplodes )
                            {
                                // An explosive ends at the first entity that stops it. The break
                                // also prevents any further hits in this sector.
                                projectile_explode( pEntity, iTime );
                                pEntity.markAsDead();
                                break;
                            }
                            else
                            {
                                // Does the projectile STILL hit the selected entity?
                                bHit = true;
                                if( character_isCharacter( pHaveHit ) )
                                {
                                    if( pEntity.getProperty( 7 ) != 0 )
                                    {
                                        bHit = pHaveHit.getProperty( 62 ) == 0;
                                    }
                                }
                                else
                                {
                                    if( iProjectileType == 0 ||
                                        iProjectileType == 1 )
                                    {
                                        boolean bShowBulletHole = false;
                                        if( ( pHaveHit.m_definition.m_iTemplateCRC32 ) == -710943524 )
                                        {
                                            // Bullet holes appear on non-characters only for small
                                            // projectiles (types 0 and 1), and only when the
                                            // entity's property 2 is set. They are placed at the
                                            // position before the move.
                                            bShowBulletHole = pHaveHit.getProperty( 2 ) != 0;
                                        }
                                        else if( ( pHaveHit.m_definition.m_iTemplateCRC32 ) == 231135088 )
                                        {
                                            bShowBulletHole = pHaveHit.getProperty( 2 ) != 0;
                                        }
                                        else
                                        {
                                            System.out.println( "VASSERT failed ::false" );
                                        }

                                        if( bShowBulletHole )
                                        {
                                            spawnDecal( pHaveHit, s_origin, 1, iTime );
                                        }
                                    }
                                }

                                if( bHit )
                                {
                                    sendEventToEntity( pEntity, pHaveHit, (byte) 8, iTime );
                                    pEntity.markAsDead();
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Animate / move on to next sprite.
        if( pEntity.isVisible() )
        {
            vSprite pSprite = pEntity.getUserSprite( 0 );
            // When the animation has run out, type 2 switches to its follow-on animation 8. Other
            // types keep their last frame.
            if( !pSprite.setTime( iTime ) )
            {
                if( pSprite.isFinished() )
                {
                    if( iProjectileType == 2 )
                    {
                        // Switch to animation 8 once finished
                        pSprite.setAnimation( 8, 0 );
                    }
                }
            }
        }
    }

	private void mission01_miniBoss_Taken( int iTime ) throws IOException
	{
		Sector pSector;
		Entity pEntity;
		vNode pS, pNode;

		// Make the listed AI types surrender.
		//
		pS = m_sectors.m_pFirst;
        for( ; pS != null; pS = pS.m_pNext )
		{
			pSector = (Sector)pS;

			pNode = pSector.m_entities.m_pFirst;
            for( ; pNode != null; pNode = pNode.m_pNext )
			{
				pEntity = (Entity)pNode;

				switch( pEntity.m_definition.m_iDefinitionCRC32 )
				{
					case -47247768:
					case 1680236498:
					case -852606780:
					case -652737603:
					case -709570442:
					case 150034435:
					case 1903537310:
					case -2100702537:
						// Only listed definitions surrender, and only when property 3 is above 0
						// and properties 20 and 66 are both 0. Every sector is scanned.
						if( ( pEntity.getProperty( 3 ) > 0 ) &&
							( pEntity.getProperty( 20 ) == 0 ) &&
							( pEntity.getProperty( 66 ) == 0 ) )
						{
							character_setAISurrendered( pEntity, iTime );
						}
						break;
					default:
						break;
				}
			}
		}
	}
    
	private void mission03_miniBoss_Taken( int iTime ) throws IOException
	{
		Sector pSector;
		Entity pEntity;
		vNode pS, pNode;

		// Make the listed AI types surrender.
		//
		pS = m_sectors.m_pFirst;
        for( ; pS != null; pS = pS.m_pNext )
		{
			pSector = (Sector)pS;

			pNode = pSector.m_entities.m_pFirst;
            for( ; pNode != null; pNode = pNode.m_pNext )
			{
				pEntity = (Entity)pNode;

				switch( pEntity.m_definition.m_iDefinitionCRC32 )
				{
					case -47247768:
					case 1680236498:
					case -852606780:
					case -652737603:
					case -709570442:
					case 150034435:
					case 1903537310:
					case -2100702537:
						// This uses the same definitions and conditions as
						// mission01_miniBoss_Taken.
						if( ( pEntity.getProperty( 3 ) > 0 ) &&
							( pEntity.getProperty( 20 ) == 0 ) &&
							( pEntity.getProperty( 66 ) == 0 ) )
						{
							character_setAISurrendered( pEntity, iTime );
						}
						break;
					default:
						break;
				}
			}
		}
	}
    
    private void mission04_miniBoss_Taken(int iTime)     throws IOException {
        Entity pMarcus;        
        
        // This and the other VASSERT checks only print; execution goes on with the value as it is.
        if ((pMarcus = getEntityByDefinition(-869587791, null)) == null)
            {
            System.out.println("VASSERT failed ::pMarcus != null");
            }
        beginConversation(pMarcus, 9, iTime);

        // This walks every entity in every sector, not only the current one. Each node is cast to
        // Sector or Entity, so these lists must hold only those types.
        for(vNode pS = m_sectors.m_pFirst; pS != null; pS = pS.m_pNext)
            {
            Sector pSector;
            
            pSector = (Sector)pS;
            
            for(vNode pN = pSector.m_entities.m_pFirst; pN != null; pN = pN.m_pNext)
                {
                Entity pE;
                
                pE = (Entity)pN;
                
                switch(pE.m_definition.m_iDefinitionCRC32)
                    {
                    case -47247768:
                    case 1680236498:
                    case -852606780:
                    case -652737603:
                    case -709570442:
                    case 150034435:
                    case 1903537310:
                    case -2100702537:

                        // Only entities with property 3 above 0 and properties 20 and 66 at 0 are
                        // made to surrender. The alive test in griffinAptKillBaddies is looser
                        // (above -500), so an entity at 0 is skipped here but counts as alive
                        // there.
                        if (pE.getProperty(3) > 0 &&
                            pE.getProperty(20) == 0 &&
                            pE.getProperty(66) == 0)
                            {
                            character_setAISurrendered(pE, iTime);
                            }
                            
                        break;
                    }
                }
            }   
    }
    
    private static void taxi_detected(Entity pEntity)
    {
        Game g;
        
        g = (Game)pEntity.m_pEngine;
        // This only sets a flag; trigger_mission02_failLevel does the same.
        g.m_bRespawnMarcus = true;
    }
    
    private static void mission01_killedBossFailed(Entity pEntity)
    {
        Game g;
        
        g = (Game)pEntity.m_pEngine;

        g.setGlobalPropertyInt(45, 1);
        // This only sets global 45 and a flag; nothing pauses inside this method. The mission03
        // handler does exactly the same.
        g.m_bDeferredPause = true;
    }

    private static void mission03_killedBossFailed(Entity pEntity)
    {
        Game g;
        
        g = (Game)pEntity.m_pEngine;

        g.setGlobalPropertyInt(45, 1);
        g.m_bDeferredPause = true;
    }

    private void mission04_bossFlee(Entity pEntity, int iTime)  throws IOException
    {
        Game    g;
        Entity  pDoor;
        
        g = (Game)pEntity.m_pEngine;
        if ((pDoor = g.getEntityByName(-1290931987)) == null)
            {
            System.out.println("VASSERT failed ::pDoor != null");
            }
        g.setDependencyIndex(63, true);

        door_doOpen(pDoor);
    }

    private static void mission06_informant_onDeath(Entity pEntity, int iTime) throws IOException
    {
        Game g;
        
        g = (Game)pEntity.m_pEngine;
        
        if (g.getDependencyTable((byte)73))
            {
            g.beginConversationSnippet(g.m_pPlayerEntity, (byte)6, 0, iTime);
            }
        else
            {
            g.beginConversationSnippet(g.m_pPlayerEntity, (byte)8, 0, iTime);
            }
    }
    
    private static void mission06_openMainDoor(Entity pEntity, int iTime) throws IOException
    {
        Game g;
        Entity  pFocus;
        
        g = (Game)pEntity.m_pEngine;
        if ((pFocus = g.getEntityByName(-130018065)) == null)
            {
            System.out.println("VASSERT failed ::pFocus != null");
            }
        g.m_pCamFocusEntity = pFocus;    
        g.beginConversationSnippet(g.m_pPlayerEntity, (byte)5, 0, iTime);
    }

    private static void mission06_miniBoss_onDeath(Entity pEntity, int iTime) throws IOException
    {
        Game g;
        
        g = (Game)pEntity.m_pEngine;
        g.beginConversationSnippet(g.m_pPlayerEntity, (byte)7, 0, iTime);
    }

    private static void mission06_miniBoss_onArrest(Entity pEntity, int iTime) throws IOException
    {
        Game g;
        
        g = (Game)pEntity.m_pEngine;
        // Arrest and death of this boss play the same snippet 7.
        g.beginConversationSnippet(g.m_pPlayerEntity, (byte)7, 0, iTime);
    }
    
    private static void mission06_killed_cip_too_soon(Entity pEntity)
    {
        Game g;
        
        g = (Game)pEntity.m_pEngine;
        g.requestDeferredMapWindow();
    }
    
    private static void mission06_fightMainBoss(Entity pEntity, int iTime) throws IOException
    {
        if (pEntity.m_definition.m_iDefinitionCRC32 != 989846864)
            {
            System.out.println("VASSERT failed ::pEntity.getDefinition().m_iDefinitionCRC32 == kDefinitionCRC32_Boss_Main");
            }
        // The entity turns hostile even when the definition check above fails.
        character_setAIHostile(pEntity, true, iTime);
    }   
    
    private static void mission06_killedMainBoss(Entity pEntity, int iTime) throws IOException
    {
        Game    g;
        Entity  pNarrator;      
        
        g = (Game)pEntity.m_pEngine;
        pNarrator = g.getEntityByDefinition(-1539030588, null);
        // The narrator is swapped only when global 32 is strictly greater than global 31. A tie
        // such as 5 and 5 keeps the first narrator.
        if (g.getGlobalPropertyInt(32) > g.getGlobalPropertyInt(31))
            {
            pNarrator = g.getEntityByDefinition(1044304463, null);
            }
        if (pNarrator == null)
            {
            System.out.println("VASSERT failed ::pNarrator != null");
            }
        g.beginConversationSnippet(pNarrator, (byte)0, 0, iTime);
    }   
    
    private static void mission06_wonGame(Entity pEntity) throws IOException
    {
        Game g;
        
        g = (Game)pEntity.m_pEngine;
        g.setActiveStoryMission(-1);
        // The display handlers set m_bInMenuFromGame before opening a menu; this one clears it
        // before opening menu 18, after ending the active story mission.
        g.m_tc2.m_bInMenuFromGame = false;
        g.m_tc2.openMenu(18, true, 1);
    }
    
    private static void trigger_mission01_miniBoss_onArrest(Entity pEntity, int iTime)
                    throws IOException
    {
        System.out.println("mission01 -- miniBoss -- onArrest");    
        Game g;
        
        g = (Game)pEntity.m_pEngine;
        g.mission01_miniBoss_Taken(iTime);
    }

    private static void trigger_mission01_miniBoss_onSurrender(Entity pEntity, int iTime)
                    throws IOException
    {
        System.out.println("mission01 -- miniBoss -- onSurrender");    
        Game g;
        
        g = (Game)pEntity.m_pEngine;
        g.mission01_miniBoss_Taken(iTime);
        // Surrender differs from arrest only by giving the boss conversation 4 after the capture
        // is recorded.
        pEntity.setConversationID((byte)4);
    }
    
    private static void trigger_mission01_miniBoss_onDeath(Entity pEntity, int iTime)  
                    throws IOException 
    {
        System.out.println("mission01 -- miniBoss -- onDeath");    
        Game g;
        
        g = (Game)pEntity.m_pEngine;
        // Dependency 3 is set by the mission01 interrogate trigger. A death after interrogation
        // counts as taken and plays snippet 3 on the boss. Otherwise snippet 18 plays on the
        // player.
        if (g.getDependencyTable((byte)3))
            {
            g.mission01_miniBoss_Taken(iTime);
            g.beginConversationSnippet(pEntity, (byte)3, 0, iTime);
            }
        else
            {
            g.beginConversationSnippet(g.m_pPlayerEntity, 
                                       (byte)18,
                                       0,
                                       iTime);
            }
    }   

    private static void trigger_mission01_miniBoss_onInterrogate(Entity pEntity) 
                        throws IOException
    {
        System.out.println("mission01 -- miniBoss -- onInterrogate");    
        Game g;
        
        g = (Game)pEntity.m_pEngine;
        g.setDependencyIndex(3, true);
        g.setActiveStoryMission(2);
    }   
    
    private static void trigger_mission02_bouncer_onDeath(Entity pEntity, int iTime) 
                        throws IOException
    {
        System.out.println("mission02 -- bouncer -- onDeath");    
        Game g;
        
        g = (Game)pEntity.m_pEngine;
        // Dependency 82 is set in spokeWithIsaiah_1, so this snippet plays only if the bouncer
        // dies before that conversation.
        if (g.getDependencyTable((byte)82) == false)
            {
            g.beginConversationSnippet(g.m_pPlayerEntity,
                                       (byte)15,
                                       0,
                                       iTime);
            }
    }   
    
    private static void trigger_mission02_failLevel(Entity pEntity) {
        Game g;
        
        g = (Game)pEntity.m_pEngine;

        // respawn marcus
        g.m_bRespawnMarcus = true;
    }
    
    private static void trigger_mission03_miniBoss_onArrest(Entity pEntity, int iTime)
                    throws IOException 
    {
        System.out.println("mission03 -- miniBoss -- onArrest");
        Game g;
        
        g = (Game)pEntity.m_pEngine;
        g.mission03_miniBoss_Taken(iTime);
                    }   

    private static void trigger_mission03_miniBoss_onSurrender(Entity pEntity, int iTime)
                    throws IOException
    {
        System.out.println("mission03 -- miniBoss -- onSurrender");    
        Game g;
        
        g = (Game)pEntity.m_pEngine;
        g.mission03_miniBoss_Taken(iTime);
        // Surrender differs from arrest only by giving the boss conversation 1 after the capture
        // is recorded.
        pEntity.setConversationID((byte)1);
                    }   
                    
    private static void trigger_mission03_miniBoss_onDeath(Entity pEntity, int iTime)   
                    throws IOException 
    {
        System.out.println("mission03 -- miniBoss -- onDeath");        
        Game g;
        
        g = (Game)pEntity.m_pEngine;
        // Dependency 5 is set by the mission03 interrogate trigger. A death after interrogation
        // counts as taken and plays snippet 0 on the boss. Otherwise snippet 3 plays on the
        // player.
        if (g.getDependencyTable((byte)5))
            {
            g.mission03_miniBoss_Taken(iTime);
            g.beginConversationSnippet(pEntity, (byte)0, 0, iTime);
            }
        else
            {
            g.beginConversationSnippet(g.m_pPlayerEntity, (byte)3, 0, iTime);
            }
    }   
    
    private static void trigger_mission03_miniBoss_onInterrogate(Entity pEntity) 
                        throws IOException
    {
        System.out.println("mission03 -- miniBoss -- onInterrogate");    
        Game g;
        
        g = (Game)pEntity.m_pEngine;
        g.setDependencyIndex(5, true);
        g.setActiveStoryMission(4);
    }   

    private static void trigger_mission04_miniBoss_onArrest(Entity pEntity, int iTime)
                    throws IOException 
    {
        System.out.println("mission04 -- miniBoss -- onArrest");
        Game g;
        
        g = (Game)pEntity.m_pEngine;
        g.mission04_miniBoss_Taken(iTime);
        // Arrest and death end the active story mission; surrender leaves it set.
        g.setActiveStoryMission(-1);   
    }   

    private static void trigger_mission04_miniBoss_onSurrender(Entity pEntity, int iTime)
                    throws IOException
    {
        System.out.println("mission04 -- miniBoss -- onSurrender");    
        Game g;
        
        g = (Game)pEntity.m_pEngine;
        g.mission04_miniBoss_Taken(iTime);
                    }   
                    
    private static void trigger_mission04_miniBoss_onDeath(Entity pEntity, int iTime)   
                    throws IOException 
    {
        System.out.println("mission04 -- miniBoss -- onDeath");        
        Game g;
        
        g = (Game)pEntity.m_pEngine;
        g.mission04_miniBoss_Taken(iTime);
        g.setActiveStoryMission(-1);   
    }   
    
    // ========================================================================
    // //// TRIGGERS
    private static void setDependency(Entity pEntity, int iArgument) throws IOException
    {
        // These two use the Engine directly with no cast to Game, so they work for any Engine. The
        // argument is the dependency index.
        pEntity.m_pEngine.setDependencyIndex(iArgument, true);
    }
    
    private static void clearDependency(Entity pEntity, int iArgument) throws IOException
    {
        pEntity.m_pEngine.setDependencyIndex(iArgument, false);
    }
  
    private static void beginConversation(Entity pEntity, int iArgument, int iTime) 
                        throws IOException
    {
        // The argument is cast to byte, so values above 127 wrap: 200 becomes -56.
        pEntity.m_pEngine.beginConversationSnippet(pEntity, (byte)iArgument, 0, iTime);
    }

    private static void loadLevel(Entity pEntity, int iArgument) { 
        Game g;
        
        g = (Game)pEntity.m_pEngine;
        // low 16 bits: level, high 16 bits: spawn point
        g.requestDeferredLoadLevel(iArgument & 0xffff, (iArgument >> 16) & 0xffff);
	}

    /**
     * Every display handler follows one pattern. It logs if the menu window (1000) or map window
     * (1002) is already open. It then sets its own show flag and m_bExit, marks the menu as opened
     * from the game, and opens its menu: armory 11, pawn shop 12, payroll 13, training 15,
     * evidence clerk 16, evidence pawn shop 17.
     */
    private static void displayArmory(Entity pEntity) throws IOException
    {
        Game g;     
        
        g = (Game)pEntity.m_pEngine;
        if (g.m_tc2.findWindowByUserID(1000) != null)
			{
			System.out.println("VASSERT failed ::pGame.m_tc2.findWindowByUserID( kWindow_Menu ) == null");
			}
        if (g.m_tc2.findWindowByUserID(1002) != null)
			{
			System.out.println("VASSERT failed ::pGame.m_tc2.findWindowByUserID( kWindow_Map ) == null");
			}
        
        g.m_bShowArmory = true;
        g.m_bExit = true;
        g.m_tc2.m_bInMenuFromGame = true;
        g.m_tc2.openMenu(11, true, 1);
    }
    
    private static void displayTraining(Entity pEntity) throws IOException
    {
        Game g;     
        
        g = (Game)pEntity.m_pEngine;
        if (g.m_tc2.findWindowByUserID(1000) != null)
			{
			System.out.println("VASSERT failed ::pGame.m_tc2.findWindowByUserID( kWindow_Menu ) == null");
			}
        if (g.m_tc2.findWindowByUserID(1002) != null)
			{
			System.out.println("VASSERT failed ::pGame.m_tc2.findWindowByUserID( kWindow_Map ) == null");
			}
        
        g.m_bShowTraining = true;
        g.m_bExit = true;
        g.m_tc2.m_bInMenuFromGame = true;
        g.m_tc2.openMenu(15, true, 1);
    }
    
    private static void displayPawnShop(Entity pEntity) throws IOException
    {
        Game g;     
        
        g = (Game)pEntity.m_pEngine;
        if (g.m_tc2.findWindowByUserID(1000) != null)
			{
			System.out.println("VASSERT failed ::pGame.m_tc2.findWindowByUserID( kWindow_Menu ) == null");
			}
        if (g.m_tc2.findWindowByUserID(1002) != null)
			{
			System.out.println("VASSERT failed ::pGame.m_tc2.findWindowByUserID( kWindow_Map ) == null");
			}
        
        g.m_bShowPawnShop = true;
        g.m_bExit = true;
        g.m_tc2.m_bInMenuFromGame = true;
        g.m_tc2.openMenu(12, true, 1);
    }
    
    private static void displayEvidencePawnShop(Entity pEntity) throws IOException
    {
        Game g;     
        
        g = (Game)pEntity.m_pEngine;
        if (g.m_tc2.findWindowByUserID(1000) != null)
			{
			System.out.println("VASSERT failed ::pGame.m_tc2.findWindowByUserID( kWindow_Menu ) == null");
			}
        if (g.m_tc2.findWindowByUserID(1002) != null)
			{
			System.out.println("VASSERT failed ::pGame.m_tc2.findWindowByUserID( kWindow_Map ) == null");
			}
        
        g.m_bShowEvidencePawnShop = true;
        g.m_bExit = true;
        g.m_tc2.m_bInMenuFromGame = true;
        g.m_tc2.openMenu(17, true, 1);
    }
    
    private static void displayPayrollClerk(Entity pEntity) throws IOException
    {
        Game g;     
        
        g = (Game)pEntity.m_pEngine;
        if (g.m_tc2.findWindowByUserID(1000) != null)
			{
			System.out.println("VASSERT failed ::pGame.m_tc2.findWindowByUserID( kWindow_Menu ) == null");
			}
        if (g.m_tc2.findWindowByUserID(1002) != null)
			{
			System.out.println("VASSERT failed ::pGame.m_tc2.findWindowByUserID( kWindow_Map ) == null");
			}
        
        g.m_bShowPayrollClerk = true;
        g.m_bExit = true;
        g.m_tc2.m_bInMenuFromGame = true;
        g.m_tc2.openMenu(13, true, 1);
    }
    
    private static void displayEvidenceClerk(Entity pEntity) throws IOException
    {
        Game g;     
        
        g = (Game)pEntity.m_pEngine;
        if (g.m_tc2.findWindowByUserID(1000) != null)
			{
			System.out.println("VASSERT failed ::pGame.m_tc2.findWindowByUserID( kWindow_Menu ) == null");
			}
        if (g.m_tc2.findWindowByUserID(1002) != null)
			{
			System.out.println("VASSERT failed ::pGame.m_tc2.findWindowByUserID( kWindow_Map ) == null");
			}
        
        g.m_bShowEvidenceClerk = true;
        g.m_bExit = true;
        g.m_tc2.m_bInMenuFromGame = true;
        g.m_tc2.openMenu(16, true, 1);
    }
    
    private static void interactWithNurse(Entity pEntity)
    {
        Game g;     
        Entity pPlayer;
        
        g = (Game)pEntity.m_pEngine;
        pPlayer = g.m_pPlayerEntity;
        
        // Copies property 4 into property 3 on the player. Property 3 is the value the surrender
        // and alive checks in this class compare.
        pPlayer.setProperty(3, 
                            pPlayer.getProperty(4));
    }
    
     private static void onRandomMissionEntityKilled(Entity pEntity, int iArgument, int iTime)  
                     throws IOException 
    {
        System.out.println("Random mission entity . killed " + iArgument);    

        Game g;
        
        g = (Game)pEntity.m_pEngine;
        // Kill, arrest and escape each count in their own global (22, 23 and 24) before
        // onRandomMissionEvent runs.
        g.setGlobalPropertyInt(22,
                               g.getGlobalPropertyInt(22) + 1);

        g.onRandomMissionEvent(iTime);
    }   
    
    private static void onRandomMissionEntityArrested(Entity pEntity, int iArgument, int iTime)  
                     throws IOException 
    {
        System.out.println("Random mission entity . arrested " + iArgument);    

        Game g;
        
        g = (Game)pEntity.m_pEngine;
        
        g.setGlobalPropertyInt(23,
                               g.getGlobalPropertyInt(23) + 1);

        g.onRandomMissionEvent(iTime);
    } 
    
    private static void onRandomMissionEntityEscaped(Entity pEntity, int iArgument, int iTime)  
                     throws IOException 
    {
        System.out.println("Random mission entity . escaped " + iArgument);    

        Game g;
        
        g = (Game)pEntity.m_pEngine;
        
        g.setGlobalPropertyInt(24,
                               g.getGlobalPropertyInt(24) + 1);

        // iArgument must be a valid index into m_pRandomEntities. Only an escape terminates the
        // entity and clears its slot; kill and arrest leave the slot set.
        character_terminate(pEntity);
        g.m_pRandomEntities[iArgument] = null;

        g.onRandomMissionEvent(iTime);
    }   
    
    private void tutorial_boss_beaten(Entity pEntity, int iTime) throws IOException
    {
        Game    g;
        Entity  pNarrator;
        Entity  pEvidence;
        
        g = (Game)pEntity.m_pEngine;
        // Runs only while dependency 92 is clear. mission01_miniBoss_Taken runs even without a
        // narrator. Conversation 8 needs the narrator, and the evidence focus needs both the
        // narrator and the evidence.
        if (!g.getDependencyTable((byte)92))
            {
            pNarrator = g.getEntityByDefinition(   1095923720, 
                                                    null);
            pEvidence = g.getEntityByName(1172548802);
            g.mission01_miniBoss_Taken(iTime);
            if (pNarrator != null)
                {
                // focus on the evidence
                if (pEvidence != null)
                    {
                    g.m_pCamFocusEntity = pEvidence;
                    pEvidence.setCollidable(true);
                    }
                beginConversation(pNarrator, 8, iTime);
                }
            }
    }

    private static void griffinAptEnter(Entity pEntity, int iTime) 
                        throws IOException
    {
        Game    g;
        Entity  pNarrator;
        
        g = (Game)pEntity.m_pEngine;
        pNarrator = g.getEntityByDefinition(-1468054223, null);
        if (pNarrator == null)
            {
            System.out.println("VASSERT failed ::pNarrator != null");
            }
        beginConversation(pNarrator, 0, iTime);
    }
    
    private static void griffinAptKillBaddies(Entity pEntity) throws IOException
    {
        int         i;
        Game        g;
        Entity      pCurrChar;
        int[]       aEnemyCRCs = new int[] { -852606780,
                                             -652737603,
                                             -709570442};
        
        g = (Game)pEntity.m_pEngine;
        
        
        for(i = 0; i < aEnemyCRCs.length; i++)
            {
            pCurrChar = null;
            // Passing the previous match continues the search and null starts it; the loop ends
            // when null comes back. Any match with property 3 above -500 and property 66 at 0
            // returns at once. So dependency 29 is set only when none of the three definitions has
            // such an entity, including when none exist. For example, property 3 at -20 still
            // blocks it.
            while(      (pCurrChar = g.getEntityByDefinition(aEnemyCRCs[i], pCurrChar))          != null)
                {
                // is alive?
                if (pCurrChar.getProperty(3) > -500 &&
                    pCurrChar.getProperty(66) == 0)
                    {
                    return;
                    } 
                }
            }
        // The three definitions checked here are also in the mission04 surrender list.
        g.setDependencyIndex(29, true);
    } 
    
    private static void griffinFindGriffin(Entity pEntity, int iTime) throws IOException
    {
        Game    g;
        Entity  pGriffin;
        Entity  pNarrator;
        
        g = (Game)pEntity.m_pEngine;
        
        pGriffin = null;
        
        pGriffin = g.getEntityByName(-1187939767);
        if (pGriffin == null)
            {
            System.out.println("VASSERT failed ::pGriffin != null");
            }
        g.m_pCamFocusEntity = pGriffin;
        g.setDependencyIndex(30, true);
    
        pNarrator = g.getEntityByDefinition(-1468054223, null);
        if (pNarrator == null)
            {
            System.out.println("VASSERT failed ::pNarrator != null");
            }
        beginConversation(pNarrator, 1, iTime);
    }
    
    private static void griffinTransOut(Entity pEntity) throws IOException
    {
        Game g;
        
        g = (Game)pEntity.m_pEngine;
        
        // Globals 42, 43 and 44 are written together here (2, -1, 13) and in spokeWithIsaiah_1 (3,
        // 0, 4).
        g.setGlobalPropertyInt( 42,
                                2);
        
        g.setGlobalPropertyInt(43, -1);
        g.setGlobalPropertyInt(44, 13);
        
        g.setDependencyIndex(27, false);
        
        g.requestDeferredMapWindow();
    }
    
    private static void griffinInspect(Entity pEntity, int iTime) throws IOException
    {
        Game    g;
        Entity  pNarrator;
        
        g = (Game)pEntity.m_pEngine;
        pNarrator = g.getEntityByDefinition(-1468054223, null);
        if (pNarrator == null)
            {
            System.out.println("VASSERT failed ::pNarrator != null");
            }
        beginConversation(pNarrator, 2, iTime);
    }
    
    private static void griffin_endOfPhoneConversation(Entity pEntity) throws IOException
    {
        Game g;
        
        g = (Game)pEntity.m_pEngine;
        g.setDependencyIndex(31, true);
        g.setActiveStoryMission(0);
    }
    
    private static void spokeWithIsaiah_1(Entity pEntity) throws IOException
    {
        Game g;
        
        g = (Game)pEntity.m_pEngine;
        g.setDependencyIndex(82, true);
        
        g.setGlobalPropertyInt( 42,
                                3);
        
        g.setGlobalPropertyInt(43, 0);
        g.setGlobalPropertyInt(44, 4);
    }
    
    private static void spokeWithIsaiah_2(Entity pEntity) throws IOException
    {
        Game g;
        
        g = (Game)pEntity.m_pEngine;
        g.setDependencyIndex(80, false);
        g.setDependencyIndex(20, true);
        
        g.setActiveStoryMission(3);
    }
      
    private static void gangDeal_isReady(Entity pEntity) throws IOException
    {
        Game g;
        
        g = (Game)pEntity.m_pEngine;
        g.setDependencyIndex( 18,              true);
        g.setDependencyIndex( 2,    true);
        // Story missions set in this class: 1 here, 2 after the mission01 interrogation, 3 in
        // spokeWithIsaiah_2, 4 after the mission03 interrogation, and 0 after the Griffin phone
        // call. -1 clears it.
        g.setActiveStoryMission(1);
    }

	/**
	 * The iArgument value is not read here. Every effect comes from the fixed definition and
	 * dependency values below.
	 */
	private void escortFoundInformant(Entity pEntity, int iArgument, int iTime) throws IOException {
		Game pGame = (Game) pEntity.m_pEngine;

		Entity pDoor = null;

		// pairs of { definition to look for, definition to spawn in its place }
		int[][] iSpawnArray = {
				{ -1152854882, -47247768 },
				{ 574719268, -652737603 },
				{ 1430697394, -709570442 },
				{ -886956015, 150034435 }
		};

		// The dependency flags are set before the escort state changes and the doors close, so the
		// escort's follow state and dependency 13 are set within this same trigger.
		pGame.setDependencyIndex(14, true);

		// tell the escort to follow tony
		escortFollowStart(pEntity, iTime);

		// close the doors
		while ((pDoor = pGame.getEntityByDefinition(-1288748182, pDoor)) != null) {
			door_doClose(pDoor);
		}
		// The search for the second door definition starts again from the first entity.
		pDoor = null;
		while ((pDoor = pGame.getEntityByDefinition(802968516, pDoor)) != null) {
			door_doClose(pDoor);
		}

		int iCount;
		for (iCount = 0; iCount < 4; iCount++) {
			Entity pSpawn = null;
			// Passing the previous match back in continues the search after it, and null starts it
			// from the first entity. No spawn definition in the table equals a lookup definition,
			// so a search never lands on an entity this loop created. Keep it that way when adding
			// rows.
			while ((pSpawn = pGame.getEntityByDefinition(iSpawnArray[iCount][0], pSpawn)) != null) {
				// build a spawn record at the found entity's tile
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				DataOutputStream dos;

				dos = new DataOutputStream(bos);
				// The record is 12 bytes: int definition, int 0, tile X byte, tile Y byte, two
				// zero bytes. spawnEntity reads it back in this exact order, so any change to the
				// layout must change both sides.
				dos.writeInt(iSpawnArray[iCount][1]);
				dos.writeInt(0);
				// writeByte keeps only the low 8 bits, so a tile coordinate above 255 wraps (300
				// is written as 44).
				dos.writeByte(pSpawn.m_iTileX);
				dos.writeByte(pSpawn.m_iTileY);
				dos.writeByte(0);
				dos.writeByte(0);

				// The record goes through a stream because spawnEntity takes a DataInputStream.
				ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
				DataInputStream dis = new DataInputStream(bis);

				pGame.spawnEntity(dis, 0);
			}
		}
	}

	private static void escortFollowStart(Entity pEntity, int iTime) throws IOException {
		Game pGame = (Game) pEntity.m_pEngine;
		Entity pEscort = pGame.getEntityByName(222718679);
		// The check only prints a message and execution continues. A missing escort is passed on
		// as null.
		if (!(pEscort != null))
			System.out.println("VASSERT failed ::" + "pEscort != null");
		pGame.setDependencyIndex(13, true);
		character_setAIState(pEscort, 6, iTime);
	}

	private static void escortWait(Entity pEntity, int iTime) throws IOException {
		Game pGame = (Game) pEntity.m_pEngine;
		Entity pEscort = pGame.getEntityByName(222718679);
		if (!(pEscort != null))
			System.out.println("VASSERT failed ::" + "pEscort != null");
		pGame.setDependencyIndex(13, false);
		character_setAIState(pEscort, 0, iTime);
	}

	private static void escortRunIntoGunners(Entity pEntity, int iTime) throws IOException {
		Game pGame = (Game) pEntity.m_pEngine;

		Entity pTony = pGame.getEntityByName(-1349636352);
		if (!(pTony != null))
			System.out.println("VASSERT failed ::" + "pTony != null");

		pGame.m_pCamFocusEntity = pTony;

		// The conversation is started on the player entity, while the camera is moved to Tony.
		beginConversation(pGame.m_pPlayerEntity, 11, iTime);
	}

	private static void escortFirstEnemy(Entity pEntity, int iTime) throws IOException {
		Game pGame = (Game) pEntity.m_pEngine;
		Entity pEscort = pGame.getEntityByName(1234265217);
		if (!(pEscort != null))
			System.out.println("VASSERT failed ::" + "pEscort != null");

		pGame.m_pCamFocusEntity = pEscort;
		beginConversation(pGame.m_pPlayerEntity, 14, iTime);
	}

	private static void escortTriggerEnding(Entity pEntity, int iTime) throws IOException {
		Game pGame = (Game) pEntity.m_pEngine;
		// 0x13 is dependency 19 in decimal, the flag dixon_endOfMission02Conversation sets. It is
		// not dependency 13, which escortFollowStart and escortWait toggle. While it is clear,
		// this trigger returns without changing any state.
		if ((pGame.getDependencyTable((byte) 0x13)) == false)
			return;

		Entity pEscort = pGame.getEntityByName(222718679);
		if (!(pEscort != null))
			System.out.println("VASSERT failed ::" + "pEscort != null");
		pGame.setDependencyIndex(11, true);
		pGame.setActiveStoryMission(-1);
		pGame.setDependencyIndex(78, true);
		beginConversation(pEscort, 7, iTime);

	}

	/**
	 * This sets dependencies 11 and 78 and the active story mission to the opposite of
	 * escortTriggerEnding (11 false, mission 7, 78 false instead of 11 true, mission -1, 78 true).
	 */
	private static void escortFailed(Entity pEntity) throws IOException {
		Game pGame = (Game) pEntity.m_pEngine;
		pGame.setDependencyIndex(11, false);
		pGame.setActiveStoryMission(7);
		pGame.setDependencyIndex(78, false);
		pGame.setGlobalPropertyInt(45, 1);

		// The pause is only flagged here rather than applied at once.
		pGame.m_bDeferredPause = true;
	}

	private static void trigger_preEscortRandom(Entity pEntity) throws IOException {
		Game pGame = (Game) pEntity.m_pEngine;
		pGame.setDependencyIndex(79, false);
		// Global properties 42, 43 and 44 are always written together as a set in these triggers.
		pGame.setGlobalPropertyInt(42, 3);
		pGame.setGlobalPropertyInt(43, 1);
		pGame.setGlobalPropertyInt(44, 14);
	}

	private static void trigger_endOfEscortExplaination(Entity pEntity) throws IOException {
		Game pGame = (Game) pEntity.m_pEngine;
		pGame.setDependencyIndex(16, true);
		pGame.setActiveStoryMission(7);
	}

	private static void postEscortConversationEnd(Entity pEntity) throws IOException {
		Game pGame = (Game) pEntity.m_pEngine;
		pGame.setDependencyIndex(78, false);

        pGame.setGlobalPropertyInt(42, 1);
        pGame.setGlobalPropertyInt(43, 6);
        pGame.setGlobalPropertyInt(44, 0);
	}


    private static void shakeScreen(Entity pEntity, int iTime) {
        Game pGame = (Game)pEntity.m_pEngine;
        pGame.shakeCamera(iTime, 3000);
    }

	private void trigger_mission06_foundBoss(Entity pEntity, int iTime) throws IOException {
		Game pGame = (Game) pEntity.m_pEngine;
		Entity pDoor;

		Entity pBoss = pGame.getEntityByDefinition(989846864, null);
		if (!(pBoss != null))
			System.out.println("VASSERT failed ::" + "pBoss != null");
		// The camera and AI state are set before the guards spawn and the conversation starts.
		pGame.m_pCamFocusEntity = pBoss;
		character_setAIState(pBoss, 1, iTime);
		enemy_Boss_Main_SpawnGuards(pEntity, iTime, -852606780);

		beginConversation(pBoss, 0, iTime);

		// close the door
		if ((pDoor = pGame.getEntityByName(1680216449)) == null)
			System.out.println("VASSERT failed ::" + "pDoor != null");
		door_doClose(pDoor);
	}

	private static void trigger_mission06_attackCip(Entity pEntity, int iTime) throws IOException {
		Game pGame = (Game) pEntity.m_pEngine;
		Entity pCip;

		pCip = pGame.getEntityByDefinition(1303881929, null);
		if (!(pCip != null))
			System.out.println("VASSERT failed ::" + "pCip != null");


		// 0x49 is dependency 73. Cip speaks only while it is clear, and a property 3 at or below
		// -500 picks conversation 3 instead of 0.
		if((pGame.getDependencyTable((byte) 0x49)) == false) {
			// The assert above only prints, so a missing Cip throws a NullPointerException here.
			if(pCip.getProperty(3) <= -500) {
				beginConversation(pCip, 3, iTime);
			} else {
				beginConversation(pCip, 0, iTime);
			}
		}
	}

    private static void dixon_endOfIntroConversation(Entity pEntity) throws IOException {
        Game pGame = (Game) pEntity.m_pEngine;
        pGame.setDependencyIndex(17, true);
		pGame.setDependencyIndex(93, true);

        pGame.setGlobalPropertyInt(42, 3);
        pGame.setGlobalPropertyInt(43, -1);
        pGame.setGlobalPropertyInt(44, 5);
    }

	private static void dixon_endOfMission02Conversation(Entity pEntity) throws IOException {
		Game pGame = (Game) pEntity.m_pEngine;
		pGame.setDependencyIndex(19, true);
		pGame.setActiveStoryMission(2);
	}


	private static void dixon_endOfMission03Conversation(Entity pEntity) throws IOException {
		Game pGame = (Game) pEntity.m_pEngine;
		pGame.setDependencyIndex(21, true);
	}

	private static void dixon_endOfMission05Conversation(Entity pEntity) throws IOException {
		Game pGame = (Game) pEntity.m_pEngine;
		pGame.setDependencyIndex(22, true);
		pGame.setActiveStoryMission(5);
	}

	private static void dixon_endOfMission06Conversation(Entity pEntity) throws IOException {
		Game pGame = (Game) pEntity.m_pEngine;
		pGame.setDependencyIndex(23, true);
		pGame.setGlobalPropertyInt(42, 5);
		pGame.setGlobalPropertyInt(43, 8);
		pGame.setGlobalPropertyInt(44, 0);
	}

	private static void dixon_endOfMission06PartDeuxConversation(Entity pEntity) throws IOException {
		Game pGame = (Game) pEntity.m_pEngine;
		pGame.setDependencyIndex(24, true);
		pGame.setActiveStoryMission(6);
	}

	private static void dixon_endOfNightClubConversation(Entity pEntity) throws IOException {
		Game pGame = (Game) pEntity.m_pEngine;
		pGame.setDependencyIndex(74, false);
		pGame.setDependencyIndex(80, true);
	}

	private static void whiteCollar_onEvent(Entity pEntity, int iEventType, int iTime, Object pSendingEntity) throws IOException {
		switch (iEventType) {
			case 8:
				character_onHit(pEntity, (Entity) pSendingEntity, iTime);
				break;
			case 9:
				// This clears the conversation ID on every entity of this type. Only the one whose
				// name hash matches the escort name used by the escort triggers then starts
				// conversation 8.
				pEntity.setConversationID((byte) -1);
				if (pEntity.m_iCRC32 == 222718679) {
					beginConversation(pEntity, 8, iTime);
				}

				break;
			case 10:
				character_onArrestAI(pEntity, (Entity) pSendingEntity, iTime);

				break;
		}

	}

	private static void whiteCollar_onInit(Entity pEntity, int iTime, int iOpenEvent) throws IOException {
		Game pGame = (Game) pEntity.m_pEngine;

		// Each entity gets its own vSprite built from the shared entry, torso slot 3 and leg slot
		// 1. The file, image, data and palette arrays are indexed with the same slot numbers.
		vSprite torsoSprite = new vSprite(pGame.m_characterSprites[3]);
		vSprite legsSprite = new vSprite(pGame.m_legSprites[1]);

		pEntity.setUserSprite(0, torsoSprite, pGame.m_iTorsoSpriteFile[3], pGame.m_iTorsoSpriteImage[3],
				pGame.m_iTorsoSpriteData[3], pGame.m_iTorsoSpritePal[3]);
		pEntity.setUserSprite(1, legsSprite, pGame.m_iLegSpriteFile[1], pGame.m_iLegSpriteImage[1],
				pGame.m_iLegSpriteData[1], pGame.m_iLegSpritePal[1]);

		// call character_onInit
		character_onInit(pEntity, iTime, iOpenEvent);

		// The random values in properties 74 and 75 are set after character_onInit.
		pEntity.setProperty(74, pGame.m_tc2.getRandom(4));
		pEntity.setProperty(75, pGame.m_tc2.getRandom(5));
	}

	/**
	 * The index comes from data as a byte, so only -128..127 can arrive. Several indices share one
	 * handler (the fistA and fistB inits, and 27 and 65 both run enemy_onProcess).
	 */
	public final void callFunctionByIndex(byte iFuncIndex, Entity pEntity, int iParam1, int iParam2, Object pParam3) throws IOException {
		switch (iFuncIndex) {
			case 1:
				areaTrigger_onEvent(pEntity, iParam1, iParam2, pParam3);
				break;
			case 2:
				bouncer_onInit(pEntity, iParam1, iParam2);
				break;
			case 4:
				character_onRender(pEntity, iParam1, iParam2, pParam3);
				break;
			case 6:
				decal_onInit(pEntity, iParam2);
				break;
			case 7:
				decal_onProcess(pEntity, iParam1);
				break;
			case 8:
				decal_onRender(pEntity, pParam3);
				break;
			case 10:
				door_onEvent(pEntity, iParam1, iParam2);
				break;
			case 11:
				door_onInit(pEntity);
				break;
			case 12:
				door_onRender(pEntity, pParam3);
				break;
			case 13:
				enemy_fistB_onInit(pEntity, iParam1, iParam2);
				break;
			case 14:
				enemy_Boss_Main_onProcess(pEntity, iParam1, iParam2, pParam3);
				break;
			case 15:
				enemy_fistB_onInit(pEntity, iParam1, iParam2);
				break;
			case 16:
				enemy_fistA_onInit(pEntity, iParam1, iParam2);
				break;
			case 17:
				enemy_fistA_onInit(pEntity, iParam1, iParam2);
				break;
			case 18:
				enemy_fistA_onInit(pEntity, iParam1, iParam2);
				break;
			case 19:
				enemy_fistA_onInit(pEntity, iParam1, iParam2);
				break;
			case 20:
				enemy_fistB_onInit(pEntity, iParam1, iParam2);
				break;
			case 21:
				enemy_fistA_onInit(pEntity, iParam1, iParam2);
				break;
			case 22:
				enemy_fistB_onInit(pEntity, iParam1, iParam2);
				break;
			case 23:
				enemy_fistB_onInit(pEntity, iParam1, iParam2);
				break;
			case 24:
				enemy_fistB_onInit(pEntity, iParam1, iParam2);
				break;
			case 25:
				enemy_onEvent(pEntity, iParam1, iParam2, pParam3);
				break;
			case 26:
				enemy_onInit(pEntity, iParam1, iParam2, pParam3);
				break;
			case 27:
				enemy_onProcess(pEntity, iParam1, iParam2, pParam3);
				break;
			case 29:
				enemy_fistB_onInit(pEntity, iParam1, iParam2);
				break;
			case 30:
				enemy_fistA_onInit(pEntity, iParam1, iParam2);
				break;
			case 31:
				glassWall_onEvent(pEntity, iParam1, iParam2, pParam3);
				break;
			case 32:
				glassWall_onInit(pEntity, iParam2);
				break;
			case 33:
				glassWall_onProcess(pEntity, iParam1);
				break;
			case 34:
				glassWall_onRender(pEntity, pParam3);
				break;
			case 35:
				isaiah_reed_onInit(pEntity, iParam1, iParam2);
				break;
			case 37:
				light_onInit(pEntity);
				break;
			case 41:
				lightObject_onInit(pEntity, iParam2);
				break;
			case 42:
				lightObject_onProcess(pEntity, iParam1, iParam2);
				break;
			case 43:
				lightObject_onRender(pEntity, iParam2, pParam3);
				break;
			case 44:
				lightObject_onShutdown(pEntity);
				break;
			case 45:
				mapTransition_onEvent(pEntity, iParam1, iParam2, pParam3);
				break;
			case 46:
				marcus_onEvent(pEntity, iParam1, iParam2, pParam3);
				break;
			case 47:
				marcus_onInit(pEntity, iParam1, iParam2);
				break;
			case 48:
				marcus_onProcess(pEntity, iParam1, iParam2, pParam3);
				break;
			case 49:
				marcus_onShutdown(pEntity);
				break;
			case 51:
				npc_onInit(pEntity, iParam1, iParam2);
				break;
			case 52:
				npc_onRender(pEntity, pParam3);
				break;
			case 53:
				object_onEvent(pEntity, iParam1, iParam2, pParam3);
				break;
			case 54:
				object_onInit(pEntity);
				break;
			case 55:
				object_onProcess(pEntity, iParam1, iParam2);
				break;
			case 56:
				object_onRender(pEntity, pParam3);
				break;
			case 57:
				object_onShutdown(pEntity);
				break;
			case 59:
				projectile_onInit(pEntity, iParam1, iParam2);
				break;
			case 60:
				projectile_onProcess(pEntity, iParam1, iParam2, pParam3);
				break;
			case 61:
				projectile_onRender(pEntity, pParam3);
				break;
			case 63:
				whiteCollar_onEvent(pEntity, iParam1, iParam2, pParam3);
				break;
			case 64:
				whiteCollar_onInit(pEntity, iParam1, iParam2);
				break;
			case 65:
				enemy_onProcess(pEntity, iParam1, iParam2, pParam3);
				break;
			// An unknown index is only logged, and the entity gets no handler call.
			default:
				System.out.println("callFunctionByIndex unknown: " + iFuncIndex);
				break;
		}
	}

	/**
	 * Each trigger index is tied to one script function.
	 */
	public final void callTriggerByIndex(byte iTriggerIndex, Entity pEntity, int iArgument, int iTime) throws IOException {
		switch (iTriggerIndex) {
			case 0:
				setDependency(pEntity, iArgument);
				break;

			case 1:
				clearDependency(pEntity, iArgument);
				break;

			case 2:
				beginConversation(pEntity, iArgument, iTime);
				break;

			case 3:
				loadLevel(pEntity, iArgument);
				break;

			case 4:
				displayArmory(pEntity);
				break;

			case 5:
				displayPawnShop(pEntity);
				break;

			case 6:
				onRandomMissionEntityKilled(pEntity, iArgument, iTime);
				break;

			case 7:
				onRandomMissionEntityArrested(pEntity, iArgument, iTime);
				break;

			case 9:
				displayPayrollClerk(pEntity);
				break;

			case 10:
				displayEvidenceClerk(pEntity);
				break;

			case 11:
				interactWithNurse(pEntity);
				break;

			case 12:
				trigger_mission01_miniBoss_onArrest(pEntity, iTime);
				break;

			case 13:
				trigger_mission01_miniBoss_onSurrender(pEntity, iTime);
				break;

			case 14:
				trigger_mission01_miniBoss_onDeath(pEntity, iTime);
				break;

			case 15:
				dixon_endOfIntroConversation(pEntity);
				break;

			case 16:
				trigger_mission03_miniBoss_onArrest(pEntity, iTime);
				break;

			case 17:
				trigger_mission03_miniBoss_onSurrender(pEntity, iTime);
				break;

			case 18:
				trigger_mission03_miniBoss_onDeath(pEntity, iTime);
				break;

			case 19:
				trigger_mission04_miniBoss_onArrest(pEntity, iTime);
				break;

			case 20:
				trigger_mission04_miniBoss_onSurrender(pEntity, iTime);
				break;

			case 21:
				trigger_mission04_miniBoss_onDeath(pEntity, iTime);
				break;

			case 22:
				dixon_endOfMission02Conversation(pEntity);
				break;

			case 23:
				dixon_endOfMission06Conversation(pEntity);
				break;

			case 24:
				trigger_mission02_bouncer_onDeath(pEntity, iTime);
				break;

			case 25:
				dixon_endOfMission06PartDeuxConversation(pEntity);
				break;

			case 26:
				dixon_endOfMission03Conversation(pEntity);
				break;

			case 27:
				mission03_killedBossFailed(pEntity);
				break;

			case 28:
				mission04_bossFlee(pEntity, iTime);
				break;

			case 29:
				mission06_informant_onDeath(pEntity, iTime);
				break;

			case 30:
				mission06_openMainDoor(pEntity, iTime);
				break;

			case 31:
				mission06_miniBoss_onDeath(pEntity, iTime);
				break;

			case 32:
				mission06_killed_cip_too_soon(pEntity);
				break;

			case 33:
				dixon_endOfMission05Conversation(pEntity);
				break;

			case 34:
				mission06_fightMainBoss(pEntity, iTime);
				break;

			case 35:
				mission06_killedMainBoss(pEntity, iTime);
				break;

			case 36:
				mission06_wonGame(pEntity);
				break;

			case 37:
				onRandomMissionEntityEscaped(pEntity, iArgument, iTime);
				break;

			case 38:
				displayTraining(pEntity);
				break;

			case 39:
				griffinAptEnter(pEntity, iTime);
				break;

			case 40:
				griffinAptKillBaddies(pEntity);
				break;

			case 41:
				griffinFindGriffin(pEntity, iTime);
				break;

			case 42:
				griffinTransOut(pEntity);
				break;

			case 43:
				displayEvidencePawnShop(pEntity);
				break;

			case 44:
				griffin_endOfPhoneConversation(pEntity);
				break;

			case 45:
				spokeWithIsaiah_1(pEntity);
				break;

			case 46:
				spokeWithIsaiah_2(pEntity);
				break;

			case 47:
				escortFoundInformant(pEntity, iArgument, iTime);
				break;

			case 48:
				escortFollowStart(pEntity, iTime);
				break;

			case 49:
				escortWait(pEntity, iTime);
				break;

			case 50:
				escortRunIntoGunners(pEntity, iTime);
				break;

			case 51:
				escortFirstEnemy(pEntity, iTime);
				break;

			case 52:
				escortTriggerEnding(pEntity, iTime);
				break;

			case 53:
				escortFailed(pEntity);
				break;

			case 54:
				trigger_preEscortRandom(pEntity);
				break;

			case 55:
				trigger_endOfEscortExplaination(pEntity);
				break;

			case 56:
				postEscortConversationEnd(pEntity);
				break;

			case 57:
				trigger_mission03_miniBoss_onInterrogate(pEntity);
				break;

            case 58:
                shakeScreen(pEntity, iTime);
                break;

            case 59:
                gangDeal_isReady(pEntity);
                break;

            case 60:
                griffinInspect(pEntity, iTime);
                break;

            case 61:
                trigger_mission02_failLevel(pEntity);
                break;

            case 62:
				trigger_mission01_miniBoss_onInterrogate(pEntity);
				break;

            case 63:
                mission01_killedBossFailed(pEntity);
                break;

			case 64:
				dixon_endOfNightClubConversation(pEntity);
				break;

			case 65:
				trigger_mission06_foundBoss(pEntity, iTime);
				break;

			case 66:
				trigger_mission06_attackCip(pEntity, iTime);
				break;

			case 67:
				taxi_detected(pEntity);
				break;

			case 68:
				mission06_miniBoss_onArrest(pEntity, iTime);
				break;

			case 69:
				tutorial_boss_beaten(pEntity, iTime);
				break;

			// An unknown trigger is only logged, and play continues.
			default:
				System.out.println("callTriggerByIndex unknown: " + iTriggerIndex);
				break;
		}
	}

	/**
	 * Eight slots, indexed like the enemy slots of a random mission. A null slot is saved as -1.
	 */
 	Entity[] m_pRandomEntities = new Entity[8];

	/**
	 * Three entries, saved and loaded pairwise with m_iRandomMissionPins.
	 */
	int[] m_iRandomMissions = new int[3];
	int[] m_iRandomMissionPins = new int[3];

	// level stuff
	public String m_szName = new String();

	/**
	 * Eight entries, saved as shorts, so each ID must fit in 16 signed bits.
	 */
	int[] m_iNotifactionStringIDs = new int[8];

	PathNode[] m_pathNodes = new PathNode[225];

	/** Open and closed lists used by pathfinding. */
 	vLinkedList m_openList = new vLinkedList();
 	vLinkedList m_closedList = new vLinkedList();

 	// Global resources...

 	Image m_terrainImages[] = new Image[32];
 	Image m_objectImages[] = new Image[57];
	// sprite chains
	// sprite data for each character sprite
 	vSprite m_characterSprites[] = new vSprite[4];
	/**
	 * This is indexed by leg slot, in parallel with the m_iLeg* arrays.
	 */
 	vSprite m_legSprites[] = new vSprite[2];

 	// Indices used for clean up after loading.

	// torso and leg file data
 	int m_iTorsoSpriteFile[] = new int[4];
	/**
	 * These arrays are indexed by the same slot as m_characterSprites or m_legSprites, and they
	 * are read together in setUserSprite.
	 */
 	int m_iTorsoSpriteImage[] = new int[4];
 	int m_iTorsoSpriteData[] = new int[4];
 	int m_iLegSpriteFile[] = new int[4];
 	int m_iLegSpriteImage[] = new int[4];
 	int m_iLegSpriteData[] = new int[4];
 	int m_iTorsoSpritePal[] = new int[4];
 	int m_iLegSpritePal[] = new int[4];

	/** Random mission data table. */
 	RandomMissionDataStruct[] m_kRandomMissionData =new RandomMissionDataStruct[64];
 	/** Weapon data table. */
    /**
     * Rows are weapon numbers. Columns used: 0 base damage, 1 damage per multiplier point, 2
     * range, 4 projectile type, 5 speed, 6 reload, 8 clip reload.
     */
 	int[][] m_kWeaponData = new int[12][11];
 	/** Level experience totals. */
 	short[][] m_kLevelExpTotals = new short[15][2];

	//## Position ##
	// our position
	// scratch vectors for the line of sight stepper
 	protected vVector3 m_position = new vVector3();
 	private vVector3 m_velocity = new vVector3();

 	/**
 	 * Load the images, sounds, and other resources one stage at a time.
 	 * @return The loading progress, 0-100.
 	 */
 	public final int loadTempResources(int iStage) throws IOException
 	{
 		// Called with rising stages; each stage returns the progress reached so far. The caller
 		// stops at 100, and any stage past 13 also returns 100.
 		switch(iStage){
 		case 0:
 			m_font = m_tc2.m_font_white;
 			return 1;

 		case 1:
 			// Load torso sprite data
 			m_characterSprites[0] = m_tc2.loadSpritePixels(183, 2, 183, 3, 183, 4);
			m_iTorsoSpriteFile[0] = 183;
			m_iTorsoSpriteImage[0] = 2;
			m_iTorsoSpriteData[0] = 4;
			m_iTorsoSpritePal[0] = 3;
			return 12;

 		case 2:
 			// Load torso sprite data
 			m_characterSprites[1] = m_tc2.loadSpritePixels(184, 0, 184, 1, 184, 2);
			m_iTorsoSpriteFile[1] = 184;
			m_iTorsoSpriteImage[1] = 0;
			m_iTorsoSpriteData[1] = 2;
			m_iTorsoSpritePal[1] = 1;
			return 24;

 		case 3:
 			// Load torso sprite data
 			m_characterSprites[2] = m_tc2.loadSpritePixels(184, 3, 184, 4, 184, 5);
			m_iTorsoSpriteFile[2] = 184;
			m_iTorsoSpriteImage[2] = 3;
			m_iTorsoSpriteData[2] = 5;
			m_iTorsoSpritePal[2] = 4;
			return 36;

 		case 4:
 			// Load leg sprite data
 			m_legSprites[0] = m_tc2.loadSpritePixels(185, 0, 185, 1, 185, 2);
			m_iLegSpriteFile[0] = 185;
			m_iLegSpriteImage[0] = 0;
			m_iLegSpriteData[0] = 2;
			m_iLegSpritePal[0] = 1;
			return 46;

 		case 5:
 			// Load leg sprite data
	 		m_legSprites[1] = m_tc2.loadSpritePixels(183, 5, 183, 6, 183, 7);
			m_iLegSpriteFile[1] = 183;
			m_iLegSpriteImage[1] = 5;
			m_iLegSpriteData[1] = 7;
			m_iLegSpritePal[1] = 6;
	 		return 54;

 		case 6:
 			// Load weapon sprite data
			m_weaponSprite = m_tc2.loadSprite(182, 0, -1, -1, 182, 1);
			m_iWeaponSpriteFile = 182;
			m_iWeaponSpriteImage = 0;
			m_iWeaponSpriteData = 1;
			return 59;

 		case 7:
 			// Load decal sprite data
			m_decalSprite = m_tc2.loadSprite(182, 2, -1, -1, 182, 3);
			m_iDecalSpriteFile = 182;
			m_iDecalSpriteImage = 2;
			m_iDecalSpriteData = 3;
			return 64;

 		case 8:
 			// Load torso sprite data
			m_characterSprites[3] = m_tc2.loadSpritePixels(185, 3, 185, 4, 185, 5);
			m_iTorsoSpriteFile[3] = 185;
			m_iTorsoSpriteImage[3] = 3;
			m_iTorsoSpriteData[3] = 5;
			m_iTorsoSpritePal[3] = 4;
			return 69;

 		case 9:
 			// Load NPC sprite data
			m_npcSprite = m_tc2.loadSprite(183, 0, -1, -1, 183, 1);
			return 72;

 		case 10:
			for(int j=0;j<57;j++) {
				m_objectImages[j] = vBaseCanvas.loadImage(191, j);
			}
			return 93;

 		case 11:
			for(int j=0;j<32;j++)
			{
				// A -1 entry leaves that terrain slot null; any other entry picks the image in
				// file 190.
				if(terrainImageMap[j]==-1) continue;
				m_terrainImages[j] = vBaseCanvas.loadImage(190, terrainImageMap[j]);
			}
			return 98;

 		case 12:
			// Load the speech bubble icon.
			m_spConvBubbleImage = vBaseCanvas.loadImage(183, 8);
			m_bossArrowImage = vBaseCanvas.loadImage(183, 9);

			// Reallocate used sprites...
	 		for(vNode pS=m_sectors.m_pFirst;pS!=null;pS=pS.m_pNext)
	 		{
	 			Sector pSector=(Sector)pS;

	 			for(vNode i=pSector.m_entities.m_pFirst;i!=null;i=i.m_pNext)
	 			{
	 				Entity pEntity=(Entity)i;
	 				pEntity.reallocateUserSprites();
	 			}
			}
	 		return 99;

 		case 13:
 			{
				// This must come after stage 11, which fills m_terrainImages.
				setEnvironment(m_terrainImages);
	 		}
 			return 100;

		default:
			break;
 		}

 		return 100;
	}
 	/**
 	 * Unload the images, sounds, and other resources.
 	 */
 	public final void unloadTempResources()
 	{
 		// Release the user sprites of all entities in the sectors.
 				for(vNode pS=m_sectors.m_pFirst;pS!=null;pS=pS.m_pNext) {
		Sector pSector=(Sector)pS;
		for(vNode i=pSector.m_entities.m_pFirst;i!=null;i=i.m_pNext) {
				Entity pEntity=(Entity)i;
				pEntity.deallocateUserSprites();
			}
		}
		// Sets the environment images to null.
	 	setEnvironment(null);
 		// Dereference the font. We do not need to free it since it is out of our hands.
 		m_font = null;

 		// Free all the level images.
	 	for(int j=0;j<32;j++)
			m_terrainImages[j] = null;
		for(int j=0;j<57;j++)
			m_objectImages[j] = null;
		m_weaponSprite = null;
		m_decalSprite = null;
		m_characterSprites[0] = null;
		m_characterSprites[1] = null;
		m_characterSprites[2] = null;
		m_characterSprites[3] = null;
		m_legSprites[0] = null;
		m_legSprites[1] = null;
	 	m_spConvBubbleImage = null;
	 	m_bossArrowImage = null;

	}
 	public Game()
 	{
 		new vRect();
 		m_iDeferredBeginLevel = -10;
 		m_iDeferredBeginSpawnPoint = -1;
 		m_bDeferredBeginNewInstances = false;
 		m_iDeferedLoadStage = 0;
 		m_bLevelLoadedInitialized = false;

		for(int i=0; i < 3; i++){
			m_iRandomMissions[i] = -1;
			m_iRandomMissionPins[i] = -1;
		}
 	}
 	public final void init(TC2App tc2) throws IOException
 	{
 		m_tc2=tc2;

		// The random mission data, the weapon data and the level experience
		// tables are read one after another from the same file.
		DataInputStream dis = super.getFile(186, 0);

		//
		// Load the random mission data.
		//
		{
			for(int i=0;i<64;i++) {
				m_kRandomMissionData[i] = new RandomMissionDataStruct();
				// Each field is stored as a 4-byte int but kept as a byte, so only its low 8 bits
				// survive.
				m_kRandomMissionData[i].iLevel =(byte) dis.readInt();
				m_kRandomMissionData[i].iSpawnType = dis.readInt();
				m_kRandomMissionData[i].iName =(byte) dis.readInt();
				m_kRandomMissionData[i].iDispatcherSnippet = dis.readInt();
				m_kRandomMissionData[i].iEvidenceDropType =(byte) dis.readInt();

				for(int j=0;j<8;j++) {
					m_kRandomMissionData[i].iEnemy[j] = dis.readInt();
				}// Endfor

				for(int j=0;j<8;j++){
					// Casting to byte makes stored values 128 to 255 negative.
					m_kRandomMissionData[i].iFaction[j] =(byte) dis.readUnsignedByte();
				}// Endfor
			}// Endfor
		}

		//
		// Load the weapon data.
		//
		{
			for(int i=0;i<12;i++) {
				for(int j=0;j<11;j++) {
					m_kWeaponData[i][j] = dis.readInt();
				}// Endfor
			}// Endfor
		}

		//
		// Load the level experience tables.
		//
		{
			for(int i=0;i<15;i++) {
				for(int j=0;j<2;j++) {
					// Only the low 16 bits of each stored int are kept.
					m_kLevelExpTotals[i][j] = (short)dis.readInt();
				}// Endfor
			}// Endfor
		}

		pathfindingInit();
		initVariables();

		DataInputStream dependencyStream = super.getFile(186, 2);
		DataInputStream globalPropertiesStream = super.getFile(186, 3);

	  	super.init(tc2, dependencyStream, globalPropertiesStream, 5, 3);
	}
	/** Shutdown the animation engine being sure to unload all active resources. */
	public final void shutdown()
	throws IOException
	{
		// Auto-saves only when a level is loaded and global property 45 is 0.
		if(m_iLevelLoaded != -1){
			if(getGlobalPropertyInt(45) == 0) {
				System.out.println("Game::shutdown -- level in progress...auto-saving.");
				saveSlot(-1);
			}
		}
 		// The level is ended before the engine shuts down.
 		endLevel(-2);
		super.shutdown();

		m_tc2.stopAllSounds();
	}
	/** Handle all key presses. */
	public final boolean onKeyPressed(int eAction)
	throws IOException
	{
		if(m_pPlayerEntity == null) return false;

		boolean bHandled=false;

		if(m_iCurrentInventorySelection != -1){
			switch(eAction) {
			case 131072:{
				do{
					// At least one of bits 0 to 11 of m_iCurrentInventoryList must be set, or this
					// loop never ends. It steps back one slot, wrapping 0 to 11, until it lands on
					// an occupied slot.
					if(--m_iCurrentInventorySelection<0){
						m_iCurrentInventorySelection=11;
					}// Endif
				}while(((m_iCurrentInventoryList & (1 << m_iCurrentInventorySelection)) == 0));
			}break;

			case 262144:{
				do{
					// This is the forward version of the wrap above and has the same rule: with no
					// bit set in 0 to 11 it never exits.
					if(++m_iCurrentInventorySelection>11) {
						m_iCurrentInventorySelection=0;
					}// Endif
				}while(((m_iCurrentInventoryList & (1 << m_iCurrentInventorySelection)) == 0));
			}break;

			case 524288:
			case 1048576:
			case 134217728:
				// Outside level 0 the choice is applied and the key labels are reset. The
				// inventory selection is not cleared in this branch.
				if(m_iCurrentLevel != 0){
					onCharacterInventorySelection();
					m_tc2.setKeyLabels(-1, 145);

					break;
				}

				// On level 0, choosing anything but slot 0 shows a notification. The case then
				// falls through and closes the inventory as if cancelled.
				if(m_iCurrentInventorySelection != 0){
					setNotificationStringID(90);
				}
 				// Fall through.

			case 268435456:
				// Closing the inventory also resumes the game.
				m_iCurrentInventorySelection = -1;
				m_tc2.setKeyLabels(-1, 145);

				pause(false);
				break;

			default:
				break;
			}

			// While the inventory is open, every key is consumed here and none reach the player's
			// commands.
			return true;
		}

		if(m_bShowMapWindow || m_bShowArmory || m_bShowPawnShop || m_bShowEvidencePawnShop || m_bShowPayrollClerk || m_bShowEvidenceClerk || m_bShowTraining){
			System.out.println("Another window is open...");

		}// End If a sub-menu is open...
 		else{
 			switch(eAction) {
	 		case 32768: bHandled=onConversationSnippetAction((byte)1); break;
	 		case 65536: bHandled=onConversationSnippetAction((byte)0); break;
	 		case 524288:
	 		case 134217728: bHandled=onConversationSnippetAction((byte)2); break;

	 		default: break;
	 		}
 			// Input is blocked on these levels until the dependency is met.
 			if((m_iCurrentLevel == 12 && !getDependencyTable((byte)83))
				||
				(m_iCurrentLevel == 13 && !getDependencyTable((byte)81)))
			{
				return true;
			}

			// While the select-weapon key is held, further presses set no command bits.
			if(m_bHoldingSelectWeaponKey){
				bHandled = true;
			}
			if(!bHandled){
	 			int uiCommands=m_pPlayerEntity.getProperty(15);
	 			switch(eAction) {
		 		case 32768: uiCommands |= 2; break;
		 		// The release handler clears this same mask, so the two must stay equal.
		 		case 65536: uiCommands |= 0xf00004; break;
		 		case 131072: uiCommands |= 8; break;
		 		case 262144: uiCommands |= 0x10; break;
		 		case 524288:
		 		case 134217728: uiCommands |= 1; break;
		 		case 1048576:
		 			uiCommands |= 0x20;

					// See if the options key was pressed with one of these weapons selected
					int iSelectedWeapon = m_pPlayerEntity.getProperty(6);
					// Only weapons 8, 9 and 10 arm the hold; the release of this key then resets
					// the character's state.
					if(iSelectedWeapon == 8
					|| iSelectedWeapon == 9
					|| iSelectedWeapon == 10)
					{
						m_bHoldingSelectWeaponKey = true;
					}// Endif
		 			break;

		 		case 2097152:
		 			uiCommands |= 0x40;
		 			m_bSetStrafe = true;
		 			break;

		 		case 4194304:
					uiCommands |= 0x80;
					m_bSetStealth = true;
					break;

		 		case 8388608:
					m_bLookAhead = true;
					break;

		 		case 33554432:{

		 			if(m_pPlayerEntity.getProperty(62)==0)	{

		 				Entity pFront=null;
			 			boolean bArrest=false;
			 			// Looks through the entities in front, one at a time, and stops at the
			 			// first character that may be arrested.
			 			while((pFront = character_getEntityInFrontOf(m_pPlayerEntity, pFront, 1)) != null && !bArrest) {
			 				if(character_isCharacter(pFront) && pFront.getProperty(3)>-500){
								if(pFront.getProperty(66)==0 && ((pFront.m_iFlags & 0x80) == 0 || pFront.getConversationID()==-1))
								{
									bArrest=true;
								}
			 				}// Endif
			 			}// Endwhile

		 				if(bArrest){
		 					uiCommands |= 0x200;
		 				}// Endif
		 			}// Endif

	 				break;
				}
		 		case 67108864: uiCommands |= 0x100; break;

		 		default: break;
		 		}

		 		m_pPlayerEntity.setProperty(15, uiCommands);
		 		bHandled = true;
			}
 		}
		return bHandled;
	}
	/** Handle all key releases. */
	public final boolean onKeyReleased(int eAction)
	throws IOException
	{
		if(m_pPlayerEntity == null) return false;

	 	int uiCommands=m_pPlayerEntity.getProperty(15);

 		switch(eAction) {
	 	case 32768: uiCommands &= ~2; break;
	 	case 65536: uiCommands &= ~0xf00004; break;
	 	case 131072: uiCommands &= ~8; break;
	 	case 262144: uiCommands &= ~0x10; break;
	 	case 524288:
	 	case 134217728: uiCommands &= ~1; break;
	 	case 1048576:
			uiCommands &= ~0x20;
			if(m_bHoldingSelectWeaponKey){
				Entity pMarcus=getEntityByDefinition(-869587791,null);
				character_setState(pMarcus, 0, m_iGameTime);
				onReleaseSelectWeaponKey(false);
			}// Endif
			break;

	 	case 2097152:
	 		// Release clears the strafe bit only when m_bSetStrafe is false, and the press always
	 		// sets it to true.
	 		if(!m_bSetStrafe) uiCommands &= ~0x40;
	 		break;

	 	case 4194304:
	 		// The same rule as strafe, using m_bSetStealth.
	 		if(!m_bSetStealth) uiCommands &= ~0x80;
	 		break;

	 	case 8388608:
	 		m_bLookAhead = false;
	 		break;

	 	case 33554432: uiCommands &= ~0x200; break;
	 	case 67108864: uiCommands &= ~0x100; break;

	 	default: break;
 		}

 	 	m_pPlayerEntity.setProperty(15, uiCommands);

		return true;
	}
	/**
	 * Applies the chosen star upgrade to the player: 0 raises aim, 1 power, 2 health.
	 */
	public final void onStarUpgradeSelection(int iSelection)
 	{
		switch(iSelection){
		case 0:{
 			int iAim = getGlobalPropertyInt(4);
		 	// Each stat is capped at 5 in its global property, and the player entity's matching
		 	// property rises with it.
		 	if(iAim < 5){
		 		iAim++;
		 		m_pPlayerEntity.setProperty(1, m_pPlayerEntity.getProperty(1)+1);
		 		setGlobalPropertyInt(4 ,iAim);
		 	}else{
				System.out.println("Need to disable selection of stats you have already maxed out on...");
		 	}// Endif
			}break;

		case 1:{
 			int iPower = getGlobalPropertyInt(5);
		 	if(iPower < 5){
		 		iPower++;
		 		m_pPlayerEntity.setProperty(2, m_pPlayerEntity.getProperty(2)+1);
		 		setGlobalPropertyInt(5 ,iPower);
		 	}else{
				System.out.println("Need to disable selection of stats you have already maxed out on...");
		 	}// Endif
			}break;

		case 2:{
 			int iHealth = getGlobalPropertyInt(6);
		 	if(iHealth < 5){

				int iPrevMax=m_pPlayerEntity.getProperty(4);
				int iNewMax=0;

				int iBaseHealth=m_pPlayerEntity.getProperty(78);
				iHealth++;

				if(iPrevMax<=0) System.out.println("VASSERT failed ::iPrevMax > 0");
				// The maximum is rebuilt from base health each time, not added to the old maximum.
				iNewMax=iBaseHealth+iHealth*100;

				m_pPlayerEntity.setProperty(4, iNewMax);
		 		// Current health keeps its share of the maximum. With base 100 and iHealth raised
		 		// to 3, iNewMax is 400; a player at 150 of 300 ends at 400*150/300 = 200. A zero
		 		// iPrevMax still reaches this division, because the check above only prints, and
		 		// Java then throws ArithmeticException.
		 		m_pPlayerEntity.setProperty(3, iNewMax*m_pPlayerEntity.getProperty(3)/(iPrevMax));
		 		m_pPlayerEntity.setProperty(77, iHealth);
		 		setGlobalPropertyInt(6, iHealth);

		 	}else{
				System.out.println("Need to disable selection of stats you have already maxed out on...");
		 	}// Endif
			}break;

		default:
			break;
		}// End Switch
 	}
 	/**
	 * Handles the IdleEvent event.
	 * @param outDirty Pointer to the rectangle that is dirty (if any).
	 * @return If the event was processed or false.
	 */
	public final boolean onIdle(int iAppTime, vRect outDirty)
	throws IOException
	{
		// A pending load advances one stage per idle call and returns at once, so no game logic
		// runs until it reaches 100.
		if(!m_bLevelLoadedInitialized){
			if(m_iDeferredBeginLevel != -10){
				int iComplete = beginLevel(m_iDeferredBeginLevel, m_iDeferredBeginSpawnPoint, m_bDeferredBeginNewInstances);
				m_tc2.updateLoadStatus(iComplete);
				if(iComplete == 100){
					// Loading is done, clear the pending load.
					m_iDeferredBeginLevel = -10;
					m_iDeferredBeginSpawnPoint = -1;
					m_bDeferredBeginNewInstances = false;
					m_iDeferedLoadStage = 0;
				}// Endif
				return true;
			}else if(m_iDeferredBeginLevel == -10 && m_iDeferredLevelRequest == -8767421){
				m_bLevelLoadedInitialized = true;
				// ----------------------------------------------------------
				// Set the key labels unless the conversation window is showing.
				// ----------------------------------------------------------
	 			GameWindow pGameWindow = (GameWindow)m_tc2.findWindowByUserID(1001);
				boolean bSetKeyLabels = true;
		 		if(pGameWindow != null){
		 			vWindow pConvWindow=(vWindow)pGameWindow.getChildCRC32(963736325);
		 			if(pConvWindow != null && pConvWindow.m_bVisible){
		 				bSetKeyLabels = false;
		 			}
		 		}
		 		if(bSetKeyLabels){
					m_tc2.setKeyLabels(-1, 145);
		 		}
			}
		}

		if(m_bRespawnMarcus){
			m_bRespawnMarcus = false;
			// Respawning reloads the slot's save unless this is a new game or the slot has no
			// save.
			if(hasSavedDataForSlot(m_iCurrentSlotIndex) && !m_bIsNewGame){
				loadSlot(m_iCurrentSlotIndex, false);
			}else{
				newGame(m_iCurrentSlotIndex, m_szName);
			}// End If there is saved data for slot
			return true;
		}
		if(m_bDeferredPause){
			m_bDeferredPause = false;
			openPauseWindow();
			return true;
		}

		if(m_iLevelLoaded != -1){
			outDirty.set(m_viewport);
			// Process all logic including animation time increments and scriptable animations.
			super.process(iAppTime, 65536);

			// Keep the camera on its focus entity while paused.
			if(m_bPaused){
				if(m_pCamFocusEntity != null){
					updateCamera(m_pCamFocusEntity, 0, 1048);
				}// Endif
			}
		}// Endif

		if(m_bExit){
			m_bExit = false;
			// A zero width reports nothing more to redraw this frame.
			outDirty.dx = 0;

			m_bLookAhead = false;
			// Clears every held command so no key stays latched after exit.
			m_pPlayerEntity.setProperty(15, 0);

			return true;
		}

		if(m_iDeferredLevelRequest != -8767421){
			// Store the level request and reset the deferred request variable.
			int iLevel = m_iDeferredLevelRequest;
			// Reset before endLevel so the same request is not handled twice.
			m_iDeferredLevelRequest = -8767421;

			endLevel(iLevel);

			// The next idle call starts the staged load of this level from stage 0.
			m_bLevelLoadedInitialized = false;
			m_iDeferredBeginLevel = iLevel;
			m_iDeferredBeginSpawnPoint = m_iDeferredSpawnPoint;
			m_bDeferredBeginNewInstances = true;
			m_iDeferedLoadStage = 0;

			m_tc2.setLoadStatusText(vBaseCanvas.getString(176));
		}// End If we need to process any deferred calls to request a level load

		if(m_bDeferredMapWindow){
			showMapWindow();
			return true;
		}
		return false;
	}

	/**
 	 * Clears the player's input commands and the lookahead flag.
 	 */
 	private void clearInputCommands()
	throws IOException
	{
 		if(m_pPlayerEntity == null) return;
 		m_pPlayerEntity.setProperty(15, 0);
		m_bLookAhead = false;
		// Releases a held select-weapon key the same way its key-release handler does.
		if(m_bHoldingSelectWeaponKey){
			Entity pMarcus=getEntityByDefinition(-869587791,null);
			character_setState(pMarcus, 0, m_iGameTime);
			onReleaseSelectWeaponKey(false);
		}// Endif
	}

  public final void pause(boolean bPaused) throws IOException
  {
    super.pause(bPaused);
    if (bPaused)
    {
      // Commands left queued when the game pauses are discarded, so they do not fire on resume.
      clearInputCommands();
    }
  }

  public final void paint(vGraphics graphics) throws IOException
  {
    // Nothing is drawn until beginLevel completes, and nothing is drawn after endLevel.
    if (m_iLevelLoaded != -1)
    {
      super.render(graphics);
    }
  }


  // ------------------------------------------------------------------
  //  Points
  // ------------------------------------------------------------------
  public final void addPoints(int iPoints, int iType)
  {
    GameWindow pGameWindow = (GameWindow) m_tc2.findWindowByUserID(1001);

    // A zero award shows no points popup; the window lookup above has no side effects that depend
    // on it.
    if (iPoints == 0)
    {
      return;
    }
    setGlobalPropertyInt(iType, getGlobalPropertyInt(iType) + iPoints);
    // Points of type 29 are also added to running total 30.
    if (iType == 29)
    {
      setGlobalPropertyInt(30, getGlobalPropertyInt(30) + iPoints);
    }
    // If the game window exists, show points gained on it
    if (pGameWindow != null)
    {
      switch (iType)
      {
        case 29:
          pGameWindow.showPoints(3, iPoints, m_iGameTime);
          break;
        case 31:
          pGameWindow.showPoints(2, iPoints, m_iGameTime);
          break;
        case 32:
          pGameWindow.showPoints(1, iPoints, m_iGameTime);
          break;
        // Any other type is still added to the total but has no on-screen display.
        default:
          System.out.println("VASSERT failed ::false");
          break;
      }
    }
  }
  // ------------------------------------------------------------------
  //  Notifications
  // ------------------------------------------------------------------

  private void setNotificationStringID(int iStringID)
  {
    int iCurIndex = m_iCurrentNotificationID;
    
    // ring buffer of 8 entries
    for (int i = 0; i < 8; i++)
    {      
      if (m_iNotifactionStringIDs[iCurIndex] == -1) // Empty slot
      {
        m_iNotifactionStringIDs[iCurIndex] = iStringID;
        return;
      }      
      iCurIndex = (iCurIndex + 1) & 7;
    }
  }
  
  public final void incrementNotificationID()
  {
    // Clearing before advancing frees the slot for setNotificationStringID.
    m_iNotifactionStringIDs[m_iCurrentNotificationID] = -1; // Clear the current notification ID
    m_iCurrentNotificationID = (m_iCurrentNotificationID + 1) & 7;   
  }

  public final int getCurrentNotificationID()
  {
    return m_iNotifactionStringIDs[m_iCurrentNotificationID];
  }  

  // ------------------------------------------------------------------
  // Saving & Loading
  // ------------------------------------------------------------------

  public final void newGame(int iSlotIndex, String szName) throws IOException
  {
    // Any loaded level is shut down first, so the new game starts from an empty world.
    endLevel(-2);
    //This may be a brand new slot, or an overwrite slot
    m_szName = new String(szName);

    m_iCurrentSlotIndex = iSlotIndex;

    initVariables();

    // save the file as it was at the start of the game
    saveSlot(m_iCurrentSlotIndex);

    // Global Properties
    DataInputStream globalPropertiesStream = null;
    globalPropertiesStream = super.getFile(186, 3);
    initGlobalPropertyTable(globalPropertiesStream);
    initDependencyIndices();
    // starting weapons
    setGlobalPropertyInt(1, 2177);

    setActiveStoryMission(-1);

    // Level 19 runs onLevelInit_Intro in beginLevel; resetting the load stage to 0 makes that load
    // start from its first stage.
    m_iDeferredBeginLevel = 19;

    m_bLevelLoadedInitialized = false;
    m_iDeferredBeginSpawnPoint = 0;
    m_bDeferredBeginNewInstances = true;
    m_iDeferedLoadStage = 0;
    m_tc2.setLoadStatusText(vBaseCanvas.getString(176));
  }

  public final void loadSlot(int iSlotIndex, boolean bInfoOnly) throws IOException
  {
    endLevel(-2);

    m_iCurrentSlotIndex = iSlotIndex;
    // Kept for loadGame, which runs later from the record store callback.
    m_bInfoOnly = bInfoOnly;
    // handle autosaved file
    if (iSlotIndex == -1)
    {
      String sFileName = "tc2_autosave.vvv";
      m_tc2.loadRecordStore(sFileName, 2);
    }
    else
    {  // handle user saved file
      String sFileName = "tc2_" + iSlotIndex + ".vvv";
      m_tc2.loadRecordStore(sFileName, 1);
    }
  }

  public final void loadSlotCallback(DataInputStream dis) throws IOException
  {
    System.out.println("loadSlotCallback...");
    loadGame(dis, m_bInfoOnly);
  }

  public final void saveSlotCallback(DataOutputStream dos) throws IOException
  {
    System.out.println("saveSlotCallback...");
    saveGame(dos, false);
  }

  public final void loadAutoCallback(DataInputStream dis) throws IOException
  {
    loadGame(dis, m_bInfoOnly);
  }

  public final void saveAutoCallback(DataOutputStream dos) throws IOException
  {
    // The true flag marks the save as an autosave; slot saves pass false.
    saveGame(dos, true);
  }

  private void saveSlot(int iSlotIndex) throws IOException
  {
    // handle auto-save
    if (iSlotIndex == -1)
    {
      String sFileName = "tc2_autosave.vvv";
      m_tc2.saveRecordStore(sFileName, true, 2);
    }
    else
    {
      // handle user saved file
      String sFileName = "tc2_" + iSlotIndex + ".vvv";
      m_tc2.saveRecordStore(sFileName, true, 1);
    }
  }

  public final boolean hasSavedDataForSlot(int iSlotIndex)
  {
    String sFileName = null;
    if (iSlotIndex == -1)
    {
      sFileName = "tc2_autosave.vvv";
    }
    else
    {
      sFileName = "tc2_" + iSlotIndex + ".vvv";
    }
    return vBaseCanvas.loadData(sFileName, false);
  }

  public final void deleteSavedDataForSlot(int iSlotIndex)
  {
    String sFileName = null;
    if (iSlotIndex == -1)
    {
      sFileName = "tc2_autosave.vvv";
    }
    else
    {
      sFileName = "tc2_" + iSlotIndex + ".vvv";
    }
    vBaseCanvas.deleteData(sFileName);
  }

  // ------------------------------------------------------------------
  //  Level Loading & Unloading
  // ------------------------------------------------------------------
  public final void requestDeferredLoadLevel(int iLevel, int iSpawnPoint)
  {
    m_iDeferredLevelRequest = iLevel;
    m_iDeferredSpawnPoint = iSpawnPoint;
  }

  private void requestDeferredMapWindow()
  {
    m_bDeferredMapWindow = true;
  }

  private int getRandomMissionEvidenceDrop(int iType)
  {
    if (iType <= -1)
    {
      System.out.println("VASSERT failed ::iType > kRandomMission_None");
    }
    if (iType >= 64)
    {
      System.out.println("VASSERT failed ::iType < kRandomMission_Count");
    }
    return m_kRandomMissionData[iType].iEvidenceDropType;
  }

  // ------------------------------------------------------------------
  //  Random Missions
  // ------------------------------------------------------------------
  public final int getRandomMissionType(int iCrimeIndex)
  {
    // These checks only log; an out-of-range index still throws ArrayIndexOutOfBoundsException
    // when the array is read.
    if (iCrimeIndex < 0)
    {
      System.out.println("VASSERT failed ::iCrimeIndex >= 0");
    }
    if (iCrimeIndex >= 3)
    {
      System.out.println("VASSERT failed ::iCrimeIndex < kMaxRandomMissions");
    }
    return m_iRandomMissions[iCrimeIndex];
  }
  public final int getRandomMissionName(int iType)
  {
    if (iType < 0)
    {
      System.out.println("VASSERT failed ::iType >= 0");
    }
    if (iType >= 64)
    {
      System.out.println("VASSERT failed ::iType < kRandomMission_Count");
    }
    return m_kRandomMissionData[iType].iName;
  }

  public final int getRandomMissionPin(int iCrimeIndex)
  {
    if (iCrimeIndex < 0)
    {
      System.out.println("VASSERT failed ::iCrimeIndex >= 0");
    }
    if (iCrimeIndex >= 3)
    {
      System.out.println("VASSERT failed ::iCrimeIndex < kMaxRandomMissions");
    }
    return m_iRandomMissionPins[iCrimeIndex];
  }

  public final boolean inventoryIsOpen()
  {
    // -1 means the inventory is closed.
    if (m_iCurrentInventorySelection != -1)
    {
      return true;
    }
    return false;
  }
  public final void closeInventory()
  {
    m_iCurrentInventorySelection = -1;
  }

  // ------------------------------------------------------------------
  //  Stats and Leveling Up
  // ------------------------------------------------------------------

  public final int getStatPointsAvailable()
  {
    int iPoints = 0;
    int iLevel = 0;
    int iCareerPoints = 0;

    // The level is the sum of three stat properties
    iLevel = getGlobalPropertyInt(6) + getGlobalPropertyInt(4) + getGlobalPropertyInt(5);
    iCareerPoints = getGlobalPropertyInt(29);
    while (iLevel < 15 && m_kLevelExpTotals[iLevel][1] <= iCareerPoints)
    {
      iLevel++;
      iPoints++;
    }
    return iPoints;
  }

  // ------------------------------------------------------------------
  //  Windows
  // ------------------------------------------------------------------

  public final void mapWindowClosing()
  {
    m_bShowMapWindow = false;
  }
  public final void menuWindowClosing()
  {
    m_bShowArmory = false;
    m_bShowPawnShop = false;
    m_bShowEvidencePawnShop = false;
    m_bShowPayrollClerk = false;
    m_bShowEvidenceClerk = false;
    m_bShowTraining = false;
    // Closing any menu also cancels pending strafe and stealth requests.
    m_bSetStrafe = false;
    m_bSetStealth = false;
  }
  // ------------------------------------------------------------------
  //  Cheats
  // ------------------------------------------------------------------

  public final void enableCheat(int iCheatCode) throws IOException
  {
    // Only the low 24 bits choose the cheat; the top byte is ignored.
    switch (iCheatCode & 0x00FFFFFF)
    {
      // Toggle cheats flip one bit each: flag index n is bit 1 << n, so index 0 is 1, index 1 is 2
      // and index 2 is 4.
      case 66051:
        if (isCheatEnabled(0))
        {
          m_iCheatFlags &= ~1;
        }
        else
        {
          m_iCheatFlags |= 1;
        }
        break;
      case 66822:
        // refill ammo
        for (int iWeapon = 1; iWeapon < 11; iWeapon++)
        {
          setGlobalPropertyInt(8 + iWeapon, projectile_getMaxAmmo(iWeapon));
          if (m_pPlayerEntity != null)
          {
            m_pPlayerEntity.setProperty(26 + iWeapon, projectile_getMaxAmmo(iWeapon));
          }
        }
        break;
      case 67593:
        setGlobalPropertyInt(1, -1);
        if (m_pPlayerEntity != null)
        {
          m_pPlayerEntity.setProperty(5, -1);
        }
        break;
      case 66567:
        if (isCheatEnabled(1))
        {
          m_iCheatFlags &= ~2;
        }
        else
        {
          m_iCheatFlags |= 2;
        }
        break;
      case 131586:
        if (isCheatEnabled(2))
        {
          m_iCheatFlags &= ~4;
        }
        else
        {
          m_iCheatFlags |= 4;
        }
        break;
      case 66307:
        // apply five upgrades to each of the three stats
        if (m_pPlayerEntity != null)
        {
          for (int i = 0; i < 3; i++)
          {
            for (int j = 0; j < 5; j++)
            {
              onStarUpgradeSelection(i);
            }
          }
        }
        break;
      default:
        break;
    }
  }

  private boolean isCheatEnabled(int iCheatFlag)
  {
    if (iCheatFlag >= 3)
    {
      System.out.println("VASSERT failed ::iCheatFlag < kCheatFlag_Count");
    }
    if ((m_iCheatFlags & (1 << iCheatFlag)) != 0)
    {
      return true;
    }
    return false;
  }

  private void openPauseWindow() throws IOException
  {
    GameWindow pGameWindow;
    if ((pGameWindow = (GameWindow)m_tc2.findWindowByUserID(1001)) == null)
    {
      System.out.println("VASSERT failed ::pGameWindow != null");
    }
    pGameWindow.setPause();
  }

  // ------------------------------------------------------------------
  //  Mission Handlers
  // ------------------------------------------------------------------

  private void initVariables()
  {
    m_pPlayerEntity = null;
    m_pCamFocusEntity = null;
    int i;
    for (i = 0; i < 8; i++)
    {
      m_pRandomEntities[i] = null;
    }
    for (i = 0; i < 3; i++)
    {
      m_iRandomMissions[i] = -1;
      m_iRandomMissionPins[i] = -1;
    }
    m_bIsNewGame = true;
    m_iFileTime = 0L;
    m_iCurrentInventorySelection = -1;
    // A distinct sentinel is used for "no level", because -1 already means random mission slot 0
    // to beginLevel.
    m_iPreviousLevel = -8767421;
    m_iCurrentLevel = -8767421;
    m_iDeferredLevelRequest = -8767421;
    m_bExit = false;
    m_bShowMapWindow = false;
    m_bShowArmory = false;
    m_bShowTraining = false;
    m_bShowPawnShop = false;
    m_bShowEvidencePawnShop = false;
    m_bShowPayrollClerk = false;
    m_bShowEvidenceClerk = false;
    m_bDeferredMapWindow = false;
    m_iLevelLoaded = -1;
    m_iStoryLineMission = -1;
    m_iCurrentRandomMission = -1;
    m_iDisplayObjectiveCompleteUntil = 0;
    m_iDisplayMissionSuccessUntil = 0;
    m_iDisplayMissionFailureUntil = 0;
    m_iCheatFlags = 0;
    m_bLookAhead = false;
    m_bRespawnMarcus = false;
    m_bDeferredPause = false;
    m_bSetStrafe = false;
    m_bSetStealth = false;
  }

  private void showMapWindow() throws IOException
  {
    m_bDeferredMapWindow = false;
    m_bShowMapWindow = true;
    m_bIsNewGame = false;
    endLevel(-1);
    if (getDependencyTable((byte) 100))
    {
      // Only one of the three slots is tried per visit, and an occupied slot is left alone, so a
      // new mission appears at most once per map visit.
      int iIndex = m_tc2.getRandom(3);
      if (m_iRandomMissions[iIndex] == -1)
      {
        m_iRandomMissions[iIndex] = m_tc2.getRandom(64);
        // pick a map pin not used by another random mission
        while (true)
        {
          boolean bNeedPin = false;
          m_iRandomMissionPins[iIndex] = m_tc2.getRandom(20);
          for (int i = 0; i < 3; i++)
          {
            if (i != iIndex && m_iRandomMissionPins[iIndex] == m_iRandomMissionPins[i])
            {
              bNeedPin = true;
              break;
            }
          }
          if (!bNeedPin)
          {
            // Pins 0..19 map to dependency indices 33..52.
            setDependencyIndex(33 + m_iRandomMissionPins[iIndex], true);
            break;
          }
        }
      }
    }
    // Saved after the mission roll, so a newly placed mission persists with the slot.
    saveSlot(m_iCurrentSlotIndex);
    m_tc2.openWindow(1002, true, 0);
  }

  // Loads the level in stages; returns the load progress in percent
  private int beginLevel(int iLevel, int iSpawnPoint, boolean bInstantiateNewInstances) throws IOException
  {
    if (m_iLevelLoaded != -1)
    {
      System.out.println("VASSERT failed ::m_iLevelLoaded == -1");
    }
    // Each call runs one stage and returns the load percentage, so the caller must keep calling
    // until it gets 100; m_iDeferedLoadStage must be reset to 0 before a new load.
    switch (m_iDeferedLoadStage)
    {
      case 0:
        m_characterList.removeAllElements();
        m_iBeginLevel = iLevel;
        m_iActualLevel = m_iBeginLevel;
        m_bIsRandomMission = false;
        m_bResetPointText = true;
        m_bHoldingSelectWeaponKey = false;
        // a negative level is the complement of a random mission slot
        if (m_iBeginLevel < 0)
        {
          m_iBeginLevel = ~m_iBeginLevel;
          m_bIsRandomMission = true;
          int iMissionType = m_iRandomMissions[m_iBeginLevel];
          m_iActualLevel = m_kRandomMissionData[iMissionType].iLevel;
        }
        for (int i = 0; i < 8; i++)
        {
          m_iNotifactionStringIDs[i] = -1;
        }
        m_iCurrentNotificationID = 0;
        m_iDisplayNotificationTime = -1;
        m_iScrollingState = 2;
        m_bHideNotificationWindow = true;
        m_iDeferedLoadStage++;
        return 10;
      case 1:
      {
        DataInputStream levelStream = null;
        try
        {
          // Levels 10 and up come from file 187, starting at entry 0; lower levels come from file
          // 186, starting at entry 4.
          if (m_iActualLevel >= 10)
          {
            levelStream = super.getFile(187, 0 + m_iActualLevel - 10);
          }
          else
          {
            levelStream = super.getFile(186, 4 + m_iActualLevel);
          }
          System.out.println("levelStream " + levelStream + " for level " + (4 + m_iActualLevel));
          super.initLevel(levelStream, bInstantiateNewInstances);
        }
        finally
        {
          vBaseCanvas.closeInputStream(levelStream);
        }
        m_iDeferedLoadStage++;
        return 20;
      }
      case 2:
        // Without new instances the player, spawn, mission and level-init stages are skipped and
        // loading jumps straight to character collection.
        if (!bInstantiateNewInstances)
        {
          m_iDeferedLoadStage = 8;
          return 75;
        }
        m_iDeferedLoadStage++;
        return 25;
      case 3:
        m_iShakeCameraUntil = 0;
        m_iPreviousLevel = m_iCurrentLevel;
        m_iCurrentLevel = m_iActualLevel;
        m_pPlayerEntity = getEntityByDefinition(-869587791, null);
        m_iDeferedLoadStage++;
        return 40;
      case 4:
        if (m_pPlayerEntity == null)
        {
          int uiSpawnPoint = 0;
          switch (iSpawnPoint)
          {
            case 0:
              uiSpawnPoint = 1422597005;
              break;
            case 1:
              uiSpawnPoint = -239310022;
              break;
            default:
              break;
          }
          Entity pSpawn = null;
          if (uiSpawnPoint != 0)
          {
            pSpawn = getEntityByName(uiSpawnPoint);
          }
          // When the requested spawn name is absent, the first entity with the default spawn
          // definition is used instead.
          if (pSpawn == null && (pSpawn = getEntityByDefinition(1422597005, null)) == null)
          {
            System.out.println("VASSERT failed ::pSpawn != null");
          }
          // build a spawn record for the player at the spawn point's tile
          ByteArrayOutputStream bos = new ByteArrayOutputStream();
          DataOutputStream dos = new DataOutputStream(bos);
          dos.writeInt(-869587791);
          dos.writeInt(0);
          dos.writeByte(pSpawn.m_iTileX);
          dos.writeByte(pSpawn.m_iTileY);
          dos.writeByte(0);
          dos.writeByte(0);
          ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
          DataInputStream dis = new DataInputStream(bis);
          m_pPlayerEntity = spawnEntity(dis, 0);
        }
        m_iDeferedLoadStage++;
        return 60;
      case 5:
        if (m_bIsRandomMission)
        {
          if (m_iRandomMissions[m_iBeginLevel] == -1)
          {
            System.out.println("VASSERT failed ::m_iRandomMissions[m_iBeginLevel] != kRandomMission_None");
          }
          // The mission type must be copied before the slot is cleared below; clearing the slot,
          // its pin and the pin's dependency index means a mission is used up once it starts.
          m_iCurrentRandomMission = m_iRandomMissions[m_iBeginLevel];
          beginRandomMission(m_iRandomMissions[m_iBeginLevel]);
          m_iRandomMissions[m_iBeginLevel] = -1;
          setDependencyIndex(33 + m_iRandomMissionPins[m_iBeginLevel], false);
          m_iRandomMissionPins[m_iBeginLevel] = -1;
        }
        setPortalFocus(m_pPlayerEntity);
        updatePortals(m_pPortalFocus);
        m_fpCameraX = m_pPlayerEntity.getX();
        m_fpCameraY = m_pPlayerEntity.getY();
        updateCamera(m_pPlayerEntity, 0, 0);
        m_iDeferedLoadStage++;
        return 60;
      case 6:
        if (m_bIsRandomMission)
        {
          Entity pDispatch;
          if ((pDispatch = getEntityByDefinition(886354394, null)) == null)
          {
            System.out.println("VASSERT failed ::pDispatch != null");
          }
          beginConversation(pDispatch, m_kRandomMissionData[m_iCurrentRandomMission].iDispatcherSnippet, 0);
        }
        m_iDeferedLoadStage++;
        return 70;
      case 7:
        switch (m_iActualLevel)
        {
          case 0:
            onLevelInit_precinct();
            break;
          case 3:
            onLevelInit_pawnshop();
            break;
          case 11:
            onLevelInit_mission_02a();
            break;
          case 12:
            onLevelInit_mission_02b();
            break;
          case 13:
            onLevelInit_mission_02c();
            break;
          case 16:
            onLevelInit_mission_04();
            break;
          case 17:
            onLevelInit_mission_05();
            break;
          case 18:
            onLevelInit_mission_06();
            break;
          case 19:
            onLevelInit_Intro();
            break;
          case 20:
            onLevelInit_Griffin_Apt();
            break;
          case 21:
            onLevelInit_escort_mission();
            break;
          case 22:
            onLevelInit_Prison();
            break;
          default:
            break;
        }
        m_iDeferedLoadStage++;
        return 75;
      case 8:
      {
        // collect every character in all sectors
        for (vNode pS = m_sectors.m_pFirst; pS != null; pS = pS.m_pNext)
        {
          Sector pSector = (Sector) pS;
          for (vNode pNode = pSector.m_entities.m_pFirst; pNode != null; pNode = pNode.m_pNext)
          {
            Entity pTest = (Entity) pNode;
            // The contains check keeps the list free of duplicates even if an entity shows up in
            // more than one sector.
            if (character_isCharacter(pTest) && !m_characterList.contains(pTest))
            {
              m_characterList.addElement(pTest);
            }
          }
        }
        // Set only after everything else is ready, so paint stays blank during loading and a
        // second beginLevel call trips the assertion above.
        m_iLevelLoaded = m_iActualLevel;
        m_iDeferedLoadStage++;
        return 100;
      }
      default:
        // Calls made after loading has finished do nothing and keep reporting 100.
        return 100;
    }
  }

  private void endLevel(int iNextLevel) throws IOException
  {
    // Shutdown hooks and entity cleanup run only when a level is loaded, so repeated calls are
    // harmless; the character list is cleared either way.
    if (m_iLevelLoaded != -1)
    {
      switch (m_iLevelLoaded)
      {
        // Only levels 10 and 17 have shutdown handlers, and they run before the level is torn
        // down.
        case 10:
          onLevelShutdown_mission_01();
          break;
        case 17:
          onLevelShutdown_mission_05();
          break;
        default:
          break;
      }
      shutdownLevel();
      m_pPlayerEntity = null;
      m_pCachedCharacterAttack = null;
      m_pCamFocusEntity = null;
      for (int i = 0; i < 8; i++)
      {
        m_pRandomEntities[i] = null;
      }
      m_iCurrentInventorySelection = -1;
      m_iLevelLoaded = -1;
      m_iDisplayObjectiveCompleteUntil = 0;
      m_iDisplayMissionSuccessUntil = 0;
      m_iDisplayMissionFailureUntil = 0;
    }
    m_characterList.removeAllElements();
  }

	/**
	 * Spawns up to eight enemies for the mission type by building each entity record in memory and
	 * handing it to spawnEntity. A zero definition in a slot leaves that slot unspawned.
	 */
	private void beginRandomMission( int iMissionType ) throws IOException
	{
		// queried for specials; the results are not used
		m_pPlayerEntity.getProperty( 1 );
		m_pPlayerEntity.getProperty( 2 );
		getGlobalPropertyInt( 6 );

		// create the enemies
		for ( int i = 0; i < 8; i++ )
		{
			int		iDefinitionCRC32;

			if ( ( iDefinitionCRC32 = m_kRandomMissionData[ iMissionType ].iEnemy[ i ] ) == 0 )
			{
				continue;
			}

			ByteArrayInputStream	bis;
			ByteArrayOutputStream	bos;
			DataInputStream			dis;
			DataOutputStream		dos;
			boolean					bNeedSpawn = true;
			Entity					pSpawnArea = null;
			int						iTileX = 0;
			int						iTileY = 0;

			// Walks the spawn areas of the mission's spawn type in turn, passing the previous one
			// as the cursor, until one whose tile is free is found.
			do
			{
				pSpawnArea = getEntityByDefinition( m_kRandomMissionData[ iMissionType ].iSpawnType, pSpawnArea );
				if ( pSpawnArea == null )
					{ System.out.println( "VASSERT failed ::pSpawnArea != null" ); }
				iTileX = pSpawnArea.m_iTileX;
				iTileY = pSpawnArea.m_iTileY;

				// check to make sure no-one is standing around here.
				if ( !areTilesOccupied( iTileX, iTileY ) )
				{
					bNeedSpawn = false;
				}

			} while( bNeedSpawn );

			// double check tile values are reasonable
			if ( iTileX < 0 )
				{ System.out.println( "VASSERT failed ::iTileX >= 0" ); }

			// The record layout must match what spawnEntity reads: definition, unique ID, tile
			// position, then the property data.
			bos = new ByteArrayOutputStream();
			dos = new DataOutputStream( bos );

			// definition
			{
				dos.writeInt( iDefinitionCRC32 );
				dos.writeInt( 0 );							// unique ID
			}
			// position
			{
				// Only the low 8 bits are written, so tile coordinates must be 0..255.
				dos.writeByte( iTileX );
				dos.writeByte( iTileY );
			}
			// data
			{
				// Other enemies get three properties, each carrying the enemy's slot index i. This
				// definition gets two zero bytes instead.
				if ( iDefinitionCRC32 != 856764515 )
				{
					// create the properties for this enemy
					dos.writeByte( 3 );								// properties count

					dos.writeShort( 9 );
					dos.writeShort( -1 );
					dos.writeByte( 1 );
					dos.writeInt( 6 );
					dos.writeInt( i );

					dos.writeShort( 10 );
					dos.writeShort( -1 );
					dos.writeByte( 1 );
					dos.writeInt( 7 );
					dos.writeInt( i );

					dos.writeShort( 15 );
					dos.writeShort( -1 );
					dos.writeByte( 1 );
					dos.writeInt( 37 );
					dos.writeInt( i );

					dos.writeByte( 0 );
				}
				else
				{
					dos.writeByte( 0 );
					dos.writeByte( 0 );
				}
			}

			// spawn the entity and set its faction
			bis = new ByteArrayInputStream( bos.toByteArray() );
			dis = new DataInputStream( bis );

			// The property set after spawning goes on the entity that spawnEntity returns, not
			// into the record.
			m_pRandomEntities[ i ] = spawnEntity( dis, 0 );
			m_pRandomEntities[ i ].setProperty( 79, m_kRandomMissionData[ iMissionType ].iFaction[ i ] );
			if ( iDefinitionCRC32 == 856764515 )
			{
				m_pRandomEntities[ i ].setProperty( 69, ( m_tc2.getRandom( 2 ) == 0 ? 16 : 73 ) );
			}
		}

		// reset complete statistics
		setGlobalPropertyInt( 22, 0 );
		setGlobalPropertyInt( 23, 0 );
		setGlobalPropertyInt( 24, 0 );

		return;
	}

	/**
	 * Decides whether the running random mission has ended. Any slot of definition 856764515 with
	 * property 3 at or below -500 loses it. Otherwise it is won once no other enemy has property 3
	 * above -500 with property 66 equal to 0. Null slots are ignored.
	 */
	private void onRandomMissionEvent( int iTime ) throws IOException
	{
		if ( m_iCurrentRandomMission == -1 )
		{
			System.out.println( "onRandomMissionEvent . hu?  No mission in progress..." );
			return;
		}

		boolean 			bMissionOver = false;
		boolean				bMissionWon = true;
		int					i;

		// a dead entity of this type loses the mission
		for ( i = 0; i < 8; i++ )
		{
			if ( ( m_pRandomEntities[ i ] != null )
				&& ( m_pRandomEntities[ i ].m_definition.m_iDefinitionCRC32 == 856764515 )
				&& ( m_pRandomEntities[ i ].getProperty( 3 ) <= -500 ) )
			{
				bMissionOver = true;
				bMissionWon = false;
				break;
			}
		}

		// not lost...check for other criminals
		if ( bMissionOver == false )
		{
			// the mission is over once no other enemy is still alive and active
			bMissionOver = true;
			for ( i = 0; i < 8; i++ )
			{
				if ( ( m_pRandomEntities[ i ] != null )
					&& ( m_pRandomEntities[ i ].m_definition.m_iDefinitionCRC32 != 856764515 )
					&& ( m_pRandomEntities[ i ].getProperty( 3 ) > -500 )
					&& ( m_pRandomEntities[ i ].getProperty( 66 ) == 0 ) )
				{
					bMissionOver = false;
					break;
				}
			}
		}

		if ( bMissionOver )
		{
			// win?
			if ( bMissionWon )
			{
				// increment count of random missions beat
				int iRandomMissionsSolved = getGlobalPropertyInt( 36 );
				iRandomMissionsSolved++;
				setGlobalPropertyInt( 36, iRandomMissionsSolved );

				// display win message
				m_iDisplayMissionSuccessUntil = iTime + 4000;

				Entity pWhiteCollar = null;
				// Visits every entity of this definition in the level, not just the mission slots.
				// Those whose property 8 is 5 are left as they are.
				while ( ( pWhiteCollar = getEntityByDefinition( 856764515, pWhiteCollar ) ) != null )
				{
					if ( pWhiteCollar.getProperty( 8 ) != 5 )
					{
						character_setAIState( pWhiteCollar, 0, iTime );
						pWhiteCollar.setProperty( 69, m_tc2.getRandom( 3 ) + 74 );
					}
				}

				// rack up story counter
				int iCrimesUntilNextStory = getGlobalPropertyInt( 42 );
				// The counter only counts down while positive. Reaching exactly 0 fires the next
				// story step once; later wins leave it at 0.
				if ( iCrimesUntilNextStory > 0 )
				{
					iCrimesUntilNextStory--;
					setGlobalPropertyInt( 42, iCrimesUntilNextStory );

					// next mission time
					if ( iCrimesUntilNextStory == 0 )
					{
						Entity pNarrator;
						int iNextStoryDependency = getGlobalPropertyInt( 43 );
						int iNextStoryNotifySnippet = getGlobalPropertyInt( 44 );

						// A negative dependency index means the story step sets no dependency.
						if ( iNextStoryDependency >= 0 )
						{
							setDependencyIndex( iNextStoryDependency, true );
						}

						// show message
						pNarrator = getEntityByDefinition( 986060119, null );
						if ( pNarrator == null )
							{ System.out.println( "VASSERT failed ::pNarrator != null" ); }
						// The snippet ID is narrowed to a byte, so global 44 must fit in 8 bits.
						beginConversationSnippet( pNarrator, (byte) iNextStoryNotifySnippet, 0, m_iGameTime );
					}
				}
			}
			else
			{
				// display fail message
				m_iDisplayMissionFailureUntil = iTime + 4000;

				int iRandomMissionsFailed = getGlobalPropertyInt( 37 );
				iRandomMissionsFailed++;
				setGlobalPropertyInt( 37, iRandomMissionsFailed );
			}

			// Cleared after a win or a loss, so later events print and return until a new mission
			// starts.
			m_iCurrentRandomMission = -1;
		}

		return;
	}

	/**
	 * Writes the header, the optional level block, the globals, then the Engine state. loadGame
	 * must mirror every field, width and order; change kVersion in both places together.
	 */
	private void saveGame( DataOutputStream dos, boolean bSaveLevel ) throws IOException
	{
		final int			kMagicID		= 0x164c;
		final int			kVersion		= 38;

		Calendar	cal;
		int			i;

		///////////////////////////////////////////////////////////////////
		// Set save time
		///////////////////////////////////////////////////////////////////
		cal = Calendar.getInstance();
		// Milliseconds since the epoch, taken at save time.
		m_iFileTime = cal.getTime().getTime();

		///////////////////////////////////////////////////////////////////
		// Write header
		///////////////////////////////////////////////////////////////////
		dos.writeShort( kMagicID );
		dos.writeShort( kVersion );
		dos.writeBoolean( m_bIsNewGame );
		dos.writeLong( m_iFileTime );
		dos.writeInt( m_iCurrentSlotIndex );
		// Tells loadGame whether the level block below and the level part of super.save are
		// present.
		dos.writeBoolean( bSaveLevel );
		dos.writeUTF( m_szName );

		///////////////////////////////////////////////////////////////////
		// skip level values if not writing out anything
		///////////////////////////////////////////////////////////////////
		if ( bSaveLevel )
		{
			// write state
			dos.writeInt( m_pPlayerEntity.m_iUniqueIndex );
			// A null focus is stored as -1; loadGame then keeps its current focus.
			if ( m_pCamFocusEntity != null )
			{
				dos.writeInt( m_pCamFocusEntity.m_iUniqueIndex );
			}
			else
			{
				dos.writeInt( -1 );
			}

			// write random entities
			for ( i = 0; i < 8; i++ )
			{
				if ( m_pRandomEntities[ i ] != null )
				{
					dos.writeInt( m_pRandomEntities[ i ].m_iUniqueIndex );
				}
				else
				{
					dos.writeInt( -1 );
				}
			}

			// shake
			dos.writeInt( m_iShakeCameraUntil );
			dos.writeInt( m_fpCameraX );
			dos.writeInt( m_fpCameraY );

			dos.writeInt( m_iCurrentInventoryList );
		}

		// open windows
		dos.writeBoolean( m_bShowMapWindow );
		dos.writeBoolean( m_bShowArmory );
		dos.writeBoolean( m_bShowPawnShop );
		dos.writeBoolean( m_bShowEvidencePawnShop );
		dos.writeBoolean( m_bShowPayrollClerk );
		dos.writeBoolean( m_bShowEvidenceClerk );

		// level values
		dos.writeInt( m_iPreviousLevel );
		dos.writeInt( m_iCurrentLevel );
		dos.writeInt( m_iDeferredLevelRequest );
		dos.writeInt( m_iLevelLoaded );
		dos.writeInt( m_iStoryLineMission );
		dos.writeBoolean( m_bDeferredMapWindow );
		dos.writeBoolean( m_bExit );
		for ( i = 0; i < 8; i++ )
		{
			dos.writeShort( m_iNotifactionStringIDs[ i ] );
		}
		// Written as a byte and read back unsigned, so this and m_iScrollingState must be 0..255.
		dos.writeByte( m_iCurrentNotificationID );
		dos.writeInt( m_iDisplayNotificationTime );
		dos.writeByte( m_iScrollingState );
		for ( i = 0; i < 3; i++ )
		{
			dos.writeInt( m_iRandomMissions[ i ] );
			dos.writeInt( m_iRandomMissionPins[ i ] );
		}
		dos.writeInt( m_iCurrentRandomMission );
		dos.writeInt( m_iDisplayObjectiveCompleteUntil );
		dos.writeInt( m_iDisplayMissionSuccessUntil );
		dos.writeInt( m_iDisplayMissionFailureUntil );

		///////////////////////////////////////////////////////////////////
		// save our big ole state if needed
		///////////////////////////////////////////////////////////////////
		super.save( dos, bSaveLevel );

		return;
	}

	/**
	 * Reads a save written by saveGame. With bInfoOnly it stops after the globals, so a slot can
	 * be inspected without loading a level. A magic or version mismatch is only printed, and
	 * reading goes on.
	 */
	private void loadGame( DataInputStream dis, boolean bInfoOnly ) throws IOException
	{
		final int			kMagicID		= 0x164c;
		final int			kVersion		= 38;

		Sector 			pSector;
		Entity			pEntity;
		vNode 			pSectorNode;
		vNode 			pNode;
		int 			iDefCRC;

		// storage in case we need to update
		int				iPlayerUniqueIndex = 0;
		int				iCamFocusUniqueIndex = 0;
		int []			iRandomUniqueIndex = new int[ 8 ];

		int				iMagicID, iVersion;
		boolean 		bSavedLevel;

		iMagicID = dis.readUnsignedShort();
		iVersion = dis.readUnsignedShort();
		if ( iMagicID != kMagicID )
			{ System.out.println( "VASSERT failed ::iMagicID == kMagicID" ); }
		if ( iVersion != kVersion )
			{ System.out.println( "VASSERT failed ::iVersion == kVersion" ); }

		m_bIsNewGame = dis.readBoolean();
		m_iFileTime = dis.readLong();
		m_iCurrentSlotIndex = dis.readInt();
		bSavedLevel = dis.readBoolean();
		m_szName = dis.readUTF();

		System.out.println( "Game::loadGame -- slot " + m_iCurrentSlotIndex + " was in-game = " + bSavedLevel + " for " + m_szName );

		if ( bSavedLevel )
		{
			// read state
			iPlayerUniqueIndex = dis.readInt();
			iCamFocusUniqueIndex = dis.readInt();

			for ( int i = 0; i < 8; i++ )
			{
				iRandomUniqueIndex[ i ] = dis.readInt();
			}

			// shake
			m_iShakeCameraUntil = dis.readInt();
			m_fpCameraX = dis.readInt();
			m_fpCameraY = dis.readInt();

			m_iCurrentInventoryList = dis.readInt();
		}

		m_bShowMapWindow = dis.readBoolean();
		m_bShowArmory = dis.readBoolean();
		m_bShowPawnShop = dis.readBoolean();
		m_bShowEvidencePawnShop = dis.readBoolean();
		m_bShowPayrollClerk = dis.readBoolean();
		m_bShowEvidenceClerk = dis.readBoolean();


		m_iPreviousLevel = dis.readInt();
		m_iCurrentLevel = dis.readInt();
		m_iDeferredLevelRequest = dis.readInt();
		m_iLevelLoaded = dis.readInt();
		m_iStoryLineMission = dis.readInt();
		m_bDeferredMapWindow = dis.readBoolean();
		m_bExit = dis.readBoolean();
		for ( int i = 0; i < 8; i++ )
		{
			m_iNotifactionStringIDs[ i ] = dis.readShort();
		}
		m_iCurrentNotificationID = dis.readUnsignedByte();
		m_iDisplayNotificationTime = dis.readInt();
		m_iScrollingState = dis.readUnsignedByte();
		for ( int i = 0; i < 3; i++ )
		{
			m_iRandomMissions[ i ] = dis.readInt();
			m_iRandomMissionPins[ i ] = dis.readInt();
		}
		m_iCurrentRandomMission = dis.readInt();
		m_iDisplayObjectiveCompleteUntil = dis.readInt();
		m_iDisplayMissionSuccessUntil = dis.readInt();
		m_iDisplayMissionFailureUntil = dis.readInt();

		///////////////////////////////////////////////////////////////////
		// If we're only retrieving the information, then we're done.
		///////////////////////////////////////////////////////////////////
		if ( bInfoOnly )
		{
			return;
		}

		///////////////////////////////////////////////////////////////////
		// start up our level
		///////////////////////////////////////////////////////////////////
		if ( bSavedLevel )
		{
			int iComplete = 0;

			// m_iLevelLoaded comes from the save. It is reset to -1 so beginLevel treats no level
			// as loaded.
			if ( m_iLevelLoaded == -1 )
				{ System.out.println( "VASSERT failed ::m_iLevelLoaded != -1" ); }
			m_iLevelLoaded = -1;

			// just fill some state to get our level set
				m_iDeferedLoadStage = 0;
			// beginLevel loads in stages and is called until it reports 100. The last argument is
			// always false in this branch.
			while ( iComplete != 100 )
			{
				iComplete = beginLevel( m_iCurrentLevel, 0, bSavedLevel == false );
			}
				m_iDeferedLoadStage = -1;
		}

		///////////////////////////////////////////////////////////////////
		// read entities
		///////////////////////////////////////////////////////////////////
		super.open( dis, bSavedLevel );

		// update some pointers
		if ( bSavedLevel )
		{
			// With -1 the current player reference is kept.
			if ( iPlayerUniqueIndex != -1 )
			{
				m_pPlayerEntity = super.getEntityByUniqueIndex( iPlayerUniqueIndex );
			}

			// watch values and set
			if ( iCamFocusUniqueIndex != -1 )
			{
				m_pCamFocusEntity = super.getEntityByUniqueIndex( iCamFocusUniqueIndex );
			}

			// restore random entities
			for ( int i = 0; i < 8; i++ )
			{
				if ( iRandomUniqueIndex[ i ] != -1 )
				{
					m_pRandomEntities[ i ] = super.getEntityByUniqueIndex( iRandomUniqueIndex[ i ] );
				}
				else
				{
					m_pRandomEntities[ i ] = null;
				}
			}

			// update the doors
			pSectorNode = m_sectors.m_pFirst;
			while ( pSectorNode != null )
			{
				pSector = (Sector) pSectorNode;

				// search list, look for door status
				pNode = pSector.m_entities.m_pFirst;
				while ( pNode != null )
				{
					pEntity = (Entity) pNode;
					iDefCRC = pEntity.m_definition.m_iDefinitionCRC32;
					if ( ( iDefCRC == -1288748182 ) || ( iDefCRC == 802968516 ) )
					{
						// doors state
						if ( pEntity.getProperty( 4 ) == 0 )
						{
							pSector.close();
						}
						else
						{
							pSector.open();
						}
					}
					pNode = pNode.m_pNext;
				}
				pSectorNode = pSectorNode.m_pNext;
			}

			// update portals
			setPortalFocus( m_pPlayerEntity );
			updatePortals( m_pPlayerEntity );
		}

		///////////////////////////////////////////////////////////////////
		// restore global state
		///////////////////////////////////////////////////////////////////

		// now, check any windows we need to re-open
		if ( m_bShowMapWindow )
		{
			m_tc2.openWindow( 1002, true, 0 );
			return;
		}
		if ( m_bShowArmory )
		{
			// Set before openMenu so the menu is opened in the in-game context.
			m_tc2.m_bInMenuFromGame = true;
			m_tc2.openMenu( 11, true, 1 );
			return;
		}
		if ( m_bShowPawnShop )
		{
			m_tc2.m_bInMenuFromGame = true;
			m_tc2.openMenu( 12, true, 1 );
			return;
		}
		if ( m_bShowEvidencePawnShop )
		{
			m_tc2.m_bInMenuFromGame = true;
			m_tc2.openMenu( 17, true, 1 );
			return;
		}
		if ( m_bShowPayrollClerk )
		{
			m_tc2.m_bInMenuFromGame = true;
			m_tc2.openMenu( 13, true, 1 );
			return;
		}
		if ( m_bShowEvidenceClerk )
		{
			m_tc2.m_bInMenuFromGame = true;
			m_tc2.openMenu( 16, true, 1 );
			return;
		}

		// pause us
		if ( bSavedLevel )
		{
				pause( true );
		}
		if ( ( m_bPaused ) && ( m_pSnippet == null ) )
		{
			GameWindow		pGameWindow;
			pGameWindow = (GameWindow) m_tc2.findWindowByUserID( 1001 );
			if ( pGameWindow == null )
				{ System.out.println( "VASSERT failed ::pGameWindow != null" ); }
			pGameWindow.setPause();
		}

		return;
	}

	/**
	 * Only ever extends the shake. At time 1000 with duration 500 the end becomes 1500, unless it
	 * is already later, such as 2000.
	 */
	private void shakeCamera( int iTime, int iDuration )
	{
		int			iShakeUntil;

		iShakeUntil = iTime + iDuration;
		if ( iShakeUntil > m_iShakeCameraUntil )
		{
			m_iShakeCameraUntil = iShakeUntil;
		}

		return;
	}

	private void updateCamera( Entity pEntity, int iTime, int fpElapsedTime )
	{
		int			fpOn;
		int			fpOff;
		int			fpLookAheadX, fpLookAheadY;
		int			fpX, fpY;

		fpX = pEntity.getX();
		fpY = pEntity.getY();

		// scroll in player center ...
		fpX += 32768;
		fpY -= 32768;

		// look ahead ?
		if ( ( pEntity.m_definition.m_iDefinitionCRC32 == -869587791 )
			&& ( ( m_bLookAhead  ==  true )
				|| ( pEntity.getProperty( 8 ) == 1  )
				|| ( pEntity.getProperty( 16  ) != 0  ) ) )
		{
			// The forced look-ahead is 10 tiles. Otherwise it is a quarter of the visible tiles,
			// e.g. 20 visible gives 5.
			if ( m_bLookAhead  ==  true )
			{
				fpLookAheadX = vBaseCanvas.intToFP( 10 );
				fpLookAheadY = vBaseCanvas.intToFP( 10 );
			}
			else
			{
				fpLookAheadX = vBaseCanvas.intToFP( m_iNumTilesVisX >> 2 );
				fpLookAheadY = vBaseCanvas.intToFP( m_iNumTilesVisY >> 2 );
			}
			// look ahead
			switch( pEntity.getFacing() )
			{
				case 0:
					fpX += fpLookAheadX;
					break;
				case 1:
					fpY -= fpLookAheadY;
					break;
				case 2:
					fpY += fpLookAheadY;
					break;
				case 3:
					fpX -= fpLookAheadX;
					break;
			}
		}

		// move cam position
		fpOff = vBaseCanvas.mul( 0x20000, fpElapsedTime );
		fpOff = Math.max( fpOff , 0x1388 );
		fpOn  = 0x10000 - fpOff;
		m_fpCameraX = vBaseCanvas.mul( m_fpCameraX, fpOn ) + vBaseCanvas.mul( fpX, fpOff );
		m_fpCameraY = vBaseCanvas.mul( m_fpCameraY, fpOn ) + vBaseCanvas.mul( fpY, fpOff );

		// shake if needed
		fpX = m_fpCameraX;
		fpY = m_fpCameraY;
		if ( iTime < m_iShakeCameraUntil )
		{
			fpX += -8192 + m_tc2.getRandom( 16384 );
			fpY += -8192 + m_tc2.getRandom( 16384 );
		}

		// move the camera
		moveCameraToWorldPosition( fpX, fpY );

		return;
	}

	/**
	 * True when tile (iDstX, iDstY) is visible from (iSrcX, iSrcY). Any endpoint outside the level
	 * gives false. Neither endpoint tile is tested for blockers. It uses the shared m_position and
	 * m_velocity, so calls must not overlap.
	 */
	private boolean haveLOS( int iSrcX, int iSrcY, int iDstX, int iDstY )
	{
		int				iDeltaX;
		int				iDeltaY;

		///////////////////////////////////////////////////////////////////
		// Early out if we're asking for LOS by accident
		///////////////////////////////////////////////////////////////////
		if ( ( iSrcX < 0 ) || ( iSrcX >= m_iLevelWidth ) )
		{
			return false;
		}
		if ( ( iSrcY < 0 ) || ( iSrcY >= m_iLevelHeight ) )
		{
			return false;
		}
		if ( ( iDstX < 0 ) || ( iDstX >= m_iLevelWidth ) )
		{
			return false;
		}
		if ( ( iDstY < 0 ) || ( iDstY >= m_iLevelHeight ) )
		{
			return false;
		}

		///////////////////////////////////////////////////////////////////
		// See if it is a straight line
		///////////////////////////////////////////////////////////////////
		iDeltaX = iDstX - iSrcX;
		iDeltaY = iDstY - iSrcY;
		if ( ( iDeltaX == 0 ) || ( iDeltaY == 0 ) )
		{
			return haveStraightLOS( iSrcX, iSrcY, iDstX, iDstY );
		}

		///////////////////////////////////////////////////////////////////
		// Initialize the step (half a tile long)
		///////////////////////////////////////////////////////////////////
		m_velocity.x = vBaseCanvas.intToFP( iDeltaX );
		m_velocity.y = vBaseCanvas.intToFP( iDeltaY );
		int fpDist = m_velocity.length();
		m_velocity.scale( vBaseCanvas.div( 65536, fpDist<<1 ) );
		m_position.x = vBaseCanvas.intToFP( iSrcX );
		m_position.y = vBaseCanvas.intToFP( iSrcY );

		///////////////////////////////////////////////////////////////////
		// Run the stepper
		///////////////////////////////////////////////////////////////////
		int iCurrentX, iCurrentY;
		int iTileX, iTileY;
		boolean bCrouchedOnly = false;

		while ( true )
		{
			// current
			iCurrentX = vBaseCanvas.toInt( m_position.x );
			iCurrentY = vBaseCanvas.toInt( m_position.y );

			// step until we enter a new tile
			do
			{
				// Each axis stops advancing once it reaches the destination column or row, so the
				// path cannot step past it.
				if ( iSrcX > iDstX )
				{
					if ( iCurrentX > iDstX )
					{
						m_position.x += m_velocity.x;
					}
				}
				else
				if ( iSrcX < iDstX )
				{
					if ( iCurrentX < iDstX )
					{
						m_position.x += m_velocity.x;
					}
				}
				if ( iSrcY > iDstY )
				{
					if ( iCurrentY > iDstY )
					{
						m_position.y += m_velocity.y;
					}
				}
				else
				if ( iSrcY < iDstY )
				{
					if ( iCurrentY < iDstY )
					{
						m_position.y += m_velocity.y;
					}
				}
				iTileX = vBaseCanvas.toInt( m_position.x );
				iTileY = vBaseCanvas.toInt( m_position.y );

			} while( ( iCurrentX == iTileX ) && ( iCurrentY == iTileY ) );

			///////////////////////////////////////////////////////////////
			// Have we made it to the destination?
			///////////////////////////////////////////////////////////////
			if ( ( iTileX == iDstX ) && ( iTileY == iDstY ) )
			{
				// m_bCrouchedOnly is set only when the destination is reached; a false return
				// leaves it as it was.
				m_bCrouchedOnly = bCrouchedOnly;
				return true;
			}

			///////////////////////////////////////////////////////////////////
			// Does the world block it?
			///////////////////////////////////////////////////////////////////
			if ( doesWorldBlockLOS( iTileX, iTileY ) )
			{
				return false;
			}

			///////////////////////////////////////////////////////////////////
			// Check each entity for LOS blockers
			///////////////////////////////////////////////////////////////////
			Entity pEntity = null;

			while ( ( pEntity = getEntityIntersectingLocation( iTileX, iTileY, pEntity ) ) != null )
			{
				// los blocker
				if ( ( pEntity.m_iFlags & 0x20000 ) != 0 )
				{
					return false;
				}

				// only visible when crouched
				if ( ( pEntity.m_iFlags & 0x40000 ) != 0 )
				{
					bCrouchedOnly = true;
				}
			}
		}
	}

	/**
	 * Checks only the tiles strictly between two tiles on one row or column. Adjacent or identical
	 * endpoints give a loop of zero or fewer steps, so the result is true.
	 */
	private boolean haveStraightLOS( int iSrcX, int iSrcY, int iDstX, int iDstY )
	{
		int				iDeltaX;
		int				iDeltaY;
		int				iXStep;
		int				iYStep;
		int				iLength;
		int				iCurrentX;
		int				iCurrentY;

		///////////////////////////////////////////////////////////////////
		// First, check for planar alignment
		///////////////////////////////////////////////////////////////////
		if ( ( iSrcX != iDstX ) && ( iSrcY != iDstY ) )
			{ System.out.println( "VASSERT failed ::( iSrcX == iDstX || iSrcY == iDstY )" ); }

		///////////////////////////////////////////////////////////////////
		// Initialize the step
		///////////////////////////////////////////////////////////////////
		m_bCrouchedOnly = false;
		iDeltaX = iDstX - iSrcX;
		iDeltaY = iDstY - iSrcY;
		if ( iDeltaX != 0 )
		{
			// Src (2,5) to dst (6,5) gives length 3, testing x = 3, 4 and 5.
			iLength = Math.abs( iDeltaX  ) - 1;
			if ( iDeltaX > 0 )
			{
				iXStep = 1;
			}
			else
			{
				iXStep = -1;
			}
			// iDeltaY is 0 whenever the points are aligned on a row, so y does not move.
			iYStep = iDeltaY;
		}
		else
		{
			iLength = Math.abs( iDeltaY  ) - 1;
			if ( iDeltaY > 0 )
			{
				iYStep = 1;
			}
			else
			{
				iYStep = -1;
			}
			iXStep = 0;
		}
		iCurrentX = iSrcX + iXStep;
		iCurrentY = iSrcY + iYStep;

		///////////////////////////////////////////////////////////////////
		// Run the stepper
		///////////////////////////////////////////////////////////////////
		for ( int i = 0; i < iLength; i++ )
		{
			// make sure we don't go to far...
			if ( ( iCurrentX < 0 ) || ( iCurrentX >= m_iLevelWidth ) )
				{ System.out.println( "VASSERT failed ::iSrcX >= 0 && iSrcX < getLevelWidth()" ); }
			if ( ( iCurrentY < 0 ) || ( iCurrentY >= m_iLevelHeight ) )
				{ System.out.println( "VASSERT failed ::iSrcY >= 0 && iSrcY < getLevelHeight()" ); }

			// does the world block it?
			if ( doesWorldBlockLOS( iCurrentX, iCurrentY ) )
			{
				return false;
			}

			// check for blocking entities
			Entity pEntity = null;

			while ( ( pEntity = getEntityIntersectingLocation( iCurrentX, iCurrentY, pEntity ) ) != null )
			{
				// shut
				if ( ( pEntity.m_iFlags & 0x20000 ) != 0 )
				{
					return false;
				}

				// crouch
				if ( ( pEntity.m_iFlags & 0x40000 ) != 0 )
				{
					m_bCrouchedOnly = true;
				}
			}

			// move
			iCurrentX += iXStep;
			iCurrentY += iYStep;
		}

		return true;
	}


    // === Methods ===

    private boolean haveLOS(Entity pSrc, Entity pDst) {
        // m_bCrouchedOnly is read only after the tile check has run. While it is set, the line
        // holds only if both entities have property 62 equal to 0.
        if (haveLOS(pSrc.m_iTileX, pSrc.m_iTileY, pDst.m_iTileX, pDst.m_iTileY)) {
            if (m_bCrouchedOnly) {
                if (pSrc.getProperty(62) == 0 && pDst.getProperty(62) == 0) {
                    return true;
                }
                return false;
            }
            return true;
        }
        return false;
    }

    private boolean haveStraightLOS(Entity pSrc, Entity pDst) {
        if (haveStraightLOS(pSrc.m_iTileX, pSrc.m_iTileY, pDst.m_iTileX, pDst.m_iTileY)) {
            if (m_bCrouchedOnly) {
                if (pSrc.getProperty(62) == 0 && pDst.getProperty(62) == 0) {
                    return true;
                }
                return false;
            }
            return true;
        }
        return false;
    }

    private boolean doesWorldBlockProjectile(int iX, int iY) {
        // Anything outside the level blocks
        if (iX < 0 || iY < 0) {
            return true;
        } else {
            if (iX >= m_iLevelWidth || iY >= m_iLevelHeight) {
                return true;
            } else {
                byte info;
                // The low 5 bits hold the tile type and bit 0x20 marks a tile that can block.
                // Flagged types 12 and 13 still let projectiles through.
                if (((info = getTileInfo(iX, iY)) & 0x20) != 0) {
                    return (info & 0x1f) != 12 && (info & 0x1f) != 13;
                }
                return false;
            }
        }
    }

    private boolean doesWorldBlockLOS(int iX, int iY) {
        byte info;
        // No bounds check is made here, so callers pass coordinates inside the level.
        if (((info = getTileInfo(iX, iY)) & 0x20) != 0) {
            // Type 13 does not block here but raises m_bCrouchedOnly. Type 12 passes freely, and
            // any other type with bit 0x20 set blocks. This method sets the flag but never clears
            // it.
            if ((info & 0x1f) == 13) {
                m_bCrouchedOnly = true; // This tile type only blocks crouched entities
                return false;
            } else {
                if ((info & 0x1f) != 12) {
                    return true;
                } else {
                    return false;
                }
            }
        } else {
            return false;
        }
    }

    private void onCharacterInventorySelection()
            throws IOException {
        int iWeapon = m_iCurrentInventorySelection;
        int iCurrent = m_pPlayerEntity.getProperty(6);
        boolean bTargetWeapon = iWeapon == 8 || iWeapon == 9 || iWeapon == 10;
        // Choosing the weapon already in hand does nothing, except for 8, 9 and 10, which are
        // selected again every time. Either way the selection resets to -1 and the game is
        // unpaused.
        if (iWeapon != iCurrent || bTargetWeapon) {
            character_selectWeapon(m_pPlayerEntity, iWeapon, m_iGameTime);
        }
        m_iCurrentInventorySelection = -1;
        pause(false);
    }

    private void onReleaseSelectWeaponKey(boolean bReload)
            throws IOException {
        Entity pPlayer = m_pPlayerEntity;
        m_bHoldingSelectWeaponKey = false;
        // Without the reload flag, the key opens the inventory on the player's current list and
        // weapon and pauses the game.
        if (!bReload) {
            m_iCurrentInventoryList = pPlayer.getProperty(5);
            m_iCurrentInventorySelection = pPlayer.getProperty(6);
            m_tc2.setKeyLabels(-1, 146);
            pause(true);
        } else {
            int iWeapon = pPlayer.getProperty(6);
            int iClipCount;
            // The clip count sits at property 38+weapon, the reserve ammo at 26+weapon and the
            // reload-ready time at 50+weapon. The blocks are 12 apart, so a weapon index above 11
            // reads into the next block. A clip value of -1 means this weapon is never reloaded.
            if ((iClipCount = pPlayer.getProperty(38 + iWeapon)) != -1) {
                int iMaxClip = projectile_getClipSize(iWeapon);
                if (iClipCount < iMaxClip) {
                    int iAmmoCount;
                    if ((iAmmoCount = pPlayer.getProperty(26 + iWeapon)) > 0) {
                        // Rounds left in the clip go back into the reserve before the clip is
                        // emptied. Clip 3 and reserve 20 become clip 0 and reserve 23, ready at
                        // game time plus the reload time.
                        pPlayer.setProperty(38 + iWeapon, 0);
                        pPlayer.setProperty(26 + iWeapon, iAmmoCount + iClipCount);
                        int iClipReloadTime = projectile_getReloadTime(iWeapon);
                        pPlayer.setProperty(50 + iWeapon, m_iGameTime + iClipReloadTime);
                    } else if (iAmmoCount < 0) {
                        pPlayer.setProperty(38 + iWeapon, 0);
                        int iClipReloadTime = projectile_getReloadTime(iWeapon);
                        pPlayer.setProperty(50 + iWeapon, m_iGameTime + iClipReloadTime);
                    }
                }
            }
        }
    }

    private void checkTutorialPerpSurrender(Entity pEntity, int iTime)
            throws IOException {
        // The check only prints. A null entity still throws on the next use.
        if (pEntity == null) {
            System.out.println("VASSERT failed ::pEntity != null");
        }

        Entity pNarrator;
        // The conversation starts only for this entity CRC, while dependency 91 is clear and the
        // narrator definition has a live entity.
        if (pEntity.m_iCRC32 == -859950581 && !getDependencyTable((byte) 91)
                && (pNarrator = getEntityByDefinition(1095923720, null)) != null) {
            beginConversation(pNarrator, 2, iTime);
        }
    }

    private void setActiveStoryMission(int iNewMission)
            throws IOException {
        // The VASSERT checks only print. An out-of-range mission matches no case, but it is still
        // stored below.
        if (iNewMission < -1) {
            System.out.println("VASSERT failed ::iNewMission >= kStoryLine_None");
        }
        if (iNewMission >= 8) {
            System.out.println("VASSERT failed ::iNewMission < kStoryLine_Count");
        }

        // The old mission's flag is cleared before the new one is set. Both switches must map
        // missions to the same dependency indices. -1 means no mission and touches no flag.
        switch (m_iStoryLineMission) {
            case 0:
                setDependencyIndex(27, false);
                break;
            case 1:
                setDependencyIndex(53, false);
                break;
            case 2:
                setDependencyIndex(55, false);
                break;
            case 3:
                setDependencyIndex(60, false);
                break;
            case 4:
                setDependencyIndex(64, false);
                break;
            case 5:
                setDependencyIndex(65, false);
                break;
            case 6:
                setDependencyIndex(71, false);
                break;
            case 7:
                setDependencyIndex(73, false);
                break;
            case -1:
                break;
            default:
                System.out.println("Unknown current storyline mission...");
        }

        switch (iNewMission) {
            case 0:
                setDependencyIndex(27, true);
                break;
            case 1:
                setDependencyIndex(53, true);
                break;
            case 2:
                setDependencyIndex(55, true);
                break;
            case 3:
                setDependencyIndex(60, true);
                break;
            case 4:
                setDependencyIndex(64, true);
                break;
            case 5:
                setDependencyIndex(65, true);
                break;
            case 6:
                setDependencyIndex(71, true);
                break;
            case 7:
                setDependencyIndex(73, true);
                break;
            case -1:
                break;
            default:
                System.out.println("Unknown new storyline mission...");
        }

        m_iStoryLineMission = iNewMission;
    }

    private static void setBoundingBoxFromObjectImage(Entity pEntity, int iFrame) {
        Game pGame = (Game) pEntity.m_pEngine;
        // The reference point is negated to give the top-left offset of the image. The height is
        // the distance above that point: reference Y 20 gives y = -20 and height 20. The frame
        // must index m_aiObjectRefX, m_aiObjectRefY and m_objectImages alike.
        m_paintRectA.x = -m_aiObjectRefX[iFrame];
        m_paintRectA.y = -m_aiObjectRefY[iFrame];
        m_paintRectA.dx = pGame.m_objectImages[iFrame].getWidth();
        m_paintRectA.dy = pGame.m_objectImages[iFrame].getHeight();
        int iHeight;
        if ((iHeight = -m_paintRectA.y) < 0) {
            iHeight = -iHeight;
        }
        pEntity.updateBoundingBox(iHeight);
    }

    private static void setBoundingBoxFromSprite(Entity pEntity, vSprite pSprite) {
        // The paint rectangles are shared static scratch space, overwritten by every bounding-box
        // call.
        pSprite.getPaintRect(m_paintRectA, 0, 0);
        int iHeight;
        if ((iHeight = -m_paintRectA.y) < 0) {
            iHeight = -iHeight;
        }
        pEntity.updateBoundingBox(iHeight);
    }

    private static void setBoundingBoxFromSprites(
            Entity pEntity,
            vSprite pSpriteA,
            vSprite pSpriteB) {
        pSpriteA.getPaintRect(m_paintRectA, 0, 0);
        pSpriteB.getPaintRect(m_paintRectB, 0, 0);
        // The two sprites' extents above the origin are added without an absolute value. A.y = -30
        // and B.y = -10 give a height of 40.
        int iHeight = -m_paintRectA.y - m_paintRectB.y;
        pEntity.updateBoundingBox(iHeight);
    }

    private static int getEntityTileDistanceSq(Entity pEntityA, Entity pEntityB) {
        int iDeltaX = pEntityA.m_iTileX - pEntityB.m_iTileX;
        int iDeltaY = pEntityA.m_iTileY - pEntityB.m_iTileY;
        // This is squared so callers compare it to a squared range without a square root. An
        // offset of (3,4) gives 25.
        return iDeltaX * iDeltaX + iDeltaY * iDeltaY;
    }

    // Writes the tile behind the entity's facing into m_iTileX/m_iTileY.

    private static void getTileBehind(Entity pEntity) {
        byte[][] iOffset = {{-1, 0}, {0, 1}, {0, -1}, {1, 0}};
        if (pEntity == null) {
            System.out.println("VASSERT failed ::pEntity != null");
        }
        // The offset row is chosen by facing, which must be 0..3. Facing 0 at (5,7) gives (4,7).
        // The result is narrowed to a byte, so coordinates must fit in -128..127.
        m_iTileX = (byte) (pEntity.m_iTileX + iOffset[pEntity.getFacing()][0]);
        m_iTileY = (byte) (pEntity.m_iTileY + iOffset[pEntity.getFacing()][1]);
    }

    private static int getDamageDone(Entity pAttacker, Entity pDefender) {
        Game pGame = (Game) pAttacker.m_pEngine;
        pGame.m_pCachedCharacterAttack = pAttacker;
        int iAttackerTemplateCRC32 = pAttacker.m_definition.m_iTemplateCRC32;
        int iDamage = 0;
        // Only three templates deal damage. These two use the attacker's own projectile damage,
        // the one below uses the entity stored in user entity 0, and every other template returns
        // 0.
        if (iAttackerTemplateCRC32 != 2146321141 && iAttackerTemplateCRC32 != -520539526) {
            if (iAttackerTemplateCRC32 == -710943524) {
                // User entity 0 is the one that caused this attack
                Entity pWhoAttackedObject = pAttacker.getUserEntity(0);
                iDamage = pGame.projectile_getDamageDone(pWhoAttackedObject);
                System.out.println("Base Damage: " + iDamage);
                Entity pLinkEntity = pAttacker.getUserEntity(1);
                while (true) {
                    // Damage falls off along each link in the chain
                    iDamage = iDamage * 38 >> 6;
                    if (pLinkEntity == null) {
                        break;
                    }
                    pLinkEntity = pLinkEntity.getUserEntity(1);
                }
            }
        } else {
            iDamage = pGame.projectile_getDamageDone(pAttacker);
        }
        // For this defender definition, damage is halved and then scaled by difficulty: 0 leaves
        // it, 1 adds half, 2 halves it again. Base 100 gives 50, then 75 at difficulty 1 or 25 at
        // difficulty 2.
        if (pDefender.m_definition.m_iDefinitionCRC32 == -869587791) {
            iDamage >>= 1;
            switch (pGame.m_tc2.m_gamePref.iDifficulty) {
                case 0:
                    break;
                case 1:
                    iDamage += iDamage >> 1;
                    break;
                case 2:
                    iDamage >>= 1;
                    break;
                default:
                    System.out.println("VASSERT failed ::false");
            }
        }
        return iDamage;
    }

    private static boolean character_isCharacter(Entity pEntity) {
        if (pEntity.m_definition.m_iTemplateCRC32 == -520539526) {
            return true;
        } else {
            return false;
        }
    }

    private static Entity getActualAttackerFromDamageDone(Entity pAttacker) {
        // The parameter only selects the engine. The result is whatever attacker the last
        // getDamageDone call on that engine cached, so read it right after that call.
        return ((Game) pAttacker.m_pEngine).m_pCachedCharacterAttack;
    }

    protected final void onDependencyUpdate(int iDependencyIndex, boolean bValue, boolean bOldValue)
            throws IOException {
        switch (iDependencyIndex) {
            case 12:
            case 26:
            case 54:
            case 66:
            case 72:
            case 81:
            case 85:
            case 87:
            case 88:
            case 90:
            case 91:
                // These flags drop the camera focus when set. Clearing them does not restore it.
                if (bValue) {
                    m_pCamFocusEntity = null;
                }
                break;
            case 32:
                // The snippet fires only on level 17 and only on a false-to-true change, so
                // repeated sets do not replay it.
                if ((m_iLevelLoaded == 17) && bValue != bOldValue) {
                    if (bValue) {
                        beginConversationSnippet(m_pPlayerEntity, (byte) 0, 0x0, m_iGameTime);
                    }
                }
                break;
            default:
                // No explicit handling of this dependency flag
                break;
        }
    }

    protected final void onConversationSnippetEvent(ConversationSnippet snippet, byte eEvent)
            throws IOException {
        GameWindow pGameWindow;
        // Conversations are only displayed in the game window
        if ((pGameWindow = (GameWindow) m_tc2.findWindowByUserID(1001)) == null) {
            return;
        }
        switch (eEvent) {
            case 1:
                System.out.println("Game.kSnippetEvent_Open");
                pGameWindow.showConversationWindow(snippet);
                break;
            case 2:
                System.out.println("Game.kSnippetEvent_Close");
                pGameWindow.hideConversationWindow();
                break;
            case 3:
                System.out.println("Game.kSnippetEvent_PreviousSelection");
                pGameWindow.updateConversationSelection();
                break;
            // Previous and next both just refresh the selection. A response is only logged.
            case 4:
                System.out.println("Game.kSnippetEvent_NextSelection");
                pGameWindow.updateConversationSelection();
                break;
            case 5:
                System.out.println("Game.kSnippetEvent_Response");
                break;
            default:
                System.out.println("Unhandled snippet event...");
                break;
        }
    }

    protected final DataInputStream getDefinitionStream(int iDefinitionCRC32)
            throws IOException {
        // Each definition CRC maps to a resource in file 188 or 189. An unknown CRC leaves both
        // IDs at -1, logs, and still calls getFile with them. A new definition needs its own case
        // here.
        int iFileID = -1;
        int iResourceID = -1;
        switch (iDefinitionCRC32) {
            case -2124883900:
                iFileID = 188;
                iResourceID = 3;
                break;
            case -2100702537:
                iFileID = 188;
                iResourceID = 12;
                break;
            case -2036358685:
                iFileID = 189;
                iResourceID = 3;
                break;
            case -2020480308:
                iFileID = 189;
                iResourceID = 0;
                break;
            case -1973727327:
                iFileID = 189;
                iResourceID = 15;
                break;
            case -1949789749:
                iFileID = 189;
                iResourceID = 14;
                break;
            case -1815913618:
                iFileID = 188;
                iResourceID = 16;
                break;
            case -1797241655:
                iFileID = 188;
                iResourceID = 32;
                break;
            case -1590976273:
                iFileID = 189;
                iResourceID = 29;
                break;
            case -1539030588:
                iFileID = 189;
                iResourceID = 42;
                break;
            case -1505037684:
                iFileID = 188;
                iResourceID = 37;
                break;
            case -1468054223:
                iFileID = 189;
                iResourceID = 40;
                break;
            case -1378696033:
                iFileID = 189;
                iResourceID = 34;
                break;
            case -1309469864:
                iFileID = 189;
                iResourceID = 5;
                break;
            case -1288748182:
                iFileID = 188;
                iResourceID = 36;
                break;
            case -1152854882:
                iFileID = 188;
                iResourceID = 41;
                break;
            case -1125470992:
                iFileID = 188;
                iResourceID = 35;
                break;
            case -1092928400:
                iFileID = 189;
                iResourceID = 4;
                break;
            case -1087246963:
                iFileID = 189;
                iResourceID = 22;
                break;
            case -1054913993:
                iFileID = 188;
                iResourceID = 4;
                break;
            case -1037415179:
                iFileID = 188;
                iResourceID = 28;
                break;
            case -1012610909:
                iFileID = 189;
                iResourceID = 13;
                break;
            case -995070609:
                iFileID = 188;
                iResourceID = 2;
                break;
            case -886956015:
                iFileID = 188;
                iResourceID = 44;
                break;
            case -869587791:
                iFileID = 188;
                iResourceID = 1;
                break;
            case -861241617:
                iFileID = 188;
                iResourceID = 30;
                break;
            case -852606780:
                iFileID = 188;
                iResourceID = 7;
                break;
            case -723033251:
                iFileID = 189;
                iResourceID = 32;
                break;
            case -711651846:
                iFileID = 189;
                iResourceID = 21;
                break;
            case -709570442:
                iFileID = 188;
                iResourceID = 9;
                break;
            case -652737603:
                iFileID = 188;
                iResourceID = 8;
                break;
            case -593761524:
                iFileID = 188;
                iResourceID = 33;
                break;
            case -475418655:
                iFileID = 188;
                iResourceID = 13;
                break;
            case -413974393:
                iFileID = 188;
                iResourceID = 34;
                break;
            case -386962727:
                iFileID = 189;
                iResourceID = 28;
                break;
            case -386032406:
                iFileID = 189;
                iResourceID = 23;
                break;
            case -332776709:
                iFileID = 189;
                iResourceID = 20;
                break;
            case -291974428:
                iFileID = 188;
                iResourceID = 38;
                break;
            case -287236885:
                iFileID = 188;
                iResourceID = 25;
                break;
            case -228189689:
                iFileID = 189;
                iResourceID = 7;
                break;
            case -163952752:
                iFileID = 189;
                iResourceID = 8;
                break;
            case -153710867:
                iFileID = 189;
                iResourceID = 2;
                break;
            case -92099633:
                iFileID = 188;
                iResourceID = 24;
                break;
            case -86486997:
                iFileID = 189;
                iResourceID = 33;
                break;
            case -81686917:
                iFileID = 189;
                iResourceID = 44;
                break;
            case -66404678:
                iFileID = 188;
                iResourceID = 20;
                break;
            case -47247768:
                iFileID = 188;
                iResourceID = 5;
                break;
            case 45912063:
                iFileID = 188;
                iResourceID = 22;
                break;
            case 119327103:
                iFileID = 189;
                iResourceID = 16;
                break;
            case 131387852:
                iFileID = 189;
                iResourceID = 31;
                break;
            case 150034435:
                iFileID = 188;
                iResourceID = 10;
                break;
            case 189275240:
                iFileID = 189;
                iResourceID = 41;
                break;
            case 229101261:
                iFileID = 188;
                iResourceID = 15;
                break;
            case 328704975:
                iFileID = 189;
                iResourceID = 25;
                break;
            case 351396284:
                iFileID = 188;
                iResourceID = 31;
                break;
            case 514988460:
                iFileID = 189;
                iResourceID = 24;
                break;
            case 519411657:
                iFileID = 188;
                iResourceID = 26;
                break;
            case 573883395:
                iFileID = 189;
                iResourceID = 27;
                break;
            case 574719268:
                iFileID = 188;
                iResourceID = 42;
                break;
            case 714078572:
                iFileID = 189;
                iResourceID = 35;
                break;
            case 746574969:
                iFileID = 189;
                iResourceID = 12;
                break;
            case 802968516:
                iFileID = 189;
                iResourceID = 6;
                break;
            case 824219192:
                iFileID = 188;
                iResourceID = 39;
                break;
            case 856764515:
                iFileID = 189;
                iResourceID = 11;
                break;
            case 857940342:
                iFileID = 189;
                iResourceID = 19;
                break;
            case 881027093:
                iFileID = 188;
                iResourceID = 14;
                break;
            case 886354394:
                iFileID = 189;
                iResourceID = 38;
                break;
            case 986060119:
                iFileID = 189;
                iResourceID = 39;
                break;
            case 989846864:
                iFileID = 188;
                iResourceID = 19;
                break;
            case 1044304463:
                iFileID = 189;
                iResourceID = 43;
                break;
            case 1095923720:
                iFileID = 189;
                iResourceID = 37;
                break;
            case 1130659174:
                iFileID = 188;
                iResourceID = 23;
                break;
            case 1167148290:
                iFileID = 188;
                iResourceID = 27;
                break;
            case 1170496976:
                iFileID = 189;
                iResourceID = 9;
                break;
            case 1239926968:
                iFileID = 189;
                iResourceID = 10;
                break;
            case 1303881929:
                iFileID = 188;
                iResourceID = 18;
                break;
            case 1353306893:
                iFileID = 189;
                iResourceID = 30;
                break;
            case 1360806094:
                iFileID = 188;
                iResourceID = 21;
                break;
            case 1369025886:
                iFileID = 188;
                iResourceID = 0;
                break;
            case 1422597005:
                iFileID = 188;
                iResourceID = 45;
                break;
            case 1430697394:
                iFileID = 188;
                iResourceID = 43;
                break;
            case 1461910943:
                iFileID = 189;
                iResourceID = 17;
                break;
            case 1680236498:
                iFileID = 188;
                iResourceID = 6;
                break;
            case 1727775035:
                iFileID = 188;
                iResourceID = 40;
                break;
            case 1787985042:
                iFileID = 189;
                iResourceID = 1;
                break;
            case 1844882245:
                iFileID = 189;
                iResourceID = 18;
                break;
            case 1886762783:
                iFileID = 189;
                iResourceID = 36;
                break;
            case 1903537310:
                iFileID = 188;
                iResourceID = 11;
                break;
            case 1936622897:
                iFileID = 189;
                iResourceID = 26;
                break;
            case 2110601794:
                iFileID = 188;
                iResourceID = 17;
                break;
            case 2146321141:
                iFileID = 188;
                iResourceID = 29;
                break;
            default:
                System.out.println("Failed to find resource for CRC32 == " + Integer.toHexString(iDefinitionCRC32));
                System.out.println("VASSERT failed ::false");
        }
        return super.getFile(iFileID, iResourceID);
    }

    public final boolean doesBlockSector(byte eSector) {
        // The mask limits the value to 0..31, and every value is listed in one of the two groups,
        // so the default branch and the final return are not reached.
        switch (eSector & 0x1F) {
            // Sectors that do not block:
            case 0:
            case 1:
            case 2:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 26:
            case 30:
            case 31:
                return false;
            // Sectors that do block:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 23:
            case 24:
            case 25:
            case 27:
            case 28:
            case 29:
                return true;
            default:
                System.out.println("VASSERT failed ::false");
        }
        return false;
    }

    private static boolean isTargetInRange(Entity pEntity, int iWeapon, int x, int y, boolean bShow) {
        Game pGame = (Game) pEntity.m_pEngine;
        int iRange = pGame.projectile_getRange(iWeapon);
        int iSrcX = pEntity.m_iTileX;
        int iSrcY = pEntity.m_iTileY;
        int iRangeSq = iRange * iRange;
        int iDeltaX = x - iSrcX;
        int iDeltaY = y - iSrcY;
        // A target on the shooter's own tile is never in range. Distance is compared squared and
        // inclusively: range 5 allows an offset of (3,4), since 9+16 = 25.
        if (iDeltaX == 0 && iDeltaY == 0) {
            return false;
        } else if (iDeltaX * iDeltaX + iDeltaY * iDeltaY > iRangeSq) {
            return false;
        } else {
            // Line of sight rejects a target only when bShow is set. With bShow false, a target
            // behind a wall can still count as in range.
            if (!pGame.haveLOS(iSrcX, iSrcY, x, y) && bShow) {
                return false;
            } else {
                byte tile;
                byte tiletype = (byte) ((tile = pGame.getTile(x, y)) & 0x1F);
                // The target tile must have bit 0x40 set or be type 12 or 13.
                if ((tile & 0x40) == 0 && tiletype != 13 && tiletype != 12) {
                    return false;
                } else {
                    return true;
                }
            }
        }
    }
}
