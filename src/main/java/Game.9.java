import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Game extends Engine {

  protected static vRect s_r = new vRect();

  protected static vVector3 s_position = new vVector3();
  protected static vRect s_rec2 = new vRect();
  protected static vVector3 s_oldPos;
  protected static vRect s_carBounds;

  static final int[] kObjectFrames;

  protected static vVector3 s_dmgPos;

  private static final byte[] m_aiObjectRefX;

  private static final byte[] m_aiObjectRefY;

  Entity m_pCamFocusEntity;      // Entity the camera centres on
  // (if null, the player or its laser/projectile is followed)

  public int m_iCurrentLevel;

  int m_iLevelLoaded;

  public int     m_iDisplayObjectiveCompleteUntil;

  int     m_iSelectWeaponKeyStartTime;           // Tracks how long the user
  // has been holding the select
  // weapon key
  boolean m_bHoldingSelectWeaponKey;           // Current state indicating
  // we're holding the select key
  boolean m_bHoldingCuffsKey;                  // Current state indicating
  // we're holding the cuffs key

  // Resources
  Image         m_spConvBubbleImage;
  Image[]       m_objectImages;
  vSprite       m_npcSprite;
  vSprite[]     m_characterSprites;
  vSprite[]	 m_legSprites;
  int[] m_iTorsoSpriteFile;
  int[] m_iTorsoSpriteImage;
  int[] m_iTorsoSpriteData;
  int[] m_iLegSpriteFile;
  int[] m_iLegSpriteImage;
  int[] m_iLegSpriteData;

  int[] m_iTorsoSpritePal;
  int[] m_iLegSpritePal;

  private static int m_iTileX;
  private static int m_iTileY;
  protected vVector3 m_position;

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
            var iDelta = (iTime - pGame.m_iSelectWeaponKeyStartTime);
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

    character_onProcess$4414c0fd(pEntity, iTime, fpElapsedTime);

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

    s_rec2.x = pFocusOn.m_iTileX;
    s_rec2.y = pFocusOn.m_iTileY;
    // The rectangle starts 2 tiles left of the focus and is 5 wide, so a focus at x=10 covers x=8
    // to 12.
    s_rec2.x -= 2;
    s_rec2.dx = 5;
    s_rec2.dy = 4;
    pGame.setTransparentRect(s_rec2);

    // Shake the camera while in state 6
    int iLatestState;
    // State is read again because character processing may have changed it. iState holds the value
    // from before that call.
    if ((iLatestState = pEntity.getProperty(8)) == 6) {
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
      pGame.openPauseWindow$13462e();
    }
  }

  private static void marcus_onEvent(Entity pEntity, int iEventType, int iTime, Object pSendingEntity) throws IOException {
    switch (iEventType) {
      case 8 : {
        Game pGame;
        // Cheat 0 ignores hits entirely.
        if (!(pGame = (Game)pEntity.m_pEngine).isCheatEnabled(0)) {
          character_onHit(pEntity, (Entity)pSendingEntity, iTime);
        }
        return;
      }
      case 11 :
        marcus_onSubdueBadGuy$21e99596(pEntity, (Entity)pSendingEntity);
        return;
      case 13 :
        marcus_onArrestedBadGuy$21e99596(pEntity);
        return;
      case 14 : {
        Engine pEngine = null;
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

        Game pGame;
        (pGame = (Game)pEntity.m_pEngine).addPoints(iBadCopPoints, 32);
        pGame.addPoints(iCareerPoints, 29);
      }
    }
  }

  private static void marcus_hiliteValidTargetingArea$23c39211(Entity pEntity, int iWeapon, boolean bShow) throws IOException {
    var pGame = (Game)pEntity.m_pEngine;
    var iRange = pGame.projectile_getRange(iWeapon);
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
          byte tileType;
          // Only tiles whose info has bit 64 set are marked.
          if (((tileType = pEntity.m_pEngine.getTileInfo(x, y)) & (byte) 64) != 0) {
            pEntity.m_pEngine.markTilesAsValid(x, y, bShow);
          }
        }
      }
    }
  }

  private static void marcus_onArrestedBadGuy$21e99596(Entity pEntity) {
    Game pGame;
    (pGame = (Game)pEntity.m_pEngine).addPoints(1, 31);
    pGame.addPoints(1, 29);
  }

  private static void marcus_onSubdueBadGuy$21e99596(Entity pEntity, Entity pCriminal) {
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

  private void npc_onInit$4414c0fd(Entity pEntity, int iTime, int iOpenEvent) throws IOException {
    Game pGame = (Game)pEntity.m_pEngine;
    int iFrame = npc_getFrame(pEntity);
    pGame.m_npcSprite.setFrame(iFrame);
    setBoundingBoxFromSprite(pEntity, pGame.m_npcSprite);

    // The decal is spawned only for open event 0.
    if (iOpenEvent == 0) {
      spawnDecal(pEntity, pEntity.m_position, 4, iTime);
    }
  }

  private void npc_onRender$4414c0fd(Entity pEntity, Object pGraphicsPtr) {
    vGraphics pGraphics = (vGraphics)pGraphicsPtr;
    Game pGame = (Game)pEntity.m_pEngine;
    int iFrame = npc_getFrame(pEntity);
    vSprite sprite = pGame.m_npcSprite;
    int iLocalPixelX = pEntity.m_iScreenX;
    // The sprite is drawn one tile height above the entity's screen position.
    int iLocalPixelY = pEntity.m_iScreenY - pGame.m_iTilePixelY;
    sprite.paint(pGraphics, iLocalPixelX, iLocalPixelY, iFrame);

    int iConversationID;
    if ((iConversationID = pEntity.getConversationID()) != -1) {
      sprite.getPaintRect(s_r, iLocalPixelX, iLocalPixelY);
      // The bubble is centred on the sprite's paint rect and drawn 3 pixels above its top.
      pGraphics.drawImage(pGame.m_spConvBubbleImage, s_r.x + (s_r.dx >> 1), s_r.y - pGame.m_spConvBubbleImage.getHeight() - 3);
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

  private static void isaiah_reed_onInit$4414c0fd(Entity pEntity, int iTime, int iOpenEvent) throws IOException  {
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

  private static void bouncer_onInit$4414c0fd(Entity pEntity, int iTime, int iOpenEvent) throws IOException  {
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

  private static void object_onInit$4414c0fd(Entity pEntity) {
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

  private void object_onShutdown$4414c0fd(Entity pEntity) throws IOException  {
    // Remove the bullet decals attached to this object
    object_killBulletDecals(pEntity);
  }

  private void object_onProcess$4414c0fd(Entity pEntity, int iTime, int fpElapsedTime) throws IOException {
    if (pEntity.isMovable() && pEntity.isMoving()) {
      int fpDist = vBaseCanvas.mul(262144, fpElapsedTime);
      // The old position is taken before moving so the bullet decals can be shifted by the same
      // amount. s_oldPos is shared static state.
      s_oldPos.set(pEntity.getX(), pEntity.getY(), 0);
      pEntity.processMoving(fpDist, iTime);
      object_moveBulletDecals(pEntity, s_oldPos);
    }
  }

  private static void object_onRender$4414c0fd(Entity pEntity, Object pGraphicsPtr) {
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
    int iDef;
    if (iEventType == 8) {
      Entity pAttacker;
      switch (iDef = pEntity.m_definition.m_iDefinitionCRC32) {
        case -1087246963 :
          pAttacker = (Entity)pSendingEntity;
          // This guard makes the break-open run at most once. A second hit on a dead object must
          // not spawn a second projectile or free its tiles twice.
          if (pEntity.isDead()) {
            return;
          }

          pEntity.m_pEngine.markTilesAsOccupied(pEntity, false);
          pEntity.markAsDead();

          var bos = new ByteArrayOutputStream();
          var dos = new DataOutputStream(bos);
          // The spawned entity is built from an in-memory record: two ints, then tile x and y and
          // two zero bytes. writeByte keeps only the low 8 bits, so a tile coordinate above 255
          // would wrap.
          dos.writeInt(2146321141);
          dos.writeInt(0);
          dos.writeByte(pEntity.m_iTileX);
          dos.writeByte(pEntity.m_iTileY);
          dos.writeByte(0);
          dos.writeByte(0);

          var bis = new ByteArrayInputStream(bos.toByteArray());
          var dis = new DataInputStream(bis);
          var pProjectile = pEntity.m_pEngine.spawnEntity(dis, iTime);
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
              var fpDeltaX = (pAttacker.getX() - pEntity.getX());
              var fpDeltaY = (pAttacker.getY() - pEntity.getY());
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
          Game pGame;
          if ((pGame = (Game)pEntity.m_pEngine).m_iLevelLoaded == 17) {
            // Planting needs level 17 and an attacker facing 1. Every entity in the car's bounds
            // is scanned, each call continuing from the previous result.
            if (pAttacker.getFacing() == 1) {
              // Check if there's already a homing device planted
              Entity pExistingHoming = null;
              boolean alreadyPlaced = false;
              pEntity.getRect(s_carBounds);
              while ((pExistingHoming = (pEntity.m_pEngine).getEntityByArea(s_carBounds, true, pExistingHoming)) != null) {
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
                var iDevicesPlanted = (pGame.getGlobalPropertyInt(38) + 1);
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
    Entity pCollector;
    if ((pCollector = (Entity)pSendingEntity).m_definition.m_iDefinitionCRC32 != -869587791)  {
      return;
    }

    pGame.setNotificationStringID(105);
    pEngine.setGlobalPropertyInt(28, pEngine.getGlobalPropertyInt(28) + 1);
    pEntity.markAsDead();
  }

}
