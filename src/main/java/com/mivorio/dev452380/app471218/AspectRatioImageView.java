package com.mivorio.dev452380.app471218;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView whose size may be adjusted to keep the aspect ratio of its drawable, and which may
 * optionally limit its maximum size relative to the size of an ancestor view.
 */
public class AspectRatioImageView extends ImageView {

  private final boolean adjustWidth;
  private final boolean adjustHeight;

  private final int parentId;
  private final double widthRatio;
  private final double heightRatio;

  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs,
                              int defStyle) {
    super(context, attrs, defStyle);

    final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

    // Bit 1 of the adjust attribute turns on width adjustment and bit 2 height adjustment, so 3
    // adjusts both and 0 leaves the view as a plain ImageView.
    final int adjustWhat = a.getInt(R.styleable.AspectRatioImageView_adjust, 0);
    adjustWidth = ((adjustWhat & 1) == 1);
    adjustHeight = ((adjustWhat & 2) == 2);

    // A parent id of View.NO_ID means no ancestor limits the size; ratios of 1.0 on both axes
    // also turn the ancestor lookup off.
    parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
    widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
    heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

    a.recycle();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
    final int paddingH = getPaddingLeft() + getPaddingRight();
    final int paddingV = getPaddingTop() + getPaddingBottom();
    // The drawable is fitted inside the space left after padding; padding is added back when the
    // final measure specs are built.
    double maxWidth = widthSize - paddingH;
    double maxHeight = heightSize - paddingV;

    // The limit only ever shrinks maxWidth and maxHeight, never grows them; for example a 1000px
    // wide ancestor with a width ratio of 0.5 and 20px of horizontal padding caps maxWidth at 480.
    if ((parentId != View.NO_ID) && (widthRatio != 1.0 || heightRatio != 1.0)) {
      // 1) Get reference to the ancestor view that implements the limits
      // 2) Get the dimensions to match, and limit maxWidth and maxHeight

      View view;
      ViewParent node;

      // Walks up the view hierarchy to the first ancestor whose id matches; if none matches, the
      // measure spec sizes are used unchanged. The walk ends at the first parent that is not a
      // View, such as the window's root.
      for (node = getParent(); node instanceof View; node = node.getParent()) {
        view = (View) node;
        if (view.getId() == parentId) {

          ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
          double parentWidth = Double.NaN;
          double parentHeight = Double.NaN;

          if (layoutParams != null) {
            // First try to get them from regular layout params

            if (layoutParams.width > 0) {
              parentWidth = layoutParams.width;
            } else {
              parentWidth = view.getMeasuredWidth();
            }

            parentWidth *= widthRatio;
            parentWidth = parentWidth - paddingH;

            if (layoutParams.height > 0) {
              parentHeight = layoutParams.height;
            } else {
              parentHeight = view.getMeasuredHeight();
            }

            parentHeight *= heightRatio;
            parentHeight = parentHeight - paddingV;

            // A non-positive result, such as an unmeasured ancestor, is ignored so that it cannot
            // collapse the view to zero.
            if (parentWidth > 0 && maxWidth > parentWidth) {
              maxWidth = parentWidth;
            }

            if (parentHeight > 0 && maxHeight > parentHeight) {
              maxHeight = parentHeight;
            }
          }
          // Only the nearest ancestor with the id is used.
          break;
        }
      }
    }

    final Drawable d = getDrawable();
    if (d == null) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      return;
    }

    if (adjustWidth && adjustHeight) {
      double aWidth = d.getIntrinsicWidth();
      double aHeight = d.getIntrinsicHeight();
      // Drawables with no intrinsic size, such as color drawables, report -1, so the ratio cannot
      // be computed and normal measuring is used.
      if (aWidth <= 0 || aHeight <= 0) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        return;
      }

      double wRatio = Math.abs(maxWidth / aWidth);
      double hRatio = Math.abs(maxHeight / aHeight);

      // Scales by the smaller factor so that both sides fit; for a 200x100 drawable in a 400x400
      // space, the ratio is min(2, 4) = 2, which gives 400x200.
      double ratio = Math.min(wRatio, hRatio);

      aWidth *= ratio;
      aHeight *= ratio;

      // Adding 0.5 before the int cast rounds to the nearest pixel rather than truncating.
      heightMeasureSpec = MeasureSpec.makeMeasureSpec(
        ((int) (aHeight + 0.5)) + paddingV,
        MeasureSpec.EXACTLY);

      widthMeasureSpec = MeasureSpec.makeMeasureSpec(
        ((int) (aWidth + 0.5)) + paddingH,
        MeasureSpec.EXACTLY);
    } else if (adjustWidth) {
      double aWidth = d.getIntrinsicWidth();
      if (aWidth <= 0) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        return;
      }
      double aHeight = d.getIntrinsicHeight();
      // Width stays as given and the height follows the drawable's aspect ratio; for example a
      // maxWidth of 300 with a 200x100 drawable gives a height of 150 plus padding.
      heightMeasureSpec = MeasureSpec.makeMeasureSpec(
        ((int) (maxWidth * aHeight / aWidth + 0.5)) + paddingV,
        MeasureSpec.EXACTLY);
    } else if (adjustHeight) {
      double aHeight = d.getIntrinsicHeight();
      if (aHeight <= 0) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        return;
      }
      double aWidth = d.getIntrinsicWidth();
      // Height stays as given and the width follows the drawable's aspect ratio; for example a
      // maxHeight of 150 with a 200x100 drawable gives a width of 300 plus padding.
      widthMeasureSpec = MeasureSpec.makeMeasureSpec(
        ((int) (maxHeight * aWidth / aHeight + 0.5)) + paddingH,
        MeasureSpec.EXACTLY);
    }

    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
}
