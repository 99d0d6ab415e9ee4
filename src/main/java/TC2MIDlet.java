/**
 * Makes TC2App the canvas that this MIDlet creates and displays.
 */
public class TC2MIDlet extends vBaseMIDlet
{
    public TC2MIDlet()
	{
		System.out.println( "TC2MIDlet" );
	}

	public final vBaseCanvas createCanvas( )
	{
		return new TC2App( this, m_display );
	}
}
