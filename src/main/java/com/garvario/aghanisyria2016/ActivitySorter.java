/*
 * Declares a single sort contract over raw List types, so the compiler does not check the element
 * types of either list.
 */
package com.garvario.aghanisyria2016;

import java.util.List;

/**
 * Orders the ResolveInfoWeight entries of an IntentChooserModel in place, using its list of
 * HistoricalRecord entries (oldest first, read-only).
 */
interface ActivitySorter
{
    void sort(List activities, List historicalRecords);
}
