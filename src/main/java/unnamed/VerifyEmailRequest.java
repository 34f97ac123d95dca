package unnamed;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Body of a request to send the e-mail verification mail again, for a channel.
 */
public class VerifyEmailRequest {
    public String channelUniqueName;
    public String redirectUrl;

    public VerifyEmailRequest(String channelUniqueName, String redirectUrl) {
        this.channelUniqueName = channelUniqueName;
        this.redirectUrl = redirectUrl;
    }

    /** Kotlin-style defaults: bit 2 of mask leaves redirectUrl null. */
    public VerifyEmailRequest(String channelUniqueName, String redirectUrl, int mask, DefaultConstructorMarker marker) {
        this(channelUniqueName, (mask & 2) != 0 ? null : redirectUrl);
    }
}
