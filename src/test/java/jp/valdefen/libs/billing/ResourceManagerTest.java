/*
 * Checks that ResourceManager.getString finds strings by resource name: the default gives the
 * English text, a locale without its own strings falls back to the defaults, and an unknown name
 * gives an empty string.
 */
package jp.valdefen.libs.billing;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceManagerTest {
    @After
    public void tearDown() {
        // The locale is static; null restores the default for the next test.
        ResourceManager.SetLocale(null);
    }

    @Test
    public void stringsAreFoundByNameInTheSetLocale() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Cancel", ResourceManager.getString(context, "dialog_button_cancel"));

        // Without strings of its own, a locale falls back to the default ones.
        ResourceManager.SetLocale("ja");
        assertEquals("Continue", ResourceManager.getString(context, "dialog_button_terms_conditions_continue"));
        assertEquals("", ResourceManager.getString(context, "no_such_string"));
    }
}
