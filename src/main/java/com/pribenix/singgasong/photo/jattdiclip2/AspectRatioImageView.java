/*
 * An ImageView that sizes itself to keep its drawable's aspect ratio. The constructor reads
 * attributes once: which side is locked, and optionally an ancestor whose size, scaled by
 * widthRatio and heightRatio, caps the space. onMeasure removes padding from the incoming specs
 * and applies that cap. It then passes EXACTLY specs built from the drawable's intrinsic size to
 * ImageView. With no drawable, no lock, or a non-positive intrinsic size, it uses plain ImageView
 * measurement.
 */
package com.pribenix.singgasong.photo.jattdiclip2;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final int parentId;
    private final boolean lockWidthRatio;
    private final boolean lockHeightRatio;
    private final double widthRatio;
    private final double heightRatio;

    /**
     * Passes defStyle 0, so only the XML attributes and the theme supply values.
     */
    public AspectRatioImageView(Context context, AttributeSet attributeSet) {
        this(context,attributeSet,0);
    }

    public AspectRatioImageView(Context context, AttributeSet attributeSet, int defStyle){
        super(context,attributeSet,defStyle);
        // Every value is read into final fields here, so later attribute changes have no effect;
        // recycle() afterwards returns the TypedArray for reuse.
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attributeSet, R.styleable.AspectRatioImageView, defStyle, 0);
        // aspectLock is a bit mask: bit 1 sets lockWidthRatio, bit 2 sets lockHeightRatio, and
        // value 3 sets both.
        this.lockWidthRatio=(obtainStyledAttributes.getInt(R.styleable.AspectRatioImageView_aspectLock,0) & 1) == 1 ;
        this.lockHeightRatio=(obtainStyledAttributes.getInt(R.styleable.AspectRatioImageView_aspectLock,0) & 2) == 2 ;
        // View.NO_ID means no ancestor, and the ancestor cap is skipped.
        this.parentId=obtainStyledAttributes.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        // Both ratios default to 1.0. When both are 1.0, onMeasure skips the ancestor cap even if
        // parentId is set.
        this.widthRatio=obtainStyledAttributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio=obtainStyledAttributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        obtainStyledAttributes.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        double maxWidth;
        double maxHeight;
        // Holds the total horizontal padding (left plus right); verticalPadding holds the total
        // vertical padding. Both are removed from the spec sizes to get the content area.
        int horizontalPadding = getPaddingRight() + getPaddingLeft();
        double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
        // Limit the available size by a fraction of the given ancestor's size
        if (!(this.parentId == View.NO_ID || (this.widthRatio == 1.0d && this.heightRatio == 1.0d))) {
            // Walks outward through the ancestors; the break after the first view whose id equals
            // parentId stops the search there.
            for (View parent = (View) getParent(); parent != null; parent = (View) parent.getParent()) {
                if (parent.getId() == this.parentId) {
                    ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
                    if (layoutParams != null) {
                        // A positive layout width is a fixed pixel size. MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the ancestor's measured width is used
                        // instead. Example: width 1000, widthRatio 0.5, padding 20 gives maxWidth
                        // 480.
                        double measuredWidth = layoutParams.width > 0 ? layoutParams.width : parent.getMeasuredWidth();
                        maxWidth = (measuredWidth * this.widthRatio) - horizontalPadding;
                        if (layoutParams.height > 0) {
                            maxHeight = (layoutParams.height * this.heightRatio) - verticalPadding;
                        } else {
                            double measuredHeight = parent.getMeasuredHeight();
                            maxHeight = (measuredHeight * this.heightRatio) - verticalPadding;
                        }
                        // A non-positive cap, such as from an ancestor not yet measured, is
                        // ignored. The cap can only shrink the available size, never grow it.
                        if (maxWidth > 0.0d && availableWidth > maxWidth) {
                            availableWidth = maxWidth;
                        }
                        if (maxHeight > 0.0d && availableHeight > maxHeight) {
                            availableHeight = maxHeight;
                        }
                    }
                    break;
                }
            }
        }
        Drawable drawable = getDrawable();
        if (drawable == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else if (this.lockWidthRatio && this.lockHeightRatio) {
            double intrinsicWidth = drawable.getIntrinsicWidth();
            double intrinsicHeight = drawable.getIntrinsicHeight();
            if (intrinsicWidth <= 0.0d || intrinsicHeight <= 0.0d) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            // Taking the smaller scale fits the drawable inside both limits. Example: a 200x100
            // drawable in 400x300 gives scales 2 and 3. The minimum, 2, yields 400x200 plus
            // padding.
            double widthScale = Math.abs(availableWidth / intrinsicWidth);
            double scale = Math.min(widthScale, Math.abs(availableHeight / intrinsicHeight));
            // Adding 0.5 rounds to the nearest pixel before truncation, and padding is added back.
            super.onMeasure(MeasureSpec.makeMeasureSpec((int) ((intrinsicWidth * scale) + 0.5d) + horizontalPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) ((intrinsicHeight * scale) + 0.5d) + verticalPadding, MeasureSpec.EXACTLY));
        } else if (this.lockWidthRatio) {
            double intrinsicWidth = drawable.getIntrinsicWidth();
            if (intrinsicWidth > 0.0d) {
                double intrinsicHeight = drawable.getIntrinsicHeight();
                // The incoming width spec is kept, and the height follows the drawable's ratio.
                // Example: available width 300 and a 200x100 drawable give a height of 150 plus
                // vertical padding.
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (((availableWidth * intrinsicHeight) / intrinsicWidth) + 0.5d) + verticalPadding, MeasureSpec.EXACTLY));
                return;
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else if (this.lockHeightRatio) {
            double intrinsicHeight = drawable.getIntrinsicHeight();
            if (intrinsicHeight > 0.0d) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                // This mirrors the width-locked case: the height spec is kept, and the width is
                // availableHeight times intrinsicWidth over intrinsicHeight.
                super.onMeasure(MeasureSpec.makeMeasureSpec((int) (((availableHeight * intrinsicWidth) / intrinsicHeight) + 0.5d) + horizontalPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
                return;
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            // With neither lock bit set, the view measures like a plain ImageView.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
