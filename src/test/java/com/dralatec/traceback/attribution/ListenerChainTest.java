/*
 * Checks the order in which the chained listeners call their two listeners, and what they return.
 * DualTouchListener and ChainedCompletionListener call the added listener before the original,
 * while ChainedPreparedListener calls the original first. Each one handles a null original by
 * calling only the added listener.
 */
package com.dralatec.traceback.attribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ListenerChainTest {

    /**
     * Each test listener appends its name here, so the list's text records the order of the calls.
     */
    private final List<String> calls = new ArrayList<String>();

    private View.OnTouchListener touch(final String name, final boolean result) {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                calls.add(name);
                return result;
            }
        };
    }

    @Test
    public void dualTouchNotifiesTheAddedListenerFirstAndAnswersForTheOriginal() {
        View view = new View(RuntimeEnvironment.getApplication());
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0);

        // The original answers true and the added listener answers false, so the result true shows
        // that the original's answer is the one returned.
        assertTrue(new DualTouchListener(touch("original", true), touch("added", false)).onTouch(view, event));
        assertEquals("[added, original]", calls.toString());

        calls.clear();
        // With no original the result is false, although the added listener answered true, so the
        // added listener's answer is not what is returned.
        assertFalse(new DualTouchListener(null, touch("added", true)).onTouch(view, event));
        assertEquals("[added]", calls.toString());
    }

    @Test
    public void completionRunsTheAddedListenerFirstAndPreparedRunsItLast() {
        MediaPlayer.OnCompletionListener original = new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                calls.add("original");
            }
        };
        MediaPlayer.OnCompletionListener added = new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                calls.add("added");
            }
        };
        new ChainedCompletionListener(original, added).onCompletion(null);
        new ChainedCompletionListener(null, added).onCompletion(null);
        // The first chain gives added, then original; the second, with a null original, adds only
        // added.
        assertEquals("[added, original, added]", calls.toString());

        calls.clear();
        MediaPlayer.OnPreparedListener preparedOriginal = new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                calls.add("original");
            }
        };
        MediaPlayer.OnPreparedListener preparedAdded = new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                calls.add("added");
            }
        };
        new ChainedPreparedListener(preparedOriginal, preparedAdded).onPrepared(null);
        new ChainedPreparedListener(null, preparedAdded).onPrepared(null);
        // Here the order is reversed: original, then added, and again only added when the original
        // is null.
        assertEquals("[original, added, added]", calls.toString());
    }
}
