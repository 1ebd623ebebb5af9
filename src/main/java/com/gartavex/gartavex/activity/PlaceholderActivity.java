/*
 * Shows every extra of the launching intent as text in one TextView, one entry per key. If a
 * value's trimmed text parses as a JSON object or array, it is pretty-printed with two-space
 * indents under a "key:" heading. Anything else is written on one line as "key = value".
 */
package com.gartavex.gartavex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.gartavex.gartavex.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PlaceholderActivity extends BaseNetworkActivity {
    private TextView text;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_placeholder);

        text = (TextView) findViewById(R.id.text);

        // Collects every entry first, so the TextView is set only once at the end.
        StringBuffer sb = new StringBuffer();

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Null values are skipped, so a key whose value is null does not appear at all.
        for (String key: extras.keySet()) {
            Object obj = extras.get(key);
            if (obj == null)
                continue;
            String value = obj.toString();
            if (value == null)
                continue;
            // If we have a JSON object or array, indent it... If it is not a valid object or array
            // we will just treat it as a plain old string.
            value = value.trim();
            boolean indent = false;
            // Only text starting with a brace or bracket is tried as JSON. If parsing fails,
            // indent stays false and the trimmed text is shown as a plain value.
            if (value.startsWith("{") || value.startsWith("[")) {
                try {
                    JSONTokener tokener = new JSONTokener(value);
                    obj = tokener.nextValue();
                    if (obj instanceof JSONArray) {
                        indent = true;
                        value = ((JSONArray) obj).toString(2);
                    } else if (obj instanceof JSONObject) {
                        indent = true;
                        value = ((JSONObject) obj).toString(2);
                    }
                } catch (JSONException ex) {
                    // Oops :(... Not a valid object or array after all.
                }
            }
            // A JSON entry gets a heading line and a blank line after its block. A plain entry is
            // one line: key "id" holding 7 prints "id = 7".
            if (indent) {
                sb.append(key).append(":\n");
                sb.append(value).append("\n\n");
            } else {
                sb.append(key);
                sb.append(" = ");
                sb.append(value);
                sb.append("\n");
            }
        }
        text.setText(sb.toString());
    }
}
