/*
 * Redraws the app's three home-screen widget layouts (4.5, 4.2a and 4.2) from a song ID and a
 * playing flag, then stops the service. Each start passes its intent extras to redrawNoThread.
 * That method stores the ID and flag in static fields shared by all layouts, uses the saved
 * current song ID when the ID is negative, and calls update45, update42a or update42 for the
 * requested kind. Each update method builds a fresh RemoteViews, lazily creates a cached apWidget
 * for its layout, and runs drawParams for every placed widget instance before pushing the views.
 * drawParams compares the shared ID and flag with what that apWidget last held to decide which
 * parts to redraw.
 */
package jp.taldatia.superloudtrial;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViews;

public class apWservice extends Service {
    //<!------- implement 42a & 45 -->
    private static final int BTN_ID_PLAY = 0;
    private static final int BTN_ID_NEXT = 1;
    private static final int BTN_ID_PREV = 2;
    private static final int BTN_ID_TITLE = 3;
    private static final int BTN_ID_ARTIST = 4;
    private static final int BTN_ID_ALBUMART = 5;
    /**
     * Album art size in pixels given to the cached apWidget for the 4.2a layout; the 4.2 layout is
     * given 0 by 0 because it has no album art view.
     */
    private static final int ALBUM_ART_W_42a = 92;
    private static final int ALBUM_ART_H_42a = 92;
    private static final int ALBUM_ART_W_45 = 294;
    private static final int ALBUM_ART_H_45 = 243;
    //<!------- implement 42a & 45 -->

    //<------- static data / constant data
    public static final int WIDGET_42 = 1;
    public static final int WIDGET_42a = 2;
    public static final int WIDGET_45 = 3;
    public static final int WIDGET_ALL = 999;

    /**
     * Song ID and playing flag last handed to a redraw. They are static, so they outlast a single
     * service start and are shared by every layout; -1 means no song ID is known yet.
     */
    private static boolean nowPlaying = false;
    private static int id = -1;

    //<!------- implement 42a & 45 -->
    private static apWidget apw45 = null;
    /**
     * Each btnId array is indexed by the BTN_ID_* constants: play, next, previous, title, artist,
     * album art. The four drwId entries are picked by getDrawBtnImgID. Each cached apWidget keeps
     * the last drawn state for its layout.
     */
    private static final int[] btnId45 = {R.id.play_button_45, R.id.next_button_45, R.id.previous_button_45, R.id.music_title_45, R.id.music_artist_45, R.id.albumart_45};
    private static final int[] drwId45 = {R.drawable.widget_btn3_422, R.drawable.widget_btn1_422, R.drawable.widget_btn2_422, R.drawable.widget_btn4_422};
    private static apWidget apw42a = null;
    /**
     * The 4.2a layout reuses the 4.2 layout's play, next, previous, title and artist view IDs, and
     * adds its own album art view.
     */
    private static final int[] btnId42a = {R.id.play_button_42, R.id.next_button_42, R.id.previous_button_42, R.id.music_title_42, R.id.music_artist_42, R.id.albumart_42a};
    private static final int[] drwId42a = {R.drawable.widget_btn3_422, R.drawable.widget_btn1_422, R.drawable.widget_btn2_422, R.drawable.widget_btn4_422};
    //<!------- implement 42a & 45 -->

    //<------- implement 4.2 (no album art)
    private static apWidget apw42 = null;
    /**
     * The last entry is 0 because this layout has no album art view, so drawParams neither binds
     * nor draws one.
     */
    private static final int[] btnId42 = {R.id.play_button_42, R.id.next_button_42, R.id.previous_button_42, R.id.music_title_42, R.id.music_artist_42, 0};
    private static final int[] drwId42 = {R.drawable.widget_btn3_422, R.drawable.widget_btn1_422, R.drawable.widget_btn2_422, R.drawable.widget_btn4_422};

    //<--- Android Service standard functions
    @Override public IBinder onBind(Intent intent) { return null; }
    @Override public void onDestroy() { super.onDestroy(); }
    /**
     * Without the use extra, the previous static ID and flag are kept. A null intent leaves
     * widgetKind at -1, which redraws nothing but still stops the service. fdraw is always true
     * here, so every part of each widget is redrawn, album art included.
     */
    @Override public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        int widgetKind = -1;
        int newid = id;
        boolean newPlaying = nowPlaying;
        boolean fdraw = true;
        if(intent != null){
            widgetKind = intent.getIntExtra("jp.taldatia.superloudtrial.ACTION_SERVICE_PARAM_WIDGET_KIND", -1);
            boolean use = intent.getBooleanExtra("jp.taldatia.superloudtrial.ACTION_SERVICE_PARAM_USE", false);
            if(use){
                newid = intent.getIntExtra("jp.taldatia.superloudtrial.ACTION_SERVICE_PARAM_SONG_ID", -1);
                newPlaying = intent.getBooleanExtra("jp.taldatia.superloudtrial.ACTION_SERVICE_PARAM_SONG_PLAYING", false);
            }
        }
        redrawNoThread(this, widgetKind, newid, newPlaying, fdraw);
    }
    //<--- Android Service standard functions

    public apWservice() { }

    //------< 静的な描画データを破棄する
    public static void deleteStaticDatas(){
        // Releases each cached apWidget's image manager and clears the reference, so the next
        // update method creates a new apWidget for that layout.
        if(apw45 != null) { apw45.deleteImgMng(); apw45 = null; }
        if(apw42a != null) { apw42a.deleteImgMng(); apw42a = null; }
        if(apw42 != null) { apw42.deleteImgMng(); apw42 = null; }
    }

    //------< 現在のレイアウト取得
    public static RemoteViews getRemoteViews45(Context ctx) {
        // A new RemoteViews on every call, so view actions from an earlier redraw are not carried
        // into the next push.
        return new RemoteViews(ctx.getPackageName(), R.layout.mainwidget45);
    }
    public static RemoteViews getRemoteViews42a(Context ctx) {
        return new RemoteViews(ctx.getPackageName(), R.layout.mainwidget42a);
    }
    public static RemoteViews getRemoteViews42(Context ctx) {
        return new RemoteViews(ctx.getPackageName(), R.layout.mainwidget42);
    }

    //------< 別スレッドで再描画
    public void redrawThread(final Context ctx, final int wKind, final int newId, final boolean newplaying, final boolean fdraw){
        final Context c = ctx;
        final boolean forceDraw = fdraw;
        final int widgetKind = wKind;
        id = newId;
        nowPlaying = newplaying;
        // A negative ID, such as the -1 default when no song ID extra was sent, is replaced by the
        // saved current song ID, which can itself be -1.
        if(id < 0) id = getLastSongId(ctx);
        Thread thread = new Thread(new Runnable(){
            public void run() {
                switch(widgetKind){
                    case WIDGET_45:
                        update45(c, forceDraw);
                        break;
                    case WIDGET_42a:
                        update42a(c, forceDraw);
                        break;
                    case WIDGET_42:
                        update42(c, forceDraw);
                        break;
                    case WIDGET_ALL:
                        update45(c, forceDraw);
                        update42a(c, forceDraw);
                        update42(c, forceDraw);
                        break;
                    default:

                        break;
                }
                stopSelf();
            }
        });
        thread.start();
    }
    /**
     * Runs the updates on the caller's thread (from onStart, the main thread) and stops the
     * service once the chosen layouts are pushed.
     */
    public void redrawNoThread(Context ctx, int wKind, int newId, boolean newplaying, boolean fdraw){
        final Context c = ctx;
        final boolean forceDraw = fdraw;
        final int widgetKind = wKind;
        id = newId;
        nowPlaying = newplaying;
        if(id < 0) id = getLastSongId(ctx);
        switch(widgetKind){
            case WIDGET_45:
                update45(c, forceDraw);
                break;
            case WIDGET_42a:
                update42a(c, forceDraw);
                break;
            case WIDGET_42:
                update42(c, forceDraw);
                break;
            case WIDGET_ALL:
                update45(c, forceDraw);
                update42a(c, forceDraw);
                update42(c, forceDraw);
                break;
            default:
                break;
        }
        stopSelf();
    }

    //----< widgetリクエスト用 widgetのコンポーネントネームを取得
    public static ComponentName componentNameWidget45(Context ctx) { return new ComponentName(ctx, mainWidget45.class); }
    public static ComponentName componentNameWidget42a(Context ctx) { return new ComponentName(ctx, mainWidget42a.class); }
    public static ComponentName componentNameWidget42(Context ctx) { return new ComponentName(ctx, mainWidget42.class); }

    //-------< 現在の環境に則して再描画する
    //------< Widgetの再描画 4.5
    public void update45(Context ctx, boolean forceDraw){
        RemoteViews rv = getRemoteViews45(ctx);
        if(rv != null){
            ComponentName thisWidget = componentNameWidget45(ctx);
            if(thisWidget != null){
                int[] allWidgetIds = getAppWidgetIds999(ctx, thisWidget);
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);
                if(allWidgetIds != null && appWidgetManager != null){
                    if(apw45 == null) apw45 = new apWidget(ALBUM_ART_W_45, ALBUM_ART_H_45);
                    for (int i = 0; i < allWidgetIds.length; i++){
                        // The 2 passes through drawParams to getAlbumArtBitmap as bmpMngFor;
                        // update42a passes 3 and update42 passes 0.
                        drawParams(ctx, rv, allWidgetIds[i], btnId45, drwId45, apw45, 2, forceDraw);
                        appWidgetManager.updateAppWidget(allWidgetIds[i], rv);
                    }
                }
            }
        }
    }

    //------< Widgetの再描画 4.2a
    public void update42a(Context ctx, boolean forceDraw){
        RemoteViews rv = getRemoteViews42a(ctx);
        if(rv != null){
            ComponentName thisWidget = componentNameWidget42a(ctx);
            if(thisWidget != null){
                int[] allWidgetIds = getAppWidgetIds999(ctx, thisWidget);
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);
                if(allWidgetIds != null && appWidgetManager != null){
                    if(apw42a == null) apw42a = new apWidget(ALBUM_ART_W_42a, ALBUM_ART_H_42a);
                    for (int i = 0; i < allWidgetIds.length; i++){
                        drawParams(ctx, rv, allWidgetIds[i], btnId42a, drwId42a, apw42a, 3, forceDraw);
                        appWidgetManager.updateAppWidget(allWidgetIds[i], rv);
                    }
                }
            }
        }
    }

    //------< Widgetの再描画 4.2
    public void update42(Context ctx, boolean forceDraw){
        RemoteViews rv = getRemoteViews42(ctx);
        if(rv != null){
            ComponentName thisWidget = componentNameWidget42(ctx);
            if(thisWidget != null){
                int[] allWidgetIds = getAppWidgetIds999(ctx, thisWidget);
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);
                if(allWidgetIds != null && appWidgetManager != null){
                    if(apw42 == null) apw42 = new apWidget(0, 0);
                    for (int i = 0; i < allWidgetIds.length; i++){
                        drawParams(ctx, rv, allWidgetIds[i], btnId42, drwId42, apw42, 0, forceDraw);
                        appWidgetManager.updateAppWidget(allWidgetIds[i], rv);
                    }
                }
            }
        }
    }

    //------< widgetの現在の生成数を取得
    //------< Widgetの生成数 4.5
    public static int getAppWidgetIdsCnt45(Context ctx){ return getAppWidgetIdsCnt999(ctx, componentNameWidget45(ctx)); }
    //------< Widgetの生成数 4.2a
    public static int getAppWidgetIdsCnt42a(Context ctx){ return getAppWidgetIdsCnt999(ctx, componentNameWidget42a(ctx)); }
    //------< Widgetの生成数 4.2
    public static int getAppWidgetIdsCnt42(Context ctx){ return getAppWidgetIdsCnt999(ctx, componentNameWidget42(ctx)); }
    //------< widgetの現在の生成数を取得
    private static int getAppWidgetIdsCnt999(Context ctx, ComponentName widget){
        int rtn = 0;
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);
        if(widget != null && appWidgetManager != null){
            int [] allWidgetIds = appWidgetManager.getAppWidgetIds(widget);
            if(allWidgetIds != null) { rtn = allWidgetIds.length; }
        }
        return rtn;
    }

    //------< 現在のWidgetのIDリストを取得
    private static int [] getAppWidgetIds999(Context ctx, ComponentName widget){
        int [] allWidgetIds = null;
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);
        if(widget != null && appWidgetManager != null){
            allWidgetIds = appWidgetManager.getAppWidgetIds(widget);
        }
        return allWidgetIds;
    }

    //------< ボタン / タイトル / アーティスト / アルバムアート更新
    private void drawParams(Context context, RemoteViews rv, int WidgetId, int[] btnIds, int[] drwIds, apWidget apw, int bmpMngFor, boolean forceDraw){
        // Binds play, next and previous to their own broadcasts, and title, artist and album art
        // to one shared widget broadcast, all tagged with WidgetId. It then redraws only what
        // changed since apw last saw the shared song ID and playing flag, unless forceDraw redraws
        // everything. Any view whose btnIds entry is 0 is skipped.
        if(rv != null && context != null){
            PendingIntent pendingIntentPlay;
            PendingIntent pendingIntentNext;
            PendingIntent pendingIntentPrev;
            PendingIntent pendingIntentWidget;
            if(btnIds[BTN_ID_PLAY] != 0) {
                pendingIntentPlay = apWidget.getBroadcastSub(context, "jp.taldatia.superloudtrial.ACTION_SONG_PLAY", WidgetId);
                if(pendingIntentPlay != null) rv.setOnClickPendingIntent(btnIds[BTN_ID_PLAY], pendingIntentPlay);
            }
            if(btnIds[BTN_ID_NEXT] != 0){
                pendingIntentNext = apWidget.getBroadcastSub(context, "jp.taldatia.superloudtrial.ACTION_SONG_NEXT", WidgetId);
                if(pendingIntentNext != null) rv.setOnClickPendingIntent(btnIds[BTN_ID_NEXT], pendingIntentNext);
            }
            if(btnIds[BTN_ID_PREV] != 0){
                pendingIntentPrev = apWidget.getBroadcastSub(context, "jp.taldatia.superloudtrial.ACTION_SONG_PREVIOUS", WidgetId);
                if(pendingIntentPrev != null) rv.setOnClickPendingIntent(btnIds[BTN_ID_PREV], pendingIntentPrev);
            }
            pendingIntentWidget = apWidget.getBroadcastSub(context, "jp.taldatia.superloudtrial.ACTION_SONG_WIDGET", WidgetId);
            if(pendingIntentWidget != null) {
                if(btnIds[BTN_ID_TITLE] != 0) rv.setOnClickPendingIntent(btnIds[BTN_ID_TITLE], pendingIntentWidget);
                if(btnIds[BTN_ID_ARTIST] != 0) rv.setOnClickPendingIntent(btnIds[BTN_ID_ARTIST], pendingIntentWidget);
                if(btnIds[BTN_ID_ALBUMART] != 0) rv.setOnClickPendingIntent(btnIds[BTN_ID_ALBUMART], pendingIntentWidget);
            }
            // With a null apw both change flags stay true, so the play button is still redrawn but
            // no title, artist or art is set.
            boolean changedID = true;
            if(apw != null) if(id == apw.getSongID()) changedID = false;
            boolean changedPlaying = true;
            // XOR is true only when the flag differs from the cached one: true ^ false is true,
            // and true ^ true is false.
            if(apw != null) changedPlaying = nowPlaying ^ apw.getPlaying();
            // Only the play image below reacts to changedPlaying; the next and previous images are
            // set only on a forced draw.
            if(apw != null){
                // The cached flag is updated before drawing, so a later call with the same flag
                // sees no change.
                apw.setPlaying(nowPlaying);
                if(forceDraw || changedID){
                    // Loads the song's title, artist and album data into apw only for a valid ID;
                    // with id -1 nothing is reloaded.
                    if(id >= 0) { apw.getSongName(context, id); }
                }
            }
            //---< PLAY / PAUSE ボタン描写
            if(btnIds[BTN_ID_PLAY] != 0) if(forceDraw || changedPlaying) rv.setImageViewResource(btnIds[BTN_ID_PLAY], getDrawBtnImgID(BTN_ID_PLAY, drwIds));
            //---< NEXT ボタン描写
            if(btnIds[BTN_ID_NEXT] != 0) if(forceDraw) rv.setImageViewResource(btnIds[BTN_ID_NEXT], getDrawBtnImgID(BTN_ID_NEXT, drwIds));
            //---< PREVIOUS ボタン描写
            if(btnIds[BTN_ID_PREV] != 0) if(forceDraw) rv.setImageViewResource(btnIds[BTN_ID_PREV], getDrawBtnImgID(BTN_ID_PREV, drwIds));
            //----< ソングインフォメーションのみ描写
            if(apw != null) {
                // Title and artist are set when the draw is forced or the song ID changed. Album
                // art also requires forceDraw, so an ID change alone updates the text but not the
                // picture.
                boolean isUpdatedInfo = false;
                if(forceDraw || changedID) isUpdatedInfo = true;
                if(isUpdatedInfo){
                    if(btnIds[BTN_ID_TITLE] != 0) rv.setTextViewText(btnIds[BTN_ID_TITLE], apw.getTitle());
                    if(btnIds[BTN_ID_ARTIST] != 0) rv.setTextViewText(btnIds[BTN_ID_ARTIST], apw.getArtist());
                    //----< __アルバムアート描写
                    if(btnIds[BTN_ID_ALBUMART] != 0){
                        // Read after the song info was loaded above, so it belongs to the current
                        // ID.
                        int artNewNum = apw.getAlbumNum();
                        if(forceDraw){
                            apBitmap bmp = apw.getAlbumArtBitmap(context, artNewNum, bmpMngFor);
                            // If no bitmap or image comes back, no album art action is added to
                            // this push.
                            if(bmp != null){ if(bmp.img != null) { rv.setImageViewBitmap(btnIds[BTN_ID_ALBUMART], bmp.img); } }
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps a button index to a drawable in drwIds. Play uses drwIds[0] while nowPlaying is true
     * and drwIds[1] otherwise, next uses drwIds[2], and previous uses drwIds[3]. Any other index
     * falls back to drwIds[1]; a paused play button, for example, gets drwIds[1].
     */
    private int getDrawBtnImgID(int btnIdNum, int[]drwIds){
        int imgId = drwIds[BTN_ID_NEXT];
        if(btnIdNum == BTN_ID_PLAY){
            if(nowPlaying == true) { imgId = drwIds[BTN_ID_PLAY]; }
            else{ imgId = drwIds[BTN_ID_NEXT]; }
        }
        else if(btnIdNum == BTN_ID_NEXT){ imgId = drwIds[BTN_ID_PREV];}
        else if(btnIdNum == BTN_ID_PREV){ imgId = drwIds[3]; }
        return imgId;
    }

    //------< 最後の曲IDを取得
    private int getLastSongId(Context ctx) {
        // Reads the saved current song ID through envWithGEQ.
        int wId = -1;
        envWithGEQ envGEQ = new envWithGEQ(ctx, envWithGEQ.CurrentSongID);
        if(envGEQ != null){ wId = envGEQ.getSongID(); }
        return wId;
    }

}
