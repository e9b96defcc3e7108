/*
 * Stores webservice responses as files in the app's cache directory and reads them back, keyed by
 * method name plus request parameters. Every operation derives its file through the private key
 * routine, which hashes the key with MD5 and appends a fixed extension. Writing, reading, deleting
 * and dating an entry therefore agree on one path for the same method and request. "GetFile"
 * entries hold images and come back as bitmaps; all other entries hold JSON text.
 */
package com.telnetro.brinemex.toolkit.internal.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.telnetro.brinemex.toolkit.models.BOXFile;
import com.telnetro.brinemex.toolkit.models.BOXResponse;
import com.telnetro.crypto.CommonCrypto;
import com.telnetro.utils.DisplayUtils;
import com.telnetro.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class CacheHelper {

    public static final String TAG = "boxplosivetoolkit_cache";

    private static final String _extension = ".boxcache";
    private String _cacheDir = null;
    private Context _context;

    public CacheHelper (Context context) {
        _context = context;
        _cacheDir = _context.getCacheDir().toString();
    }

    /**
     * Builds the cache name: the bare method name for "SearchCoupons" or a null request, otherwise
     * the method plus the request parameters. The keys are removed from the caller's own JSON
     * object, so the caller sees that object changed.
     */
    private File _getLocalFile (String method, JSONObject requestObject) {

        String cacheName = method;
        if (!method.equals("SearchCoupons") && requestObject != null) {
            // Keeping these two fields out of the name means the same request under a different
            // session maps to the same file.
            requestObject.remove("SessionTicket");
            requestObject.remove("ClientValidation");

            if (requestObject.length() > 0) {

                // With several keys, "key=value" pairs are sorted so JSON key order can't change
                // the name; for example {"b":2,"a":1} under "M" gives "M-a=1,b=2". With one key
                // the JSON text itself is appended, giving "M-{"StoreKey":"x"}".
                if (requestObject.length() > 1) {

                    ArrayList<String> keyValues = new ArrayList<String>();
                    Iterator<?> iter = requestObject.keys();

                    try {
                        while (iter.hasNext()) {
                            String key = (String) iter.next();
                            keyValues.add(key + "=" + requestObject.get(key).toString());
                        }

                        Collections.sort(keyValues, new Comparator<String>() {
                            public int compare(String a1, String a2) {
                                return a1.compareTo(a2);
                            }
                        });
                    } catch (JSONException e) {
                        // On a JSON error the pairs gathered so far are still joined, possibly
                        // unsorted.
                        e.printStackTrace();
                    }

                    cacheName += "-" + TextUtils.join(",", keyValues);

                } else {
                    cacheName += "-" + requestObject.toString();
                }

            }

        }

        // Hashing turns an arbitrarily long key into a fixed-length file name.
        String filename = CommonCrypto.MD5(cacheName) + CacheHelper._extension;
        return new File(_cacheDir + "/" + filename);

    }

    public void writeToCache(BOXResponse response) {
        this.writeToCache(response, null);
    }

    /**
     * Responses not marked for caching, or carrying an error, are not written.
     */
    public void writeToCache(BOXResponse response, JSONObject requestObject) {
        if (!response.getShouldCache() || response.hasError()) return;

        String method = response.getMethod();
        File file = _getLocalFile(method, requestObject);

        try {
            FileOutputStream outputStream = new FileOutputStream(file);
            // A GetFile bitmap is resized with a size derived from 70 dp and saved as JPEG at
            // quality 90. If no bitmap can be taken from the response, nothing is written, so the
            // just-opened file ends up empty.
            if (method.equals("GetFile")) {
                Bitmap bmp = BOXFile.getBitmapFromCache(response);
                if (bmp != null) {
                    bmp = DisplayUtils.resizeBitmap(bmp, DisplayUtils.dpToPx(70, _context), 0);
                    bmp.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                }
            } else {
                outputStream.write(response.getJSONObject().toString().getBytes());
            }
            outputStream.flush();
            outputStream.close();
        } catch (Exception e) {
            Log.e(TAG, "writeToCache error: " + e);
            e.printStackTrace();
        }

    }

    /**
     * Copies a raw stream into the "GetFile" entry for the given request in 4096-byte chunks until
     * read returns -1. The input stream is left open for the caller.
     */
    public void writeCache(InputStream stream, JSONObject requestObject) {
        File file = this._getLocalFile("GetFile", requestObject);


        try {
            FileOutputStream outputStream = new FileOutputStream(file);
            byte[] buf = new byte[4096];
            int len;
            while ((len = stream.read(buf)) != -1) {
                outputStream.write(buf, 0, len);
            }

            outputStream.flush();
            outputStream.close();
        } catch (Exception e) {
            Log.e(TAG, "writeToCache error: " + e);
            e.printStackTrace();
        }


    }

    public void removeFromCache (String method) {
        this.removeFromCache(method, null);
    }

    public void removeFromCache (String method, JSONObject requestObject) {
        File f = _getLocalFile(method, requestObject);
        if (f != null) {

            f.delete();
        }
    }

    /**
     * Deletes only files ending in the cache extension, so other files in the cache directory
     * survive.
     */
    public void clearCache () {
        File dir = new File(_cacheDir);
        String[] children = dir.list();

        for (int i = 0; i < children.length; i++) {

            // A name no longer than the extension can't hold a base name plus the suffix, so it is
            // skipped.
            if (children[i].length() <= CacheHelper._extension.length()) continue;

            if (!children[i].substring (children[i].length() - CacheHelper._extension.length()
                ).equals(CacheHelper._extension)
            ) {
                continue;
            }

            new File(dir, children[i]).delete();
        }
    }

    public BOXResponse getCache(String method) {
        return this.getCache(method, null);
    }

    /**
     * Returns null when no file exists or when the stored text fails to parse. GetFile entries
     * come back as a bitmap response; other entries come back as JSON with status 200.
     */
    public BOXResponse getCache(String method, JSONObject requestObject) {
        File file = _getLocalFile(method, requestObject);
        BOXResponse response = null;

        if (!file.exists()) {
            response = null;
        } else if (method.equals("GetFile")) {
            response = new BOXResponse(method, DisplayUtils.getBitmapFromFile(file));
        } else {
            String contents = null;

            try {
                contents = FileUtils.getStringFromFile(file);
                JSONObject json = new JSONObject(contents);
                response = new BOXResponse(json, method, 200);
            } catch(Exception e) {
                Log.e(TAG, "getCache error: " + e + " (" + contents + ")");
                e.printStackTrace();
            }
        }
        return response;
    }

    public Date getCacheModificationDate (String method) {
        return getCacheModificationDate(method, null);
    }

    /**
     * For a file that was never written, lastModified returns 0, so the result is the epoch date
     * rather than null.
     */
    public Date getCacheModificationDate (String method, JSONObject requestObject) {
        File f = _getLocalFile(method, requestObject);
        return f == null ? null : new Date(f.lastModified());
    }

}
