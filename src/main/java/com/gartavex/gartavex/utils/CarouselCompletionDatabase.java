/*
 * Tracks which home-page carousel videos are completed and reports new completions to their server
 * endpoints. load rebuilds the lookup tables from a HomePage, then replays completions saved in a
 * local file and deletes that file. setCompleted records a completion, queues a POST to its
 * endpoint, and queues an analytics event once every link of its component is complete. Queued
 * events run one at a time: analytics events immediately, while each POST waits for its network
 * callback before the next event starts.
 */
package com.gartavex.gartavex.utils;

import android.util.Log;

import com.gartavex.gartavex.MainApplication;
import com.gartavex.gartavex.data.homepage.HomePage;
import com.gartavex.gartavex.data.homepage.HomePageComponent;
import com.gartavex.gartavex.data.homepage.HomePageGroup;
import com.gartavex.gartavex.data.homepage.HomePageLink;
import com.gartavex.gartavex.data.homepage.HomePageTab;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

public class CarouselCompletionDatabase {
    /**
     * Expected as the first int of the saved file; any other value makes load return early,
     * without replaying or deleting the file.
     */
    private static final int VERSION = 1;

    private static class Event {
        final EventType event;
        final String value;

        Event(EventType event, String value) {
            this.event = event;
            this.value = value;
        }
    }

    private enum EventType {
        EVENT_COMPLETION,
        EVENT_ANALYTICS,
    }

    public static final CarouselCompletionDatabase shared = new CarouselCompletionDatabase();

    /**
     * Maps a link URL to its completion endpoint; completion holds the URLs known to be completed,
     * and componentMap maps a URL to its carousel, with the last component seen winning for a
     * shared URL.
     */
    private HashMap<String, String> completionMap = new HashMap<>();
    private HashSet<String> completion = new HashSet<>();
    private HashMap<String, HomePageComponent> componentMap = new HashMap<>();
    /**
     * Stays true while events are being drained or a POST awaits its callback; addEvent only
     * starts processing when this is false, which keeps events strictly in order.
     */
    private boolean isRunning = false;
    private LinkedList<Event> events = new LinkedList<>();

    private CarouselCompletionDatabase() {

    }

    public void load(HomePage page) {
        //Load current video state
        completion.clear();
        completionMap.clear();
        componentMap.clear();
        for (HomePageTab tab : page.tabs) {
            for (HomePageGroup group : tab.groups) {
                for (HomePageComponent component : group.components) {
                    if (!"carousel".equals(component.reference) && !"video_carousel".equals(component.reference)) {
                        //Only process carousel or video carousel
                        continue;
                    }
                    for (HomePageLink link : component.links) {
                        if (link.completed) {
                            completion.add(link.url);
                        }
                        if (link.completionEndpoint != null) {
                            completionMap.put(link.url, link.completionEndpoint);
                        }
                        componentMap.put(link.url, component);
                    }
                }
            }
        }
        //Process saved state indicating which videos completed before they were synced with the server.
        //The file is removed once it has been read
        File file = getDatabaseFile();
        if (file.exists()) {
            HashSet<String> saved = new HashSet<>();
            FileInputStream inputStream = null;
            try {
                inputStream = new FileInputStream(file);
                DataInputStream dataInputStream = new DataInputStream(inputStream);
                if (dataInputStream.readInt() != VERSION) {
                    dataInputStream.close();
                    inputStream.close();
                    return;
                }
                // File layout: an int version, an int count, then that many readUTF strings; a
                // read error is swallowed and keeps the URLs read before it.
                int count = dataInputStream.readInt();
                for (int i = 0; i < count; ++i) {
                    saved.add(dataInputStream.readUTF());
                }
            } catch (Exception ex) {
            } finally {
                try {
                    inputStream.close();
                } catch (IOException ex2) {

                }
            }
            // The file is deleted even if reading stopped partway.
            file.delete();
            // A saved URL is replayed only if the page does not already mark it completed and it
            // has a completion endpoint; other saved URLs are dropped.
            for (String url : saved) {
                if (!completion.contains(url)) {
                    if (completionMap.get(url) != null) {
                        completion.add(url);
                        addEvent(new Event(EventType.EVENT_COMPLETION, completionMap.get(url)));
                    }
                }
            }
        }
    }

    private File getDatabaseFile() {
        return new File(MainApplication.getContext().getFilesDir(), "video_completion.data");
    }


    private void addEvent(Event event) {
        events.add(event);
        if (!isRunning) {
            processNextEvent();
        }
    }

    /**
     * Analytics events are handled synchronously. At a completion event the POST is sent and the
     * loop breaks, leaving isRunning true so new events only queue; either network callback
     * resumes the loop. For a queue of analytics A, completion C and analytics B, A is tracked, C
     * is posted, and after C's response B is tracked and isRunning is cleared.
     */
    private void processNextEvent() {
        isRunning = true;
        while (true) {
            Event event = events.pollFirst();
            if (event == null) {
                isRunning = false;
                break;
            }
            if (event.event == EventType.EVENT_ANALYTICS) {
                MainApplication.getAnalytics().track(event.value);
                continue;
            }
            if (event.event == EventType.EVENT_COMPLETION) {
                Network.shared.request("POST", event.value, true, false, new Network.Callback() {
                    @Override
                    public void success(int statusCode, Object data) {
                        processNextEvent();
                    }

                    @Override
                    public void failure(NetworkError error) {
                        Log.e("Gartavex", "Unable to process event: " + error.errorMessage());
                        processNextEvent();
                    }
                });
                break;
            }
        }

    }

    public boolean isVideoCompleted(String url) {
        return completion.contains(url);
    }

    /**
     * Returns false if the video was already completed, otherwise true.
     */
    public boolean setCompleted(String video) {

        //Check if already complete
        if (completion.contains(video)) {
            return false;
        }
        completion.add(video);

        //Notify the completion endpoint, if any
        String endpoint = completionMap.get(video);
        if (endpoint != null) {
            addEvent(new Event(EventType.EVENT_COMPLETION, endpoint));
        }

        //Add analytics event for matching component if all videos completed
        HomePageComponent component = componentMap.get(video);
        // The analytics event fires only on the call that completes a component's last link;
        // earlier calls return at the first unfinished link. Because duplicates return early, this
        // happens at most once until load clears the set.
        if (component != null && component.onCompleteEvent != null) {
            for (HomePageLink link : component.links) {
                if (!completion.contains(link.url)) {
                    return true;
                }
            }
            addEvent(new Event(EventType.EVENT_ANALYTICS, component.onCompleteEvent));
        }
        return true;
    }
}
