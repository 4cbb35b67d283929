/*
 * Part of the console phone (a stand-in for the phone, see Phone): reads the screen's visible views
 * as text, fields and buttons numbered, and taps or types into them. The tests use it too.
 */
package eu.solridor.vpn;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import static org.robolectric.Shadows.shadowOf;

import eu.solridor.vpn.vpn.VpnState;

import java.util.ArrayList;
import java.util.List;

public final class Screen {
    private Screen() {}

    private static void collect(View view, List<TextView> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.add((TextView) view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    private static List<TextView> views(Activity activity) {
        List<TextView> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static boolean isControl(TextView v) {
        return v instanceof EditText || v.isClickable();
    }

    /** The screen as the phone prints it. */
    public static String text(Activity activity) {
        StringBuilder out = new StringBuilder();
        int n = 0;
        for (TextView v : views(activity)) {
            String text = v.getText().toString();
            if (v instanceof EditText) {
                out.append('[').append(++n).append("] ✎ ").append(v.getHint()).append(": ").append(text);
            } else if (v instanceof CompoundButton) {
                out.append('[').append(++n).append("] [").append(((CompoundButton) v).isChecked() ? 'x' : ' ')
                        .append("] ").append(text);
            } else if (isControl(v)) {
                out.append('[').append(++n).append("] ").append(text);
            } else if (!text.isEmpty()) {
                out.append(text);
            } else {
                continue;
            }
            out.append('\n');
        }
        return out.toString();
    }

    /** A field or button by its number, its text or hint, or else the first that contains the words. */
    public static TextView find(Activity activity, String which) {
        List<TextView> controls = new ArrayList<>();
        for (TextView v : views(activity)) if (isControl(v)) controls.add(v);
        if (which.matches("\\d+")) {
            int n = Integer.parseInt(which);
            if (n >= 1 && n <= controls.size()) return controls.get(n - 1);
        }
        for (TextView v : controls) {
            if (v.getText().toString().equals(which) || which.equals(String.valueOf(v.getHint()))) return v;
        }
        for (TextView v : controls) {
            if (v.getText().toString().contains(which) || String.valueOf(v.getHint()).contains(which)) return v;
        }
        throw new IllegalArgumentException("нет на экране: " + which);
    }

    /** Idles the main looper until the screen's background work has posted back. */
    public static void settle(MainActivity main) {
        for (int round = 0; round < 1000; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (main.pending.get() == 0 && VpnState.phase() != VpnState.Phase.CONNECTING) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("the app's background work did not end");
    }

    public static void tap(Activity activity, String which) {
        // performClick calls the listener even on a disabled view, where a real touch on the phone
        // would do nothing.
        find(activity, which).performClick();
    }

    public static void type(Activity activity, String which, String text) {
        TextView field = find(activity, which);
        if (!(field instanceof EditText)) throw new IllegalArgumentException("не поле: " + which);
        field.setText(text);
    }
}
