/*
 * Defers showing a fragment's content until its data is ready and it is resumed. The fragment
 * listens to the shared LayoutManager model only while its view exists. onModelChanged marks data
 * loaded and runs onInitData once, while onItemChanged marks it loaded only when shouldLoadOnEvent
 * agrees. activate calls onContentShown and loadContent, and onPause or onSaveInstanceState undo
 * this with releaseContent and onContentHidden, so the two pairs alternate. Destroy listeners and
 * an enter-transition callback are kept until onDestroy clears them.
 */
package com.garrobex.blackberrylauncher;

import android.app.Fragment;
import android.os.Bundle;
import android.transition.Transition;
import android.view.View;

import com.garrobex.blackberrylauncher.model.ContainerType;
import com.garrobex.blackberrylauncher.model.ItemListener;
import com.garrobex.blackberrylauncher.model.LayoutManager;
import com.garrobex.blackberrylauncher.model.ModelObserver;

import java.util.ArrayList;

public abstract class BaseLazyFragment extends Fragment implements ModelObserver, ItemListener {

    /**
     * Set when model data is ready; reset in onDestroyView so a recreated view reloads and
     * onInitData runs again on the next model change.
     */
    private boolean dataLoaded = false;

    /**
     * True between a loadContent call and its matching releaseContent; keeps either one from
     * running twice in a row.
     */
    private boolean active = false;

    private Callback callback;

    /**
     * One listener is reused across transitions so it can be removed from the previous enter
     * transition.
     */
    private Transition.TransitionListener transitionListener;

    private ArrayList<DestroyListener> destroyListeners;

    private boolean shouldRefresh;

    private void activate() {
        // Does nothing unless data is loaded and content is not already active, so repeated calls
        // from onResume and model events load content at most once per activation.
        if (dataLoaded && !active) {
            onContentShown();
            loadContent();
            active = true;
        }
    }

    public abstract void loadContent();

    public abstract void releaseContent();

    public boolean isOpaque() {
        return false;
    }

    public void onContentShown() {
    }

    public void onContentHidden() {
    }

    public void onInitData() {
    }

    public boolean isDataLoaded() {
        return dataLoaded;
    }

    @Override
    public void onModelChanged() {
        // onInitData runs only on the first change after creation or after onDestroyView reset the
        // flag.
        if (!dataLoaded) {
            dataLoaded = true;
            onInitData();
        }
        // A change arriving while paused only marks data loaded; onResume activates later.
        if (isResumed()) {
            activate();
        }
    }

    /**
     * @return True if the fragment has made itself active and there's not need to be made active.
     */
    public boolean isActive() {
        return active;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list is created here, so addDestroyListener before onCreate would throw a
        // NullPointerException.
        destroyListeners = new ArrayList<>();
    }

    @Override
    public void onDestroy() {
        // Listeners are notified and then cleared; the transition listener is also removed so a
        // later end of that transition no longer reaches callback.
        for (DestroyListener listener : destroyListeners) {
            listener.onDestroy();
        }
        destroyListeners.clear();
        if (getEnterTransition() != null && transitionListener != null) {
            getEnterTransition().removeListener(transitionListener);
        }
        callback = null;
        transitionListener = null;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onViewCreated.
        LayoutManager.getInstance().removeCollectionListener(this);
        LayoutManager.getInstance().removeItemListener(this);
        dataLoaded = false;
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Same teardown as onSaveInstanceState; the active check keeps releaseContent from running
        // again if it already ran there.
        if (active) {
            releaseContent();
            onContentHidden();
            active = false;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        activate();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (active) {
            releaseContent();
            onContentHidden();
            active = false;
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registration happens once the view exists and is undone in onDestroyView, so model
        // callbacks arrive only while a view exists.
        LayoutManager.getInstance().addCollectionListener(this);
        LayoutManager.getInstance().addItemListener(this);
    }

    @Override
    public void setEnterTransition(Transition transition) {
        // The shared listener is taken off the old transition before being added to the new one,
        // so only the latest transition reports onTransitionDone. It reads callback when the
        // transition ends, so a callback set later still receives it.
        if (getEnterTransition() != null && transitionListener != null) {
            getEnterTransition().removeListener(transitionListener);
        }
        if (transitionListener == null) {
            transitionListener = new SimpleTransitionListener() {
                @Override
                public void onTransitionEnd(Transition transition) {
                    if (callback != null) {
                        callback.onTransitionDone();
                    }
                }
            };
        }
        transition.addListener(transitionListener);
        super.setEnterTransition(transition);
    }

    public void onRefreshEvent(ContainerType containerType) {

    }

    @Override
    public void onItemChanged(ContainerType containerType) {
        if (!dataLoaded) {
            // Unlike onModelChanged this does not call onInitData; shouldLoadOnEvent decides which
            // container changes count as data ready, and the base answer is never.
            dataLoaded = shouldLoadOnEvent(containerType);
        }
        if (isResumed()) {
            activate();
        }
    }

    @Override
    public void onItemAdded(ContainerType containerType) {
        // Additions do not change the loaded state; they only reach onRefreshEvent.
        onRefreshEvent(containerType);
    }

    public boolean shouldLoadOnEvent(ContainerType containerType) {
        return false;
    }

    public void addDestroyListener(DestroyListener listener) {
        destroyListeners.add(listener);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    protected void setViewVisible(boolean visible) {
        // Does nothing before the view exists or after it is destroyed; hiding uses GONE so the
        // view takes no layout space.
        View view = getView();
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setShouldRefresh(boolean shouldRefresh) {
        this.shouldRefresh = shouldRefresh;
    }

    @Override
    public void onRefresh() {

    }

    public interface DestroyListener {
        void onDestroy();
    }

    public interface Callback {
        void onTransitionDone();
    }

}
