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

/**
 * Holds the activities that can handle an intent, ordered by the sorter from a history of past
 * choices. Observers are notified on changes. There is one shared instance per history file name.
 */
class IntentChooserModel extends DataSetObservable
{
  static final String TAG = IntentChooserModel.class.getSimpleName();
  private static final Object LOCK = new Object();
  /**
   * Keyed by history file name and guarded by LOCK; entries are never removed.
   */
  private static final Map sRegistry = new HashMap();
  /**
   * One background thread runs history loads and saves in submission order, so a save can't
   * overtake the initial load.
   */
  private static final Executor sExecutor = Executors.newSingleThreadExecutor();
  final Object mInstanceLock = new Object();
  private final List mActivities = new ArrayList();
  final List mHistoricalRecords = new ArrayList();
  private ChooserPolicy mPolicy;
  private ActivitySorter mSorter = new DefaultActivitySorter(this, (byte)0);
  private Intent mIntent;
  private int mHistorySize = 50;
  private boolean mReadPending = true;
  private boolean mHistoryLoaded = false;
  boolean mCanPersist = true;
  final Handler mHandler = new Handler();
  final Context mContext;
  final String mHistoryFile;

  private IntentChooserModel(Context paramContext, String paramString)
  {
    this.mContext = paramContext.getApplicationContext();

    // The history file name always carries the .xml extension
    if ((!TextUtils.isEmpty(paramString)) && (!paramString.endsWith(".xml")))
      this.mHistoryFile = (paramString + ".xml");
    else
      this.mHistoryFile = paramString;
  }

  /**
   * Returns the shared model for the name, creating it once. The first call also schedules the
   * history read; later calls don't repeat it.
   */
  public static IntentChooserModel getInstance(Context paramContext, String paramString)
  {
    synchronized (LOCK)
    {
      IntentChooserModel localIntentChooserModel1 = (IntentChooserModel)sRegistry.get(paramString);
      if (localIntentChooserModel1 == null)
      {
        localIntentChooserModel1 = new IntentChooserModel(paramContext, paramString);
        sRegistry.put(paramString, localIntentChooserModel1);
      }
      IntentChooserModel localIntentChooserModel2 = localIntentChooserModel1;
      synchronized (localIntentChooserModel2.mInstanceLock)
      {
        if ((localIntentChooserModel2.mReadPending) && (localIntentChooserModel2.mCanPersist))
        {
          localIntentChooserModel2.mReadPending = false;
          localIntentChooserModel2.mHistoryLoaded = true;
          if (!TextUtils.isEmpty(localIntentChooserModel2.mHistoryFile))
            sExecutor.execute(new LoadHistoryTask(localIntentChooserModel2, (byte)0));
        }
      }
      return localIntentChooserModel2;
    }
  }

  /**
   * Adds a record, trims the history, schedules a save and re-sorts. It throws
   * IllegalStateException unless the history read was scheduled first.
   */
  private boolean addHistoricalRecord(HistoricalRecord paramHistoricalRecord)
  {
    synchronized (this.mInstanceLock)
    {
      boolean bool = this.mHistoricalRecords.add(paramHistoricalRecord);
      if (bool)
      {
        this.mCanPersist = true;
        trimHistory();
        synchronized (this.mInstanceLock)
        {
          if (!this.mHistoryLoaded)
            throw new IllegalStateException("No preceding call to #readHistoricalData");
          if (this.mCanPersist)
          {
            this.mCanPersist = false;
            this.mReadPending = true;
            if (!TextUtils.isEmpty(this.mHistoryFile))
              sExecutor.execute(new PersistHistoryTask(this, (byte)0));
          }
        }
        sortActivities();
      }
      return bool;
    }
  }

  final void sortActivities()
  {
    synchronized (this.mInstanceLock)
    {
      if ((this.mSorter != null) && (!this.mActivities.isEmpty()))
      {
        ActivitySorter localActivitySorter = this.mSorter;
        Intent localIntent = this.mIntent;
        List localList1 = this.mActivities;
        List localList2 = this.mHistoricalRecords;
        localActivitySorter.sort(localList1, Collections.unmodifiableList(localList2));
        notifyChanged();
      }
    }
  }

  /**
   * Not synchronized itself; addHistoricalRecord calls it while holding mInstanceLock. Example: 53
   * records with a limit of 50 removes the 3 oldest.
   */
  final void trimHistory()
  {
    List localList = this.mHistoricalRecords;
    int i = localList.size() - this.mHistorySize;
    if (i > 0)
    {
      this.mCanPersist = true;
      for (int j = 0; j < i; j++)
        localList.remove(0);
    }
  }

  static boolean markCanPersist(IntentChooserModel paramModel)
  {
    paramModel.mCanPersist = true;
    return true;
  }

  public final int getActivityCount()
  {
    synchronized (this.mInstanceLock)
    {
      int i = this.mActivities.size();
      return i;
    }
  }

  /**
   * Matches by object identity, so only the exact ResolveInfo handed out counts; returns -1 if
   * absent. Reads without the lock.
   */
  public final int getActivityIndex(ResolveInfo paramResolveInfo)
  {
    List localList = this.mActivities;
    int i = localList.size();
    for (int j = 0; j < i; j++)
      if (((ResolveInfoWeight)localList.get(j)).resolveInfo == paramResolveInfo)
        return j;
    return -1;
  }

  public final ResolveInfo getActivity(int paramInt)
  {
    synchronized (this.mInstanceLock)
    {
      ResolveInfo localResolveInfo = ((ResolveInfoWeight)this.mActivities.get(paramInt)).resolveInfo;
      return localResolveInfo;
    }
  }

  public final void setIntent(Intent paramIntent)
  {
    synchronized (this.mInstanceLock)
    {
      // The same intent object means no new query; a null intent empties the list and notifies
      // observers.
      if (this.mIntent != paramIntent)
      {
        this.mIntent = paramIntent;
        this.mActivities.clear();
        if (this.mIntent == null)
        {
          notifyChanged();
        }
        else
        {
          PackageManager localPackageManager = this.mContext.getPackageManager();
          List localList2 = localPackageManager.queryIntentActivities(this.mIntent, 0);
          List localList3 = localList2;
          int i = localList3.size();
          for (int j = 0; j < i; j++)
          {
            ResolveInfo localResolveInfo = (ResolveInfo)localList3.get(j);
            this.mActivities.add(new ResolveInfoWeight(this, localResolveInfo));
          }
          sortActivities();
        }
      }
    }
  }

  public final void setChooserPolicy(ChooserPolicy paramChooserPolicy)
  {
    this.mPolicy = paramChooserPolicy;
  }

  /**
   * Builds an explicit intent for the chosen activity. Returns null, recording no history, when
   * the policy reports that it handled the choice.
   */
  public final Intent chooseActivity(int paramInt)
  {
    ResolveInfoWeight localResolveInfoWeight = (ResolveInfoWeight)this.mActivities.get(paramInt);
    ComponentName localComponentName = new ComponentName(localResolveInfoWeight.resolveInfo.activityInfo.packageName, localResolveInfoWeight.resolveInfo.activityInfo.name);
    Intent localIntent = new Intent(this.mIntent);
    localIntent.setComponent(localComponentName);
    ChooserPolicy localChooserPolicy = this.mPolicy;
    if (localChooserPolicy != null)
    {
      Intent localIntent2 = new Intent(localIntent);
      ChooserPolicy localChooserPolicy2 = this.mPolicy;
      if (localChooserPolicy2.onActivityChosen())
        return null;
    }
    addHistoricalRecord(new HistoricalRecord(localComponentName, System.currentTimeMillis(), 1.0F));
    return localIntent;
  }

  public final ResolveInfo getDefaultActivity()
  {
    synchronized (this.mInstanceLock)
    {
      if (!this.mActivities.isEmpty())
      {
        ResolveInfo localResolveInfo = ((ResolveInfoWeight)this.mActivities.get(0)).resolveInfo;
        return localResolveInfo;
      }
      return null;
    }
  }

  /**
   * The weight is the gap to the first entry plus 5. Example: first 3.0, chosen 1.0 gives 3.0 -
   * 1.0 + 5.0 = 7.0.
   */
  public final void setDefaultActivity(int paramInt)
  {
    ResolveInfoWeight localResolveInfoWeight1 = (ResolveInfoWeight)this.mActivities.get(paramInt);
    ResolveInfoWeight localResolveInfoWeight2 = (ResolveInfoWeight)this.mActivities.get(0);
    float f = localResolveInfoWeight2 != null ? localResolveInfoWeight2.weight - localResolveInfoWeight1.weight + 5.0F : 1.0F;
    ComponentName localComponentName = new ComponentName(localResolveInfoWeight1.resolveInfo.activityInfo.packageName, localResolveInfoWeight1.resolveInfo.activityInfo.name);
    addHistoricalRecord(new HistoricalRecord(localComponentName, System.currentTimeMillis(), f));
  }
}
