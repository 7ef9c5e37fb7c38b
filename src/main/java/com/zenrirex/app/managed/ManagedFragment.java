package com.zenrirex.app.managed;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenrirex.app.BaseActivity;
import com.zenrirex.app.TitleProvider;

/**
 * A fragment that creates its content view once and keeps it, so that coming back to it from the
 * back stack shows the same, already set-up views. The hooks run in this order on every load:
 * createContentView (first load only), onStateReady, onViewLoaded.
 */
public abstract class ManagedFragment extends Fragment implements ManagedComponent, TitleProvider {

    public static class LoadState extends ManagedComponent.State {
        public LoadState(boolean restored) {
            super(restored);
        }
    }

    private View contentView;
    private boolean restored;

    protected abstract View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    @NonNull
    public abstract String getScreenName();

    @Override
    public String getTitle(Context context) {
        return null;
    }

    protected void onStateReady(Bundle savedInstanceState, ManagedComponent.State state) {
    }

    protected void onViewLoaded(Bundle savedInstanceState, LoadState loadState) {
    }

    public View findView(int id) {
        return contentView == null ? null : contentView.findViewById(id);
    }

    /**
     * Back while this screen is shown; by default the activity goes back one screen.
     */
    public void onBackPressed() {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).goBack();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        restored = contentView != null;
        if (restored) {
            if (contentView.getParent() instanceof ViewGroup) {
                ((ViewGroup) contentView.getParent()).removeView(contentView);
            }
        } else {
            contentView = createContentView(inflater, container, savedInstanceState);
        }
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onStateReady(savedInstanceState, new ManagedComponent.State(restored));
        onViewLoaded(savedInstanceState, new LoadState(restored));
    }
}
