/*
 * Reads a JSON array of app records from apps.json in the app's files directory into AppInfo
 * objects on first use, caches that list for the instance's lifetime, and answers lookups by
 * package name. Records missing any of the three keys are logged and skipped. A file that fails to
 * parse is deleted. This class only reads the file and never writes it.
 */
package com.pelvitec.client.core.appcache;

import com.pelvitec.client.core.AppContext;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.util.IoUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppDatabase
{
    private final static TaggedLogger LOG      = TaggedLogger.getInstance(AppDatabase.class);

    private final static String       database = "apps.json";

    /**
     * This path is computed once when the class loads, so AppContext.appContext must already be
     * set before the class is first used.
     */
    private static final String       databasePath;

    /**
     * The list stays null until the first loadApps call. After that the same list is returned, so
     * later changes to the file are not seen.
     */
    private List<AppInfo>             apps;

    static
    {
        databasePath = AppContext.appContext.getFilesDir().getAbsolutePath() + "/" + database;
    }

    /**
     * Load persisted apps in a memory array list object. If the persisted list does not exists it
     * will return an empty list.
     * 
     * @return the list of persisted apps
     */
    final private List<AppInfo> loadApps()
    {
        if (LOG.isTraceEnabled())
        {
            LOG.trace("getAll()");
        }


        // The list is assigned before the file is read, so a missing, unreadable or malformed file
        // still leaves an empty list, and later calls do not try again.
        if (apps == null)
        {
            // Prepare empty list
            apps = new ArrayList<AppInfo>();

            final File file = new File(databasePath);

            // If database exists read data in String
            if (file.exists())
            {
                StringBuilder stringBuilder = null;
                BufferedReader bufferedReader = null;

                try
                {
                    FileReader fileReader = new FileReader(file);
                    bufferedReader = new BufferedReader(fileReader);

                    stringBuilder = new StringBuilder();
                    String line = null;

                    // readLine strips line terminators, so the whole file is joined into one
                    // string without them before it is parsed.
                    while ((line = bufferedReader.readLine()) != null)
                    {
                        stringBuilder.append(line);
                    }
                }
                catch (FileNotFoundException exception)
                {
                    if (LOG.isWarnEnabled())
                    {
                        LOG.warn("Failed to load database " + exception.getMessage());
                    }
                }
                catch (IOException exception)
                {
                    if (LOG.isWarnEnabled())
                    {
                        LOG.warn("Failed to load database " + exception.getMessage());
                    }
                }
                finally
                {
                    IoUtils.closeQuietly(bufferedReader);
                }

                // A null builder means the reader could not be opened, and an empty builder means
                // the file held no text; in both cases the list stays empty.
                if ((stringBuilder != null) && (stringBuilder.length() > 0))
                {
                    // Parse data if database is not empty
                    try
                    {
                        final JSONArray jsonArray = new JSONArray(stringBuilder.toString());

                        for (int i = 0; i < jsonArray.length(); i++)
                        {
                            final JSONObject jsonObject = jsonArray.getJSONObject(i);

                            // Example: {"package_name":"a.b","ver_name":"1.0","ver_code":3}
                            // becomes AppInfo(a.b, 1.0, 3). An object without ver_code is logged
                            // and skipped. An element that is not an object makes getJSONObject
                            // throw, which sends control to the catch block below.
                            if (jsonObject.has("package_name")
                                    && jsonObject.has("ver_name")
                                    && jsonObject.has("ver_code"))
                            {
                                final String packageName = jsonObject.getString("package_name");
                                final String versionName = jsonObject.getString("ver_name");
                                final int versionCode = jsonObject.getInt("ver_code");

                                apps.add(new AppInfo(packageName, versionName, versionCode));
                            }
                            else
                            {
                                if (LOG.isWarnEnabled())
                                {
                                    LOG.warn("Invalid JSON format " + jsonObject.toString());
                                }
                            }
                        }
                    }
                    catch (JSONException exception)
                    {
                        if (LOG.isWarnEnabled())
                        {
                            LOG.warn("Failed to parse json array " + exception.getMessage());
                        }

                        // Entries added before the failing element remain in the list. Only the
                        // file is removed, so the next AppDatabase instance finds no file and
                        // starts empty.
                        file.delete();
                    }
                }
            }
        }

        return apps;
    }

    final public AppInfo findApp(final String packageName)
    {
        // Null or empty names are rejected before the file is touched.
        if (packageName == null || packageName.length() == 0) { throw new IllegalArgumentException(
                "Package name is null or empty"); }

        final List<AppInfo> allApps = loadApps();

        if (allApps != null)
        {
            // A linear scan that returns the first match, so when package names are duplicated the
            // earliest entry in the file wins.
            for (final AppInfo app : allApps)
            {
                if (packageName.equals(app.getPackageName()))
                {
                    return app;
                }
            }
        }

        return null;
    }
}
