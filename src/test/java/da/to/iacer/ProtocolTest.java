/*
 * Drives the Protocol activity through Robolectric: each test launches it from the manifest's
 * launcher intent and names the protocol in the dialog it opens. It then adds steps through the
 * add dialog and the options menu, and checks the x values of the two graphs and the CSV rows
 * written under external storage. The helpers share the controller and activity fields that
 * start() sets, so start() must run first in every test. Each click or menu action idles the main
 * looper, so posted work finishes before the assertions.
 */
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
import org.robolectric.android.controller.ActivityController;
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

    /**
     * Kept so that a test can call recreate() on the same activity.
     */
    private ActivityController<Protocol> controller;
    private Protocol activity;

    /** Starts the launcher activity of the manifest, as a phone would. */
    private AlertDialog start() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("da.to.iacer");
        // Fails unless the manifest's launcher entry resolves to Protocol.
        assertEquals(Protocol.class.getName(), launch.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so the name dialog it opens
        // is already showing when the latest dialog is read.
        controller = Robolectric.buildActivity(Protocol.class, launch).setup();
        activity = controller.get();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Names the protocol " name " with the repetition count at index 2, and presses OK. */
    private static void name(AlertDialog dialog) {
        ((EditText) dialog.findViewById(R.id.editText20)).setText("  name ");
        ((Spinner) dialog.findViewById(R.id.spinner20)).setSelection(2);
        // Spinner index 2 shows up as the "3" that ends the header row "CH1;CH2;3".
        click(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Without idling, handlers posted by the click would not have run when the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void menu(int id) {
        // Routes the item to the activity's options-item handling, as a tap on the menu would.
        shadowOf(activity).clickMenuItem(id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog addDialog() {
        menu(R.id.menu_add);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Adds a step with CH1 at 50 and CH2's target at 3; null seconds leave that channel unchecked. */
    private void step(String seconds1, String seconds2) {
        // Spinner index 5 and spinner4 index 2 give the 50 and 3 values in this helper's doc
        // comment.
        AlertDialog dialog = addDialog();
        ((CheckBox) dialog.findViewById(R.id.checkBox)).setChecked(seconds1 != null);
        ((CheckBox) dialog.findViewById(R.id.checkBox3)).setChecked(seconds2 != null);
        ((Spinner) dialog.findViewById(R.id.spinner)).setSelection(5);
        ((Spinner) dialog.findViewById(R.id.spinner4)).setSelection(2);
        // A null count leaves the field as the dialog set it, since the box is already unchecked.
        if (seconds1 != null) ((EditText) dialog.findViewById(R.id.editText)).setText(seconds1);
        if (seconds2 != null) ((EditText) dialog.findViewById(R.id.editText2)).setText(seconds2);
        click(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    private static File file() {
        // The entered "  name " is expected to end up as name.csv, so the tests rely on the name
        // being trimmed.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/da.to.iacer/protocol/name.csv");
    }

    private static List<String> rows() throws Exception {
        // Reads the disk directly, so rows show only what the activity has flushed or closed.
        return Files.readAllLines(file().toPath());
    }

    /** The x values of a graph's only series. */
    private static String xs(GraphView graph) {
        // get(0) needs a series even when it is empty; the clean tests pass because the graphs
        // keep one with no points.
        Series<?> series = graph.getSeries().get(0);
        StringBuilder xs = new StringBuilder();
        // Taking the range from the lowest to the highest x returns every point. A step boundary
        // appears twice, as in "4 4", where one step ends and the next begins.
        for (Iterator<?> it = series.getValues(series.getLowestValueX(), series.getHighestValueX()); it.hasNext(); ) {
            xs.append((int) ((DataPointInterface) it.next()).getX()).append(' ');
        }
        // The trim drops the trailing space, and an empty series gives "".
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
        name(dialog);
        assertTrue(file().exists());
        // Closing the writer flushes the header before the file is read back.
        activity.writer.close();
        assertEquals(List.of("CH1;CH2;3"), rows());
    }

    @Test
    public void cancelOnTheNameDialogLeaves() {
        click(start(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void addStepDrawsBothChannelsLevelAndWritesThreeRows() throws Exception {
        name(start());
        AlertDialog dialog = addDialog();
        CheckBox ch2 = dialog.findViewById(R.id.checkBox3);
        assertTrue(((CheckBox) dialog.findViewById(R.id.checkBox)).isChecked());
        assertTrue(dialog.findViewById(R.id.editText).isEnabled());
        assertFalse(ch2.isChecked());
        assertFalse(dialog.findViewById(R.id.spinner3).isEnabled());
        ch2.setChecked(true);
        assertTrue(dialog.findViewById(R.id.editText2).isEnabled());
        click(dialog, AlertDialog.BUTTON_NEGATIVE);

        // Trace: step 1 lasts 4 s (CH1 4, CH2 2) and step 2 lasts 3 s (CH2 only). Each step spans
        // its longer channel, so both graphs cover x from 0 to 7.
        step("4", "2");
        step(null, "3");
        assertEquals("0 1 2 3 4 4 5 6 7", xs(activity.graph1));
        assertEquals("0 1 2 2 3 4 4 5 6 7", xs(activity.graph2));
        menu(R.id.menu_save);
        // Three rows follow the header for each step, and the unchecked CH1 of step 2 writes 0 in
        // its column.
        assertEquals(List.of("CH1;CH2;3", "50;100", "2;3", "4;2", "0;100", "0;3", "0;3"), rows());
    }

    @Test
    public void cleanEmptiesTheGraphsAndRestartsTheFile() throws Exception {
        name(start());
        step("4", null);
        // The graphs empty and the file reads empty here, and after saving only the header and the
        // post-clean step remain.
        menu(R.id.menu_clean);
        assertEquals("", xs(activity.graph1) + xs(activity.graph2));
        assertEquals(List.of(), rows());
        step("2", null);
        assertEquals("0 1 2", xs(activity.graph1));
        menu(R.id.menu_save);
        assertEquals(List.of("CH1;CH2;3", "50;0", "2;0", "2;0"), rows());
    }

    @Test
    public void saveClosesTheFileAndLeaves() throws Exception {
        name(start());
        step("2", null);
        menu(R.id.menu_save);
        assertEquals("Protocol saved correctly!", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals(4, rows().size());
    }

    @Test
    public void rotationClosesTheFileWithTheStepsWritten() throws Exception {
        name(start());
        step("2", null);
        // Recreation destroys the first instance, which must close the file with the step's rows.
        controller.recreate();
        assertEquals(List.of("CH1;CH2;3", "50;0", "2;0", "2;0"), rows());
    }

    @Test
    public void backAsksBeforeDeletingTheUnsavedFile() {
        name(start());
        // Back shows a confirmation. Negative keeps both the file and the activity, and positive
        // deletes the file and leaves.
        activity.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete protocol", shadowOf(ask).getTitle());
        click(ask, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        assertTrue(file().exists());

        activity.onBackPressed();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(file().exists());
        assertEquals("Protocol not saved", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFailedStepLeavesNoTraceAndCleanKeepsTheHeader() throws Exception {
        name(start());
        menu(R.id.menu_clean);
        // An empty seconds field for a checked channel fails the step. It shows a toast and draws
        // nothing.
        step("4", "");
        assertEquals("Please, try again", ShadowToast.getTextOfLatestToast());
        assertEquals("", xs(activity.graph1) + xs(activity.graph2));
        step("2", null);
        // CH2 is unchecked, yet its graph gets the same x points, because both graphs advance
        // together.
        assertEquals(xs(activity.graph1), xs(activity.graph2));
        menu(R.id.menu_save);
        // The rows match a single clean step, so the failed step wrote nothing and clean kept the
        // header.
        assertEquals(List.of("CH1;CH2;3", "50;0", "2;0", "2;0"), rows());
    }
}
