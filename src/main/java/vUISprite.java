import java.io.DataInputStream;
import java.io.IOException;

/**
 * A UI element that shows one frame of a sprite at its client origin, sized to that frame.
 *
 * Stream layout after the common element header (vUIElement.read), all big-endian:
 *   short image file, short image index, short data file, short data index, short frame
 * A data file below 0 shows the whole image. The sprite is loaded by init, not while the UI
 * stream is read, since both go through the same pack buffer.
 */
public class vUISprite extends vUIElement
{
	private int m_iFile, m_iIndex, m_iDataFile, m_iDataIndex, m_iFrame;
	private vSprite m_sprite;

	public vUISprite( vBaseCanvas app )
	{
		super( app );
		m_iClassID = 2;
	}

	protected void readElement( DataInputStream ds ) throws IOException
	{
		m_iFile = ds.readShort();
		m_iIndex = ds.readShort();
		m_iDataFile = ds.readShort();
		m_iDataIndex = ds.readShort();
		m_iFrame = ds.readShort();
	}

	protected void initElement() throws IOException
	{
		m_sprite = m_app.loadSprite( m_iFile, m_iIndex, -1, -1, m_iDataFile, m_iDataIndex );
		m_sprite.setFrame( m_iFrame );
		setInnerDimensions( m_sprite.getWidth(), m_sprite.getHeight() );
	}

	protected void freeElement()
	{
		m_sprite = null;
	}

	public void paint( vGraphics g )
	{
		super.paint( g );
		m_sprite.paint( g, m_windowRect.x + m_clientRect.x, m_windowRect.y + m_clientRect.y );
	}
}
