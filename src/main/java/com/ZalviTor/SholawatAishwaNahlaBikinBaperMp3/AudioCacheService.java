/*
 * Keeps a per-file map of downloaded audio and runs cache work by starting helper services, then
 * reacts to their local broadcasts. Clients reach it through the binder from onBind or by intent
 * actions in onStartCommand. Four inner receivers, registered in onCreate and unregistered in
 * onDestroy, match each reply against shared state: currentFileName, loadingFileName,
 * savingFileName and pendingDownloads. Outcomes go back to clients as AudioCache broadcasts. Each
 * download accepted by download() raises activeDownloads and puts the service in the foreground;
 * when the count reaches zero the map is saved if it changed and the notification is removed.
 */
package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps are handed between components through the static cacheRegistry keyed by cache file name, so
 * the loader and saver intents carry only a file name. LocalBroadcastManager delivers to the
 * receivers on the main thread, so the receivers and the public methods called from the main
 * thread update the name fields and counters one at a time.
 */
public class AudioCacheService extends Service
        implements AudioCacheControl {

    /**
     * Handles replies whose actions carry the AudioCacheLoader prefix, in two modes chosen by the
     * MERGE_AND_DELETE extra. Merge replies come from requestLoad and fold another file's map into
     * the current one. Plain replies come from loadFile and are acted on only when the name
     * matches currentFileName or loadingFileName, so replies for a file the service has since
     * moved away from are dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.FILENAME");
                // A LOADED reply with a missing or empty file name is ignored entirely.
                if ((fileName != null) && (fileName.length() > 0)) {
                    if (intent.getBooleanExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded map into the current one and delete its file
                        boolean merged = false;
                        // A merge reply for the current file is not merged into itself: merged
                        // stays false and the method returns without broadcasting.
                        if ((fileName != null) && (fileName.length() > 0) && (!fileName.equals(AudioCacheService.this.currentFileName))) {
                            // If nothing is registered under the loaded name, there is nothing to
                            // merge and the reply has no effect.
                            AudioCacheMap loadedMap = AudioCacheService.getCacheMap(fileName);
                            if (loadedMap != null) {
                                if (loadedMap != null) {
                                    // Re-pointing both listeners makes status changes and delete
                                    // results from the adopted map reach this service's
                                    // broadcasts, just as for a map that setCurrentFile creates.
                                    loadedMap.deleteListener = AudioCacheService.this.cacheMapListener;
                                    loadedMap.changeListener = AudioCacheService.this.cacheItemListener;
                                    // The current entries are passed to loadedMap.addMap before
                                    // the loaded map replaces cacheMap, so the loaded map ends up
                                    // holding the merged contents.
                                    if ((loadedMap != AudioCacheService.this.cacheMap) && (AudioCacheService.this.cacheMap != null)) {
                                        loadedMap.addMap(AudioCacheService.this.cacheMap);
                                    }
                                    AudioCacheService.this.cacheMap = loadedMap;
                                    // The merged map is filed under the current name; the entry
                                    // under the loaded name is removed further down, so the
                                    // registry keeps one entry for the merged data.
                                    AudioCacheService.registerCacheMap(AudioCacheService.this.currentFileName, AudioCacheService.this.cacheMap);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the merged file's own copy is deleted in
                                // the background if it is present.
                                File cacheFile = AudioCacheService.this.getFileStreamPath(fileName);
                                String cachePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void deleteCompleted(boolean success) {
                                            // The result of the delete is not needed here
                                        }
                                    }).execute(new String[]{cachePath});
                                }
                                // Flagging the name in preferences makes later requestLoad calls
                                // for it skip starting the loader, because its data now lives in
                                // the current file.
                                AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                                if ((fileName != null) && (fileName.length() > 0) && (AudioCacheService.cacheRegistry != null)) {
                                    AudioCacheService.cacheRegistry.remove(fileName);
                                }
                                merged = true;
                            }
                        }
                        if (!merged) {
                            return;
                        }
                        // Stamping lastChangeTime makes hasChanged true, so the next saveIfChanged
                        // writes the merged map out under the current file name.
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(fileName);
                        return;
                    }
                    if (fileName.equals(AudioCacheService.this.currentFileName)) {
                        // With merge true, setCurrentFile adopts the registered map and adds the
                        // previous map's entries to it. If no map is registered, it makes an empty
                        // one and calls loadFile, which does nothing here because loadingFileName
                        // still equals this name; that is why loadingFileName is cleared only
                        // after this call.
                        AudioCacheService.this.setCurrentFile(fileName, true);
                        if (fileName.equals(AudioCacheService.this.pendingLoadName)) {
                            AudioCacheService.this.pendingLoadName = "";
                        }
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(fileName);
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
                return;
            }
            // Only a cancel for the load in flight is forwarded; merge loads never set
            // loadingFileName, so their cancels are dropped.
            if ("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(AudioCacheService.this.loadingFileName))) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.loadingFileName = "";
                }
                return;
            }
            if ("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.FILENAME");
                // A merge request for a file that does not exist is remembered in preferences so
                // requestLoad stops asking for it; clients get no broadcast.
                if (intent.getBooleanExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                    return;
                }
                // A plain load of a missing file is reported as the generic error, which carries
                // an empty FILE extra.
                if ((fileName != null) && (fileName.equals(AudioCacheService.this.loadingFileName))) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
                return;
            }
            if ("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.FILENAME");
                // Errors from merge loads are dropped without a broadcast, and loadingFileName is
                // left alone because merge loads never set it.
                if ((!intent.getBooleanExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.MERGE_AND_DELETE", false)) && (fileName != null) && (fileName.equals(AudioCacheService.this.loadingFileName))) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles replies whose actions carry the AudioCacheSaver prefix. Each of the three outcomes
     * clears savingFileName when the name matches, so startSaver can start that file again. Each
     * then starts any load waiting in pendingLoadName, which keeps that load from running while a
     * save is still in progress.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.FILENAME");
                // A reply for a name other than savingFileName is ignored, for example one left
                // over from an earlier save that startSaver replaced with a new name.
                if ((fileName != null) && (fileName.equals(AudioCacheService.this.savingFileName))) {
                    // lastSaveTime takes the time the save started, not the time it finished. A
                    // change stamped at 1500 ms during a save that started at 1000 ms still
                    // satisfies hasChanged.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory("android.intent.category.DEFAULT");
                    savedIntent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.FILENAME", fileName);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(savedIntent);
                    AudioCacheService.this.savingFileName = "";
                    if ((AudioCacheService.this.pendingLoadName != null) && (AudioCacheService.this.pendingLoadName.length() > 0)) {
                        // loadFile clears pendingLoadName itself when the names match; the
                        // explicit clear that follows covers the case where loadFile skips because
                        // that name is already loading.
                        AudioCacheService.this.loadFile(AudioCacheService.this.pendingLoadName);
                        AudioCacheService.this.pendingLoadName = "";
                    }
                }
            } else {
                if ("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                    String fileName = intent.getStringExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.FILENAME");
                    if ((fileName != null) && (fileName.equals(AudioCacheService.this.savingFileName))) {
                        AudioCacheService.this.broadcastCancelled(fileName);
                        AudioCacheService.this.savingFileName = "";
                        if ((AudioCacheService.this.pendingLoadName != null) && (AudioCacheService.this.pendingLoadName.length() > 0)) {
                            AudioCacheService.this.loadFile(AudioCacheService.this.pendingLoadName);
                            AudioCacheService.this.pendingLoadName = "";
                        }
                    }
                } else {
                    if ("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                        String fileName = intent.getStringExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.FILENAME");
                        if ((fileName != null) && (fileName.equals(AudioCacheService.this.savingFileName))) {
                            AudioCacheService.this.broadcastError();
                            AudioCacheService.this.savingFileName = "";
                            if ((AudioCacheService.this.pendingLoadName != null) && (AudioCacheService.this.pendingLoadName.length() > 0)) {
                                AudioCacheService.this.loadFile(AudioCacheService.this.pendingLoadName);
                                AudioCacheService.this.pendingLoadName = "";
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies whose actions carry the AudioCacheUpdater prefix, keyed by the KEY extra
     * holding the download URI. These arrive for downloads that FileDownloaderReceiver handed to
     * the updater because they finished for a cache file other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.PATH");
                    // A cancelled autoplay PendingIntent throws CanceledException, which is
                    // swallowed; in that case autoplay simply does not happen.
                    if (intent.getBooleanExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException canceledException) {
                            }
                        }
                    }
                    // Only a URI in pendingDownloads lowers activeDownloads, so a download this
                    // service never counted cannot end the foreground state early.
                    if (AudioCacheService.this.isPendingDownload(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                // The set is dropped when empty; isPendingDownload and
                                // addPendingDownload both accept a null set.
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        AudioCacheService.this.activeDownloads--;
                        // The clamp keeps the counter at zero or above. With 1 active download,
                        // this reply takes it to 0, so the map is saved if it changed and
                        // stopForeground(true) removes the progress notification; with 3, it drops
                        // to 2 and the notification stays.
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            } else {
                // A cancel only releases the pending slot; clients get no broadcast from this
                // branch.
                if ("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                    String key = intent.getStringExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.KEY");
                    if ((key != null) && (key.length() > 0) && (AudioCacheService.this.isPendingDownload(key))) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                } else {
                    // An updater error also only releases the pending slot, the same way as a
                    // cancel, without telling clients.
                    if ("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                        String key = intent.getStringExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.KEY");
                        if ((key != null) && (key.length() > 0) && (AudioCacheService.this.isPendingDownload(key))) {
                            if (AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(key);
                                if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies whose actions carry the FileDownloader prefix. A reply is acted on when its
     * AUDIO_CACHE_FILENAME matches the current file, or when the current map's isDownloaded
     * returns true for the URI. Completion paths release the pending slot and lower
     * activeDownloads.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.AUDIO_CACHE_FILENAME");

            // Whether the broadcast belongs to the currently active cache file
            boolean isCurrent = false;
            if ((cacheFileName != null) && (cacheFileName.equals(AudioCacheService.this.currentFileName))) {
                isCurrent = true;
            }
            if ("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.FROM_URI");
                // Replies for another cache file whose URI the current map does not report through
                // isDownloaded are ignored here.
                if ((uri != null) && (uri.length() > 0)
                        && ((isCurrent)
                        || (AudioCacheService.this.cacheMap.isDownloaded(uri)))) {
                    String path = intent.getStringExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.TO_PATH");

                    // activeDownloads is not raised here. If a URI becomes pending here without
                    // passing through download(), its later completion still lowers the counter,
                    // and the clamp at zero keeps that from going negative.
                    AudioCacheService.this.cacheMap.updateStatus(uri, CacheItem.Status.DOWNLOADING);
                    AudioCacheService.this.addPendingDownload(uri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory("android.intent.category.DEFAULT");
                    downloadingIntent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.FROM_URI", uri);
                    downloadingIntent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.TO_PATH", path);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            // This is a separate if, not an else-if, so its else chain is also reached for
            // DOWNLOADING. DOWNLOADING matches none of PROGRESS, CANCELLED or ERROR, so nothing
            // further happens for it.
            if ("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if ((isCurrent) || (AudioCacheService.this.cacheMap.isDownloaded(uri))) {
                        String path = intent.getStringExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.TO_PATH");

                        // The item is flagged as cached before its status moves to DOWNLOADED, so
                        // anything reacting to the status already sees it in the cache.
                        AudioCacheService.this.cacheMap.setInCache(uri, true);
                        AudioCacheService.this.cacheMap.updateStatus(uri, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException canceledException) {
                                }
                            }
                        }
                        // For the current file the counter is lowered even when the URI is not in
                        // pendingDownloads, for example after a service restart emptied the set.
                        boolean wasPending;
                        if ((!isCurrent) && (!AudioCacheService.this.isPendingDownload(uri))) {
                            wasPending = false;
                        } else {
                            wasPending = true;
                        }
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(uri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        // Clients get DOWNLOADED before the counter drops, so they are told before
                        // any save or stopForeground that the drop triggers.
                        AudioCacheService.this.broadcastDownloaded(uri, path);
                        if (wasPending) {
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // This runs even when the block above already handled the URI through
                    // isDownloaded, so a download for another file is also recorded in that file's
                    // own map.
                    if (!isCurrent) {
                        // Record the download in the cache file it was started for
                        String path = intent.getStringExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.TO_PATH");
                        if ((cacheFileName != null) && (!cacheFileName.isEmpty()) && (uri != null) && (!uri.isEmpty()) && (path != null) && (!path.isEmpty())) {
                            // All original extras are copied first, so AUTOPLAY and
                            // AUTOPLAY_INTENT go along with the request. The three puts that
                            // follow then set the file name, key and path explicitly.
                            Intent updaterIntent = new Intent("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updaterIntent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.KEY", uri);
                            updaterIntent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.PATH", path);
                            // ContextCompat calls startForegroundService on API 26 and later and
                            // startService below that.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else {

                if ("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.FileDownloader.broadcast.PROGRESS".equals(action)) {

                    String uri = intent.getStringExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.FROM_URI");
                    // Progress for another cache file that the current map does not report through
                    // isDownloaded is dropped before the notification is touched.
                    if ((uri == null) || (uri.length() <= 0) || ((!isCurrent) && (!AudioCacheService.this.cacheMap.isDownloaded(uri)))) {
                        return;
                    }

                    long progressBytes = intent.getLongExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.TOTAL_BYTES", 0L);

                    String path = intent.getStringExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.TO_PATH");
                    // Show only the file name of the target path
                    String displayName = "";
                    if (path != null) {
                        // The target path is cut after its last slash, or after a backslash if
                        // there is no slash. For example, files/cache/song.mp3 shows as song.mp3;
                        // a path with neither separator is shown whole, and a missing path shows
                        // as empty text.
                        int index = path.lastIndexOf('/');
                        if (index < 0) {
                            index = path.lastIndexOf('\\');
                        }
                        displayName = path;
                        if (index >= 0) {
                            displayName = path.substring(index + 1);
                        }
                    }
                    // Byte counts are cast to int for the progress bar. 5,242,880 of 10,485,760
                    // bytes draws a half-full bar, but totals above Integer.MAX_VALUE (about 2.1
                    // GB) wrap. The builder is shared, so the text and progress set here persist
                    // into later builds.
                    Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(displayName).setProgress((int) totalBytes, (int) progressBytes, false).build();

                    // This uses the same id that download() passes to startForeground, so each
                    // progress update replaces the foreground notification instead of adding a
                    // second one.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                } else {
                    if ("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                        String uri = intent.getStringExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.FROM_URI");
                        if ((uri != null) && (uri.length() > 0) && ((isCurrent)
                                || (AudioCacheService.this.cacheMap.isDownloaded(uri)))) {
                            // The map records CANCELLED even when the URI is not pending, as long
                            // as the reply passed the current-file or isDownloaded check.
                            AudioCacheService.this.cacheMap.updateStatus(uri, CacheItem.Status.CANCELLED);
                            if ((isCurrent) || (AudioCacheService.this.isPendingDownload(uri))) {
                                if (AudioCacheService.this.pendingDownloads != null) {
                                    AudioCacheService.this.pendingDownloads.remove(uri);
                                    if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                        AudioCacheService.this.pendingDownloads = null;
                                    }
                                }
                                AudioCacheService.this.activeDownloads--;
                                if (AudioCacheService.this.activeDownloads <= 0) {
                                    AudioCacheService.this.activeDownloads = 0;
                                    AudioCacheService.this.saveIfChanged();
                                    AudioCacheService.this.stopForeground(true);
                                }
                            }
                        }
                    } else if ("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.FileDownloader.broadcast.ERROR".equals(action)) {
                        String uri = intent.getStringExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.FROM_URI");
                        if ((uri != null) && (uri.length() > 0) && ((isCurrent)
                                || (AudioCacheService.this.cacheMap.isDownloaded(uri)))) {
                            // The item is marked ERROR before clients are told, so a client
                            // reading the item on receipt sees the failed state.
                            AudioCacheService.this.cacheMap.updateStatus(uri, CacheItem.Status.ERROR);

                            // The downloader's message is sent as the FILE extra. Without a
                            // message, broadcastError sends an empty FILE instead.
                            String errorMessage = intent.getStringExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.ERROR_MESSAGE");
                            if ((errorMessage != null) && (errorMessage.length() > 0)) {
                                Intent errorIntent = new Intent();
                                errorIntent.setAction("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.AudioCache.broadcast.ERROR");
                                errorIntent.addCategory("android.intent.category.DEFAULT");
                                errorIntent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.FILE", errorMessage);
                                AudioCacheService.this.localBroadcastManager.sendBroadcast(errorIntent);
                            } else {
                                AudioCacheService.this.broadcastError();
                            }

                            if ((isCurrent) || (AudioCacheService.this.isPendingDownload(uri))) {
                                if (AudioCacheService.this.pendingDownloads != null) {
                                    AudioCacheService.this.pendingDownloads.remove(uri);
                                    if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                        AudioCacheService.this.pendingDownloads = null;
                                    }
                                }
                                AudioCacheService.this.activeDownloads--;
                                if (AudioCacheService.this.activeDownloads <= 0) {
                                    AudioCacheService.this.activeDownloads = 0;
                                    AudioCacheService.this.saveIfChanged();
                                    AudioCacheService.this.stopForeground(true);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Set in onCreate; every broadcast helper uses it, so none of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Empty means no cache file has been chosen yet; switchFile treats that as the first selection
     * and carries the existing entries into the new file.
     */
    private String currentFileName = "";
    /**
     * Optional extra callback; cacheItemListener forwards each status change to it when it is
     * non-null.
     */
    private AudioCacheControl.Listener listener;
    /**
     * Name of the save in flight, or empty when idle. It is matched against saver replies and
     * stops startSaver from starting the same file twice.
     */
    private String savingFileName;
    /**
     * Name of the plain load in flight, or empty when idle. loadFile uses it to skip duplicate
     * starts, and the loader receiver uses it to match replies.
     */
    private String loadingFileName;
    /**
     * A load to run once the current save reports back; each saver outcome starts it and then
     * clears it.
     */
    private String pendingLoadName = "";
    /**
     * URIs whose download is under way, created lazily and set to null whenever it becomes empty.
     */
    private Set<String> pendingDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Wall-clock milliseconds of the latest map change, compared with lastSaveTime in hasChanged.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Recorded by startSaver and copied into lastSaveTime only when that save reports SAVED.
     */
    private long saveStartTime;
    /**
     * Number of downloads keeping the service in the foreground; raised in download(), lowered on
     * completion, cancel or error, and clamped at zero.
     */
    private int activeDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Receives results of deletes that the map runs itself, turning them into DELETED or error
     * broadcasts with a localized message.
     */
    private AudioCacheMap.DeleteListener cacheMapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void deleteCompleted(String uri, String path, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(uri, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Field initializers run in order of declaration, so cacheMapListener must come first or the
     * map would get a null delete listener. The change listener is attached later, in onCreate.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheMapListener);
    /**
     * Each item status change marks the map dirty for hasChanged and is broadcast with the enum's
     * name, so receivers can read it back with valueOf.
     */
    private AudioCacheControl.Listener cacheItemListener = new AudioCacheControl.Listener() {
        @Override
        public final void onChange(String uri, CacheItem.Status status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent statusIntent = new Intent();
            statusIntent.setAction("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.AudioCache.broadcast.STATUS_CHANGE");
            statusIntent.addCategory("android.intent.category.DEFAULT");
            statusIntent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.STATUS", status.name());
            statusIntent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.FILE", uri);
            AudioCacheService.this.localBroadcastManager.sendBroadcast(statusIntent);
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onChange(uri, status);
            }
        }
    };
    /**
     * Process-wide registry shared by every instance and by the static helpers. It is created on
     * the first register and is null until then, so lookups return null before any register has
     * run.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * A null map removes the name's entry and an empty name is ignored, so null is never stored;
     * ConcurrentHashMap rejects null keys and values.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap map) {
        if ((fileName != null) && (fileName.length() > 0)) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry == null) {
                return;
            }
            if (map != null) {
                cacheRegistry.put(fileName, map);
            } else {
                cacheRegistry.remove(fileName);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any register has run, or when nothing is filed
     * under the name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            if (cacheRegistry == null) {
                return null;
            }
            return cacheRegistry.get(fileName);
        }
        return null;
    }

    /**
     * Saves under the current name only when a change is newer than the last confirmed save; an
     * empty current name makes startSaver do nothing.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaver(this.currentFileName, this.cacheMap);
        }
    }

    /**
     * Sets notfound_<name> in the service's private preferences; apply() writes in the background,
     * and requestLoad reads the flag to skip that file.
     */
    private static void markNotFound(Context context, String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The map goes into the registry under fileName before AudioCacheSaver starts, and the intent
     * carries only the name. A request for the name already saving is skipped. A different name
     * replaces savingFileName, so replies for the earlier save are then ignored.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if ((fileName != null) && (fileName.length() > 0) && (map != null) && (!fileName.equals(this.savingFileName))) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(fileName, map);
            saverIntent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.FILENAME", fileName);
            this.savingFileName = fileName;
            this.saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * If a map is already registered for the name, it is adopted, with the old map's entries added
     * when merge is true. Otherwise a fresh empty map is registered and loadFile fills it. Either
     * way currentFileName changes last, after cacheMap is in place.
     */
    private void setCurrentFile(String fileName, boolean merge) {
        AudioCacheMap registeredMap = getCacheMap(fileName);
        if (registeredMap == null) {
            this.cacheMap = new AudioCacheMap(this.cacheMapListener);
            // The new map needs the change listener set by hand, because the constructor only
            // takes the delete listener.
            this.cacheMap.changeListener = this.cacheItemListener;

            registerCacheMap(fileName, this.cacheMap);
            loadFile(fileName);
        } else {

            registeredMap.deleteListener = this.cacheMapListener;
            registeredMap.changeListener = this.cacheItemListener;
            if ((merge) && (this.cacheMap != null) && (registeredMap != this.cacheMap)) {
                registeredMap.addMap(this.cacheMap);
            }
            this.cacheMap = registeredMap;
        }
        this.currentFileName = fileName;
    }

    /**
     * Dirty check by timestamps. A change at 1000 ms and a last save at 900 ms gives true.
     * lastSaveTime only advances when the saver reports SAVED, and then to the time that save
     * started, so changes made while it ran stay unsaved. A cancelled or failed save
     * leaves the map dirty.
     */
    private boolean hasChanged() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Built once and reused for every download notification on the audio_cache channel that
     * onCreate creates on API 26 and later. Callers change its content text and progress per use.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache");
            this.notificationBuilder = builder.setContentTitle(getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Saves the map that is current at call time under the given name, which may differ from
     * currentFileName.
     */
    private void saveCache(String fileName) {
        startSaver(fileName, this.cacheMap);
    }

    /**
     * ArraySet ignores duplicates, so adding a URI that is already pending leaves the set
     * unchanged.
     */
    private void addPendingDownload(String uri) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(uri);
    }

    /**
     * The generic error has an empty FILE extra, so receivers cannot tell which item failed.
     */
    final void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.AudioCache.broadcast.ERROR");
        errorIntent.addCategory("android.intent.category.DEFAULT");
        errorIntent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * A null or empty name is ignored, and a name that is already loading does not start a second
     * loader. Starting the load also cancels any deferred load of the same name.
     */
    final void loadFile(String fileName) {
        if ((fileName == null) || (fileName.length() <= 0)) {
            return;
        }
        if (!fileName.equals(this.loadingFileName)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.FILENAME", fileName);
            this.loadingFileName = fileName;
            startService(loaderIntent);
            if (fileName.equals(this.pendingLoadName)) {
                this.pendingLoadName = "";
            }
        }
    }

    /**
     * Forwarded to the map; does nothing once onDestroy has cleared cacheMap.
     */
    public final void updateProgress(String uri, int progress) {
        if (this.cacheMap != null) {
            this.cacheMap.updateProgress(uri, progress);
        }
    }

    public final void updateStatus(String uri, CacheItem.Status status) {
        if (this.cacheMap != null) {
            this.cacheMap.updateStatus(uri, status);
        }
    }

    final void broadcastDownloaded(String uri, String path) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory("android.intent.category.DEFAULT");
        downloadedIntent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.FROM_URI", uri);
        downloadedIntent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(downloadedIntent);
    }

    /**
     * Sets the map's in-cache flag without touching files on disk; deleteCached is the path that
     * also removes the file.
     */
    public final void setCached(String uri, boolean inCache) {
        if (this.cacheMap != null) {
            this.cacheMap.setInCache(uri, inCache);
        }
    }

    /**
     * Returns true when the URI is already pending, is already cached with its file on disk, or
     * has just been queued; it returns false for a null map, a null or empty URI, or when
     * CacheSettings.canDownload() is false.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI that is already pending returns true before anything else, so repeat calls neither
        // raise activeDownloads twice nor start a second downloader.
        if (isPendingDownload(uri)) {
            return true;
        }
        if ((this.cacheMap == null) || (uri == null) || (uri.length() <= 0))
            return false;
        // With overwrite false, a cached URI whose file still exists is reported as
        // ALREADY_IN_CACHE and marked READY without downloading. If the file is gone, it falls
        // through and is downloaded again.
        if ((!overwrite) && (this.cacheMap.isInCache(uri))) {
            String path = this.cacheMap.getLocalPath(uri);
            if (new File(path).exists()) {

                this.cacheMap.updateStatus(uri, CacheItem.Status.READY);
                Intent cachedIntent = new Intent();
                cachedIntent.setAction("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.AudioCache.broadcast.ALREADY_IN_CACHE");
                cachedIntent.addCategory("android.intent.category.DEFAULT");
                cachedIntent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.FROM_URI", uri);
                cachedIntent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.TO_PATH", path);
                this.localBroadcastManager.sendBroadcast(cachedIntent);
                return true;
            }
        }
        if (CacheSettings.canDownload()) {
            Notification notification = getNotificationBuilder().setContentText("").build();
            // The counter rises before startForeground, and each accepted call adds exactly one,
            // which the completion handlers later remove.
            this.activeDownloads += 1;
            startForeground(R.id.audio_download_notification, notification);
            this.cacheMap.updateStatus(uri, CacheItem.Status.QUEUED);

            // Creates the map's directory if needed; the result of mkdirs is not checked.
            new File(this.cacheMap.getPath()).mkdirs();
            String tempName = this.cacheMap.getTempName(uri);
            this.cacheMap.addPartial(uri, tempName);
            Intent downloaderIntent = new Intent(this, FileDownloader.class);
            downloaderIntent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.FROM_URI", uri);
            downloaderIntent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.TO_PATH", this.cacheMap.getLocalPath(uri));
            downloaderIntent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.ACCEPT_HEADER", "audio/*");
            downloaderIntent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.AUTOPLAY", autoplay);
            downloaderIntent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
            downloaderIntent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                downloaderIntent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            // The downloader always receives OVERWRITE false; the overwrite argument only decides
            // whether the cache shortcut above is skipped.
            downloaderIntent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.OVERWRITE", false);
            ArrayList<String> unacceptableTypes = new ArrayList<>();
            unacceptableTypes.add("text/html");
            downloaderIntent.putStringArrayListExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

            startService(downloaderIntent);
            // The URI is marked pending right after the downloader is started, so an immediate
            // second call for it returns through the check at the top.
            addPendingDownload(uri);
            return true;
        }
        return false;
    }

    final void broadcastDeleted(String uri, String path) {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory("android.intent.category.DEFAULT");
        deletedIntent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.FROM_URI", uri);
        deletedIntent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(deletedIntent);
    }

    /**
     * Asks the loader to merge another file into the current one, with MERGE_AND_DELETE set. It
     * skips names flagged not found in preferences and the current file. loadingFileName is not
     * set, so a merge never blocks or answers a plain load.
     */
    public final void requestLoad(String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;
            if (fileName.length() > 0) {
                SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (preferences != null) {
                    notFound = preferences.getBoolean("notfound_" + fileName, false);
                }
            }
            if ((!notFound) && (!fileName.equals(this.currentFileName))) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.FILENAME", fileName);
                loaderIntent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

    final void broadcastErrorMessage(String file, String message) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.AudioCache.broadcast.ERROR");
        errorIntent.addCategory("android.intent.category.DEFAULT");
        errorIntent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.ERROR_MESSAGE", message);
        errorIntent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.FILE", file);

        this.localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Example: with current file a, switching to b registers and saves a's map, then calls
     * setCurrentFile("b", false), which adopts b's registered map or loads b into a fresh one. On
     * the first switch, when the current name is empty, entries gathered so far are merged into b
     * instead of being saved. A null cacheMap goes straight to the non-merging switch.
     */
    public final void switchFile(String fileName) {
        if (fileName.length() > 0) {
            if (this.cacheMap != null) {
                if (fileName.equals(this.currentFileName)) {
                    return;
                }
                if ((this.currentFileName == null) || (this.currentFileName.length() <= 0)) {
                    setCurrentFile(fileName, true);
                    return;
                }
                registerCacheMap(this.currentFileName, this.cacheMap);
                saveCache(this.currentFileName);
            }
            setCurrentFile(fileName, false);
        }
    }

    /**
     * Null-tolerant: a null set or a null URI gives false.
     */
    final boolean isPendingDownload(String uri) {
        return (this.pendingDownloads != null) && (uri != null) && (this.pendingDownloads.contains(uri));
    }

    /**
     * Same as download with no overwrite and no autoplay, so a cached file with a present path is
     * reported as already cached.
     */
    public final boolean queueDownload(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items send a cancel to the downloader. The pending slot and
     * counter are released when its CANCELLED reply reaches FileDownloaderReceiver.
     */
    public final void cancelDownload(String uri) {
        if ((this.cacheMap != null) && (uri != null) && (uri.length() > 0)) {
            CacheItem.Status status = this.cacheMap.getStatus(uri);
            if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING)) {
                Intent cancelIntent = new Intent("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.FROM_URI", uri);
                cancelIntent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                startService(cancelIntent);
            }
        }
    }

    public final boolean deleteCached(final String uri) {
        if (this.cacheMap != null) {
            // Returns false for an empty URI, when CacheSettings.canDownload() is false, or when
            // the item is not flagged as cached.
            if ((uri == null) || (uri.length() <= 0) || (!CacheSettings.canDownload()) || (!this.cacheMap.isInCache(uri)))
                return false;
            final String path = this.cacheMap.getLocalPath(uri);
            // The map and path are captured, so the delete callback updates the map that was
            // current at request time even if switchFile has replaced cacheMap by then.
            final AudioCacheMap map = this.cacheMap;
            if ((path != null) && (path.length() > 0)) {
                if (new File(path).exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void deleteCompleted(boolean success) {
                            if (success) {
                                map.setInCache(uri, false);
                                map.updateStatus(uri, CacheItem.Status.READY);
                                AudioCacheService.this.broadcastDeleted(uri, path);
                            } else {
                                AudioCacheService.this.broadcastErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleteTask.execute(path);
                } else {
                    this.cacheMap.setInCache(uri, false);
                    this.cacheMap.updateStatus(uri, CacheItem.Status.READY);
                }
            }
        } else {
            return false;
        }
        // True means the request was accepted, including the case of an empty local path where
        // nothing is changed.
        return true;
    }

    /**
     * Falls back to CacheItem.empty() instead of null once cacheMap has been cleared.
     */
    public final CacheItem getCacheItem(String uri) {
        if (this.cacheMap != null) {
            return this.cacheMap.getCacheItem(uri);
        }
        return CacheItem.empty();
    }

    public final boolean isDownloaded(String uri) {
        if (this.cacheMap != null) {
            return this.cacheMap.isDownloaded(uri);
        }
        return false;
    }

    public final boolean isInCache(String uri) {
        if (this.cacheMap != null) {
            return this.cacheMap.isInCache(uri);
        }
        return false;
    }

    /**
     * Returns an empty string, not null, when there is no map.
     */
    public final String getCachePath(String uri) {
        if (this.cacheMap != null) {
            return this.cacheMap.getLocalPath(uri);
        }
        return "";
    }

    /**
     * Used both for plain loads of the current file and for finished merges; in both cases
     * FILENAME names the file that was read.
     */
    final void broadcastLoaded(String fileName) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory("android.intent.category.DEFAULT");
        loadedIntent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.FILENAME", fileName);
        this.localBroadcastManager.sendBroadcast(loadedIntent);
    }

    final void broadcastCancelled(String fileName) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory("android.intent.category.DEFAULT");
        cancelledIntent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.FILENAME", fileName);
        this.localBroadcastManager.sendBroadcast(cancelledIntent);
    }


    @Override
    public IBinder onBind(Intent intent) {
        // A new LocalBinder wrapping this service is returned for each bind.
        return new LocalBinder<>(this);
    }

    /**
     * Creates the quiet notification channel on API 26 and later, makes sure a usable map exists,
     * and registers the four receivers. Each receiver is guarded by its field, so a second call
     * does not register it twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Download notifications stay quiet and are hidden on the lock screen.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);

            channel.enableLights(false);

            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }
        // The field initializer normally leaves a map here; comparing with AudioCacheMap.EMPTY
        // makes sure the shared placeholder is never used as the service's own map.
        if ((this.cacheMap == null) || (this.cacheMap == AudioCacheMap.EMPTY)) {
            this.cacheMap = new AudioCacheMap(this.cacheMapListener);
        }

        // Attached here rather than in the initializer because cacheItemListener is declared after
        // cacheMap.
        this.cacheMap.changeListener = this.cacheItemListener;
        IntentFilter filter;
        if (this.downloaderReceiver == null) {
            filter = new IntentFilter("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }
        if (this.saverReceiver == null) {
            filter = new IntentFilter("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, filter);
                // The in-flight save name is reset together with the receiver registration, so no
                // stale name can match a saver reply.
                this.savingFileName = "";
            }
        }
        if (this.loaderReceiver == null) {
            filter = new IntentFilter("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, filter);
                // Likewise the load name starts empty, so loadFile will start the first load it is
                // asked for.
                this.loadingFileName = "";
            }
        }
        if (this.updaterReceiver == null) {
            filter = new IntentFilter("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }

    /**
     * The receivers are unregistered first, so replies to the save started below never reach this
     * instance. The listeners are then detached, because the map may remain in the static registry
     * after the service is gone.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // The pending changes are handed to AudioCacheSaver under the current name; if that name
        // is empty, startSaver does nothing.
        saveIfChanged();
        if (this.cacheMap != null) {
            this.cacheMap.changeListener = null;
            this.cacheMap.deleteListener = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action is read without a null check, so every start intent must carry an action.
        String action = intent.getAction();
        // START_NOT_STICKY: the system does not restart the service with a null
        // intent after killing it.
        if (action.equals("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.AudioCache.action.START")) {
            // START only needs the service to be created; onCreate has already done the setup.
            return START_NOT_STICKY;
        }
        // SAVE_CACHE falls back to the current name when FILENAME is missing or empty. With
        // ONLY_IF_CHANGED set, it saves only when hasChanged is true; otherwise it always asks
        // startSaver.
        if (action.equals("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.FILENAME");
            if (((fileName == null) || (fileName.length() == 0)) && (this.currentFileName != null) && (this.currentFileName.length() > 0)) {
                fileName = this.currentFileName;
            }
            if ((!intent.getBooleanExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.ONLY_IF_CHANGED", false)) || (hasChanged())) {
                saveCache(fileName);
            }
            return START_NOT_STICKY;
        }
        // LOAD_CACHE uses the same fallback to the current name, then relies on loadFile to skip a
        // load that is already running.
        if (action.equals("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.FILENAME");
            if (((fileName == null) || (fileName.length() == 0)) && (this.currentFileName != null) && (this.currentFileName.length() > 0)) {
                fileName = this.currentFileName;
            }
            loadFile(fileName);
            return START_NOT_STICKY;
        }
        // Any action not handled above, SET_ITEM included, returns START_NOT_STICKY without
        // further work.
        if (!action.equals("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.AudioCache.action.SET_ITEM")) {
            if (action.equals("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.AudioCache.action.DOWNLOAD")) {
                // DOWNLOAD passes the intent's extras straight to download(); OVERWRITE and
                // AUTOPLAY default to false.
                download(intent.getStringExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.FROM_URI"), intent.getBooleanExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.OVERWRITE", false), intent.getBooleanExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.AUTOPLAY", false), (PendingIntent) intent.getParcelableExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.AUTOPLAY_INTENT"));
                return START_NOT_STICKY;
            }
            if (action.equals("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.AudioCache.action.DELETE")) {
                deleteCached(intent.getStringExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.FROM_URI"));
                return START_NOT_STICKY;
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        // Adds nothing to the default behaviour; downloads keep running after the task is removed.
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, instead of onBind, when clients bind
        // again.
        return true;
    }


}
