import java.io.IOException;

/**
 * The map, random missions and combat: map pins, mission levels, enemies, doors, lights, glass
 * walls, objects and pickups. Global strings 100-199 are its.
 */
final class MissionData
{
	/** Its definitions; null for a CRC it does not write. */
	static byte[] definition( int crc ) throws IOException
	{
		return null;
	}

	/** Its levels; null for a level it does not write. */
	static byte[] level( int level ) throws IOException
	{
		return null;
	}
}
