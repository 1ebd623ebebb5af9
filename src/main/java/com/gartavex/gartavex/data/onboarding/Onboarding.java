/*
 * Parses an onboarding flow from the "data" object of a JSON response into lists of variables,
 * step names, source and sink APIs, and pages, then walks the page graph once to annotate every
 * page. Pages are numbered by list position, with page 0 as the entry. A page links to the pages
 * its response destinations name, or to its canned type's destination when it has no response
 * list. The walk records each page's longest forward path from page 0 and derives from those paths
 * a step, a position in that step and a per-step page count.
 */
package com.gartavex.gartavex.data.onboarding;

import com.gartavex.gartavex.utils.JSONUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Onboarding {

    private List<OnboardingVariable> variables = new ArrayList<>();

    private List<String> steps = new ArrayList<>();

    private List<OnboardingAPI> sources = new ArrayList<>();

    private List<OnboardingAPI> sinks = new ArrayList<>();

    private List<OnboardingPage> pages = new ArrayList<>();

    public List<OnboardingVariable> getVariables() {
        return variables;
    }

    public List<String> getSteps() {
        return steps;
    }

    public List<OnboardingAPI> getSources() {
        return sources;
    }

    public List<OnboardingAPI> getSinks() {
        return sinks;
    }

    public List<OnboardingPage> getPages() {
        return pages;
    }

    private String note;

    public String getNote() {
        return note;
    }

    /**
     * Linear search by page id; with duplicate ids the first matching index wins.
     */
    private int pageIndex(String pageId) {
        int len = pages.size();
        for (int i = 0; i < len; i++) {
            if (pages.get(i).getId().contentEquals(pageId)) {
                return i;
            }
        }
        // TODO: Throw/log an error?
        return -1;
    }

    /**
     * A string destination names one page, while a test contributes every page reachable through
     * either branch, recursively, so nested tests are flattened. Error destinations and unknown
     * page ids add nothing.
     */
    private HashSet<Integer> linkedPages(OnboardingConditional destination) {
        HashSet<Integer> pageSet = new HashSet<>();
        if (destination instanceof OnboardingConditionalString) {
            String pageName = ((OnboardingConditionalString)destination).getValue();
            int pageIndex = pageIndex(pageName);
            if (-1 != pageIndex) {
                pageSet.add(pageIndex);
            }
        } else if (destination instanceof OnboardingConditionalTest) {
            OnboardingConditionalTest test = (OnboardingConditionalTest)destination;
            pageSet.addAll(linkedPages(test.getTrueValue()));
            pageSet.addAll(linkedPages(test.getFalseValue()));
        }
        return pageSet;
    }

    /**
     * Response destinations take precedence: the canned type is consulted only when the page has
     * no response list at all, not when the list is present but empty.
     */
    private HashSet<Integer> linkedPages(OnboardingPage page) {
        HashSet<Integer> pageSet = new HashSet<>();

        List<OnboardingResponse> responses = page.getResponse();
        OnboardingCannedType cannedType = page.getCannedType();
        if (null != responses) {
            for (OnboardingResponse response : responses) {
                OnboardingConditional destination = response.getDestination();
                if (null != destination) {
                    pageSet.addAll(linkedPages(destination));
                }
            }
        } else if (null != cannedType) {
            OnboardingConditional destination = cannedType.getDestination();
            pageSet.addAll(linkedPages(destination));
        }

        return pageSet;
    }

    private void preflightSteps() {
        // With no pages there is no root, and pages.get(0) below would throw.
        if (0 == pages.size()) {
            return;
        }
        // Pages waiting to be visited. It is a set, so a page queued twice before its visit is
        // processed once, and visiting order follows the hash set's iteration rather than
        // insertion.
        HashSet<Integer> next = new HashSet<>();
        int root = 0;
        next.add(root);

        while (!next.isEmpty()) {
            int current = next.iterator().next();
            next.remove(current);

            OnboardingPage page = pages.get(current);

            HashSet<Integer> linkedPages = linkedPages(page);

            int[] requiredPages;
            {
                // A page's stored path is its parent chain until it is visited; appending the page
                // itself makes it the full path, e.g. parent chain [0, 2] for page 5 becomes [0,
                // 2, 5].
                int[] parentRequiredPages = page.getPath();
                if (null == parentRequiredPages) {
                    requiredPages = new int[] { current };
                } else {
                    int requiredPagesLength = parentRequiredPages.length;
                    requiredPages = Arrays.copyOf(parentRequiredPages, requiredPagesLength + 1);
                    requiredPages[requiredPagesLength] = current;
                }
            }
            page.setPath(requiredPages);

            for (int p : linkedPages) {
                OnboardingPage linkedPage = pages.get(p);

                boolean isForwardLink = true;
                // A link to any page already on this path would close a cycle, so such back-links
                // are not followed; this keeps the walk finite.
                for (int q : requiredPages) {
                    if (q == p) {
                        // This is a back-link, so move on to the next linked page.
                        isForwardLink = false;
                        break;
                    }
                }

                if (!isForwardLink) {
                    continue;
                }

                boolean needsUpdate = false;
                int[] linkedRequiredPages = linkedPage.getPath();
                int linkedPathLength = (null == linkedRequiredPages) ? 0 : linkedRequiredPages.length;
                if (linkedPathLength > 0 && linkedRequiredPages[linkedPathLength - 1] == p) {
                    // A visited page's path ends with the page itself, so compare only its parent chain.
                    linkedPathLength--;
                }
                // Only a strictly longer chain replaces the stored one, so each page ends up with
                // the longest acyclic path found. For example, a page first reached from page 0
                // and later from page 3 along [0, 3] ends with parent chain [0, 3]. A page whose
                // path changes is queued again so its descendants are updated too.
                if ((null == linkedRequiredPages) || (linkedPathLength < requiredPages.length)) {
                    needsUpdate = true;
                }

                if (needsUpdate) {
                    // The linked page shares this array; later visits replace it through setPath
                    // instead of writing into it.
                    linkedPage.setPath(requiredPages);
                    next.add(p);
                }
            }

            // This pass runs inside the loop, so step, index and count are recomputed after every
            // visit and the final visit's values are kept. A page with completed_step starts that
            // step at index 0. Otherwise its step is the last completed step on its path and its
            // index counts the pages after that one. For example, path [0, 3, 5] where only page 3
            // completes step 1 gives step 1, index 1. With no completed page on the path, step is
            // 0 and index is the path length.
            for (OnboardingPage p : pages) {
                if (p.getCompletedStep() != -1) {
                    p.setStep(p.getCompletedStep());
                    p.setIndex(0);
                } else {
                    int step = -1;
                    int index = 0;
                    for (int q : p.getPath()) {
                        OnboardingPage ppage = pages.get(q);
                        if (ppage.getCompletedStep() != -1) {
                            step = ppage.getCompletedStep();
                            index = 0;
                        } else {
                            index ++;
                        }
                    }
                    if (-1 == step) {
                        step = 0;
                    }
                    p.setStep(step);
                    p.setIndex(index);
                }
            }

            // For each step, stores the largest index + 1 among its pages, i.e. how many positions
            // that step spans; indexes 0, 1 and 2 in step 1 give a count of 3.
            HashMap<Integer, Integer> stepCounts = new HashMap<>();
            for (OnboardingPage p : pages) {
                int index = p.getIndex() + 1;
                Integer currentCount = stepCounts.get(p.getStep());
                if (null != currentCount) {
                    if (index > currentCount) {
                        stepCounts.put(p.getStep(), index);
                    }
                } else {
                    stepCounts.put(p.getStep(), index);
                }
            }

            for (OnboardingPage p : pages) {
                Integer count = stepCounts.get(p.getStep());
                if (null == count) {
                    p.setCount(0);
                } else {
                    p.setCount(count);
                }
            }
        }
    }

    public Onboarding(JSONObject jsonObject) {
        JSONObject dataObject = jsonObject.optJSONObject("data");
        // Without a "data" object every list stays empty, note stays unset and preflightSteps is
        // not run.
        if (dataObject == null) {
            return;
        }

        // Non-object entries are skipped in each of these arrays, so list sizes can be smaller
        // than the JSON arrays.
        JSONArray variables = dataObject.optJSONArray("variables");
        if (variables != null) {
            int len = variables.length();
            for( int i = 0; i < len; i++) {
                JSONObject o = variables.optJSONObject(i);
                if (o != null) {
                    this.variables.add(new OnboardingVariable(o));
                }
            }
        }

        JSONArray steps = dataObject.optJSONArray("steps");
        if (steps != null) {
            int len = steps.length();
            for( int i = 0; i < len; i++) {
                String s = steps.optString(i);
                if (s != null) {
                    this.steps.add(s);
                }
            }
        }

        JSONArray sources = dataObject.optJSONArray("sources");
        if (sources != null) {
            int len = sources.length();
            for( int i = 0; i < len; i++) {
                JSONObject o = sources.optJSONObject(i);
                if (o != null) {
                    this.sources.add(new OnboardingAPI(o));
                }
            }
        }

        JSONArray sinks = dataObject.optJSONArray("sinks");
        if (sinks != null) {
            int len = sinks.length();
            for( int i = 0; i < len; i++) {
                JSONObject o = sinks.optJSONObject(i);
                if (o != null) {
                    this.sinks.add(new OnboardingAPI(o));
                }
            }
        }

        // Pages keep their JSON order because list positions are the page numbers used in paths,
        // with page 0 as the root.
        JSONArray pages = dataObject.optJSONArray("pages");
        if (pages != null) {
            int len = pages.length();
            for( int i = 0; i < len; i++) {
                JSONObject o = pages.optJSONObject(i);
                if (o != null) {
                    this.pages.add(new OnboardingPage(o));
                }
            }
        }

        note = JSONUtils.getStringWithNull(dataObject, "note");

        // Must come after pages are filled, since it indexes into pages and resolves destination
        // ids against them.
        preflightSteps();
    }
}
