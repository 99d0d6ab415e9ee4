import java.io.IOException;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class vBaseMIDlet extends MIDlet
{					
	public vBaseMIDlet()
	{
		// Invoked by derived class definitions.
		System.out.println("vBaseMIDlet::ctor()");
	}
	
	/**
	 * Subclasses must override this. With null, onStart in startApp throws and is reported as
	 * critical error 1.
	 */
	public vBaseCanvas createCanvas()
	{
		return null;
	}

	public final void startApp()
	{
		System.out.println("vBaseMIDlet::startApp");

		// m_display is null only on first start; later calls after a pause just unpause the
		// canvas.
		if( m_display == null )
		{
			// Set this MIDlet to be the main Display.
			m_display = Display.getDisplay( this );
			
			// Create the Canvas object.
			m_canvas = createCanvas();
			
			// So now, we install the Canvas into display.
			m_display.setCurrent(m_canvas);
			
			try
			{
				// Let Canvas perform any on-creation initialization.
				m_canvas.onStart();
			
				// The MIDlet's main loop is executed within the
				// context of the Canvas.
				m_canvas.startMainLoop();
			}
			catch( OutOfMemoryError e )
			{
				System.out.println( "Error during onStart()\n" + e.getMessage() );
				e.printStackTrace();

				// Out-of-memory is reported as error 2 and any other failure as 1; the code
				// appears in the alert title shown on destroy.
				m_iCriticalError = 2;
				// This destroys the app and nulls m_canvas, so the unpause below is skipped.
				exitRequested();
			}
			catch( Throwable e )
			{
				System.out.println( "Error during onStart()\n" + e.getMessage() );
				e.printStackTrace();
				
				m_iCriticalError = 1;
				exitRequested();
			}
		}
		
		if( m_canvas != null )
		{
			m_canvas.unpause();
		}
	}

	public final void pauseApp ()
	{
		if( m_canvas != null )
		{
			m_canvas.pause();
		}
	}

	public final void destroyApp (boolean unconditional)
	{
		System.out.println("vBaseMIDlet::destroyApp");

		if( m_canvas != null )
		{
			m_canvas.quitMainLoop();
			
			try
			{
				m_canvas.onPrivateStop();
				
				if( m_iCriticalError != 0 )
				{
					m_canvas.displayErrorAlert( AlertType.ERROR,
												"Error " + m_iCriticalError,
												"You must recycle the power on your phone before continuing to play this game.  Please turn the power off, then on, then restart the game.",
												5000 );
				}
			}
			catch( IOException e ) { System.out.println( "m_canvas.onStop -- ERROR :: " + e.toString() ); }
			finally
			{
				// Cleared even on failure, so a second destroyApp call skips canvas teardown.
				m_canvas = null;
			}
		}
		
		System.out.println( "destroyApp::notifyDestroyed()" );
		notifyDestroyed();
	}

	public final void exitRequested()
	{
		// Graceful exit request.
		destroyApp(false);
		if( m_canvas != null )
		{
			m_canvas.quitMainLoop();
		}
	}
	
	protected Display m_display;
	private vBaseCanvas m_canvas;
	public int m_iCriticalError = 0;
}
