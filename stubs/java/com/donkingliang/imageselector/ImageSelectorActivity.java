// Stand-in for ImageSelector's picker screen (not the real library): lists the image files of the app's external pictures folder and answers the picked paths as the "select_result" string list.
package com.donkingliang.imageselector;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * One row per png/jpg/jpeg/gif file of getExternalFilesDir(DIRECTORY_PICTURES), by name. Single: a
 * tap answers that file. Multiple: taps check up to the max count and the button answers them.
 * No camera here: the "use camera" choice is not offered.
 */
public class ImageSelectorActivity extends Activity {
    public static final String EXTRA_SINGLE = "single";
    public static final String EXTRA_MAX_COUNT = "max_select_count";
    public static final String SELECT_RESULT = "select_result";

    private final ArrayList<String> paths = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final boolean single = getIntent().getBooleanExtra(EXTRA_SINGLE, false);
        final int max = getIntent().getIntExtra(EXTRA_MAX_COUNT, Integer.MAX_VALUE);
        File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File[] found = dir == null ? null : dir.listFiles();
        if (found != null) {
            Arrays.sort(found);
            for (File f : found) {
                String name = f.getName().toLowerCase(Locale.ROOT);
                if (f.isFile() && name.matches(".*\\.(png|jpe?g|gif)")) {
                    paths.add(f.getAbsolutePath());
                }
            }
        }
        ArrayList<String> names = new ArrayList<>();
        for (String p : paths) {
            names.add(new File(p).getName());
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        final ListView list = new ListView(this);
        list.setChoiceMode(single ? ListView.CHOICE_MODE_NONE : ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(this, single ? android.R.layout.simple_list_item_1
                : android.R.layout.simple_list_item_multiple_choice, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (single) {
                answer(new ArrayList<>(Arrays.asList(paths.get(position))));
            } else if (list.getCheckedItemCount() > max) {
                list.setItemChecked(position, false);
            }
        });
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        if (!single) {
            Button done = new Button(this);
            done.setText(android.R.string.ok);
            done.setOnClickListener(v -> {
                ArrayList<String> picked = new ArrayList<>();
                for (int i = 0; i < paths.size(); i++) {
                    if (list.isItemChecked(i)) {
                        picked.add(paths.get(i));
                    }
                }
                answer(picked);
            });
            root.addView(done);
        }
        setContentView(root);
    }

    private void answer(ArrayList<String> picked) {
        if (picked.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putStringArrayListExtra(SELECT_RESULT, picked));
        }
        finish();
    }
}
