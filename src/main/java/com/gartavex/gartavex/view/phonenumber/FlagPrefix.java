/*
 * Looks up a flag string for a phone digit sequence. The single shared instance builds its state
 * machine from the phoneflag_states resource. It also reads the phoneflag_flags resource into a
 * list with one entry per line. flagPrefix runs the machine over the digits and uses the returned
 * number as an index into that list. Sequences that start with '1' are handed to NANPFlags.shared
 * instead.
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

public class FlagPrefix extends StateMachineEngine {
    private static final int MAGICPREFIX = -241111025;
    private static final int STATEVERSION = 1;

    /**
     * The shared instance is built when the class initializes, so MainApplication.getContext()
     * must already return a context with readable resources by then.
     */
    public static final FlagPrefix shared = new FlagPrefix();

    private String[] flags;

    private FlagPrefix (){
        super(MAGICPREFIX, STATEVERSION, MainApplication.getContext().getResources().openRawResource(R.raw.phoneflag_states));
        ArrayList<String> buildList = new ArrayList<>();
        InputStream text = MainApplication.getContext().getResources().openRawResource(R.raw.phoneflag_flags);
        InputStreamReader tr = new InputStreamReader(text, StandardCharsets.UTF_8);
        BufferedReader reader = new BufferedReader(tr);
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                buildList.add(line);
            }
            // Entries keep their line order, so the third line of the resource is index 2.
            flags = buildList.toArray(new String[buildList.size()]);
        }
        catch (IOException exc) {
            // A null list makes flagPrefix return null for every input.
            flags = null;
        }
    }
    public String flagPrefix (CharSequence sequence) {
        if (flags == null) {
            return null;
        }
        if (sequence.length() == 0) {
            return null;
        }
        // For example, "44…" goes through this machine, while "1212…" is resolved by the NANP
        // table.
        if (sequence.charAt(0) == '1') {
            return NANPFlags.shared.findFlag(sequence);
        }
        int flagIdx = runStateMachine(sequence);
        // Index 0 counts as no match, so the first line of the list is never returned; indexes
        // past the end also give null.
        if (flagIdx != 0 && flagIdx < flags.length)
            return flags[flagIdx];
        return null;
    }
}
