/*
 * Parses the saved XML on a background thread, then hands the results over in two steps. The
 * records are merged and persisting is enabled at once under the lock, while trimming and sorting
 * wait for a post to the model's handler. An empty or failed read skips that post but still marks
 * the model able to persist.
 */
package com.garvario.aghanisyria2016;

import android.content.ComponentName;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an IntentChooserModel's history file (written by PersistHistoryTask) from the app's files
 * dir on the model's background thread. The records read go in front of any the model already
 * holds, since they are older; the model is then trimmed and re-sorted on its handler's thread.
 */
final class LoadHistoryTask implements Runnable
{
    private final IntentChooserModel model;

    /**
     * The byte argument is not used; the model is the only state kept.
     */
    LoadHistoryTask(IntentChooserModel model, byte unused)
    {
        this.model = model;
    }

    @Override
    public void run()
    {
        List loaded = new ArrayList();
        FileInputStream in = null;
        try
        {
            in = this.model.mContext.openFileInput(this.model.mHistoryFile);
            readRecords(in, loaded);
        }
        catch (FileNotFoundException e)
        {
            // No choice saved yet: the history starts empty.
        }
        catch (XmlPullParserException | IOException | NumberFormatException e)
        {
            // A damaged file is dropped whole rather than half-read.
            Log.e(IntentChooserModel.TAG, "Error reading history file " + this.model.mHistoryFile, e);
            loaded.clear();
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    // A close failure is ignored, since reading is already finished.
                    in.close();
                }
                catch (IOException e)
                {
                }
            }
        }

        synchronized (this.model.mInstanceLock)
        {
            // Merging under mInstanceLock keeps this addAll from interleaving with other changes
            // to the list. markCanPersist runs even after an empty or failed read.
            this.model.mHistoricalRecords.addAll(0, loaded);
            IntentChooserModel.markCanPersist(this.model);
        }

        if (!loaded.isEmpty())
        {
            this.model.mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    synchronized (LoadHistoryTask.this.model.mInstanceLock)
                    {
                        // Only the trim runs under the lock; sortActivities is called after it is
                        // released.
                        LoadHistoryTask.this.model.trimHistory();
                    }
                    LoadHistoryTask.this.model.sortActivities();
                }
            });
        }
    }

    /**
     * Adds one HistoricalRecord per "record" element, in file order. A record whose activity
     * attribute is not a flattened ComponentName is skipped.
     */
    private static void readRecords(FileInputStream in, List out)
            throws XmlPullParserException, IOException
    {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, "UTF-8");
        // Only START_TAG events named record are used. The history root and any text are passed
        // over, so nesting is not checked.
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
        {
            if (event == XmlPullParser.START_TAG && PersistHistoryTask.TAG_RECORD.equals(parser.getName()))
            {
                ComponentName activity = ComponentName.unflattenFromString(
                        parser.getAttributeValue(null, PersistHistoryTask.ATTR_ACTIVITY));
                // A missing time attribute gives null to parseLong, which throws
                // NumberFormatException and drops the whole file.
                long time = Long.parseLong(parser.getAttributeValue(null, PersistHistoryTask.ATTR_TIME));
                float weight = Float.parseFloat(parser.getAttributeValue(null, PersistHistoryTask.ATTR_WEIGHT));
                // Time and weight are parsed before this check, so a bad number fails the whole
                // file even in a record that would have been skipped.
                if (activity != null)
                {
                    out.add(new HistoricalRecord(activity, time, weight));
                }
            }
        }
    }
}
