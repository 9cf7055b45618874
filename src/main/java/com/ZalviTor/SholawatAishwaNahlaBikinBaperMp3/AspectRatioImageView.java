/*
 * An ImageView that sizes itself to its drawable's aspect ratio inside the space its parent
 * offers. It can also be limited by a scaled size of a chosen ancestor view. The constructor reads
 * the ratio flags, the reference id and the multipliers from XML attributes once. onMeasure then
 * works out a content box: the measure spec minus padding, narrowed by the reference ancestor when
 * one is found. It derives one or both dimensions from the drawable's intrinsic size and hands
 * exact specs to ImageView's own measuring. With no drawable, no flags set, or a non-positive
 * intrinsic size, it measures as a plain ImageView.
 */
package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    // Id of an ancestor view whose size, scaled by the multipliers, limits the size of this view.
    // -1 means no reference view is used.
    private final int referenceViewId;
    
    /**
     * These scale the reference ancestor's width and height. Both default to 1 when the attribute
     * is absent, and when both are 1 the ancestor lookup is skipped.
     */
    final private double widthMultiplier;
    final private double heightMultiplier;
    
    /**
     * Width alone derives height from the available width, height alone derives width from the
     * available height, and both fit the drawable inside the whole box.
     */
    private final boolean keepAspectWidth;
    private final boolean keepAspectHeight;

    /**
     * The XML inflation constructor, which delegates with no default style.
     */
    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        
        // The TypedArray must be recycled once all values are read.
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        
        // aspectRatioEnabled is a bit set: bit 1 keeps the aspect ratio by width and bit 2 by height. For
        // example, 3 sets both.
        final int aspectRatios = typedArray.getInt(R.styleable.AspectRatioImageView_aspectRatioEnabled, 0);
        
    	this.keepAspectWidth = (aspectRatios & 1) == 1;
    	this.keepAspectHeight = (aspectRatios & 2) == 2;
    	
        this.referenceViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
        this.widthMultiplier = typedArray.getFloat(R.styleable.AspectRatioImageView_widthMultiplier, 1f);
        this.heightMultiplier = typedArray.getFloat(R.styleable.AspectRatioImageView_heightMultiplier, 1f);
        
        // Recycling returns the array to a shared pool, so it must not be read after this.
        typedArray.recycle();
    }
    
    @Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // The spec mode is ignored, so the size of an UNSPECIFIED or AT_MOST spec is also used as
        // the limit.
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        
        final int paddingH = getPaddingLeft() + getPaddingRight();
        final int paddingV = getPaddingTop() + getPaddingBottom();
        
        double maxWidth = widthSize - paddingH;
        double maxHeight = heightSize - paddingV;
        
        // The lookup runs only when an id is set and at least one multiplier differs from 1.
        if (this.referenceViewId != View.NO_ID && (this.widthMultiplier != 1 || this.heightMultiplier != 1)) {
			ViewParent parent = getParent();
			
			// Walks up the ancestors until the id matches or a parent is not a View. If nothing
			// matches, the box is left as the spec gave it.
			while (parent instanceof View) {
			    final View parentView = (View) parent;
				if (parentView.getId() == this.referenceViewId) {
					final ViewGroup.LayoutParams layout = parentView.getLayoutParams();
					
					if (layout != null) {
					    // A positive layout size is preferred. MATCH_PARENT and WRAP_CONTENT are
					    // negative, so those cases fall back to the ancestor's current measured
					    // size.
					    final int width = layout.width > 0 ? layout.width : parentView.getMeasuredWidth();
					    final int height = layout.height > 0 ? layout.height : parentView.getMeasuredHeight();
					    
						// Example: a reference width of 400, a multiplier of 0.5 and 20 of
						// horizontal padding give 400*0.5-20 = 180.
						final double newMaxWidth = width * this.widthMultiplier - paddingH;
						final double newMaxHeight = height * this.heightMultiplier - paddingV;
						
						// The reference can only narrow the box, never widen it, and a
						// non-positive result is ignored.
						if (newMaxWidth > 0 && maxWidth > newMaxWidth) maxWidth = newMaxWidth;
						if (newMaxHeight > 0 && maxHeight > newMaxHeight) maxHeight = newMaxHeight;
					}
					break;
				}
				parent = parent.getParent();
			}
		}
        
        double width;
        double height;
        
        final Drawable drawable = getDrawable();
        
        if (drawable != null) {
            if (this.keepAspectWidth && this.keepAspectHeight) {
                final double intrinsicWidth = drawable.getIntrinsicWidth();
                final double intrinsicHeight = drawable.getIntrinsicHeight();
                
                // Drawables without an intrinsic size report -1, so the ratio cannot be used.
                if (intrinsicWidth <= 0 || intrinsicHeight <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
                else {
                    // Math.abs keeps the scale non-negative when padding is larger than the spec
                    // size.
                    final double w = Math.abs(maxWidth / intrinsicWidth);
                    final double h = Math.abs(maxHeight / intrinsicHeight);
                    
                    // The smaller factor makes the drawable fit both limits. Example: a 300x300
                    // box and a 200x100 drawable give w=1.5 and h=3, so the scale is 1.5 and the
                    // result is 300x150.
                    final double scale = Math.min(w, h);
                    
                    width = intrinsicWidth * scale;
                    height = intrinsicHeight * scale;
                    
                    // Adding 0.5 before the int cast rounds positive sizes to the nearest pixel.
                    width += 0.5;
                    height += 0.5;
                    
                    // Padding is added back because an EXACTLY spec covers the whole view, not
                    // only its content.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) width + paddingH, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) height + paddingV, MeasureSpec.EXACTLY));
                }
            }
            else if (this.keepAspectWidth) {
                final double intrinsicWidth = drawable.getIntrinsicWidth();
                final double intrinsicHeight = drawable.getIntrinsicHeight();
                
                if (intrinsicWidth <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
                else {
                    // Example: maxWidth 300 with a 200x100 drawable gives 150.5, which becomes a
                    // height of 150. The width spec is passed through unchanged.
                    height = maxWidth * intrinsicHeight / intrinsicWidth + 0.5;
                    
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) height + paddingV, MeasureSpec.EXACTLY));
                }
            }
            else if (this.keepAspectHeight) {
                final double intrinsicHeight = drawable.getIntrinsicHeight();
                final double intrinsicWidth = drawable.getIntrinsicWidth();
                
                if (intrinsicHeight <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
                else {
                    // The mirror of the width case: width follows the available height, and the
                    // height spec is passed through unchanged.
                    width = maxHeight * intrinsicWidth / intrinsicHeight + 0.5;
                    
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) width + paddingH, MeasureSpec.EXACTLY), heightMeasureSpec);
                }
            }
            else {
                // No ratio flag is set.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
