/*
 * Captures hardware key input while focused, such as from a scanner that types like a keyboard.
 * Keys are fed into a private EditText used as a text buffer. Releasing Enter hands the trimmed
 * text to the ScanListener and clears the buffer.
 */
package com.bririvo.Modules.posScanner;

import android.content.Context;
import android.text.method.TextKeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

public final class KeyboardInputView extends View {

    /**
     * The platform's shared text key listener turns key codes into edits of the buffer, applying
     * shift and similar meta states.
     */
    private TextKeyListener keyListener = TextKeyListener.getInstance();

    /**
     * Not added to any layout here; it only holds the text typed so far.
     */
    private EditText editText;

    public KeyboardInputView(Context context) {
        super(context);
        editText = new EditText(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    private String getText()
    {
        return editText.getText().toString();
    }

    private void setText(String s)
    {
        editText.setText(s);
        // Puts the cursor at the end so later keys append after the existing text.
        editText.setSelection(s.length());
    }

    /**
     * Set by PosScannerModule to a ScanResultSender; while null, a completed code is cleared and
     * discarded.
     */
    ScanListener listener;

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        boolean handled = true;
        // Back is passed on so back navigation still works, while every other key is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handled = super.dispatchKeyEvent(event);
        } else {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // The Enter press is skipped so no newline lands in the buffer; the code is sent
                // on release instead.
                if (keyCode != KeyEvent.KEYCODE_ENTER) {
                    keyListener.onKeyDown(editText, editText.getText(), keyCode, event);
                }
            } else if (event.getAction() == KeyEvent.ACTION_MULTIPLE){
                // ACTION_MULTIPLE carries a whole string of characters in one event, which is
                // appended directly.
                String txt = event.getCharacters();
                if (txt != null && txt.length() > 0) {
                    setText(getText() + txt);
                }
            }else if(event.getAction() == KeyEvent.ACTION_UP) {
                if (keyCode != KeyEvent.KEYCODE_ENTER) {
                    keyListener.onKeyUp(editText, editText.getText(), keyCode, event);
                } else {
                    String value = getText().trim();
                    // Blank input, such as Enter alone, sends nothing and leaves the buffer as it
                    // is.
                    if (value.length() > 0) {
                        setText("");
                        if (listener != null) {
                            try {
                                // Exceptions from the listener are swallowed so key handling
                                // continues.
                                listener.onScan(value);
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
            }
        }
        return handled;
    }
}
