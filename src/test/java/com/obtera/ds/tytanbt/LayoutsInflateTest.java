/*
 * Checks every layout and every findViewById(R.id.x) lookup in the main sources in one run. Each
 * layout in R.layout is inflated under the app theme, and all views are indexed by id entry name.
 * The main Java sources are then scanned with a regex for findViewById(R.id.x) calls, optionally
 * preceded by a cast. Each looked-up id must exist in some layout, and when a cast is present, at
 * least one view with that id must be an instance of the cast type. Failures are collected rather
 * than thrown, so a single run reports every broken layout and lookup.
 */
package com.obtera.ds.tytanbt;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.obtera.ds.ds700app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/** Every layout inflates with the app's theme, and the views the code finds by id are in them. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsInflateTest {

    /**
     * Group 1 is an optional parenthesised cast type and group 2 the id name; [\w.()]* lets a
     * receiver such as root. or getActivity(). sit between them. For example, "(TextView)
     * root.findViewById(R.id.title)" yields ("TextView", "title"), and a bare call yields (null,
     * "title").
     */
    private static final Pattern LOOKUP = Pattern.compile(
            "(?:\\(\\s*(\\w+)\\s*\\)\\s*)?[\\w.()]*findViewById\\(\\s*R\\.id\\.(\\w+)\\s*\\)");

    @Test
    public void everyLayoutInflatesAndHoldsTheViewsTheCodeLooksUp() throws Exception {
        // Wrapping the application in AppTheme lets theme attributes referenced from layouts
        // resolve during inflation.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        Map<String, List<View>> viewsById = new HashMap<>();
        List<String> failures = new ArrayList<>();
        // R.layout's public static int fields list every layout resource; getInt(null) reads the
        // static id value.
        for (Field field : R.layout.class.getFields()) {
            try {
                // Inflating into a parent with attachToRoot true applies root layout params and
                // allows a merge root; the returned view is the FrameLayout itself.
                FrameLayout parent = new FrameLayout(context);
                collect(LayoutInflater.from(context).inflate(field.getInt(null), parent, true), viewsById);
            } catch (Exception e) {
                failures.add("layout " + field.getName() + ": " + e);
            }
        }
        Set<List<String>> lookups = lookups();
        // Keeps the test from passing vacuously if the regex or the source path ever stops
        // matching anything.
        assertTrue(lookups.size() > 100);
        for (List<String> lookup : lookups) {
            List<View> views = viewsById.get(lookup.get(1));
            if (views == null) {
                failures.add("R.id." + lookup.get(1) + " is in no layout");
            } else if (lookup.get(0) != null && views.stream().noneMatch(v -> isA(v, lookup.get(0)))) {
                failures.add("R.id." + lookup.get(1) + " is no " + lookup.get(0));
            }
        }
        assertTrue(String.join("\n", failures), failures.isEmpty());
    }

    private static void collect(View view, Map<String, List<View>> viewsById) {
        // Views without an id are not indexed, but their children are still walked below.
        if (view.getId() != View.NO_ID) {
            // Keyed by entry name, such as "webView_about", to match the text captured from
            // sources; each value is a list because one id can appear in many layouts.
            viewsById.computeIfAbsent(view.getResources().getResourceEntryName(view.getId()),
                    k -> new ArrayList<>()).add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), viewsById);
            }
        }
    }

    /** The (cast type or null, id name) of every findViewById(R.id.x) in the main sources. */
    private static Set<List<String>> lookups() throws IOException {
        Set<List<String>> found = new HashSet<>();
        // The relative path assumes the test runs with the module directory as its working
        // directory; try-with-resources closes the walk stream.
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
            // Casting the stream's iterator method to Iterable allows a for-each loop, so the
            // IOException from readAllBytes can propagate where a lambda could not throw it.
            for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator) {
                Matcher m = LOOKUP.matcher(new String(Files.readAllBytes(file), "UTF-8"));
                while (m.find()) {
                    // A set of lists drops duplicate (type, id) pairs found in many files;
                    // Arrays.asList accepts the null cast group.
                    found.add(Arrays.asList(m.group(1), m.group(2)));
                }
            }
        }
        return found;
    }

    /**
     * Tries the packages in order, and the first one where the class exists decides the result,
     * even when the instance check fails. A type found in none of them gives false, which is
     * reported as "is no" that type.
     */
    private static boolean isA(View view, String type) {
        for (String pkg : new String[]{"android.widget.", "android.webkit.", "android.view.",
                "androidx.recyclerview.widget.", "com.obtera.ds.tytanbt."}) {
            try {
                return Class.forName(pkg + type).isInstance(view);
            } catch (ClassNotFoundException ignored) {
                // try the next package
            }
        }
        return false;
    }
}
