package com.igaworks.adpopcorn.pluslock.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.util.Log;
import android.widget.ImageView;

import com.makeramen.roundedimageview.RoundedDrawable;

public class RoundedImageView extends ImageView {

	/**
	 * The default TileMode value
	 */
	public static final Shader.TileMode DEFAULT_TILE_MODE = Shader.TileMode.CLAMP;
	
	/**
	 * The radius of the roundrect corners
	 */
	private float cornerRadius = 0.0F;
	
	/**
	 * The width of the border
	 */
	private float borderWidth = 0.0F;

	/**
	 * The color of the border
	 */
	private ColorStateList borderColor = ColorStateList.valueOf(Color.BLACK);

	/**
	 * Whether is oval
	 */
	private boolean isOval = false;
	
	private boolean mutateBackground = false;
	
	/**
	 * The Shader Tile Mode of image
	 */
	private Shader.TileMode tileModeX = DEFAULT_TILE_MODE;
	private Shader.TileMode tileModeY = DEFAULT_TILE_MODE;

	/**
	 * The current drawable
	 */
	private Drawable drawable;

	/**
	 * The current background
	 */
	private Drawable background;
	
	/**
	 * Order matches the integer indices of ImageView scale types, so an index maps straight to its
	 * ScaleType.
	 */
	private static final ScaleType[] SCALE_TYPES = {
        ScaleType.MATRIX,
        ScaleType.FIT_XY,
        ScaleType.FIT_START,
        ScaleType.FIT_CENTER,
        ScaleType.FIT_END,
        ScaleType.CENTER,
        ScaleType.CENTER_CROP,
        ScaleType.CENTER_INSIDE
	};
	
	private ScaleType scaleType;
	private int resourceId;
	
	public RoundedImageView(Context context, float cornerRadius) {
		super(context);
		this.cornerRadius = cornerRadius;
	}
	
	public RoundedImageView(Context context, float cornerRadius, ColorStateList borderColor, float borderWidth) {
		super(context);
		this.cornerRadius = cornerRadius;
		this.borderColor = borderColor;
		this.borderWidth = borderWidth;
	}
	
	// This method to modify the round corner value in ImageView
	private void applyRoundedAttributes(final Drawable d) {
		// Null drawables are skipped; drawables that are neither RoundedDrawable nor LayerDrawable
		// are left unchanged.
		if (d != null) {
			if (d instanceof RoundedDrawable) {
				
				((RoundedDrawable) d).setScaleType(scaleType).setCornerRadius(this.cornerRadius)
						.setBorderWidth(borderWidth).setBorderColor(borderColor)
						.setOval(isOval).setTileModeX(tileModeX).setTileModeY(tileModeY);

			} else if (d instanceof LayerDrawable) {
				
				// loop through layers to and set drawable attributes
				LayerDrawable ld = (LayerDrawable) d;
				// Recurses into each layer so rounded layers nested inside a LayerDrawable also
				// receive the corner, border, oval and tile settings.
				int layers = ld.getNumberOfLayers();
				for(int i = 0; i < layers; i++) {
					applyRoundedAttributes(ld.getDrawable(i));
				}
			}
		}
	}

	/**
	 * Only touches the background when mutateBackground is set; newBitmap true rewraps it in a
	 * RoundedDrawable first, false just reapplies the current attributes.
	 */
	private void updateDrawable(boolean newBitmap) {
		if(mutateBackground) {
			if (newBitmap) {
			  this.background = RoundedDrawable.fromDrawable(this.background);
			}
			applyRoundedAttributes(this.background);
		}
	}
	
	/**
	 * Returns null when Resources is unavailable; a failed lookup is logged and resourceId reset
	 * to 0 so the same id can be retried later.
	 */
	private Drawable getResourceDrawable() {
		Drawable drawable = null;

		Resources res = getResources();
		if (res != null) {
			if (resourceId != 0) {
				try {
					drawable = res.getDrawable(resourceId);
				} catch (Exception e) {
					Log.w("RoundedImageView", "Unable to find resource: " + resourceId, e);
					resourceId = 0;
				}
			}
			
			// Runs even when the lookup failed, so the result is whatever fromDrawable gives for a
			// null input.
			drawable = RoundedDrawable.fromDrawable(drawable);
		}

		return drawable;
	}

	/**
	 * Applies the attributes to itself after the drawable has been
	 * changed/created.
	 */
	private void refreshDrawable() {
		
		applyRoundedAttributes(this.drawable);
		
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		invalidate();
	}

	@Override
	public ScaleType getScaleType() {
		return scaleType;
	}

	/**
	 * Override provided so that the background can get rounded as well.
	 */
	@SuppressLint("Override")
	@Override
	public void setBackground(Drawable background) {
		setBackgroundDrawable(background);
	}
	
	/**
	 * Override provided so that the background can get rounded as well.
	 */
	@Deprecated
	@Override
	public void setBackgroundDrawable(Drawable background) {
		this.background = background;
		
		updateDrawable(true);
		// The background is rounded before being handed to the superclass, so the view draws the
		// wrapped drawable rather than the one passed in.
		super.setBackgroundDrawable(this.background);
	}

	/**
	 * See {@link ImageView#setImageBitmap(Bitmap)}.
	 * Changed to use {@link RoundedDrawable}
	 */
	@Override
	public void setImageBitmap(Bitmap bm) {
		// if we get a bitmap we no longer have resource
		this.resourceId = 0;

		// resourceId is cleared first so a later setImageResource with the previous id is not
		// skipped as unchanged.
		this.drawable = RoundedDrawable.fromBitmap(bm);

		refreshDrawable();
		super.setImageDrawable(this.drawable);
	}

	/**
	 * See {@link ImageView#setImageDrawable(Drawable)}. Changed to use round
	 * corner Drawable
	 */
	@Override
	public void setImageDrawable(Drawable drawable) {
		// if we get a drawable we no longer have resource
		this.resourceId = 0;
		this.drawable = RoundedDrawable.fromDrawable(drawable);
		
		refreshDrawable();
		super.setImageDrawable(this.drawable);
	}
	
	@Override
	public void setImageResource(int resId) {
		// if we get a resource, we need to apply a drawable from resource
		if(this.resourceId != resId) {
			// The guard makes repeated calls with the same id cheap, which is why the bitmap and
			// drawable setters reset resourceId to 0.
			this.resourceId = resId;
			this.drawable = getResourceDrawable();
			refreshDrawable();
			super.setImageDrawable(this.drawable);
		}
	}
	
	@Override
	public void setImageURI(Uri uri) {
		// Lets the superclass decode the URI, then rewraps its resulting drawable through
		// setImageDrawable to get rounding.
		super.setImageURI(uri);
		setImageDrawable(getDrawable());
	}

	/**
	 * Sets the scale type used by this ImageView. Every type except
	 * MATRIX is drawn by the rounded drawable, so the view itself uses FIT_XY.
	 * 
	 * {@link ImageView.ScaleType}
	 * @param scaleType The new scale type.
	 */
	@Override
	public void setScaleType(ScaleType scaleType) {
		// Only checked when assertions are enabled; a null otherwise reaches the switch and throws
		// NullPointerException.
		assert scaleType != null;
		
		if(this.scaleType != scaleType) {
		    this.scaleType = scaleType;
		    switch (this.scaleType) {
		        case CENTER:
		        case CENTER_CROP:
		        case CENTER_INSIDE:
		        case FIT_CENTER:
		        case FIT_START:
		        case FIT_END:
		        case FIT_XY:
		            // The rounded drawable performs the requested scaling itself, so the view must
		            // stretch it across its full bounds.
		            super.setScaleType(ScaleType.FIT_XY);
		            break;
		        default:
		            super.setScaleType(scaleType);
		            break;
		    }

		    // Attributes are reapplied to both image and background after the scale type changes,
		    // then a redraw is requested.
		    refreshDrawable();
		    updateDrawable(false);
		    invalidate();		
		}
	}
}
