/*
 * Finds a flag string for digit sequences beginning with '1', and FlagPrefix delegates those
 * sequences here. The constructor builds the state machine from the phonenanp_states resource and
 * loads phonenanp_flags as a list with one entry per line. findFlag feeds the whole sequence,
 * including the leading '1', to the machine and uses the result as an index into that list.
 */
package com.gartavex.gartavex.view.phonenumber;

import com.gartavex.gartavex.MainApplication;
import com.gartavex.gartavex.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class NANPFlags extends StateMachineEngine {
    private static final int MAGICPREFIX = -1711017969;
    private static final int STATEVERSION = 1;

    public static final NANPFlags shared = new NANPFlags();

    private String[] flags;

    private NANPFlags (){
        super(MAGICPREFIX, STATEVERSION, MainApplication.getContext().getResources().openRawResource(R.raw.phonenanp_states));
        ArrayList<String> buildList = new ArrayList<>();
        InputStream text = MainApplication.getContext().getResources().openRawResource(R.raw.phonenanp_flags);
        InputStreamReader tr = new InputStreamReader(text, StandardCharsets.UTF_8);
        BufferedReader reader = new BufferedReader(tr);
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                buildList.add(line);
            }
            // Each entry's index is its zero-based line number in the resource.
            flags = buildList.toArray(new String[buildList.size()]);
        }
        catch (IOException exc) {
            // With the list null, findFlag returns null whatever the sequence.
            flags = null;
        }
    }

    public String findFlag (CharSequence sequence) {
        // Unlike flagPrefix, there is no empty-input check here, so an empty sequence goes
        // straight to runStateMachine.
        if (flags == null) {
            return null;
        }
        int flagIdx = runStateMachine(sequence);
        // A result of 0 means no match and is never used as an index, and out-of-range results are
        // also ignored.
        if (flagIdx != 0 && flagIdx < flags.length) {
            return flags[flagIdx];
        }
        return null;
    }
}
