/*
 * Builds a two-channel protocol one step at a time: each step's level per channel is drawn as a
 * flat line on that channel's graph and written to a semicolon-separated CSV file under the app's
 * folder on external storage. onCreate sets up both graphs, then asks for a file name and a
 * repetition count, and opens the writer and writes the header row only when the user confirms;
 * cancelling ends the screen. The options menu drives the rest: add shows the step dialog, clean
 * resets the graphs and rewrites the file from its header, and save closes the writer and ends the
 * screen. The writer, the file name and the two x positions are shared by all these handlers, and
 * pressing back without a save offers to delete the file.
 */
package da.to.iacer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.YAxis;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Random;

/**
 * All working state lives in fields because the dialog listeners run after the method that built
 * the dialog has returned, and later menu actions must see what earlier ones set.
 */
public class Protocol extends Activity {

    private static final int REQUEST_CODE = 6384;
    private static final String TAG = "FileChooserExampleActivity";

    private Button button;

    // charts
    GraphView graph1;
    GraphView graph2;
    private LineChart mChart;
    private LineChart mChart2;
    YAxis leftAxis1;
    YAxis leftAxis2;
    LimitLine ll1;
    LimitLine ll2;

    /**
     * X position of the last point drawn on each graph. Each step starts here, and after every
     * step both hold the same value, because the shorter channel is padded with zeros up to the
     * longer one.
     */
    private double graph1LastXValue = 0d;
    private double graph2LastXValue = 0d;
    // WRITE DATA
    final Context context = this;
    /**
     * Stays null until the name dialog is confirmed and the file opens; it is closed by save, by
     * clean before reopening, by the delete choice on back, and in onDestroy.
     */
    CSVWriter writer = null;
    public Spinner perc1;
    public Spinner perc2;
    CheckBox ch1;
    CheckBox ch2;

    /**
     * Set only by the save menu; while it is false, back asks whether to delete the file instead
     * of leaving.
     */
    Boolean save = false;

    public Spinner target1;
    public Spinner target2;
    Boolean active1 = false;
    Boolean active2 = false;
    private String[] arraySpinner;
    EditText tempo1;
    EditText tempo2;
    String percentuale1;
    String percentuale2;
    String ripetizioniProtocollo;
    String valore_target1;
    String valore_target2;
    String secondi1;
    String secondi2;
    /**
     * Parsed levels and durations of the step being confirmed. The finally block resets the
     * durations to 0, so an unchecked channel counts as lasting 0 seconds in the drawing and
     * padding logic.
     */
    int conversione_perc1, conversione_perc2, conversione_temp1, conversione_temp2;


    File f;

    /**
     * Base name of the CSV file. It is replaced by the trimmed text from the name dialog and
     * reused by clean and back to reach the same file.
     */
    String name_of_file = "aa";

    int FILE_CODE = 1;
    /**
     * The graphs are set up before the dialog appears, so series1 and series2 exist before any
     * step can be added.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_protocol);

         // graph

        primoCH();
        secondoCH();




        //////// CREATO DIRECTORY
        ////DIRECTORY
        String path = Environment.getExternalStorageDirectory().toString()+"/Android/data/da.to.iacer/protocol/";
        Log.d("Files", "Path: " + path);
        f = new File(path);

        // The folder is created here because FileWriter, opened later in the OK handler, does not
        // create missing parent directories.
        if (!f.exists()) {
            f.mkdirs();
        }



        // To create a custom dialog box
        // get numero_ripetizioni.xml view
        LayoutInflater li = LayoutInflater.from(context);
        // Inflated with a null parent because the view goes into the dialog, not into the
        // activity's layout.
        View promptsView = li.inflate(R.layout.numero_ripetizioni, null);


        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);


        // set numero_ripetizioni.xml to alertdialog builder
        alertDialogBuilder.setView(promptsView);


        // Both views are final so the OK listener below can read them after onCreate returns.
        final Spinner rip = promptsView.findViewById(R.id.spinner20);

        final EditText input = promptsView.findViewById(R.id.editText20);

        // set dialog message
        alertDialogBuilder
                .setCancelable(false)
                .setIcon(R.drawable.ic_attach_file_black_48dp)
                .setTitle("Insert name of protocol")
                .setCancelable(false)

                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                // The trimmed name forms the file path here, and the same path is
                                // rebuilt in clean and in back.
                                name_of_file = input.getText().toString().trim();
                                try {
                            ripetizioniProtocollo = rip.getSelectedItem().toString();
                            // Opens the file fresh, with ';' between fields and no quote
                            // character, so every field is written as plain text.
                            writer = new CSVWriter(new FileWriter(Environment.getExternalStorageDirectory().toString()+"/Android/data/da.to.iacer/protocol/"+ name_of_file+".csv"),
                            ';', CSVWriter.NO_QUOTE_CHARACTER);
                            // The header row has three fields. For example, choosing 3 repetitions
                            // gives the row CH1;CH2;3.
                            String header = "CH1#CH2#" + ripetizioniProtocollo;
                            String[] entries = header.split("#"); // array of your values
                            writer.writeNext(entries);
                            }
                     catch (IOException e) {
                            e.printStackTrace();
                            // Without a writer no step could be recorded, so the screen ends.
                            Toast.makeText(getApplicationContext(), "ERROR!", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();
                                // Cancelling the name ends the screen before any file is created.
                                finish();
                            }
                        });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();


        // show returns at once, so onCreate finishes while the dialog is still open, and writer
        // stays null until the user presses OK.
        alertDialog.show();



    }

    /**
     * Binds channel 1's graph and gives it a new empty series, with the y axis fixed from 0 to 100
     * so levels always show on the same scale. Clean calls it again after removing the old series.
     */
    public void primoCH(){
        graph1 = findViewById(R.id.graph);
        series1 = new LineGraphSeries<DataPoint>(new DataPoint[] {});
        graph1.addSeries(series1);
        graph1.getViewport().setYAxisBoundsManual(true);
        graph1.getViewport().setMaxY(100);
        graph1.getViewport().setMinY(0);
        graph1.setTitleColor(Color.WHITE);
        graph1.setTitle("CH1 [%/s]");
        graph1.setTitleTextSize(20);

        graph1.getGridLabelRenderer().setGridColor(Color.WHITE);
        graph1.getGridLabelRenderer().setHorizontalLabelsColor(Color.WHITE);
        graph1.getGridLabelRenderer().setVerticalLabelsColor(Color.WHITE);
        graph1.getGridLabelRenderer().setTextSize(17);
        // reloadStyles applies the grid colours and text size set just above.
        graph1.getGridLabelRenderer().reloadStyles();
    }

    /**
     * Same setup as primoCH, for channel 2's graph and series2.
     */
    public void secondoCH(){
        graph2 = findViewById(R.id.graph2);
        series2 = new LineGraphSeries<DataPoint>(new DataPoint[] {});
        graph2.addSeries(series2);
        graph2.getViewport().setYAxisBoundsManual(true);
        graph2.getViewport().setMaxY(100);
        graph2.getViewport().setMinY(0);
        graph2.setTitleColor(Color.WHITE);
        graph2.setTitle("CH2 [%/s]");
        graph2.setTitleTextSize(20);

        graph2.getGridLabelRenderer().setGridColor(Color.WHITE);
        graph2.getGridLabelRenderer().setHorizontalLabelsColor(Color.WHITE);
        graph2.getGridLabelRenderer().setVerticalLabelsColor(Color.WHITE);
        graph2.getGridLabelRenderer().setTextSize(17);
        graph2.getGridLabelRenderer().reloadStyles();
    }



    double mLastRandom = 2;
    Random mRand = new Random();
    /**
     * Both fields are replaced whenever primoCH and secondoCH run, so after clean the graphs draw
     * into new, empty series.
     */
    LineGraphSeries<DataPoint> series1;
    LineGraphSeries series2;

    /**
     * Returning true lets the inflated menu be shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    /**
     * Handles the three menu actions, each working on the shared writer, series and x positions;
     * false is returned in every case.
     */
    @Override

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id){

            case R.id.menu_add:
                //To create a custom dialog box
                // get new_protocol.xml view
                LayoutInflater li = LayoutInflater.from(context);
                View promptsView = li.inflate(R.layout.new_protocol, null);
                perc1 = promptsView.findViewById(R.id.spinner);

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                // set new_protocol.xml to alertdialog builder
                alertDialogBuilder.setView(promptsView);
                perc1 = promptsView.findViewById(R.id.spinner);
                perc2 = promptsView.findViewById(R.id.spinner3);
                target1 = promptsView.findViewById(R.id.spinner2);
                target2 = promptsView.findViewById(R.id.spinner4);
                tempo1 = promptsView.findViewById(R.id.editText);
                tempo2 = promptsView.findViewById(R.id.editText2);
                ch1 = promptsView.findViewById(R.id.checkBox);
                ch2 = promptsView.findViewById(R.id.checkBox3);
                // Channel 1 starts checked with its fields enabled, and channel 2 starts unchecked
                // with its fields disabled. The two listeners keep each channel's fields enabled
                // only while its box is checked.
                ch1.setChecked(true);
                perc1.setEnabled(true);
                target1.setEnabled(true);
                tempo1.setEnabled(true);
                perc2.setEnabled(false);
                target2.setEnabled(false);
                tempo2.setEnabled(false);
                ch1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        if (isChecked) {
                            perc1.setEnabled(true);
                            target1.setEnabled(true);
                            tempo1.setEnabled(true);

                        } else {
                            perc1.setEnabled(false);
                            target1.setEnabled(false);
                            tempo1.setEnabled(false);
                        }

                    }
                });
                ch2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        if (isChecked) {
                            perc2.setEnabled(true);
                            target2.setEnabled(true);
                            tempo2.setEnabled(true);
                        } else {
                            perc2.setEnabled(false);
                            target2.setEnabled(false);
                            tempo2.setEnabled(false);
                        }

                    }
                });


                // Preselects the item at position 10 of each level spinner and position 1 of each
                // target spinner.
                perc1.setSelection(10);
                perc2.setSelection(10);
                target1.setSelection(1);
                target2.setSelection(1);

                // set dialog message
                alertDialogBuilder
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        try {

                                            //CH1
                                        if(ch1.isChecked()){
                                            // Only a checked channel is read. An empty or
                                            // non-numeric duration makes parseInt throw, which
                                            // lands in the catch below and shows the retry toast.
                                            percentuale1 = perc1.getSelectedItem().toString(); // amplitude
                                            conversione_perc1 = Integer.parseInt(percentuale1); //conversion to integer for graph
                                            valore_target1 = target1.getSelectedItem().toString(); // target
                                            secondi1 = tempo1.getText().toString(); // time
                                            conversione_temp1 = Integer.parseInt(secondi1);
                                        }
                                        //CH2
                                            if(ch2.isChecked()){
                                                percentuale2 = perc2.getSelectedItem().toString(); // amplitude
                                                conversione_perc2 = Integer.parseInt(percentuale2); //conversion to integer for graph
                                                valore_target2 = target2.getSelectedItem().toString(); // target
                                                secondi2 = tempo2.getText().toString(); // time
                                                conversione_temp2 = Integer.parseInt(secondi2);
                                            }
                                            // Both channels are read before the first point is
                                            // drawn, so a step that fails draws nothing. An
                                            // unchecked channel keeps its cleared duration of 0.
                                            // A duration of N seconds draws N+1 points at one per
                                            // x unit. Example: starting at x=0 with 3 s gives
                                            // points at x=0,1,2,3.
                                            if(conversione_temp1 > 0) {
                                                for (int ii = 0; ii < conversione_temp1 + 1; ii++) {
                                                    // Each append keeps the visible range where it is
                                                    // (no scroll to the end) and caps the series at 400
                                                    // points.
                                                    series1.appendData(new DataPoint(graph1LastXValue,conversione_perc1), false, 400);
                                                    graph1LastXValue = graph1LastXValue + 1;
                                                }
                                                // Steps back one, so the next step begins on this
                                                // step's last x. Two points at the same x then draw
                                                // a vertical jump between levels. Example: 3 s from
                                                // x=0 leaves the position at 3.
                                                graph1LastXValue = graph1LastXValue - 1;

                                            }

                                                if(conversione_temp2 > 0) {
                                                    for (int ii = 0; ii < conversione_temp2 + 1; ii++) {
                                                        series2.appendData(new DataPoint(graph2LastXValue, conversione_perc2), false, 400);
                                                        graph2LastXValue = graph2LastXValue + 1;
                                                    }
                                                    // Same stepping as for channel 1, so that channel 2
                                                    // also ends on its last drawn x.
                                                    graph2LastXValue = graph2LastXValue - 1;

                                                }
                                            //SE I TEMPI SONO DIVERSI, FA LINEA A 0 FINO A QUANDO NON RAGGIUNGONO LO STESSO PUNTO
                                            if(conversione_temp1 != conversione_temp2){
                                                if(conversione_temp1 > conversione_temp2){
                                                    // Example: from x=0, channel 1 lasts 5 s and channel
                                                    // 2 lasts 2 s. Channel 2 ends at 2, gets 4 zero
                                                    // points at x=2..5 and ends at 5, level with channel
                                                    // 1. An unchecked channel, with duration 0, is
                                                    // padded with zeros across the whole step.
                                                    int differenza = conversione_temp1 - conversione_temp2;
                                                    for (int ii = 0; ii < differenza + 1; ii++){
                                                        series2.appendData(new DataPoint(graph2LastXValue,0), false, 400);
                                                        graph2LastXValue = graph2LastXValue + 1;
                                                    }
                                                    graph2LastXValue = graph2LastXValue - 1;
                                                }
                                                else{
                                                    int differenza = conversione_temp2 - conversione_temp1;
                                                    for (int ii = 0; ii < differenza + 1; ii++){
                                                        series1.appendData(new DataPoint(graph1LastXValue,0), false, 400);
                                                        graph1LastXValue = graph1LastXValue + 1;
                                                    }
                                                    graph1LastXValue = graph1LastXValue - 1;
                                                }
                                            }

                                            // An unchecked channel was never read, so its level,
                                            // target and duration are written as 0.
                                            if(percentuale1 == null){
                                                percentuale1 = "0";
                                            }
                                            if(percentuale2 == null){
                                                percentuale2 = "0";
                                            }
                                            if(valore_target1 == null){
                                                valore_target1 = "0";
                                            }
                                            if(valore_target2 == null){
                                                valore_target2 = "0";
                                            }
                                            if(secondi1 == null){
                                                secondi1 = "0";
                                            }
                                            if(secondi2 == null){
                                                secondi2 = "0";
                                            }
                                            // Each step with a duration becomes three rows:
                                            // levels, then targets, then durations, each holding
                                            // the channel 1 value and then the channel 2 value.
                                            // Example: channel 1 at 50 for 10 s with channel 2
                                            // unchecked gives 50;0, then channel 1's target and 0,
                                            // then 10;0.
                                            if(conversione_temp1 > 0 || conversione_temp2 > 0){

                                                String perc = percentuale1 + '#' + percentuale2;
                                                String target = valore_target1 + '#' + valore_target2;
                                                String tempo = secondi1 + '#' + secondi2;
                                                // Splitting on '#' turns each joined pair into a
                                                // two-field row for writeNext.
                                                String[] percentage = perc.split("#");
                                                String[] targett = target.split("#");
                                                String[] tempoo = tempo.split("#");

                                                writer.writeNext(percentage);
                                                writer.writeNext(targett);
                                                writer.writeNext(tempoo);

                                            }
                                    }
                                catch (Exception ex) {

                                    // Any failure while reading, drawing or writing the step ends
                                    // here. The dialog still closes, so the step must be entered
                                    // again from the menu.
                                    Toast.makeText(Protocol.this, "Please, try again", Toast.LENGTH_LONG).show();
                                        active1 = false;
                                        active2 = false;
                                        } finally {
                                            // Clears the per-step values so the next step starts
                                            // from nulls and zero durations, whether the step
                                            // succeeds or fails.
                                            conversione_temp1 = 0;
                                            conversione_temp2 = 0;
                                            percentuale1 = null;
                                            percentuale2 = null;
                                            valore_target1 = null;
                                            valore_target2 = null;
                                            secondi1 = null;
                                            secondi2 = null;
                                        }
                                        }
                                })
                        .setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Cancelling a step leaves the graphs, the x positions and
                                        // the file unchanged.
                                        dialog.cancel();
                                        active1 = false;
                                        active2 = false;

                                    }
                                });

                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();

                // show it
                alertDialog.show();
                active1 = false;
                active2 = false;
                break;

            // Clears the graphs and recreates the file under the same name, with the same header as
            // at the start.
            case R.id.menu_clean:
                // Removing the series and calling primoCH and secondoCH again gives both graphs
                // new empty series. The x positions return to 0, so the next step starts at the
                // left edge.
                graph1.removeAllSeries();
                graph2.removeAllSeries();
                primoCH();
                secondoCH();
                graph1LastXValue = 0d;
                graph2LastXValue = 0d;

                try {
                    // The old writer is closed before the file is deleted and reopened under the
                    // same name.
                    writer.close();
                    File cancella = new File(Environment.getExternalStorageDirectory().toString()+"/Android/data/da.to.iacer/protocol/"+ name_of_file+".csv");
                    cancella.delete();
                    writer = new CSVWriter(new FileWriter(Environment.getExternalStorageDirectory().toString()+"/Android/data/da.to.iacer/protocol/"+ name_of_file+".csv"),
                            ';', CSVWriter.NO_QUOTE_CHARACTER);
                    // Writes the same header row as onCreate, using the repetition count chosen
                    // there.
                    String header = "CH1#CH2#" + ripetizioniProtocollo;
                    String[] entries = header.split("#"); // array of your values
                    writer.writeNext(entries);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    // If reopening fails, the screen stays open.
                    Toast.makeText(this, "Error!", Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.menu_save:
                try {
                    // Closing flushes the rows written so far to the file before the screen ends.
                    writer.close();
                    Toast.makeText(this, "Protocol saved correctly!", Toast.LENGTH_LONG).show();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Marks the file as kept, so back no longer offers to delete it.
                save = true;
                finish();
                break;


        }
        // false is returned for every item, whether it was handled or not.
        return false;
    }

    /**
     * Without a save, back asks before leaving: yes closes the writer, deletes the file and ends
     * the screen, while no stays on the screen with the file and graphs kept.
     */
    @Override
    public void onBackPressed() {
        if (!save) {
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setIcon(R.drawable.ic_warning_amber_48dp)
                    .setTitle("Delete protocol")
                    .setMessage("Are you sure you want to delete this protocol?")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // delete the unsaved file and finish activity
                            try {
                                writer.close();
                                File cancella = new File(Environment.getExternalStorageDirectory().toString()+"/Android/data/da.to.iacer/protocol/"+ name_of_file+".csv");
                                // The toast appears only when the file was actually removed.
                                boolean deleted = cancella.delete();
                                if(deleted){
                                    Toast.makeText(Protocol.this, "Protocol not saved", Toast.LENGTH_LONG).show();
                                }

                            } catch (IOException e) {
                                e.printStackTrace();
                                Toast.makeText(Protocol.this, "Error!", Toast.LENGTH_LONG).show();
                            }
                            save = false;
                            // The screen ends even if closing the writer failed.
                            finish();
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The file and screen stay as they are, and since save is still false,
                            // the next back asks again.
                            save = false;
                        }
                    })
                    .show();
        } else {
            // After a save, back closes the screen in the usual way.
            super.onBackPressed();
        }
    }

    /**
     * Closes the file when the screen is destroyed another way, such as by rotation, so the rows
     * written so far reach it; closing a writer that save or back already closed throws, and is caught.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // writer is still null when no file was ever opened, so there is nothing to close.
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
