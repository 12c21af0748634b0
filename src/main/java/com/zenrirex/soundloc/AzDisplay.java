package com.zenrirex.soundloc;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import com.zenrirex.soundloc.LocalizationAlgorithm.Az;

/**
 * Semicircular azimuth display. The scale is drawn into a buffered image once per resize; each
 * paint copies that image and draws the peaks over it.
 */
public class AzDisplay extends JPanel implements ComponentListener{

	private static final long serialVersionUID = -7408736470890791891L;

	// Default size
	private int mWinW = 800;
	private int mWinH = 600;
	private int mCircD = 600;
	private float mFontSize = 20f;
	private int mPtSize1 = 5, mPtSize2 = 3, mPtSize3 = 2;
	private int mMajTickLen = 20, mMinTickLen = 10;
	private int mYOffset = 10, mAzLblDist;
	
	// Buffers
	private BufferedImage mBgImg;	
	
	// Other structures
	private Font mFont;
	// Must be updated with method updatePeaks	
	private List<Az> mPeakList = new ArrayList<Az>(0);

	// Methods
	
	public AzDisplay() {
		// mBgImg and mFont are only created in componentResized, so painting depends on this
		// listener.
		addComponentListener(this);
		setBackground(Color.black);
		setOpaque(true);
		
		setPreferredSize(new Dimension(mWinW, mWinH));
	}
	
	/**
	 * Updates the peaks shown in the display.  The list is kept by reference,
	 * not copied.
	 * @param pl List of azimuth peaks to display.
	 */
	public void updatePeaks(List<Az> pl) {
		mPeakList = pl;
		repaint();
	}
	
	/**
	 * Clears the display.
	 */
	public void clear() {
		// Empties the list passed to updatePeaks in place, so the caller's list is emptied too and
		// must be mutable.
		mPeakList.clear();
		repaint();
	}
	
	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2d = (Graphics2D)g;

		g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		
		// Draw background image, then the peaks on top of it
		g2d.drawImage(mBgImg, 0, 0, null);
		drawAzs(g2d, mPeakList);
		
	}	
	
	@Override
	public void componentHidden(ComponentEvent e) {}
	@Override
	public void componentMoved(ComponentEvent e) {}
	@Override
	public void componentResized(ComponentEvent e) {
		// Keep track of new size
		mWinW = getWidth();
		mWinH = getHeight();
		
		// The circle is centred at the top edge, so only its lower half shows: it needs width D
		// and height about D/2. At a ratio of 2:1 or wider, height is the limit; for example,
		// 800x300 gives D = 210.
		if (mWinW >= 2 * mWinH){
			mCircD = Math.round(0.7f * mWinH);
			mFontSize = mWinH / 30f;
		}else {
			mCircD = Math.round(0.7f * mWinW);
			mFontSize = mWinW / 30f;			
		}

		// Adjust point sizes to new window dimensions
		mPtSize1 = Math.round(mCircD / 120f);
		// Each size is clamped to at least 1 pixel so strokes and ticks stay visible in small
		// windows.
		mPtSize1 = Math.max(1, mPtSize1);
		mPtSize2 = Math.round(mCircD / 200f);
		mPtSize2 = Math.max(1, mPtSize2);		
		mPtSize3 = Math.round(mCircD / 300f);
		mPtSize3 = Math.max(1, mPtSize3);
		mMajTickLen = Math.round(mCircD / 30f);
		mMajTickLen = Math.max(1, mMajTickLen);		
		mMinTickLen = Math.round(mCircD / 60f);
		mMinTickLen = Math.max(1, mMinTickLen);		
		
		mFontSize = Math.max(mFontSize, 9f);
		
		// Force re-initialize any buffers affected by size change 
		// Update the buffered background image
		mBgImg = new BufferedImage(mWinW, mWinH, BufferedImage.TYPE_4BYTE_ABGR);
		Graphics2D bgImgGr2D = mBgImg.createGraphics();
		bgImgGr2D.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		bgImgGr2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		bgImgGr2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		bgImgGr2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		
		// Derive font and compound values with new size
		mFont = bgImgGr2D.getFont().deriveFont(mFontSize);
		bgImgGr2D.setFont(mFont);
		FontMetrics fontMetrics = bgImgGr2D.getFontMetrics();
		// "-90°" is taken as the widest label. Its width sets the label gap, and its height less
		// descent sets mYOffset, the distance of the circle centre from the top.
		Rectangle2D rect = fontMetrics.getStringBounds("-90°", bgImgGr2D);
		mAzLblDist = Math.round((float)rect.getWidth() * 1.1f);
		mYOffset = Math.round((float)(rect.getHeight() - fontMetrics.getDescent()));
		// Redraw the image
		drawBGimg(bgImgGr2D);				
		bgImgGr2D.dispose();

		// Force repaint to refresh display
		repaint();
	}
	@Override
	public void componentShown(ComponentEvent e) {}

	private void drawAzs(Graphics2D g2d, List<Az> peaks) {
		g2d.setFont(mFont);
		for (Az az : peaks) {
			// Save context
			AffineTransform at = g2d.getTransform();
			
			g2d.setPaint(Color.red);
			g2d.setStroke(new BasicStroke(mPtSize2));
			
			// Draw pointer
			g2d.translate(mWinW / 2, mYOffset);
			// With y pointing down, adding 90 degrees points 0° straight down, negative azimuths
			// to the right and positive ones to the left, matching the scale.
			double alpha = (90d + az.getAzimuth()) * (Math.PI / 180);
			g2d.rotate(alpha);
			// The pointer length is the radius times the peak height.
			g2d.drawLine(0, 0, (int)(mCircD * 0.5f * az.getHeight()), 0);

			// Draw azimuth label
			g2d.translate(mCircD / 2 + mAzLblDist, 0);
			g2d.setStroke(new BasicStroke(mPtSize3));
			g2d.setPaint(Color.white);
			g2d.drawLine(0, 0, -mAzLblDist, 0);
			// Undoing the rotation keeps label text horizontal while the origin stays at the label
			// position.
			g2d.rotate(-alpha);
			String text = String.format("%1.1f", az.getAzimuth()) + '°';
			FontMetrics fontMetrics = g2d.getFontMetrics();
			Rectangle2D rect = fontMetrics.getStringBounds(text, g2d);
			rect.setRect(
					rect.getX(),
					rect.getY(),
					rect.getWidth() + 8,
					rect.getHeight() + 8);				
			g2d.translate(0, fontMetrics.getAscent());				
			g2d.draw(rect);
			g2d.setPaint(Color.black);
			g2d.fill(rect);
			g2d.setPaint(Color.white);
			// The text is inset 4 pixels inside the box, which was widened and heightened by 8.
			g2d.drawString(text, 4, 4);				
			
			// Draw height label
			text = String.format("%.2f", az.getHeight() * 100f) + '%';
			// The height label goes just below the azimuth box.
			g2d.translate(0, rect.getHeight() + 2);				
			g2d.setPaint(Color.red);
			g2d.drawString(text, 0, 0);
			
			// Restore context
			g2d.setTransform(at);
		}
	}
	
	private void drawBGimg(Graphics2D g2d) {
		g2d.setStroke(new BasicStroke(mPtSize1));
		
		// Color window bg black
		g2d.setPaint(Color.black);
		g2d.fillRect(0, 0, mWinW, mWinH);		

		// Draw main elements
		g2d.setPaint(Color.white);
		g2d.setFont(mFont);
		// Semi-circle
		g2d.drawOval((mWinW - mCircD) / 2, -mCircD / 2 + mYOffset, mCircD, mCircD);				
		// Translate our reference frame to base of main circle and draw main azimuth divisions
		g2d.translate(mWinW / 2, mYOffset);
		AffineTransform at = g2d.getTransform();
		double alpha = Math.PI / 180;

		// Right half: nine major ticks labelled -90° to -10°, each step rotating 10° clockwise
		// from the x axis.
		for (int angle = 180; angle > 90; angle -= 10) {
			g2d.drawLine(mCircD / 2, 0, mCircD / 2 - mMajTickLen, 0);
			
			// Degree marks
			String text = String.valueOf(90 - angle) + '°';
			FontMetrics fontMetrics = g2d.getFontMetrics();
			Rectangle2D rect = fontMetrics.getStringBounds(text, g2d);			
			g2d.drawString(
					text,
					mCircD / 2 + (Math.round(rect.getWidth() / 7)),
					5);
			
			g2d.rotate(10 * alpha);
		}
		// Reset reference frame
		g2d.setTransform(at);
		// Left half: ticks labelled 90° to 10°, rotating the opposite way from the negative x
		// axis.
		for (int angle = 0; angle < 90; angle += 10) {
			g2d.drawLine(-mCircD / 2, 0, -mCircD / 2 + mMajTickLen, 0);
			
			// Degree marks
			String text = String.valueOf(90 - angle) + '°';
			FontMetrics fontMetrics = g2d.getFontMetrics();
			Rectangle2D rect = fontMetrics.getStringBounds(text, g2d);
			g2d.drawString(
					text,
					-mCircD / 2 - (Math.round(rect.getWidth() + rect.getWidth() / 7)),
					6);
			g2d.rotate(-10 * alpha);			
		}
		// Reset reference frame and draw vertical division (0 deg)
		g2d.setTransform(at);		
		// The 0° tick points straight down, mYOffset long.
		g2d.drawLine(0, mCircD / 2, 0, mCircD / 2 - mYOffset);
		String text = "0°";
		FontMetrics fontMetrics = g2d.getFontMetrics();
		Rectangle2D rect = fontMetrics.getStringBounds(text, g2d);
		g2d.drawString(
				text,
				-(Math.round(rect.getWidth() / 4)),
				mCircD / 2 + (Math.round(rect.getHeight() + rect.getHeight() / 10)));
		// Draw minor tick marks
		// Rotate +5 degrees from 0
		g2d.rotate(5 * alpha);
		// Eighteen minor ticks at rotations of 5°, 15° … 175°, between the major ones.
		for (int angle = -85; angle <= 85; angle += 10) {
			g2d.drawLine(mCircD / 2, 0, mCircD / 2 - mMinTickLen, 0);			
			g2d.rotate(10 * alpha);
		}

		// Reset reference frame and draw the mark at the centre of the main circle
		g2d.setTransform(at);
		// Short mark above the circle centre.
		g2d.drawLine(0, -mYOffset, 0, 0);			
	}	
}
