import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Pack 181, the UI: entries 0-18 are the menus MenuWindow.openMenu loads, 19-22 the windows
 * 1000-1003 (menu, game, map, pause).
 */
final class UiData
{
	static List<byte[]> windows() throws IOException
	{
		List<byte[]> p = new ArrayList<byte[]>();
		for( int i = 0; i <= 18; ++i ) p.add( DataTool.El.window( 0 ).size( 176, 220 ).bytes() );
		for( int i = 0; i < 4; ++i ) p.add( new DataTool.El( 1000 + i, 0 ).size( 176, 220 ).bytes() );
		return p;
	}
}
