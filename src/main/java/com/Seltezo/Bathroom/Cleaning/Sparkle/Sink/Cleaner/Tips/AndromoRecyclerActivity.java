package com.Seltezo.Bathroom.Cleaning.Sparkle.Sink.Cleaner.Tips;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

/**
 * Base class for activities that show a list of rows from a cursor.
 */
public abstract class AndromoRecyclerActivity extends FragmentActivity {

    /** Adapter that shows each row's title and description */
    private SimpleCursorAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.youtube);

        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
                new String[] { "title", "description" }, new int[] { android.R.id.text1, android.R.id.text2 }, 0);
        ((ListView) findViewById(R.id.list)).setAdapter(adapter);
    }

    /** Hands the cursor to the list's adapter */
    protected void swapCursor(Cursor cursor) {
        adapter.swapCursor(cursor);
    }

    /** Called back by the ad service once ads may load; nothing to do here */
    public void onDelayedAdLoad() {
    }
}
