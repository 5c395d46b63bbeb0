/*
 * Paints translucent white wave bands over the GradientPanel background, and they move over time
 * because each repaint increments counter. paintComponent sets quality rendering hints, lets the
 * superclass fill the background and then calls drawCurve three times under different vertical
 * translations. drawCurve offsets a full-width cubic curve by sin(counter / (period * PI)) times
 * per-point amplitudes and closes it down to the panel bottom. It then subtracts a copy shifted
 * down by shift, so only a strip shift pixels thick is left, and fills that strip with a vertical
 * white fade. The animation advances only when the panel is repainted.
 */
package beans.panel;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.GeneralPath;

public class CurvesPanel extends GradientPanel {

	private RenderingHints hints;
	/**
	 * Incremented once per paint and used as the sine phase input, so every curve's shape depends
	 * on how many paints have happened.
	 */
	private int counter = 0;

	public CurvesPanel() {
		hints = new RenderingHints(
			RenderingHints.KEY_ALPHA_INTERPOLATION,
			RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		hints.put(
			RenderingHints.KEY_ANTIALIASING,
			RenderingHints.VALUE_ANTIALIAS_ON);
		hints.put(
			RenderingHints.KEY_COLOR_RENDERING,
			RenderingHints.VALUE_COLOR_RENDER_QUALITY);
		hints.put(
			RenderingHints.KEY_INTERPOLATION,
			RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		hints.put(
			RenderingHints.KEY_RENDERING,
			RenderingHints.VALUE_RENDER_QUALITY);
	}

	@Override
	public void paintComponent(final Graphics g) {
		counter++;
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHints(hints);
		// Hints are set before the superclass fills the background, so the background fill and the
		// curves all use the same quality settings.
		super.paintComponent(g2);
		float width = getWidth();
		float height = getHeight();
		//top
		g2.translate(0, -30);
		// Drawn with the origin moved up 30 pixels, and the next line moves it back so the
		// following translations start from the untranslated origin.
		drawCurve(g2, 20, -10, 20, -10, width / 2 - 40, 10, 0, -5, width / 2 + 40, 1, 0, 5, 50, 5, false);
		g2.translate(0, 30);

		//bottom
		g2.translate(0.0, height - 60.0f);
		// The origin is moved to 60 pixels above the bottom, so the small Y values here place this
		// curve near the lower edge; the next line undoes the move.
		drawCurve(g2, 30, -15, 50, 15, width / 2 - 40, 1, 15, -25, width / 2, .5f, 0, 25, 15, 6, false);
		g2.translate(0.0, -height + 60.0f);
		// Drawn untranslated with Y values taken from the height; inverted makes the fade run from
		// transparent at the top to opaque at the bottom.
		drawCurve(g2, height - 35, -5, height - 50, 10, width / 2 - 40, 1, height - 35, -25, width / 2, .5f, height - 20, 25, 25, 4, true);
	}

	private void drawCurve(Graphics2D g2, float startY, float startAmp, float endY, float endAmp, float ctrl1X, float ctrl1XAmp, float ctrl1Y, float ctrl1YAmp, float ctrl2X, float ctrl2XAmp, float ctrl2Y, float ctrl2YAmp, float shift, float period, boolean inverted) {
		float width = getWidth();
		float height = getHeight();
		// Worked example: counter 10 and period 5 give sin(10 / 15.7) ≈ 0.594, so the top curve's
		// start Y is 20 + 0.594 * -10 ≈ 14.1.
		double sin = Math.sin(counter / (period * Math.PI));
		CubicCurve2D curve = new CubicCurve2D.Double(
			0,                                          //start x
			startY + (float) (sin * startAmp),       //start y + sin
			ctrl1X + (float) sin * ctrl1XAmp,          //ctrl1 x + sin
			ctrl1Y + (float) (sin * ctrl1YAmp),      //ctrl1 y + sin
			ctrl2X + (float) (sin * ctrl2XAmp),          //ctrl2 x + sin
			ctrl2Y + (float) (sin * ctrl2YAmp),       //ctrl2 y + sin
			width,								  //end x
			endY + (float) (sin * endAmp)       //end y + sin
		);

		// Recutting the curve, adding the bottom, so the shadow is correct
		GeneralPath path = new GeneralPath(curve);
		// Closing the path along the right edge, the bottom edge and the left edge turns the curve
		// into a filled region, which the subtraction below needs.
		path.lineTo(width, height);
		path.lineTo(0.0f, height);
		path.closePath();

		// Captures the unshifted region before the next line transforms path in place.
		Area area = new Area((Shape) path.clone());
		path.transform(AffineTransform.getTranslateInstance(0.0, shift));

		// Both regions reach the bottom, so what remains is only the points between the curve and
		// its copy shift pixels lower.
		area.subtract(new Area(path));

		Color c1 = new Color(255, 255, 255, 200);
		Color c2 = new Color(255, 255, 255, 0);
		Rectangle b = area.getBounds();
		// The gradient runs from the curve's top bound to the strip's bottom, from alpha 200 white
		// to fully transparent white, or the reverse when inverted.
		GradientPaint p = new GradientPaint(0.0f, curve.getBounds().y, inverted ? c2 : c1, 0.0f, b.y + b.height, inverted ? c1 : c2);

		Paint oldPaint = g2.getPaint();
		g2.setPaint(p);
		g2.fill(area);
		// Restores the caller's Paint so later painting on the same Graphics doesn't inherit the
		// gradient.
		g2.setPaint(oldPaint);
	}
}
