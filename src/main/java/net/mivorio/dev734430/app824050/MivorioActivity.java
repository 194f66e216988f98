package net.mivorio.dev734430.app824050;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. The toolbar is the framework action bar of the theme. The base
 * inflates the screen's layout through {@link #setContentView()}, shows the Up arrow when a parent
 * screen is reachable, and hands the toolbar colours to {@link #onToolbarSwatchReady} once the
 * screen's own onCreate has run.
 */
public abstract class MivorioActivity extends Activity {
    /**
     * The delay between onPostCreate and onDelayedAdLoad.
     */
    private static final long AD_LOAD_DELAY_MS = 1000L;

    /**
     * Created with the activity on the main thread, so posted runnables run there.
     */
    private final Handler handler = new Handler();
    /**
     * A single instance, so onDestroy removes exactly the callback that was posted.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /** Inflates the screen's layout; called by onCreate before it returns. */
    protected abstract void setContentView();

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Called with the toolbar's background and foreground colours; -1 means no colour. */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    /** Called a moment after the screen has been created, when the ad space may be filled. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen's layout is in place once super.onCreate returns, so subclasses may look up
        // views after it.
        setContentView();
        ActionBar actionBar = getActionBar();
        // A theme without an action bar gives null here, and the toolbar setup is then skipped.
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate runs after the subclass's onCreate, so the swatch arrives once its views
        // exist.
        int background = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
        int foreground = -1;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        // 0 means the theme sets no toolbar_theme; the foreground then stays -1.
        if (toolbarTheme != 0) {
            foreground = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarTheme));
        }
        onToolbarSwatchReady(background, foreground);
        // onDestroy removes this post, so onDelayedAdLoad never runs after the screen is
        // destroyed.
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int stringRes) {
        setTitle(stringRes);
    }

    /** The screens call this from their onCreateOptionsMenu; the base adds no items of its own. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showDefaultItems) {
        // Only menu is passed on; inflater and showDefaultItems are not used.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up goes to the first listed parent that exists in this app; with none, the framework
            // handles the item.
            String parent = new ParentChecker().findParent(this, getParentClassNamesArray());
            if (parent != null) {
                Intent up = new Intent().setComponent(new ComponentName(this, parent));
                // CLEAR_TOP returns to an existing instance of the parent rather than stacking a
                // new one, and finish removes this screen.
                up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(up);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /** Kept across a configuration change, as the support library's FragmentActivity did. */
    public Object onRetainCustomNonConfigurationInstance() {
        // null retains nothing; subclasses override this to keep an object across a configuration
        // change.
        return null;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    /** Tells whether a screen named in the parent list is part of this app. */
    static class ParentChecker {
        ParentChecker() {
        }

        // The flavour names the theme family of the parents; every screen here shares one.
        boolean isReachable(Activity activity, String flavour) {
            return activity instanceof MivorioActivity
                    && findParent(activity, ((MivorioActivity) activity).getParentClassNamesArray()) != null;
        }

        String findParent(Activity activity, String[] classNames) {
            // A null list means the screen has no parent.
            if (classNames == null) {
                return null;
            }
            PackageManager pm = activity.getPackageManager();
            for (String className : classNames) {
                try {
                    // getActivityInfo throws for a class not declared in the manifest; the first
                    // declared class wins.
                    pm.getActivityInfo(new ComponentName(activity, className), 0);
                    return className;
                } catch (PackageManager.NameNotFoundException e) {
                    // not part of this app
                }
            }
            return null;
        }
    }
}
