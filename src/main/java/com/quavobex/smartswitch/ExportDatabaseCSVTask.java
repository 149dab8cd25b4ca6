/*
 * Writes each item of a list adapter as a row of a CSV file in the public Downloads folder, then
 * reports the outcome. onPreExecute shows a progress dialog. doInBackground names the file from
 * dispoX plus a timestamp, keeps that name in archivo and writes a header and the rows.
 * onPostExecute then uses archivo to rebuild the same path for a toast and for a notification
 * whose tap opens the file.
 */
package com.quavobex.smartswitch;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ExportDatabaseCSVTask extends AsyncTask<String, Void, Boolean> {
    private Activity activityX;
    private ProgressDialog dialog;
    private String dispoX;
    /**
     * Set by doInBackground; onPostExecute reads it for the notification text and to rebuild the
     * file path.
     */
    private String archivo = "";
    private ArrayAdapter<String> listAdapterX;

    public ExportDatabaseCSVTask(AppCompatActivity activity, String dispo, ArrayAdapter<String> listAdapter) {
        this.activityX = activity;
        this.dialog = new ProgressDialog(activity);
        this.dispoX = dispo;
        this.listAdapterX = listAdapter;
    }

    @Override
    protected void onPreExecute() {
        this.dialog.setMessage("Exportando datos...");
        this.dialog.show();
    }

    @Override
    protected Boolean doInBackground(String... args) {
        boolean exportOk;
        // An empty child name resolves to the Downloads directory itself.
        File exportDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "");
        if (!exportDir.exists()) {
            // If the directory cannot be made, createNewFile below throws IOException and the task
            // returns false.
            exportDir.mkdirs();
        }
        // The name is dispoX, an underscore, 14 digits of local time to the second, and ".csv". A
        // second export within the same second gets the same name, and FileWriter then overwrites
        // that file.
        this.archivo = this.dispoX + "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".csv";
        File file = new File(exportDir, this.archivo);
        try {
            file.createNewFile();
            exportOk = true;
            CSVWriter csvWrite = new CSVWriter(new FileWriter(file));
            csvWrite.writeNext(new String[]{"DISPO", "FECHA", "EVENTO"});
            for (int i = 0; i < this.listAdapterX.getCount(); i++) {
                // Items are split by position: characters 0 to 15 plus ":00" form FECHA, character
                // 16 is skipped and the rest is EVENTO. A 20-character item gives a 19-character
                // FECHA and a 3-character EVENTO, so each item needs at least 17 characters.
                csvWrite.writeNext(new String[]{this.dispoX, this.listAdapterX.getItem(i).toString().substring(0, 16) + ":00", this.listAdapterX.getItem(i).toString().substring(17)});
            }
            csvWrite.close();
        } catch (IOException e) {
            exportOk = false;
        }
        return Boolean.valueOf(exportOk);
    }

    @Override
    protected void onPostExecute(Boolean exportOk) {
        try {
            if (this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
            if (exportOk.booleanValue()) {
                Toast toast = Toast.makeText(this.activityX, "Exportacion exitosa", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                // Same directory and archivo as in doInBackground, so this points at the file just
                // written.
                File pathDownload = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), this.archivo);
                // The viewer gets the file through the app's FileProvider: a file URI may not leave the app.
                intent.setDataAndType(FileProvider.getUriForFile(this.activityX, this.activityX.getPackageName() + ".fileprovider", pathDownload), "application/vnd.ms-excel");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Request code 0. From Android M on, the PendingIntent is made immutable; below
                // that, no flags are passed.
                PendingIntent pendingNotificationIntent = PendingIntent.getActivity(this.activityX, 0, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
                // Looks up the "excel" drawable by name at run time; getIdentifier returns 0 when
                // no such resource exists.
                int iconID = this.activityX.getApplicationContext().getResources().getIdentifier("excel", "drawable", this.activityX.getApplicationContext().getPackageName());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // From Android O a notification needs a channel; making it again keeps the first settings.
                    ((NotificationManager) this.activityX.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel("exportar", "Exportar", NotificationManager.IMPORTANCE_DEFAULT));
                    Notification notification = new NotificationCompat.Builder(this.activityX, "exportar").setContentTitle("Descarga completa").setContentText(this.archivo).setSmallIcon(iconID).setContentIntent(pendingNotificationIntent).build();
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;
                    ((NotificationManager) this.activityX.getSystemService(Context.NOTIFICATION_SERVICE)).notify(0, notification);
                    // Returning here keeps the pre-O builder below from posting a second
                    // notification.
                    return;
                }
                // Before O no channel is needed. The small icon comes straight from
                // R.drawable.excel, and the looked-up id is decoded into the large icon bitmap.
                Notification notification = new NotificationCompat.Builder(this.activityX).setContentTitle("Descarga completa").setContentText(this.archivo).setSmallIcon(R.drawable.excel).setLargeIcon(BitmapFactory.decodeResource(this.activityX.getApplicationContext().getApplicationContext().getResources(), iconID)).setContentIntent(pendingNotificationIntent).build();
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                ((NotificationManager) this.activityX.getSystemService(Context.NOTIFICATION_SERVICE)).notify(0, notification);
                return;
            }
            Toast toast = Toast.makeText(this.activityX, "Error al exportar", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } catch (Exception e) {
            Toast toast = Toast.makeText(this.activityX, "Error al exportar", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }
}
