/*
 * Builds small filled icons (a horizontal arrow head, a cross, a pair of reload arrows, a plus and
 * a minus) as closed polygon paths for a ShapeDrawable. createShapeDrawable picks a size, calls
 * initialize, and then sets the paint and bounds. initialize squares the size to the shorter side,
 * stores a Path or a Path array in m_cDrawingObject, and calls resize. draw later fills whatever
 * was stored. An unknown type leaves nothing stored, so draw paints nothing.
 */
package com.fenvimex.jlengine;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;

public class JLEShape extends Shape {
	
	public static final int TYPE_EMPTY = 0;
	public static final int TYPE_ARROW_HEAD_HORIZONTAL = 1;
	public static final int TYPE_CROSS_MARK = 2;
	public static final int TYPE_RELOAD_SYMBOL = 3;
	public static final int TYPE_PLUS_SYMBOL = 4;
	public static final int TYPE_MINUS_SYMBOL = 5;
	
	private int m_nType = TYPE_EMPTY;
	private Object m_cDrawingObject = null;
	private boolean m_bFlip = false;

	public final void initialize(int nType, float fWidth, float fHeight,
			boolean bFlip) {
		// A non-positive size returns before the type or flip flag is stored, so the shape keeps
		// its earlier state.
		if (0 >= fWidth || 0 >= fHeight) {
			return;
		}

		m_bFlip = bFlip;
		m_nType = nType;

		switch (m_nType) {
		case TYPE_ARROW_HEAD_HORIZONTAL: {
			initializeArrowHorizontal(fWidth, fHeight);
			break;
		}

		case TYPE_CROSS_MARK: {
			initializeCrossMark(fWidth, fHeight);
			break;
		}

		case TYPE_RELOAD_SYMBOL:{
			initializeReloadSymbol(fWidth, fHeight);
			break;
		}			

		case TYPE_PLUS_SYMBOL: {
			initializePlusSymbol(fWidth, fHeight);
			break;
		}

		case TYPE_MINUS_SYMBOL: {
			initializeMinusSymbol(fWidth, fHeight);
			break;
		}

		}
	}

	private void initializeArrowHorizontal(float fWidth, float fHeight) {
		if (fHeight > fWidth) {
			fHeight = fWidth;
		} else if (fWidth > fHeight) {
			fWidth = fHeight;
		}

		// The tip is on the left edge and the base on the right, unless flipped. Example: 20x10
		// squares to 10, giving (0,5), (10,0), (10,10).
		int nX1 = (m_bFlip ? (int) fWidth : 0);
		int nY1 = ((int) fHeight) / 2;
		int nX2 = (m_bFlip ? 0 : (int) fWidth);
		int nY2 = 0;
		int nX3 = nX2;
		int nY3 = (int) fHeight;

		m_cDrawingObject = createSimplePolygonPath(nX1, nY1, nX2, nY2, nX3, nY3);

		resize(fWidth, fHeight);
	}
	
	private void initializeCrossMark(float fWidth, float fHeight) {
		if (fHeight > fWidth) {
			fHeight = fWidth;
		} else if (fWidth > fHeight) {
			fWidth = fHeight;
		}

		// The side is split into four whole units and the leftover is centred. Example: height 10
		// gives nP1=2, nP0=1, then 3, 5, 7, 9. The twelve vertices then trace an X inside that
		// grid.
		int nP1 = (int) fHeight / 4;	// 1-unit
		int nP0 = ((int) fHeight - (4 * nP1)) / 2;	// base 0
		int nP2 = nP0 + nP1;
		int nP3 = nP2 + nP1;
		int nP4 = nP3 + nP1;
		int nP5 = nP4 + nP1;
		
		m_cDrawingObject = createSimplePolygonPath(
				nP2, nP0, 
				nP0, nP2, 
				nP2, nP3, 
				nP0, nP4, 
				nP2, nP5, 
				nP3, nP4, 
				nP4, nP5, 
				nP5, nP4, 
				nP4, nP3, 
				nP5, nP2, 
				nP4, nP0, 
				nP3, nP2 
		);

		resize(fWidth, fHeight);
	}	
	
	private void initializeReloadSymbol(float fWidth, float fHeight) {
		if (fHeight > fWidth) {
			fHeight = fWidth;
		} else if (fWidth > fHeight) {
			fWidth = fHeight;
		}
		
		int nDivisor = 6;
		int nPointCount = 5;
		// The remainder is spread over the steps so the last point reaches nearer the edge.
		// Example: height 12 gives base 2 and remainder 0, so Y is 0,2,4,6,8 and X is 1,3,5,7,9.
		int nBase1 = (int) fHeight / nDivisor;
		int nBaseRemainder = (int) fHeight % nDivisor;
		
		int nX0 = nBase1 / 2;
		int[][] aanPointXs = new int[2][nPointCount];
		int[][] aanPointYs = new int[2][nPointCount];
		for (int i = 0; nPointCount > i; i++) {
			aanPointYs[0][i] = nBase1 * i + (nBaseRemainder * i) / nDivisor;
			aanPointXs[0][i] = aanPointYs[0][i] + nX0;
			
			// The second outline reflects the first through the centre (size minus coordinate),
			// producing the opposite arrow.
			aanPointYs[1][i] = ((int) fHeight - aanPointYs[0][i]);
			aanPointXs[1][i] = ((int) fWidth - aanPointXs[0][i]);
		}
		
		Path[] acPaths = new Path[2];
		for (int i = 0; 2 > i; i++) {
			int[] anPointXs = aanPointXs[i];
			int[] anPointYs = aanPointYs[i];
			
			acPaths[i] = createSimplePolygonPath(
					anPointXs[3], anPointYs[0],
					anPointXs[0], anPointYs[0],
					anPointXs[1], anPointYs[1],
					anPointXs[0], anPointYs[2],
					anPointXs[0], anPointYs[4],
					anPointXs[1], anPointYs[3],
					anPointXs[2], anPointYs[2],
					anPointXs[3], anPointYs[3]);
		}
		
		m_cDrawingObject = acPaths;

		resize(fWidth, fHeight);
	}	
	
	private void initializePlusSymbol(float fWidth, float fHeight) {
		if (fHeight > fWidth) {
			fHeight = fWidth;
		} else if (fWidth > fHeight) {
			fWidth = fHeight;
		}
		
		int nLength = (int) fWidth;
		int nUnit = nLength / 5;
		
		// Adding one on odd lengths gives nUnit the same parity as nLength, so (nLength - nUnit)
		// halves exactly. Example: 10 gives unit 2 and a bar from 4 to 6; 11 gives unit 3 and a
		// bar from 4 to 7.
		if (0 == nLength % 2) {
		} else {
			nUnit += 1;
		}
		
		int nP0 = (nLength - nUnit) / 2;
		int nP1 = nP0;
		int nP2 = nLength - nP0;
		int nP3 = nLength;
		
		m_cDrawingObject = createSimplePolygonPath(
				nP1, 0,
				nP1, nP0,
				0, nP0,
				0, nP2,
				nP1, nP2,
				nP1, nP3,
				nP2, nP3,
				nP2, nP2,
				nP3, nP2,
				nP3, nP0,
				nP2, nP0,
				nP2, 0);

		resize(fWidth, fHeight);
	}
	
	private void initializeMinusSymbol(float fWidth, float fHeight) {
		if (fHeight > fWidth) {
			fHeight = fWidth;
		} else if (fWidth > fHeight) {
			fWidth = fHeight;
		}
		
		int nLength = (int) fWidth;
		int nUnit = nLength / 5;
		
		if (0 == nLength % 2) {
		} else {
			nUnit += 1;
		}

		// Same split as the plus symbol, but only the horizontal bar is built.
		int nP0 = (nLength - nUnit) / 2;
		int nP1 = nP0;
		int nP2 = nLength - nP0;
		int nP3 = nLength;		

		m_cDrawingObject = createSimplePolygonPath(
				0, nP1,
				0, nP2,
				nP3, nP2,
				nP3, nP1);

		resize(fWidth, fHeight);
	}
	
	private static Path createSimplePolygonPath(int... anCoordinates){
		Path cPath =null;
		// An odd trailing coordinate is dropped. Fewer than three points returns null, which draw
		// must tolerate.
		int nCoordinatesCount = anCoordinates.length - (anCoordinates.length % 2);
		if(6 <= nCoordinatesCount){
			cPath = new Path();
			cPath.moveTo(anCoordinates[0], anCoordinates[1]);
			for(int i = 2; nCoordinatesCount > i; i+=2){
				cPath.lineTo(anCoordinates[i], anCoordinates[i + 1]);
			}
			
			// The explicit line back to the first point closes the outline before close() is
			// called.
			cPath.lineTo(anCoordinates[0], anCoordinates[1]);
			cPath.close();
		}
		
		return cPath;
	}	
	
	public void draw(Canvas cCanvas, Paint cPaint) {
		
		if(m_cDrawingObject instanceof Path){
			cCanvas.drawPath((Path) m_cDrawingObject, cPaint);
		} else if (m_cDrawingObject instanceof Path[]) {
			Path[] acPath = (Path[]) m_cDrawingObject;
			for (int i = 0; acPath.length > i; i++) {
				// Skips entries that createSimplePolygonPath returned as null.
				if (null == acPath[i]) continue;
				cCanvas.drawPath(acPath[i], cPaint);
			}
		}
	}

	public static ShapeDrawable createShapeDrawable(int nType, int nWidth, int nHeight, int nFillColor, boolean bFlip) {

		JLEShape cShape = new JLEShape();
		ShapeDrawable cShapeDrawable = new ShapeDrawable(cShape);

		// The default square side is 1.5 times the paint's text line height (descent minus
		// ascent).
		if (0 >= nWidth || 0 >= nHeight) {
			// default size derived from the paint's text height
			nWidth = nHeight = (int) (1.5f * (cShapeDrawable.getPaint().descent() - cShapeDrawable.getPaint().ascent()));
		}

		cShape.initialize(nType, nWidth, nHeight, bFlip);
		// The intrinsic size comes from the squared dimensions that resize recorded, so the bounds
		// match the drawn path.
		cShapeDrawable.setIntrinsicWidth((int) cShape.getWidth());
		cShapeDrawable.setIntrinsicHeight((int) cShape.getHeight());

		cShapeDrawable.getPaint().setColor(nFillColor);
		cShapeDrawable.getPaint().setStyle(Paint.Style.FILL);
		cShapeDrawable.getPaint().setAntiAlias(true);

		cShapeDrawable.setBounds(0, 0, cShapeDrawable.getIntrinsicWidth(),
				cShapeDrawable.getIntrinsicHeight());

		return cShapeDrawable;
	}

}
