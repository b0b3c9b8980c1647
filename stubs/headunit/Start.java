package headunit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.obnotec.split.MainActivity;
import ru.obnotec.split.Screens;
import ru.obnotec.split.SplitService;
import ru.obnotec.split.helper.Cli;

/**
 * The start, one Robolectric run outside the default test run: powers the stand-in head unit
 * on, connects SplitService as Android does, opens MainActivity on the wide landscape screen of
 * robolectric.properties and prints the texts it shows. With -Dcli="words" it runs the Cli with
 * those words instead, and the Cli prints the helper's reply.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        HeadUnit.powerOn();
        String words = System.getProperty("cli");
        if (words != null) {
            Cli.main(words.trim().split("\\s+"));
            return;
        }
        SplitService service = Robolectric.setupService(SplitService.class);
        service.onServiceConnected();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String text : Screens.texts(activity)) System.out.println(text);
    }
}
