/*
 * An IntentService that loads, expands and saves one shared playlist in the background, driven by
 * the action of each start intent and reporting every outcome by broadcast. onHandleIntent handles
 * work intents one at a time on the worker thread. onStartCommand runs on the main thread, so a
 * CANCEL intent can flag cancellation and stop the store or expander in flight. Progress is kept
 * in the volatile status field and in private shared preferences under the key STATUS, so other
 * components can poll it through readStatus and the is* helpers. A successful load or expansion is
 * published in the static currentPlaylist, which EXPAND and SAVE then read.
 */
package com.ellavo.mp3suaratokek;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio234831_PlaylistManager extends IntentService
{
 static final String ACTION_LOAD="com.ellavo.mp3suaratokek.Audio234831.PlaylistManager.action.LOAD";

 static final String ACTION_EXPAND="com.ellavo.mp3suaratokek.Audio234831.PlaylistManager.action.EXPAND";

 static final String ACTION_CANCEL="com.ellavo.mp3suaratokek.Audio234831.PlaylistManager.action.CANCEL";

 static final String ACTION_SAVE="com.ellavo.mp3suaratokek.Audio234831.PlaylistManager.action.SAVE";

 static final String EXTRA_FILENAME="com.ellavo.mp3suaratokek.PlaylistManager.extra.FILENAME";

 static final String EXTRA_PLAYLIST_ID="com.ellavo.mp3suaratokek.PlaylistManager.extra.PLAYLIST_ID";

 /**
  * Resource ids of string arrays read by EXPAND. Each defaults to 0 when the extra is absent.
  */
 static final String EXTRA_FILES_RES_ID="com.ellavo.mp3suaratokek.PlaylistManager.extra.FILES_RES_ID";

 static final String EXTRA_TITLES_RES_ID="com.ellavo.mp3suaratokek.PlaylistManager.extra.TITLES_RES_ID";

 static final String EXTRA_DESCRIPTIONS_RES_ID="com.ellavo.mp3suaratokek.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

 static final String EXTRA_TRACK_TYPES_RES_ID="com.ellavo.mp3suaratokek.PlaylistManager.extra.TRACK_TYPES_RES_ID";

 static final String EXTRA_MAX_AGE_MS="com.ellavo.mp3suaratokek.PlaylistManager.extra.MAX_AGE_MILLISECS";

 static final String EXTRA_SAVE_AFTER_EXPANDING="com.ellavo.mp3suaratokek.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

 /**
  * LOADED and SAVED carry EXTRA_FILENAME, and EXPANDED carries EXTRA_PLAYLIST_ID. NOT_LOADED
  * carries EXTRA_STATUS and the filename. ERROR carries EXTRA_STATUS plus whichever of filename
  * and playlist id is non-null. All are sent with CATEGORY_DEFAULT.
  */
 static final String BROADCAST_PLAYLIST_LOADED="com.ellavo.mp3suaratokek.Audio234831.PlaylistManager.broadcast.PLAYLIST_LOADED";

 static final String BROADCAST_PLAYLIST_NOT_LOADED="com.ellavo.mp3suaratokek.Audio234831.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

 static final String BROADCAST_PLAYLIST_EXPANDED="com.ellavo.mp3suaratokek.Audio234831.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

 static final String BROADCAST_PLAYLIST_SAVED=
                                             "com.ellavo.mp3suaratokek.Audio234831.PlaylistManager.broadcast.PLAYLIST_SAVED";

 static final String BROADCAST_ERROR="com.ellavo.mp3suaratokek.Audio234831.PlaylistManager.broadcast.ERROR";

 /**
  * Holds a PlaylistStatus name() string, which receivers can turn back into the enum with
  * PlaylistStatus.valueOf.
  */
 static final String EXTRA_STATUS="com.ellavo.mp3suaratokek.PlaylistManager.extra.STATUS";

 /**
  * Used by LOAD when the intent has no EXTRA_MAX_AGE_MS. A max age of 0 or less turns off the age
  * check in loadPlaylist.
  */
 static final long DEFAULT_MAX_AGE_MS=DateUtils.DAY_IN_MILLIS; // 24 hours

 /**
  * Set on the main thread by a CANCEL and read on the worker thread, hence volatile. Nothing here
  * resets it, so once it is set, every later LOAD or EXPAND in the same instance reports
  * cancellation.
  */
 private volatile boolean cancelled;

 /**
  * Mirrors the value last persisted by setStatus. broadcastError and the NOT_LOADED broadcast
  * report it.
  */
 private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;

 /**
  * Static, so it outlives a service instance and is shared with other components through
  * getCurrentPlaylist and setCurrentPlaylist.
  */
 private static Playlist currentPlaylist;

 /**
  * Kept in a field so that onStartCommand and onDestroy can set its stopMode to CANCEL from the
  * main thread while a load or save runs.
  */
 private volatile Playlist.PlaylistStore loader;

 private volatile Playlist.PlaylistExpander expander;

 public Audio234831_PlaylistManager()
 {
  super(Audio234831_PlaylistManager.class.getSimpleName());
 }

 static Playlist getCurrentPlaylist()
 {
  return Audio234831_PlaylistManager.currentPlaylist;
 }

 /**
  * Returns the playlist read from filename, or null when the load is cancelled, fails, finds no
  * file or finds a stale file. Every path except cancellation records its outcome through
  * setStatus. A cancelled load leaves the status the caller set, LOADING.
  */
 private Playlist loadPlaylist(String filename,long maxAgeMs)
 {
  Playlist result=null;
  loader=new Playlist.PlaylistStore();
  if(loader!=null)
  {
   try
   {
    final long now=System.currentTimeMillis();
    loader.load(this,filename);
    if(loader.isCancelled())
    {
    }
    else if(loader.isFailed())
    {
     setStatus(PlaylistStatus.ERROR_LOADING);
    }
    else
    {
     // age is in milliseconds. With the default limit of 86,400,000, a file stamped 90,000,000 ms
     // ago is stale, and one stamped 1,000 ms ahead gives age -1,000 and is stale too. A maxAgeMs
     // of 0 or less accepts any timestamp.
     final long age=now-loader.timestamp;
     // A saved playlist older than maxAgeMs, or dated in the future, is stale
     if (maxAgeMs>0&&(age<0||age>maxAgeMs))
     {
      setStatus(PlaylistStatus.STALE);
     }
     else
     {
      result=loader.readPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
     }
    }
   }
   catch(FileNotFoundException e)
   {
    // This catch comes before the broader IOException one, so a missing file is reported as
    // NOT_FOUND rather than ERROR_LOADING.
    setStatus(PlaylistStatus.NOT_FOUND);
   }
   catch(IOException e)
   {
    e.printStackTrace(); 
    setStatus(PlaylistStatus.ERROR_LOADING);
   }
  }
  return result;
 }

 /**
  * Reads the status committed by setStatus from the same fixed preferences file, so any
  * ContextWrapper in the app can call it. Returns UNKNOWN when nothing is stored. A stored name
  * that matches no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
  */
 static PlaylistStatus readStatus(ContextWrapper context)
 {
  PlaylistStatus result=PlaylistStatus.UNKNOWN;
  SharedPreferences prefs=context.getSharedPreferences(
                           "com.ellavo.mp3suaratokek.Audio234831.PlaylistManager",Context.MODE_PRIVATE);
  if(
      (prefs!=null)&&
      prefs.contains("STATUS"))
  {
   result=PlaylistStatus.valueOf(prefs.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
  }
  return result;
 }

 static void setCurrentPlaylist(Playlist value)
 {
  Audio234831_PlaylistManager.currentPlaylist=value;
 }

 /**
  * A null playlist, a null or empty filename, or an IOException from save falls through to
  * ERROR_SAVING and an ERROR broadcast carrying the filename.
  */
 private void savePlaylist(Playlist playlist,String filename)
 {
  if(
      (playlist!=null)&&
      (filename!=null)&&
      !"".equals(filename))
  {
   setStatus(PlaylistStatus.SAVING);
   loader=new Playlist.PlaylistStore(playlist);
   if(loader!=null)
   {
    try
    {
     loader.save(this,filename);
     setStatus(PlaylistStatus.SAVED);
     final Intent intent=new Intent();
     intent.setAction(Audio234831_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
     intent.addCategory(Intent.CATEGORY_DEFAULT);
     intent.putExtra(Audio234831_PlaylistManager.EXTRA_FILENAME,filename);
     sendBroadcast(intent);
     // Returning here skips the error reporting below, which every other path reaches.
     return;
    }
    catch(IOException e)
    {
     e.printStackTrace(); 
    }
   }
  }
  setStatus(PlaylistStatus.ERROR_SAVING);
  broadcastError(filename,null);
 }

 /**
  * commit writes synchronously, so a readStatus from another component sees the new state as soon
  * as this returns.
  */
 private void setStatus(PlaylistStatus value)
 {
  status=value;
  final SharedPreferences prefs=getSharedPreferences("com.ellavo.mp3suaratokek.Audio234831.PlaylistManager",
                                                     Context.MODE_PRIVATE);
  if(prefs!=null)
  {
   SharedPreferences.Editor editor=prefs.edit();
   if(editor!=null)
   {
    editor.putString("STATUS",value.name());
    editor.commit();
   }
  }
 }

 /**
  * Reports the status field as it stands, so callers set the specific error status before calling
  * this.
  */
 private void broadcastError(String filename,String playlistId)
 {
  final Intent intent=new Intent();
  intent.setAction(BROADCAST_ERROR);
  intent.addCategory(Intent.CATEGORY_DEFAULT);
  intent.putExtra(EXTRA_STATUS,status.name());
  if(filename!=null)
  {
   intent.putExtra(EXTRA_FILENAME,filename);
  }
  if(playlistId!=null)
  {
   intent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
  }
  sendBroadcast(intent);
 }

 /**
  * These helpers read only the persisted status. A LOADING, SAVING or EXPANDING value from an
  * interrupted run stays reported until the next setStatus.
  */
 static boolean isExpanding(ContextWrapper context)
 {
  return readStatus(context)==PlaylistStatus.EXPANDING;
 }

 static boolean isLoadingOrExpanding(ContextWrapper context)
 {
  final PlaylistStatus status=readStatus(context);
  return 
       (status==PlaylistStatus.LOADING)||
       (status==PlaylistStatus.EXPANDING);
 }

 static boolean isSavingOrExpanding(ContextWrapper context)
 {
  final PlaylistStatus status=readStatus(context);
  return 
       (status==PlaylistStatus.SAVING)||
       (status==PlaylistStatus.EXPANDING);
 }

 @Override
 public void onCreate()
 {
  super.onCreate();
 }

 @Override
 public void onDestroy()
 {
  // A store is left running while status is SAVING, so a save in progress is not cut short when
  // the service is destroyed. Otherwise, an active load or save is told to cancel.
  if (
       (status!=PlaylistStatus.SAVING)&&
       (loader!=null)&&
       (
        loader.isLoading()||
        loader.isSaving()
       )
     )
  {
   loader.stopMode=Playlist.PlaylistStore.StopMode.CANCEL;
  }
  if(
      (expander!=null)&&
      (
       expander.isRunning()||
       expander.isStarted()
      )
    )
  {
   expander.cancel();
  }
  super.onDestroy();
 }

 /**
  * A null intent or an unknown action does nothing. CANCEL needs no work here because
  * onStartCommand has already acted on it.
  */
 @Override
 protected void onHandleIntent(Intent intent)
 {
  if(intent!=null)
  {
   final String action=intent.getAction();
   if (ACTION_LOAD.equals(action))
   {
    // LOADING is persisted before the filename is checked, so isLoadingOrExpanding reports true
    // while the file is read.
    setStatus(PlaylistStatus.LOADING);
    final String filename=intent.getStringExtra(EXTRA_FILENAME);
    final long maxAgeMilliSecs=intent.getLongExtra(EXTRA_MAX_AGE_MS,DEFAULT_MAX_AGE_MS);
    if(
        (filename==null)||
        ("".equals(filename)))
    {
     setStatus(PlaylistStatus.ERROR_LOADING);
     broadcastError(filename,null);
    }
    else
    {
     final Playlist loadedPlaylist=loadPlaylist(filename,maxAgeMilliSecs);
     // Checked after loading because a CANCEL can arrive on the main thread during the load, and
     // cancellation outranks any result read. A cancelled expander left over from an earlier
     // EXPAND in the same instance also counts here.
     if(
         cancelled||
         (
           (loader!=null)&&
           loader.isCancelled()
         )||
         (
           (expander!=null)&&
           expander.isCancelled()
         )
        )
     {
      setStatus(PlaylistStatus.CANCELLED_LOADING);
      broadcastError(filename,null);
     }
     else
     {
      if(loadedPlaylist!=null)
      {
       if(loadedPlaylist!=null)
       {
        final Intent broadcast=new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The playlist is published before the broadcast, so receivers can fetch it with
        // getCurrentPlaylist. The status stays FRESH.
        Audio234831_PlaylistManager.currentPlaylist=loadedPlaylist;
        broadcast.putExtra(EXTRA_FILENAME,filename);
        sendBroadcast(broadcast);
       }
      }
      else
      {
       // EXTRA_STATUS carries what loadPlaylist recorded, such as STALE, NOT_FOUND or
       // ERROR_LOADING, so receivers can tell these cases apart.
       final Intent broadcast=new Intent();
       broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
       broadcast.addCategory(Intent.CATEGORY_DEFAULT);
       broadcast.putExtra(EXTRA_STATUS,status.name());
       broadcast.putExtra(EXTRA_FILENAME,filename);
       sendBroadcast(broadcast);
      }
     }
    }
   }
   else if(ACTION_EXPAND.equals(action))
   {
    // EXPAND works on the shared current playlist, so a LOAD or a setCurrentPlaylist call must
    // supply one first. Without one, it reports ERROR_EXPANDING with neither filename nor id.
    setStatus(PlaylistStatus.EXPANDING);
    final Playlist playlist=Audio234831_PlaylistManager.currentPlaylist;
    if(playlist==null)
    {
     setStatus(PlaylistStatus.ERROR_EXPANDING);
     broadcastError(null,null);
    }
    else
    {
     Playlist expandedPlaylist=null;
     // The id is captured before expansion, so the cancellation and error broadcasts name the
     // playlist that was being expanded.
     final String currentPlaylistId=playlist.id;
     final int filesResId=intent.getIntExtra(EXTRA_FILES_RES_ID,0);
     final int titlesResId=intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
     final int descriptionsResId=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
     final int trackTypesResId=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
     final String filename=intent.getStringExtra(EXTRA_FILENAME);
     // A null filename passes this test when the flag is set. savePlaylist then rejects it as
     // ERROR_SAVING.
     final boolean save=
                    !("".equals(filename))&&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
     if(cancelled)
     {
      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
      broadcastError(null,playlist.id);
      return;
     }
     else
     {
      if(playlist!=null)
      {
       final Resources resources=getResources();
       if(resources!=null)
       {
        expander=new Playlist.PlaylistExpander(playlist.id,playlist.name);
        if(expander!=null)
        {
         // Resources.getStringArray throws Resources.NotFoundException for an id that names no
         // array, including an id of 0 from a missing extra.
         final String[] files=resources.getStringArray(filesResId);
         final String[] titles=resources.getStringArray(titlesResId);
         final String[] descriptions=resources.getStringArray(descriptionsResId);
         final String[] trackTypes=resources.getStringArray(trackTypesResId);
         // The current playlist's source, base path, description and options are copied to the
         // expander before expand and build run.
         expander.source=playlist.source;
         expander.basePath=playlist.basePath;
         expander.description=playlist.description;
         expander.options=playlist.options;
         final Playlist.PlaylistExpander unexpandedPlaylist=
          expander.expand(files,titles,descriptions,trackTypes);
         expandedPlaylist=unexpandedPlaylist.build();
        }
       }
      }
     }
     // A CANCEL that arrives while expand or build runs is seen here through the expander, and it
     // outranks a built result.
     if(
         (expander!=null)&&
         expander.isCancelled()
       )
     {
      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
      broadcastError(null,currentPlaylistId);
     }
     else
     {
      if(expandedPlaylist!=null)
      {
       setStatus(PlaylistStatus.EXPANDED);
       if(expandedPlaylist!=null)
       {
        final Intent broadcast=new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The expanded playlist replaces the shared current playlist before EXPANDED is broadcast
        // with its id.
        Audio234831_PlaylistManager.currentPlaylist=expandedPlaylist;
        broadcast.putExtra(EXTRA_PLAYLIST_ID,expandedPlaylist.id);
        sendBroadcast(broadcast);
       }
       // The save starts only after EXPANDED is broadcast. Its outcome arrives as a separate SAVED
       // or ERROR broadcast.
       if(save)
       {
        savePlaylist(expandedPlaylist,filename);
       }
      }
      else
      {
       setStatus(PlaylistStatus.ERROR_EXPANDING);
       broadcastError(null,currentPlaylistId);
      }
     }
    }
   }
   else if(ACTION_SAVE.equals(action))
   {
    // SAVE always uses the shared current playlist, so a null playlist is reported as ERROR_SAVING
    // by savePlaylist, which sets SAVING again.
    setStatus(PlaylistStatus.SAVING);
    savePlaylist(Audio234831_PlaylistManager.currentPlaylist,
                 intent.getStringExtra(EXTRA_FILENAME));
   }
   else if(ACTION_CANCEL.equals(action))
   {
   }
  }
 }

 /**
  * Runs on the main thread before the intent is queued, so a CANCEL acts at once instead of
  * waiting behind running work. The CANCEL intent is still handed to super and queued, and
  * onHandleIntent then ignores it.
  */
 @Override
 public int onStartCommand(Intent intent,int flags,int startId)
 {
  if(
      (intent!=null)&&
      (ACTION_CANCEL.equals(intent.getAction())))
  {
   cancelled=true;
   if(loader!=null)
   {
    loader.stopMode=Playlist.PlaylistStore.StopMode.CANCEL;
   }
   if(expander!=null)
   {
    expander.cancel();
   }
   stopSelf();
  }
  return super.onStartCommand(intent,flags,startId);
 }
}
