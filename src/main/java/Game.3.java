import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Game extends Engine {
    /**
     * These rectangles are shared by every call, so their fields hold nothing between uses.
     */
    protected static vRect s_healthBar = new vRect();

    protected static vRect s_r = new vRect();

    /**
     * Each character is added once, in character_onInit.
     */
    private Vector m_characterList = new Vector();  // list of character entities
    protected TC2App m_tc2;

    int m_iCurrentRandomMission;

    vBitmapFont m_font;

    Image m_bossArrowImage;
    Image m_spConvBubbleImage;
    vSprite m_weaponSprite;

    private static int m_iTileX, m_iTileY;
    protected vVector3 m_position;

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
          GameWindow pGameWindow = (GameWindow)((vBaseCanvas) pGame.m_tc2).findWindowByUserID( 1001 );
           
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
                     int iAnimFrame;
                     // Unarmed characters get a swoosh only on frame 1 of torso animation 8, at 94
                     // + facing.
                     if( iTorsoAnim == 8 &&   (iAnimFrame = torsoSprite.m_iFrame) == 1)  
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
        
      int iStateTime;

      // effects
      if(iCharacterState == 6 &&
         (iStateTime = iTime - pEntity.getProperty( 9 ) ) <= 1000)
      {
          vSprite weaponSprite = pGame.m_weaponSprite;
          weaponSprite.paint(pGraphics, iLocalPixelX, iLocalPixelY, 72 + 
               ((vBaseCanvas)pGame.m_tc2).getRandom(4));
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
                    
        pGraphics.fillRect(s_healthBar,(int)fillColor);
              }
         }
      }

      
      int iConversationID;
      // A conversation bubble takes the place of the boss arrow. The boss arrow shows only while
      // health is above 0 and sits 3 pixels further left.
      if( (iConversationID = pEntity.getConversationID()) != -1)
      {
          torsoSprite.getPaintRect(s_r, iLocalPixelX, iLocalPixelY);
          pGraphics.drawImage(pGame.m_spConvBubbleImage, s_r.x + (s_r.dx >> 1), s_r.y - pGame.m_spConvBubbleImage.getHeight() - 3);
      }
      else if( (pEntity.m_definition.m_iDefinitionCRC32 == -475418655 || 
              pEntity.m_definition.m_iDefinitionCRC32 == 229101261 || 
              pEntity.m_definition.m_iDefinitionCRC32 == -1815913618 || 
              pEntity.m_definition.m_iDefinitionCRC32 == 2110601794 ||
                  pEntity.m_definition.m_iDefinitionCRC32 == 989846864) &&
                  pEntity.getProperty( 3 ) > 0)
      {
            torsoSprite.getPaintRect(s_r, iLocalPixelX - 3, iLocalPixelY);
            pGraphics.drawImage(pGame.m_bossArrowImage, s_r.x + (s_r.dx >> 1), s_r.y - pGame.m_bossArrowImage.getHeight() - 3);
      }
      
      // thought bubble
      int iThoughtID;
      if ( (iThoughtID = pEntity.getProperty( 69 )) != -1)
      {        
        torsoSprite.getPaintRect(s_r, iLocalPixelX, iLocalPixelY);
    String szString = pGame.getGlobalPropertyString( iThoughtID );

          int iTextHeight = pGame.m_font.getHeight();
          int iTextWidth = pGame.m_font.measureString( szString );
        
        // The text's horizontal middle falls on the paint rect's left edge, and the text sits two
        // text heights above the rect's top.
        pGraphics.drawBitmapStyleText(szString, ((vBaseCanvas)pGame.m_tc2).m_font_white, s_r.x - (iTextWidth >> 1), (s_r.y - (iTextHeight<<1)));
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
    
    private static void character_setInput( Entity pEntity, int iInputMask, boolean bTrue ) {
        if (!character_isCharacter( pEntity )) {
            System.out.println("VASSERT failed ::character_isCharacter( pEntity )");
        }

      int iInputBits;
      iInputBits = pEntity.getProperty( 15 );

      // A true flag ORs the mask into the input bits and false clears those bits; other bits stay
      // as they were.
      if ( bTrue != false )
      {
         pEntity.setProperty( 15, iInputBits |  iInputMask );
         return;
      }
      pEntity.setProperty( 15, iInputBits & ~iInputMask );
   }
    
    
   private static boolean character_dropEvidence$79f8181a(Entity pEntity) throws IOException {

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
       if( (evidenceType = ((vBaseCanvas)pGame.m_tc2).getRandom(4)) >= 4)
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
      if ( bClearFlag != false ) pEntity.setProperty( 15, iInputBits & ~iInputMask );
      if ( (iInputBits & iInputMask) != 0 ) return true;
      return false;
   }
    
    
    
    /**
     * Drop one weapon from the character's available weapons and clear the list.
     * 
     * @param pEntity
     */
   private static void character_dropWeapon$79f8181e(Entity pEntity) throws IOException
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
                 int iDistSq;

                 // Only other characters of these definitions with property 20 at 0 join in. A
                 // squared tile distance of 49 or less means within 7 tiles.
                 if ( (pBadGuy = (Entity)pNode) != pEntity && ( (iDefinitionCRC32 = pBadGuy.m_definition.m_iDefinitionCRC32) ==  -47247768 || iDefinitionCRC32 ==  1680236498 || iDefinitionCRC32 ==  -852606780 || iDefinitionCRC32 ==  -652737603 || iDefinitionCRC32 ==  -709570442 || iDefinitionCRC32 ==  150034435 || iDefinitionCRC32 ==  1903537310 || iDefinitionCRC32 ==  -2100702537)
                     && pBadGuy.getProperty( 20 ) == 0
                     && (iDistSq = getEntityTileDistanceSq( pEntity, pBadGuy )) <= 49 )
                 {
                     character_setAIHostile( pEntity, true, iTime );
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
            character_onTasered$3413b0b6(pEntity, iTime);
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

 }
