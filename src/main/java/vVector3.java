/**
 * Vector of three 16.16 fixed-point components.
 */
public final class vVector3
{
	public int x, y, z;

	public final void set( int iX, int iY, int iZ ) { x = iX; y = iY; z = iZ; }

	public final void set( vVector3 v ) { set( v.x, v.y, v.z ); }

	public final void setEmpty() { set( 0, 0, 0 ); }

	/**
	 * Multiplies each component by the 16.16 factor.
	 */
	public final void scale( int fp ) { set( vBaseCanvas.mul( x, fp ), vBaseCanvas.mul( y, fp ), vBaseCanvas.mul( z, fp ) ); }

	public final int length() { return vBaseCanvas.length3( x, y, z ); }

	/**
	 * Makes this a unit vector and returns its former length.
	 */
	public final int normalize()
	{
		int[] out = new int[3];
		int iLength = vBaseCanvas.normalize3( x, y, z, out );
		set( out[0], out[1], out[2] );
		return iLength;
	}
}
