/*
 * Holds an in-memory list of hashtags sorted by name, loaded from a comma-separated string in
 * shared preferences, with a string-array resource as fallback when nothing usable is stored.
 * saveHashtags merges into or replaces the stored list, records a version number and then reloads
 * the memory list. addHashtagToCache changes memory only. Static helpers convert between hashtag
 * lists and comma-separated text.
 */
package com.meldelia.bharatiya_janata_party_election_tool.controllers;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.meldelia.bharatiya_janata_party_election_tool.R;
import com.meldelia.bharatiya_janata_party_election_tool.models.Hashtag;
import com.meldelia.boilerplate.utils.FbbLogger;
import com.meldelia.boilerplate.utils.FbbUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class HashtagManager implements FbbLogger
{
	/**
	 * One key holds the comma-separated names; the other holds the version saved along with them.
	 */
	private static final String HASHTAGS_DATA_SHARED_PREFS_KEY = "HASHTAGS_DATA_SHARED_PREFS_KEY";
	private static final String HASHTAGS_VERSION_SHARED_PREFS_KEY = "HASHTAGS_VERSION_SHARED_PREFS_KEY";

	public static HashtagManager sharedInstance;

	public Context applicationContext;
	/**
	 * getAllHashtags returns this list itself, so callers share it and can change it.
	 */
	private ArrayList<Hashtag> hashtags;
	

	private HashtagManager(Context context)
	{

		applicationContext = context instanceof Activity ? context.getApplicationContext() : context;
		hashtags = new ArrayList<>();
		initializeHashtagsFromSharedPrefs();
	}

	public static HashtagManager getInstance(Context context)
	{
		if (sharedInstance != null)
		{
			return sharedInstance;
		}
		sharedInstance = new HashtagManager(context);
		return sharedInstance;
	}

	public ArrayList<Hashtag> getAllHashtags()
	{
		return hashtags;
	}

	/**
	 * Stored names shorter than two characters are skipped, and duplicates are dropped by Hashtag
	 * equality; for example, a stored "a,bc,bc" yields just bc. The resource defaults are used
	 * only when no stored name survives, and they are added without a duplicate check.
	 */
	private void initializeHashtagsFromSharedPrefs()
	{
		hashtags.clear();
		String hashtagsStrFromSharedPrefs = FbbUtils.getStringFromSharedPreferences(applicationContext, HASHTAGS_DATA_SHARED_PREFS_KEY, null);
		
		if(hashtagsStrFromSharedPrefs != null)
		{
			Hashtag hashtag;
			String[] keywords = hashtagsStrFromSharedPrefs.split(",");
			for(String keyword: keywords)
			{
				if(keyword.length() < 2)
					continue;
				hashtag = new Hashtag(keyword);
				if(!hashtags.contains(hashtag))
				{
					hashtags.add(hashtag);
				}
			}
		}

		if(hashtags.size() == 0){
			String hashtagFromResources[] = applicationContext.getResources().getStringArray(R.array.hashtags);
			for(String hashtagStr: hashtagFromResources){
				Hashtag hashtag = new Hashtag(hashtagStr);
				hashtags.add(hashtag);
			}

		}

		// The comparison ignores case, so "Zeta" sorts after "alpha".
		Collections.sort(hashtags, new Comparator<Hashtag>(){
			@Override
			public int compare(Hashtag lhs, Hashtag rhs)
			{
				return lhs.getName().compareToIgnoreCase(rhs.getName());
			}
		});
	}



	/**
	 * No length or duplicate filter is applied here, unlike the load from preferences; null or
	 * empty input gives an empty list.
	 */
	public static ArrayList<Hashtag> fromCsvString(final String csvStr)
	{
		ArrayList<Hashtag> toRet = new ArrayList<>();
		if(!TextUtils.isEmpty(csvStr))
		{
			String[] keywords = csvStr.split(",");
			for(String str: keywords)
			{
				toRet.add(Hashtag.from(str));
			}
		}
		return toRet;
	}

	public static String toCsvString(final ArrayList<Hashtag> hashtags)
	{
		// Each element's toString supplies the text that is joined.
		return TextUtils.join(",", hashtags);
	}

	public static String toHashtagString(final ArrayList<Hashtag> hashtags)
	{
		ArrayList<String> keywordsArrayList = new ArrayList<>();
		for(Hashtag hashtag: hashtags)
		{
			keywordsArrayList.add(hashtag.toHashtagString());
		}
		return TextUtils.join(",", keywordsArrayList);
	}


	/**
	 * Returns without saving when the CSV is null, empty or a single character. With reset false,
	 * incoming names are appended to the current list: current [bc] plus "bc,de" saves bc,de. With
	 * reset true, they replace it. The version is written only together with the data, and the
	 * reload applies the length filter and the sort.
	 */
	public void saveHashtags(final long latestVersion, final String hashtagsNamesArrayCSV, final boolean reset)
	{
		if(!TextUtils.isEmpty(hashtagsNamesArrayCSV))
		{
			if(hashtagsNamesArrayCSV.length() < 2)
				return;
			ArrayList<Hashtag> list = new ArrayList<>();
			if(!reset)
			{
				list.addAll(hashtags);
			}
			Hashtag toInsert;
			for(String name: hashtagsNamesArrayCSV.split(","))
			{
				toInsert = new Hashtag(name);
				if(!list.contains(toInsert))
				{
					list.add(toInsert);
				}
			}

			FbbUtils.saveToSharedPreferences(applicationContext, HASHTAGS_DATA_SHARED_PREFS_KEY, HashtagManager.toCsvString(list));
			FbbUtils.saveToSharedPreferences(applicationContext, HASHTAGS_VERSION_SHARED_PREFS_KEY, latestVersion);
			initializeHashtagsFromSharedPrefs();
		}
	}

	/**
	 * Returns the stored version, or the fixed default when none has been saved.
	 */
	public static long getCurrentVersion(final Context context)
	{
		return FbbUtils.getLongFromSharedPreferences(context, HASHTAGS_VERSION_SHARED_PREFS_KEY, 1000000L);
	}

	@Override
	public void log(String message)
	{
		FbbUtils.log(this.getClass().getSimpleName(), message);
	}

	@Override
	public void logError(String message)
	{
		FbbUtils.logError(this.getClass().getSimpleName(), message);
	}

	@Override
	public void logWarning(String message)
	{
		FbbUtils.logWarning(this.getClass().getSimpleName(), message);
	}

	/**
	 * Appends a copy, unsorted and in memory only, when the name has at least two characters and
	 * is not already present. A later saveHashtags without reset still keeps it, because that
	 * merge starts from this list.
	 */
	public void addHashtagToCache(final Hashtag hashtag)
	{
		int index = hashtags.indexOf(hashtag);
		if(index == -1 && hashtag.getName().length() >= 2)
		{
			Hashtag newHashtag = new Hashtag(hashtag.getName());
			hashtags.add(newHashtag);
		}
	}
}
