/*
 * Turns a Uri into a local file path. A file Uri gives its path directly, and a content Uri with
 * the media authority is looked up through the content resolver's DATA column. Other schemes and
 * authorities, and a null Uri, yield null.
 */
package com.teltario.linkrim.pclink;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

public class FilePathResolver {
	public static String getFilePath(Context context, Uri uri) {
        String path = null;
        
		if(uri != null)
		{
        	Log.d("UriParser", uri.toString());
        	if(uri.getScheme().compareTo("file")==0) 
        	{
        		path = uri.getPath();
        	}
        	else if(uri.getScheme().compareTo("content")==0) {
        		if(uri.getAuthority().compareTo("media") == 0) {        			
        			String[] projection = { MediaStore.MediaColumns.DATA };
                    // Only the DATA column is requested. The cursor can be null, and an empty
                    // cursor leaves path null.
                    Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            path = cursor.getString(cursor.getColumnIndex(projection[0]));
                        }
                        cursor.close();
                    }
        		}
        	}
        }
        return path;
    }
}
