/*
 * Drives MainActivity under Robolectric as Android starts it and checks each behaviour only
 * through what the app exposes: the WebView's clients and download listener, the bottom bar,
 * dialogs, toasts, started intents and activity results. start and settle wait for every thread
 * whose name begins with "astra-" and then idle the main looper, so assertions see the work those
 * threads post back to the UI thread. Views are found by position in the layout, so the helpers
 * fix the shape of the activity's view tree. Dialogs, toasts and the Documents provider's deleted
 * list are static and span calls within a test, so tests count or reset them before asserting.
 */
package it.pelsara.platform;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The jobs run through MainActivity as Android starts it, with the stand-in server running. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The page the app loads on start; tests build section URLs from it and compare loaded URLs
     * and permission origins against it.
     */
    static final String START="https://platform.example/";
    /** Starts the app and lets the start-up update check finish, so later dialogs and toasts are the test's own. */
    static ActivityController<MainActivity> start(Bundle saved){ActivityController<MainActivity> c=Robolectric.buildActivity(MainActivity.class);if(saved==null)c.setup();else c.setup(saved);settle();return c;}
    /**
     * Fresh start with no saved state that returns only the activity, so tests that drive pause,
     * resume or destroy use start(Bundle) instead.
     */
    static MainActivity start(){return start(null).get();}
    /** Waits for the app's worker threads, then runs what they posted to the UI thread. */
    static void settle(){for(Thread t:Thread.getAllStackTraces().keySet())if(t.getName().startsWith("astra-"))try{t.join(30000);}catch(InterruptedException e){throw new AssertionError(e);}shadowOf(Looper.getMainLooper()).idle();}
    /**
     * The first child of android.R.id.content must be a LinearLayout; a change to the activity's
     * layout makes these casts throw ClassCastException.
     */
    static LinearLayout root(Activity a){return (LinearLayout)((ViewGroup)a.findViewById(android.R.id.content)).getChildAt(0);}
    /**
     * The WebView is child 0 of that layout and the navigation bar is child 1.
     */
    static WebView web(Activity a){return (WebView)root(a).getChildAt(0);}
    /**
     * Clicks bar button i: job2 shows 0 as back, 1 as the start page, 2 as reload and 3 as the
     * menu.
     */
    static void nav(Activity a,int i){((ViewGroup)root(a).getChildAt(1)).getChildAt(i).performClick();}
    /**
     * Latest alert dialog shown so far, or null when none has been; job10 asserts null before any
     * offer.
     */
    static AlertDialog dialog(){return ShadowAlertDialog.getLatestAlertDialog();}
    /** Dialog buttons answer through the main looper, as on a device. */
    static void click(int which){dialog().getButton(which).performClick();shadowOf(Looper.getMainLooper()).idle();}
    /** Answers the app's runtime permission request the way the system's dialog does. */
    static void answerPermissions(Activity a,int... grants){Intent asked=shadowOf(a).getNextStartedActivityForResult().intent;shadowOf(a).receiveResult(asked,Activity.RESULT_OK,new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES",asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",grants));}
    /**
     * String.valueOf turns a missing title into the text "null", so a comparison fails instead of
     * throwing.
     */
    static String title(){return String.valueOf(shadowOf(dialog()).getTitle());}
    /**
     * Opens the menu through bar button 3, then picks a list item: 0 to 5 load sections, 6 checks
     * for updates and 7 opens the current page outside the app.
     */
    static void menu(Activity a,int item){nav(a,3);shadowOf(dialog()).clickOnItem(item);}
    /**
     * Wraps picked URIs as ClipData, the form a multi-select document picker returns.
     */
    static Intent picked(ClipData c){Intent i=new Intent();i.setClipData(c);return i;}
    /**
     * A GET with a gesture and no redirect; only main decides whether the request is a main-frame
     * navigation, which the link rules treat differently.
     */
    static WebResourceRequest request(String url,boolean main){return new WebResourceRequest(){public Uri getUrl(){return Uri.parse(url);}public boolean isForMainFrame(){return main;}public boolean isRedirect(){return false;}public boolean hasGesture(){return true;}public String getMethod(){return"GET";}public Map<String,String> getRequestHeaders(){return Map.of();}};}
    /** Records what the app answers on a parked callback. */
    static final class Answer<T> implements ValueCallback<T>{final List<T> got=new ArrayList<>();public void onReceiveValue(T v){got.add(v);}}
    /**
     * answer stays null until the app calls grant or deny, so a test can tell a parked request
     * from an answered one.
     */
    static final class Media extends PermissionRequest{final String origin;final String[] resources;String answer;Media(String o,String... r){origin=o;resources=r;}public Uri getOrigin(){return Uri.parse(origin);}public String[] getResources(){return resources;}public void grant(String[] r){answer="grant";}public void deny(){answer="deny";}}
    /**
     * Open-multiple mode with no accept types, and createIntent returns null, so the app has to
     * build its own picker intent.
     */
    static WebChromeClient.FileChooserParams multiple(){return new WebChromeClient.FileChooserParams(){public int getMode(){return MODE_OPEN_MULTIPLE;}public String[] getAcceptTypes(){return new String[0];}public boolean isCaptureEnabled(){return false;}public CharSequence getTitle(){return null;}public String getFilenameHint(){return null;}public Intent createIntent(){return null;}};}
    /** Stands in for the system's document store that ACTION_CREATE_DOCUMENT hands a content URI from. */
    public static final class Documents extends ContentProvider{static final File DIR=new File("target/documents");static final List<Uri> deleted=new ArrayList<>();
        /**
         * Creates target/documents so that files opened for writing have a folder to land in.
         */
        public boolean onCreate(){DIR.mkdirs();return true;}
        /**
         * Maps a URI to a file by its last path segment and opens it in the mode the caller asks
         * for; checked exceptions are rethrown unchecked.
         */
        public ParcelFileDescriptor openFile(Uri u,String m){try{return ParcelFileDescriptor.open(new File(DIR,u.getLastPathSegment()),ParcelFileDescriptor.parseMode(m));}catch(Exception e){throw new RuntimeException(e);}}
        /**
         * Records every delete, even when no file existed, so a test can assert the app removed
         * its save target after a failure; returns 1 only when a file was deleted.
         */
        public int delete(Uri u,String s,String[] a){deleted.add(u);return new File(DIR,u.getLastPathSegment()).delete()?1:0;}
        public Cursor query(Uri u,String[] p,String s,String[] a,String o){return null;}public String getType(Uri u){return null;}public Uri insert(Uri u,ContentValues v){return null;}public int update(Uri u,ContentValues v,String s,String[] a){return 0;}}

    /**
     * Besides the start page and the user-agent suffix, a history entry pushed before saving must
     * be what the restored activity loads, not START.
     */
    @Test public void job1StartLoadsStartPageWithAgentAndRestoresSavedState(){
        ActivityController<MainActivity> c=start(null);WebView w=web(c.get());
        assertEquals(START,shadowOf(w).getLastLoadedUrl());
        assertTrue(w.getSettings().getUserAgentString().endsWith(" AstraPlatformAndroid/1.1.1"));
        shadowOf(w).pushEntryToHistory("https://platform.example/social");
        Bundle saved=new Bundle();c.saveInstanceState(saved);
        WebView again=web(start(saved).get());
        assertEquals("https://platform.example/social",shadowOf(again).getLastLoadedUrl());
    }

    /**
     * Back with two history entries calls goBack once and keeps the activity open; once no earlier
     * entry remains, the same button finishes the activity.
     */
    @Test public void job2NavigationBar(){
        MainActivity a=start();WebView w=web(a);
        w.loadUrl("https://platform.example/social");nav(a,1);assertEquals(START,shadowOf(w).getLastLoadedUrl());
        nav(a,2);assertEquals(1,shadowOf(w).getReloadInvocations());
        nav(a,3);assertEquals("Astra Platform",title());
        shadowOf(w).pushEntryToHistory(START);shadowOf(w).pushEntryToHistory("https://platform.example/nft");
        nav(a,0);assertEquals(1,shadowOf(w).getGoBackInvocations());assertFalse(a.isFinishing());
        nav(a,0);assertTrue(a.isFinishing());
    }

    /**
     * The loop walks menu items 0 to 5 against their paths; item 7 then opens the last loaded
     * page, /social/ia, in a VIEW intent, and starts nothing once the page belongs to another
     * host.
     */
    @Test public void job3MenuLoadsSectionsAndOpensCurrentPageOutside(){
        MainActivity a=start();WebView w=web(a);
        String[] p={"/dashboard","/social","/nft/collezione","/nft","/poker-app/connetti","/social/ia"};
        for(int i=0;i<6;i++){menu(a,i);assertEquals("https://platform.example"+p[i],shadowOf(w).getLastLoadedUrl());}
        menu(a,7);Intent it=shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW,it.getAction());assertEquals("https://platform.example/social/ia",it.getDataString());
        w.loadUrl("https://altro.example/");menu(a,7);assertNull(shadowOf(a).getNextStartedActivity());
    }

    /**
     * A foreign main-frame link returns true so the WebView does not load it, and the positive
     * button of the dialog opens it in a VIEW intent.
     */
    @Test public void job4ExternalLinkOffersBrowser(){
        MainActivity a=start();
        assertTrue(shadowOf(web(a)).getWebViewClient().shouldOverrideUrlLoading(web(a),request("https://altro.example/pagina",true)));
        assertEquals("Apri sito esterno",title());click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("https://altro.example/pagina",shadowOf(a).getNextStartedActivity().getDataString());
    }

    /**
     * Only https on the platform host, with no user info and no port, returns false and loads in
     * place. http, user info, intent URLs and foreign subframes are blocked with no dialog, which
     * is why the count rises by exactly 2 for the port and look-alike host cases.
     */
    @Test public void ownedRulesGateLinksAndOnlyPlainHttpsMainFramesOfferTheBrowser(){
        MainActivity a=start();WebView w=web(a);WebViewClient client=shadowOf(w).getWebViewClient();int shown=ShadowDialog.getShownDialogs().size();
        for(String u:new String[]{START,"https://platform.example/social?x=1"})assertFalse(u,client.shouldOverrideUrlLoading(w,request(u,true)));
        for(String u:new String[]{"http://platform.example/","https://io@platform.example/","https://io@altro.example/","intent://x"})assertTrue(u,client.shouldOverrideUrlLoading(w,request(u,true)));
        assertTrue(client.shouldOverrideUrlLoading(w,request("https://altro.example/",false)));assertEquals(shown,ShadowDialog.getShownDialogs().size());
        for(String u:new String[]{"https://platform.example:8443/","https://platform.example.altro.example/"})assertTrue(u,client.shouldOverrideUrlLoading(w,request(u,true)));
        assertEquals(shown+2,ShadowDialog.getShownDialogs().size());
    }

    /**
     * An SSL error cancels the handler and shows one dialog that can't be dismissed; a main-frame
     * error while it is open adds no second dialog. Retry loads START even after /nft was loaded,
     * a later error shows a fresh dialog, and the negative button finishes the activity.
     */
    @Test public void job5ConnectionErrorShowsOneDialogThatRetriesOrCloses(){
        MainActivity a=start();WebView w=web(a);boolean[] cancelled={false};
        shadowOf(w).getWebViewClient().onReceivedError(w,request(START+"logo.png",false),null);int shown=ShadowDialog.getShownDialogs().size();
        shadowOf(w).getWebViewClient().onReceivedSslError(w,new SslErrorHandler(){@Override public void cancel(){cancelled[0]=true;}},null);
        assertTrue(cancelled[0]);assertEquals(shown+1,ShadowDialog.getShownDialogs().size());assertFalse(shadowOf(dialog()).isCancelable());
        shadowOf(w).getWebViewClient().onReceivedError(w,request(START,true),null);assertEquals(shown+1,ShadowDialog.getShownDialogs().size());
        w.loadUrl("https://platform.example/nft");click(AlertDialog.BUTTON_POSITIVE);assertEquals(START,shadowOf(w).getLastLoadedUrl());
        shadowOf(w).getWebViewClient().onReceivedError(w,request(START,true),null);assertEquals(shown+2,ShadowDialog.getShownDialogs().size());
        click(AlertDialog.BUTTON_NEGATIVE);assertTrue(a.isFinishing());
    }

    /**
     * The picker starts with request code 101 and ACTION_OPEN_DOCUMENT with multiple selection,
     * and the callback receives every ClipData URI in the order picked.
     */
    @Test public void job6FileChooserReturnsContentUris(){
        MainActivity a=start();Answer<Uri[]> cb=new Answer<>();
        assertTrue(shadowOf(web(a)).getWebChromeClient().onShowFileChooser(web(a),cb,multiple()));
        ShadowActivity.IntentForResult r=shadowOf(a).getNextStartedActivityForResult();
        assertEquals(101,r.requestCode);assertEquals(Intent.ACTION_OPEN_DOCUMENT,r.intent.getAction());assertTrue(r.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE,false));
        ClipData clip=ClipData.newRawUri("",Uri.parse("content://docs/1"));clip.addItem(new ClipData.Item(Uri.parse("content://docs/2")));
        shadowOf(a).receiveResult(r.intent,Activity.RESULT_OK,picked(clip));
        assertArrayEquals(new Uri[]{Uri.parse("content://docs/1"),Uri.parse("content://docs/2")},cb.got.get(0));
    }

    /**
     * Five picks and a file: URI both answer the callback with null and show the same toast. On a
     * foreign page the callback gets null at once and no picker starts.
     */
    @Test public void fileChooserRefusesOverFourFilesFileUrisAndForeignPages(){
        MainActivity a=start();WebView w=web(a);
        ClipData five=ClipData.newRawUri("",Uri.parse("content://docs/0"));for(int i=1;i<5;i++)five.addItem(new ClipData.Item(Uri.parse("content://docs/"+i)));
        for(Intent answer:new Intent[]{picked(five),new Intent().setData(Uri.parse("file:///sdcard/a.pdf"))}){
            Answer<Uri[]> cb=new Answer<>();shadowOf(w).getWebChromeClient().onShowFileChooser(w,cb,multiple());ShadowToast.reset();
            shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent,Activity.RESULT_OK,answer);
            assertNull(cb.got.get(0));assertEquals("Scegli fino a 4 file dal telefono.",ShadowToast.getTextOfLatestToast());
        }
        w.loadUrl("https://altro.example/");Answer<Uri[]> cb=new Answer<>();shadowOf(w).getWebChromeClient().onShowFileChooser(w,cb,multiple());
        assertNull(cb.got.get(0));assertNull(shadowOf(a).getNextStartedActivityForResult());
    }

    /**
     * A camera-and-microphone request from START stays parked while runtime permissions are asked
     * with request code 103. One denied permission denies the whole request, and a single granted
     * one grants it. Once both permissions are held, grant comes without asking. A protected-media
     * request and any foreign origin are denied.
     */
    @Test public void job7CameraAndMicrophoneGrants(){
        MainActivity a=start();WebChromeClient chrome=shadowOf(web(a)).getWebChromeClient();
        Media asked=new Media(START,PermissionRequest.RESOURCE_VIDEO_CAPTURE,PermissionRequest.RESOURCE_AUDIO_CAPTURE);chrome.onPermissionRequest(asked);shadowOf(Looper.getMainLooper()).idle();
        assertNull(asked.answer);assertEquals(103,shadowOf(a).getLastRequestedPermission().requestCode);
        answerPermissions(a,PackageManager.PERMISSION_GRANTED,PackageManager.PERMISSION_DENIED);assertEquals("deny",asked.answer);
        Media again=new Media(START,PermissionRequest.RESOURCE_VIDEO_CAPTURE);chrome.onPermissionRequest(again);shadowOf(Looper.getMainLooper()).idle();
        answerPermissions(a,PackageManager.PERMISSION_GRANTED);assertEquals("grant",again.answer);
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA,Manifest.permission.RECORD_AUDIO);
        Media held=new Media(START,PermissionRequest.RESOURCE_AUDIO_CAPTURE);chrome.onPermissionRequest(held);shadowOf(Looper.getMainLooper()).idle();assertEquals("grant",held.answer);
        Media other=new Media(START,PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID),foreign=new Media("https://altro.example",PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(other);chrome.onPermissionRequest(foreign);shadowOf(Looper.getMainLooper()).idle();assertEquals("deny",other.answer);assertEquals("deny",foreign.answer);
    }

    /**
     * The first custom view is attached to the decor view. A second one while it is showing gets
     * its hide callback at once and is never attached. Back then leaves full screen, detaching the
     * video and calling its callback once, and does not go back in history.
     */
    @Test public void job8FullScreenVideo(){
        MainActivity a=start();WebChromeClient chrome=shadowOf(web(a)).getWebChromeClient();int[] hidden={0,0};
        View video=new View(a),second=new View(a);chrome.onShowCustomView(video,()->hidden[0]++);
        assertSame(a.getWindow().getDecorView(),video.getParent());
        chrome.onShowCustomView(second,()->hidden[1]++);assertEquals(1,hidden[1]);assertNull(second.getParent());
        shadowOf(web(a)).pushEntryToHistory(START);shadowOf(web(a)).pushEntryToHistory("https://platform.example/nft");
        nav(a,0);assertNull(video.getParent());assertEquals(1,hidden[0]);assertEquals(0,shadowOf(web(a)).getGoBackInvocations());
    }

    /**
     * A download of the app's own download link opens in a VIEW intent. A document download asks
     * for ACTION_CREATE_DOCUMENT with request code 102 and a filename whose backslash is replaced:
     * "a\b.txt" becomes "a_b.txt". The cookie is set because the server refuses attachments to
     * requests without one, and the saved bytes must equal the site's file.
     */
    @Test public void job9ViewerLinksAndSaveWithCookie()throws Exception{
        MainActivity a=start();WebView w=web(a);Robolectric.setupContentProvider(Documents.class,"documents.test");
        shadowOf(w).getDownloadListener().onDownloadStart("https://platform.example/app/scarica/android","ua",null,null,0);
        assertEquals("https://platform.example/app/scarica/android",shadowOf(a).getNextStartedActivity().getDataString());
        CookieManager.getInstance().setCookie(START,"sessione=abc");
        shadowOf(w).getDownloadListener().onDownloadStart("https://platform.example/documenti/guida.txt","ua","attachment; filename=\"a\\b.txt\"","text/plain",70);
        ShadowActivity.IntentForResult r=shadowOf(a).getNextStartedActivityForResult();
        assertEquals(102,r.requestCode);assertEquals(Intent.ACTION_CREATE_DOCUMENT,r.intent.getAction());assertEquals("a_b.txt",r.intent.getStringExtra(Intent.EXTRA_TITLE));
        shadowOf(a).receiveResult(r.intent,Activity.RESULT_OK,new Intent().setData(Uri.parse("content://documents.test/guida.txt")));settle();
        assertEquals("File salvato.",ShadowToast.getTextOfLatestToast());
        assertArrayEquals(Files.readAllBytes(new File("stubs/site/documenti/guida.txt").toPath()),Files.readAllBytes(new File(Documents.DIR,"guida.txt").toPath()));
    }

    /**
     * index.html comes back inline rather than as an attachment and assente.pdf is missing, so
     * both saves fail and the app deletes the chosen target. A foreign URL is refused, and a
     * second download while the first picker is pending is refused with its own toast.
     */
    @Test public void saveFailsOnNonAttachmentOr404AndRefusesForeignOrConcurrent(){
        MainActivity a=start();WebView w=web(a);Robolectric.setupContentProvider(Documents.class,"documents.test");CookieManager.getInstance().setCookie(START,"sessione=abc");
        for(String u:new String[]{"https://platform.example/index.html","https://platform.example/documenti/assente.pdf"}){
            shadowOf(w).getDownloadListener().onDownloadStart(u,"ua",null,null,0);Uri target=Uri.parse("content://documents.test/"+Uri.parse(u).getLastPathSegment());
            shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent,Activity.RESULT_OK,new Intent().setData(target));settle();
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Salvataggio non riuscito."));assertTrue(Documents.deleted.contains(target));
        }
        shadowOf(w).getDownloadListener().onDownloadStart("https://altro.example/a.pdf","ua",null,null,0);shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Questo file non può essere scaricato dall’app.",ShadowToast.getTextOfLatestToast());
        shadowOf(w).getDownloadListener().onDownloadStart("https://platform.example/documenti/guida.txt","ua",null,null,0);
        shadowOf(w).getDownloadListener().onDownloadStart("https://platform.example/documenti/guida.txt","ua",null,null,0);shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Completa prima il salvataggio in corso.",ShadowToast.getTextOfLatestToast());
    }

    /**
     * Pause and resume reach the WebView. On destroy, the parked file chooser is answered exactly
     * once with null and the parked media request is denied before the WebView is destroyed.
     */
    @Test public void job13LifecycleAnswersParkedCallbacks(){
        ActivityController<MainActivity> c=start(null);MainActivity a=c.get();WebView w=web(a);
        c.pause();assertTrue(shadowOf(w).wasOnPauseCalled());c.resume();assertTrue(shadowOf(w).wasOnResumeCalled());
        Answer<Uri[]> cb=new Answer<>();shadowOf(w).getWebChromeClient().onShowFileChooser(w,cb,multiple());
        Media asked=new Media(START,PermissionRequest.RESOURCE_VIDEO_CAPTURE);shadowOf(w).getWebChromeClient().onPermissionRequest(asked);shadowOf(Looper.getMainLooper()).idle();
        c.pause().stop().destroy();
        assertEquals(1,cb.got.size());assertNull(cb.got.get(0));assertEquals("deny",asked.answer);assertTrue(shadowOf(w).wasDestroyCalled());
    }
}
