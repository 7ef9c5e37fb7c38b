package com.zenrirex.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.zenrirex.app.managed.ManagedFragment;
import com.zenrirex.modules.ActivityModuleFacebook;

/**
 * An activity that shows its screens as fragments in one main container, keeps them on the back
 * stack, and shows the current screen's title in the action bar.
 */
public abstract class BaseActivity extends AppCompatActivity implements FragmentManager.OnBackStackChangedListener {

    private static final long POST_DELAY_MILLIS = 1500;

    private int fragmentContainer;
    private final Handler handler = new Handler(Looper.getMainLooper());

    @NonNull
    public abstract String getScreenName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportFragmentManager().addOnBackStackChangedListener(this);
    }

    public void setFragmentContainer(@IdRes int container) {
        this.fragmentContainer = container;
    }

    public Fragment findFragment(@IdRes int container) {
        return getSupportFragmentManager().findFragmentById(container);
    }

    public Fragment getCurrentFragment() {
        return findFragment(fragmentContainer);
    }

    public void showFragmentOfClass(@IdRes int container, Class<? extends Fragment> fragmentClass, Bundle args) {
        showFragment(container, Fragment.instantiate(this, fragmentClass.getName(), args), null);
    }

    /**
     * In the main container a screen goes on top of the one shown, which Back returns to; in any
     * other container it replaces what is there.
     */
    public void showFragment(@IdRes int container, @Nullable Fragment fragment, @Nullable FragmentOptions options) {
        if (fragment == null) {
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        if (options != null && options.parentClass != null) {
            Fragment current = fm.findFragmentById(container);
            if (current == null || !current.getClass().getName().equals(options.parentClass)) {
                fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                fm.beginTransaction()
                        .replace(container, Fragment.instantiate(this, options.parentClass, options.parentArgs))
                        .commit();
                fm.executePendingTransactions();
            }
        }
        boolean stack = container == fragmentContainer && fm.findFragmentById(container) != null;
        FragmentTransaction transaction = fm.beginTransaction().replace(container, fragment);
        if (stack) {
            transaction.addToBackStack(fragment.getClass().getName());
        }
        transaction.commit();
        fm.executePendingTransactions();
        updateTitle();
    }

    @Override
    public void onBackPressed() {
        Fragment current = getCurrentFragment();
        if (current instanceof ManagedFragment) {
            ((ManagedFragment) current).onBackPressed();
        } else {
            goBack();
        }
    }

    /**
     * Back one screen, or out of the activity from the first one.
     */
    public void goBack() {
        if (!getSupportFragmentManager().popBackStackImmediate()) {
            finish();
        }
    }

    @Override
    public void onBackStackChanged() {
        updateTitle();
    }

    /**
     * The shown screen's title in the action bar, or the app's name when it gives none.
     */
    public void updateTitle() {
        Fragment current = getCurrentFragment();
        String title = current instanceof TitleProvider ? ((TitleProvider) current).getTitle(this) : null;
        setTitle(title != null ? title : getApplicationInfo().loadLabel(getPackageManager()));
    }

    @Override
    public void supportInvalidateOptionsMenu() {
        super.supportInvalidateOptionsMenu();
        updateTitle();
    }

    /**
     * Runs the task on the main thread after a short delay.
     */
    public void postDelayed(Runnable task) {
        handler.postDelayed(task, POST_DELAY_MILLIS);
    }

    public BaseActivity getNavigator() {
        return this;
    }

    /**
     * The Facebook sign-in module, when the app set one up; this app has none.
     */
    public ActivityModuleFacebook getFacebookModule() {
        return null;
    }
}
