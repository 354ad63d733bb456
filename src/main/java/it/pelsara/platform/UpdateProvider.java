/*
 * Hands the verified update to the system installer. PlatformUpdater.install opens
 * content://it.pelsara.platform.updates/update.apk with a read grant, and this provider serves the
 * file that download left in the cache. The manifest keeps it unexported, so only that grant
 * reaches it, and it opens nothing but that one file, read-only.
 */
package it.pelsara.platform;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateProvider extends ContentProvider {
    private static boolean update(Uri u){return "/update.apk".equals(u.getPath());}
    @Override public boolean onCreate(){return true;}
    @Override public String getType(Uri u){return update(u)?"application/vnd.android.package-archive":null;}
    @Override public ParcelFileDescriptor openFile(Uri u,String mode)throws FileNotFoundException{if(!update(u)||!"r".equals(mode))throw new FileNotFoundException();return ParcelFileDescriptor.open(new File(getContext().getCacheDir(),"platform-update.apk"),ParcelFileDescriptor.MODE_READ_ONLY);}
    @Override public Cursor query(Uri u,String[] p,String s,String[] a,String o){return null;}
    @Override public Uri insert(Uri u,ContentValues v){return null;}
    @Override public int update(Uri u,ContentValues v,String s,String[] a){return 0;}
    @Override public int delete(Uri u,String s,String[] a){return 0;}
}
