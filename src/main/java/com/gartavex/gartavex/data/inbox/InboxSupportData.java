/*
 * Groups support ticket records from a JSON "data" array into categories, each holding providers,
 * each holding tickets. The constructor first fills private mutable Category and Provider buckets
 * in first-seen order, then converts them into immutable InboxSupportCategory,
 * InboxSupportProvider and InboxSupportTicket arrays.
 */
package com.gartavex.gartavex.data.inbox;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class InboxSupportData {
    public final InboxSupportCategory[] categories;

    /**
     * Each category is matched by its id and each provider by its internalId, using a linear
     * search. A record without a serviceProvider or its category is skipped. A missing "data"
     * array yields zero categories.
     */
    public InboxSupportData(JSONObject json) {
        // List order is the order in which each category id first appears, and the output keeps
        // that order.
        ArrayList<Category> categories = new ArrayList<>();
        JSONArray ticketRecordArray = json.optJSONArray("data");

        if (ticketRecordArray != null) {
            int ticketRecordCount = ticketRecordArray.length();
            for (int ii = 0; ii < ticketRecordCount; ii++) {
                JSONObject ticketJSON = ticketRecordArray.optJSONObject(ii);
                if (ticketJSON != null) {
                    InboxTicketRecord ticketRec = new InboxTicketRecord(ticketJSON);
                    if (ticketRec.serviceProvider == null || ticketRec.serviceProvider.category == null) {
                        continue;
                    }
                    Category cat = null;
                    for (Category category: categories) {
                        if (category.category.id == ticketRec.serviceProvider.category.id) {
                            cat = category;
                            break;
                        }
                    }
                    if (cat == null) {
                        // A new bucket takes its category object, and so its name, from the first
                        // record with that id; later records with the same id but another name do
                        // not change it.
                        cat = new Category(ticketRec);
                        categories.add(cat);
                    }
                    Provider ticketProvider = null;
                    // The provider search runs only inside the matched category, so one internalId
                    // seen under two categories gets a separate bucket in each. For example,
                    // records A (category 5, provider 9), B (category 7, provider 9) and C
                    // (category 5, provider 9) give category 5 with provider 9 holding A and C,
                    // and category 7 with provider 9 holding B.
                    for (Provider provider: cat.providers) {
                        if (provider.provider.internalId == ticketRec.serviceProvider.internalId) {
                            ticketProvider = provider;
                            break;
                        }
                    }
                    if (ticketProvider == null) {
                        ticketProvider = new Provider(ticketRec);
                        cat.providers.add(ticketProvider);
                    }
                    // Tickets keep their order from the data within each provider.
                    ticketProvider.tickets.add(ticketRec);
                }
            }
        }
        // Second pass: copies the buckets into the public immutable types without reordering them.
        ArrayList<InboxSupportCategory> inboxSupportCategoryArrayList = new ArrayList<>();
        for (Category category: categories) {
            ArrayList<InboxSupportProvider> inboxSupportProviderArrayList = new ArrayList<>();
            for (Provider provider: category.providers) {
                ArrayList<InboxSupportTicket> inboxSupportTicketArrayList = new ArrayList<>();
                for (InboxTicketRecord ticketRecord: provider.tickets) {
                    inboxSupportTicketArrayList.add(new InboxSupportTicket(ticketRecord));
                }
                InboxSupportTicket[] inboxSupportTickets = inboxSupportTicketArrayList.toArray(new InboxSupportTicket[0]);
                // The provider's internalId becomes the InboxSupportProvider id, and its name
                // becomes the providerName.
                inboxSupportProviderArrayList.add(new InboxSupportProvider(provider.provider.internalId,provider.provider.name, inboxSupportTickets));
            }
            InboxSupportProvider[] inboxSupportProviders = inboxSupportProviderArrayList.toArray(new InboxSupportProvider[0]);
            // The category's name becomes the title; the category id is not carried into the
            // output.
            inboxSupportCategoryArrayList.add(new InboxSupportCategory(category.category.name, inboxSupportProviders));
        }
        this.categories = inboxSupportCategoryArrayList.toArray(new InboxSupportCategory[0]);
    }

    /**
     * Mutable bucket collecting the records that share one provider within one category.
     */
    private static class Provider {

        private InboxTicketRecordServiceProvider provider;
        private ArrayList<InboxTicketRecord> tickets;

        public Provider(InboxTicketRecord ticketRec) {
            this.provider = ticketRec.serviceProvider;
            this.tickets = new ArrayList<>();
        }
    }

    /**
     * Mutable bucket holding one category and its providers in first-seen order.
     */
    private static class Category {
        private InboxTicketRecordServiceCategory category;
        private ArrayList<Provider> providers;

        public Category(InboxTicketRecord ticketRec) {
            this.category = ticketRec.serviceProvider.category;
            this.providers = new ArrayList<>();
        }
    }

}
