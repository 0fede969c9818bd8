package com.milavio.logic;

import android.content.Context;
import android.os.AsyncTask;

import com.milavio.generators.LocalContactsIndexer;

/**
 * Indexes the device's contacts into IndexLogic's search index, on the executor it runs on.
 */
public class IndexContactsTask extends AsyncTask<Void, Void, Void> {

    private final IndexLogic indexLogic;
    private final Context context;

    public IndexContactsTask(IndexLogic indexLogic, Context context) {
        this.indexLogic = indexLogic;
        this.context = context.getApplicationContext();
    }

    @Override
    protected Void doInBackground(Void... params) {
        new LocalContactsIndexer().index(context, indexLogic.getIndex());
        return null;
    }
}
