package com.mibevex.pocketlibrary;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.mibevex.pocketlibrary.storage.LibraryHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.github.clans.fab.FloatingActionMenu;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

/**
 * Runs the app's screens in Robolectric the way Android would: each activity started with an
 * intent of the app is created on top of its caller, a finished one hands its result back, and
 * AsyncTasks run on a background thread that {@link #settle()} waits for. Used by the start and
 * the tests.
 */
public class Driver {

    /**
     * The device's MediaStore.Images.Media.getBitmap, which decodes the picture that the Uri
     * holds; Robolectric's own answers a blank one.
     */
    @Implements(MediaStore.Images.Media.class)
    public static class ImagesMedia {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    /** The device's Up (navigateUpTo, which Robolectric leaves undone): the screens above the parent close. */
    @Implements(Activity.class)
    public static class UpActivity extends ShadowActivity {
        @Implementation
        protected boolean navigateUpTo(Intent upIntent) {
            List<Activity> above = new ArrayList<>();
            for (Screen screen : current.stack) {
                if (screen.controller.get().getClass().getName().equals(upIntent.getComponent().getClassName())) {
                    for (Activity activity : above) {
                        activity.finish();
                    }
                    return true;
                }
                above.add(screen.controller.get());
            }
            return false;
        }
    }

    private static Driver current;

    private static class Screen {
        ActivityController<? extends Activity> controller;
        int requestCode;
        Screen resultTo;
    }

    private final Deque<Screen> stack = new ArrayDeque<>();
    private final ThreadPoolExecutor background =
            new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    /** Intents for other apps (browser, mail, gallery), newest last; {@link #show()} lists the new ones. */
    public final List<Intent> external = new ArrayList<>();
    private int shownExternal;
    /** The screen paused while another app is open, and the newest request for that app's result. */
    private Screen away;
    private ShadowActivity.IntentForResult asked;
    private String snackbar;

    public Driver() {
        current = this;
        ShadowPausedAsyncTask.overrideExecutor(background);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16)); // a frame each 16 ms, as on a device
        // the device has a camera app
        ComponentName camera = new ComponentName("camera", "camera.Capture");
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(camera, capture);
    }

    /** Points the app's catalogue address setting at the stand-in on 127.0.0.1. */
    public static void pointAtCatalogue(catalogue.CatalogueServer server) {
        Context context = RuntimeEnvironment.getApplication();
        LibraryHelper.getInstance().getAppPreferences().edit()
                .putString(context.getString(R.string.settings_pref_search_service_url_key),
                        "http://127.0.0.1:" + server.port() + "/items").commit();
    }

    /** Starts the screen of the given intent, as the launcher or a caller would, and settles. */
    public Activity start(Intent intent) {
        launch(intent, -1, null);
        settle();
        return top();
    }

    /** The newest snackbar's text, even once it has gone, as a user saw it. */
    public String snackbar() {
        return snackbar;
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.peek().controller.get();
    }

    /** Runs the main looper and the background tasks until both are idle. */
    public void settle() {
        for (int quiet = 0, round = 0; quiet < 3 && round < 300; round++) {
            boolean busy = busy(background);
            Object engine = ReflectionHelpers.getField(ImageLoader.getInstance(), "engine");
            for (String name : new String[] {"taskDistributor", "taskExecutor", "taskExecutorForCachedImages"}) {
                Executor executor = engine == null ? null : ReflectionHelpers.<Executor>getField(engine, name);
                busy |= executor instanceof ThreadPoolExecutor && busy((ThreadPoolExecutor) executor); // covers loading
            }
            shadowMainLooper().idle();
            for (View root : roots()) {
                if (root.isDirty()) { // a frame is drawn: views that animate by it (the drawer) go on
                    root.draw(new Picture().beginRecording(root.getWidth(), root.getHeight()));
                }
            }
            // Frames due and tasks posted with a delay of up to a second (coach marks, animations) run too.
            long next = shadowMainLooper().getNextScheduledTaskTime().toMillis(), delay = next - SystemClock.uptimeMillis();
            if (next > 0 && delay <= 1000) {
                shadowMainLooper().idleFor(Duration.ofMillis(Math.max(delay, 0)));
                busy = true;
            }
            quiet = sync() || busy ? 0 : quiet + 1;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static boolean busy(ThreadPoolExecutor executor) {
        return executor.getActiveCount() > 0 || !executor.getQueue().isEmpty();
    }

    private boolean sync() {
        boolean changed = false;
        for (View view : visibleViews()) {
            if (view.getId() == android.support.design.R.id.snackbar_text) {
                snackbar = ((TextView) view).getText().toString();
            }
        }
        ShadowActivity.IntentForResult next;
        while (top() != null && (next = shadowOf(top()).getNextStartedActivityForResult()) != null) {
            changed = true;
            ComponentName component = next.intent.getComponent();
            if (component == null || !component.getPackageName().equals(top().getPackageName())) {
                external.add(next.intent);
                if (away == null) { // the other app opens over the screen
                    away = stack.peek();
                    away.controller.pause().stop();
                }
                asked = next.requestCode >= 0 ? next : asked;
            } else if ((next.intent.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0) {
                Screen from = stack.peek();
                launch(next.intent, from.requestCode, from.resultTo);
                from.resultTo = null;
            } else {
                launch(next.intent, next.requestCode, stack.peek());
            }
        }
        for (Iterator<Screen> it = stack.iterator(); it.hasNext(); ) {
            Screen screen = it.next();
            Activity activity = screen.controller.get();
            if (!activity.isFinishing()) {
                continue;
            }
            changed = true;
            boolean wasTop = activity == top();
            it.remove();
            screen.controller.pause();
            if (screen.resultTo != null && screen.requestCode >= 0 && stack.contains(screen.resultTo)) {
                shadowOf(screen.resultTo.controller.get()).callOnActivityResult(screen.requestCode,
                        shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
            }
            if (wasTop && !stack.isEmpty()) {
                stack.peek().controller.restart().resume();
            }
            screen.controller.stop().destroy();
        }
        return changed;
    }

    /**
     * The user comes back from the other app, which answers its newest request with the given
     * result (cancelled when the user just comes back); the screen restarts and resumes.
     */
    private void comeBack(int resultCode, Intent data) {
        if (away == null) {
            return;
        }
        away.controller.restart();
        if (asked != null) {
            shadowOf(away.controller.get()).callOnActivityResult(asked.requestCode, resultCode, data);
        }
        away.controller.resume();
        away = null;
        asked = null;
        settle();
    }

    /**
     * Hands a picture file back to the open gallery or camera, as that app would: its Uri to
     * the gallery's chooser, its bitmap in the "data" extra from the camera.
     */
    public void pick(String file) throws IOException {
        if (asked == null) {
            throw new IllegalStateException("no app is asked for a picture");
        }
        Intent data = new Intent();
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(asked.intent.getAction())) {
            try (InputStream in = new FileInputStream(file)) {
                data.putExtra("data", BitmapFactory.decodeStream(in));
            }
        } else {
            data.setData(Uri.fromFile(new File(file).getAbsoluteFile()));
        }
        comeBack(Activity.RESULT_OK, data);
    }

    private void launch(Intent intent, int requestCode, Screen resultTo) {
        Screen screen = new Screen();
        screen.requestCode = requestCode;
        screen.resultTo = resultTo;
        Screen below = stack.peek();
        if (below != null) {
            below.controller.pause();
        }
        try {
            screen.controller = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
        stack.push(screen);
        screen.controller.setup();
        if (below != null) {
            below.controller.stop();
        }
    }

    /** The roots to search: showing dialogs, newest first, then the top screen. */
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            // a dialog shown again (a recreated screen's) is listed once
            if (dialogs.get(i).isShowing() && !roots.contains(dialogs.get(i).getWindow().getDecorView())) {
                roots.add(dialogs.get(i).getWindow().getDecorView());
            }
        }
        if (top() != null) {
            roots.add(top().getWindow().getDecorView());
        }
        return roots;
    }

    private void collect(View view, List<View> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private List<View> visibleViews() {
        List<View> views = new ArrayList<>();
        for (View root : roots()) {
            collect(root, views);
        }
        return views;
    }

    private String idName(View view) {
        if (view.getParent() instanceof Toolbar && (view == ReflectionHelpers.getField(view.getParent(), "mNavButtonView")
                || view == ReflectionHelpers.getField(view.getParent(), "mCollapseButtonView"))) {
            return "home"; // the toolbar's navigation button: the drawer's, Up, or an expanded search's collapse arrow
        }
        try {
            return view.getId() == View.NO_ID || (view.getId() >>> 24) == 0 ? "" : view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** The visible view with the given id name, or else with the given text. */
    public View find(String name) {
        List<View> views = visibleViews();
        for (View view : views) {
            if (idName(view).equals(name)) {
                return view;
            }
        }
        for (View root : roots()) {
            // of the texts in one window, the one drawn last is on top
            View found = null;
            List<View> inRoot = new ArrayList<>();
            collect(root, inRoot);
            for (View view : inRoot) {
                if (view instanceof TextView && ((TextView) view).getText().toString().equals(name)) {
                    found = view;
                }
            }
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The menu holding the given item id: action mode, toolbars, then the navigation drawer. */
    private Menu findMenu(int id) {
        List<Menu> menus = new ArrayList<>();
        for (View view : visibleViews()) {
            android.view.ActionMode mode = view instanceof AbsListView
                    ? (android.view.ActionMode) ReflectionHelpers.getField(view, "mChoiceActionMode") : null;
            if (mode != null) {
                menus.add(mode.getMenu());
            }
        }
        List<View> all = new ArrayList<>();
        collectAll(top().getWindow().getDecorView(), all);
        for (View view : all) {
            if (view instanceof Toolbar) {
                menus.add(((Toolbar) view).getMenu());
            } else if (view instanceof NavigationView) {
                menus.add(((NavigationView) view).getMenu());
            }
        }
        for (Menu menu : menus) {
            if (menu.findItem(id) != null) {
                return menu;
            }
        }
        return null;
    }

    private int menuId(String name) {
        return top().getResources().getIdentifier(name, "id", top().getPackageName());
    }

    private void collectAll(View view, List<View> out) {
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectAll(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Clicks a view (a list row through its list) or a menu item, found by id name or text. */
    public void click(String name) {
        comeBack(Activity.RESULT_CANCELED, null);
        View view = find(name);
        if (view instanceof FloatingActionMenu) {
            view = ReflectionHelpers.getField(view, "mMenuButton");
        }
        if (view == null && choose(null, name)) {
            // an entry of a visible dropdown list, picked from its open list
        } else if (view == null) {
            Menu menu = findMenu(menuId(name));
            if (menu == null) {
                throw new IllegalArgumentException("nothing to click: " + name);
            }
            menu.performIdentifierAction(menuId(name), 0);
        } else if (row(view) != null && !row(view).hasOnClickListeners()) { // else the row takes the tap itself
            AdapterView<?> list = (AdapterView<?>) row(view).getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(row(view), position, list.getItemIdAtPosition(position));
        } else {
            // a tap lands on the innermost clickable view holding it, as in a menu item's action view
            View target = view;
            while (!target.isClickable() && target.getParent() instanceof View) {
                target = (View) target.getParent();
            }
            if (!target.isEnabled()) {
                return; // a disabled control takes no tap
            } else if (target.isClickable()) {
                target.performClick();
            } else {
                touch(view);
            }
        }
        settle();
    }

    /** Touches the middle of a view through its window, for views that take touches, not clicks. */
    private void touch(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Long-presses a list row: in a multi-select list this checks it (and starts the action mode). */
    public void longClick(String name) {
        comeBack(Activity.RESULT_CANCELED, null);
        View view = find(name);
        if (row(view) != null && row(view).getParent() instanceof AbsListView) {
            AbsListView list = (AbsListView) row(view).getParent();
            int position = list.getPositionForView(view);
            list.setItemChecked(position, !list.isItemChecked(position));
        } else {
            view.performLongClick();
        }
        settle();
    }

    private View row(View view) {
        while (view != null && view.getParent() instanceof View) {
            if (view.getParent() instanceof AdapterView) {
                return view;
            }
            view = (View) view.getParent();
        }
        return null;
    }

    /** Types text into a field, or submits it to a search view (a menu item's too). */
    public void type(String name, String text) {
        comeBack(Activity.RESULT_CANCELED, null);
        View view = find(name);
        // a collapsed search item shows as an icon: expand it to reach its search view
        if ((view == null || view instanceof ActionMenuItemView) && findMenu(menuId(name)) != null) {
            MenuItem item = findMenu(menuId(name)).findItem(menuId(name));
            item.expandActionView();
            view = item.getActionView();
        }
        if (!view.isEnabled()) {
            throw new IllegalArgumentException("disabled, takes no typing: " + name);
        } else if (view instanceof SearchView) {
            ((SearchView) view).setQuery(text, true);
        } else if (view instanceof Spinner) {
            if (!choose((Spinner) view, text)) {
                throw new IllegalArgumentException("nothing to click: " + text);
            }
        } else {
            ((TextView) view).setText(text);
        }
        settle();
    }

    /** Picks the entry with the given text of the given spinner, or else of any visible one. */
    private boolean choose(Spinner only, String text) {
        for (View view : only != null ? Collections.<View>singletonList(only) : visibleViews()) {
            for (int i = 0; view instanceof Spinner && i < ((Spinner) view).getCount(); i++) {
                if (String.valueOf(((Spinner) view).getItemAtPosition(i)).equals(text)) {
                    ((Spinner) view).setSelection(i);
                    return true;
                }
            }
        }
        return false;
    }

    /** Hands a decoded barcode to the top screen's scanner view, as its decoder would, and settles. */
    public void scan(String text) {
        comeBack(Activity.RESULT_CANCELED, null);
        List<View> all = new ArrayList<>();
        collectAll(top().getWindow().getDecorView(), all);
        for (View view : all) {
            if (view instanceof BarcodeView) {
                Message.obtain((Handler) ReflectionHelpers.getField(view, "resultHandler"),
                        com.google.zxing.client.android.R.id.zxing_decode_succeeded,
                        new BarcodeResult(new Result(text, null, null, BarcodeFormat.EAN_13), null)).sendToTarget();
            }
        }
        settle();
    }

    /** Turns the device: the top screen is destroyed and created again from its saved state, and settles. */
    public void rotate() {
        comeBack(Activity.RESULT_CANCELED, null);
        stack.peek().controller.recreate();
        settle();
    }

    /** Presses back, as the device's back key, on the newest dialog or else the top screen. */
    public void back() {
        if (away != null) {
            comeBack(Activity.RESULT_CANCELED, null); // back from the other app
            return;
        }
        Activity activity = top();
        boolean finishing = activity.isFinishing();
        // The key goes to the window as the device sends it: AppCompat ends an action mode or
        // collapses an expanded search first, then the focused view (an overlay), then the
        // dialog's or activity's back.
        View root = roots().get(0);
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Android's back calls the activity's own finish(); Robolectric's finishes without it
        if (!finishing && activity.isFinishing()) {
            activity.finish();
        }
        settle();
    }

    /** What the screen holds: each visible view with an id or a text, and the newest toast. */
    public String show() {
        StringBuilder sb = new StringBuilder("screen " + top().getClass().getSimpleName() + "\n");
        for (View view : visibleViews()) {
            String text = view instanceof TextView ? ((TextView) view).getText().toString() : "";
            if (view instanceof TextView && text.isEmpty() && ((TextView) view).getHint() != null) {
                text = "hint: " + ((TextView) view).getHint();
            }
            if (view instanceof CompoundButton) {
                text += ((CompoundButton) view).isChecked() ? " [x]" : " [ ]";
            }
            boolean control = view.isClickable() || view instanceof TextView || view instanceof ImageView;
            if (!text.isEmpty() || control && !idName(view).isEmpty()) {
                sb.append("  ").append(idName(view).isEmpty() ? "-" : idName(view)).append(' ')
                        .append(view.getClass().getSimpleName()).append(text.isEmpty() ? "" : " \"" + text + "\"")
                        .append(view.isClickable() && !view.isEnabled() ? " (disabled)" : "")
                        .append(view instanceof TextView && ((TextView) view).getError() != null
                                ? " error \"" + ((TextView) view).getError() + "\"" : "").append('\n');
            }
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            sb.append("  toast \"").append(ShadowToast.getTextOfLatestToast()).append("\"\n");
        }
        if (snackbar != null) {
            sb.append("  snackbar \"").append(snackbar).append("\"\n");
        }
        for (; shownExternal < external.size(); shownExternal++) {
            Intent intent = external.get(shownExternal);
            sb.append("  sent to another app: ").append(intent.getAction()).append(' ').append(intent.getDataString())
                    .append(" type ").append(intent.getType());
            Bundle extras = intent.getExtras();
            for (String key : extras == null ? Collections.<String>emptySet() : extras.keySet()) {
                sb.append(' ').append(key).append('=').append(extras.get(key));
            }
            sb.append('\n');
        }
        if (away != null) {
            sb.append("  (the other app is open: the next command comes back)\n");
        }
        return sb.toString();
    }

    /** Saves a picture of the top screen and any open dialog as PNG. */
    public void screenshot(String file) throws IOException {
        View decor = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View root = roots.get(i);
            canvas.save();
            canvas.translate((decor.getWidth() - root.getWidth()) / 2f, (decor.getHeight() - root.getHeight()) / 2f);
            root.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
