/*
 * The list is copied under mInstanceLock and written outside it, so the lock is held only for the
 * copy and the file write does not block other users of the model. The output is one history
 * element holding one record element per entry, in list order: activity as a flattened
 * ComponentName, and time and weight as decimal strings.
 */
package com.garvario.aghanisyria2016;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes an IntentChooserModel's history to its history file in the app's files dir, as XML read
 * back by LoadHistoryTask. It runs on the model's background thread and writes a copy of the
 * records taken under the model's lock.
 */
final class PersistHistoryTask implements Runnable
{
    /**
     * Element and attribute names shared with LoadHistoryTask; changing one stops files already
     * saved from being read back.
     */
    static final String TAG_HISTORY = "history";
    static final String TAG_RECORD = "record";
    static final String ATTR_ACTIVITY = "activity";
    static final String ATTR_TIME = "time";
    static final String ATTR_WEIGHT = "weight";

    private final IntentChooserModel model;

    /**
     * The byte argument is unused.
     */
    PersistHistoryTask(IntentChooserModel model, byte unused)
    {
        this.model = model;
    }

    @Override
    public void run()
    {
        List records;
        synchronized (this.model.mInstanceLock)
        {
            records = new ArrayList(this.model.mHistoricalRecords);
        }

        FileOutputStream out = null;
        try
        {
            // MODE_PRIVATE replaces any earlier file rather than appending to it.
            out = this.model.mContext.openFileOutput(this.model.mHistoryFile, Context.MODE_PRIVATE);
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(out, "UTF-8");
            // true writes standalone="yes" in the XML declaration.
            serializer.startDocument("UTF-8", true);
            serializer.startTag(null, TAG_HISTORY);
            int count = records.size();
            for (int i = 0; i < count; i++)
            {
                HistoricalRecord record = (HistoricalRecord) records.get(i);
                serializer.startTag(null, TAG_RECORD);
                serializer.attribute(null, ATTR_ACTIVITY, record.activity.flattenToString());
                serializer.attribute(null, ATTR_TIME, String.valueOf(record.time));
                // String.valueOf gives forms that Long.parseLong and Float.parseFloat in
                // LoadHistoryTask read back to the same values.
                serializer.attribute(null, ATTR_WEIGHT, String.valueOf(record.weight));
                serializer.endTag(null, TAG_RECORD);
            }
            serializer.endTag(null, TAG_HISTORY);
            serializer.endDocument();
        }
        catch (IOException | IllegalArgumentException | IllegalStateException e)
        {
            // Errors are only logged and nothing is retried.
            Log.e(IntentChooserModel.TAG, "Error writing history file " + this.model.mHistoryFile, e);
        }
        finally
        {
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException e)
                {
                }
            }
        }
    }
}
