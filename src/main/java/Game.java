import java.io.IOException;
import java.util.Vector;

public final class Game extends Engine
{
	public Entity					m_pPlayerEntity;
	
	Entity							m_pCamFocusEntity;
	
	int								m_iLevelLoaded;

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
			m_iParent   = 16383;
			m_iCost     = 0;
			m_iHeuristic= 0;
			m_iFlags    = 0;
		}

		int	  m_iFlags      = 1 << 1;
		int	  m_iParent     = 14;
		int	  m_iCost;
		int	  m_iHeuristic;
		int	  m_iX, m_iY;

	};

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
		int	   uiCrc;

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
				
				switch (uiCrc = pEntity.m_iCRC32)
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
						Entity pBoss;

						beginConversation(pBoss = pGame.getEntityByDefinition(-1815913618, null), 0, iTime);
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
				
				switch (uiCrc = pEntity.m_iCRC32)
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

				switch (uiCrc = pEntity.m_iCRC32)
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
					escortTriggerEnding$3af58761(pEntity, iTime);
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
		int	   uiCrc;
		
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
						switch (uiCrc = pEntity.m_iCRC32)
						{
						//------------------------------------------------------------------------------------------------------------
						case -2023162270:
						case -261107980:
						case 420244417:
						case 1768333134:
							loadLevel$3af58761(pEntity, 65547);
							break;
							
						//------------------------------------------------------------------------------------------------------------
						case -1852020391:
						case 143997155:
							loadLevel$3af58761(pEntity, 15);
							break;

						//------------------------------------------------------------------------------------------------------------
						case -1658232786:
						case 69218708:
							loadLevel$3af58761(pEntity, 12);
							break;

						//------------------------------------------------------------------------------------------------------------
						case -677256554:
						case 1319678764:
							loadLevel$3af58761(pEntity, 65548);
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
	protected static vRect	  s_healthBar  = new vRect();
	protected static vRect	  s_r	    	   = new vRect();

	private Vector			  m_characterList = new Vector(); 
	/**
	 * This has no initializer and stays null until it is assigned.
	 */
	protected static Path     s_path;

}
