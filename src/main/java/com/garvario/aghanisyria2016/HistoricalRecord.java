/*
 * An immutable value for one history entry. LoadHistoryTask builds one from each record element,
 * and PersistHistoryTask writes its three fields back as attributes.
 */
package com.garvario.aghanisyria2016;

import android.content.ComponentName;

/**
 * One past choice in an IntentChooserModel's history: which activity, when (milliseconds since
 * the epoch) and how much it counts.
 */
final class HistoricalRecord
{
    final ComponentName activity;
    final long time;
    final float weight;

    HistoricalRecord(ComponentName activity, long time, float weight)
    {
        this.activity = activity;
        this.time = time;
        this.weight = weight;
    }
}
