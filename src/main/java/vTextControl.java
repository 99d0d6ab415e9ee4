/*
 * Implements a text box window that reads its colours, styles and string reference from a stream,
 * wraps the text into lines and paints one page of them with an optional scrollbar. readElement
 * must run before initElement, which resolves the string, sizes the layout and fills
 * m_aiLineOffsets through splitText. paint and the paging methods then work only from those
 * offsets. A '$' in the text forces a line break. Control style bits shape layout: 1 shrinks the
 * width, 2 shrinks the height, 4 hides the scrollbar and 8 always reserves room for it.
 */
import java.io.DataInputStream;
import java.io.IOException;


public final class vTextControl extends vWindow {

	public vTextControl( vBaseCanvas canvas ) {
		super( canvas, 0);
		m_iClassID = 4;
	}

	/**
	 * Fields are read in stream order. The short after readParams is consumed and discarded so
	 * that every later field stays aligned.
	 */
	public final void readElement( DataInputStream ds ) throws IOException {
		readParams( ds );
		
		m_iType			= 0;
		ds.readShort();

		m_iTextStyle	= ds.readInt();
		m_iControlStyle	= ds.readInt();
		m_iJustify		= ds.readShort();

		m_kFgColor		= ds.readInt();
		m_kLineColor	= ds.readInt();
		m_kScrollFg		= ds.readInt();
		m_kScrollBg		= ds.readInt();

		m_iStringID		= ds.readShort();
		m_iLineSpacing 	= ds.readShort();
	}


	public final void initElement() throws IOException {
		super.initElement();
		
		m_iCurrentLine	= 0;
		m_iNumLines		= 0;
		// The 6 px allows a 3 px margin on each side, matching the x and y start of 3 used in
		// paint.
		m_iTextWidth	= getInnerWidth() - 6;

		if( m_iStringID != -1 ) 
			setText( m_iStringID );
		
		m_iLineHeight	= m_app.m_font.getHeight() + m_iLineSpacing;
		// Spacing is added back because the last line needs none. For example, inner height 60,
		// font height 10 and spacing 2 give (60+2-6)/12 = 4 lines.
		m_iLinesPerPage	= ( getInnerHeight() + m_iLineSpacing - 6 ) / m_iLineHeight;
		
		// Without text, m_iNumLines stays 0 and paint draws no lines.
		if( m_szText == null ) return;

		int maxWidth;
		
		// Style 8 reserves the 5 px scrollbar strip before wrapping. Otherwise the text is wrapped
		// once and wrapped again, narrower, only when it overflows a page and style 4 does not
		// hide the bar.
		if( hasStyle(8) ) {
			m_iTextWidth -= 5;
			maxWidth = splitText( m_szText );
		} else {
			maxWidth = splitText( m_szText );
			if( m_iNumLines > m_iLinesPerPage && !hasStyle(4) ) 
			{
				m_iTextWidth -= 5;
				maxWidth = splitText( m_szText );
			}
		}
		
		if( hasStyle(2) ) {
			// For example, 3 lines of height 12 with spacing 2 give 36+6-2 = 40. The box shrinks
			// only if that is below the current inner height.
			final int iNewHeight = m_iLineHeight * m_iNumLines + 6 - m_iLineSpacing;
			if( iNewHeight < getInnerHeight() ) {
				m_iLinesPerPage = m_iNumLines;
				setInnerDimensions( getInnerWidth(), iNewHeight );
			}
		}
		
		if( hasStyle(1) ) {
			// The width shrinks to the widest wrapped line plus margins, plus the scrollbar strip
			// when one will be drawn. It never grows.
			m_iTextWidth = maxWidth;
			maxWidth += 6;
			if( isScrollable() && !hasStyle(4) ) {
				maxWidth += 5;
			}
			if( maxWidth < getInnerWidth() ) {
				setInnerDimensions( maxWidth, getInnerHeight() );
			}
		}	
		
		// All characters are shown. paint clips to m_iRenderLength, counting from the first
		// visible line.
		m_iRenderLength = m_iTextLength;
	}

	public final void freeElement() throws IOException {}

	public final void paint( vGraphics graphics ) {
		super.paint( graphics );

		graphics.translate( m_windowRect.x, m_windowRect.y );

		graphics.translate( m_clientRect.x, m_clientRect.y );

		int iY = 3;
				
		// The last page may hold fewer lines than m_iLinesPerPage.
		int iEnd = m_iCurrentLine + m_iLinesPerPage;
		
		if( iEnd > m_iNumLines ) {
			iEnd = m_iNumLines;
		}
		int iCharactersRendered = 0;
		
		for( int i = m_iCurrentLine; i < iEnd; i++ ) {
			if (m_szText.length() == m_aiLineOffsets[i]){
				break;
			}
			
			char src = m_szText.charAt( m_aiLineOffsets[i] );

			// A line starting with '$' comes from consecutive '$' breaks. It stays blank but still
			// takes vertical space.
			if( src == '$' ) {
				iY += m_iLineHeight;
				continue;
			}
			
			final int iLineStart = m_aiLineOffsets[i];
			final int iLineEnd = m_aiLineOffsets[i+1];
			// Entries past the final line are zero because splitText clears the array.
			if (0 == iLineEnd){
				break;
			}
			
			int iLength = iLineEnd - iLineStart;
			if ( 0 >= iLength)				{
				System.out.println("VASSERT failed ::iLength > 0");
			}
			
			//kill $ at end of line
			while ('$' == m_szText.charAt(m_aiLineOffsets[i] + iLength-1)){
				iLength--;
			}

			//clip the line to the render length
			iCharactersRendered += iLength;
			if ( iCharactersRendered <= m_iRenderLength){
				//render full line
			}else{
				int chop = (iCharactersRendered - m_iRenderLength);
				iLength -= chop;
				if (0 >= iLength){
					break;
				}
			}

			renderText( graphics, 3, iY, m_aiLineOffsets[i], iLength);
			
			iY += m_iLineHeight;
		}

		if( !hasStyle(4) && isScrollable() ) {
			final int barHeight = getInnerHeight() - 6;

			m_scrollBarRect.set( getInnerWidth() - 5, 3, 3, barHeight );
			m_scrollBarThumbRect.set( m_scrollBarRect );
			m_scrollBarThumbRect.dy = ( m_iLinesPerPage * barHeight ) / m_iNumLines;
			m_scrollBarThumbRect.dy = Math.max( m_scrollBarThumbRect.dy, 1 );
			
			// On the last page the thumb is pinned to the bar bottom so that integer rounding
			// leaves no gap.
			if( m_iCurrentLine + m_iLinesPerPage == m_iNumLines ) {
				m_scrollBarThumbRect.y = (m_scrollBarRect.y + m_scrollBarRect.dy) - m_scrollBarThumbRect.dy;
			} else {
				m_scrollBarThumbRect.y = ( barHeight * m_iCurrentLine ) / m_iNumLines + 3;
			}

			graphics.fillRect( m_scrollBarRect, m_kScrollBg );
			graphics.fillRect( m_scrollBarThumbRect, m_kScrollFg );
		}
		
		//return graphics to top left
		graphics.translate( -m_clientRect.x, -m_clientRect.y );
		graphics.translate( -m_windowRect.x, -m_windowRect.y );
	}

	private void setLine( int iLine ) {
		// The top line is clamped to [0, lines minus one page], so a short text always stays at 0.
		// Repaint happens only when the line actually moves.
		final int iLastLine = Math.max( 0, m_iNumLines - m_iLinesPerPage );
		final int iOld = m_iCurrentLine;
		
		m_iCurrentLine = vBaseCanvas.clamp( iLine, 0, iLastLine);
		
		if( iOld != m_iCurrentLine ) {
			repaint();
		}
	}
	
	public final void nextPage() {
		// Paging moves by one line less than a page, so one line stays visible across the turn.
		setLine( m_iCurrentLine + m_iLinesPerPage - 1 );
	}

	public final void prevPage() {
		setLine( m_iCurrentLine - m_iLinesPerPage + 1 );
	}

	/**
	 * Only the text and its length are replaced. Lines are not rewrapped until initElement runs
	 * again.
	 */
	public final void setText( String szText ) {
		m_iStringID = -1;
		
		int i;
		
		// Only the first "%version" (8 characters) is replaced, using the MIDlet-Version
		// application property.
		if( (i = szText.indexOf("%version")) >= 0 ) {
			m_szText = szText.substring( 0, i ) +
				m_app.m_midlet.getAppProperty("MIDlet-Version") +
				szText.substring( i + 8 );
		} else {
			m_szText = szText;
		}

		if (null != m_szText){
			m_iTextLength = m_szText.length();
		}else{
			m_iTextLength = 0;
		}
	}
	
	public final void setText( int iStringID ) {
		m_iStringID = iStringID;
		// The string is fetched through vBaseCanvas.getString and forwarded to the String
		// overload.
		setText( vBaseCanvas.getString( m_iStringID ));
	}

	private boolean hasStyle( int style ) {

		if( (m_iControlStyle & style) > 0) 
			return true;
		
		return false;
	}

	private boolean isScrollable(){
		if (m_iNumLines > m_iLinesPerPage)
			return true;
		return false;
	}
	
	/**
	 * The text is wrapped into m_aiLineOffsets in two passes, and the widest wrapped line width is
	 * returned. Text giving more than 199 lines overruns the 200-entry array and throws.
	 */
	private int splitText( String szText ) {
		for( int i = 0; i < 200; i++ ) {
			m_aiLineOffsets[i] = 0;
		}
				
		int iLengthPad = 0;// letter spacing
		int max_len = 0;

		int totalCharactersPerLine = 0;
		int numSplitDollarLines = 1;
		
		int fragmentLength = 0;
		int curFragmentLength = 0;
		
		// Text style bits 1 and 2 add 1 and 2 px of padding per measured fragment.
		if( ( m_iTextStyle & 1 ) != 0 ) {
			iLengthPad++;
		}
		if( ( m_iTextStyle & 2 ) != 0 ) {
			iLengthPad += 2;
		}
		
		/*
		 * Split the full string into multiple strings when $ is found
		 */
		
		int i = 1;
		// The first pass records the start of each '$'-separated segment. For example, "AB$CD"
		// gives starts 0 and 3.
		for(int iChar = 0; iChar < szText.length(); iChar++) {
			if(szText.charAt(iChar) == '$') {
				m_aiLineOffsets[i] = iChar + 1;
				i++;
				numSplitDollarLines += 1;
			}
		}
		
		int[] splitDollarLines = new int[numSplitDollarLines + 1];
		for(int iLine = 0; iLine < numSplitDollarLines; iLine++) {
			splitDollarLines[iLine] = m_aiLineOffsets[iLine];
		}
		numSplitDollarLines += 1;
		// The text length is added as a sentinel end, so "AB$CD" becomes [0,3,5].
		splitDollarLines[numSplitDollarLines - 1] = szText.length();
		
		/*
		 * Loop through lines to check for too long lines seperated by spaces
		 */
		int startIndex;
		int endIndex;
		int finalIndex;
		
		m_iNumLines = 0;
		endIndex = 0;
		for(int iLine = 0; iLine < numSplitDollarLines - 1; iLine++) {
			
			// add offset to seperated line to offset array
			m_aiLineOffsets[m_iNumLines] = splitDollarLines[iLine];
			m_iNumLines += 1;
			
			// initialize endIndex correctly
			startIndex = splitDollarLines[iLine];
			// The widest line so far sets a character-count guess of where to start looking.
			// getIndex then backs off to a space that fits.
			endIndex = Math.min(startIndex + totalCharactersPerLine, splitDollarLines[iLine + 1] - 1);
			endIndex = getIndex(startIndex, endIndex, szText, iLengthPad);
			
			while(startIndex < splitDollarLines[iLine + 1]) {
				curFragmentLength = 0;
				finalIndex = 0;
				int intermediateIndex = startIndex;
				// The search walks forward word by word, adding each fragment's width. finalIndex
				// keeps the last break that still fits m_iTextWidth.
				while( endIndex < splitDollarLines[iLine +1] && curFragmentLength < m_iTextWidth ) {
					endIndex += 1;
					if ((endIndex < szText.length() && szText.charAt(endIndex) == ' ') || endIndex == splitDollarLines[iLine + 1] - 1){
						curFragmentLength += m_app.m_font.measureString( szText.substring(intermediateIndex, endIndex) ) + iLengthPad;
						intermediateIndex = endIndex;
						if(curFragmentLength < m_iTextWidth) {
							fragmentLength = curFragmentLength;
							finalIndex = endIndex;
						} 
					}
					
				}
				// When no word break fits, or the segment end is reached, the rest of the segment
				// becomes one line. The trailing '$' is excluded unless the segment ends at the
				// end of the text.
				if(finalIndex == 0 || endIndex >= splitDollarLines[iLine + 1]) {
					intermediateIndex = endIndex;
					if(endIndex != szText.length()) {
						intermediateIndex -= 1;
					}
					fragmentLength = m_app.m_font.measureString( szText.substring(m_aiLineOffsets[m_iNumLines - 1], intermediateIndex) ) + iLengthPad;
					if( fragmentLength > max_len ){
						max_len = fragmentLength;
					}
					startIndex = endIndex + 1;
				} else {
					// The next line starts after the space at finalIndex.
					m_aiLineOffsets[m_iNumLines] = finalIndex + 1;
					if( fragmentLength > max_len ){
						max_len = fragmentLength;
						totalCharactersPerLine = m_aiLineOffsets[m_iNumLines] - m_aiLineOffsets[m_iNumLines - 1];
					}
					m_iNumLines += 1;
					startIndex = finalIndex + 1;
				}
				endIndex = Math.min(startIndex + totalCharactersPerLine, splitDollarLines[iLine + 1] - 1);
				endIndex = getIndex(startIndex, endIndex, szText, iLengthPad);
			}
		}
		// The entry after the last line holds the text length, which paint uses as the end of the
		// final line.
		m_aiLineOffsets[m_iNumLines] = szText.length();
		
		return max_len;

	}

	/**
	 * Scans backward from endIndex to the first space whose prefix from startIndex fits the width.
	 * If no space qualifies, it returns startIndex.
	 */
	private int getIndex(int startIndex, int endIndex, String szText, int iLengthPad) {
		int localEnd = endIndex;
		int localLength = 0;
		int localFinal = -1;
		
		while(localEnd > startIndex) {
			if (szText.charAt(localEnd) == ' ') {
				if (localFinal == -1){
					localLength = m_app.m_font.measureString( szText.substring(startIndex, localEnd) ) + iLengthPad;
				} else {
					localLength -= m_app.m_font.measureString(szText.substring(localEnd, localFinal)) + iLengthPad;
				}
				localFinal = localEnd;
				if( localLength < m_iTextWidth) {
					// The result is one before the space, so the forward loop's first increment
					// lands on that space and treats it as a break.
					localEnd -= 1;
					break;
				}

			}
			localEnd -= 1;
		}
		
		return localEnd;
	}

	private void renderText( vGraphics graphics, int x, int y, int offset, int length) {
		int size = m_app.m_font.measureString( m_szText.substring(offset, length + offset) );
		
		if( m_szText != null ) {
			// Begin Justify
			switch( m_iJustify ) {
			case 1:
				// Centering within the text width: width 100 and size 41 give an offset of
				// (100-41+1)>>1 = 30. Case 2 right-aligns.
				x += ( (m_iTextWidth - size + 1) >> 1 );
				break;
			case 2:
				x += m_iTextWidth - size;
				break;
			default:
				break;
			}
			// Begin Render Font
			m_app.m_font.drawString( graphics, m_szText.substring( offset, length + offset ), x - 1, y + 2 );
		}

	}

	private vRect m_scrollBarRect		= new vRect();
	private vRect m_scrollBarThumbRect	= new vRect();

	private int m_iTextStyle;
	private int m_iControlStyle;
	
	private String m_szText;

	/**
	 * Holds the start offset of each wrapped line, followed by one entry holding the text length.
	 */
	private int[]	m_aiLineOffsets 	= new int[ 200 ];
	
	private int m_kFgColor;
	private int m_kScrollFg;
	private int m_kScrollBg;
	private int m_kLineColor;
	
	private int m_iCurrentLine;
	private int m_iNumLines;
	private int m_iLinesPerPage;
	private int m_iLineHeight;

	private int m_iTextWidth;
	private int m_iTextLength;
	private int m_iRenderLength;
	
	private int m_iStringID;
	private int m_iLineSpacing;
	private int m_iJustify;
}
