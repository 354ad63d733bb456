/*
 * Checks a server for a newer Android build of the app, downloads it, verifies it and hands it to
 * the system installer. A main-looper Handler runs check periodically, and check reads a small
 * JSON manifest on a worker thread, compares versions with newer and offers a dialog that calls
 * download. download streams the APK to the cache while hashing it, then checks size, digest,
 * package name, version and signer before offering install. The busy flag keeps a check and a
 * download from overlapping and is cleared back on the UI thread, while ready holds the verified
 * file between download and install.
 */
package it.pelsara.platform;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

final class PlatformUpdater {
    /**
     * prompted holds the last version offered by an automatic check, so the same version is not
     * offered again on every timer tick.
     */
    private final Activity activity; private boolean busy=false; private File ready; private String prompted=""; private final Handler timer=new Handler(Looper.getMainLooper());
    /**
     * Reposts itself after each run, so checks repeat every 900000 ms (15 minutes) until stop
     * removes the callback.
     */
    private final Runnable periodic=new Runnable(){public void run(){check(false); timer.postDelayed(this,900000L);}};
    /**
     * The first automatic check runs 10 s after construction.
     */
    PlatformUpdater(Activity a){activity=a;timer.postDelayed(periodic,10000L);} void stop(){timer.removeCallbacks(periodic);}
    private void tell(String m){activity.runOnUiThread(()->{if(!activity.isDestroyed())Toast.makeText(activity,m,Toast.LENGTH_LONG).show();});}
    /**
     * Redirects are not followed, so a 3xx reply is not 200 and fails like any other error;
     * getResponseCode sends the request before the stream is read.
     */
    private HttpURLConnection connection(String p)throws Exception{HttpURLConnection c=(HttpURLConnection)new URL("https://updates.example"+p).openConnection();c.setInstanceFollowRedirects(false);c.setConnectTimeout(15000);c.setReadTimeout(30000);c.setRequestProperty("Cache-Control","no-cache");if(c.getResponseCode()!=200){c.disconnect();throw new IOException();}return c;}
    /**
     * Only strict three-part numeric versions compare, part by part as longs; for example,
     * "1.10.0" against "1.9.5" gives true because 10 > 9, while equal or malformed input gives
     * false.
     */
    static boolean newer(String a,String b){if(!a.matches("[0-9]+\\.[0-9]+\\.[0-9]+")||!b.matches("[0-9]+\\.[0-9]+\\.[0-9]+"))return false;String[]x=a.split("\\."),y=b.split("\\.");for(int i=0;i<3;i++){long p=Long.parseLong(x[i]),o=Long.parseLong(y[i]);if(p!=o)return p>o;}return false;}
    /**
     * The manifest is capped at 16384 bytes. Its "android" entry must be newer, must name exactly
     * "AstraPlatform-<version>-Android.apk", must give 64 lowercase hex digits as sha256, and must
     * give a size above 0 and at most 300 MiB. Failures and "up to date" are reported only for
     * manual checks.
     */
    void check(boolean manual){if(busy||activity.isFinishing()||activity.isDestroyed())return;busy=true;new Thread(()->{HttpURLConnection c=null;try{c=connection("/app/versione");ByteArrayOutputStream b=new ByteArrayOutputStream();try(InputStream is=c.getInputStream()){byte[]x=new byte[1024];int n;while((n=is.read(x))!=-1){if(b.size()+n>16384)throw new IOException();b.write(x,0,n);}}JSONObject j=new JSONObject(b.toString("UTF-8")).optJSONObject("android");String cur=activity.getPackageManager().getPackageInfo(activity.getPackageName(),0).versionName;if(j==null||!newer(j.optString("version"),cur)){if(manual)tell("Astra Platform è aggiornata.");return;}final String v=j.getString("version");final long s=j.getLong("size");if(!j.getString("filename").equals("AstraPlatform-"+v+"-Android.apk")||!j.getString("sha256").matches("[a-f0-9]{64}")||s<=0||s>300L*1024*1024)throw new IOException();activity.runOnUiThread(()->{if(!activity.isDestroyed()&&(manual||!v.equals(prompted))){prompted=v;new AlertDialog.Builder(activity).setTitle("Aggiorna app").setMessage("Astra Platform "+v+" è disponibile. Aggiorna la stessa app senza disinstallarla: account e dati restano disponibili.").setPositiveButton("Scarica aggiornamento",(d,w)->download(j)).setNegativeButton("Più tardi",null).show();}});}catch(Exception ex){if(manual)tell("Verifica aggiornamenti non disponibile. Controlla Internet e riprova.");}finally{if(c!=null)c.disconnect();activity.runOnUiThread(()->busy=false);}},"astra-update-check").start();}
    /**
     * Masking with 255 avoids sign extension, so byte -1 becomes "ff"; lowercase output matches
     * the manifest's required sha256 form.
     */
    private String hex(byte[]b){StringBuilder s=new StringBuilder();for(byte x:b)s.append(String.format(Locale.ROOT,"%02x",x&255));return s.toString();}
    /**
     * A null signer list yields an empty array, which then fails the single-signer test in
     * download.
     */
    @SuppressWarnings("deprecation") private byte[][] signatures(PackageInfo p){Signature[]x=Build.VERSION.SDK_INT>=Build.VERSION_CODES.P?(p.signingInfo==null?null:p.signingInfo.getApkContentsSigners()):p.signatures;if(x==null)return new byte[0][];byte[][]r=new byte[x.length][];for(int i=0;i<x.length;i++)r[i]=x[i].toByteArray();return r;}
    /**
     * Writing stops as soon as the byte count passes the manifest size, and the digest is fed the
     * same bytes that are written.
     */
    private void download(JSONObject meta){if(busy)return;busy=true;tell("Download dell’aggiornamento in corso…");new Thread(()->{File part=new File(activity.getCacheDir(),"platform-update.part");HttpURLConnection c=null;try{c=connection("/app/scarica/android");long expected=meta.getLong("size");MessageDigest d=MessageDigest.getInstance("SHA-256");long total=0;try(InputStream is=c.getInputStream();FileOutputStream out=new FileOutputStream(part)){byte[]b=new byte[16384];int n;while((n=is.read(b))!=-1){total+=n;if(total>expected)throw new IOException();d.update(b,0,n);out.write(b,0,n);}}
                // The file must match the advertised size exactly as well as the hash.
                if(total!=expected||!hex(d.digest()).equals(meta.getString("sha256")))throw new IOException();
                // The flag matches the branch signatures takes for the same API level.
                int flags=Build.VERSION.SDK_INT>=Build.VERSION_CODES.P?PackageManager.GET_SIGNING_CERTIFICATES:PackageManager.GET_SIGNATURES;
                PackageManager pm=activity.getPackageManager();PackageInfo avail=pm.getPackageArchiveInfo(part.getAbsolutePath(),flags),cur=pm.getPackageInfo(activity.getPackageName(),flags);
                // The archive must parse, keep this package name, carry the manifest's version and
                // still be newer than the installed app.
                if(avail==null||!activity.getPackageName().equals(avail.packageName)||!meta.getString("version").equals(avail.versionName)||!newer(avail.versionName,cur.versionName))throw new IOException();
                // the downloaded APK must carry the same single signer as the installed app
                byte[][]o=signatures(cur),n=signatures(avail);if(o.length!=1||n.length!=1||!Arrays.equals(o[0],n[0]))throw new IOException();
                // The old APK is deleted first so the rename has a free target, and ready is set
                // only after every check passes.
                File fixed=new File(activity.getCacheDir(),"platform-update.apk");if(fixed.exists()&&!fixed.delete())throw new IOException();if(!part.renameTo(fixed))throw new IOException();ready=fixed;
                activity.runOnUiThread(()->{if(!activity.isDestroyed())new AlertDialog.Builder(activity).setTitle("Aggiornamento pronto").setMessage("Salva prima il lavoro. Android chiederà di confermare l’aggiornamento di Astra Platform. Non disinstallare l’app.").setPositiveButton("Aggiorna app",(a,b)->install()).setNegativeButton("Più tardi",null).show();});
            }catch(Exception ex){part.delete();tell("Download o verifica non riusciti. Riprova dal menu Verifica aggiornamenti.");}finally{if(c!=null)c.disconnect();activity.runOnUiThread(()->busy=false);} },"astra-update-download").start();}
    /**
     * Without permission to install packages, the app opens that setting for this package and
     * returns, so install must be called again afterwards. Otherwise a content URI under the
     * package's ".updates" authority is opened with a read grant, and ClipData carries that grant
     * to the installer.
     */
    void install(){if(ready==null||!ready.isFile())return;try{if(!activity.getPackageManager().canRequestPackageInstalls()){activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,Uri.parse("package:"+activity.getPackageName())),105);return;}Uri uri=Uri.parse("content://"+activity.getPackageName()+".updates/update.apk");Intent i=new Intent(Intent.ACTION_VIEW).setDataAndType(uri,"application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);i.setClipData(ClipData.newRawUri("Astra Platform update",uri));activity.startActivity(i);}catch(Exception e){tell("Impossibile aprire l’aggiornamento. Riprova o scarica l’APK dal sito Astra.");}}
}
