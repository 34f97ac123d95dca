/*
 * Turns one primary colour string into a small palette and caches each palette by that string.
 * forPrimaryColour looks the string up in a static map and, on a miss, builds a new instance. The
 * constructor parses the colour, splits it into hue, saturation and value, and builds highlight,
 * mid-tone and background colours that keep the hue and a reduced saturation but change the value.
 * The highlight value comes from the theme, while mid-tone and background use fixed values.
 * clearCache empties the map so later calls rebuild.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;

import java.util.Hashtable;
import java.util.Map;

/**
 * Colours for an artist, derived from its primary colour.
 */
public class ArtistColours {
    private static final Logger logger = new Logger(ArtistColours.class.getSimpleName());
    private final Logger log = new Logger(this);

    /**
     * Keyed by the exact string passed in, so "#FF0000" and "#ff0000" are parsed and cached as
     * separate entries.
     */
    private final static Map<String, ArtistColours> cache = new Hashtable<String, ArtistColours>();

    public final String primaryColourString;
    public final Integer primaryColour;

    public final Integer highlightColour;
    public final Integer midTone;

    public final Integer background;

    @SuppressLint("NewApi")
    private ArtistColours(String primaryColourString, Context context) {
        this.primaryColourString = primaryColourString;

        try {
            this.primaryColour = Color.parseColor(primaryColourString);
        } catch (IllegalArgumentException e) {
            if (this.log.isWarnEnabled())
                this.log.warn("unparseable primaryColourString '" + primaryColourString + "'", e);

            // Rethrown after logging, so forPrimaryColour never reaches its put and nothing is
            // cached for an unparseable string.
            throw e;
        }

        // generate other colours from primary colour

        // analyse HSV

        float[] primaryHSV = new float[3];

        // colorToHSV fills hue in degrees from 0 to 360, and saturation and value from 0 to 1;
        // #3366CC gives 220, 0.75, 0.8.
        Color.colorToHSV(this.primaryColour, primaryHSV);

        float primaryHue = primaryHSV[0];
        float primarySaturation = primaryHSV[1];
        float primaryValue = primaryHSV[2];

        if (this.log.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder(256);

            sb.append("primary colour ").append(primaryColourString).append(" hsv: ").append(primaryHue).append(", ").append(primarySaturation).append(", ").append(primaryValue);
        }

        final float saturationVariance = 1.6F;

        // Every derived colour uses this lower saturation; for #3366CC, 0.75 / 1.6 = 0.46875.
        float useSaturation = primarySaturation / saturationVariance;

        if (this.log.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder(256);

            sb.append("all colours use saturation: ").append(useSaturation).append(" (").append(primarySaturation).append("/").append(saturationVariance).append(")");
        }

        float secondaryValue = primaryValue;
        float tertiaryValue;

        // the highlight value comes from the theme; the primary value is kept if it can't be read
        try (ThemeUtils.ThemeSession session = ThemeUtils.obtainThemeSession(context)) {
            // Reads the float at index 0 of the session's attributes, passing primaryValue as the
            // default.
            secondaryValue = session.getAttributes().getFloat(0, primaryValue);
        } catch (Throwable t) {
            if (this.log.isWarnEnabled())
                this.log.warn("ArtistColours()", "Error getting highlight variance from theme", t);
        }

        // get secondary colours

        this.highlightColour = Color.HSVToColor(new float[]{primaryHue, useSaturation, secondaryValue});

        if (this.log.isDebugEnabled())
            new StringBuilder("primaryColourString: ").append(primaryColourString).append(", determined highlight from highlightV '").append(secondaryValue).append("': ").append(ColourUtils.formatColour(this.highlightColour));

        tertiaryValue = 0.16F;

        // The fixed value 0.16 makes the mid-tone dark whatever the primary's brightness; #3366CC
        // gives roughly HSV(220, 0.47, 0.16).
        this.midTone = Color.HSVToColor(new float[]{primaryHue, useSaturation, tertiaryValue});

        if (this.log.isDebugEnabled())
            new StringBuilder("primaryColourString: ").append(primaryColourString).append(", determined midTone: ").append(ColourUtils.formatColour(this.midTone));

        float quaternaryValue = 0.1F;

        // Value 0.1 keeps the background darker than the mid-tone while sharing its hue and
        // saturation.
        this.background = Color.HSVToColor(new float[]{primaryHue, useSaturation, quaternaryValue});

        if (this.log.isDebugEnabled()) {
            new StringBuilder("primaryColourString: ").append(primaryColourString).append(", determined background: ").append(ColourUtils.formatColour(this.background));
        }
    }

    public static final ArtistColours forPrimaryColour(String primaryColourString, Context context) {
        ArtistColours cached = cache.get(primaryColourString);

        if (cached == null) {
            if (logger.isDebugEnabled()) {
                StringBuilder sb = new StringBuilder(256);

                sb.append("ArtistColours cache miss for primary colour: '").append(primaryColourString).append("', generating...");
            }

            // A throwing constructor skips the put below, so the next call with the same string
            // tries again.
            cached = new ArtistColours(primaryColourString, context);

            cache.put(primaryColourString, cached);

            if (logger.isDebugEnabled()) {
                StringBuilder sb = new StringBuilder(256);
                sb.append("ArtistColours generated and cached for '").append(primaryColourString).append("'.");
            }
        } else {
            if (logger.isDebugEnabled()) {
                StringBuilder sb = new StringBuilder(256);

                sb.append("ArtistColours cache hit for primary colour: '").append(primaryColourString).append("'");
            }
        }

        return cached;
    }

    public static final ArtistColours forPrimaryColourInt(int primaryColour, Context context) {
        // The cache key is the string ColourUtils.formatColour returns, and that string must be
        // accepted by Color.parseColor or the constructor throws.
        return forPrimaryColour(ColourUtils.formatColour(primaryColour), context);
    }

    public static final void clearCache() {
        cache.clear();
    }

    @Override
    public String toString() {
        return
                "primary: " + ColourUtils.formatColour(this.primaryColour) + " (" + this.primaryColourString + "), highlight: " + ColourUtils.formatColour(this.highlightColour) + ", midTone: " + ColourUtils.formatColour(this.midTone) + ", background: " + ColourUtils.formatColour(this.background);
    }
}
