/*
 * Keeps a collapsing toolbar layout, a floating action button and two image views together in one
 * object, so a caller can hand them around as a group. The constructor stores each one through its
 * public setter. The fields are also public, so they can be read or replaced directly.
 */
package cn.soltatro.diarytodo.util;

import androidx.appcompat.widget.AppCompatImageView;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class CollapsingToolbarUtil {
    public CollapsingToolbarLayout collapsingToolbarLayout;
    public FloatingActionButton fab;
    public AppCompatImageView mainImageView, subImageView;

    /**
     * No argument is checked, so a null view is stored as given and only fails when a caller uses
     * it.
     */
    public CollapsingToolbarUtil(CollapsingToolbarLayout collapsingToolbarLayout, FloatingActionButton fab, AppCompatImageView mainImageView, AppCompatImageView subImageView) {
        setCollapsingToolbarLayout(collapsingToolbarLayout);
        setFab(fab);
        setMainImageView(mainImageView);
        setSubImageView(subImageView);
    }

    public void setSubImageView(AppCompatImageView subImageView) {
        this.subImageView = subImageView;
    }

    public void setMainImageView(AppCompatImageView mainImageView) {
        this.mainImageView = mainImageView;
    }

    public void setFab(FloatingActionButton fab) {
        this.fab = fab;
    }

    public void setCollapsingToolbarLayout(CollapsingToolbarLayout collapsingToolbarLayout) {
        this.collapsingToolbarLayout = collapsingToolbarLayout;
    }
}
