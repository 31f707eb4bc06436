/*
 * Runs each statement of a bundled SQL resource against ArthMicro.db, closes that handle, and only
 * then asks Android to start Backgroundserviceintent, so the tables are in place before the
 * service starts.
 */
package com.aj.new1;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import org.apache.cordova.dialogs.Backgroundserviceintent;

import java.util.Scanner;

// The app's start: creates the sync service's tables where they don't exist yet, then starts the service.
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SQLiteDatabase db = openOrCreateDatabase("ArthMicro.db", MODE_PRIVATE, null);
        // Statements are split at every ';'. A trimmed piece that is empty, such as the text after
        // the last ';', is skipped rather than run.
        try (Scanner schema = new Scanner(getResources().openRawResource(R.raw.schema)).useDelimiter(";")) {
            while (schema.hasNext()) {
                String sql = schema.next().trim();
                if (!sql.isEmpty()) {
                    db.execSQL(sql);
                }
            }
        }
        db.close();
        startService(new Intent(this, Backgroundserviceintent.class));
    }
}
