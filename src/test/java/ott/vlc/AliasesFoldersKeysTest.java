/*
 * Robolectric tests of the alias lookup from the real asset and of rule matching, of the hidden-id
 * sets read per kind from the host's preferences, and of the PlayerKeys mapping.
 */
package ott.vlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/** The rules of guide aliases, hidden folders and remote keys. */
@RunWith(RobolectricTestRunner.class)
public class AliasesFoldersKeysTest {
    final Context context = RuntimeEnvironment.getApplication();

    @Test public void aliasesMatchByIdentityFolderAndName() {
        // This guide name has one rule, which matches a single channel name in one folder; a
        // different number in the name, or a different folder, fails to match.
        List<AliasRules.Rule> rules = GuideAliases.forGuide(context, "ES DAZN LaLiga HD");
        assertEquals(1, rules.size());
        String folder = EasyCategories.key("LaLiga TV Bar");
        assertTrue(AliasRules.matches(rules, folder, EasyGuideNames.identity("LaLiga TV Bar 1 FHD")));
        assertFalse(AliasRules.matches(rules, folder, EasyGuideNames.identity("LaLiga TV Bar 2")));
        assertFalse(AliasRules.matches(rules, EasyCategories.key("Otros"),
                EasyGuideNames.identity("LaLiga TV Bar 1")));
        // Names without an entry get an empty list, including a shorter form of a listed name.
        assertTrue(GuideAliases.forGuide(context, "Canal sin alias").isEmpty());
        assertTrue(GuideAliases.forGuide(context, "DAZN").isEmpty());
    }

    @Test public void hiddenIdsAreKeptPerKind() {
        // Nothing stored gives an empty set. After two kinds are written, each kind reads only its
        // own key and the kind that was not written stays empty.
        assertTrue(Folders.hidden(context, 0).isEmpty());
        context.getSharedPreferences(Folders.PREFS, Context.MODE_PRIVATE).edit()
                .putStringSet("tv_groups", new HashSet<>(Arrays.asList("3", "7")))
                .putStringSet("vod_items", Collections.singleton("42")).commit();
        assertEquals(new HashSet<>(Arrays.asList("3", "7")), Folders.hidden(context, 0));
        assertTrue(Folders.hidden(context, 1).isEmpty());
        assertEquals(Collections.singleton("42"), Folders.hidden(context, 2));
    }

    @Test public void remoteKeysMapOntoPlayerKeys() {
        Activity activity = null;
        // Action and repeat count must survive the mapping unchanged.
        KeyEvent a = new KeyEvent(10, 20, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, 2);
        KeyEvent mapped = PlayerKeys.event(activity, a);
        assertEquals(KeyEvent.KEYCODE_DPAD_CENTER, mapped.getKeyCode());
        assertEquals(KeyEvent.ACTION_UP, mapped.getAction());
        assertEquals(2, mapped.getRepeatCount());
        // ESCAPE and gamepad B both map to back, and SPACE maps to play-pause.
        assertEquals(KeyEvent.KEYCODE_BACK, PlayerKeys.event(activity,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ESCAPE)).getKeyCode());
        assertEquals(KeyEvent.KEYCODE_BACK, PlayerKeys.event(activity,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B)).getKeyCode());
        assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, PlayerKeys.event(activity,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE)).getKeyCode());
        // An unmapped key comes back as the very same object.
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP);
        assertSame(up, PlayerKeys.event(activity, up));
    }
}
