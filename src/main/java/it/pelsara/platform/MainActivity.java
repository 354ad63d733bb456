/*
 * Hosts the platform's HTTPS site in a full-screen WebView, with a row of native navigation
 * buttons below it. One host check (owned) gates every sensitive path: page navigation, file
 * picking, camera and microphone grants, downloads and opening the browser. The chrome client, web
 * client and download listener start system pickers or permission dialogs, then park their
 * callbacks in fields. onActivityResult and onRequestPermissionsResult later resolve those
 * callbacks by request code. A save runs on a background thread, and the saving flag and download
 * fields allow only one save at a time.
 */
package it.pelsara.platform;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Keeps each pending WebView callback in a field so that a later result, or onDestroy, can answer
 * it exactly once.
 */
public final class MainActivity extends Activity {
    private static final String START="https://platform.example/";
    /**
     * picker holds the file chooser callback until request 101 returns. fullVideo and fullCallback
     * hold at most one full-screen view.
     */
    private WebView web; private ValueCallback<Uri[]> picker; private View fullVideo; private WebChromeClient.CustomViewCallback fullCallback;
    private PlatformUpdater updater;
    private PermissionRequest pendingPermission;
    private String downloadUrl;
    private String downloadCookie;
    /**
     * failed stops a second connection dialog from stacking on the first. saving is true from the
     * moment a save thread starts until it ends.
     */
    private boolean failed=false,saving=false;
    /**
     * Falls back to a fixed version suffix if the package info lookup throws for any reason.
     */
    private String appAgent(){try{return"AstraPlatformAndroid/"+getPackageManager().getPackageInfo(getPackageName(),0).versionName;}catch(Exception e){return"AstraPlatformAndroid/1.1.1";}}
    private static boolean owned(Uri u){return u!=null&&"https".equals(u.getScheme())&&"platform.example".equals(u.getHost())&&u.getPort()==-1&&u.getUserInfo()==null;}
    private static boolean downloadable(Uri u){return owned(u);}
    /**
     * Can be called from the save thread because the toast is posted to the UI thread. It does
     * nothing once the activity is finishing or destroyed.
     */
    private void tell(String m){if(!isFinishing()&&!isDestroyed())runOnUiThread(()->Toast.makeText(this,m,Toast.LENGTH_LONG).show());}
    /**
     * Builds the layout, locks down the WebView settings and installs the clients. It loads the
     * start page only when there is no saved state to restore.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override public void onCreate(Bundle b){super.onCreate(b);getWindow().setStatusBarColor(Color.rgb(15,12,29));getWindow().setNavigationBarColor(Color.rgb(15,12,29));getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        web=new WebView(this);web.setBackgroundColor(Color.rgb(15,12,29));
        // A height of 0 with weight 1 lets the WebView take all the space the nav bar leaves.
        LinearLayout root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setBackgroundColor(Color.rgb(3,13,27));root.addView(web,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
        // Barra di navigazione compatta sotto la pagina
        LinearLayout nav=new LinearLayout(this);nav.setPadding(8,4,8,4);nav.setBackgroundColor(Color.rgb(7,25,41));String[] n={"‹ Indietro","⌂ Home","↻","☰ Menu"};
        // idx copies i so the lambda captures a fixed value. Each button gets equal width through
        // weight 1, and its height is 48 scaled by density, so 96 px at density 2.0.
        for(int i=0;i<4;i++){Button bt=new Button(this);bt.setText(n[i]);bt.setTextSize(12);bt.setTextColor(Color.rgb(135,232,255));bt.setMinWidth(0);bt.setMinimumWidth(0);GradientDrawable d=new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{Color.rgb(24,66,88),Color.rgb(7,18,35)});d.setCornerRadius(16);d.setStroke(1,Color.rgb(64,166,200));bt.setBackground(d);bt.setElevation(5);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,(int)(48*getResources().getDisplayMetrics().density),1);lp.setMargins(4,2,4,4);nav.addView(bt,lp);int idx=i;bt.setOnClickListener(v->{if(idx==0)onBackPressed();else if(idx==1)web.loadUrl(START);else if(idx==2)web.reload();else showMenu();});}
        root.addView(nav);setContentView(root);
        // The system-bar, keyboard and cutout insets become padding on the root. From API 30 the
        // IME is included, so an open keyboard shrinks the WebView. Returning wi leaves the insets
        // unconsumed.
        root.setOnApplyWindowInsetsListener((v,wi)->{if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){Insets i=wi.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.ime()|WindowInsets.Type.displayCutout());v.setPadding(i.left,i.top,i.right,i.bottom);}else v.setPadding(wi.getSystemWindowInsetLeft(),wi.getSystemWindowInsetTop(),wi.getSystemWindowInsetRight(),wi.getSystemWindowInsetBottom());return wi;});
        // The app tag is appended to the stock user agent rather than replacing it. Third-party
        // cookies are refused for this WebView only.
        WebSettings s=web.getSettings();s.setJavaScriptEnabled(true);s.setDomStorageEnabled(true);s.setAllowFileAccess(false);s.setAllowContentAccess(true);s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);s.setSafeBrowsingEnabled(true);s.setJavaScriptCanOpenWindowsAutomatically(false);s.setSupportMultipleWindows(false);s.setMediaPlaybackRequiresUserGesture(true);s.setUserAgentString(s.getUserAgentString()+" "+appAgent());CookieManager.getInstance().setAcceptCookie(true);CookieManager.getInstance().setAcceptThirdPartyCookies(web,false);
        web.setWebChromeClient(new WebChromeClient(){
            // The grant logic touches fields and the permission API, so it is moved onto the UI
            // thread.
            @Override public void onPermissionRequest(PermissionRequest r){runOnUiThread(()->requestMedia(r));}
            // Clears the pending request only if it is the one being cancelled, so a newer request
            // is not lost.
            @Override public void onPermissionRequestCanceled(PermissionRequest r){if(pendingPermission==r)pendingPermission=null;}
            // While one view is already full screen, a second request is refused at once through
            // its own callback. The view is added on top of the decor view.
            @Override public void onShowCustomView(View v,CustomViewCallback c){if(fullVideo!=null){c.onCustomViewHidden();return;}fullVideo=v;fullCallback=c;((FrameLayout)getWindow().getDecorView()).addView(v,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));}
            @Override public void onHideCustomView(){hideVideo();}
            // Any earlier chooser still open is answered with null first. Returning true means the
            // request is handled, even when it is refused because the current page is not owned.
            @Override public boolean onShowFileChooser(WebView w,ValueCallback<Uri[]> c,FileChooserParams p){if(picker!=null){picker.onReceiveValue(null);picker=null;}if(!owned(Uri.parse(w.getUrl()==null?"":w.getUrl()))){c.onReceiveValue(null);return true;}picker=c;Intent it=new Intent(Intent.ACTION_OPEN_DOCUMENT);it.addCategory(Intent.CATEGORY_OPENABLE);it.setType("*/*");it.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,p.getMode()==FileChooserParams.MODE_OPEN_MULTIPLE);it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);try{startActivityForResult(it,101);}catch(ActivityNotFoundException e){picker.onReceiveValue(null);picker=null;tell("Nessun selettore di file disponibile.");}return true;}
        });
        web.setWebViewClient(new WebViewClient(){
            // Owned URLs load in the WebView. Every other URL is blocked, and only a main-frame
            // HTTPS link without user info gets a dialog that offers the external browser; the
            // rest are dropped silently.
            @Override public boolean shouldOverrideUrlLoading(WebView w,WebResourceRequest r){Uri u=r.getUrl();if(owned(u))return false;if(r.isForMainFrame()&&"https".equals(u.getScheme())&&u.getUserInfo()==null)new AlertDialog.Builder(MainActivity.this).setTitle("Apri sito esterno").setMessage(u.getHost()).setPositiveButton("Apri nel browser",(d,x)->{try{startActivity(new Intent(Intent.ACTION_VIEW,u));}catch(ActivityNotFoundException e){tell("Browser non disponibile.");}}).setNegativeButton("Annulla",null).show();return true;}
            // The load is cancelled rather than continued past the certificate error.
            @Override public void onReceivedSslError(WebView w,SslErrorHandler h,SslError e){h.cancel();connectionError();}
            // Errors in subresources are ignored, and only a main-frame failure shows the dialog.
            @Override public void onReceivedError(WebView w,WebResourceRequest r,WebResourceError e){if(r.isForMainFrame())connectionError();}
            @Override public void onPageFinished(WebView w,String u){CookieManager.getInstance().flush();}
        });
        // Owned paths under the three scarica prefixes are handed to an external viewer. Any other
        // file must come from an owned URL while an owned page is open. The cookie is captured now
        // for the later background request. Backslash, slash and control characters in the
        // suggested name become "_", so "a\b.pdf" becomes "a_b.pdf".
        web.setDownloadListener((url,agent,cd,mt,len)->{Uri u=Uri.parse(url);if(owned(u)){String p=u.getPath();if(p.startsWith("/astra/scarica/")||p.startsWith("/app/scarica/")||p.startsWith("/poker-app/scarica/")){try{startActivity(new Intent(Intent.ACTION_VIEW,u));}catch(ActivityNotFoundException e){tell("Apri il download dal browser.");}return;}}if(!downloadable(u)||!owned(Uri.parse(web.getUrl()==null?"":web.getUrl()))){tell("Questo file non può essere scaricato dall’app.");return;}if(saving||downloadUrl!=null){tell("Completa prima il salvataggio in corso.");return;}downloadUrl=url;downloadCookie=CookieManager.getInstance().getCookie(url);Intent it=new Intent(Intent.ACTION_CREATE_DOCUMENT);it.addCategory(Intent.CATEGORY_OPENABLE);it.setType(mt==null?"application/octet-stream":mt);it.putExtra(Intent.EXTRA_TITLE,URLUtil.guessFileName(url,cd,mt).replaceAll("[\\\\/\\p{Cntrl}]","_"));try{startActivityForResult(it,102);}catch(ActivityNotFoundException e){downloadUrl=null;downloadCookie=null;tell("Nessun selettore per salvare file disponibile.");}});
        // restoreState returns null when the bundle has no usable state, which also leads to
        // loading START.
        updater=new PlatformUpdater(this);if(b==null||web.restoreState(b)==null)web.loadUrl(START);
    }
    /**
     * Request 105 depends on the install permission being granted. For 101, the callback is taken
     * and cleared before use. Results count only if the page is still owned, and five files or any
     * non-content URI sends null. For 102, the download fields are cleared before the result is
     * checked, so a cancelled save still frees the next download. saving is set before the thread
     * starts.
     */
    @Override protected void onActivityResult(int r,int c,Intent d){super.onActivityResult(r,c,d);if(r==105&&updater!=null){if(getPackageManager().canRequestPackageInstalls())updater.install();else tell("Autorizza gli aggiornamenti per Astra quando vuoi continuare.");}if(r==101&&picker!=null){ValueCallback<Uri[]> cb=picker;picker=null;ArrayList<Uri> out=new ArrayList<>();if(c==RESULT_OK&&d!=null&&owned(Uri.parse(web.getUrl()==null?"":web.getUrl()))){if(d.getClipData()!=null)for(int i=0;i<d.getClipData().getItemCount();i++)out.add(d.getClipData().getItemAt(i).getUri());else if(d.getData()!=null)out.add(d.getData());}if(out.size()>4||out.stream().anyMatch(u->!"content".equals(u.getScheme()))){tell("Scegli fino a 4 file dal telefono.");out.clear();}cb.onReceiveValue(out.isEmpty()?null:out.toArray(new Uri[0]));}if(r==102){String src=downloadUrl,cookie=downloadCookie;downloadUrl=null;downloadCookie=null;if(c==RESULT_OK&&d!=null&&d.getData()!=null&&"content".equals(d.getData().getScheme())&&src!=null){Uri target=d.getData();saving=true;new Thread(()->saveFile(src,cookie,target),"astra-save").start();}}}
    /**
     * Runs off the UI thread and checks the source URL again. Redirects are not followed, so any
     * status other than 200 fails. A missing Content-Disposition becomes the string "null" and
     * fails the attachment test. The byte count is also checked while reading, because the
     * declared length can be -1. The limit is 262,144,000 bytes. "wt" truncates the target, and
     * any failure deletes the partial file.
     */
    private void saveFile(String src,String cookie,Uri target){HttpURLConnection x=null;try{if(!downloadable(Uri.parse(src)))throw new IOException();x=(HttpURLConnection)new URL(src).openConnection();x.setInstanceFollowRedirects(false);x.setConnectTimeout(15000);x.setReadTimeout(30000);if(cookie!=null)x.setRequestProperty("Cookie",cookie);x.setRequestProperty("User-Agent",appAgent());if(x.getResponseCode()!=200||x.getContentLengthLong()>250L*1024*1024||!String.valueOf(x.getHeaderField("Content-Disposition")).toLowerCase(Locale.ROOT).contains("attachment"))throw new IOException();try(InputStream in=x.getInputStream();OutputStream out=getContentResolver().openOutputStream(target,"wt")){if(out==null)throw new IOException();byte[] buf=new byte[8192];long total=0;for(int n;(n=in.read(buf))!=-1;){total+=n;if(total>250L*1024*1024)throw new IOException();out.write(buf,0,n);}}tell("File salvato.");}catch(Exception e){try{getContentResolver().delete(target,null,null);}catch(Exception ignored){}tell("Salvataggio non riuscito. Verifica la connessione e accedi di nuovo se necessario.");}finally{if(x!=null)x.disconnect();saving=false;}}
    /**
     * Indexes 0 to 5 map onto p, index 6 asks the updater to check and the last index opens the
     * current page. The current page is opened externally only if owned, with START used when the
     * WebView has no URL.
     */
    private void showMenu(){String[] o={"Dashboard","Social","Collezioni NFT","Negozio NFT","Poker","Assistente IA","Verifica aggiornamenti","Apri nel browser"};String[] p={"/dashboard","/social","/nft/collezione","/nft","/poker-app/connetti","/social/ia"};new AlertDialog.Builder(this).setTitle("Astra Platform").setItems(o,(d,i)->{if(i<p.length)web.loadUrl("https://platform.example"+p[i]);else if(i==6)updater.check(true);else{Uri u=Uri.parse(web.getUrl()==null?START:web.getUrl());if(owned(u))try{startActivity(new Intent(Intent.ACTION_VIEW,u));}catch(ActivityNotFoundException e){tell("Browser non disponibile.");}}}).show();}
    /**
     * Does nothing when no view is shown. Otherwise the view is detached before the chrome
     * callback is told it is hidden.
     */
    private void hideVideo(){if(fullVideo!=null){ViewGroup parent=(ViewGroup)fullVideo.getParent();parent.removeView(fullVideo);fullVideo=null;if(fullCallback!=null)fullCallback.onCustomViewHidden();fullCallback=null;}}
    /**
     * Denies the request if one is already pending, or if either the origin or the current page is
     * not owned. Any resource other than camera or microphone denies the whole request. If every
     * needed Android permission is already held, the request is granted at once.
     */
    private void requestMedia(PermissionRequest r){if(pendingPermission!=null||!owned(r.getOrigin())||!owned(Uri.parse(web.getUrl()==null?"":web.getUrl()))){r.deny();return;}ArrayList<String> p=new ArrayList<>();for(String q:r.getResources()){if(PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(q))p.add(Manifest.permission.CAMERA);else if(PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(q))p.add(Manifest.permission.RECORD_AUDIO);else{r.deny();return;}}p.removeIf(x->checkSelfPermission(x)==PackageManager.PERMISSION_GRANTED);if(p.isEmpty()){r.grant(r.getResources());return;}pendingPermission=r;requestPermissions(p.toArray(new String[0]),103);}
    /**
     * The current page is checked again, since navigation may have happened during the dialog. An
     * empty result array, as on cancel, denies the request, and so does any single refusal.
     */
    @Override public void onRequestPermissionsResult(int c,String[] n,int[] g){super.onRequestPermissionsResult(c,n,g);if(c==103&&pendingPermission!=null){PermissionRequest r=pendingPermission;pendingPermission=null;boolean ok=g.length>0&&owned(Uri.parse(web.getUrl()==null?"":web.getUrl()));for(int x:g)ok&=x==PackageManager.PERMISSION_GRANTED;if(ok)r.grant(r.getResources());else r.deny();}}
    /**
     * The dialog cannot be dismissed by tapping outside, so the user must choose retry or close.
     * Retry clears failed and reloads START.
     */
    private void connectionError(){if(!failed&&!isFinishing()){failed=true;new AlertDialog.Builder(this).setTitle("Astra").setMessage("Connessione non disponibile. Controlla Internet e riprova.").setPositiveButton("Riprova",(d,x)->{failed=false;web.loadUrl(START);}).setNegativeButton("Chiudi",(d,x)->finish()).setCancelable(false).show();}}
    /**
     * Back first leaves full-screen video, then goes back in WebView history, and only then leaves
     * the activity.
     */
    @Override public void onBackPressed(){if(fullVideo!=null)hideVideo();else if(web.canGoBack())web.goBack();else super.onBackPressed();}
    @Override protected void onSaveInstanceState(Bundle b){web.saveState(b);super.onSaveInstanceState(b);}
    /**
     * Cookies are flushed so the session survives the process being killed while paused.
     */
    @Override protected void onPause(){web.onPause();CookieManager.getInstance().flush();super.onPause();}
    /**
     * A quiet update check with false runs on every resume.
     */
    @Override protected void onResume(){super.onResume();if(web!=null)web.onResume();if(updater!=null)updater.check(false);}
    /**
     * Every parked callback is answered before the WebView is destroyed, so the web side is not
     * left waiting.
     */
    @Override protected void onDestroy(){if(updater!=null)updater.stop();if(pendingPermission!=null){pendingPermission.deny();pendingPermission=null;}hideVideo();if(picker!=null){picker.onReceiveValue(null);picker=null;}if(web!=null){web.destroy();web=null;}super.onDestroy();}
}
