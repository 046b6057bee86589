/*
 * Takes raw lists of ResolveInfoWeight entries and HistoricalRecord records. It writes the weights
 * into the entries in place and sorts that same list, so callers see the new order without a
 * return value.
 */
package com.garvario.aghanisyria2016;

import android.content.ComponentName;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The sorter an IntentChooserModel starts with. Each activity's weight is the sum of the weights
 * of the historical records naming its component (0 without any), and the list is then sorted
 * heavier first by ResolveInfoWeight.compareTo.
 */
final class DefaultActivitySorter implements ActivitySorter
{
    DefaultActivitySorter(IntentChooserModel model, byte unused)
    {
        // Both arguments only match the model's call; the sorter keeps no state between sorts.
    }

    @Override
    public void sort(List activities, List historicalRecords)
    {
        Map byComponent = new HashMap();
        int count = activities.size();
        for (int i = 0; i < count; i++)
        {
            ResolveInfoWeight entry = (ResolveInfoWeight) activities.get(i);
            // Weights are reset first, so a repeated sort does not add onto the totals of the last
            // one.
            entry.weight = 0.0F;
            // The map is keyed by package and class name; if two entries share a component, only
            // the last one receives weight.
            byComponent.put(new ComponentName(entry.resolveInfo.activityInfo.packageName,
                    entry.resolveInfo.activityInfo.name), entry);
        }

        int records = historicalRecords.size();
        for (int i = 0; i < records; i++)
        {
            HistoricalRecord record = (HistoricalRecord) historicalRecords.get(i);
            ResolveInfoWeight entry = (ResolveInfoWeight) byComponent.get(record.activity);
            // Records for components no longer in the list are skipped; records weighted 1 and 0.5
            // for one component give it 1.5.
            if (entry != null)
            {
                entry.weight += record.weight;
            }
        }

        Collections.sort(activities);
    }
}
