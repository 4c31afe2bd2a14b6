package net.melneren.android.besen.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Crops an image to the largest centred circle and draws a ring of the given width and colour
 * along its edge.
 */
public final class CircleTransform implements Transformation
{
	private final int strokeWidth;
	private final int strokeColor;

	public CircleTransform(int strokeWidth, int strokeColor) {
		this.strokeWidth = strokeWidth;
		this.strokeColor = strokeColor;
	}

	@Override
	public Bitmap transform(Bitmap source) {
		// This takes a centred square of the shorter side: a 300x200 source gives 200x200, cut
		// from x = 50, y = 0.
		int size = Math.min(source.getWidth(), source.getHeight());
		Bitmap squared = Bitmap.createBitmap(source, (source.getWidth() - size) / 2,
				(source.getHeight() - size) / 2, size, size);
		Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		float radius = size / 2f;

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		canvas.drawCircle(radius, radius, radius, paint);

		if (strokeWidth > 0) {
			Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
			stroke.setStyle(Paint.Style.STROKE);
			stroke.setStrokeWidth(strokeWidth);
			stroke.setColor(strokeColor);
			// A stroke is centred on its path, so the radius shrinks by half the width to keep the
			// ring inside the bitmap: width 4 on size 200 draws at radius 98.
			canvas.drawCircle(radius, radius, radius - strokeWidth / 2f, stroke);
		}

		// Picasso expects the source to be recycled when a new bitmap is returned.
		if (squared != source)
			squared.recycle();
		// squared can be the source itself when no crop was needed, and the check above keeps it
		// from being recycled twice.
		source.recycle();
		return result;
	}

	@Override
	public String key() {
		// Both parameters are in the key, so Picasso's cache keeps rings of different width or
		// colour apart.
		return "circle(" + strokeWidth + "," + strokeColor + ")";
	}
}
