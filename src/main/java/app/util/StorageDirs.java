/*
 * initStorage records the context and package name, picks a storage root, and creates a folder
 * named after the package under that root.
 */
package app.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class StorageDirs
{
    static String storageRoot;
    static String packageName;
    static Context context;

    public static void ensureDir(String s)
    {
        File dir = new File(s);
        // mkdirs also creates any missing parent directories and does nothing if the directory
        // already exists.
        dir.mkdirs();
    }

    public static void initStorage(Context context)
    {
        StorageDirs.context = context;
        packageName = context.getPackageName();
        String state = Environment.getExternalStorageState();
        // When external storage isn't mounted, the app's cache directory becomes the root instead.
        if (state.equals(Environment.MEDIA_MOUNTED))
        {
            storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        else
        {
            storageRoot = StorageDirs.context.getCacheDir().getPath();
        }
        String s = storageRoot + "/" + packageName;
        ensureDir(s);
    }
}
