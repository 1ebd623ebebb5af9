/*
 * A row holding a link preview summary, tagged with one of two link types by the constructor flag.
 * Equality and hash use only that type and the summary's URL text, so a new summary object for the
 * same URL still matches an older row.
 */
package com.gartavex.gartavex.twilio.tickets.messages;

import com.gartavex.gartavex.network.LinkSummaryStore;

public class LinkRow extends Row {
    public final LinkSummaryStore.Summary summary;
    private final Type type;

    public LinkRow(LinkSummaryStore.Summary _summary, boolean sendertype) {
        summary = _summary;
        // A true flag gives RECEIVERLINK and false gives SENDERLINK.
        this.type = sendertype? Type.RECEIVERLINK : Type.SENDERLINK;
    }

    @Override
    public Type getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LinkRow)) return false;

        LinkRow linkRow = (LinkRow) o;

        if (type != linkRow.type) return false;
        // The same summary object, including both being null, counts as equal before any URL text
        // is compared.
        if (summary == linkRow.summary) return true;
        if (summary == null) return false;
        if (linkRow.summary == null) return false;
        return summary.url.contentEquals(linkRow.summary.url);
    }

    @Override
    public int hashCode() {
        int result = summary != null ? summary.url.hashCode() : 0;
        result = 31 * result + type.hashCode();
        return result;
    }
}
