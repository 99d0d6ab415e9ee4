import java.io.IOException;

public final class Game extends Engine
{
	protected static vVector3 s_usPos = new vVector3();
	protected static vVector3 s_targetPos = new vVector3();
	protected TC2App m_tc2;
	boolean m_bSetStrafe;
	boolean m_bSetStealth;
	public Entity m_pPlayerEntity;
	private static int m_iTileX;
	private static int m_iTileY;
	protected vVector3 m_position;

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
						iCommands = (iCommands = (iCommands = pGame.m_pPlayerEntity.getProperty(15))&(~64));
						iCommands = iCommands&(~128);
						pGame.m_pPlayerEntity.setProperty(15, iCommands);
						pGame.m_bSetStrafe = false;
						pGame.m_bSetStealth = false;
					}
					if (!bDifferentState && character_wantsInput(pEntity, 128, true))
					{
						if (pEntity.getProperty(16) == 0)
						{
							int iStrafeMode = pEntity.getProperty(70);
							pEntity.setProperty(70, iStrafeMode ^ 1);
						}
						int iCommands;
						iCommands = (iCommands = (iCommands = pGame.m_pPlayerEntity.getProperty(15))&(~64));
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
											int iWeapon;
											if ((iWeapon = pEntity.getProperty(6)) == 11)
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
								int iWeapon;
								int iAttackType;
								if ((iAttackType = projectile_getAttackType(iWeapon = pEntity.getProperty(6))) == 1)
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
						if (!(bStrafe = (pEntity.getProperty(16) != 0)) && pEntity.getFacing() != (int)iFacing)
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
							int iHasStateChanged;
							if ((iHasStateChanged = pEntity.getProperty(8)) == 1 && !pEntity.isMoving())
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
					int iWeapon;
					// Weapon 11 can hold this state up to 3000 ms while 1 is held and someone is
					// in front. At 3000 ms, event 10 goes to every entity in front, but only for
					// that one template.
					if ((iWeapon = pEntity.getProperty(6)) != 11)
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
						iOffsetX = -3 + ((vBaseCanvas)pGame.m_tc2).getRandom(6);
						iOffsetY = -3 + ((vBaseCanvas)pGame.m_tc2).getRandom(6);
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
					int eAnim;
					// When the fire animation ends with both reserve and clip at zero, the
					// weapon's bit is dropped and weapon 0 is selected.
					if ((eAnim = character_getTorsoAnimation(pEntity)) == 4 && character_isAnimationFinished(pEntity, iTime))
					{
						character_setRestPose(pEntity, pEntity.getFacing(), iTime);
						int iWeapon = pEntity.getProperty(6);
						int iAmmo = pEntity.getProperty(26 + iWeapon);
						int iClip = pEntity.getProperty(38 + iWeapon);
						if (iAmmo == 0 && iClip == 0)
						{
							int iNewWeaponList;
							iNewWeaponList = (iNewWeaponList = pEntity.getProperty(5))&(~(1 << iWeapon));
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
						if (iFacing != (int)pEntity.getFacing())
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
}
