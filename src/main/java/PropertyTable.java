/*
 * Loads a fixed-size table of int properties and a string dictionary from a resource stream, then
 * lets callers read and write the ints by index and fetch strings by index. init must run first,
 * because save, open, getInt and setInt all depend on the table size and array it sets. save
 * writes a header followed by the current ints, and open reads such a save back into the existing
 * array. Failed checks print a message and do not stop the call.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class PropertyTable
{
    vDictionary m_dictionary;
    int m_iTableSize;
    int[] m_pTable;

    final void init( DataInputStream dis ) throws IOException
    {
    	int magicID;
    	int version;
        
        // read the id
        magicID = dis.readUnsignedShort();
        version = dis.readUnsignedShort();

        if( magicID != 0x2F4F )
            System.out.println( "VASSERT failed ::magicID == kMagicID" );
        
        if( version != 1 )
            System.out.println( "VASSERT failed ::version == kVersion" );
        
        // read the property table
        m_iTableSize = dis.readInt();
        
        // A size of zero or less leaves the array unallocated, and save and open then loop zero
        // times.
        if( m_iTableSize > 0 )
        {
            // allocate property table
            m_pTable = new int[ m_iTableSize ];

            // read all the properties
            for( int i = 0; i < m_iTableSize; ++i )
            {
            	m_pTable[ i ] = dis.readInt();
            }
        }

        // allocate property dictionary
        m_dictionary = new vDictionary();

        // init it
        m_dictionary.init( dis );
    }

    /**
     * The table size is left as is, so getInt or setInt after this would index a null array.
     */
    final void shutdown()
    {
        // release property dictionary
        if( m_dictionary != null )
        {
            // shut it down
            m_dictionary.shutdown();

            // done with member
            m_dictionary = null;
    	}

        // free property table
        m_pTable = null;
    }

    // savegame format:
    final void save( DataOutputStream dos ) throws IOException
    {
        // magic,version
        dos.writeShort( 0xF244 );
        // The table size is not written, so open reads exactly as many ints as the table that init
        // built.
        dos.writeShort( 0 );

        // properties
        for( int i = 0; i < m_iTableSize; ++i )
        {
            // save value
            dos.writeInt( m_pTable[ i ] );
        }

        // done
    }

    // load a saved game
    final void open( DataInputStream dis ) throws IOException
    {
    	int uiMagicID;
    	int uiVersion;
        
        // read the header
    	uiMagicID = dis.readUnsignedShort();
    	uiVersion = dis.readUnsignedShort();
        
        // Its header differs from init's, so resource data is rejected here only by the printed
        // message, and reading still continues.
        if( uiMagicID != 0xF244 )
            System.out.println( "VASSERT failed ::uiMagicID == kSaveMagicID" );
        
        if( uiVersion != 0 )
            System.out.println( "VASSERT failed ::uiVersion == kSaveVersion" );
        
        // read properties
        for( int i = 0; i < m_iTableSize; ++i )
        {
            // read value
            m_pTable[ i ] = dis.readInt();
        }
    }

    // string access
    final String getString( int uiIndex )
    {
        return( m_dictionary.getString( uiIndex ) );
    }

    // int access
    final int getInt( int iIndex )
    {
        // Only a message is printed here, so an index out of range still throws at the array
        // access below.
        if( !( iIndex >= 0 && iIndex < m_iTableSize ) )
            System.out.println( "VASSERT failed ::iIndex >= 0 && iIndex < m_iTableSize" );
        
        if( !( m_pTable != null ) )
            System.out.println( "VASSERT failed ::m_pTable != null" );
        
        
        return( m_pTable[ iIndex ] );
    }
    final void setInt( int iIndex, int iValue )
    {
        if( !( iIndex >= 0 && iIndex < m_iTableSize ) )
            System.out.println( "VASSERT failed ::iIndex >= 0 && iIndex < m_iTableSize" );
        
        if( !( m_pTable != null ) )
            System.out.println( "VASSERT failed ::m_pTable != null" );
        
        
        m_pTable[ iIndex ] = iValue;
    }
}
