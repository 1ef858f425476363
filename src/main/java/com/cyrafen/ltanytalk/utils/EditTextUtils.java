/*
 * Ties an EditText to a clear-icon ImageView: the icon is visible only while the field has text,
 * and tapping the icon empties the field.
 */
package com.cyrafen.ltanytalk.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

public class EditTextUtils {
    /**
     * Shows the clear icon while the field has text; tapping the icon empties the field.
     */
    public static void clearButtonListener(final EditText editText, final ImageView clear) {
        // Sets the starting state, because the watcher only reacts to later edits.
        clear.setVisibility(editText.length() > 0 ? View.VISIBLE : View.INVISIBLE);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Also runs after the setText("") from the icon, so clearing hides the icon;
                // INVISIBLE rather than GONE keeps its space, so the layout doesn't shift.
                clear.setVisibility(s.length() > 0 ? View.VISIBLE : View.INVISIBLE);
            }
        });
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editText.setText("");
            }
        });
    }
}
