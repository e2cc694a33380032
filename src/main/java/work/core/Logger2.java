/*
 * Level-filtered wrapper over android.util.Log that also serves as a Gson ObjectConstructor,
 * choosing a collection type from the same level field. Each log method writes only when level is
 * at or below that method's Android priority. It passes the first extra Throwable when one is
 * given. getInstance lazily creates one shared DEBUG-level instance under the class lock.
 */
package work.core;

import android.util.Log;

import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.internal.ObjectConstructor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

final public class Logger2 implements ObjectConstructor
{
	public static Logger2 instance;

	public int level;

	public static synchronized Logger2 getInstance()
	{
		if(instance == null)
		{
			instance = new Logger2(Log.DEBUG);
		}
		return instance;
	}

	public static String tag(final String tag)
	{
		// Tags of 20 or more characters are cut to their first 20 before the prefix is added, so a
		// 25-character tag becomes WM- plus its first 20 characters.
		return String.format("WM-%s", tag.length() >= 20? tag.substring(0, 20): tag);
	}

	public Logger2()
	{
		this(Log.INFO);
	}

	public Logger2(int level)
	{
		this.level = level;
	}

	public void debug(String tag, String msg, Throwable... tr)
	{
		// Log.DEBUG is 3, so an instance at INFO level (4), such as one made by the no-argument
		// constructor, skips debug output.
		if(level <= Log.DEBUG)
		{
			if(tr.length < 1)
			{
				Log.d(tag, msg);
			}
			else
			{
				Log.d(tag, msg, tr[0]);
			}
		}
	}

	public void error(String tag, String msg, Throwable... tr)
	{
		if(level <= Log.ERROR)
		{
			if(tr.length < 1)
			{
				Log.e(tag, msg);
			}
			else
			{
				Log.e(tag, msg, tr[0]);
			}
		}
	}

	public void info(String tag, String msg, Throwable... tr)
	{
		if(level <= Log.INFO)
		{
			if(tr.length < 1)
			{
				Log.i(tag, msg);
			}
			else
			{
				Log.i(tag, msg, tr[0]);
			}
		}
	}

	public void warning(String tag, String msg, Throwable... tr)
	{
		if(level <= Log.WARN)
		{
			if(tr.length < 1)
			{
				Log.w(tag, msg);
			}
			else
			{
				Log.w(tag, msg, tr[0]);
			}
		}
	}

	@Override
	public Object construct()
	{
		// Because level also holds a Log priority, the shared DEBUG instance (3) constructs a
		// LinkedTreeMap and an INFO instance (4) a TreeSet. Levels outside 0 to 7 get a
		// ConcurrentSkipListMap.
		switch(level)
		{
			case 0:
				return new ConcurrentHashMap();

			case 1:
				return new TreeMap();

			case 2:
				return new LinkedHashMap();

			case 3:
				return new LinkedTreeMap();

			case 4:
				return new TreeSet<Object>();

			case 5:
				return new LinkedHashSet();

			case 6:
				return new LinkedList();

			case 7:
				return new ArrayList();

				default:
		}
		return new ConcurrentSkipListMap();
	}
}
