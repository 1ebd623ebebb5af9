/*
 * Holds onboarding objects in memory under random string keys, so a screen can be handed a key and
 * look up its page and engine, or report the next page to go to. Entries stay until removeStash is
 * called, and the maps have no locking.
 */
package com.gartavex.gartavex.utils;

import com.gartavex.gartavex.models.onboarding.OnboardingEngine;
import com.gartavex.gartavex.models.onboarding.OnboardingPageController;

import java.util.HashMap;
import java.util.UUID;

public class OnboardingDataCache {
    public static OnboardingDataCache shared = new OnboardingDataCache();

    /**
     * Input and output entries sit in separate maps but share one key space, since every key is a
     * fresh random UUID.
     */
    private HashMap<String,InData> incomingData;
    private HashMap<String,OutData> outcomingData;

    private OnboardingDataCache() {
        incomingData = new HashMap<>();
        outcomingData = new HashMap<>();
    }

    /**
     * A random UUID string makes a key clash with an existing entry practically impossible.
     */
    public String stash(InData data) {
        String key = UUID.randomUUID().toString();
        incomingData.put(key, data);
        return key;
    }

    public String stash(OutData data) {
        String key = UUID.randomUUID().toString();
        outcomingData.put(key, data);
        return key;
    }

    /**
     * Gives null for a key that was never stashed, was already removed, or belongs to the output
     * map.
     */
    public InData getInStash(String key) {
        return incomingData.get(key);
    }

    public OutData getOutStash(String key) {
        return outcomingData.get(key);
    }

    /**
     * One call clears the key from both maps, because the caller need not know which kind of entry
     * it holds.
     */
    public void removeStash(String key) {
        incomingData.remove(key);
        outcomingData.remove(key);
    }

    public static class InData {
        private OnboardingPageController page;
        private OnboardingEngine engine;

        public InData(OnboardingPageController page, OnboardingEngine engine) {
            this.page = page;
            this.engine = engine;
        }

        public OnboardingPageController getPage() {
            return page;
        }

        public OnboardingEngine getEngine() {
            return engine;
        }
    }

    public static class OutData {
        private String gotoPage;

        public OutData(String gotoPage) {
            this.gotoPage = gotoPage;
        }

        public String getGotoPage() {
            return gotoPage;
        }
    }
}
