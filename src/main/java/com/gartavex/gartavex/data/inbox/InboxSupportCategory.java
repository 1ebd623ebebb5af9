/*
 * Immutable pairing of a category title with the providers grouped under it, built by
 * InboxSupportData.
 */
package com.gartavex.gartavex.data.inbox;

public class InboxSupportCategory {
    public final String title;
    public final InboxSupportProvider[] providers;

    public InboxSupportCategory(String title, InboxSupportProvider[] providers){
        this.title = title;
        this.providers = providers;
    }
}
