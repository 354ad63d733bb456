/*
 * Checks the update flow through MainActivity: the update check and its offer, download
 * verification and the hand-off to the installer, all against the archive in target/updates.
 * serving moves the 1.2.0 build aside so the server reports another version or nothing, and always
 * moves it back. installed gives the app's package a signer from the app key store and registers
 * the served archive's parsed package and signer for the path of the partial download, which the
 * app's checks compare against. Tests that alter the served file write the original bytes back in
 * finally.
 */
package it.pelsara.platform;

import static it.pelsara.platform.MainActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 10 to 12 through MainActivity, against the stand-in that serves the signed 1.2.0 build. */
@RunWith(RobolectricTestRunner.class)
public class PlatformUpdaterTest {
    /**
     * The server only picks names that match its AstraPlatform-x.y.z-Android.apk pattern, so a
     * file moved to HELD is invisible to it.
     */
    static final Path SERVED=Path.of("target/updates/AstraPlatform-1.2.0-Android.apk"),HELD=Path.of("target/updates/held");
    /**
     * The one toast expected for every kind of refused download.
     */
    static final String FAILED="Download o verifica non riusciti. Riprova dal menu Verifica aggiornamenti.";
    /** Serves only the given version (none for null) while r runs, then the 1.2.0 build again. */
    static void serving(String version,Runnable r)throws Exception{Path other=SERVED.resolveSibling("AstraPlatform-"+version+"-Android.apk");Files.move(SERVED,HELD);
        // With version null nothing is copied, so the folder holds no matching archive and the
        // server answers 404. The finally block restores the 1.2.0 build even when r's assertions
        // fail.
        try{if(version!=null)Files.copy(HELD,other);r.run();}finally{Files.deleteIfExists(other);Files.move(HELD,SERVED);}}
    static Certificate certificate(String store,String password,String alias)throws Exception{KeyStore k=KeyStore.getInstance("PKCS12");try(InputStream in=new FileInputStream("target/keys/"+store)){k.load(in,password.toCharArray());}return k.getCertificate(alias);}
    static SigningInfo signer(Certificate c)throws Exception{SigningInfo s=new SigningInfo();shadowOf(s).setSignatures(new Signature[]{new Signature(c.getEncoded())});return s;}
    /** The host's part of reading an archive: Robolectric parses its package and version, the JDK its v1 signer. */
    static PackageInfo archive(Activity a)throws Exception{PackageInfo p=a.getPackageManager().getPackageArchiveInfo(SERVED.toString(),0);
        // JarFile reports an entry's certificates only after its bytes have been fully read, so
        // each entry is drained first. The signer comes from the first certificate of the last
        // signed entry.
        try(JarFile jar=new JarFile(SERVED.toFile(),true)){for(Enumeration<JarEntry> e=jar.entries();e.hasMoreElements();){JarEntry j=e.nextElement();try(InputStream in=jar.getInputStream(j)){in.readAllBytes();}if(j.getCertificates()!=null)p.signingInfo=signer(j.getCertificates()[0]);}}return p;}
    /** Starts the app as installed, signed by the build's app key, with the served archive readable. */
    static MainActivity installed()throws Exception{MainActivity a=start();
        // The installed app is signed with the app key, so the served build matches and swapping
        // in the stub key must make the download fail.
        shadowOf(a.getPackageManager()).getInternalMutablePackageInfo(a.getPackageName()).signingInfo=signer(certificate("app.p12","astra-app","app"));
        // Registered under the partial file's path because that is the path whose archive info is
        // read for the downloaded bytes.
        shadowOf(a.getPackageManager()).setPackageArchiveInfo(part(a).getAbsolutePath(),archive(a));return a;}
    /**
     * Accepts the update offer, then waits for the download and its checks to finish.
     */
    static void download(){assertEquals("Aggiorna app",title());click(AlertDialog.BUTTON_POSITIVE);settle();}
    static File update(Activity a){return new File(a.getCacheDir(),"platform-update.apk");}
    static File part(Activity a){return new File(a.getCacheDir(),"platform-update.part");}

    /**
     * Starting with nothing served shows no offer; once the looper advances ten seconds the app
     * checks again and offers 1.2.0. A resume keeps the same dialog and menu item 6 shows a new
     * one. A served 1.1.1 reports up to date, and no archive reports a failure, after which a
     * resume adds neither a toast nor a dialog.
     */
    @Test public void job10CheckOffersNewerVersionOrReportsUpToDateAndFailures()throws Exception{
        List<ActivityController<MainActivity>> started=new ArrayList<>();serving(null,()->started.add(start(null)));assertNull(dialog());
        ActivityController<MainActivity> c=started.get(0);MainActivity a=c.get();shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));settle();AlertDialog offered=dialog();
        assertEquals("Aggiorna app",title());assertTrue(shadowOf(offered).getMessage().toString().contains("Astra Platform 1.2.0 è disponibile."));
        c.pause().resume();settle();assertSame(offered,dialog());
        menu(a,6);settle();assertNotSame(offered,dialog());assertEquals("Aggiorna app",title());
        serving("1.1.1",()->{menu(a,6);settle();assertEquals("Astra Platform è aggiornata.",ShadowToast.getTextOfLatestToast());});
        serving(null,()->{menu(a,6);settle();assertEquals("Verifica aggiornamenti non disponibile. Controlla Internet e riprova.",ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();AlertDialog shown=dialog();c.pause().resume();settle();assertEquals(0,ShadowToast.shownToastCount());assertSame(shown,dialog());});
    }

    /**
     * The bytes left at the final name must equal the served archive byte for byte.
     */
    @Test public void job11DownloadVerifiesAndOffersInstall()throws Exception{
        MainActivity a=installed();download();
        assertEquals("Aggiornamento pronto",title());assertArrayEquals(Files.readAllBytes(SERVED),Files.readAllBytes(update(a).toPath()));
    }

    interface Fault{void apply(Activity a)throws Exception;}
    @Test public void downloadRefusesWrongSizeDigestPackageOrSigner()throws Exception{
        // The faults are one extra byte (size), one bit flipped in the middle (digest), another
        // package name, and an app signed by a different key. Each must leave neither the partial
        // nor the final file.
        byte[] good=Files.readAllBytes(SERVED),longer=java.util.Arrays.copyOf(good,good.length+1),changed=good.clone();changed[good.length/2]^=1;
        Fault[] faults={a->Files.write(SERVED,longer),a->Files.write(SERVED,changed),
            a->{PackageInfo p=archive(a);p.packageName="it.pelsara.altro";shadowOf(a.getPackageManager()).setPackageArchiveInfo(part(a).getAbsolutePath(),p);},
            a->shadowOf(a.getPackageManager()).getInternalMutablePackageInfo(a.getPackageName()).signingInfo=signer(certificate("stub.p12","astra-stub","stub"))};
        for(Fault fault:faults){MainActivity a=installed();fault.apply(a);ShadowToast.reset();try{download();}finally{Files.write(SERVED,good);}
            assertEquals(FAILED,ShadowToast.getTextOfLatestToast());assertFalse(update(a).exists());assertFalse(part(a).exists());}
    }

    /**
     * The first install asks for unknown-sources permission for this package, and a cancel only
     * shows a toast. Once installs are allowed, a VIEW intent carries the provider URI as data and
     * as clip item with a read grant, and reading that URI returns the served bytes.
     */
    @Test public void job12InstallAsksForPermissionThenHandsTheApkToTheInstaller()throws Exception{
        MainActivity a=installed();download();click(AlertDialog.BUTTON_POSITIVE);
        Intent settings=shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,settings.getAction());assertEquals("package:it.pelsara.platform",settings.getDataString());
        shadowOf(a).receiveResult(settings,Activity.RESULT_CANCELED,null);settle();
        assertEquals("Autorizza gli aggiornamenti per Astra quando vuoi continuare.",ShadowToast.getTextOfLatestToast());
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);shadowOf(a).receiveResult(settings,Activity.RESULT_OK,null);
        Intent view=shadowOf(a).getNextStartedActivity();Uri u=Uri.parse("content://it.pelsara.platform.updates/update.apk");
        assertEquals(Intent.ACTION_VIEW,view.getAction());assertEquals(u,view.getData());assertEquals(u,view.getClipData().getItemAt(0).getUri());assertTrue((view.getFlags()&Intent.FLAG_GRANT_READ_URI_PERMISSION)!=0);
        try(InputStream in=a.getContentResolver().openInputStream(u)){assertArrayEquals(Files.readAllBytes(SERVED),in.readAllBytes());}
    }

    /**
     * Parts compare as numbers, so 1.10.0 beats 1.9.5. Only strictly greater counts, and anything
     * other than three plain numeric parts is never newer.
     */
    @Test public void newerComparesStrictThreePartVersionsNumerically(){
        assertTrue(PlatformUpdater.newer("1.2.0","1.1.1"));assertTrue(PlatformUpdater.newer("1.10.0","1.9.5"));assertTrue(PlatformUpdater.newer("2.0.0","1.99.99"));
        for(String[] p:new String[][]{{"1.1.1","1.1.1"},{"1.1.0","1.1.1"},{"1.9.5","1.10.0"},{"1.2","1.1.1"},{"1.2.0-beta","1.1.1"},{"","1.1.1"},{"v1.2.0","1.1.1"}})assertFalse(p[0],PlatformUpdater.newer(p[0],p[1]));
    }
}
