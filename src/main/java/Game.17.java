import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Game extends Engine {

    // === Fields ===

    protected TC2App m_tc2;

    /**
     * Per-frame reference points, indexed in step with m_objectImages.
     */
    private final static byte[] m_aiObjectRefX;
    private final static byte[] m_aiObjectRefY;

    protected Entity m_pCachedCharacterAttack; // Attacker cached by getDamageDone

    public int m_iCurrentInventorySelection; // Item index currently hovered in the character inventory screen

    public Entity m_pPlayerEntity; // pEntity of the player that is currently playing the game

    Entity m_pCamFocusEntity; // pEntity that is currently the focus of the following camera

    public int m_iCurrentInventoryList; // Inventory list currently being viewed in inventory screen

    int m_iLevelLoaded; // Level number that is currently loaded

    int m_iStoryLineMission; // Numeric ID for the storyline mission that is currently active

    boolean m_bHoldingSelectWeaponKey; // Player is holding down weapon menu key

    Image[] m_objectImages;

    // Tile coordinates written by helpers such as getTileBehind

    private static int m_iTileX;

    private static int m_iTileY;
    // Set when a line of sight crosses a tile that only blocks crouched entities
    private static boolean m_bCrouchedOnly;
    protected static vRect m_paintRectA;
    protected static vRect m_paintRectB;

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
                    boolean bBlocks;
                    return bBlocks = (byte) (info & 0x1f) != 12 && (byte) (info & 0x1f) != 13;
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
            if ((byte) (info & 0x1f) == 13) {
                m_bCrouchedOnly = true; // This tile type only blocks crouched entities
                return false;
            } else {
                if ((byte) (info & 0x1f) != 12) {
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
            int iTime = m_iGameTime;
            character_selectWeapon(m_pPlayerEntity, iWeapon, iTime);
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
            ((vBaseCanvas) m_tc2).setKeyLabels(-1, 146);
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
        Game pGame;
        (pGame = (Game) pAttacker.m_pEngine).m_pCachedCharacterAttack = pAttacker;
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
                System.out.println(new StringBuffer().append("Base Damage: ").append(iDamage).toString());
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
            TC2App tc2 = pGame.m_tc2;
            iDamage >>= 1;
            switch (tc2.m_gamePref.iDifficulty) {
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
        Game pGame;
        // The parameter only selects the engine. The result is whatever attacker the last
        // getDamageDone call on that engine cached, so read it right after that call.
        return (pGame = (Game) pAttacker.m_pEngine).m_pCachedCharacterAttack;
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
        if ((pGameWindow = (GameWindow) ((vBaseCanvas) m_tc2).findWindowByUserID(1001)) == null) {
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
                System.out.println(new StringBuffer().append("Failed to find resource for CRC32 == ").append(Integer.toHexString(iDefinitionCRC32)).toString());
                System.out.println("VASSERT failed ::false");
        }
        DataInputStream dis;
        return dis = super.getFile(iFileID, iResourceID);
    }

    public final boolean doesBlockSector(byte eSector) {
        // The mask limits the value to 0..31, and every value is listed in one of the two groups,
        // so the default branch and the final return are not reached.
        switch ((byte) (eSector & 0x1F)) {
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
        Game pGame;
        int iRange = (pGame = (Game) pEntity.m_pEngine).projectile_getRange(iWeapon);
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

    final class RandomMissionDataStruct {
        byte iLevel;
        int iSpawnType;
        byte iName;
        int iDispatcherSnippet;
        byte iEvidenceDropType;
        /**
         * Fixed at 8 entries each.
         */
        int[] iEnemy = new int[8];
        byte[] iFaction = new byte[8];
    }
}
