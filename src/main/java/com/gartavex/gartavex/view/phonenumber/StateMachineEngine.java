package com.gartavex.gartavex.view.phonenumber;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Class for reading and applying a state machine. The state machine is stored
 * in an array of shorts. The machine is applied to an input sequence of digits
 * and returns the prefix length to use on the input string (or 0 if no match)
 */
public class StateMachineEngine {
    private short[] states;
    private static final boolean DEBUG = false;

    /**
     * Constructor - loads the state machine from the input stream
     *
     * @param magic      The expected magic number at the start of the stream
     * @param expectedVersion Not used
     * @param assetInput The input stream to read the states from
     */
    protected StateMachineEngine(int magic, int expectedVersion, InputStream assetInput) {
        DataInputStream in = new DataInputStream(assetInput);
        try {
            // The header is four ints read in order: magic, version, one skipped int, then the
            // state count; changing this order breaks every asset.
            int inMagic = in.readInt();
            int version = in.readInt();
            in.readInt();
            int inStates = in.readInt();
            // A wrong magic or any version other than 1 is treated like a read failure.
            if ((inMagic != magic) || (version != 1)) {
                throw new IOException();
            }
            states = new short[inStates];
            for (int i = 0; i < inStates; i++) {
                states[i] = in.readShort();
            }
            in.close();
        } catch (IOException ex) {
            // A null table makes runStateMachine return 0 for every input instead of throwing.
            states = null;
            return;
        }
    }

    /**
     * Internal debug helper function, displays the states stored in the state machine
     * config array
     *
     * @param pos index of the state to display
     */
    private void printDebug(int pos) {
        String label;
        // Masking with 0xffff widens the short without sign extension, so the 0x8000 and higher
        // type bits compare as positive ints.
        int state = states[pos] & 0xffff;
        int type = state & 0xc000;
        int atomCount = 1;
        switch (type) {
            case 0x0000:
                label = "term";
                break;
            case 0x4000:
                label = "jump";
                atomCount = 11;
                break;
            default: {
                int type2 = state & 0xfc00;
                switch (type2) {
                    case 0x8000:
                        atomCount = 2;
                        label = "if  ";
                        break;
                    case 0x8400:
                        atomCount = 2;
                        label = "if1 ";
                        break;
                    case 0x8800:
                        atomCount = 4;
                        label = "if2 ";
                        break;
                    case 0x8c00:
                        atomCount = 6;
                        label = "if3 ";
                        break;
                    case 0x9000:
                        atomCount = 8;
                        label = "if4 ";
                        break;
                    case 0x9800:
                        atomCount = 10;
                        label = "if5 ";
                        break;
                    case 0x9c00:
                        atomCount = 12;
                        label = "if6 ";
                        break;
                    case 0xa000:
                        atomCount = 3;
                        label = "ife ";
                        break;
                    case 0xc000:
                        atomCount = 3;
                        label = "ifr ";
                        break;
                    case 0xc400:
                        atomCount = 3;
                        label = "if1r";
                        break;
                    case 0xc800:
                        atomCount = 5;
                        label = "if2r";
                        break;
                    case 0xcc00:
                        atomCount = 7;
                        label = "if3r";
                        break;
                    case 0xd000:
                        atomCount = 9;
                        label = "if4r";
                        break;
                    case 0xd800:
                        atomCount = 11;
                        label = "if5r";
                        break;
                    case 0xdc00:
                        atomCount = 13;
                        label = "if6r";
                        break;
                    case 0xe000:
                        atomCount = 4;
                        label = "ifer";
                        break;
                    default:
                        atomCount = 1;
                        label = "????";
                        break;
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append(label);
        sb.append(':');
        for (int j = 0; j < atomCount; j++) {
            // atomCount includes the opcode word itself, so pos + atomCount must stay within the
            // table.
            int k = states[pos + j] & 0xffff;
            sb.append(String.format(" %04X", k));
        }
        System.out.println(sb.toString());
    }

    /**
     * Run the input stream through the configured state machine and return
     * the prefix length if/any matched
     *
     * @param digits The digits to run through the state machine
     * @return the matched prefix length, or 0 if none
     */
    protected int runStateMachine(CharSequence digits) {
        if (states == null) {
            return 0;
        }
        int noOfDigits = 0;
        int curpos = 0;

        int digitCount = digits.length();

        // add an extra iteration when reached end of number to test for prefix escape rules
        for (int digitPos = 0; digitPos <= digitCount; digitPos++) {
            int nextdigit;
            if (digitPos >= digitCount) {
                // at end - 0 marks the end of the input
                nextdigit = 0;
            } else {
                nextdigit = digits.charAt(digitPos);
                // Spaces, '+', dashes and other non-digits are skipped without moving the machine.
                if (nextdigit < 0x30 || nextdigit > 0x39) {
                    // skip anything that is not a digit
                    continue;
                }
            }

            short state = states[curpos];
            int type = state & 0xc000;
            if (type == 0x0000) {
                // termination state
                return state != 0 ? state : noOfDigits;
            }
            if (type == 0x4000) {
                // jump table indexed by the digit
                int jumpValue = state & 0x3fff;
                // A zero jump value keeps the earlier noOfDigits rather than clearing it.
                if (jumpValue != 0) {
                    noOfDigits = jumpValue;
                }
                if (nextdigit != 0) {
                    curpos++;
                    // The ten words after the jump header are targets for digits 0-9; '0' to '9'
                    // minus 0x30 gives the index.
                    curpos = states[curpos + nextdigit - 0x30];
                } else {
                    curpos = 0;
                }
            } else {
                // The mask keeps the opcode bits but drops 0x4000, the escape flag, so escape and
                // plain forms of a test share one branch.
                int mask = state & 0xbc00;
                // The low ten bits are a set of accepted digits, bit n meaning digit n; e.g.
                // 0x0006 accepts 1 and 2.
                int value = state & 0x03ff;
                if ((state & 0x4000) != 0) {
                    // Setting escape
                    curpos++;
                    // When the escape flag is set, the escape word precedes the targets, so curpos
                    // has already moved one word before the tests read.
                    short escape = states[curpos];
                    if (escape != 0) {
                        noOfDigits = escape;
                    }
                }
                if (nextdigit != 0) {
                    int testvalue = (1 << (nextdigit - 0x30));
                    if (mask == 0x8000) {
                        if ((testvalue & value) != 0) {
                            curpos++;
                            curpos = states[curpos];
                        } else {
                            curpos = 0;
                        }
                    } else if (mask == 0xa000) {
                        if ((testvalue & value) != 0) {
                            curpos++;
                            curpos = states[curpos];
                        } else {
                            // For the else form the false target is the second word after the
                            // test.
                            curpos += 2;
                            curpos = states[curpos];
                        }
                    } else {
                        // Bits 10-12 give how many (digit set, target) pairs follow; each miss
                        // moves two words to the next set.
                        int length = (mask & 0x1c00) >> 10;
                        boolean found = false;
                        while (length > 0) {
                            found = false;
                            if ((testvalue & value) != 0) {
                                curpos++;
                                curpos = states[curpos];
                                length = 0;
                                found = true;
                            } else {
                                curpos += 2;
                                // Later digit sets are whole words, so the mask is widened with
                                // 0xffff and compared against the same digit bit.
                                value = states[curpos] & 0xffff;
                                length--;
                            }
                        }
                        if (!found) {
                            curpos = 0;
                        }
                    }
                } else {
                    curpos = 0;
                }
            }
            // Position 0 doubles as the "no further match" signal, so the table must never use
            // index 0 as a jump target.
            if ((curpos == 0) || (curpos >= states.length)) {
                return noOfDigits;
            }
        } //loop
        return noOfDigits;
    }
}
