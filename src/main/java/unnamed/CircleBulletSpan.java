/*
 * Draws a filled circle bullet in a paragraph's leading margin and reserves a margin of twice the
 * radius plus the gap. The bullet is drawn only on the line where the span starts. On
 * hardware-accelerated canvases a circle path is built once and drawn translated; otherwise
 * drawCircle is used.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;

import kotlin.jvm.internal.Intrinsics;

public final class CircleBulletSpan implements LeadingMarginSpan {
  public static final CircleBulletSpan.CircleBulletSpanFactory factory = new CircleBulletSpan.CircleBulletSpanFactory((byte) 0);
  /**
   * Radius of the bullet in pixels.
   */
  private final int bulletSize;
  private final int gapWidth;
  private final int style;
  /**
   * Circle centred at the origin, created on the first accelerated draw and then reused.
   */
  private Path path;

  @Override
  public final int getLeadingMargin(boolean first) {
    // The margin is the same for every line; for example, radius 9 and gap 24 give 42.
    return this.bulletSize * 2 + this.gapWidth;
  }

  @Override
  public final void drawLeadingMargin(Canvas canvas, Paint paint, int x, int dir, int top, int baseline, int bottom, CharSequence text, int start, int end, boolean first, Layout layout) {
    float y;
    Intrinsics.checkNotNullParameter(canvas, "canvas");
    Intrinsics.checkNotNullParameter(paint, "paint");
    Intrinsics.checkNotNullParameter(text, "text");
    // Lines after the first in the span get the margin but no bullet. The text must be Spanned, or
    // the cast fails.
    if (((Spanned) text).getSpanStart(this) == start) {
      // The caller's paint style is restored after drawing.
      Paint.Style style = paint.getStyle();
      paint.setStyle(Paint.Style.FILL);
      if (layout != null) {
        int line = layout.getLineForOffset(start);
        // With a layout, the bullet sits two radii above the baseline: baseline 100 and radius 9
        // give y 82. Without a layout, it is centred between top and bottom.
        y = (float) layout.getLineBaseline(line) - (float) this.bulletSize * 2.0F;
      } else {
        y = (float) (top + bottom) / 2.0F;
      }

      // dir is 1 or -1 for the paragraph direction, so the centre lies one radius inside the
      // margin; x 0 with radius 9 gives 9.
      float cx = (float) (x + dir * this.bulletSize);
      if (canvas.isHardwareAccelerated()) {
        Path circlePath;
        if (this.path == null) {
          this.path = new Path();
          circlePath = this.path;
          if (circlePath == null) {
            Intrinsics.throwNpe();
          }

          circlePath.addCircle(0.0F, 0.0F, (float) this.bulletSize, Path.Direction.CW);
        }

        // save and restore undo the translation so later drawing on the canvas is unaffected.
        canvas.save();
        canvas.translate(cx, y);
        circlePath = this.path;
        if (circlePath == null) {
          Intrinsics.throwNpe();
        }

        canvas.drawPath(circlePath, paint);
        canvas.restore();
      } else {
        canvas.drawCircle(cx, y, (float) this.bulletSize, paint);
      }

      paint.setStyle(style);
    }

  }

  private CircleBulletSpan(int bulletSize, int gapWidth) {
    this.bulletSize = bulletSize;
    this.gapWidth = gapWidth;
    this.style = 0;
  }

  // Bits 1 and 2 of defaults select the default bullet size and gap width.
  public CircleBulletSpan(int bulletSize, int gapWidth, int defaults) {
    // For example, defaults 7 gives radius 4 and gap 2, and bit 4 has no effect.
    this((defaults & 1) != 0 ? 4 : bulletSize, (defaults & 2) != 0 ? 2 : gapWidth);
  }

  public CircleBulletSpan() {
    this(0, 0, 7);
  }

  public static final class CircleBulletSpanFactory {
    private CircleBulletSpanFactory() {
    }

    public CircleBulletSpanFactory(byte marker) {
      this();
    }
  }
}
