/*
 * Android activity that downloads airspace and waypoint files into a fixed LK8000 folder on
 * external storage and shows the dates of the available data. On start it checks that the
 * _Airspaces folder exists; if so it runs DownloadFileFromURL in mode 2 to fetch the version list,
 * whose dates are then appended to the three checkbox labels. searchLkDirectory builds flat
 * triples of source URL, target path and label for each ticked checkbox, then runs the task in
 * mode 1, which reports any failed labels in a dialog. The task and the activity share pDialog:
 * showDialog(0) creates it through onCreateDialog, progress updates rewrite its message, and
 * dismissDialog(0) hides it.
 */
package com.example.ryszardlewandowski.m2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends AppCompatActivity {

    int versionCode = 05;
    String versionName = "0.05";

    /**
     * Created by onCreateDialog and reused by the task's progress updates; it is null until
     * showDialog(0) has run.
     */
    private ProgressDialog pDialog;

    /**
     * Target of the version-check download and read back in onPostExecute mode 2, so both steps
     * rely on this one path.
     */
    String ver_file="/storage/emulated/0/LK8000/_Airspaces/ver.txt";

    /**
     * The existence of this directory is taken as LK8000 being installed; it gates both the
     * version check and the downloads.
     */
    public boolean isLK8000(){
        File file= new File("/storage/emulated/0/LK8000/_Airspaces");
        return file.isDirectory();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Requests the permission only on API 23 and above; the code goes on without waiting for
        // the answer, so the version check below starts either way.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1){
            this.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1);
        }

        TextView infoText = findViewById(R.id.infoText);
        infoText.setText("\u24d2 Jan Kowalski, "+versionName);

        // With the folder present, mode 2 fetches the version list into ver_file; otherwise
        // downloads are blocked by disabling button2.
        if(isLK8000()){
            TextView infoLK = findViewById(R.id.infoLK);
            infoLK.setText("Znaleziono instalację LK8000.");
            infoLK.setTextColor(Color.BLUE);
            (new DownloadFileFromURL(2)).execute("http://files.example/pliki/pliki.ver",ver_file,"Sprawdzam dostępne wersje");
        } else {
            showInfo("Nie znaleziono instalacji programu LK8000. Aktulizator może działać poprawnie tylko przy zainstalowanym LK8000. Procedura pobierania danych zostanie zablokowana.");
            Button button = findViewById(R.id.button2);
            button.setEnabled(false);
        }

    }

    public void showInfo(String message){
        AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
        alertDialog.setTitle("Informacja");
        alertDialog.setMessage(message);
        alertDialog.setButton(alertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        // Called by the activity for showDialog(0); the instance is kept in pDialog so
        // onProgressUpdate can change its message.
        pDialog = new ProgressDialog(this);
        pDialog.setMessage("Moment...");
        pDialog.setIndeterminate(false);
        pDialog.setMax(100);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setCancelable(true);
        pDialog.show();
        return pDialog;
    }


    /**
     * Formats a byte count with 1024-based units: digitGroups is the integer part of log base
     * 1024, so 1536 gives about 1.06, group 1 and "1.5 KB", while 500 gives group 0 and "500 B";
     * zero or negative returns "0".
     */
    public static String getFileSize(long size)
    {
        if(size <= 0)
            return "0";
        final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
        int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    public void  searchLkDirectory(View view){


        CheckBox checkBoxToday = findViewById(R.id.checkBoxToday);
        CheckBox checkboxPoland = findViewById(R.id.checkBoxPoland);
        CheckBox checkboxNaszeTrawniki = findViewById(R.id.checkBoxNaszeTrawnikiVFR);

        // Counts ticked boxes so the array holds exactly one triple per file; with none ticked a
        // message is shown and nothing is downloaded.
        int file_count = (checkBoxToday.isChecked()?1:0) + (checkboxPoland.isChecked()?1:0) + (checkboxNaszeTrawniki.isChecked()?1:0);

        if(file_count == 0){
            showInfo("Nie wybrano żadnego pliku.");
            return;
        }

        // Triples of source URL, target path and label, in the order doInBackground reads them.
        String urls[] = new String[3 * file_count];

        if(isLK8000()){

            // file_id moves by 3 after each filled triple; with Poland and Nasze Trawniki ticked
            // the length is 6, Poland fills 0 to 2 and Nasze Trawniki 3 to 5. The last block needs
            // no step since nothing follows it.
            int file_id = 0;

            if(checkBoxToday.isChecked()){
                urls[file_id] = "http://files.example/pliki/aip/Poland_Airspaces_TODAY.txt";
                urls[file_id + 1] = "/storage/emulated/0/LK8000/_Airspaces/Poland_Airspaces_TODAY.txt";
                urls[file_id + 2] = "Strefy na dzień bieżący";
                file_id = file_id + 3;
            }

            if(checkboxPoland.isChecked()){
                urls[file_id] = "http://files.example/pliki/aip/Poland_Airspaces.txt";
                urls[file_id + 1] = "/storage/emulated/0/LK8000/_Airspaces/Poland_Airspaces.txt";
                urls[file_id + 2] = "Wszystkie strefy";
                file_id = file_id + 3;
            }

            if(checkboxNaszeTrawniki.isChecked()){
                urls[file_id] = "http://files.example/pliki/Nasze_Trawniki_PunktyVFR_PL.cup";
                urls[file_id + 1] = "/storage/emulated/0/LK8000/_Waypoints/Nasze_Trawniki_PunktyVFR_PL.cup";
                urls[file_id + 2] = "Nasze Trawniki";
            }

            new DownloadFileFromURL(1).execute(urls);

        }
        else {
            showInfo("Nie znaleziono instalacji programu LK8000.");
        }
    }

    /**
     * Downloads each triple in turn on a background thread; runCodeAfter picks the follow-up in
     * onPostExecute: 1 reports the result of the downloads, 2 parses ver_file, and any other value
     * only closes the dialog.
     */
    class DownloadFileFromURL extends AsyncTask<String, String, String> {

        public int runCodeAfter = 0;

        public DownloadFileFromURL(int runCodeAfter){
            this.runCodeAfter = runCodeAfter;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the shared progress dialog; the first call builds it through onCreateDialog.
            showDialog(0);
        }

        @Override
        protected String doInBackground(String... f_url) {

            // arguments come in triples: source URL, target path, label
            int file_count = f_url.length / 3;
            // Collects the labels of failed files, each after a newline; it stays empty when every
            // file succeeds, which onPostExecute uses as the success test.
            String failed = "";

            for(int indx=0; indx < file_count; indx++) {
                // Data goes to a .tmp file next to the target and is renamed only after a complete
                // copy, so an older target is left in place when a download fails.
                File temp = new File(f_url[(indx*3)+1] + ".tmp");
                try {
                    URL url = new URL(f_url[(indx*3)+0]);
                    URLConnection conection = url.openConnection();
                    conection.connect();


                    conection.getContentLength();


                    InputStream input = new BufferedInputStream(url.openStream(), 8192);

                    OutputStream output = new FileOutputStream(temp);

                    byte data[] = new byte[1024];

                    long total = 0;
                    int count2 = 0;

                    while ((count2 = input.read(data)) != -1) {
                        total += count2;
                        // Sends the running size text and the file's label, shown as "label: size"
                        // by onProgressUpdate.
                        publishProgress(getFileSize(total), f_url[(indx*3)+2]);
                        output.write(data, 0, count2);
                    }

                    output.flush();
                    output.close();
                    input.close();
                    // A failed rename is turned into an exception so the catch below treats it
                    // like a download error.
                    if(!temp.renameTo(new File(f_url[(indx*3)+1]))){
                        throw new IOException("Cannot rename " + temp);
                    }


                } catch (Exception e) {
                    // An error affects only this file: the partial .tmp is deleted, its label
                    // recorded, and the loop goes on to the next triple.
                    Log.e("Error: ", e.getMessage());
                    temp.delete();
                    failed = failed + "\n" + f_url[(indx*3)+2];
                }
            }
            return failed;
        }
        protected void onProgressUpdate(String... progress) {
            // Runs on the UI thread; progress[0] is the size text from getFileSize and progress[1]
            // the label.
            pDialog.setMessage(progress[1]+ ": "+ progress[0]);
        }

        @Override
        protected void onPostExecute(String failed) {
            // Closes the progress dialog in every mode before any result is shown.
            dismissDialog(0);

            if(runCodeAfter == 1 && !failed.isEmpty()){
                showInfo("Nie udało się pobrać:" + failed);
            } else if(runCodeAfter == 1){
                showInfo("Pobrano nowe wersje plików. Upewnij się, że w konfiguracji LK masz ustawione odpowiednie nazwy plików.\n\nPoland_Airspaces_TODAY - to plik stref na dzień bieżący.\n\nPoland_Airspaces - plik wszystkich stref.\n\nNasze_Trawniki_PunktyVFR_PL.cup - Lotniska i punkty VFR.");
            }

            // Reads ver_file even if this run failed, so a copy left by an earlier run may be
            // used; with no file the text stays empty and no label changes.
            if(runCodeAfter == 2) {
                StringBuilder total = new StringBuilder();

                File fl = new File(ver_file);
                try {

                    InputStream inputStream = new FileInputStream(fl);

                    BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
                    total = new StringBuilder();
                    String line;
                    // Lines are joined with no separator; the patterns below still work because
                    // each date is a fixed run of four, two and two digits.
                    while ((line = r.readLine()) != null) {
                        total.append(line);
                    }
                    r.close();
                } catch (Exception e) {
                    Log.e("Error: ", e.getMessage());
                }

                // Each pattern expects the name, an equals sign and a hyphenated date; only the
                // first match is used. This one cannot match the TODAY entry, which has an
                // underscore where this pattern expects the dot.
                Pattern w1 = Pattern.compile("Poland_Airspaces\\.txt=(\\d{4}-\\d{2}-\\d{2})");
                Matcher m1 = w1.matcher(total);

                if (m1.find()) {
                    String wynik = m1.group(1);
                    CheckBox checkboxPoland= findViewById(R.id.checkBoxPoland);
                    // The date is appended in brackets to the checkbox's current text.
                    checkboxPoland.setText(checkboxPoland.getText()+" ("+wynik+")");
                }

                Pattern w2 = Pattern.compile("Poland_Airspaces_TODAY\\.txt=(\\d{4}-\\d{2}-\\d{2})");
                Matcher m2 = w2.matcher(total);

                if (m2.find()) {
                    String wynik = m2.group(1);
                    CheckBox checkboxToday= findViewById(R.id.checkBoxToday);
                    checkboxToday.setText(checkboxToday.getText()+" ("+wynik+")");
                }

                Pattern w3= Pattern.compile("Nasze_Trawniki_PunktyVFR_PL\\.cup=(\\d{4}-\\d{2}-\\d{2})");
                Matcher m3 = w3.matcher(total);

                if (m3.find()) {
                    String wynik = m3.group(1);
                    CheckBox checkboxNaszeTrawniki= findViewById(R.id.checkBoxNaszeTrawnikiVFR);
                    checkboxNaszeTrawniki.setText(checkboxNaszeTrawniki.getText()+" ("+wynik+")");
                }
            }
        }
    }

}
