/*
 * Reads one conversation snippet, a spoken line with the speaker's CRC32 and a string ID, followed
 * inline by its responses, each parsed by ConversationResponse.init from the same stream. The
 * dictionary passed in is shared by the snippet and every response for text lookup.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class ConversationSnippet
{
    private vDictionary				m_pDictionary;
    private int						m_iStringID;
    int								m_iSpeakerTypeCRC32;
    private ConversationResponse[]  m_pResponses;


    public final void init( vDictionary pDictionary, DataInputStream dis ) throws IOException
    {
        int kMagicID = 0x04ED;
        int kVersion = 1;

        // Read info
        int magicID = dis.readUnsignedShort();
        int version = dis.readUnsignedShort();

        if ( magicID != kMagicID )
        {
        	System.out.println("VASSERT failed ::magicID == kMagicID");
        }
        if ( version != kVersion )
        {
        	System.out.println("VASSERT failed ::version == kVersion");
        }

        m_iSpeakerTypeCRC32 = dis.readInt();
        m_iStringID = dis.readShort();

        // Create responses
        int iRespCount;
        // The count is one unsigned byte, so 0 to 255 responses; with 0 the array stays null and
        // getResponseCount reports 0.
        if ( ( iRespCount = dis.readUnsignedByte()) > 0)
        {
            m_pResponses = new ConversationResponse[ iRespCount ];

            for (int i = 0; i < iRespCount; i++)
            {
                m_pResponses[i] = new ConversationResponse();
                // Responses are read back to back, so each init must consume exactly its own
                // record before the next one starts.
                m_pResponses[i].init( pDictionary, dis );
            }
        }
        
        m_pDictionary = pDictionary;
    }

    final String getString()
    {
        if ( m_pDictionary == null ) { System.out.println("VASSERT failed ::m_pDictionary != null"); }
        return m_pDictionary.getString( m_iStringID );
    }

    final int getResponseCount()
    {
        if ( m_pResponses == null ) 
        {
            return( 0 ); 
        }
        return m_pResponses.length;
    }

    // Get response / answer information
    final ConversationResponse getResponse(int iIndex)
    {
        // Valid indexes run from 0 to getResponseCount() minus one; these checks only print a
        // message.
        if ( iIndex < 0 || iIndex >= m_pResponses.length ) { System.out.println("VASSERT failed ::iIndex >= 0 && iIndex < m_pResponses.length"); }
        if ( m_pResponses == null ) { System.out.println("VASSERT failed ::m_pResponses != null"); }
        return m_pResponses[iIndex];
    }
}
