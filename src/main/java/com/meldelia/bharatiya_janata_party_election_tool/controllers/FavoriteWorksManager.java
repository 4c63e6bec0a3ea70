/*
 * Keeps the app's favorite works in a local database, which is opened once when the single shared
 * instance is built, and offers lookups, favorite-count updates, adding and deleting. When the
 * table holds no favorites, getAllFavoriteWorks rebuilds rows from image files already in the
 * favorite-works directory. Adding stores a trending work's row and copies its image, either
 * inline or on a pool thread, and hands the result to a listener. Deleting removes the image file
 * before the row, and the async form runs on a serial executor. Toggling a favorite on the server
 * only updates the in-memory trending work and reports to a listener; it writes nothing to the
 * local database.
 */
package com.meldelia.bharatiya_janata_party_election_tool.controllers;

import android.app.Activity;
import android.content.Context;

import com.meldelia.bharatiya_janata_party_election_tool.database.FavoriteWorksDataSource;
import com.meldelia.bharatiya_janata_party_election_tool.models.FavoriteWork;
import com.meldelia.bharatiya_janata_party_election_tool.models.TrendingWork;
import com.meldelia.boilerplate.media.FileIconLoader;
import com.meldelia.boilerplate.utils.AsyncTaskV2;
import com.meldelia.boilerplate.utils.FbbApi;
import com.meldelia.boilerplate.utils.FbbFileSystem;
import com.meldelia.boilerplate.utils.FbbLogger;
import com.meldelia.boilerplate.utils.FbbUtils;
import com.meldelia.boilerplate.utils.Orientation;
import com.meldelia.boilerplate.utils.Size;
import com.meldelia.boilerplate.utils.UserRegistrationManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteWorksManager implements FbbLogger
{
	/**
	 * Created lazily by getInstance, so every caller shares the one data source it opens.
	 */
	public static FavoriteWorksManager sharedInstance;
	/**
	 * Opened in the constructor and never closed in this class; every read and write goes through
	 * it.
	 */
	private FavoriteWorksDataSource favoriteWorksDataSource = null;
	public Context applicationContext;
	/**
	 * Boxed so that null can mean the preference has not been read yet.
	 */
	protected Boolean isBitmapRecyclingEnabled;

	/**
	 * Only the first call's context is used; once the instance exists, later contexts are ignored.
	 */
	public static FavoriteWorksManager getInstance(Context aContext)
	{
		if (sharedInstance != null)
		{
			return sharedInstance;
		}
		sharedInstance = new FavoriteWorksManager(aContext);
		return sharedInstance;
	}

	private FavoriteWorksManager(Context aContext)
	{
		// An Activity is swapped for its application context, so the long-lived singleton does not
		// keep a reference to the Activity.
		if (aContext instanceof Activity)
		{
			aContext = aContext.getApplicationContext();
		}
		this.applicationContext = aContext;
		// Opened right away, so no method needs an open step of its own before it queries.
		favoriteWorksDataSource = new FavoriteWorksDataSource(aContext);
		favoriteWorksDataSource.open();
	}

	public boolean isInFavorites(final long id)
	{
		return favoriteWorksDataSource.isInFavorites(id);
	}

	public boolean isInFavorites(TrendingWork trendingWork)
	{
		return favoriteWorksDataSource.isInFavorites(trendingWork.getId());
	}

	public FavoriteWork getFavoriteWorkFromId(long id)
	{
		return favoriteWorksDataSource.getFavoriteWorkFromId(id);
	}

	/**
	 * Falls back to the image files on disk only when the table is empty. A second query runs only
	 * if at least one row was inserted; otherwise the empty list is returned.
	 */
	public ArrayList<FavoriteWork> getAllFavoriteWorks()
	{
		ArrayList<FavoriteWork> toRet = favoriteWorksDataSource.getAllFavoriteWorks();

		if (toRet.size() == 0)
		{
			int inserted = doInsertExistingFavoriteWorksToDatabase();

			if (inserted > 0)
			{
				toRet = favoriteWorksDataSource.getAllFavoriteWorks();
			}
		}

		return toRet;
	}

	/**
	 * Builds one favorites row for each regular file in the favorite-works directory, using the
	 * file name without its extension as the unique id. Returns the count of inserts made before
	 * any exception: if the third file throws, the loop stops and 2 is returned.
	 */
	private int doInsertExistingFavoriteWorksToDatabase()
	{
		int numberOfItemsInserted = 0;

		try
		{
			log("getAllFavoriteWorks  size is zero");
			// listFiles returns null when the directory cannot be listed, and the check below
			// treats that like an empty directory.
			File[] files = FbbFileSystem.getFavoriteWorksDirectory().listFiles();

			if (files != null && files.length != 0)
			{
				File currentFile;
				for (int i = 0; i < files.length; i++)
				{
					currentFile = files[i];
					if (currentFile == null || currentFile.isDirectory())
						continue;


					String uniqueId = FbbUtils.getFileNameWithoutExtension(currentFile);
					// The measured size feeds both entries. The original keeps it, the thumbnail
					// gets half of it via Size.asHalf, and both take their orientation from the
					// full size.
					Size size = FileIconLoader.getSizeOfImageFile(currentFile);
					JSONObject originalImageJsonObject = size.toJsonObject();
					originalImageJsonObject.put("orientation", Orientation.from(size));
					// Both URLs are built on the web API root from the unique id, ending in /full
					// for the original and /thumb for the thumbnail.
					originalImageJsonObject.put("url", FbbApi.WEB_API_ROOT + "/getTrendingWorkImage/" + uniqueId + "/full");
					JSONObject thumbnailImageJsonObject = Size.asHalf(size).toJsonObject();
					thumbnailImageJsonObject.put("orientation", Orientation.from(size));
					thumbnailImageJsonObject.put("url", FbbApi.WEB_API_ROOT + "/getTrendingWorkImage/" + uniqueId + "/thumb");
					log("toInsert : " + uniqueId);
					favoriteWorksDataSource.insertFavoriteWorkForExistingImage(uniqueId, originalImageJsonObject, thumbnailImageJsonObject);
					numberOfItemsInserted += 1;
				}
			} else
			{
				log("No files found to insert");
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		return numberOfItemsInserted;
	}


	/**
	 * Unlike getAllFavoriteWorks, this never rebuilds from disk, so an empty table gives an empty
	 * list.
	 */
	public ArrayList<FavoriteWork> getFavoriteWorksInCache()
	{
		return favoriteWorksDataSource.getAllFavoriteWorks();
	}

	public FavoriteWork getFavoriteWorkFromCache(String uniqueId)
	{
		return favoriteWorksDataSource.getFavoriteWorkFromUniqueId(uniqueId);
	}

	/**
	 * Each element must carry uniqueId and numberOfFavorites. A missing key throws JSONException
	 * and skips all later elements, while updates already made stay applied.
	 */
	public void updateFavoriteWorkNumberOfFavorites(JSONArray trendingWorksInfo) throws JSONException
	{
		if (trendingWorksInfo != null && trendingWorksInfo.length() != 0)
		{
			for (int index = 0; index < trendingWorksInfo.length(); index++)
			{
				JSONObject jsonObject = trendingWorksInfo.getJSONObject(index);
				updateFavoriteWorkNumberOfFavorites(jsonObject.getString("uniqueId"), jsonObject.getInt("numberOfFavorites"));
			}
		}
	}

	public void updateFavoriteWorkNumberOfFavorites(String uniqueId, int numberOfFavorites)
	{
		favoriteWorksDataSource.updateNumberOfFavorites(uniqueId, numberOfFavorites);
	}

	public interface ToggleFavoriteStatusOfTrendingWorkInServerListener
	{
		public void onToggleFavoriteStatusOfTrendingWorkInServerSuccessful();

		public void onToggleFavoriteStatusOfTrendingWorkInServerFailed(String errorMessage);
	}

	/**
	 * The payload carries the new state, both ids of the work and the device registration values
	 * from UserRegistrationManager. On success the favorite flag is set before the count is read
	 * from the response, so a response without numberOfFavorites still flips the flag and still
	 * reports success.
	 */
	public void toggleFavoriteStatusOfTrendingWorkInServer(final TrendingWork trendingWork, final boolean newSetAsFavorite, final ToggleFavoriteStatusOfTrendingWorkInServerListener listener)
	{
		FbbApi.executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener()
		{

			@Override
			public void onApiRequestDone(final JSONObject apiResponse)
			{
				log("onApiRequestDone : " + apiResponse);

				trendingWork.setIsAddedToFavorites(newSetAsFavorite);
				try
				{
					trendingWork.setNumberOfFavorites(apiResponse.getInt("numberOfFavorites"));
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
				listener.onToggleFavoriteStatusOfTrendingWorkInServerSuccessful();
			}

			@Override
			public void onApiRequestError(String errorMessage)
			{
				log("onApiRequestError : " + errorMessage);
				listener.onToggleFavoriteStatusOfTrendingWorkInServerFailed(errorMessage);
			}

			@Override
			public void onApiRequestAlways(String message)
			{
				log("onApiRequestAlways : " + message);
			}

			@Override
			public JSONObject getApiRequestPayloadConfig() throws JSONException
			{
				JSONObject config = new JSONObject();
				config.put("setAsFavorite", newSetAsFavorite);
				config.put("trendingWorkUniqueId", trendingWork.getUniqueId());
				config.put("trendingWorkId", trendingWork.getId());
				config.put("deviceUniqueId", UserRegistrationManager.getInstance(applicationContext).getDeviceUniqueId());
				config.put("deviceSecret", UserRegistrationManager.getInstance(applicationContext).getDeviceSecret());
				config.put("deviceRegistrationCode", String.valueOf(UserRegistrationManager.getInstance(applicationContext).getUserId()));

				return config;
			}

			@Override
			public FbbApi.ApiEndpoints getApiRequestEndPoint()
			{
				return FbbApi.ApiEndpoints.TOGGLE_FAVORITE_STATUS_OF_TRENDING_WORK;
			}
		});
	}

	public interface AddTrendingWorkToFavoriteWorksListener
	{
		public void onAddTrendingWorkToFavoriteWorksSuccessful(FavoriteWork favoriteWork);

		public void onAddTrendingWorkToFavoriteWorksFailed(String errorMessage);
	}

	/**
	 * Returns a FavoriteWork on success, or an error String when the work is null; that is why the
	 * return type is Object and why the async caller checks the type. Files are handled only if
	 * the trending work's original image exists. A still image is loaded and written through
	 * createFilesAndFolders. A GIF gets its folders made first and is then copied byte for byte
	 * instead of being decoded.
	 */
	public Object addTrendingWorkToFavoriteWorksSync(final TrendingWork trendingWork)
	{
		if (trendingWork == null)
		{
			return "Error addTrendingWorkToFavoriteWork ";
		}
		// The row is inserted before any file work, so a failed copy leaves the row in place.
		Object o = favoriteWorksDataSource.insertFavoriteWork(trendingWork);

		log("addTrendingWorkToFavoriteWorksSync from : " + trendingWork);
		log("addTrendingWorkToFavoriteWorksSync to : " + o);
		if (trendingWork.getOriginalImageFile().exists())
		{
			if (!trendingWork.isGif())
			{
				log("createFilesAndFolders getOriginalImageFile not exist ");
				((FavoriteWork) o).createFilesAndFolders(trendingWork.getOriginalImageSync(this.applicationContext));
			} else
			{
				((FavoriteWork) o).createFilesAndFolders(null);
				try
				{
					// An IOException here is only printed, and the inserted row is still returned.
					FbbFileSystem.copyFile(trendingWork.getOriginalImageFile(), ((FavoriteWork) o).getOriginalImageFile());
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		return o;
	}

	/**
	 * A null work is reported to the listener at once, on the calling thread. Otherwise the sync
	 * add runs on the thread pool, and onPostExecute maps a FavoriteWork to success, any other
	 * object's toString to failure, and null to a fixed message.
	 */
	public void addTrendingWorkToFavoriteWorksAsync(final TrendingWork trendingWork, final AddTrendingWorkToFavoriteWorksListener listener)
	{
		if (trendingWork == null)
		{
			listener.onAddTrendingWorkToFavoriteWorksFailed("Error addTrendingWorkToFavoriteWork  ");
		} else
		{
			AsyncTaskV2<File, Integer, Object> asyncTaskV2 = new AsyncTaskV2<File, Integer, Object>()
			{
				@Override
				protected Object doInBackground(File... files)
				{
					return addTrendingWorkToFavoriteWorksSync(trendingWork);
				}

				@Override
				protected Executor getPreferredExecutor()
				{
					return THREAD_POOL_EXECUTOR;
				}

				@Override
				public void cancelAsyncTask(boolean b)
				{

				}

				@Override
				protected void onPostExecute(Object object)
				{
					if (object != null)
					{
						if (object instanceof FavoriteWork)
						{
							listener.onAddTrendingWorkToFavoriteWorksSuccessful((FavoriteWork) object);
						} else
						{
							listener.onAddTrendingWorkToFavoriteWorksFailed(object.toString());
						}
					} else
					{
						listener.onAddTrendingWorkToFavoriteWorksFailed("Error adding to favorite images ");
					}
				}
			};
			asyncTaskV2.executeOnPreferredExecutor();
		}
	}

	public interface DeleteSingleFavoriteWorkFromVaultListener
	{
		public void onFavoriteWorkDeleteSuccessful();

		public void onFavoriteWorkDeleteError();
	}

	/**
	 * Returns false only when an existing file cannot be deleted. In that case the row is kept, so
	 * the entry and its file stay together.
	 */
	public boolean deleteSingleFavoriteWorkFromVaultSync(final FavoriteWork favoriteWork)
	{
		File lockedFile = favoriteWork.getOriginalImageFile();
		// A missing file still counts as deleted; only the database entry is removed then.
		if (lockedFile.exists() && !lockedFile.delete())
		{
			return false;
		}
		favoriteWorksDataSource.deleteFavoriteWork(favoriteWork);
		return true;
	}

	/**
	 * Runs on the serial executor, so deletes queue one after another; the boolean result picks
	 * which listener callback is called.
	 */
	public void deleteSingleFavoriteWorkFromVaultAsync(final FavoriteWork favoriteWork, final DeleteSingleFavoriteWorkFromVaultListener listener)
	{
		AsyncTaskV2<File, Integer, Boolean> asyncTaskV2 = new AsyncTaskV2<File, Integer, Boolean>()
		{
			@Override
			protected Boolean doInBackground(File... files)
			{
				return deleteSingleFavoriteWorkFromVaultSync(favoriteWork);
			}

			@Override
			protected Executor getPreferredExecutor()
			{
				return SERIAL_EXECUTOR;
			}

			@Override
			public void cancelAsyncTask(boolean b)
			{

			}

			@Override
			protected void onPostExecute(Boolean status)
			{
				if (status)
				{
					listener.onFavoriteWorkDeleteSuccessful();
				} else
				{
					listener.onFavoriteWorkDeleteError();
				}
			}
		};
		asyncTaskV2.executeOnPreferredExecutor();
	}

	/**
	 * Reads the preference once, defaulting to true when it is unset, and caches it for the life
	 * of the singleton. Later changes to the preference are not seen here.
	 */
	public boolean isBitmapRecyclingEnabled()
	{
		if (isBitmapRecyclingEnabled == null)
		{
			isBitmapRecyclingEnabled = FbbUtils.getBooleanFromSharedPreferences(applicationContext, "isBitmapRecyclingEnabled", true);
		}

		return isBitmapRecyclingEnabled;
	}

	@Override
	public void log(final String message)
	{
		// Tags each log line with the class's simple name.
		FbbUtils.log(getClass().getSimpleName(), message);
	}

	@Override
	public void logError(final String message)
	{
		FbbUtils.logError(getClass().getSimpleName(), message);
	}

	@Override
	public void logWarning(final String message)
	{
		FbbUtils.logWarning(getClass().getSimpleName(), message);
	}
}
