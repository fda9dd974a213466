package da.to.iacer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPointInterface;
import com.jjoe64.graphview.series.Series;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.List;

/** Runs the screen's jobs through Protocol as Robolectric starts it from the manifest. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

    private Protocol activity;

    /** Starts the launcher activity of the manifest, as a phone would. */
    private AlertDialog start() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("da.to.iacer");
        assertEquals(Protocol.class.getName(), launch.getComponent().getClassName());
        activity = Robolectric.buildActivity(Protocol.class, launch).setup().get();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Starts the screen and names the protocol " name " with the repetition count at index 2. */
    private void startNamed() {
        AlertDialog dialog = start();
        ((EditText) dialog.findViewById(R.id.editText20)).setText("  name ");
        ((Spinner) dialog.findViewById(R.id.spinner20)).setSelection(2);
        click(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Adds a step; null seconds leave that channel unchecked. */
    private void step(String seconds1, String seconds2) {
        menu(R.id.menu_add);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) dialog.findViewById(R.id.checkBox)).setChecked(seconds1 != null);
        ((CheckBox) dialog.findViewById(R.id.checkBox3)).setChecked(seconds2 != null);
        ((Spinner) dialog.findViewById(R.id.spinner)).setSelection(5);
        ((Spinner) dialog.findViewById(R.id.spinner4)).setSelection(2);
        if (seconds1 != null) ((EditText) dialog.findViewById(R.id.editText)).setText(seconds1);
        if (seconds2 != null) ((EditText) dialog.findViewById(R.id.editText2)).setText(seconds2);
        click(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    private static File file() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/da.to.iacer/protocol/name.csv");
    }

    private static List<String> rows() throws Exception {
        return Files.readAllLines(file().toPath());
    }

    /** The x values of a graph's only series. */
    private static String xs(GraphView graph) {
        Series<?> series = graph.getSeries().get(0);
        StringBuilder xs = new StringBuilder();
        for (Iterator<?> it = series.getValues(series.getLowestValueX(), series.getHighestValueX()); it.hasNext(); ) {
            xs.append((int) ((DataPointInterface) it.next()).getX()).append(' ');
        }
        return xs.toString().trim();
    }

    @Test
    public void startAsksForTheNameAndCreatesTheFileWithItsHeader() throws Exception {
        AlertDialog dialog = start();
        assertTrue(dialog.isShowing());
        assertEquals("CH1 [%/s]", activity.graph1.getTitle());
        assertEquals("CH2 [%/s]", activity.graph2.getTitle());
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals("Save", menu.findItem(R.id.menu_save).getTitle());
        ((EditText) dialog.findViewById(R.id.editText20)).setText("  name ");
        ((Spinner) dialog.findViewById(R.id.spinner20)).setSelection(2);
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(file().exists());
        menu(R.id.menu_save);
        assertEquals(List.of("CH1;CH2;3"), rows());
    }

    @Test
    public void cancelOnTheNameDialogLeaves() {
        click(start(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }
}
