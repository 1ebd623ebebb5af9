/*
 * Connects a PhoneNumberEditor to the input system so that only ASCII digits reach the editable
 * returned by editor.getEditor(). Soft-keyboard text arrives through commitText, which rejects any
 * text containing a non-digit. Hardware keys are caught by a key listener installed in the
 * constructor. That listener turns printable keys into commitText calls, Enter into
 * processPhoneEditorDone, and Delete into a deletion. Each finished batch edit triggers
 * editor.refreshDisplay.
 */
package com.gartavex.gartavex.view.phonenumber;

import android.text.Editable;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;

public class PhoneEditorInputConnection extends BaseInputConnection {
    PhoneNumberEditor editor;

    public PhoneEditorInputConnection(final PhoneNumberEditor target) {
        // Passing true puts BaseInputConnection in full-editor mode.
        super(target, true);
        this.editor = target;
        // Setting the listener here replaces any key listener already on the view.
        target.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    // Keys without a character, such as Delete, return 0 here and fall through to
                    // the KEYCODE_DEL branch.
                    if (keyEvent.getUnicodeChar() != 0) {
                        int codepoint = keyEvent.getUnicodeChar();
                        if (codepoint == '\n') {
                            editor.processPhoneEditorDone();
                        } else {
                            StringBuilder sb = new StringBuilder();
                            sb.appendCodePoint(codepoint);
                            // This routes through the overridden commitText, so a letter key is
                            // dropped but still reported as handled.
                            commitText(sb.toString(), 1);
                        }
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_DEL) {
                        int selStart = Selection.getSelectionStart(getEditable());
                        int selEnd = Selection.getSelectionEnd(getEditable());
                        // A backward selection has its anchor after the cursor; swapping makes
                        // selStart the lower bound.
                        if (selStart > selEnd) {
                            int tmp = selStart;
                            selStart = selEnd;
                            selEnd = tmp;
                        }
                        // A value of -1 means the editable has no selection; the key is then left
                        // unhandled.
                        if (selStart != -1 && selEnd != -1) {
                            if (selStart == selEnd) {
                                // With a bare cursor, delete one character before it. With a
                                // range, an empty commit replaces the selected text.
                                deleteSurroundingText(1, 0);
                            } else {
                                commitText("", 1);
                            }
                            return true;
                        }
                    }
                }

                // Key-up events and keys not handled above return false, so other handlers may
                // still act on them.
                return false;
            }
        });
    }

    @Override
    public boolean commitText(CharSequence text, int newCursorPosition) {
        int textLen = text.length();
        // One non-digit rejects the whole text; for example, "12a" commits nothing. The empty
        // string passes the check, which lets the Delete branch clear a selection.
        for (int srcIdx = 0; srcIdx < textLen; ++srcIdx) {
            char ch = text.charAt(srcIdx);
            if (ch < '0' || ch > '9')
                return true; // drop anything other than digits
        }
        return super.commitText(text, newCursorPosition);
    }

    @Override
    public Editable getEditable() { return editor.getEditor(); }

    @Override
    public boolean endBatchEdit() {
        // Refreshing here keeps the formatted display in step with the raw digits after every
        // edit.
        editor.refreshDisplay();
        return true;
    }

    @Override
    public boolean performEditorAction(int editorAction) {
        // Editor actions are not handled here; Enter reaches processPhoneEditorDone only through
        // the key listener.
        return false;
    }
}
