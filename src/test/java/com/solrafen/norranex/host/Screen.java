/*
 * Walks a view tree depth first, both to find a view by a predicate and to render the visible tree
 * as indented text for failure messages. describe prints the activity's name and title, then one
 * line per visible view that has text, is clickable or is one of the app's own classes. Children
 * are indented only under views that printed a line.
 */
package com.solrafen.norranex.host;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import com.norranex.work_order_invoice.R;

import java.util.function.Predicate;

/** What a screen shows a person: the visible views that carry a text or a control, as indented lines. */
public final class Screen {

    private Screen() {
    }

    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getSimpleName()).append('\n');
        if (activity.getTitle() != null) {
            out.append("  title: ").append(activity.getTitle()).append('\n');
        }
        describe(activity.getWindow().getDecorView(), 1, out);
        return out.toString();
    }

    /** The first view, depth first from the given one, that matches; null when none does. */
    public static View find(View view, Predicate<View> match) {
        // The start view is tested first, so a match at the root returns it without descending.
        if (match.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static <T extends View> T find(View view, Class<T> type) {
        // Matches on runtime type, subclasses included; null when nothing matches.
        return type.cast(find(view, type::isInstance));
    }

    /** The tab of the bottom navigation with the given title. */
    public static View findTab(View view, String title) {
        return find(view, v -> v.getId() == R.id.fixed_bottom_navigation_title && title.contentEquals(((TextView) v).getText()));
    }

    private static void describe(View view, int depth, StringBuilder out) {
        // An invisible or gone view hides its whole subtree from the description.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String line = line(view);
        if (line != null) {
            for (int i = 0; i < depth; i++) {
                out.append("  ");
            }
            out.append(line).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Depth grows only under a printed line, so unprinted layout groups add no
                // indentation.
                describe(group.getChildAt(i), line != null ? depth + 1 : depth, out);
            }
        }
    }

    private static String line(View view) {
        String name = view.getClass().getSimpleName();
        // Views of the app's own packages are always listed, even with no text and no click.
        boolean own = view.getClass().getName().startsWith("com.solrafen.");
        String text = null;
        if (view instanceof TextView) {
            // An empty EditText shows its hint instead, so an empty field still reads by its
            // label.
            CharSequence t = view instanceof EditText && ((EditText) view).length() == 0
                    ? ((EditText) view).getHint() : ((TextView) view).getText();
            text = t == null ? "" : t.toString();
        }
        // Other views with no text that are not clickable are left out as plain layout.
        if (!own && (text == null || text.isEmpty()) && !view.isClickable()) {
            return null;
        }
        StringBuilder s = new StringBuilder(name);
        String id = idName(view);
        if (id != null) {
            s.append(" #").append(id);
        }
        if (text != null && !text.isEmpty()) {
            // Newlines become spaces so each view stays on one line.
            s.append(" \"").append(text.replace('\n', ' ')).append('"');
        }
        if (view instanceof Checkable) {
            s.append(((Checkable) view).isChecked() ? " [x]" : " [ ]");
        }
        if (view.getContentDescription() != null) {
            s.append(" (").append(view.getContentDescription()).append(')');
        }
        return s.toString();
    }

    private static String idName(View view) {
        // A view without an id, or whose id names no resource, gets no #name.
        if (view.getId() == View.NO_ID) {
            return null;
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }
}
