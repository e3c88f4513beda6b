package com.ixdaren.mobileehr.dataaccess;

import com.ixdaren.mobileehr.model.AnswerGroup;
import com.ixdaren.mobileehr.utilities.QuestionUtility;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * This class is used internally by the local data access methods to provide a simple repository for storing data in memory, segregated
 * by thread (via unique thread ID).  In this way, various methods may populate or access data that must be available throughout the thread.
 * 
 * **IMPORTANT*** Usages of this utility MUST take care to use clearThreadCache() routinely so that data is not retained inadvertently.
 * Otherwise data may be returned which does not accurately reflect the current data store.
 */
public final class ThreadCache
{
	/**
	 * The outer map is keyed by getThreadID() and each inner map by cache key. Every read or write
	 * of either map happens under _threadCacheStatic_lock, because HashMap is not synchronized.
	 */
	private static HashMap<String, HashMap<String, Object>> _threadCacheStatic = null;
	private static final Object _threadCacheStatic_lock = new Object();

	static HashMap<String, HashMap<String, Object>> getThreadCache()
	{
		synchronized(_threadCacheStatic_lock)
		{
			if (_threadCacheStatic == null)
			{
				_threadCacheStatic = new HashMap<String, HashMap<String, Object>>(); 
			}
		}
		return _threadCacheStatic;
	}
	
	public static String getThreadID()
	{
		// For example, a thread named "main" with ID 1 gives "main 1". Java may reuse an ID after
		// a thread ends, so a later thread with the same name can see entries left behind unless
		// they were cleared.
		return String.format("%s %s", Thread.currentThread().getName(), Thread.currentThread().getId());
	}
	
	public static Object getObjectOnThread(String key)
	{
		String threadID = getThreadID();
		return getObjectOnThread(key, threadID);
	}
	
	/**
	 * Even a read creates an empty per-thread map when none exists, so the outer map gains an
	 * entry for every thread that asks.
	 */
	public static Object getObjectOnThread(String key, String threadID)
	{
		HashMap<String, HashMap<String, Object>> threadCache = getThreadCache();
		synchronized(_threadCacheStatic_lock)
		{
			HashMap<String, Object> currentThreadCache = threadCache.get(threadID);
			if (currentThreadCache == null)
			{
				currentThreadCache = new HashMap<String, Object>();
				threadCache.put(threadID, currentThreadCache);
			}
			
			return currentThreadCache.get(key);
		}
	}
	
	static void setObjectOnThread(String key, List<AnswerGroup> objectToStore)
	{
		HashMap<String, HashMap<String, Object>> threadCache = getThreadCache();
		synchronized(_threadCacheStatic_lock)
		{
			String threadID = getThreadID(); 
			HashMap<String, Object> currentThreadCache = threadCache.get(threadID);
			if (currentThreadCache == null)
			{
				currentThreadCache = new HashMap<String, Object>();
				threadCache.put(threadID, currentThreadCache);
			}
			
			currentThreadCache.put(key, objectToStore);
		}
	}
	
	/**
	 * This empties this thread's map but keeps its entry in the outer map. Only clearAllThreads()
	 * removes the entries themselves.
	 */
	static void clearThreadCache()
	{
		synchronized(_threadCacheStatic_lock)
		{
			String threadID = getThreadID();
			HashMap<String, HashMap<String, Object>> threadCache = getThreadCache();
			HashMap<String, Object> currentThreadCache = threadCache.get(threadID);
			if (currentThreadCache != null)
			{
				currentThreadCache.clear();
			}
		}
	}
	
	static void clearAllThreads()
	{
		synchronized(_threadCacheStatic_lock)
		{
			HashMap<String, HashMap<String, Object>> threadCache = getThreadCache();
			Collection<HashMap<String, Object>> allCurrentThreadCaches = threadCache.values();
			for (HashMap<String, Object> currentThreadCache : allCurrentThreadCaches)
			{
				if (currentThreadCache != null)
				{
					currentThreadCache.clear();
				}
			}
			threadCache.clear();
		}
	}
	
	public static List<AnswerGroup> getAllUsers()
	{
		Object returnObject = getObjectOnThread("allusers");
		// If the load returns null, null is stored and reads back as null, so each call reloads
		// until a non-null list is stored.
		if (returnObject == null)
		{
			//NOTE: This will set the value in the thread cache for us
			setAllUsers(QuestionUtility.getAllPracticeUsers());
			
			//-- Re-attempt to retrieve object now that it's in the cache
			returnObject = getObjectOnThread("allusers");
		}
		List<AnswerGroup> result = null;
		if (returnObject instanceof List<?>)
		{
			@SuppressWarnings("unchecked")//only AnswerGroup lists are stored under this key
			List<AnswerGroup> newList = (List<AnswerGroup>)returnObject;
			result = newList; 
		}
		return result;
	}
	
	public static void setAllUsers(List<AnswerGroup> usersCollection)
	{
		setObjectOnThread("allusers", usersCollection);
	}
}
