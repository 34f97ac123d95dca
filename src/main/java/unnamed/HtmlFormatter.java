/*
 * Turns an HTML string into styled text for display. formatHtml parses it with the platform
 * parser, then rewrites the spans. Each bullet becomes a CircleBulletSpan sized from dp, and each
 * quote gets a fresh QuoteSpan plus bold italic. The text under each image is deleted. The result
 * is a new SpannableStringBuilder built from the parsed text.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.text.style.ImageSpan;
import android.text.style.QuoteSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;

import kotlin.jvm.internal.Intrinsics;

public final class HtmlFormatter {
  public static final HtmlFormatter.HtmlSpanner helper = new HtmlFormatter.HtmlSpanner((byte) 0);

  /**
   * Static entry point that forwards to HtmlSpanner.
   */
  public static final SpannableStringBuilder formatHtml(String rawHtml, Resources resources) {
    return HtmlFormatter.HtmlSpanner.formatHtml(rawHtml, resources);
  }

  public static final class HtmlSpanner {
    public static SpannableStringBuilder formatHtml(String rawHtml, Resources resources) {
      Intrinsics.checkNotNullParameter(rawHtml, "rawHtml");
      Intrinsics.checkNotNullParameter(resources, "resources");
      // From API 24 the flags value 0 (legacy mode) is used with no tag handler; older versions
      // parse with PromoHtmlTagHandler instead.
      CharSequence spanned = (CharSequence) (Build.VERSION.SDK_INT >= 24 ? Html.fromHtml(rawHtml, 0) : Html.fromHtml(rawHtml, null, (Html.TagHandler) (new PromoHtmlTagHandler())));
      SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(spanned);
      // The span array is a snapshot, so replacing spans inside the loop does not change which
      // spans are visited. Each replacement covers the same range as the span it replaces.
      Object[] spans = spannableStringBuilder.getSpans(0, spannableStringBuilder.length(), BulletSpan.class);
      Intrinsics.checkNotNullExpressionValue(spans, "bulletSpans");
      int index = 0;
      for (int count = spans.length; index < count; ++index) {
        Object span = spans[index];
        int spanStart = spannableStringBuilder.getSpanStart(span);
        int spanEnd = spannableStringBuilder.getSpanEnd(span);
        spannableStringBuilder.removeSpan(span);
        // defaults 4 leaves bits 1 and 2 clear, so the given 3dp radius and 8dp gap are used. For
        // example, at density 3 these become 9px and 24px, giving a leading margin of 2*9+24 = 42px.
        spannableStringBuilder.setSpan(new CircleBulletSpan(dpToPx(3, resources), dpToPx(8, resources), 4), spanStart, spanEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
      }
      spans = spannableStringBuilder.getSpans(0, spannableStringBuilder.length(), QuoteSpan.class);
      Intrinsics.checkNotNullExpressionValue(spans, "blockquoteSpans");
      index = 0;
      for (int count = spans.length; index < count; ++index) {
        Object span = spans[index];
        int spanStart = spannableStringBuilder.getSpanStart(span);
        int spanEnd = spannableStringBuilder.getSpanEnd(span);
        spannableStringBuilder.removeSpan(span);
        // Both new spans use the quote's original range, so the quoted text appears in bold italic
        // beside the default quote stripe.
        spannableStringBuilder.setSpan(new QuoteSpan(), spanStart, spanEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), spanStart, spanEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
      }
      spans = spannableStringBuilder.getSpans(0, spannableStringBuilder.length(), ImageSpan.class);
      Intrinsics.checkNotNullExpressionValue(spans, "imageSpans");
      index = 0;
      // Positions are read afresh for each image, so text already deleted for earlier images does
      // not leave stale offsets.
      for (int count = spans.length; index < count; ++index) {
        Object span = spans[index];
        spannableStringBuilder.delete(spannableStringBuilder.getSpanStart(span), spannableStringBuilder.getSpanEnd(span));
      }
      return spannableStringBuilder;
    }

    private static int dpToPx(int dp, Resources resources) {
      // The cast truncates, so 3dp at density 2.625 gives 7.875, which becomes 7px.
      return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) dp, resources.getDisplayMetrics());
    }

    private HtmlSpanner() {
    }

    public HtmlSpanner(byte marker) {
      this();
    }
  }
}
