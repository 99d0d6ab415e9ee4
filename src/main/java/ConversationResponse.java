/*
 * Reads one conversation response record from a binary stream and later resolves its text through
 * a shared dictionary. init checks a magic number and version, reads the fixed fields in stream
 * order, then keeps the dictionary that getString needs.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class ConversationResponse
{
    private vDictionary			m_pDictionary;
    private int					m_iStringID;
    byte						m_iNextSnippet;
    byte						m_iCondition;
    byte						m_iTriggerIndex;
    int							m_iTriggerParam;
    boolean						m_bEndConversation;

    final void init( vDictionary pDictionary, DataInputStream  dis ) throws IOException
    {
        final int kMagicID = 0x1415;
        final int kVersion = 2;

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
        // With the header the record takes 19 bytes; the short and int reads cast to byte keep
        // only the low eight bits, so a stored trigger index of 300 becomes 44.
        m_iStringID = dis.readShort();
        m_iNextSnippet = (byte)dis.readShort();
        m_iCondition = (byte)dis.readShort();
        m_iTriggerIndex = (byte)dis.readInt();
        m_iTriggerParam = dis.readInt();
    
        // Read end-of-conversation flag
        m_bEndConversation = dis.readBoolean();
    
        // Initialize...
        m_pDictionary = pDictionary;
    }
    
    final String getString()
    {
        if ( m_pDictionary == null ) { System.out.println("VASSERT failed ::m_pDictionary != null"); }
        return m_pDictionary.getString( m_iStringID );
    }
}
