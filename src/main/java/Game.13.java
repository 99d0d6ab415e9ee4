import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Implementation of the Game engine. Handles run-time operations involved in running a
 * mission. (Scripting and such)
 */
public final class Game extends Engine {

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
		escortFollowStart$3af58761(pEntity, iTime);

		// close the doors
		while ((pDoor = pGame.getEntityByDefinition(-1288748182, pDoor)) != null) {
			door_doClose$79f8181e(pDoor);
		}
		// The search for the second door definition starts again from the first entity.
		pDoor = null;
		while ((pDoor = pGame.getEntityByDefinition(802968516, pDoor)) != null) {
			door_doClose$79f8181e(pDoor);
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

	private static void escortFollowStart$3af58761(Entity pEntity, int iTime) throws IOException {
		Game pGame = (Game) pEntity.m_pEngine;
		Entity pEscort = pGame.getEntityByName(222718679);
		// The check only prints a message and execution continues. A missing escort is passed on
		// as null.
		if (!(pEscort != null))
			System.out.println("VASSERT failed ::" + "pEscort != null");
		pGame.setDependencyIndex(13, true);
		character_setAIState(pEscort, 6, iTime);
	}

	private static void escortWait$3af58761(Entity pEntity, int iTime) throws IOException {
		Game pGame = (Game) pEntity.m_pEngine;
		Entity pEscort = pGame.getEntityByName(222718679);
		if (!(pEscort != null))
			System.out.println("VASSERT failed ::" + "pEscort != null");
		pGame.setDependencyIndex(13, false);
		character_setAIState(pEscort, 0, iTime);
	}

	private static void escortRunIntoGunners$3af58761(Entity pEntity, int iTime) throws IOException {
		Game pGame = (Game) pEntity.m_pEngine;

		Entity pTony = pGame.getEntityByName(-1349636352);
		if (!(pTony != null))
			System.out.println("VASSERT failed ::" + "pTony != null");

		pGame.m_pCamFocusEntity = pTony;

		// The conversation is started on the player entity, while the camera is moved to Tony.
		beginConversation(pGame.m_pPlayerEntity, 11, iTime);
	}

	private static void escortFirstEnemy$3af58761(Entity pEntity, int iTime) throws IOException {
		Game pGame = (Game) pEntity.m_pEngine;
		Entity pEscort = pGame.getEntityByName(1234265217);
		if (!(pEscort != null))
			System.out.println("VASSERT failed ::" + "pEscort != null");

		pGame.m_pCamFocusEntity = pEscort;
		beginConversation(pGame.m_pPlayerEntity, 14, iTime);
	}

	private static void escortTriggerEnding$3af58761(Entity pEntity, int iTime) throws IOException {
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
	private static void escortFailed$3af58761(Entity pEntity) throws IOException {
		Game pGame = (Game) pEntity.m_pEngine;
		pGame.setDependencyIndex(11, false);
		pGame.setActiveStoryMission(7);
		pGame.setDependencyIndex(78, false);
		pGame.setGlobalPropertyInt(45, 1);

		// The pause is only flagged here rather than applied at once.
		pGame.m_bDeferredPause = true;
	}

	private static void trigger_preEscortRandom$3af58761(Entity pEntity) throws IOException {
		Game pGame = (Game) pEntity.m_pEngine;
		pGame.setDependencyIndex(79, false);
		// Global properties 42, 43 and 44 are always written together as a set in these triggers.
		pGame.setGlobalPropertyInt(42, 3);
		pGame.setGlobalPropertyInt(43, 1);
		pGame.setGlobalPropertyInt(44, 14);
	}

	private static void trigger_endOfEscortExplaination$3af58761(Entity pEntity) throws IOException {
		Game pGame = (Game) pEntity.m_pEngine;
		pGame.setDependencyIndex(16, true);
		pGame.setActiveStoryMission(7);
	}

	private static void postEscortConversationEnd$3af58761(Entity pEntity) throws IOException {
		Game pGame = (Game) pEntity.m_pEngine;
		pGame.setDependencyIndex(78, false);

        pGame.setGlobalPropertyInt(42, 1);
        pGame.setGlobalPropertyInt(43, 6);
        pGame.setGlobalPropertyInt(44, 0);
	}


    private static void shakeScreen$3af58761(Entity pEntity, int iTime) {
        Game pGame = (Game)pEntity.m_pEngine;
        pGame.shakeCamera(iTime, 3000);
    }

	private void trigger_mission06_foundBoss$3af58761(Entity pEntity, int iTime) throws IOException {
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
		door_doClose$79f8181e(pDoor);
	}

	private static void trigger_mission06_attackCip$3af58761(Entity pEntity, int iTime) throws IOException {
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

    private static void dixon_endOfIntroConversation$3af58761(Entity pEntity) throws IOException {
        Game pGame = (Game) pEntity.m_pEngine;
        pGame.setDependencyIndex(17, true);
		pGame.setDependencyIndex(93, true);

        pGame.setGlobalPropertyInt(42, 3);
        pGame.setGlobalPropertyInt(43, -1);
        pGame.setGlobalPropertyInt(44, 5);
    }

	private static void dixon_endOfMission02Conversation$3af58761(Entity pEntity) throws IOException {
		Game pGame = (Game) pEntity.m_pEngine;
		pGame.setDependencyIndex(19, true);
		pGame.setActiveStoryMission(2);
	}


	private static void dixon_endOfMission03Conversation$3af58761(Entity pEntity) throws IOException {
		Game pGame = (Game) pEntity.m_pEngine;
		pGame.setDependencyIndex(21, true);
	}

	private static void dixon_endOfMission05Conversation$3af58761(Entity pEntity) throws IOException {
		Game pGame = (Game) pEntity.m_pEngine;
		pGame.setDependencyIndex(22, true);
		pGame.setActiveStoryMission(5);
	}

	private static void dixon_endOfMission06Conversation$3af58761(Entity pEntity) throws IOException {
		Game pGame = (Game) pEntity.m_pEngine;
		pGame.setDependencyIndex(23, true);
		pGame.setGlobalPropertyInt(42, 5);
		pGame.setGlobalPropertyInt(43, 8);
		pGame.setGlobalPropertyInt(44, 0);
	}

	private static void dixon_endOfMission06PartDeuxConversation$3af58761(Entity pEntity) throws IOException {
		Game pGame = (Game) pEntity.m_pEngine;
		pGame.setDependencyIndex(24, true);
		pGame.setActiveStoryMission(6);
	}

	private static void dixon_endOfNightClubConversation$3af58761(Entity pEntity) throws IOException {
		Game pGame = (Game) pEntity.m_pEngine;
		pGame.setDependencyIndex(74, false);
		pGame.setDependencyIndex(80, true);
	}


	protected TC2App m_tc2;
	boolean m_bDeferredPause; // pause requested to take effect later


	// Entities.
	public Entity m_pPlayerEntity;

	// Entity focus
	Entity m_pCamFocusEntity;


	// sprite chains
	vSprite[] m_characterSprites; // sprite data for each character sprite
	/**
	 * This is indexed by leg slot, in parallel with the m_iLeg* arrays.
	 */
	vSprite[] m_legSprites;

	// torso and leg file data
	int[] m_iTorsoSpriteFile;
	/**
	 * These arrays are indexed by the same slot as m_characterSprites or m_legSprites, and they
	 * are read together in setUserSprite.
	 */
	int[] m_iTorsoSpriteImage;
	int[] m_iTorsoSpriteData;
	int[] m_iLegSpriteFile;
	int[] m_iLegSpriteImage;
	int[] m_iLegSpriteData;
	int[] m_iTorsoSpritePal;
	int[] m_iLegSpritePal;

	private static int m_iTileX;
	private static int m_iTileY;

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

	private static void whiteCollar_onInit$4414c0fd(Entity pEntity, int iTime, int iOpenEvent) throws IOException {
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
		pEntity.setProperty(74, ((vBaseCanvas) pGame.m_tc2).getRandom(4));
		pEntity.setProperty(75, ((vBaseCanvas) pGame.m_tc2).getRandom(5));
	}

	/**
	 * The index comes from data as a byte, so only -128..127 can arrive. Several indices share one
	 * handler (the fistA and fistB inits, and 27 and 65 both run enemy_onProcess).
	 */
	public final void callFunctionByIndex(byte iFuncIndex, Entity pEntity, int iArgument, int iTime, Object pSendingEntity) throws IOException {
		switch (iFuncIndex) {
			case 1:
				areaTrigger_onEvent(pEntity, iArgument, iTime, pSendingEntity);
				break;
			case 2:
				bouncer_onInit$4414c0fd(pEntity, iArgument, iTime);
				break;
			case 4:
				character_onRender(pEntity, iArgument, iTime, pSendingEntity);
				break;
			case 6:
				decal_onInit$4414c0fd(pEntity, iTime);
				break;
			case 7:
				decal_onProcess$4414c0fd(pEntity, iArgument);
				break;
			case 8:
				decal_onRender$4414c0fd(pEntity, pSendingEntity);
				break;
			case 10:
				door_onEvent$4414c0fd(pEntity, iArgument, iTime);
				break;
			case 11:
				door_onInit$4414c0fd(pEntity);
				break;
			case 12:
				door_onRender$4414c0fd(pEntity, pSendingEntity);
				break;
			case 13:
				enemy_fistB_onInit$4414c0fd(pEntity, iArgument, iTime);
				break;
			case 14:
				enemy_Boss_Main_onProcess(pEntity, iArgument, iTime, pSendingEntity);
				break;
			case 15:
				enemy_fistB_onInit$4414c0fd(pEntity, iArgument, iTime);
				break;
			case 16:
				enemy_fistA_onInit$4414c0fd(pEntity, iArgument, iTime);
				break;
			case 17:
				enemy_fistA_onInit$4414c0fd(pEntity, iArgument, iTime);
				break;
			case 18:
				enemy_fistA_onInit$4414c0fd(pEntity, iArgument, iTime);
				break;
			case 19:
				enemy_fistA_onInit$4414c0fd(pEntity, iArgument, iTime);
				break;
			case 20:
				enemy_fistB_onInit$4414c0fd(pEntity, iArgument, iTime);
				break;
			case 21:
				enemy_fistA_onInit$4414c0fd(pEntity, iArgument, iTime);
				break;
			case 22:
				enemy_fistB_onInit$4414c0fd(pEntity, iArgument, iTime);
				break;
			case 23:
				enemy_fistB_onInit$4414c0fd(pEntity, iArgument, iTime);
				break;
			case 24:
				enemy_fistB_onInit$4414c0fd(pEntity, iArgument, iTime);
				break;
			case 25:
				enemy_onEvent(pEntity, iArgument, iTime, pSendingEntity);
				break;
			case 26:
				enemy_onInit(pEntity, iArgument, iTime, pSendingEntity);
				break;
			case 27:
				enemy_onProcess(pEntity, iArgument, iTime, pSendingEntity);
				break;
			case 29:
				enemy_fistB_onInit$4414c0fd(pEntity, iArgument, iTime);
				break;
			case 30:
				enemy_fistA_onInit$4414c0fd(pEntity, iArgument, iTime);
				break;
			case 31:
				glassWall_onEvent(pEntity, iArgument, iTime, pSendingEntity);
				break;
			case 32:
				glassWall_onInit$4414c0fd(pEntity, iTime);
				break;
			case 33:
				glassWall_onProcess$4414c0fd(pEntity, iArgument);
				break;
			case 34:
				glassWall_onRender$4414c0fd(pEntity, pSendingEntity);
				break;
			case 35:
				isaiah_reed_onInit$4414c0fd(pEntity, iArgument, iTime);
				break;
			case 37:
				light_onInit$4414c0fd(pEntity);
				break;
			case 41:
				lightObject_onInit$4414c0fd(pEntity, iTime);
				break;
			case 42:
				lightObject_onProcess$4414c0fd(pEntity, iArgument, iTime);
				break;
			case 43:
				lightObject_onRender$4414c0fd(pEntity, iTime, pSendingEntity);
				break;
			case 44:
				lightObject_onShutdown$4414c0fd(pEntity);
				break;
			case 45:
				mapTransition_onEvent(pEntity, iArgument, iTime, pSendingEntity);
				break;
			case 46:
				marcus_onEvent(pEntity, iArgument, iTime, pSendingEntity);
				break;
			case 47:
				marcus_onInit$4414c0fd(pEntity, iArgument, iTime);
				break;
			case 48:
				marcus_onProcess(pEntity, iArgument, iTime, pSendingEntity);
				break;
			case 49:
				marcus_onShutdown$4414c0fd(pEntity);
				break;
			case 51:
				npc_onInit$4414c0fd(pEntity, iArgument, iTime);
				break;
			case 52:
				npc_onRender$4414c0fd(pEntity, pSendingEntity);
				break;
			case 53:
				object_onEvent(pEntity, iArgument, iTime, pSendingEntity);
				break;
			case 54:
				object_onInit$4414c0fd(pEntity);
				break;
			case 55:
				object_onProcess$4414c0fd(pEntity, iArgument, iTime);
				break;
			case 56:
				object_onRender$4414c0fd(pEntity, pSendingEntity);
				break;
			case 57:
				object_onShutdown$4414c0fd(pEntity);
				break;
			case 59:
				projectile_onInit$4414c0fd(pEntity, iArgument, iTime);
				break;
			case 60:
				projectile_onProcess(pEntity, iArgument, iTime, pSendingEntity);
				break;
			case 61:
				projectile_onRender$4414c0fd(pEntity, pSendingEntity);
				break;
			case 63:
				whiteCollar_onEvent(pEntity, iArgument, iTime, pSendingEntity);
				break;
			case 64:
				whiteCollar_onInit$4414c0fd(pEntity, iArgument, iTime);
				break;
			case 65:
				enemy_onProcess(pEntity, iArgument, iTime, pSendingEntity);
				break;
			// An unknown index is only logged, and the entity gets no handler call.
			default:
				System.out
						.println((new StringBuffer()).append("callFunctionByIndex unknown: ").append(iFuncIndex)
								.toString());
				break;
		}
	}

	/**
	 * Each trigger index is tied to one script function. The character comments show the byte
	 * value as a char literal.
	 */
	public final void callTriggerByIndex(byte iTriggerIndex, Entity pEntity, int iArgument, int iTime) throws IOException {
		switch (iTriggerIndex) {
			case 0: // '\0'
				setDependency$3af58761(pEntity, iArgument);
				break;

			case 1: // '\001'
				clearDependency$3af58761(pEntity, iArgument);
				break;

			case 2: // '\002'
				beginConversation(pEntity, iArgument, iTime);
				break;

			case 3: // '\003'
				loadLevel$3af58761(pEntity, iArgument);
				break;

			case 4: // '\004'
				displayArmory$3af58761(pEntity);
				break;

			case 5: // '\005'
				displayPawnShop$3af58761(pEntity);
				break;

			case 6: // '\006'
				onRandomMissionEntityKilled(pEntity, iArgument, iTime);
				break;

			case 7: // '\007'
				onRandomMissionEntityArrested(pEntity, iArgument, iTime);
				break;

			case 9: // '\t'
				displayPayrollClerk$3af58761(pEntity);
				break;

			case 10: // '\n'
				displayEvidenceClerk$3af58761(pEntity);
				break;

			case 11: // '\013'
				interactWithNurse$3af58761(pEntity);
				break;

			case 12: // '\f'
				trigger_mission01_miniBoss_onArrest$3af58761(pEntity, iTime);
				break;

			case 13: // '\r'
				trigger_mission01_miniBoss_onSurrender$3af58761(pEntity, iTime);
				break;

			case 14: // '\016'
				trigger_mission01_miniBoss_onDeath$3af58761(pEntity, iTime);
				break;

			case 15: // '\017'
				dixon_endOfIntroConversation$3af58761(pEntity);
				break;

			case 16: // '\020'
				trigger_mission03_miniBoss_onArrest$3af58761(pEntity, iTime);
				break;

			case 17: // '\021'
				trigger_mission03_miniBoss_onSurrender$3af58761(pEntity, iTime);
				break;

			case 18: // '\022'
				trigger_mission03_miniBoss_onDeath$3af58761(pEntity, iTime);
				break;

			case 19: // '\023'
				trigger_mission04_miniBoss_onArrest$3af58761(pEntity, iTime);
				break;

			case 20: // '\024'
				trigger_mission04_miniBoss_onSurrender$3af58761(pEntity, iTime);
				break;

			case 21: // '\025'
				trigger_mission04_miniBoss_onDeath$3af58761(pEntity, iTime);
				break;

			case 22: // '\026'
				dixon_endOfMission02Conversation$3af58761(pEntity);
				break;

			case 23: // '\027'
				dixon_endOfMission06Conversation$3af58761(pEntity);
				break;

			case 24: // '\030'
				trigger_mission02_bouncer_onDeath$3af58761(pEntity, iTime);
				break;

			case 25: // '\031'
				dixon_endOfMission06PartDeuxConversation$3af58761(pEntity);
				break;

			case 26: // '\032'
				dixon_endOfMission03Conversation$3af58761(pEntity);
				break;

			case 27: // '\033'
				mission03_killedBossFailed$3af58761(pEntity);
				break;

			case 28: // '\034'
				mission04_bossFlee$3af58761(pEntity, iTime);
				break;

			case 29: // '\035'
				mission06_informant_onDeath$3af58761(pEntity, iTime);
				break;

			case 30: // '\036'
				mission06_openMainDoor$3af58761(pEntity, iTime);
				break;

			case 31: // '\037'
				mission06_miniBoss_onDeath$3af58761(pEntity, iTime);
				break;

			case 32: // ' '
				mission06_killed_cip_too_soon$3af58761(pEntity);
				break;

			case 33: // '!'
				dixon_endOfMission05Conversation$3af58761(pEntity);
				break;

			case 34: // '"'
				mission06_fightMainBoss$3af58761(pEntity, iTime);
				break;

			case 35: // '#'
				mission06_killedMainBoss$3af58761(pEntity, iTime);
				break;

			case 36: // '$'
				mission06_wonGame$3af58761(pEntity);
				break;

			case 37: // '%'
				onRandomMissionEntityEscaped(pEntity, iArgument, iTime);
				break;

			case 38: // '&'
				displayTraining$3af58761(pEntity);
				break;

			case 39: // '\''
				griffinAptEnter$3af58761(pEntity, iTime);
				break;

			case 40: // '('
				griffinAptKillBaddies$3af58761(pEntity);
				break;

			case 41: // ')'
				griffinFindGriffin$3af58761(pEntity, iTime);
				break;

			case 42: // '*'
				griffinTransOut$3af58761(pEntity);
				break;

			case 43: // '+'
				displayEvidencePawnShop$3af58761(pEntity);
				break;

			case 44: // ','
				griffin_endOfPhoneConversation$3af58761(pEntity);
				break;

			case 45: // '-'
				spokeWithIsaiah_1$3af58761(pEntity);
				break;

			case 46: // '.'
				spokeWithIsaiah_2$3af58761(pEntity);
				break;

			case 47: // '/'
				escortFoundInformant(pEntity, iArgument, iTime);
				break;

			case 48: // '0'
				escortFollowStart$3af58761(pEntity, iTime);
				break;

			case 49: // '1'
				escortWait$3af58761(pEntity, iTime);
				break;

			case 50: // '2'
				escortRunIntoGunners$3af58761(pEntity, iTime);
				break;

			case 51: // '3'
				escortFirstEnemy$3af58761(pEntity, iTime);
				break;

			case 52: // '4'
				escortTriggerEnding$3af58761(pEntity, iTime);
				break;

			case 53: // '5'
				escortFailed$3af58761(pEntity);
				break;

			case 54: // '6'
				trigger_preEscortRandom$3af58761(pEntity);
				break;

			case 55: // '7'
				trigger_endOfEscortExplaination$3af58761(pEntity);
				break;

			case 56: // '8'
				postEscortConversationEnd$3af58761(pEntity);
				break;

			case 57: // '9'
				trigger_mission03_miniBoss_onInterrogate$3af58761(pEntity);
				break;

            case 58: // ':'
                shakeScreen$3af58761(pEntity, iTime);
                break;

            case 59: // ';'
                gangDeal_isReady$3af58761(pEntity);
                break;

            case 60: // '<'
                griffinInspect$3af58761(pEntity, iTime);
                break;

            case 61: // '='
                trigger_mission02_failLevel$3af58761(pEntity);
                break;

            case 62: // '>'
				trigger_mission01_miniBoss_onInterrogate$3af58761(pEntity);
				break;

            case 63: // '?'
                mission01_killedBossFailed$3af58761(pEntity);
                break;

			case 64: // '@'
				dixon_endOfNightClubConversation$3af58761(pEntity);
				break;

			case 65: // 'A'
				trigger_mission06_foundBoss$3af58761(pEntity, iTime);
				break;

			case 66:
				trigger_mission06_attackCip$3af58761(pEntity, iTime);
				break;

			case 67:
				taxi_detected$3af58761(pEntity);
				break;

			case 68:
				mission06_miniBoss_onArrest$3af58761(pEntity, iTime);
				break;

			case 69:
				tutorial_boss_beaten$3af58761(pEntity, iTime);
				break;

			// An unknown trigger is only logged, and play continues.
			default:
				System.out
						.println((new StringBuffer()).append("callTriggerByIndex unknown: ").append(iTriggerIndex)
								.toString());
				break;
		}
	}
}
