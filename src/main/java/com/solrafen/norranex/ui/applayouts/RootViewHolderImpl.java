/*
 * Looks up the standard parts of the app's root layout once, by id, and hands them out. These are
 * the toolbar, app bar, content container, and a loading overlay with its label and progress bar.
 * An id missing from the inflated layout leaves the matching field null, and a view of a different
 * type under an id makes its cast fail.
 */
package com.solrafen.norranex.ui.applayouts;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;
import com.norranex.work_order_invoice.R;

public class RootViewHolderImpl implements RootViewHolder {
    private ViewGroup rootView;
    private Toolbar toolbar;
    private ViewGroup content;
    private View progressLayout;
    private TextView progressLabel;
    private ProgressBar progressBar;
    private  AppBarLayout appBarLayout;

    /**
     * rootView must be the inflated layout that holds these ids. BottomNavigationLayout adds its
     * bar to this view using CoordinatorLayout parameters.
     */
    public RootViewHolderImpl(ViewGroup rootView) {
        this.rootView = rootView;

        appBarLayout = (AppBarLayout) rootView.findViewById(R.id.appbar);
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        content = (ViewGroup) rootView.findViewById(R.id.app_content);
        progressLayout = rootView.findViewById(R.id.loader);
        progressLabel = (TextView) rootView.findViewById(R.id.loader_label);
        progressBar = (ProgressBar) rootView.findViewById(R.id.loader_progress_bar);
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    @Override
    public ViewGroup getContentView() {
        return content;
    }

    @Override
    public ViewGroup getRootView() {
        return rootView;
    }

    public View getProgressLayout() {
        return progressLayout;
    }

    public TextView getProgressLabel() {
        return progressLabel;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }
}
