package unnamed;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An ISO 8601 duration as Play reports subscription and trial periods ("P1M", "P1Y", "P30D",
 * "P1W", "PT240S"). Weeks count as 7 days; a time part is kept but adds no days.
 */
public final class IsoPeriod {
    private static final Pattern PATTERN = Pattern.compile(
            "P(?:(\\d+)Y)?(?:(\\d+)M)?(?:(\\d+)W)?(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?)?");

    private final String iso;
    private final int years;
    private final int months;
    private final int days;
    private final int seconds;

    private IsoPeriod(String iso, int years, int months, int days, int seconds) {
        this.iso = iso;
        this.years = years;
        this.months = months;
        this.days = days;
        this.seconds = seconds;
    }

    /**
     * @throws IllegalArgumentException when the text is not an ISO 8601 duration
     */
    public static IsoPeriod parse(String iso) {
        Matcher matcher = iso != null ? PATTERN.matcher(iso.trim()) : null;
        if (matcher == null || !matcher.matches() || iso.trim().equals("P") || iso.trim().endsWith("T")) {
            throw new IllegalArgumentException("not an ISO 8601 period: '" + iso + "'");
        }
        int seconds = number(matcher, 5) * 3600 + number(matcher, 6) * 60 + number(matcher, 7);
        return new IsoPeriod(iso.trim(), number(matcher, 1), number(matcher, 2),
                number(matcher, 3) * 7 + number(matcher, 4), seconds);
    }

    private static int number(Matcher matcher, int group) {
        String value = matcher.group(group);
        return value != null ? Integer.parseInt(value) : 0;
    }

    public int getYears() {
        return years;
    }

    /**
     * Months including whole years, so "P1Y" gives 12.
     */
    public int getMonths() {
        return years * 12 + months;
    }

    public int getDays() {
        return days;
    }

    public int getSeconds() {
        return seconds;
    }

    @Override
    public String toString() {
        return iso;
    }
}
