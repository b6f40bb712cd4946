package com.quaranor.bridge;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Test helper: finds a view of a type (and with a text, if given) in a view tree. */
final class Views {

    private Views() {
    }

    static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null
                || text.equals(String.valueOf(((TextView) view).getText())))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
