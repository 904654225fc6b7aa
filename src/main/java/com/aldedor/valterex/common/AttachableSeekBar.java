/*
 * A SeekBar that keeps its own thumb and indicator drawables, reserves extra height for the
 * indicator and positions both from the current progress. The constructor installs
 * SeekBarChangeRelay as the real listener, so every progress change reaches onProgressRefresh
 * before any client listener. A size change goes through updateThumbPos, which places track, thumb
 * and indicator vertically. setThumbPos does the horizontal placement, and progress and RTL
 * changes reuse it with top set to Integer.MIN_VALUE so the current vertical bounds stay. Drawable
 * levels follow progress on a 0 to 10000 scale.
 */
package com.aldedor.valterex.common;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.aldedor.valterex.R;

/**
 * {@link android.widget.SeekBar} that draws an additional indicator drawable
 * attached above the thumb and moving along with it.
 */
public class AttachableSeekBar extends SeekBar {
  /**
   * Upper end of the Drawable level range; progress 30 of max 100 gives level 3000.
   */
  private static final int MAX_LEVEL = 10000;

  /**
   * Client listener, called by the relay after the thumb and indicator have been updated.
   */
  private OnSeekBarChangeListener changeListener;
  /**
   * Kept here because getThumb is overridden to return this field, and every layout method reads
   * it.
   */
  private Drawable thumb;
  private Drawable indicator;
  /**
   * Read from the style in the constructor. onMeasure clamps the active drawable's intrinsic size
   * into the range [min, max].
   */
  int minWidth, maxWidth;
  int minHeight, maxHeight;
  /**
   * When true, on a right-to-left layout with API 17 or later, setThumbPos mirrors the horizontal
   * position.
   */
  boolean mirrorForRtl;

  public AttachableSeekBar(Context context) {
    this(context, null);
  }

  public AttachableSeekBar(Context context, AttributeSet attrs) {
    this(context, attrs, R.attr.attachableSeekBarStyle);
  }

  public AttachableSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    // Calling the super method directly, since the override below only stores a client listener.
    // This keeps the relay as the listener the base class notifies.
    super.setOnSeekBarChangeListener(new SeekBarChangeRelay());

    TypedArray a = context.obtainStyledAttributes(
      attrs, R.styleable.AttachableSeekBar, defStyleAttr, R.style.Widget_AttachableSeekBar);

    // Each attribute falls back to the field's current value, which is 0 at this point.
    minWidth = a.getDimensionPixelSize(R.styleable.AttachableSeekBar_android_minWidth, minWidth);
    maxWidth = a.getDimensionPixelSize(R.styleable.AttachableSeekBar_android_maxWidth, maxWidth);
    minHeight = a.getDimensionPixelSize(R.styleable.AttachableSeekBar_android_minHeight, minHeight);
    maxHeight = a.getDimensionPixelSize(R.styleable.AttachableSeekBar_android_maxHeight, maxHeight);
    mirrorForRtl = a.getBoolean(R.styleable.AttachableSeekBar_android_mirrorForRtl, mirrorForRtl);

    // setIndicator derives a default thumb offset from the widths of the thumb and indicator. An
    // explicit thumbOffset attribute, read next, then overrides that default.
    setIndicator(a.getDrawable(R.styleable.AttachableSeekBar_indicator));
    setThumbOffset(a.getDimensionPixelOffset(R.styleable.AttachableSeekBar_android_thumbOffset, getThumbOffset()));

    a.recycle();
  }

  @Override
  protected synchronized void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    if (indicator != null) {
      // save and restore keep the translation from reaching anything drawn after the indicator.
      canvas.save();
      // Translate the padding. For the x, we need to allow the thumb to draw in its entire width
      canvas.translate(getPaddingLeft() - getThumbOffset(), getPaddingTop());
      indicator.draw(canvas);
      canvas.restore();
    }
  }

  @Override
  protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Width is the clamped track width. Height depends on the thumb and indicator. For example, a
    // 4 px track with a 20 px thumb and a 30 px indicator gives 50. A 20 px track with a 10 px
    // thumb and an 8 px indicator has a track centre at 10, which is below 5 + 8, so the height is
    // 15 + 8 = 23.
    int dw = 0;
    int dh = 0;
    Drawable d = getActiveDrawable();
    if (d != null) {
      dw = Math.max(minWidth, Math.min(maxWidth, d.getIntrinsicWidth()));
      int trackHeight = Math.max(minHeight, Math.min(maxHeight, d.getIntrinsicHeight()));
      dh = trackHeight;
      if (thumb != null) {
        dh = thumb.getIntrinsicHeight();
        if (dh > trackHeight) {
          // Thumb is taller than the track, the indicator is added on top of it
          if (indicator != null) dh += indicator.getIntrinsicHeight();
        } else if (indicator != null) {
          int th = indicator.getIntrinsicHeight();
          float thc = trackHeight / 2f;
          float thumbc = dh / 2f;
          if (thc < th + thumbc) dh = (int) (thumbc + thc) + th;
          else dh = trackHeight;
        } else dh = trackHeight;
      }
    }
    // Padding is added after the content size, and resolveSize then applies the parent's measure
    // spec.
    dw += getPaddingLeft() + getPaddingRight();
    dh += getPaddingTop() + getPaddingBottom();

    setMeasuredDimension(
      resolveSize(dw, widthMeasureSpec),
      resolveSize(dh, heightMeasureSpec));
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // Bounds are set only here and in the setters, so each new size needs a full vertical and
    // horizontal layout.
    updateThumbPos(w, h);
  }

  /**
   * Without a thumb nothing moves and no level is set, the indicator included.
   */
  private void onProgressRefresh(float scale, boolean fromUser) {
    if (thumb != null) {
      setThumbPos(getWidth(), getHeight(), scale, Integer.MIN_VALUE);
      // Since we draw translated, the drawable's bounds that it signals aren't the same that are used for touchable area.
      // We just need the correct relative position

      int level = (int) (scale * MAX_LEVEL);
      thumb.setLevel(level);
      if (indicator != null) indicator.setLevel(level);
      invalidate();
    }
  }

  private void updateThumbPos(int w, int h) {
    Drawable d = getActiveDrawable();
    Drawable thumb = this.thumb;
    int thumbHeight = thumb == null ? 0 : thumb.getIntrinsicHeight();
    // The max height does not incorporate padding,
    // whereas the height parameter does.
    int trackHeight = Math.min(maxHeight, h - getPaddingTop() - getPaddingBottom());
    int max = getMax();
    // A max of 0 or less gives scale 0 instead of dividing by zero.
    float scale = max > 0 ? getProgress() / (float) max : 0;
    // When the thumb is taller than the track, the track is centred in the thumb's band. With a 30
    // px thumb and a 10 px track, gap 10 trims 10 px from the top and bottom of the content box.
    if (thumbHeight > trackHeight) {
      if (thumb != null) setThumbPos(w, h, scale, 0);
      if (d != null) {
        // Canvas will draw w/ no vertical padding.
        int gapForCenteringTrack = (thumbHeight - trackHeight) / 2;
        d.setBounds(0, gapForCenteringTrack, w - getPaddingRight() - getPaddingLeft(),
          h - getPaddingBottom() - gapForCenteringTrack - getPaddingTop());
      }
    } else {
      // Otherwise the content is a band as tall as the taller of track and thumb, with room for
      // the indicator above it. Take availableH 40, indicator 12 and band 20: totalHeight is 40,
      // wantedCentering is 40, top is 30, and a 20 px track spans 20 to 40.
      int intrinsicTrackHeight = d == null ? 0 : d.getIntrinsicHeight();
      int maxHeight = Math.max(intrinsicTrackHeight, thumbHeight);
      int indicatorHeight = indicator == null ? 0 : indicator.getIntrinsicHeight();

      int availableH = h - getPaddingBottom() - getPaddingTop();
      int totalHeight = Math.max(availableH, indicatorHeight + maxHeight);
      int wantedCentering = (int) (totalHeight / 2f + availableH / 2f);

      float top = wantedCentering - maxHeight / 2f, mid;
      if (d != null) {
        mid = intrinsicTrackHeight / 2f;
        d.setBounds(0, (int) (top - mid), w - getPaddingRight() - getPaddingLeft(), (int) (top + mid));
      }
      if (thumb != null) {
        // In the example above, thumbStart is 0. setThumbPos then puts a 20 px thumb at 20 to 40
        // and the indicator directly above it.
        int thumbStart = availableH - wantedCentering;
        if (thumbHeight < intrinsicTrackHeight)
          thumbStart += (intrinsicTrackHeight - thumbHeight) / 2;
        setThumbPos(w, h, scale, thumbStart);
      }
    }
  }

  /**
   * left is the travel range: the usable width minus the wider drawable, plus twice the thumb
   * offset. Take a 200 px width with no padding, a 20 px thumb, a 30 px indicator and offset 15.
   * That gives left 200, and scale 0.5 gives trackX 100 and thumbX 105. onDraw's shift by -15 then
   * draws them at 85 and 90.
   */
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
  private void setThumbPos(int w, int h, float scale, int top) {
    int thumbWidth = thumb.getIntrinsicWidth();
    int barWidth = indicator == null ? 0 : indicator.getIntrinsicWidth();
    int left = w - getPaddingLeft() - getPaddingRight() - Math.max(thumbWidth, barWidth);
    left = left + getThumbOffset() * 2;
    int trackX = (int) (left * scale);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && getLayoutDirection() == LAYOUT_DIRECTION_RTL && mirrorForRtl) {
      trackX = left - trackX;
    }
    int thumbX = trackX;

    // Center the narrower of thumb and indicator on the wider one
    if (thumbWidth < barWidth) thumbX += (barWidth - thumbWidth) / 2;
    else if (barWidth < thumbWidth) trackX += (thumbWidth - barWidth) / 2;

    // The Integer.MIN_VALUE sentinel means horizontal only: both drawables keep their current top
    // and bottom.
    if (top == Integer.MIN_VALUE) {
      Rect bounds = thumb.getBounds();
      thumb.setBounds(thumbX, bounds.top, thumbX + thumbWidth, bounds.bottom);
      if (indicator != null) {
        bounds = indicator.getBounds();
        indicator.setBounds(trackX, bounds.top, trackX + barWidth, bounds.bottom);
      }
    } else {
      // bottom is the content height left below top. If the thumb does not fit, it is pinned at
      // top and the indicator keeps its old bounds. Otherwise the thumb sits on the bottom edge
      // with the indicator directly above.
      int bottom = h - getPaddingTop() - getPaddingBottom() - top;
      int thumbHeight = thumb.getIntrinsicHeight();
      if (thumbHeight >= bottom)
        thumb.setBounds(thumbX, top, thumbX + thumbWidth, top + thumb.getIntrinsicHeight());
      else {
        int thumbTop = bottom - thumbHeight;
        thumb.setBounds(thumbX, thumbTop, thumbX + thumbWidth, thumbTop + thumbHeight);
        if (indicator != null)
          indicator.setBounds(trackX, thumbTop - indicator.getIntrinsicHeight(), trackX + barWidth, thumbTop);
      }
    }
  }

  /**
   * Track drawable used for measuring and layout, chosen by the current indeterminate mode.
   */
  private Drawable getActiveDrawable() {
    return isIndeterminate()
      ? getIndeterminateDrawable()
      : getProgressDrawable();
  }

  @Override
  public Drawable getThumb() {
    return thumb;
  }

  @Override
  public void setThumb(Drawable thumb) {
    // Only replacing an existing thumb with a different one triggers a re-layout here; the first
    // thumb is positioned when a size arrives.
    super.setThumb(thumb);
    if (thumb != null) {
      setDefaultThumbOffset(thumb, indicator);
      int max = getMax();
      thumb.setLevel(max > 0 ? (int) ((getProgress() / (float) max) * MAX_LEVEL) : 0);
    }
    boolean invalidate = this.thumb != null && thumb != this.thumb;
    this.thumb = thumb;
    invalidate();
    if (invalidate) updateThumbPos(getWidth(), getHeight());
  }

  public Drawable getIndicator() {
    return indicator;
  }

  /**
   * The callback on the new indicator lets its invalidations reach this view; verifyDrawable
   * accepts them. When an indicator is replaced, a change in intrinsic height requests a new
   * layout, because onMeasure counts that height.
   */
  public void setIndicator(Drawable indicator) {
    boolean invalidate = false;
    if (this.indicator != null && indicator != this.indicator) {
      this.indicator.setCallback(null);
      invalidate = true;
    }
    setDefaultThumbOffset(thumb, indicator);
    if (indicator != null) {
      indicator.setCallback(this);
      int max = getMax();
      indicator.setLevel(max > 0 ? (int) ((getProgress() / (float) max) * MAX_LEVEL) : 0);
      if (invalidate && indicator.getIntrinsicHeight() != this.indicator.getIntrinsicHeight())
        requestLayout();
    }
    this.indicator = indicator;
    invalidate();
    if (invalidate) {
      updateThumbPos(getWidth(), getHeight());
      if (indicator != null && indicator.isStateful()) indicator.setState(getDrawableState());
    }
  }

  /**
   * Sets the thumb offset to half the width of the wider of thumb and indicator.
   */
  private void setDefaultThumbOffset(Drawable thumb, Drawable indicator) {
    // The offset is half the wider of the two drawables: a 20 px thumb with a 30 px indicator
    // gives 15. Without a thumb the offset is left unchanged.
    if (thumb == null) return;
    int w = thumb.getIntrinsicWidth();
    if (indicator != null) w = Math.max(w, indicator.getIntrinsicWidth());
    setThumbOffset(w / 2);
  }

  @Override
  protected boolean verifyDrawable(Drawable who) {
    // Without this check, invalidations coming from the indicator's own callback would not redraw
    // the view.
    return who == indicator || super.verifyDrawable(who);
  }

  @Override
  public void jumpDrawablesToCurrentState() {
    super.jumpDrawablesToCurrentState();
    if (indicator != null)
      indicator.jumpToCurrentState();
  }

  @Override
  protected void drawableStateChanged() {
    super.drawableStateChanged();
    // Gives the indicator the same states, such as pressed, as the view, whenever it is stateful.
    if (indicator != null && indicator.isStateful()) indicator.setState(getDrawableState());
  }

  @Override
  public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
    // Deliberately does not call super, so the relay installed in the constructor stays attached.
    this.changeListener = l;
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
  @Override
  public void onRtlPropertiesChanged(int layoutDirection) {
    super.onRtlPropertiesChanged(layoutDirection);

    // Repositions only horizontally for the new direction, and skips this before the view has a
    // non-zero size.
    int max = getMax();
    float scale = max > 0 ? getProgress() / (float) max : 0;
    if (thumb != null) {
      int width = getWidth();
      int height = getHeight();
      if (width <= 0 || height <= 0) return;
      setThumbPos(width, height, scale, Integer.MIN_VALUE);
      invalidate();
    }
  }

  /**
   * Static and stateless, so it reaches each bar's state through the SeekBar argument. The cast
   * holds because only the constructor above installs it.
   */
  private static class SeekBarChangeRelay implements OnSeekBarChangeListener {
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      AttachableSeekBar that = (AttachableSeekBar) seekBar;
      int max = that.getMax();
      that.onProgressRefresh(max > 0 ? (float) progress / (float) max : 0, fromUser);
      if (that.changeListener != null)
        that.changeListener.onProgressChanged(seekBar, progress, fromUser);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
      AttachableSeekBar that = (AttachableSeekBar) seekBar;
      if (that.changeListener != null)
        that.changeListener.onStartTrackingTouch(seekBar);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
      AttachableSeekBar that = (AttachableSeekBar) seekBar;
      if (that.changeListener != null)
        that.changeListener.onStopTrackingTouch(seekBar);
    }
  }
}
