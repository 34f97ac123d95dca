/*
 * Html tag handler that turns each li element into a bulleted paragraph. An opening li leaves a
 * zero-length Bullet marker at the current end. The matching closing li appends a blank line,
 * finds the marker, removes it and sets a BulletSpan from the marker's start to the new end. Other
 * tags are ignored.
 */
package unnamed;

import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.style.BulletSpan;

import org.xml.sax.XMLReader;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;

public final class PromoHtmlTagHandler implements Html.TagHandler {

    @Override
    public final void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(output, "output");
        Intrinsics.checkNotNullParameter(xmlReader, "xmlReader");
        if (Intrinsics.areEqual(tag, "li") && opening) {
            // Sets a zero-length Bullet marker with SPAN_MARK_MARK. It stays at this
            // offset while item text is appended, recording where the item starts.
            output.setSpan(new Bullet(), output.length(), output.length(), Spanned.SPAN_MARK_MARK);
        }
        Object[] spans;
        int spanStart;
        if (Intrinsics.areEqual(tag, "li") && !opening) {
            // The blank line is appended first so that it falls inside the bullet span.
            output.append("\n\n");
            spans = output.getSpans(0, output.length(), Bullet.class);
            Intrinsics.checkNotNullExpressionValue(spans, "output.getSpans(0, outpu\u2026ngth, Bullet::class.java)");
            // Only the first marker is used, and it is removed, so the next item starts with a
            // fresh one.
            Bullet bullet = (Bullet) ArraysKt.firstOrNull(spans);
            if (bullet != null) {
                spanStart = output.getSpanStart(bullet);
                output.removeSpan(bullet);
                if (spanStart != output.length()) {
                    output.setSpan(new BulletSpan(), spanStart, output.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }
            }
        }
    }

    /**
     * Empty marker type whose only use is to locate the item start through getSpans.
     */
    public static final class Bullet {
    }
}
