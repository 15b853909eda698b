package com.valdator.rdservice;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.valdator.u20.rdservice.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Shows log.file from the app's files folder (the log the app writes) line by line. A read failure leaves the text
 * empty instead of raising an error.
 */
public class LogViewer extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_viewer);

        File logFile = new File(getFilesDir() + "/log.file");

        StringBuilder text = new StringBuilder();
        try {
            BufferedReader br = new BufferedReader(new FileReader(logFile));
            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();
        }
        catch (IOException e) {
        }
        TextView tv = (TextView) findViewById(R.id.textView1);
        tv.setText(text.toString());
    }
}
