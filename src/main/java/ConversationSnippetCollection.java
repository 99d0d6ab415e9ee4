/*
 * Reads a list of snippet IDs from a binary stream after checking a magic number and version, then
 * serves them by index. With a count of zero the array stays null and getSnippetCount returns 0.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class ConversationSnippetCollection
{
    private byte[]		m_pSnippets;


    public final void init( DataInputStream dis ) throws IOException
    {
        final int kMagicID = 0x9EE9;
        final int kVersion = 0;
        
        // Read info
        int magicID		= dis.readUnsignedShort();
        int version		= dis.readUnsignedShort();

        if ( magicID != kMagicID )
        {
        	System.out.println("VASSERT failed ::magicID == kMagicID");
        }
        if ( version != kVersion )
        {
        	System.out.println("VASSERT failed ::version == kVersion");
        }
        
        // Create snippets
        int iSnippetCount;
        // One unsigned byte gives the count; each ID takes four bytes but only the low byte is
        // kept, so a stored 300 becomes 44.
        if ( ( iSnippetCount = dis.readUnsignedByte()) > 0 )
        {
            m_pSnippets = new byte[ iSnippetCount ];

            for (int i=0; i<iSnippetCount; i++)
            {
                m_pSnippets[i] = (byte)dis.readInt();
            }
        }
    }

    public final int getSnippetCount()
    {
        if ( m_pSnippets == null ) { return( 0 ); }
        return m_pSnippets.length;
    }

    public final byte getSnippetID( int iIndex )
    {
        if ( iIndex < 0 || iIndex >= m_pSnippets.length ) { System.out.println("VASSERT failed ::iIndex >= 0 && iIndex < m_pSnippets.length"); }
        return m_pSnippets[iIndex];
    }
}
