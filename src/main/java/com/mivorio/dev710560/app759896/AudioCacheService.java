/*
 * Keeps an in-memory audio cache map and serves it both as a bound CacheStore and through start
 * intents, with every CacheStore call delegated to the map and returning empty defaults once the
 * map is gone. Downloads, saves of the map to a named file, and loads of a map from a file are
 * each handed to a separate service, and the results come back as broadcasts to three inner
 * receivers registered in onCreate. Those receivers update the map and the in-flight state, then
 * re-announce results as this service's own AudioCache broadcasts. Switching cache files goes
 * through queueLoad, which saves the current map under cacheFileName and loads the new file only
 * after the save result arrives. Item changes in the map are forwarded as STATUS_CHANGE broadcasts
 * and to the listener given to setCallback.
 */
package com.mivorio.dev710560.app759896;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {
    /**
     * Receives every item change that the map's callback reports, after the STATUS_CHANGE
     * broadcast for it; may be null.
     */
    private CacheStore.Callback listener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Set true when a save or load service is started, and cleared on its result broadcast, in
     * onCreate and in onDestroy.
     */
    private boolean isSaving, isLoading;
    /**
     * Name of the save or load in flight, or empty when none. Result broadcasts are acted on only
     * when their FILENAME matches, and startSave/startLoad drop a request for the name already in
     * flight. Both stay null until onCreate registers the receivers.
     */
    private String savingFile, loadingFile;
    /**
     * File the current map was loaded from. It is set only by a LOADED result; while empty,
     * queueLoad loads directly and onDestroy saves nothing.
     */
    private String cacheFileName = "";
    /**
     * File to load once the save started by queueLoad reports back; cleared when loading of it
     * starts.
     */
    private String pendingFile = "";
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Always an AudioCacheMap instance or null, which lets startSave and the loader cast it. It is
     * replaced wholesale on each LOADED result and set to null in onDestroy, so each delegating
     * method below checks for null.
     */
    private CacheStore cache = new AudioCacheMap();
    private final Handler handler = new Handler();

    /**
     * From API 33 on, RECEIVER_NOT_EXPORTED stops other apps from delivering broadcasts to these
     * receivers; older versions have no such flag and use the plain overload.
     */
    private void registerInternalReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(receiver, filter);
    }

    /**
     * Sends the whole map as a parcelable extra, with the target name, to the AudioCacheSaver
     * service, whose SAVED, CANCELLED or ERROR result comes back to AudioCacheSaverReceiver. A
     * null or empty name or a null map does nothing. A second request for the name already being
     * saved is dropped until that result clears savingFile.
     */
    private void startSave(String fileName) {
        if (fileName != null && fileName.length() > 0 && cache != null) {
            if (!fileName.equals(savingFile)) {
                Intent saver = new Intent(this, AudioCacheSaver.class);
                saver.putExtra("com.mivorio.dev710560.app759896.extra.AUDIO_CACHE", (AudioCacheMap) cache);
                saver.putExtra("com.mivorio.dev710560.app759896.extra.FILENAME", fileName);
                isSaving = true;
                savingFile = fileName;
                startService(saver);
            }
        }
    }

    /**
     * Each CacheStore method below forwards to the map. With no map, reads return
     * CacheItem.empty(), "", false or NONE, and writes do nothing.
     */
    @Override
    public final CacheItem getItem(final String fileUri) {
        return cache != null ? cache.getItem(fileUri) : CacheItem.empty();
    }

    @Override
    public final String getLastKey() {
        return cache != null ? cache.getLastKey() : "";
    }

    @Override
    public final void setCallback(final Callback callback) {
        listener = callback;
    }

    @Override
    public final void putInt(final String key, final int value) {
        if (cache != null) cache.putInt(key, value);
    }

    @Override
    public final void putIntWithPolicy(final String fileUri, final int position, final CacheItem.CacheState state) {
        if (cache != null) cache.putIntWithPolicy(fileUri, position, state);
    }

    @Override
    public final void putItem(final String fileUri, final CacheItem.CacheState state) {
        if (cache != null) cache.putItem(fileUri, state);
    }

    @Override
    public final void putString(final String key, final String value) {
        if (cache != null) cache.putString(key, value);
    }

    @Override
    public final void putBoolean(final String key, final boolean value) {
        if (cache != null) cache.putBoolean(key, value);
    }

    /**
     * Returns false for a null map, an empty URI or unavailable storage. It returns true once the
     * entry is announced as ALREADY_IN_CACHE or a download has been handed to FileDownloader; the
     * outcome arrives later through FileDownloaderReceiver. With overwrite true the cache check is
     * skipped and the file is fetched again.
     */
    public final boolean download(final String fileUri, final boolean overwrite, final boolean autoplay) {
        if (cache == null || fileUri == null || fileUri.length() <= 0) return false;

        // Without overwrite, an entry whose isDownloaded check passes and whose stored path still
        // exists is marked READY and announced as ALREADY_IN_CACHE, with no download.
        if (!overwrite) {
            if (cache.isDownloaded(fileUri)) {
                final String toPath = cache.getStringValue(fileUri);
                final File sfile = new File(toPath);
                if (sfile.exists()) {
                    cache.putItem(fileUri, CacheItem.CacheState.READY);
                    Intent cacheintent = new Intent();
                    cacheintent.setAction("com.mivorio.dev710560.app759896.AudioCache.broadcast.ALREADY_IN_CACHE");
                    cacheintent.addCategory(Intent.CATEGORY_DEFAULT);
                    cacheintent.putExtra("com.mivorio.dev710560.app759896.extra.FROM_URI", fileUri);
                    cacheintent.putExtra("com.mivorio.dev710560.app759896.extra.TO_PATH", toPath);
                    cacheintent.putExtra("com.mivorio.dev710560.app759896.extra.AUTOPLAY", autoplay);
                    sendBroadcast(cacheintent);
                    return true;
                }
            }
        }

        // The entry is marked QUEUED before the downloader starts. cancelDownload ignores that
        // state; it acts only once a DOWNLOADING broadcast has moved the entry to DOWNLOADING.
        if (CacheSettings.isStorageAvailable()) {
            cache.putItem(fileUri, CacheItem.CacheState.QUEUED);
            // The path returned by getLastKey is created as a directory. The mkdirs result is not
            // checked, so an existing directory passes through.
            final File cachedir = new File(cache.getLastKey());
            cachedir.mkdirs();
            final String toPath = cache.getFilePath(fileUri);
            // The target path is stored as the entry's string value and read back for the intent,
            // so the downloader and later getStringValue/deleteCachedFile calls see the same path.
            cache.putString(fileUri, toPath);
            final Intent downloader = new Intent(this, FileDownloader.class);
            downloader.putExtra("com.mivorio.dev710560.app759896.extra.FROM_URI", fileUri);
            downloader.putExtra("com.mivorio.dev710560.app759896.extra.TO_PATH", cache.getStringValue(fileUri));
            downloader.putExtra("com.mivorio.dev710560.app759896.extra.ACCEPT_HEADER", "audio/*");
            downloader.putExtra("com.mivorio.dev710560.app759896.extra.AUTOPLAY", autoplay);
            // The downloader is always sent OVERWRITE false and text/html as an unacceptable MIME
            // type, whatever the overwrite argument was.
            downloader.putExtra("com.mivorio.dev710560.app759896.extra.OVERWRITE", false);
            final ArrayList<String> um = new ArrayList<>();
            um.add("text/html");
            downloader.putStringArrayListExtra("com.mivorio.dev710560.app759896.extra.UNACCEPTABLE_MIME_TYPES", um);
            startService(downloader);
            return true;
        } else return false;
    }

    /**
     * Generic ERROR broadcast with an empty FILE extra and no ERROR_MESSAGE. It is used for failed
     * saves and loads, and for downloader errors that carry no message.
     */
    final void broadcastError() {
        final Intent cacheintent = new Intent();
        cacheintent.setAction("com.mivorio.dev710560.app759896.AudioCache.broadcast.ERROR");
        cacheintent.addCategory(Intent.CATEGORY_DEFAULT);
        cacheintent.putExtra("com.mivorio.dev710560.app759896.extra.FILE", "");
        sendBroadcast(cacheintent);
    }

    /**
     * Reports an entry's new state by its enum name in STATUS, for example "DOWNLOADING". The
     * map's item-change callbacks installed in onCreate and on LOADED call it.
     */
    final void broadcastStatusChange(final String fileUri, final CacheItem.CacheState state) {
        final Intent cacheintent = new Intent();
        cacheintent.setAction("com.mivorio.dev710560.app759896.AudioCache.broadcast.STATUS_CHANGE");
        cacheintent.addCategory(Intent.CATEGORY_DEFAULT);
        cacheintent.putExtra("com.mivorio.dev710560.app759896.extra.STATUS", state.name());
        cacheintent.putExtra("com.mivorio.dev710560.app759896.extra.FILE", fileUri);
        sendBroadcast(cacheintent);
    }

    @Override
    public final boolean isCached(final String fileUri) {
        return cache != null && cache.isCached(fileUri);
    }

    @Override
    public final boolean isDownloaded(final String fileUri) {
        return cache != null && cache.isDownloaded(fileUri);
    }

    @Override
    public final CacheItem.CacheState getItemType(final String fileUri) {
        return cache != null ? cache.getItemType(fileUri) : CacheItem.CacheState.NONE;
    }

    @Override
    public final String getStringValue(final String fileUri) {
        return cache != null ? cache.getStringValue(fileUri) : "";
    }

    @Override
    public final String getStringOrDefault(final String fileUri) {
        return cache != null ? cache.getStringOrDefault(fileUri) : "";
    }

    @Override
    public final String getFilePath(final String fileUri) {
        return cache != null ? cache.getFilePath(fileUri) : "";
    }

    /**
     * Starts the AudioCacheLoader service with only the file name; the loaded map arrives later in
     * the LOADED broadcast. The same null, empty and duplicate checks as startSave apply. Loading
     * the pending file clears pendingFile so a later save result does not load it a second time.
     */
    final void startLoad(final String fileName) {
        if (fileName != null && fileName.length() > 0 && cache != null) {
            if (!fileName.equals(loadingFile)) {
                Intent saver = new Intent(this, AudioCacheLoader.class);
                saver.putExtra("com.mivorio.dev710560.app759896.extra.FILENAME", fileName);
                isLoading = true;
                loadingFile = fileName;
                startService(saver);
                if (fileName.equals(pendingFile)) pendingFile = "";
            }
        }
    }

    // Saves the current cache first when switching to another cache file
    public final void queueLoad(final String newfile) {
        // Example: with "a.dat" loaded, queueLoad("b.dat") sets pendingFile to "b.dat" and saves
        // "a.dat". The saver's result, whether success, cancel or error, then starts the load of
        // "b.dat". Asking again for the loaded file only clears pendingFile.
        if (newfile.length() > 0) {
            if (cacheFileName == null || cacheFileName.length() == 0) startLoad(newfile);
            else if (!newfile.equals(cacheFileName)) {
                pendingFile = newfile;
                startSave(cacheFileName);
            } else pendingFile = "";
        }
    }

    /**
     * Only an entry in DOWNLOADING gets a CANCEL intent sent to FileDownloader; QUEUED and every
     * other state are left alone. The entry becomes CANCELLED only when the downloader's CANCELLED
     * broadcast reaches FileDownloaderReceiver.
     */
    public final void cancelDownload(String fileUri) {
        if (cache != null && fileUri != null && fileUri.length() > 0) {
            final CacheItem.CacheState state = cache.getItemType(fileUri);
            if (state != CacheItem.CacheState.QUEUED) {
                if (state == CacheItem.CacheState.DOWNLOADING) {
                    final Intent i = new Intent("com.mivorio.dev710560.app759896.FileDownloader.action.CANCEL", null,
                            this.getApplicationContext(), FileDownloader.class);
                    i.putExtra("com.mivorio.dev710560.app759896.extra.FROM_URI", fileUri);
                    this.startService(i);
                }
            }
        }
    }

    /**
     * Returns true once storage is available and the entry passes isDownloaded. That holds even when
     * the stored path is empty, and before the delete has finished. The delete result arrives
     * later as a DELETED or ERROR broadcast.
     */
    public final boolean deleteCachedFile(final String fileUri) {
        if (cache != null && fileUri != null && fileUri.length() > 0) {
            if (CacheSettings.isStorageAvailable() && cache.isDownloaded(fileUri)) {
                final String fromPath = cache.getStringValue(fileUri);
                // An empty stored path skips the delete, yet the method still returns true.
                if (fromPath != null && fromPath.length() > 0) {
                    final File fromFile = new File(fromPath);
                    if (fromFile.exists()) {
                        // FileDeleteTask deletes the path and reports back through onDeleteResult.
                        // The callback writes through this service's putBoolean/putItem rather
                        // than through the map directly, so it still works if onDestroy has
                        // cleared the map in the meantime.
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

                            @Override
                            public final void onDeleteResult(final boolean deleted) {
                                if (deleted) {
                                    // Undoes the putBoolean(true) made on DOWNLOADED and moves the
                                    // entry to READY.
                                    AudioCacheService.this.putBoolean(fileUri, false);
                                    AudioCacheService.this.putItem(fileUri, CacheItem.CacheState.READY);
                                    final Context c = AudioCacheService.this;
                                    final String fu = fileUri;
                                    final String tp = fromPath;
                                    Intent downloaded = new Intent();
                                    downloaded.setAction("com.mivorio.dev710560.app759896.AudioCache.broadcast.DELETED");
                                    downloaded.addCategory(Intent.CATEGORY_DEFAULT);
                                    downloaded.putExtra("com.mivorio.dev710560.app759896.extra.FROM_URI", fu);
                                    downloaded.putExtra("com.mivorio.dev710560.app759896.extra.TO_PATH", tp);
                                    c.sendBroadcast(downloaded);
                                } else {
                                    final Context c = AudioCacheService.this;
                                    final String fu = fileUri;
                                    // The error text comes from a string resource that includes
                                    // the path that could not be deleted.
                                    final String errMsg = AudioCacheService.this.getString(R.string.unable_to_delete_file, fromPath);
                                    Intent deletebroadcast = new Intent();
                                    deletebroadcast.setAction("com.mivorio.dev710560.app759896.AudioCache.broadcast.ERROR");
                                    deletebroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                    deletebroadcast.putExtra("com.mivorio.dev710560.app759896.extra.ERROR_MESSAGE", errMsg);
                                    deletebroadcast.putExtra("com.mivorio.dev710560.app759896.extra.FILE", fu);
                                    c.sendBroadcast(deletebroadcast);
                                }
                            }
                        }).execute(fromPath);
                    } else {
                        // The file is already gone, so the entry is reset as in a successful
                        // delete but no DELETED broadcast is sent.
                        cache.putBoolean(fileUri, false);
                        cache.putItem(fileUri, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Shared by the saver and loader receivers to re-announce a cancelled save or load under its
     * file name.
     */
    final void broadcastCancelled(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev710560.app759896.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev710560.app759896.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Binding hands out a ServiceBinder wrapping this instance, so bound clients call the
        // public methods directly on the same map.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // Replaces the shared AudioCacheMap.EMPTY, so writes never reach that shared instance.
        if (cache == null || cache == AudioCacheMap.EMPTY) cache = new AudioCacheMap();
        // Routes the map's item changes to a STATUS_CHANGE broadcast and then to the listener. The
        // loader receiver installs the same callback on each newly loaded map, since a replaced
        // map does not carry this one over.
        cache.setCallback(new Callback() {
            @Override
            public final void onItemChanged(final String key, final CacheItem.CacheState itemType) {
                broadcastStatusChange(key, itemType);
                if (listener != null) listener.onItemChanged(key, itemType);
            }
        });
        // Register downloader broadcast receiver
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app759896.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev710560.app759896.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev710560.app759896.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev710560.app759896.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) registerInternalReceiver(downloaderReceiver, filter);
        }

        // Register audio cache saver receiver
        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app759896.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev710560.app759896.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev710560.app759896.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerInternalReceiver(saverReceiver, filter);
                // Registering the saver receiver resets the save state, so savingFile is empty
                // rather than null before any result is compared against it.
                isSaving = false;
                savingFile = "";
            }
        }

        // Register audio cache loader receiver
        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app759896.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev710560.app759896.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev710560.app759896.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerInternalReceiver(loaderReceiver, filter);
                isLoading = false;
                loadingFile = "";
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = intent.getAction();
        // START and SET_ITEM do nothing here beyond getting the service created and running.
        if (action.equals("com.mivorio.dev710560.app759896.AudioCache.action.START")) {
        } else if (action.equals("com.mivorio.dev710560.app759896.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev710560.app759896.extra.FILENAME");
            // A missing or empty FILENAME falls back to the default cache file name, and the load
            // branch does the same.
            if (fileName == null || fileName.length() == 0)
                fileName = "com.mivorio.dev710560.app759896_cache.dat";
            startSave(fileName);
        } else if (action.equals("com.mivorio.dev710560.app759896.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev710560.app759896.extra.FILENAME");
            if (fileName == null || fileName.length() == 0)
                fileName = "com.mivorio.dev710560.app759896_cache.dat";
            startLoad(fileName);
        } else if (action.equals("com.mivorio.dev710560.app759896.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev710560.app759896.AudioCache.action.DOWNLOAD")) {
            final String fileName = intent.getStringExtra("com.mivorio.dev710560.app759896.extra.FROM_URI");
            // OVERWRITE and AUTOPLAY default to false when the intent omits them.
            final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev710560.app759896.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev710560.app759896.extra.AUTOPLAY", false);
            download(fileName, overwrite, autoplay);
        } else if (action.equals("com.mivorio.dev710560.app759896.AudioCache.action.DELETE")) {
            final String fileName = intent.getStringExtra("com.mivorio.dev710560.app759896.extra.FROM_URI");
            deleteCachedFile(fileName);
        }
        // START_NOT_STICKY: if the process is killed, the service is not recreated unless new
        // start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so result broadcasts arriving after this point are not
        // handled by this instance.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            isSaving = false;
            // Clearing savingFile before the final startSave keeps that save from being dropped as
            // a duplicate of a save still in flight.
            savingFile = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            isLoading = false;
            loadingFile = "";
        }
        // Saves the current map under the file it was loaded from. It must run before the map is
        // set to null, since startSave needs the map to send it. Its result is not handled,
        // because the saver receiver is already gone.
        startSave(cacheFileName);
        if (cache != null) cache.setCallback(null);
        cache = null;
    }

    /**
     * Every branch acts only for URIs the current map already holds (isCached). Results for
     * entries the map does not hold, such as those from a cache file switched away from, are
     * ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev710560.app759896.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev710560.app759896.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.isCached(fromUri)) {
                    final String toPath = intent.getStringExtra("com.mivorio.dev710560.app759896.extra.TO_PATH");

                    cache.putItem(fromUri, CacheItem.CacheState.DOWNLOADING);

                    final Intent downloaded = new Intent();
                    downloaded.setAction("com.mivorio.dev710560.app759896.AudioCache.broadcast.DOWNLOADING");
                    downloaded.addCategory(Intent.CATEGORY_DEFAULT);
                    downloaded.putExtra("com.mivorio.dev710560.app759896.extra.FROM_URI", fromUri);
                    downloaded.putExtra("com.mivorio.dev710560.app759896.extra.TO_PATH", toPath);
                    sendBroadcast(downloaded);
                }
            }
            if ("com.mivorio.dev710560.app759896.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev710560.app759896.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.isCached(fromUri)) {
                    final String toPath = intent.getStringExtra("com.mivorio.dev710560.app759896.extra.TO_PATH");

                    // The true flag is what deleteCachedFile later resets to false.
                    cache.putBoolean(fromUri, true);
                    cache.putItem(fromUri, CacheItem.CacheState.DOWNLOADED);
                    // AUTOPLAY is the value download() passed to the downloader, echoed back so
                    // listeners can start playback.
                    final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev710560.app759896.extra.AUTOPLAY", false);
                    final Intent downloaded = new Intent();
                    downloaded.setAction("com.mivorio.dev710560.app759896.AudioCache.broadcast.DOWNLOADED");
                    downloaded.addCategory(Intent.CATEGORY_DEFAULT);
                    downloaded.putExtra("com.mivorio.dev710560.app759896.extra.FROM_URI", fromUri);
                    downloaded.putExtra("com.mivorio.dev710560.app759896.extra.TO_PATH", toPath);
                    downloaded.putExtra("com.mivorio.dev710560.app759896.extra.AUTOPLAY", autoplay);
                    sendBroadcast(downloaded);
                }
            } else if ("com.mivorio.dev710560.app759896.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev710560.app759896.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.isCached(fromUri))
                    cache.putItem(fromUri, CacheItem.CacheState.CANCELLED);
            } else if ("com.mivorio.dev710560.app759896.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev710560.app759896.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.isCached(fromUri)) {
                    cache.putItem(fromUri, CacheItem.CacheState.ERROR);
                    final String errMsg = intent.getStringExtra("com.mivorio.dev710560.app759896.extra.ERROR_MESSAGE");
                    // The downloader's message is forwarded when present; otherwise the generic
                    // ERROR without a file or message is sent.
                    if (errMsg != null && errMsg.length() > 0) {
                        Intent error = new Intent();
                        error.setAction("com.mivorio.dev710560.app759896.AudioCache.broadcast.ERROR");
                        error.addCategory(Intent.CATEGORY_DEFAULT);
                        error.putExtra("com.mivorio.dev710560.app759896.extra.ERROR_MESSAGE", errMsg);
                        error.putExtra("com.mivorio.dev710560.app759896.extra.FILE", fromUri);
                        AudioCacheService.this.sendBroadcast(error);
                    } else broadcastError();
                }
            }
        }
    }

    /**
     * Results count only when FILENAME matches savingFile. Each of SAVED, CANCELLED and ERROR
     * clears the save state and then starts any pending load, so a queued switch of cache files
     * goes ahead even when the save failed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev710560.app759896.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev710560.app759896.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    final Intent cacheintent = new Intent();
                    cacheintent.setAction("com.mivorio.dev710560.app759896.AudioCache.broadcast.SAVED");
                    cacheintent.addCategory(Intent.CATEGORY_DEFAULT);
                    cacheintent.putExtra("com.mivorio.dev710560.app759896.extra.FILENAME", fileName);
                    sendBroadcast(cacheintent);
                    isSaving = false;
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoad(pendingFile);
                        // Cleared here as well, because startLoad leaves pendingFile set when it
                        // skips a file that is already loading.
                        pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev710560.app759896.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev710560.app759896.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);
                    isSaving = false;
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoad(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev710560.app759896.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev710560.app759896.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastError();
                    isSaving = false;
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoad(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * A LOADED result replaces the whole map with the parcel from the loader and records its file
     * as cacheFileName. The previous map is dropped without a save; queueLoad saved it before the
     * load began. CANCELLED and ERROR leave the current map and cacheFileName unchanged.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev710560.app759896.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev710560.app759896.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFile)) {
                    cacheFileName = fileName;
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev710560.app759896.extra.AUDIO_CACHE");
                    if (fileName.equals(pendingFile)) pendingFile = "";
                    // The new map needs the forwarding callback, or its item changes would reach
                    // neither STATUS_CHANGE nor the listener.
                    cache.setCallback(new Callback() {
                        @Override
                        public final void onItemChanged(final String key, final CacheItem.CacheState itemType) {
                            broadcastStatusChange(key, itemType);
                            if (listener != null) listener.onItemChanged(key, itemType);
                        }
                    });
                    final Intent cacheintent = new Intent();
                    cacheintent.setAction("com.mivorio.dev710560.app759896.AudioCache.broadcast.LOADED");
                    cacheintent.addCategory(Intent.CATEGORY_DEFAULT);
                    cacheintent.putExtra("com.mivorio.dev710560.app759896.extra.FILENAME", fileName);
                    sendBroadcast(cacheintent);
                    isLoading = false;
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev710560.app759896.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev710560.app759896.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    isLoading = false;
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev710560.app759896.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev710560.app759896.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();
                    isLoading = false;
                    loadingFile = "";
                }
            }
        }
    }
}
