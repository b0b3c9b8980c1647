/*
 * Checks the first screen MainActivity shows with no saved profiles and no head unit powered on.
 * It expects the four tab labels, three unconfigured slots and the one-off pair entry. It also
 * expects a footer ending in the installed versionName and the unofficial-build note, and the
 * sidebar image built from its vehicle resource.
 */
package ru.obnotec.split;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void opensOnTheProfilesScreen() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> texts = Screens.texts(activity);
        for (String tab : new String[]{"Профили", "Отображение", "Автоматизация", "Поддержка"})
            assertTrue(tab, texts.contains(tab));
        assertEquals(3, texts.stream().filter("Профиль не настроен"::equals).count());
        assertTrue(texts.contains("Разовая пара"));
        String version = activity.getPackageManager().getPackageInfo("ru.obnotec.split", 0).versionName;
        // Two spaces separate the version from the text before it, and from the note after it.
        assertTrue(texts.stream().anyMatch(text -> text.endsWith("  " + version + "  ·  неофициальная сборка")));
        // The sidebar is taken as the first ImageView that Screens.find returns.
        ImageView sidebar = Screens.find(activity, ImageView.class).get(0);
        assertEquals(R.drawable.ex5_sidebar_vehicle, shadowOf(sidebar.getDrawable()).getCreatedFromResId());
    }
}
