import java.io.IOException;

/**
 * Pause menu with five items, plus two yes/no popups: an exit prompt and a failure popup. Key
 * handling only records a request in m_iOpenMenu, and onIdle carries it out after this window has
 * been closed.
 */
public final class PauseWindow extends vWindow
{
    public PauseWindow( Game pGame, TC2App tc2 )
    {
        super( tc2, 0 );

        m_tc2 = tc2;
        m_game = pGame;
        // -1 means no request is pending. -2 closes the window and resumes play. 4, 8, 9 and 14
        // are menus to open.
        m_iOpenMenu = -1;
        m_iUserID = 1003;        // set global UID
    }

    /**
     * Runs the request outside key handling. This window is closed first so the next menu, or the
     * game, takes over input.
     */
    public final void onIdle( int iTime ) throws IOException
    {
        // Read once. Every branch below closes this window, so a pending request is acted on only
        // once.
        int iMenu = m_iOpenMenu;
        if( iMenu != -1 )
        {
            // get local pointers
            Game pGame = m_game;
            TC2App tc2 = m_tc2;

            // close the window
            tc2.closeWindow( this );

            // handle specific open cases
            switch( iMenu )
            {
                // Key labels depend on the window left at the head of the list after closing. A
                // window with ID 1001 gets only the right label, unless a snippet is starting.
                case -2:
                    //  CLOSE MENU

                    // add game's key labels
                    if( tc2.m_windowListHead != null && tc2.m_windowListHead.m_iUserID == 1001 && pGame.m_pSnippet == null )
                    { tc2.setKeyLabels( -1, 145 ); }
                    else
                    { tc2.setKeyLabels( 147, 145 ); }

                    // unpause game
                    // ( if we're entering a snippet, the snippet will do this )
                    if( pGame.m_pSnippet == null )
                    { pGame.pause( false ); }

                    break;
                // Reached only from the exit prompt's first option. That clears the in-game flag
                // before returning to the main menu.
                case 4:
                    //  dismissing a menu, were previously in game

                    tc2.m_bInMenuFromGame = false;

                    // open the main menu
                    tc2.openMenu( 4, true, 2 );
                    break;
                // Reached from pause items 2, 3 and 1. The flag records that these menus came from
                // the game.
                case 8:
                case 9:
                case 14:
                    //  open a menu, and note that we're only doing it from game

                    tc2.m_bInMenuFromGame = true;

                    // open a menu
                    tc2.openMenu( iMenu, true, 1 );
                    break;
            }

            // done
        }
    }

    /**
     * The exit prompt is checked before the failure popup, and the popup before the pause items,
     * because the prompt can sit on top of the popup. Every key is reported as handled.
     */
    public final boolean onKeyPressed( int usKey, int eAction ) throws IOException
    {
        // These checks only print. A missing child still stops at the first field access below.
        vWindow pExitPrompt = (vWindow)getChildCRC32( -604382074 );
        if( pExitPrompt == null )
        {
            System.out.println( "VASSERT failed ::pExitPrompt != null" );
        }

        vWindow pFailed = (vWindow)getChildCRC32( -468332175 );
        if( pFailed == null )
        {
            System.out.println( "VASSERT failed ::pFailed != null" );
        }

        // The exit prompt is handled first because selecting the first option in the failure popup
        // shows it while the popup stays visible.
        if( pExitPrompt.m_bVisible )
        {
            // process input based on action
            switch( eAction )
            {
                // XOR flips between 0 and 1, since each prompt has exactly two options.
                case 0x00020000: // LEFT
                case 0x00040000: // RIGHT
                    //  toggle selection

                    m_iPopupSelection ^= 1;

                    // reset seletion
                    setPromptSelection( pExitPrompt, m_iPopupSelection );
                    repaint();

                    break;

                // Option 0 is the first label. It returns at once, and onIdle then opens menu 4.
                case 0x00080000: // ENTER
                case 0x08000000:
                    //  accept selection

                    if( m_iPopupSelection == 0 )
                    {
                        // return to the main menu
                        m_iOpenMenu = 4;

                        return true;
                    }

                    // otherwise fall through and back out

                case 0x10000000: // SOFTKEY_1
                    //  back out - don't exit

                    if( pFailed.m_bVisible )
                    {
                        // set button labels
                        setPromptSelection( pFailed, 0 );
                        m_tc2.setKeyLabels( 0x93, -1 );
                    }

                    // close the prompt
                    pExitPrompt.m_bVisible = false;
                    // Hiding the prompt hands input back to the failure popup if it is still
                    // visible. That popup's selection was reset to 0 above.
                    repaint();

                    break;
                default:
                    break;
            }

            // repaint() because if the above will repaint() then there
            // is too big of a gap so the user can press another key
            repaint();

            // always processed
            return true;
        }

        // while a popup is open, the pause menu items can't be selected
        else if( pFailed.m_bVisible )
        {
            // process input based on action
            switch( eAction )
            {
                case 0x00020000: // LEFT
                case 0x00040000: // RIGHT
                    //  toggle selection

                    m_iPopupSelection ^= 1;

                    // reset seletion
                    setPromptSelection( pFailed, m_iPopupSelection );

                    break;

                // Option 0 layers the exit prompt over this popup with option 1 preselected.
                // Option 1 sets the respawn flag and closes the window.
                case 0x00080000: // ENTER
                case 0x08000000:
                    //  accept selection

                    if( m_iPopupSelection == 0 )
                    {
                        // set selection
                        pExitPrompt.m_bVisible = true;
                        setPromptSelection( pExitPrompt, 1 );

                        // set key labels
                        m_tc2.setKeyLabels( 0x93, 0x92 );

                        // repaint
                        repaint();

                        break;
                    }

                    // close all the menu items
                    m_game.m_bRespawnMarcus = true;
                    // onIdle unpauses the game for -2 unless a snippet is pending.
                    m_iOpenMenu = -2;

                    break;

                default:
                    break;
            }

            // repaint() because if the above will repaint() then there
            // is too big of a gap so the user can press another key
            repaint();

            // always processed
            return true;
        }

        // process input based on action
        switch( eAction )
        {
            // Items are indexed 0 to 4, so moving left from 0 wraps to 4.
            case 0x00020000: // LEFT
                //  go to the previous selection

                // do it
                --m_iPauseSelection;

                // check bounds
                if( m_iPauseSelection < 0 )
                { m_iPauseSelection = 4; }

                // update highlighting
                setPauseSelection( m_iPauseSelection );
                repaint();

                break;

            // Moving right from 4 wraps to 0.
            case 0x00040000: // RIGHT
                //  go to the next selection

                // do it
                ++m_iPauseSelection;

                // check bounds
                if( m_iPauseSelection == 5 )
                { m_iPauseSelection = 0; }

                // update highlighting
                setPauseSelection( m_iPauseSelection );
                repaint();

                break;

            case 0x00080000: // ENTER
            case 0x08000000:
                //  make a legal selection

                switch( m_iPauseSelection )
                {
                    // Item 4 shows the exit prompt with option 1 selected, so confirming needs a
                    // deliberate move to option 0.
                    case 4:
                        //  exit

                        // prompt for exit
                        pExitPrompt.m_bVisible = true;

                        // reset popup
                        setPromptSelection( pExitPrompt, 1 );

                        repaint();
                        break;

                    // Item mapping: 1 opens menu 14, 2 opens 8, 3 opens 9, and 0 resumes.
                    case 1:
                        // set menu
                        m_iOpenMenu = 14;
                        break;

                    case 2:
                        // load menu
                        m_iOpenMenu = 8;
                        break;

                    case 3:
                        // load menu
                        m_iOpenMenu = 9;
                        break;

                    case 0:
                        //  resume

                        // close ourself
                        m_iOpenMenu = -2;
                        break;
                }

                break;

            // The softkey acts the same as resume.
            case 0x10000000: // SOFTKEY_1
                // dismiss the window
                m_iOpenMenu = -2;
                break;

            default:
                break;
        }

        // done
        return true;
    }

    /**
     * Paint order sets stacking: pause menu, then failure popup, then exit prompt on top.
     */
    public final void paint( vGraphics pGraphics )
    {
        // get key windows
        vWindow pPause = (vWindow)getChildCRC32( 752372800 );
        vWindow pExitPrompt = (vWindow)getChildCRC32( -604382074 );
        vWindow pFailed = (vWindow)getChildCRC32( -468332175 );

        // paint pause menu
        if( pPause.m_bVisible )
        {
            // window chrome
            pPause.paint( pGraphics );

            // paint highlighting
            m_tempRect.set( m_menuItemRect );
            // The highlight is drawn before the labels so the text stays on top. The fill is inset
            // 2 pixels on each side. For example, a rect of 10,20,60,16 fills 12,22,56,12.
            pGraphics.drawRect( m_menuItemRect, 0xFF5F00 );

            m_tempRect.set( m_menuItemRect.x + 2, m_menuItemRect.y + 2, m_menuItemRect.dx - 4, m_menuItemRect.dy - 4 );
            pGraphics.fillRect( m_tempRect, 0x680000 );

            // translate coordinate system
            pGraphics.translate( pPause.getAbsolutePositionX(), pPause.getAbsolutePositionY() );
            // Labels paint relative to their parent's client area, so both the absolute window
            // position and the client offset are applied.
            pGraphics.translate( pPause.m_clientRect.x, pPause.m_clientRect.y );

            // draw text
            for( int i = 0; i < 4 + 1; ++i )
            {
                // get label
                vLabel pLabel = (vLabel)getChildCRC32( aiPauseItems[ i ] );

                // paint it
                pLabel.paint( pGraphics );
            }

            // restore coordinate system
            pGraphics.translate( -pPause.m_clientRect.x, -pPause.m_clientRect.y );
            // Undone in reverse order so later painting uses the original origin.
            pGraphics.translate( -pPause.getAbsolutePositionX(), -pPause.getAbsolutePositionY() );

            // done with this popup
        }
        // now check pop ups
        if( pFailed.m_bVisible )
        {
            // paint the window
            pFailed.paint( pGraphics );

            // paint the selection rect
            paintYesNoHighlightRect( pGraphics, pFailed );

            // done with this popup
        }
        // Painted after the failure popup so it covers it when both are visible.
        if( pExitPrompt.m_bVisible )
        {
            // paint the window
            pExitPrompt.paint( pGraphics );

            // paint the selection rect
            paintYesNoHighlightRect( pGraphics, pExitPrompt );

            // done with this popup
        }
    }

    /**
     * Uses m_yesNoRect as last set by setPromptSelection. Both prompts share it, so call
     * setPromptSelection for a prompt before it is painted.
     */
    private void paintYesNoHighlightRect( vGraphics pGraphics, vWindow prompt )
    {
        // paint the highlight rect
        m_tempRect.set( m_yesNoRect );
        pGraphics.drawRect( m_yesNoRect, 0xFF5F00 );

        m_tempRect.set( m_yesNoRect.x + 2, m_yesNoRect.y + 2, m_yesNoRect.dx - 4, m_yesNoRect.dy - 4 );
        pGraphics.fillRect( m_tempRect, 0x680000 );

        // paint the text etc
        vLabel pLabel1 = (vLabel)prompt.getChildCRC32( 1469927595 );
        vLabel pLabel2 = (vLabel)prompt.getChildCRC32( -829161199 );

        // move coordinate system
        pGraphics.translate( prompt.getAbsolutePositionX(), prompt.getAbsolutePositionY() );
        pGraphics.translate( prompt.m_clientRect.x, prompt.m_clientRect.y );

        // paint the labels
        pLabel1.paint( pGraphics );
        pLabel2.paint( pGraphics );

        // move coordinate system
        pGraphics.translate( -prompt.m_clientRect.x, -prompt.m_clientRect.y );
        pGraphics.translate( -prompt.getAbsolutePositionX(), -prompt.getAbsolutePositionY() );
    }

    /**
     * A nonzero global property 0x2d shows the failure popup instead of the pause menu, with only
     * the left key label. The early return keeps the normal labels from replacing it.
     */
    protected final void initElement() throws IOException
    {
        super.initElement();

        // update highlighting
        setPauseSelection( 0 );

        // what message to display?
        if( m_game.getGlobalPropertyInt( 0x2d ) != 0 )
        {
            // check for death
            if( m_game.m_pPlayerEntity != null )
            {
                // A value above 0 for property 3 changes the failure popup's text.
                if( m_game.m_pPlayerEntity.getProperty( 3 ) > 0 )
                {
                    // get the label
                    vLabel pFailLabel = (vLabel)getChildCRC32( 1998598898 );
                    if( pFailLabel == null )
                    {
                        System.out.println( "VASSERT failed ::pFailLabel != null" );
                    }

                    // reset
                    pFailLabel.setText( 0x8a, true );
                }
            }

            // hide the popups
            vWindow pPause = (vWindow)getChildCRC32( 752372800 );
            vWindow pFailed = (vWindow)getChildCRC32( -468332175 );

            // check
            if( pPause == null )
            {
                System.out.println( "VASSERT failed ::pPause != null" );
            }
            if( pFailed == null )
            {
                System.out.println( "VASSERT failed ::pFailed != null" );
            }

            // reset
            pPause.m_bVisible = false;
            // The popup starts on option 0, matching the key label set below.
            pFailed.m_bVisible = true;
            setPromptSelection( pFailed, 0 );

            m_tc2.setKeyLabels( 0x93, -1 );
            return;
        }

        // set key labels
        m_tc2.setKeyLabels( 0x93, 0x92 );
    }

    /**
     * The highlight takes its y and height from the selected label, and its x and width from the
     * widest label plus 3 pixels on each side. For example, a widest label at x 40 with width 50
     * gives x 37 and width 56. Because dx starts at 0, the first label always sets the width.
     */
    private void setPauseSelection( int iSelection )
    {
        // set the variable
        m_iPauseSelection = iSelection;

        // reset highlight rect
        m_menuItemRect.set( 0, 0, 0, 0 );

        for( int i = 0; i < 4 + 1; ++i )
        {
            // get the label
            vLabel pLabel = (vLabel)getChildCRC32( aiPauseItems[ i ] );

            // get the position
            int x = pLabel.getAbsolutePositionX();
            int y = pLabel.getAbsolutePositionY();

            // set color
            if( i == m_iPauseSelection )
            {
                // white
                pLabel.setFgColor( 0xFFFFFF );

                // position the rect
                m_menuItemRect.y = y; 
                m_menuItemRect.dy = pLabel.getOuterHeight();

                // update x and x dimension
                if( m_menuItemRect.dx < pLabel.getOuterWidth() + 3 * 2 )
                {
                    // Absolute coordinates. paint draws this rect before translating.
                    m_menuItemRect.x = x - 3;
                    m_menuItemRect.dx = pLabel.getOuterWidth() + 3 * 2;
                }
            }
            else
            {
                // red
                pLabel.setFgColor( 0xFF0000 );

                // update dx
                if( m_menuItemRect.dx < pLabel.getOuterWidth() + 3 * 2 )
                {
                    m_menuItemRect.x = x - 3;
                    m_menuItemRect.dx = pLabel.getOuterWidth() + 3 * 2;
                }
            }
        }

     }

    /**
     * Selection 0 highlights the first label. Any other value highlights the second.
     */
    private void setPromptSelection( vWindow pPrompt, int iSelection )
    {
        // set the variable
        m_iPopupSelection = iSelection;

        // get labels
        vLabel pLabel1 = (vLabel)pPrompt.getChildCRC32( 1469927595 );
        vLabel pLabel2 = (vLabel)pPrompt.getChildCRC32( -829161199 );


        // find the widest
        vLabel pLongLabel = pLabel2;
        // On equal widths the second label sets the rect, because the test below is strict.
        int iLongWidth = pLabel2.getOuterWidth();

        if( pLabel1.getOuterWidth() > iLongWidth )
        {
            // pick this one
            pLongLabel = pLabel1;
        }


        // reset the rect
        m_yesNoRect.set( 0, 0, 0, 0 );

        // set position
        m_yesNoRect.x = pLongLabel.getAbsolutePositionX() - 3;
        m_yesNoRect.dx = pLongLabel.getOuterWidth() + 3 * 2;
        m_yesNoRect.dy = pLongLabel.getOuterHeight();

        if( m_iPopupSelection == 0 )
        {
            // on yes
            pLabel1.setFgColor( 0xFFFFFF );
            pLabel2.setFgColor( 0xFF0000 );

            // set the rect
            m_yesNoRect.y = pLabel1.getAbsolutePositionY();

            // done
        }
        else
        {
            // on no
            pLabel1.setFgColor( 0xFF0000 );
            pLabel2.setFgColor( 0xFFFFFF );

            // set the yes/no rect
            m_yesNoRect.y = pLabel2.getAbsolutePositionY();

            // done
        }

        repaint();

        // done
    }

    // menu buttons
    final int[] aiPauseItems =
    {
        1738238225,     // resume
        2086329517,
        -1101607767,
        -923284952,
        -2082848495     // exit
    };

    // core
    protected TC2App m_tc2;
    private Game m_game;

    // state
    private int m_iPauseSelection;
    /**
     * Shared by both prompts. Each time a prompt is shown, it is reset through setPromptSelection.
     */
    private int m_iPopupSelection;

    // window
    protected vRect m_menuItemRect = new vRect();
    protected vRect m_yesNoRect = new vRect();
    /**
     * Scratch rect reused by the paint methods.
     */
    protected vRect m_tempRect = new vRect();

    // logic->UI
    private int m_iOpenMenu;
}
