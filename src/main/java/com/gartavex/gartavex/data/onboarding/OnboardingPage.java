/*
 * Models one onboarding page parsed from JSON: its id, display flags, optional canned type,
 * components, and the responses that lead elsewhere. Onboarding later fills in the path, step,
 * index and count fields through the setters. getVariables lazily collects the variable names that
 * the page's responses and components reference.
 */
package com.gartavex.gartavex.data.onboarding;

import com.gartavex.gartavex.utils.JSONUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnboardingPage {
    private String id;

    private boolean modal = false;

    private String modalName;

    private boolean showIcon;

    private OnboardingCannedType cannedType;

    private List<OnboardingPageComponent> components;

    private List<OnboardingResponse> response;

    private int step = 0;

    private int index = 0;

    private int count = 0;

    /**
     * -1 when the JSON has no completed_step; any other value marks this page as starting that
     * step.
     */
    private int completedStep;

    /**
     * Starts empty and is replaced by Onboarding with the chain of page indices from page 0; once
     * the page is visited, the chain ends with its own index.
     */
    private int[] path = new int[0];

    /**
     * Cache for getVariables; null until the first call.
     */
    private Set<String> variables = null;

    public OnboardingPage(JSONObject jsonObject) {
        id = JSONUtils.getStringWithNull(jsonObject, "id", "");

        modal = jsonObject.optBoolean("modal");

        modalName = jsonObject.optString("modal_name", "");

        showIcon = jsonObject.optBoolean("show_avatar");

        JSONObject cannedTypeObject = jsonObject.optJSONObject("canned_type");
        if (cannedTypeObject != null) {
            cannedType = new OnboardingCannedType(cannedTypeObject);
        } else {
            cannedType = null;
        }

        completedStep = jsonObject.optInt("completed_step", -1);

        // components stays null when the key is absent but is an empty list when the array is
        // present and empty. Non-object entries are skipped, and each object is dispatched by type
        // through OnboardingPageComponent.parse.
        JSONArray componentsArray = jsonObject.optJSONArray("components");
        if (componentsArray != null) {
            components = new ArrayList<>();
            int numComponents = componentsArray.length();
            for(int i = 0; i < numComponents; i++) {
                JSONObject componentObject = componentsArray.optJSONObject(i);
                if (componentObject != null) {
                    components.add(OnboardingPageComponent.parse(componentObject));
                }
            }
        } else {
            components = null;
        }

        // A "response" array wins. Otherwise the first of "finish", "timed_finish" and "end" that
        // is found becomes a one-element list tagged with the matching Type. With none of these,
        // response is null, and Onboarding then falls back to the canned type's destination when
        // linking pages.
        JSONArray responseArray = jsonObject.optJSONArray("response");
        if (responseArray != null) {
            response = new ArrayList<>();
            int numResponses = responseArray.length();
            for(int i = 0; i < numResponses; i++) {
                JSONObject responseObject = responseArray.optJSONObject(i);
                if (responseObject != null) {
                    response.add(new OnboardingResponse(OnboardingResponse.Type.response, responseObject));
                }
            }
        } else {
            JSONObject finishObject = jsonObject.optJSONObject("finish");
            if (finishObject != null) {
                response = new ArrayList<>();
                response.add(new OnboardingResponse(OnboardingResponse.Type.finish, finishObject));
            } else {
                finishObject = jsonObject.optJSONObject("timed_finish");
                if (finishObject != null) {
                    response = new ArrayList<>();
                    response.add(new OnboardingResponse(OnboardingResponse.Type.timed, finishObject));
                } else {
                    finishObject = jsonObject.optJSONObject("end");
                    if (finishObject != null) {
                        response = new ArrayList<>();
                        response.add(new OnboardingResponse(OnboardingResponse.Type.end, finishObject));
                    } else {
                        response = null;
                    }
                }
            }
        }
    }

    public String getId() {
        return id;
    }

    public boolean isModal() {
        return modal;
    }

    public String getModalName() {
        return modalName;
    }

    public boolean isShowIcon() {
        return showIcon;
    }

    public int getCompletedStep() {
        return completedStep;
    }

    public OnboardingCannedType getCannedType() {
        return cannedType;
    }

    public List<OnboardingPageComponent> getComponents() {
        return components;
    }

    public List<OnboardingResponse> getResponse() {
        return response;
    }

    public int getStep() {
        return step;
    }

    public int getIndex() {
        return index;
    }

    public int getCount() {
        return count;
    }

    public int[] getPath() {
        return path;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setPath(int[] path) {
        this.path = path;
    }

    public Set<String> getVariables() {
        // Computed once. components and response are set only in the constructor, so the cache
        // stays current. The cached set itself is returned, so changes a caller makes to it
        // persist in later results.
        if (null == variables) {
            variables = new HashSet<>();

            if (null != response) {
                for (OnboardingResponse r : response) {
                    variables.addAll(r.getVariables());
                }
            }

            if (null != components) {
                for (OnboardingPageComponent c : components) {
                    variables.addAll(c.getVariables());
                }
            }
        }
        return variables;
    }
}
