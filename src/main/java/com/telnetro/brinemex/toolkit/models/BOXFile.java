package com.telnetro.brinemex.toolkit.models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import com.telnetro.brinemex.toolkit.BOXService;
import com.telnetro.brinemex.toolkit.internal.helpers.CacheHelper;
import com.telnetro.brinemex.toolkit.internal.helpers.WebserviceHelper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Date;

/**
 * This class is responsible for the data
 * that brinemex returns as the files.<br/><br/>
 * 
 * The file contents are read from the cache as a Bitmap.
 *
 */
public class BOXFile
{
	private String _filename;
	private Date _lastModifiedDate = null;
	private Bitmap _bitmap;
	private CacheHelper _cacheHelper;
	
	/**
	 * Creates BOXFile object using file name.
	 * @param filename
	 * @return
	 */
	public static BOXFile create(String filename)
	{
		BOXFile file = new BOXFile();
		file.setFilename(filename);
		
		return file;
	}
	
	/**
	 * Creates BOXFile object using file name and last modified date.
	 * @param filename
	 * @param lastModifiedDate
	 * @return
	 */
	public static BOXFile create(String filename, String lastModifiedDate)
	{
		BOXFile file = new BOXFile();
		file.setFilename(filename);
		file.setLastModifiedDate(WebserviceHelper.getDateTimeFromJSONPresentation(lastModifiedDate, true));
		
		return file;
	}

	/**
	 * Sets the filename of the file.
	 * @param filename
	 */
	public void setFilename(String filename) { this._filename = filename; }

	/**
	 * Sets the last modified date of the file.
	 * @param d last modified date.
	 */
	public void setLastModifiedDate(Date d) { this._lastModifiedDate = d; }

	/**
	 * Returns the last modified date of the file.
	 * @return last modified date or null.
	 */
	public Date getLastModifiedDate() { return this._lastModifiedDate; }

	/**
	 * Gets the file name of the file.
	 * @return file name.
	 */
	public String getFilename() { return this._filename; }

	/**
	 * Returns file description.
	 * @return string containing description.
	 */
	@Override
	public String toString()
	{
		return "<BOXFile> " + getFilename() + " (cache = " + isCached() + ")";
	}
	
	/**
	 * Built lazily because it needs the BOXService instance's context.
	 */
	private void _ensureCacheHelper()
	{
		if (_cacheHelper == null)
			_cacheHelper = new CacheHelper(BOXService.getInstance().getContext());
	}

	/**
	 * Returns if the file has been cached yet.
	 * @return true is file has been cached, false if not.
	 */
	public boolean isCached()
	{
		_ensureCacheHelper();

		// Performs a full cache lookup each time it is called.
		return (_getCache() != null);
	}

	private BOXResponse _getCache()
	{
		_ensureCacheHelper();

		// The cache entry is keyed by the "GetFile" call and a JSON object holding the file name.
		return _cacheHelper.getCache("GetFile", WebserviceHelper.getJsonObject("Filename", getFilename()));
	}

	/**
	 * Returns the file contents from the cache as a Bitmap.
	 * @return Bitmap object if file has been cached, null if not.
	 */
	public Bitmap getBitmap()
	{
		// A decoded bitmap is kept after the first hit. A cache miss stores nothing, so it is
		// looked up again.
		if (_bitmap != null)
			return _bitmap;

		BOXResponse response = _getCache();

		if (response == null)
			return null;

		_bitmap = response.getBitmap();
		
		return _bitmap;
	}
	
	/**
	 * The cached Result holds the image as Base64 text. Null is returned when decoding fails or
	 * the data is no image.
	 */
	public static Bitmap getBitmapFromCache(BOXResponse response)
	{
		Bitmap b = null;
		
		try
		{
			byte[] data = Base64.decode(response.getJSONObject().getString("Result"), Base64.DEFAULT);
			InputStream is = new ByteArrayInputStream(data);
			b = BitmapFactory.decodeStream(is);
		}
		catch (Exception e)
		{
			Log.e("boxplosivetoolkit_cache", "getBitmapFromCache error: " + e.toString());
			e.printStackTrace();
		}
		
		return b;
	}
}
