import java.io.IOException;

/**
 * Story and trigger handlers. The static ones get the entity that fired them and reach the game by
 * casting its m_pEngine to Game, so that entity must belong to a Game.
 */
public final class Game extends Engine {

    protected TC2App         m_tc2;    
    
                Entity          m_pCamFocusEntity;
    public      boolean         m_bRespawnMarcus;
                boolean         m_bDeferredPause;
                Entity[]        m_pRandomEntities;

    public      Entity          m_pPlayerEntity;
    
                boolean         m_bShowArmory;
                boolean         m_bShowPawnShop;
                boolean         m_bShowTraining;
                boolean         m_bShowEvidencePawnShop;
                boolean         m_bShowPayrollClerk;
                boolean         m_bShowEvidenceClerk;
                boolean         m_bExit;    
    
    private void mission04_miniBoss_Taken(int iTime)     throws IOException {
        Entity pMarcus;        
        
        // This and the other VASSERT checks only print; execution goes on with the value as it is.
        if ((pMarcus = getEntityByDefinition(-869587791, null)) == null)
            {
            System.out.println("VASSERT failed ::pMarcus != null");
            }
        beginConversation(pMarcus, 9, 0);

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
    
    private static void taxi_detected$3af58761(Entity pEntity)
    {
        Game g;
        
        g = (Game)pEntity.m_pEngine;
        // This only sets a flag; trigger_mission02_failLevel does the same.
        g.m_bRespawnMarcus = true;
    }
    
    private static void mission01_killedBossFailed$3af58761(Entity pEntity)
    {
        Game g;
        
        g = (Game)pEntity.m_pEngine;

        g.setGlobalPropertyInt(45, 1);
        // This only sets global 45 and a flag; nothing pauses inside this method. The mission03
        // handler does exactly the same.
        g.m_bDeferredPause = true;
    }

    private static void mission03_killedBossFailed$3af58761(Entity pEntity)
    {
        Game g;
        
        g = (Game)pEntity.m_pEngine;

        g.setGlobalPropertyInt(45, 1);
        g.m_bDeferredPause = true;
    }

    private void mission04_bossFlee$3af58761(Entity pEntity, int iTime)  throws IOException
    {
        Game    g;
        Entity  e;
        
        g = (Game)pEntity.m_pEngine;
        if ((e = g.getEntityByName(-1290931987)) == null)
            {
            System.out.println("VASSERT failed ::pDoor != null");
            }
        g.setDependencyIndex(63, true);

        door_doOpen$79f8181e(e);
    }

    private static void mission06_informant_onDeath$3af58761(Entity pEntity, int iTime) throws IOException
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
    
    private static void mission06_openMainDoor$3af58761(Entity pEntity, int iTime) throws IOException
    {
        Game g;
        Entity  e;
        
        g = (Game)pEntity.m_pEngine;
        if ((e = g.getEntityByName(-130018065)) == null)
            {
            System.out.println("VASSERT failed ::pFocus != null");
            }
        g.m_pCamFocusEntity = e;    
        g.beginConversationSnippet(g.m_pPlayerEntity, (byte)5, 0, iTime);
    }

    private static void mission06_miniBoss_onDeath$3af58761(Entity pEntity, int iTime) throws IOException
    {
        Game g;
        
        g = (Game)pEntity.m_pEngine;
        g.beginConversationSnippet(g.m_pPlayerEntity, (byte)7, 0, iTime);
    }

    private static void mission06_miniBoss_onArrest$3af58761(Entity pEntity, int iTime) throws IOException
    {
        Game g;
        
        g = (Game)pEntity.m_pEngine;
        // Arrest and death of this boss play the same snippet 7.
        g.beginConversationSnippet(g.m_pPlayerEntity, (byte)7, 0, iTime);
    }
    
    private static void mission06_killed_cip_too_soon$3af58761(Entity pEntity)
    {
        Game g;
        
        g = (Game)pEntity.m_pEngine;
        g.requestDeferredMapWindow();
    }
    
    private static void mission06_fightMainBoss$3af58761(Entity pEntity, int iTime) throws IOException
    {
        if (pEntity.m_definition.m_iDefinitionCRC32 != 989846864)
            {
            System.out.println("VASSERT failed ::pEntity.getDefinition().m_iDefinitionCRC32 == kDefinitionCRC32_Boss_Main");
            }
        // The entity turns hostile even when the definition check above fails.
        character_setAIHostile(pEntity, true, iTime);
    }   
    
    private static void mission06_killedMainBoss$3af58761(Entity pEntity, int iTime) throws IOException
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
    
    private static void mission06_wonGame$3af58761(Entity pEntity) throws IOException
    {
        Game g;
        
        g = (Game)pEntity.m_pEngine;
        g.setActiveStoryMission(-1);
        // The display handlers set m_bInMenuFromGame before opening a menu; this one clears it
        // before opening menu 18, after ending the active story mission.
        g.m_tc2.m_bInMenuFromGame = false;
        g.m_tc2.openMenu(18, true, 1);
    }
    
    private static void trigger_mission01_miniBoss_onArrest$3af58761(Entity pEntity, int iTime)
                    throws IOException
    {
        System.out.println("mission01 -- miniBoss -- onArrest");    
        Game g;
        
        g = (Game)pEntity.m_pEngine;
        g.mission01_miniBoss_Taken(iTime);
    }

    private static void trigger_mission01_miniBoss_onSurrender$3af58761(Entity pEntity, int iTime)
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
    
    private static void trigger_mission01_miniBoss_onDeath$3af58761(Entity pEntity, int iTime)  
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

    private static void trigger_mission01_miniBoss_onInterrogate$3af58761(Entity pEntity) 
                        throws IOException
    {
        System.out.println("mission01 -- miniBoss -- onInterrogate");    
        Game g;
        
        g = (Game)pEntity.m_pEngine;
        g.setDependencyIndex(3, true);
        g.setActiveStoryMission(2);
    }   
    
    private static void trigger_mission02_bouncer_onDeath$3af58761(Entity pEntity, int iTime) 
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
    
    private static void trigger_mission02_failLevel$3af58761(Entity pEntity) {
        Game g;
        
        g = (Game)pEntity.m_pEngine;

        // respawn marcus
        g.m_bRespawnMarcus = true;
    }
    
    private static void trigger_mission03_miniBoss_onArrest$3af58761(Entity pEntity, int iTime)
                    throws IOException 
    {
        System.out.println("mission03 -- miniBoss -- onArrest");
        Game g;
        
        g = (Game)pEntity.m_pEngine;
        g.mission03_miniBoss_Taken(iTime);
                    }   

    private static void trigger_mission03_miniBoss_onSurrender$3af58761(Entity pEntity, int iTime)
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
                    
    private static void trigger_mission03_miniBoss_onDeath$3af58761(Entity pEntity, int iTime)   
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
    
    private static void trigger_mission03_miniBoss_onInterrogate$3af58761(Entity pEntity) 
                        throws IOException
    {
        System.out.println("mission03 -- miniBoss -- onInterrogate");    
        Game g;
        
        g = (Game)pEntity.m_pEngine;
        g.setDependencyIndex(5, true);
        g.setActiveStoryMission(4);
    }   

    private static void trigger_mission04_miniBoss_onArrest$3af58761(Entity pEntity, int iTime)
                    throws IOException 
    {
        System.out.println("mission04 -- miniBoss -- onArrest");
        Game g;
        
        g = (Game)pEntity.m_pEngine;
        g.mission04_miniBoss_Taken(iTime);
        // Arrest and death end the active story mission; surrender leaves it set.
        g.setActiveStoryMission(-1);   
    }   

    private static void trigger_mission04_miniBoss_onSurrender$3af58761(Entity pEntity, int iTime)
                    throws IOException
    {
        System.out.println("mission04 -- miniBoss -- onSurrender");    
        Game g;
        
        g = (Game)pEntity.m_pEngine;
        g.mission04_miniBoss_Taken(iTime);
                    }   
                    
    private static void trigger_mission04_miniBoss_onDeath$3af58761(Entity pEntity, int iTime)   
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
    private static void setDependency$3af58761(Entity pEntity, int iArgument) throws IOException
    {
        // These two use the Engine directly with no cast to Game, so they work for any Engine. The
        // argument is the dependency index.
        pEntity.m_pEngine.setDependencyIndex(iArgument, true);
    }
    
    private static void clearDependency$3af58761(Entity pEntity, int iArgument) throws IOException
    {
        pEntity.m_pEngine.setDependencyIndex(iArgument, false);
    }
  
    private static void beginConversation(Entity pEntity, int iArgument, int iTime) 
                        throws IOException
    {
        // The argument is cast to byte, so values above 127 wrap: 200 becomes -56.
        pEntity.m_pEngine.beginConversationSnippet(pEntity, (byte)iArgument, 0, iTime);
    }

    private static void loadLevel$3af58761(Entity pEntity, int iArgument) { 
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
    private static void displayArmory$3af58761(Entity pEntity) throws IOException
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
    
    private static void displayTraining$3af58761(Entity pEntity) throws IOException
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
    
    private static void displayPawnShop$3af58761(Entity pEntity) throws IOException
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
    
    private static void displayEvidencePawnShop$3af58761(Entity pEntity) throws IOException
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
    
    private static void displayPayrollClerk$3af58761(Entity pEntity) throws IOException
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
    
    private static void displayEvidenceClerk$3af58761(Entity pEntity) throws IOException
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
    
    private static void interactWithNurse$3af58761(Entity pEntity)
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

        g.onRandomMissionEvent$3af58761(iTime);
    }   
    
    private static void onRandomMissionEntityArrested(Entity pEntity, int iArgument, int iTime)  
                     throws IOException 
    {
        System.out.println("Random mission entity . arrested " + iArgument);    

        Game g;
        
        g = (Game)pEntity.m_pEngine;
        
        g.setGlobalPropertyInt(23,
                               g.getGlobalPropertyInt(23) + 1);

        g.onRandomMissionEvent$3af58761(iTime);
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

        g.onRandomMissionEvent$3af58761(iTime);
    }   
    
    private void tutorial_boss_beaten$3af58761(Entity pEntity, int iTime) throws IOException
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

    private static void griffinAptEnter$3af58761(Entity pEntity, int iTime) 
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
    
    private static void griffinAptKillBaddies$3af58761(Entity pEntity) throws IOException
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
    
    private static void griffinFindGriffin$3af58761(Entity pEntity, int iTime) throws IOException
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
    
    private static void griffinTransOut$3af58761(Entity pEntity) throws IOException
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
    
    private static void griffinInspect$3af58761(Entity pEntity, int iTime) throws IOException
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
    
    private static void griffin_endOfPhoneConversation$3af58761(Entity pEntity) throws IOException
    {
        Game g;
        
        g = (Game)pEntity.m_pEngine;
        g.setDependencyIndex(31, true);
        g.setActiveStoryMission(0);
    }
    
    private static void spokeWithIsaiah_1$3af58761(Entity pEntity) throws IOException
    {
        Game g;
        
        g = (Game)pEntity.m_pEngine;
        g.setDependencyIndex(82, true);
        
        g.setGlobalPropertyInt( 42,
                                3);
        
        g.setGlobalPropertyInt(43, 0);
        g.setGlobalPropertyInt(44, 4);
    }
    
    private static void spokeWithIsaiah_2$3af58761(Entity pEntity) throws IOException
    {
        Game g;
        
        g = (Game)pEntity.m_pEngine;
        g.setDependencyIndex(80, false);
        g.setDependencyIndex(20, true);
        
        g.setActiveStoryMission(3);
    }
      
    private static void gangDeal_isReady$3af58761(Entity pEntity) throws IOException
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
}
