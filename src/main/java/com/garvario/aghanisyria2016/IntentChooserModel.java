/*
 * Keeps one shared model per history file name of the activities that can handle an intent,
 * ordered by a sorter that also sees the list of historical records. getInstance creates or reuses
 * the model and queues a LoadHistoryTask once on a single-thread executor. setIntent queries the
 * package manager and sorts the results. chooseActivity and setDefaultActivity add a record, which
 * trims the history to its cap, queues a PersistHistoryTask and sorts again. Each sort of a
 * non-empty list notifies DataSetObservable observers. Most list access runs under mInstanceLock,
 * and the registry is guarded by the class-wide LOCK.
 */
package com.garvario.aghanisyria2016;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.DataSetObservable;
import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

class IntentChooserModel extends DataSetObservable
{
  static final String TAG = IntentChooserModel.class.getSimpleName();
  private static final Object LOCK = new Object();
  /**
   * Keyed by the history file name as passed in, before the .xml extension is added, so the same
   * name always returns the same model.
   */
  private static final Map sRegistry = new HashMap();
  /**
   * With one thread, the queued load and persist tasks run one at a time in the order they were
   * submitted.
   */
  private static final Executor sExecutor = Executors.newSingleThreadExecutor();
  final Object mInstanceLock = new Object();
  private final List mActivities = new ArrayList();
  final List mHistoricalRecords = new ArrayList();
  private ChooserPolicy mPolicy;
  private ActivitySorter mSorter = new DefaultActivitySorter(this, (byte)0);
  private Intent mIntent;
  /**
   * Upper bound on mHistoricalRecords enforced by trimHistory.
   */
  private int mHistorySize = 50;
  private boolean mReadPending = true;
  private boolean mHistoryLoaded = false;
  boolean mCanPersist = true;
  final Handler mHandler = new Handler();
  final Context mContext;
  final String mHistoryFile;

  private IntentChooserModel(Context context, String historyFileName)
  {
    // The application context is kept, so the model does not hold the caller's context.
    this.mContext = context.getApplicationContext();

    // The history file name always carries the .xml extension
    if ((!TextUtils.isEmpty(historyFileName)) && (!historyFileName.endsWith(".xml")))
      this.mHistoryFile = (historyFileName + ".xml");
    else
      this.mHistoryFile = historyFileName;
  }

  public static IntentChooserModel getInstance(Context context, String historyFileName)
  {
    synchronized (LOCK)
    {
      IntentChooserModel model = (IntentChooserModel)sRegistry.get(historyFileName);
      if (model == null)
      {
        model = new IntentChooserModel(context, historyFileName);
        sRegistry.put(historyFileName, model);
      }
      synchronized (model.mInstanceLock)
      {
        // A load is queued only once, because mReadPending is cleared here; an empty file name
        // still marks the history as loaded without queuing any task.
        if ((model.mReadPending) && (model.mCanPersist))
        {
          model.mReadPending = false;
          model.mHistoryLoaded = true;
          if (!TextUtils.isEmpty(model.mHistoryFile))
            sExecutor.execute(new LoadHistoryTask(model, (byte)0));
        }
      }
      return model;
    }
  }

  /**
   * Adds the record, trims the history, queues a save and re-sorts the activities. Appending to an
   * ArrayList returns true, so all four steps run.
   */
  private boolean addHistoricalRecord(HistoricalRecord record)
  {
    synchronized (this.mInstanceLock)
    {
      boolean added = this.mHistoricalRecords.add(record);
      if (added)
      {
        this.mCanPersist = true;
        trimHistory();
        synchronized (this.mInstanceLock)
        {
          // mHistoryLoaded is set only in getInstance, so this throws only for a model that never
          // went through that path.
          if (!this.mHistoryLoaded)
            throw new IllegalStateException("No preceding call to #readHistoricalData");
          if (this.mCanPersist)
          {
            // Clearing mCanPersist stops getInstance from queuing another load until something
            // sets it again; mReadPending is set back to true for that case.
            this.mCanPersist = false;
            this.mReadPending = true;
            if (!TextUtils.isEmpty(this.mHistoryFile))
              sExecutor.execute(new PersistHistoryTask(this, (byte)0));
          }
        }
        sortActivities();
      }
      return added;
    }
  }

  final void sortActivities()
  {
    synchronized (this.mInstanceLock)
    {
      if ((this.mSorter != null) && (!this.mActivities.isEmpty()))
      {
        // The sorter gets a read-only view of the history, so it can reorder the activities but
        // cannot change the records.
        this.mSorter.sort(this.mActivities, Collections.unmodifiableList(this.mHistoricalRecords));
        notifyChanged();
      }
    }
  }

  /**
   * Removes the oldest records from the front. For example, 53 records with a cap of 50 gives an
   * excess of 3, so index 0 is removed three times. Callers hold mInstanceLock.
   */
  final void trimHistory()
  {
    int excess = this.mHistoricalRecords.size() - this.mHistorySize;
    if (excess > 0)
    {
      this.mCanPersist = true;
      for (int i = 0; i < excess; i++)
        this.mHistoricalRecords.remove(0);
    }
  }

  /**
   * Sets the flag whatever its previous value and always returns true.
   */
  static boolean markCanPersist(IntentChooserModel model)
  {
    model.mCanPersist = true;
    return true;
  }

  public final int getActivityCount()
  {
    synchronized (this.mInstanceLock)
    {
      return this.mActivities.size();
    }
  }

  /**
   * Matches by reference, not by equals, and returns -1 when no wrapper holds that ResolveInfo.
   */
  public final int getActivityIndex(ResolveInfo resolveInfo)
  {
    int count = this.mActivities.size();
    for (int i = 0; i < count; i++)
      if (((ResolveInfoWeight)this.mActivities.get(i)).resolveInfo == resolveInfo)
        return i;
    return -1;
  }

  public final ResolveInfo getActivity(int index)
  {
    synchronized (this.mInstanceLock)
    {
      return ((ResolveInfoWeight)this.mActivities.get(index)).resolveInfo;
    }
  }

  /**
   * Passing the same Intent object again does nothing. A new intent clears the list and reloads
   * it. When the query finds nothing, sortActivities skips the empty list, so observers are not
   * notified.
   */
  public final void setIntent(Intent intent)
  {
    synchronized (this.mInstanceLock)
    {
      if (this.mIntent != intent)
      {
        this.mIntent = intent;
        this.mActivities.clear();
        if (this.mIntent == null)
        {
          notifyChanged();
        }
        else
        {
          PackageManager packageManager = this.mContext.getPackageManager();
          List resolveInfos = packageManager.queryIntentActivities(this.mIntent, 0);
          int count = resolveInfos.size();
          for (int i = 0; i < count; i++)
          {
            ResolveInfo resolveInfo = (ResolveInfo)resolveInfos.get(i);
            this.mActivities.add(new ResolveInfoWeight(this, resolveInfo));
          }
          sortActivities();
        }
      }
    }
  }

  public final void setChooserPolicy(ChooserPolicy policy)
  {
    this.mPolicy = policy;
  }

  /**
   * Builds an explicit copy of mIntent aimed at the chosen activity. If the policy's
   * onActivityChosen returns true, the method returns null and records nothing. Otherwise it
   * records the choice with weight 1.0 and returns the intent.
   */
  public final Intent chooseActivity(int index)
  {
    ResolveInfoWeight chosen = (ResolveInfoWeight)this.mActivities.get(index);
    ComponentName component = new ComponentName(chosen.resolveInfo.activityInfo.packageName, chosen.resolveInfo.activityInfo.name);
    Intent intent = new Intent(this.mIntent);
    intent.setComponent(component);
    ChooserPolicy policy = this.mPolicy;
    if (policy != null)
    {
      if (policy.onActivityChosen())
        return null;
    }
    addHistoricalRecord(new HistoricalRecord(component, System.currentTimeMillis(), 1.0F));
    return intent;
  }

  /**
   * The first entry after sorting, or null when no activity is known.
   */
  public final ResolveInfo getDefaultActivity()
  {
    synchronized (this.mInstanceLock)
    {
      if (!this.mActivities.isEmpty())
      {
        return ((ResolveInfoWeight)this.mActivities.get(0)).resolveInfo;
      }
      return null;
    }
  }

  /**
   * Records the chosen activity with a weight based on the first entry. For example, if the first
   * entry has weight 3.0 and the chosen one 1.0, the record gets 3.0 - 1.0 + 5.0 = 7.0.
   */
  public final void setDefaultActivity(int index)
  {
    ResolveInfoWeight chosen = (ResolveInfoWeight)this.mActivities.get(index);
    ResolveInfoWeight first = (ResolveInfoWeight)this.mActivities.get(0);
    float weight = first != null ? first.weight - chosen.weight + 5.0F : 1.0F;
    ComponentName component = new ComponentName(chosen.resolveInfo.activityInfo.packageName, chosen.resolveInfo.activityInfo.name);
    addHistoricalRecord(new HistoricalRecord(component, System.currentTimeMillis(), weight));
  }
}
