package com.pribenix.singgasong.photo.jattdiclip2;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that can size one or both sides from the drawable's intrinsic aspect ratio, optionally
 * capped at a fraction of a chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView {
    private final int parentId;
    private final boolean lockWidthRatio;
    private final boolean lockHeightRatio;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attributeSet) {
        this(context,attributeSet,0);
    }

    public AspectRatioImageView(Context context, AttributeSet attributeSet, int defStyle){
        super(context,attributeSet,defStyle);
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attributeSet, R.styleable.AspectRatioImageView, defStyle, 0);
        // Attribute 0 is a bit mask: bit 1 sets lockWidthRatio, bit 2 sets lockHeightRatio, and
        // value 3 sets both.
        this.lockWidthRatio=(obtainStyledAttributes.getInt(0,0) & 1) == 1 ;
        this.lockHeightRatio=(obtainStyledAttributes.getInt(0,0) & 2) == 2 ;
        // -1 means no ancestor, and the ancestor cap is skipped.
        this.parentId=obtainStyledAttributes.getResourceId(2, -1);
        // Both ratios default to 1.0, and when both are 1.0 the ancestor lookup is skipped
        // entirely.
        this.widthRatio=(double) obtainStyledAttributes.getFloat(3, 1.0f);
        this.heightRatio=(double) obtainStyledAttributes.getFloat(1, 1.0f);
        obtainStyledAttributes.recycle();
    }

    @Override
    protected void onMeasure(int i, int i2) {
        double d;
        double d2;
        // Holds the total horizontal padding (left plus right); paddingTop holds the total
        // vertical padding. Both are removed from the spec sizes to get the content area.
        int paddingLeft = getPaddingRight() + getPaddingLeft();
        double size3 = MeasureSpec.getSize(i) - paddingLeft;
        int paddingTop = getPaddingTop() + getPaddingBottom();
        double size4 = MeasureSpec.getSize(i2) - paddingTop;
        // Limit the available size by a fraction of the given ancestor's size
        if (!(this.parentId == -1 || (this.widthRatio == 1.0d && this.heightRatio == 1.0d))) {
            // Only the nearest ancestor with a matching id is used; the loop stops there even if
            // its layout params are null.
            for (View parent = (View) getParent(); parent != null; parent = (View) parent.getParent()) {
                if (parent.getId() == this.parentId) {
                    ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
                    if (layoutParams != null) {
                        // A positive fixed layout width wins; for MATCH_PARENT or WRAP_CONTENT the
                        // ancestor's last measured width is used. Example: width 1000, ratio 0.5,
                        // padding 20 gives a cap of 480.
                        double measuredWidth = layoutParams.width > 0 ? layoutParams.width : parent.getMeasuredWidth();
                        d = (measuredWidth * this.widthRatio) - paddingLeft;
                        if (layoutParams.height > 0) {
                            d2 = (layoutParams.height * this.heightRatio) - paddingTop;
                        } else {
                            double measuredHeight = parent.getMeasuredHeight();
                            d2 = (measuredHeight * this.heightRatio) - paddingTop;
                        }
                        // A cap can only shrink the available size; a non-positive cap, such as
                        // from an unmeasured ancestor, is ignored.
                        if (d > 0.0d && size3 > d) {
                            size3 = d;
                        }
                        if (d2 > 0.0d && size4 > d2) {
                            size4 = d2;
                        }
                    }
                    break;
                }
            }
        }
        Drawable drawable = getDrawable();
        if (drawable == null) {
            super.onMeasure(i, i2);
        } else if (this.lockWidthRatio && this.lockHeightRatio) {
            double intrinsicWidth = drawable.getIntrinsicWidth();
            double intrinsicHeight = drawable.getIntrinsicHeight();
            // Drawables without an intrinsic size report values of 0 or less, so measuring falls
            // back to the default.
            if (intrinsicWidth <= 0.0d || intrinsicHeight <= 0.0d) {
                super.onMeasure(i, i2);
                return;
            }
            double abs = Math.abs(size3 / intrinsicWidth);
            // Scale by the smaller factor so the image fits both sides. Example: 600x400
            // available, 300x300 drawable gives factors 2 and 1.33, so 400x400.
            double min = Math.min(abs, Math.abs(size4 / intrinsicHeight));
            // Adding 0.5 rounds to the nearest pixel before truncation, and padding is added back.
            // 1073741824 is MeasureSpec.EXACTLY.
            super.onMeasure(MeasureSpec.makeMeasureSpec((int) ((intrinsicWidth * min) + 0.5d) + paddingLeft, 1073741824), MeasureSpec.makeMeasureSpec((int) ((intrinsicHeight * min) + 0.5d) + paddingTop, 1073741824));
        } else if (this.lockWidthRatio) {
            double intrinsicWidth2 = drawable.getIntrinsicWidth();
            if (intrinsicWidth2 > 0.0d) {
                double intrinsicHeight2 = drawable.getIntrinsicHeight();
                // The width spec passes through unchanged, and the height follows the drawable's
                // ratio. Example: 300 content width, 200x100 drawable gives 150 plus padding.
                super.onMeasure(i, MeasureSpec.makeMeasureSpec((int) (((size3 * intrinsicHeight2) / intrinsicWidth2) + 0.5d) + paddingTop, 1073741824));
                return;
            }
            super.onMeasure(i, i2);
        } else if (this.lockHeightRatio) {
            double intrinsicHeight3 = drawable.getIntrinsicHeight();
            if (intrinsicHeight3 > 0.0d) {
                double intrinsicWidth3 = drawable.getIntrinsicWidth();
                // Mirror of the width case: the height spec is kept and the width is derived from
                // the available content height.
                super.onMeasure(MeasureSpec.makeMeasureSpec((int) (((size4 * intrinsicWidth3) / intrinsicHeight3) + 0.5d) + paddingLeft, 1073741824), i2);
                return;
            }
            super.onMeasure(i, i2);
        } else {
            super.onMeasure(i, i2);
        }
    }
}
