/*
 * Expands a template by replacing each "$(name)" marker with the named variable's value from the
 * pool, producing styled text where literal text stays plain and inserted values are bold.
 * variablesInString uses the same scan to list which names a template mentions without resolving
 * them. A marker with no closing ')' takes the rest of the template as its name. The template and
 * pool are fixed at construction, and getValue reads the pool afresh on each call.
 */
package com.gartavex.gartavex.models.onboarding;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;

import java.util.HashSet;
import java.util.Set;

public class OnboardingStringBuilder {

    private String template;
    private OnboardingVariablePool variables;

    public OnboardingStringBuilder(String template, OnboardingVariablePool variables)
    {
        this.template = template;
        this.variables = variables;
    }

    private SpannableString formatString(String segment)
    {
        return new SpannableString(segment);
    }

    private SpannableString formatBoldString(String segment)
    {
        SpannableString result = new SpannableString(segment);
        StyleSpan bold = new StyleSpan(Typeface.BOLD);
        result.setSpan(bold, 0, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return result;
    }

    public static Set<String> variablesInString(String template)
    {
        HashSet<String> result = new HashSet<>();
        int index = 0;
        int length = template.length();
        // Only positions below length - 4 are tested as the start of "$(", so for a 10-character
        // template indices 0 to 5 are checked; a set drops duplicate names.
        for(int i = 0, end = length - 4; i < end; ++i){
            if(template.charAt(i) == '$' && template.charAt(i + 1) == '('){
                index = i + 2;
                int endIndex = template.indexOf(')', index);
                if(endIndex == -1)
                    endIndex = template.length();

                String variable = template.substring(index, endIndex);
                result.add(variable);

                // Jumping to the ')' lets the loop's ++i resume just after the marker, so a "$("
                // inside a name is never treated as a second marker.
                i = endIndex;
            }
        }

        return result;
    }

    /**
     * Example: "Hi $(name)!" with name = Ann finds the marker at i = 3, appends plain "Hi ",
     * resolves "name" from 5 to 9, appends bold "Ann", sets index to 10 and finally appends plain
     * "!".
     */
    public SpannableStringBuilder getValue()
    {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        int index = 0;
        int length = template.length();
        for(int i = 0, end = length - 4; i < end; ++i){
            if(template.charAt(i) == '$' && template.charAt(i + 1) == '('){
                if(index < i)
                    builder.append(formatString(template.substring(index, i)));

                index = i + 2;
                int endIndex = template.indexOf(')', index);
                if(endIndex == -1)
                    endIndex = template.length();

                String variable = template.substring(index, endIndex);
                String value = variables.valueOfVariableAsString(variable);
                // A variable with no value is dropped silently, so the marker text vanishes from
                // the output.
                if(value != null)
                    builder.append(formatBoldString(value));

                // Skipping past ')' keeps the closing bracket out of the next literal segment;
                // when no ')' exists this lands one past the end, so the trailing append is
                // skipped.
                index = endIndex + 1;
                i = endIndex;
            }
        }

        if(index < length)
            builder.append(formatString(template.substring(index)));

        return builder;
    }

}
