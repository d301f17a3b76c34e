/*
 * A recycler view that hides itself when its adapter has no items and shows one of two placeholder
 * views instead, picked by whether the search field holds text. An observer registered on the
 * current adapter re-checks this after changes, inserts and removes.
 */
package com.lormetia.music.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

public class EmptyRecyclerView extends RecyclerView {
    private View emptyView;
    private View emptyTextView;
    private EditText searchInput;

    /**
     * Item changes and moves are not hooked because they cannot change the item count.
     */
    final private AdapterDataObserver observer = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyState();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyState();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyState();
        }
    };

    public EmptyRecyclerView(final Context context) {
        super(context);
    }

    public EmptyRecyclerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyRecyclerView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void updateEmptyState() {
        // Does nothing until emptyView and an adapter are set; setEmptyViews needs non-null views
        // and input, as the text and the second view are used without checks.
        if (emptyView != null && getAdapter() != null) {
            final boolean emptyViewVisible = getAdapter().getItemCount() == 0;
            // An empty list with search text shows emptyView, an empty list with a blank search
            // shows emptyTextView, and a non-empty list hides both and shows itself.
            emptyView.setVisibility(emptyViewVisible && !TextUtils.isEmpty(searchInput.getText().toString())  ? VISIBLE : GONE);
            emptyTextView.setVisibility(emptyViewVisible && TextUtils.isEmpty(searchInput.getText().toString()) ? VISIBLE : GONE);
            setVisibility(emptyViewVisible ? GONE : VISIBLE);
        }
    }

    public void setEmptyViews(View emptyView, View emptyTextView, EditText searchInput) {
        this.emptyView = emptyView;
        this.emptyTextView = emptyTextView;
        this.searchInput = searchInput;
        updateEmptyState();
    }

    @Override
    public void setAdapter(final Adapter adapter) {
        final Adapter oldAdapter = getAdapter();
        if (oldAdapter != null) {
            // Unhooking the old adapter stops its changes from toggling these views.
            oldAdapter.unregisterAdapterDataObserver(observer);
        }

        super.setAdapter(adapter);

        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer);
        }

        // Refresh at once, since setting an adapter fires no observer callback.
        updateEmptyState();
    }
}
