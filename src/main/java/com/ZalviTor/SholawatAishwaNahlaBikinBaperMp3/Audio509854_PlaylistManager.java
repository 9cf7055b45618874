/*
 * An IntentService that loads, expands and saves a playlist on its worker thread. It reports each
 * outcome through local broadcasts and stores a status name in SharedPreferences, which other
 * components read through the static is... helpers. Intents are handled one at a time in
 * onHandleIntent. CANCEL is acted on earlier, in onStartCommand on the main thread, by setting
 * flags and cancelling the volatile loader and expander that the worker checks after its blocking
 * steps. A successful load or expansion is kept in a static current playlist, which EXPAND and
 * SAVE read, so a LOAD has to have succeeded first. AudioService is told of each fresh load and
 * each expansion.
 */
package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio509854_PlaylistManager extends IntentService {
	/**
	 * This is the preferences file and key where setStatus stores the status name and readStatus
	 * finds it.
	 */
	static final String PREFERENCES_NAME = "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509854.PlaylistManager";
	static final String PREFERENCE_STATUS = "STATUS";
	
	static final String EXTRA_PLAYLIST_ID = "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.PLAYLIST_ID";
	
	static final String EXTRA_FILENAME = "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCS_RES_ID = "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * This flag is honoured only when EXTRA_FILENAME is not an empty string.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * A value of zero or less turns off the age check in loadPlaylist, so any saved file is
	 * accepted.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.STATUS";
	
	/**
	 * CANCEL is acted on in onStartCommand. The other three are dispatched in onHandleIntent.
	 */
	static final String ACTION_LOAD = "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509854.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE = "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509854.PlaylistManager.action.SAVE";
	static final String ACTION_EXPAND = "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509854.PlaylistManager.action.EXPAND";
	static final String ACTION_CANCEL = "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509854.PlaylistManager.action.CANCEL";
	
	/**
	 * These go out through LocalBroadcastManager. NOT_LOADED and ERROR carry the status name in
	 * EXTRA_STATUS.
	 */
	static final String ACTION_PLAYLIST_LOADED = "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509854.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED = "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509854.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_SAVED = "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509854.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ACTION_PLAYLIST_NOT_LOADED = "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509854.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_ERROR = "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509854.PlaylistManager.broadcast.ERROR";

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * This is volatile because the worker thread writes it and onDestroy reads it on the main
	 * thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The field is static, so the playlist outlives this service instance, which the IntentService
	 * stops once its queue is empty.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These are volatile because onStartCommand and onDestroy cancel them from the main thread
	 * while the worker is using them.
	 */
	private volatile Playlist.Loader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Nothing resets this flag, so once set, every later intent handled by the same instance sees
	 * it.
	 */
	private volatile boolean cancelled;
	
	public Audio509854_PlaylistManager() {
		super("Audio509854_PlaylistManager");
	}

	/**
	 * This matches the start of every ACTION_ constant here. The EXTRA_ keys do not share it.
	 */
	public static String getActionPrefix() {
		return "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509854.PlaylistManager.";
	}

	/**
	 * The result is UNKNOWN when no status has been stored. PlaylistStatus.valueOf throws
	 * IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PREFERENCE_STATUS)) {
				result = PlaylistStatus.valueOf(preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, since an expansion may end
	 * in a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * This runs on the main thread before the intent is queued, so a cancel reaches a load, save
	 * or expansion the worker is already running. The CANCEL intent is still queued by super, and
	 * onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				this.cancelled = true;
				
				if (this.loader != null) {
					// Stop the running load or save.
					this.loader.state = Playlist.Loader.State.CANCELLED;
				}
				
				if (this.expander != null) {
					this.expander.cancel();
				}
				
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish when the service is destroyed, while a running or
		// pending load is cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null) {
				if (this.loader.isRunning() || this.loader.isPending()) {
					this.loader.state = Playlist.Loader.State.CANCELLED;
				}
			}
		}
		
		if (this.expander != null) {
			if (this.expander.isRunning() || this.expander.isPending()) {
				this.expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	/**
	 * The max age of 0 turns off the age check, so a load intent built here accepts a saved file
	 * of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio509854_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// When the extra is absent, the default is one day.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				// A missing or empty filename fails at once with ERROR_LOADING.
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Cancellation is checked after loadPlaylist returns because loading blocks.
					// Any of the three sources wins over the load result.
					if (this.cancelled 
							|| (this.loader != null && this.loader.isCancelled())
							|| (this.expander != null && this.expander.isCancelled())) {
						
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
					else {
						
						// The NOT_LOADED broadcast carries the status loadPlaylist left, such as
						// STALE, NOT_FOUND or ERROR_LOADING.
						if (playlist == null) {
							final Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							this.broadcastManager.sendBroadcast(notLoadedIntent);
						}
						else {
							if (playlist != null) {
								final Intent loadIntent = new Intent();
								loadIntent.setAction(ACTION_PLAYLIST_LOADED);
								loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
		                        // The playlist is stored before the broadcast, so receivers that
		                        // call getCurrentPlaylist find the new one.
		                        setCurrentPlaylist(playlist);
	
								loadIntent.putExtra(EXTRA_FILENAME, filename);
								loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								
								this.broadcastManager.sendBroadcast(loadIntent);
							}
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// Expansion adds tracks from string-array resources to the playlist that was
				// loaded before, so it fails with ERROR_EXPANDING if there is none.
				this.setStatus(PlaylistStatus.EXPANDING);
				
                final Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist == null) {
                	this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                	this.broadcastError(null, null);
                }
                else {
                	final String playlistId = currentPlaylist.id;
                	
                    final int locationsResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsResId = intent.getIntExtra(EXTRA_DESCS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpansion = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    Playlist expandedPlaylist = null;
                    
                    // Returning here leaves the expander unset, so the cancel check below is never
                    // reached.
                    if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, currentPlaylist.id);
						return;
                    }
                    else {
                    	if (currentPlaylist != null) {
	                        final Resources resources = getResources();
	                        if (resources != null) {
	                            // The id and name go to the expander's constructor, and the other
	                            // metadata is copied next, so the expanded playlist keeps the
	                            // loaded playlist's identity.
	                            this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name); 
	                            if (this.expander != null) {
	                                final String[] locations = resources.getStringArray(locationsResId);
	                                final String[] titles = resources.getStringArray(titlesResId);
	                                final String[] descs = resources.getStringArray(descsResId);
	                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
	                                
	                                this.expander.description = currentPlaylist.description;
	                                this.expander.imageUrl = currentPlaylist.imageUrl;
	                                this.expander.author = currentPlaylist.author;
	                                this.expander.copyright = currentPlaylist.copyright;
	                                
	                                // The four arrays are passed together to addTracks, and build
	                                // yields the expanded playlist.
	                                expandedPlaylist = this.expander.addTracks(locations, titles, descs, trackTypes).build();
	                            }
	                        }
                    	}
                    }
                    
                    // A cancel from onStartCommand or onDestroy during addTracks or build shows up
                    // here.
                    if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
	                }
                    else {
                	    if (expandedPlaylist != null) {
                	        this.setStatus(PlaylistStatus.EXPANDED);
                	        // AudioService receives the expanded playlist before it becomes the
                	        // current one and before the broadcast.
                	        AudioService.onPlaylistExpanded(expandedPlaylist);
                	        
                	        if (expandedPlaylist != null) {
            			        final Intent expandIntent = new Intent();
            			        expandIntent.setAction(ACTION_PLAYLIST_EXPANDED);
            			        expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
            			        
            			        setCurrentPlaylist(expandedPlaylist);
            			        
            			        expandIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            			        this.broadcastManager.sendBroadcast(expandIntent);
                	        }
                	        
                	        // The save runs after the EXPANDED broadcast, so the status moves on
                	        // to SAVING and then to SAVED or ERROR_SAVING.
                	        if (saveAfterExpansion) {
	                	        this.savePlaylist(expandedPlaylist, filename);
                	        }
                	    }
                	    else {
                	    	this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                			this.broadcastError(null, playlistId);
                	    }
                    }
                }
			}
			else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				final Playlist currentPlaylist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Whatever playlist is current is saved. With none loaded, savePlaylist reports
				// ERROR_SAVING.
				this.savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Returns null when the file is stale, missing or unreadable, each with its own status. An
	 * idle loader returns null without changing the status, and a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		
		this.loader = new Playlist.Loader();
		if (this.loader != null) {
			try {
				// The clock is read before loading, so age is measured from when the load started.
				long currentTime = System.currentTimeMillis();
				this.loader.load(this, filename);
				
				if (this.loader.isCancelled() || this.loader.isFailed()) {
					playlist = null;
					if (this.loader.isFailed()) {
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else {
					long ageMillisecs = currentTime - this.loader.timestamp;
					
					// Example: with the one-day default of 86,400,000 ms, a file aged 90,000,000
					// ms is STALE. A negative age, meaning the timestamp is in the future, is also
					// STALE.
					if (maxAgeMillisecs <= 0) {
						playlist = this.loader.readPlaylist(this);
					    this.setStatus(PlaylistStatus.FRESH);
					}
					else if (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs) {
						playlist = this.loader.readPlaylist(this);
					    this.setStatus(PlaylistStatus.FRESH);
					}
					else {
						playlist = null;
						this.setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					
					// AudioService hears only of fresh loads, because the stale branch returns
					// before reaching this call.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException e) {
				playlist = null;
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				
				playlist = null;
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * The field and the stored preference are updated together. commit writes synchronously, so
	 * readStatus in another component sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences preferences = this.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREFERENCE_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * This replaces this.loader with a saving loader, so a cancel arriving during the save reaches
	 * that loader.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
		else {
			this.setStatus(PlaylistStatus.SAVING);
		    
            this.loader = new Playlist.Loader(playlist);
            if (this.loader != null) {
	        	try {
	                this.loader.save(this, filename);
		        	
		        	this.setStatus(PlaylistStatus.SAVED);
		        	
        			final Intent saveIntent = new Intent();
    				saveIntent.setAction(ACTION_PLAYLIST_SAVED);
    				saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
    				saveIntent.putExtra(EXTRA_FILENAME, filename);
    				this.broadcastManager.sendBroadcast(saveIntent);
		        }
                catch (IOException e) {
	                e.printStackTrace();
	                
                	this.setStatus(PlaylistStatus.ERROR_SAVING);
		        	this.broadcastError(filename, null);
                }
            }
	    }
	}
	
	/**
	 * The broadcast carries the current status, so callers set the failure status first, as every
	 * caller here does.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, this.status.name());
		
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		this.broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * The current playlist is shared through this static field by LOAD, EXPAND and SAVE.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio509854_PlaylistManager.currentPlaylist = currentPlaylist;
	}
}
