/**
 * Rectangle of origin (x, y) and size (dx, dy). The area is half-open, [x, x+dx) by [y, y+dy),
 * and a dx of 0 counts as empty. A new rect is (0,0,0,0).
 */
public final class vRect
{
	public int x, y, dx, dy;

	public vRect() {}

	public vRect( int iX, int iY, int iDX, int iDY ) { set( iX, iY, iDX, iDY ); }

	public final void set( int iX, int iY, int iDX, int iDY ) { x = iX; y = iY; dx = iDX; dy = iDY; }

	public final void set( vRect r ) { set( r.x, r.y, r.dx, r.dy ); }

	public final void setEmpty() { set( 0, 0, 0, 0 ); }

	/**
	 * In place: this becomes its overlap with r, with a size of 0 where they do not overlap.
	 * Returns true when the overlap has an area.
	 */
	public final boolean intersect( vRect r )
	{
		int iX2 = Math.min( x + dx, r.x + r.dx );
		int iY2 = Math.min( y + dy, r.y + r.dy );
		x = Math.max( x, r.x );
		y = Math.max( y, r.y );
		dx = Math.max( 0, iX2 - x );
		dy = Math.max( 0, iY2 - y );
		return dx > 0 && dy > 0;
	}

	public final boolean intersects( vRect r )
	{
		return x < r.x + r.dx && r.x < x + dx && y < r.y + r.dy && r.y < y + dy;
	}

	/**
	 * In place: this becomes the bounding box of itself and r.
	 */
	public final void unionRect( vRect r )
	{
		int iX2 = Math.max( x + dx, r.x + r.dx );
		int iY2 = Math.max( y + dy, r.y + r.dy );
		x = Math.min( x, r.x );
		y = Math.min( y, r.y );
		dx = iX2 - x;
		dy = iY2 - y;
	}

	public final boolean contains( int iX, int iY )
	{
		return iX >= x && iX < x + dx && iY >= y && iY < y + dy;
	}

	public final boolean contains( vRect r )
	{
		return r.x >= x && r.y >= y && r.x + r.dx <= x + dx && r.y + r.dy <= y + dy;
	}

	public final boolean isEqual( vRect r )
	{
		return x == r.x && y == r.y && dx == r.dx && dy == r.dy;
	}
}
