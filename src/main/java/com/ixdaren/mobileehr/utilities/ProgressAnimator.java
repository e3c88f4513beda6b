/*
 * Swaps a form view and a progress panel with a short fade, and fills the panel's bar, title and
 * two detail lines. The views are looked up once in the constructor. showProgress resets the panel
 * and toggles visibility, while the update methods change the panel in place, as ProgressUtil does
 * from broadcast intents. The second detail line's original text color is kept so a normal update
 * can restore it after updateProgressError has recolored it.
 */
package com.ixdaren.mobileehr.utilities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixdaren.mobileehr.R;

public class ProgressAnimator {

    private final Activity _activity;
    private final View _formView;
    private final View _progressView;
    private final ProgressBar _progressBar;
    private final TextView _titleView, _detailView, _detail2ndLineView;
    /**
     * Captured in the constructor so updateProgressDetail2ndLine can undo the error color.
     */
    private ColorStateList _detail2ndLineViewTextColors;
    private final View _backgroundColorLayer;

    public ProgressAnimator(Activity activity, View formView, View progressView) {
        _activity = activity;
        _formView = formView;
        _progressView = progressView;
        _progressBar = (ProgressBar) progressView.findViewById(R.id.progress_bar);
        _titleView = (TextView) progressView.findViewById(R.id.progress_title);
        _detailView = (TextView) progressView.findViewById(R.id.progress_detail);
        _detail2ndLineView = (TextView) progressView.findViewById(R.id.progress_detail_2nd_line);
        if (_detail2ndLineView != null)
            _detail2ndLineViewTextColors = _detail2ndLineView.getTextColors();
        _backgroundColorLayer = activity.findViewById(R.id.main_background_color_layer);
    }

    public void showProgress(final boolean show) {
        showProgress(show, "");
    }

    public void showProgress(final boolean show, String progressTitle) {

        // If the views are already in the requested state (panel visible and form hidden, or the
        // reverse), the method returns early, so the bar and texts are not reset and no fade
        // restarts.
        if (show && _progressView.getVisibility() == View.VISIBLE && _formView.getVisibility() != View.VISIBLE)
            return;
        if (!show && _progressView.getVisibility() != View.VISIBLE && _formView.getVisibility() == View.VISIBLE)
            return;

        if (show) {
            // prepare to show progress
            if (_progressBar != null) {
                // Showing resets the bar to indeterminate at zero and clears both detail lines.
                // The title comes from the caller, or "" for the one-argument overload.
                _progressBar.setProgress(0);
                _progressBar.setIndeterminate(true);
            }
            if (_titleView != null) _titleView.setText(progressTitle);
            if (_detailView != null) _detailView.setText("");
            if (_detail2ndLineView != null) _detail2ndLineView.setText("");
        }

        // fade between the form and the progress views
        int shortAnimTime = _activity.getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Visibility is set before the fade and set again when it ends, so the final state holds
        // once the animation finishes.
        _formView.setVisibility(show ? View.GONE : View.VISIBLE);
        _formView.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                _formView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        _progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        _progressView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                _progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });

        // The background layer is hidden while progress shows and restored when the form returns.
        if (_backgroundColorLayer != null) _backgroundColorLayer.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    public void resetProgress(String taskText) {
        _progressBar.setProgress(0);
        _titleView.setText(taskText);
    }

    /**
     * Switches the bar to determinate. A null progressMax keeps the current max, and a progress
     * above the max raises it: max 100 with progress 120 becomes max 120 and a full bar.
     */
    public void updateProgress(int progress, Integer progressMax) {
        _progressBar.setIndeterminate(false);
        if (progressMax != null) _progressBar.setMax(progressMax);
        if (_progressBar.getMax() < progress) _progressBar.setMax(progress);
        _progressBar.setProgress(progress);
    }

    public void updateProgressTitle(String taskText) {
        _titleView.setText(taskText);
    }

    public void updateProgressDetail(String progressMessage) {
        _detailView.setText(progressMessage);
    }

    public void updateProgressDetail2ndLine(String progressDetail2ndLine) {
        // Restores the saved color in case an earlier error changed it.
        _detail2ndLineView.setTextColor(_detail2ndLineViewTextColors);
        _detail2ndLineView.setText(progressDetail2ndLine);
    }

    public void updateProgressError(String errorDetail) {
        // Uses the same view as the second detail line, so the error replaces that text until the
        // next second-line update.
        _detail2ndLineView.setTextColor(ColorHelper.getErrorTextColor());
        _detail2ndLineView.setText(errorDetail);
    }

    public boolean isShowing(){
        return _progressView.getVisibility() == View.VISIBLE;
    }

    public String getProgressTitle(){
        return _titleView.getText().toString();
    }
}
