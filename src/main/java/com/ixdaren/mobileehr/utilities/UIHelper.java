/*
 * Builds, positions and styles Android views for question-driven forms, working in dip
 * (density-independent pixels) and converting to pixels through the display metrics of
 * App.AppContext. Most placement goes through AbsoluteLayout x, y, width and height setters that
 * check the view's layout params and parent, and create params when none exist. Each create method
 * takes an optional existing control: null builds, configures and adds a new one, while a non-null
 * control only gets its size, position and some styling refreshed, so the same call can run on
 * every relayout. Instance methods share a weak reference to a HandlesDirtyState, which listeners
 * on created controls use to mark the form dirty and report selections. Further helpers measure
 * bold label text to size button columns, and post focus and scroll work to a Handler.
 */
package com.ixdaren.mobileehr.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.NestedScrollView;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.common.HandlesDirtyState;
import com.ixdaren.mobileehr.common.MEHRException;
import com.ixdaren.mobileehr.components.DateTimeTextPicker;
import com.ixdaren.mobileehr.components.MWAutoCompleteTextView;
import com.ixdaren.mobileehr.components.MWEditText;
import com.ixdaren.mobileehr.components.MWSpinner;
import com.ixdaren.mobileehr.components.NumberStepper;
import com.ixdaren.mobileehr.components.SegmentedControl;
import com.ixdaren.mobileehr.dto.Frame;
import com.ixdaren.mobileehr.dto.IntRef;
import com.ixdaren.mobileehr.dto.SizeF;
import com.ixdaren.mobileehr.model.Question;

import java.lang.ref.WeakReference;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Besides stateless static helpers, an instance holds only the weak dirty-state handler that the
 * listeners on its steppers, combos, segmented controls and date pickers report to.
 */
public class UIHelper
{
    private static final String TAG = LogUtil.makeTag(UIHelper.class);

    /**
     * Gap in dip between neighbouring buttons; n columns need n - 1 gaps, so 3 columns reserve 14
     * dip.
     */
    public static final float WIDTH_BETWEEN_BUTTONS = 7.0f;
    /**
     * Reported as x and y by getFrameInPixels when the view's params carry no position; the same
     * -1 is the "cannot calculate" value the width and height setters pass through unchanged.
     */
    private static final float DIMENSION_NOT_AVAILABLE = -1;
    /**
     * Screen height in dip at or below which isScreenShort reports true; the comparison is
     * inclusive, so exactly 320 counts as short.
     */
    private static final float SHORT_SCREEN_HEIGHT_IN_DIP = 320;
    /**
     * Screen width in dip at or below which isScreenNarrow reports true; exactly 700 counts as
     * narrow.
     */
    private static final float NARROW_SCREEN_WIDTH_IN_DIP = 700;
    /**
     * Held weakly so listeners attached to long-lived views do not keep the handler alive; each
     * listener calls get() when it fires and skips the handler calls when it has been collected.
     */
    private final WeakReference<HandlesDirtyState> _dirtyStateHandler;

    /**
     * A null handler is allowed: get() then returns null and every listener created by this
     * instance only logs or does nothing.
     */
    public UIHelper(HandlesDirtyState dirtyStateHandler)
    {
        _dirtyStateHandler = new WeakReference<HandlesDirtyState>(dirtyStateHandler);
    }

    /**
     * Detaches each view from its parent. A view with no parent is logged and skipped. A parent
     * that is not a ViewGroup is logged and the view stays attached, so the loop never throws for
     * these cases.
     */
    public static void removeViewsFromParents(Collection<? extends View> viewsToRemove)
    {
        for (View view : viewsToRemove)
        {
            ViewParent parent = view.getParent();
            if (parent == null)
            {
                // The id is appended only when one was assigned, so views built in code without
                // setId() log a bare warning.
                LogUtil.logWarning(TAG, "removeViewsFromParents(): Warning - view has no parent"
                        + (view.getId() != View.NO_ID ? " - viewID = " + view.getId() : ""));
                continue;
            }
            if (parent instanceof ViewGroup)
            {
                ViewGroup parentViewGroup = (ViewGroup) parent;
                parentViewGroup.removeView(view);
            }
            else
                LogUtil.logWarning(TAG, "removeViewsFromParents(): Warning - view's parent has unexpected type, "
                        + parent.getClass() + " - view not removed from parent");
        }
    }

    /**
     * Passes null for the existing label, so this overload always creates a new TextView and adds
     * it to parentView.
     */
    public static TextView createLabel(String labelText,
                                        Frame labelFrame, ViewGroup parentView,
                                        float textSize, Integer textColor)
    {
        return createLabel(labelText, labelFrame, parentView, textSize, textColor, null);
    }

    /**
     * Create a label on a relative or absolute layout.  If a relative layout is the parent then the width
     * and height will be set in the frame, but if an absolute layout is the parent the all 4 LayoutParams
     * members will be set on the control.  Finally the label will be added to the parent.
     * @param labelText -
     * @param labelFrame -
     * @param parentView -
     * @param textSize -
     * @param textColor - null uses the heading color
     * @param labelTextView - existing label to update, or null to create one
     * @return a TextView containing the label text
     */
    public static TextView createLabel(String labelText,
                                        Frame labelFrame, ViewGroup parentView,
                                        float textSize, Integer textColor,
                                        TextView labelTextView)
    {
        // Only a newly created label gets labelText; when an existing label is passed, its current
        // text is kept and labelText is ignored, while size, color and font are still refreshed.
        if (labelTextView == null)
        {
            labelTextView = new TextView(parentView.getContext());
            // Adding before sizing lets the parent assign default layout params of its own type,
            // so the setters below update params matching the parent instead of rejecting or
            // replacing them.
            parentView.addView(labelTextView);
            labelTextView.setText(labelText);
        }

        // An AbsoluteLayout parent gets the full frame, x and y included; any other parent gets
        // only width and height, and frame.x and frame.y are ignored.
        if (parentView instanceof android.widget.AbsoluteLayout)
            setFrameInDip(labelFrame, labelTextView);
        else
        {
            setLayoutWidthInDip(labelTextView, labelFrame.width);
            setLayoutHeightInDip(labelTextView, labelFrame.height);
        }

        // A null color falls back to the heading color from ColorHelper.
        if (textColor != null)
            labelTextView.setTextColor(textColor);
        else
            labelTextView.setTextColor(ColorHelper.getHeadingColor());

        labelTextView.setTextSize(textSize);
        labelTextView.setGravity(Gravity.START);
        // Passing the current typeface keeps its family and only adds bold.
        labelTextView.setTypeface(labelTextView.getTypeface(), Typeface.BOLD);

        return labelTextView;
    }

    /**
     * Assuming the parent of the view is an AbsoluteLayout, get the frame, i.e. x (left location
     * in AbsoluteLayout), y (top location in AbsoluteLayout), width, height information.
     * @param view - view must have parent of type AbsoluteLayout and have already
     *             been added to AbsoluteLayout
     * @return a Frame in logical points (screen density independent pixels).
     *
     */
    public static Frame getFrameInDip(View view)
    {
        // A null view is logged as an error and rejected with InvalidParameterException, unlike
        // the other getters, which would fail on the first dereference.
        if (view == null)
        {
            LogUtil.logError(TAG, "getFrameInDip(): ERROR - control param is null");
            throw new InvalidParameterException("control param cannot be null");
        }
        Frame frame = new Frame();
        // Params of any class other than AbsoluteLayout.LayoutParams make this cast throw
        // ClassCastException.
        AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) view.getLayoutParams();
        // With no params yet, the freshly constructed Frame is returned with its default fields
        // and a warning is logged.
        if (lp == null)
        {
            LogUtil.logWarning(TAG, "getFrameInDip(): Warning - no layout params for view id=" + view.getId()
                    + ", tag=" + view.getTag() + ", class=" + view.getClass().getSimpleName()
                    + " - returning " + frame);
            return frame;
        }
        // Each pixel value is divided by the density without rounding; at density 2.0, x = 45 px
        // becomes 22.5 dip.
        frame.x = pixelsToDip(lp.x);
        frame.y = pixelsToDip(lp.y);
        frame.width = pixelsToDip(lp.width);
        frame.height = pixelsToDip(lp.height);

        return frame;
    }

    /**
     * The parent of the view must be an AbsoluteLayout.  If an AbsoluteLayout is not the parent,
     * then the width and height will be retrieved and the x and y location will be set to -1.
     */
    public static Frame getFrameInPixels(View view)
    {
        // Unlike getFrameInDip, values stay in pixels and no cast is forced: AbsoluteLayout params
        // give all four fields, other params give width and height with x and y set to -1.
        // Negative width or height constants are copied as they are.
        Frame frame = new Frame();
        if (view.getLayoutParams() == null)
        {
            LogUtil.logWarning(TAG, "getFrameInPixels(): Warning - no layout params for view " + view
                    + " - returning " + frame);
            return frame;
        }
        if (view.getLayoutParams() instanceof AbsoluteLayout.LayoutParams)
        {
            AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) view.getLayoutParams();
            frame.x = lp.x;
            frame.y = lp.y;
            frame.width = lp.width;
            frame.height = lp.height;
        }
        else
        {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            frame.x = DIMENSION_NOT_AVAILABLE;
            frame.y = DIMENSION_NOT_AVAILABLE;
            frame.width = lp.width;
            frame.height = lp.height;
        }
        return frame;
    }

    /**
     * View's parent must be an AbsoluteLayout
     * @param frame - x, y, width, height in logical points (screen density independent pixels)
     * @param view - view whose layout x, y, width, height are set in pixels
     */
    public static void setFrameInDip(Frame frame, View view)
    {
        setFrameInDip(frame.x, frame.y, frame.width, frame.height, view);
    }

    /**
     * Applies x, y, width and height in that order; on a view without params the x setter creates
     * AbsoluteLayout params, which the following setters then update.
     */
    public static void setFrameInDip(float x, float y, float width, float height, View view)
    {
        UIHelper.setLayoutXinDip(view, x);
        UIHelper.setLayoutYinDip(view, y);
        UIHelper.setLayoutWidthInDip(view, width);
        UIHelper.setLayoutHeightInDip(view, height);
    }

    /**
     * Rules, in order: LinearLayout params return silently, since a linear layout positions its
     * children itself; other non-AbsoluteLayout params throw; a LinearLayout parent returns
     * silently; any other non-AbsoluteLayout parent throws.
     */
    private static void setLayoutXinDip(View view, float xDip)
    {
        if (view == null)
            throw new IllegalArgumentException("view param cannot be null");
        // Checking params before the parent means a view whose params are LinearLayout params is
        // left alone even if it now sits in an AbsoluteLayout.
        if (view.getLayoutParams() != null && view.getLayoutParams() instanceof LinearLayout.LayoutParams)
            return;
        if (view.getLayoutParams() != null && !(view.getLayoutParams() instanceof AbsoluteLayout.LayoutParams))
            throw new IllegalArgumentException("view's layout params are not AbsoluteLayout.LayoutParams");
        if (view.getParent() != null && view.getParent() instanceof LinearLayout)
            return;
        if (view.getParent() != null && !(view.getParent() instanceof AbsoluteLayout))
            throw new IllegalArgumentException("view's parent is not an AbsoluteLayout");

        // Rounded to the nearest pixel; at density 1.5, 11 dip gives 16.5 + 0.5 = 17 px.
        int xInPixels = dipToPixels(xDip);

        AbsoluteLayout.LayoutParams alp = (AbsoluteLayout.LayoutParams) view.getLayoutParams();
        // A view with no params gets new AbsoluteLayout params of 0 by 0 at the given x, so a
        // later width or height call on the same view updates these params.
        if (alp == null)
            // assume y should be 0 and we do not want the x,y position to change
            view.setLayoutParams(new AbsoluteLayout.LayoutParams(0, 0, xInPixels, 0));
        else
            alp.x = xInPixels;
    }

    /**
     * View must be a child view and have a parent view of type AbsoluteLayout
     * @param view
     * @return the amount the view is shifted to the right in dip
     */
    public static float getLayoutXInDip(View view)
    {
        return pixelsToDip(getLayoutXInPixels(view));
    }
    /**
     * Returns 0 when no params exist and logs that only when App.LogToConsole is set; params of
     * any other type make the cast throw ClassCastException.
     */
    public static int getLayoutXInPixels(View view)
    {
        AbsoluteLayout.LayoutParams alp = (AbsoluteLayout.LayoutParams) view.getLayoutParams();
        if (alp == null)
        {
            if (App.LogToConsole)
                Log.d(TAG, "getLayoutXInPixels(): Warning - LayoutParams null for View (or ViewGroup) " + view);
            return 0;
        }
        return alp.x;
    }

    /**
     * Set the view's layout y in dip (logical points), i.e. the amount the view is shifted down
     * @param view must be view with parent being AbsoluteLayout
     * @param yDip
     */
    public static void setLayoutYinDip(View view, float yDip)
    {
        int yInPixels = dipToPixels(yDip);
        setLayoutYinPixels(view, yInPixels);
    }

    /**
     * Sets the y position in pixels; getLayoutYInDip and adjustLayoutYofSiblingsThatFollow go
     * through here via setLayoutYinDip.
     */
    public static void setLayoutYinPixels(View view, int yInPixels)
    {
        // A LinearLayout parent or LinearLayout params make this a silent no-op; no other type is
        // checked, so params of other classes reach the cast below and throw ClassCastException.
        if ((view.getParent() != null && view.getParent() instanceof LinearLayout)
                || view.getLayoutParams() != null && view.getLayoutParams() instanceof LinearLayout.LayoutParams)
            return;

        // A null params object makes the cast yield null, which leads to the branch that creates
        // AbsoluteLayout params.
        AbsoluteLayout.LayoutParams alp = (AbsoluteLayout.LayoutParams) view.getLayoutParams();
        // Creates 0 by 0 AbsoluteLayout params at x = 0 with the given y.
        if (alp == null)
            // assume x should be 0 and we do not want the x,y position to change
            view.setLayoutParams(new AbsoluteLayout.LayoutParams(0, 0, 0, yInPixels));
        else
            alp.y = yInPixels;
    }

    /**
     * view must be a child view and have a parent view of type AbsoluteLayout
     * @param view
     * @return the amount the view is shifted down in dip (logical points)
     */
    public static float getLayoutYInDip(View view)
    {
        return pixelsToDip(getLayoutYInPixels(view));
    }

    /**
     * Returns 0 with a warning when no params exist; non-AbsoluteLayout params throw
     * ClassCastException at the cast.
     */
    public static int getLayoutYInPixels(View view)
    {
        AbsoluteLayout.LayoutParams alp = (AbsoluteLayout.LayoutParams) view.getLayoutParams();
        if (alp == null)
        {
            LogUtil.logWarning(TAG, "getLayoutYInPixels(): Warning - LayoutParams null for View (or ViewGroup) " + view);
            return 0;
        }
        return alp.y;
    }

    /**
     * Negative widths are returned unchanged instead of being divided by the density, so -1 and -2
     * round-trip through the width getter and setter. For example, 300 px at density 2.0 returns
     * 150 dip.
     */
    public static float getLayoutWidthInDip(View view)
    {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp == null)
        {
            LogUtil.logWarning(TAG, "getLayoutWidthInDip(): Warning - LayoutParams null for View (or ViewGroup) " + view);
            return 0;
        }
        if (lp.width < 0)
            return lp.width;
        return pixelsToDip(lp.width);
    }

    /**
     * Negative reserved value - -1 (a dimension we cannot calculate), -2, -3, ... (an unknown
     * dimension not yet measured)
     * @param view
     * @param widthInDip width in dip, or a negative reserved value
     */
    public static void setLayoutWidthInDip(View view, float widthInDip)
    {
        // Negative values are cast straight to int, so -2.0 becomes -2, which Android reads as
        // WRAP_CONTENT, and -1 as MATCH_PARENT. Positive values are rounded: 33 dip at density 1.5
        // gives 49.5 + 0.5 = 50 px.
        int width = widthInDip < 0 ? (int)widthInDip : dipToPixels(widthInDip);
        setLayoutWidthInPixels(view, width);
    }

    /**
     * Picks the params class to edit from either the params type or the parent type, checking
     * AbsoluteLayout first, then LinearLayout, then plain ViewGroup params.
     */
    public static void setLayoutWidthInPixels(View view, int widthInPixels)
    {
        if (view == null)
            throw new IllegalArgumentException("view param cannot be null");
        // A view without params first gets plain ViewGroup.LayoutParams of 0 by 0, so the branches
        // below have an object to edit.
        if (view.getLayoutParams() == null)
            view.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
        // Either condition selects this branch, so a view in an AbsoluteLayout is treated as
        // having AbsoluteLayout params even before they are assigned.
        if (view.getLayoutParams() instanceof AbsoluteLayout.LayoutParams
                || view.getParent() instanceof AbsoluteLayout)
        {
            AbsoluteLayout.LayoutParams alp = (AbsoluteLayout.LayoutParams) view.getLayoutParams();
            if (alp == null)
                // assume height and x & y position should be 0
                // and we do not want the height, x, y position to change
                view.setLayoutParams(new AbsoluteLayout.LayoutParams(widthInPixels, 0, 0, 0));
            else
                alp.width = widthInPixels;
        }
        else if (view.getLayoutParams() instanceof LinearLayout.LayoutParams
                || view.getParent() instanceof LinearLayout)
        {
            LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) view.getLayoutParams();
            if (llp == null)
                // assume height should be 0 and we do not want the height to change
                view.setLayoutParams(new LinearLayout.LayoutParams(widthInPixels, 0));
            else
                llp.width = widthInPixels;
        }
        else
        {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            if (lp == null)
                // assume height should be 0 and we do not want the height to change
                view.setLayoutParams(new ViewGroup.LayoutParams(widthInPixels, 0));
            else
                lp.width = widthInPixels;
        }
    }

    /**
     *
     * @param view
     * @return the height as specified in layoutParams in dip (logical points);
     * some values could be negative indicating: -1 (a dimension we cannot calculate), -2, -3, ... (an unknown
     * dimension not yet measured)
     */
    public static float getLayoutHeightInDip(View view)
    {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp == null)
        {
            LogUtil.logWarning(TAG, "getLayoutHeightInDip(): Warning - LayoutParams null for View " + view);
            return 0;
        }
        if (lp.height < 0)
            return lp.height;
        return UIHelper.pixelsToDip(lp.height);
    }

    /**
     * Sets the height in pixels from the heightInDip in device-independent-pixel
     * (also called logical points)
     *
     * @param view - must be have parent of type AbsoluteLayout
     * @param heightInDip - may be a negative reserved value
     */
    public static void setLayoutHeightInDip(View view, float heightInDip)
    {
        // Same conversion as the width setter: negative reserved values pass through unrounded,
        // and positive dip values are rounded to pixels.
        int height = heightInDip < 0 ? (int)heightInDip : dipToPixels(heightInDip);
        setLayoutHeightInPixels(view, height);
    }

    /**
     * Unlike the width setter, no default params are created up front. The view must already have
     * params or a ViewGroup parent, otherwise IllegalArgumentException is thrown.
     */
    public static void setLayoutHeightInPixels(View view, int heightPixels)
    {
        if (view == null)
            throw new IllegalArgumentException("view param cannot be null");
        if (view.getLayoutParams() == null
                && (view.getParent() == null || !(view.getParent() instanceof ViewGroup)))
            throw new IllegalArgumentException("view must either have LayoutParams " +
                    "or be assigned to a parent ViewGroup");
        // The branch order matches setLayoutWidthInPixels: AbsoluteLayout, then LinearLayout, then
        // plain ViewGroup params, each chosen by params type or parent type.
        if (view.getLayoutParams() instanceof AbsoluteLayout.LayoutParams
                || view.getParent() instanceof AbsoluteLayout)
        {
            AbsoluteLayout.LayoutParams alp = (AbsoluteLayout.LayoutParams) view.getLayoutParams();
            if (alp == null)
                // assume x & y position should be 0 and we do not want the height, x, y position to change
                view.setLayoutParams(new AbsoluteLayout.LayoutParams(0, heightPixels, 0, 0));
            else
                alp.height = heightPixels;
        }
        else if (view.getLayoutParams() instanceof LinearLayout.LayoutParams
                || view.getParent() instanceof LinearLayout)
        {
            LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) view.getLayoutParams();
            if (llp == null)
                // assume we do not want the width to change
                view.setLayoutParams(new LinearLayout.LayoutParams(0, heightPixels));
            else
                llp.height = heightPixels;
        }
        else
        {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            if (lp == null)
                // assume we do not want the width to change
                view.setLayoutParams(new ViewGroup.LayoutParams(0, heightPixels));
            else
                lp.height = heightPixels;
        }
    }

    /**
     * Changes the shift relative to the parent from the upper left-hand corner.
     * @param view containing margin layout parameters
     * @param leftInDip - the horizontal shift of the left position for the view in dip (logical points)
     * @param topInDip - the vertical shift y position of the top of the view relative to its parent in dip (logical points)
     * @param rightInDip
     * @param bottomInDip
     */
    public static void setLayoutMarginsInDip(View view,
                                             float leftInDip, float topInDip, float rightInDip, float bottomInDip)
    {
        // Existing MarginLayoutParams are edited in place. Other params are copied into new
        // MarginLayoutParams, which take over only the width and height, and missing params become
        // 0 by 0.
        ViewGroup.LayoutParams existingLP = view.getLayoutParams();
        ViewGroup.MarginLayoutParams layoutParams = null;
        if (existingLP == null)
            layoutParams = new ViewGroup.MarginLayoutParams(0, 0);
        else if (existingLP instanceof ViewGroup.MarginLayoutParams)
            layoutParams = (ViewGroup.MarginLayoutParams) existingLP;
        else
            layoutParams = new ViewGroup.MarginLayoutParams(existingLP);

        // All four margins are rounded from dip to pixels independently, so each can differ by up
        // to half a pixel from the exact product.
        layoutParams.leftMargin = dipToPixels(leftInDip);
        layoutParams.topMargin = dipToPixels(topInDip);
        layoutParams.rightMargin = dipToPixels(rightInDip);
        layoutParams.bottomMargin = dipToPixels(bottomInDip);

        // Reassigning the params attaches the new object when one was created, and setLayoutParams
        // also requests a new layout so the margins take effect.
        view.setLayoutParams(layoutParams);
    }

    /**
     * Changes the left shift relative to the parent from the upper left-hand corner.
     * @param view containing margin layout parameters
     * @param leftMarginInDip - the amount of left margin shift in logical points (aka dip) relative to parent
     */
    public static void setLayoutMarginLeftInDip(View view, float leftMarginInDip)
    {
        // Edits the left margin in the existing params object without calling setLayoutParams.
        // Params that are not MarginLayoutParams throw MEHRException naming their class.
        ViewGroup.LayoutParams existingLP = view.getLayoutParams();
        if (existingLP instanceof ViewGroup.MarginLayoutParams)
            ((ViewGroup.MarginLayoutParams)existingLP).leftMargin = dipToPixels(leftMarginInDip);
        else
        {
            String errorMsg = "Unsupported LayoutParams type of '"
                    + view.getLayoutParams().getClass().getSimpleName() + "'" +
                    " - not compatible with MarginLayoutParams";
            throw new MEHRException(errorMsg);
        }

    }

    /**
     * Converts the stored pixel top margin back to dip; 24 px at density 3.0 gives 8 dip.
     * Non-margin params throw MEHRException.
     */
    public static float getLayoutMarginTopInDip(View view)
    {
        ViewGroup.LayoutParams existingLP = view.getLayoutParams();
        if (existingLP instanceof ViewGroup.MarginLayoutParams)
            return pixelsToDip(((ViewGroup.MarginLayoutParams)existingLP).topMargin);
        else
        {
            String errorMsg = "Unsupported LayoutParams type of '"
                    + view.getLayoutParams().getClass().getSimpleName() + "'" +
                    " - not compatible with MarginLayoutParams";
            throw new MEHRException(errorMsg);
        }
    }

    /**
     * Changes the top margin and sets the relative top position
     */
    public static void setLayoutMarginTopInDip(View view, float topMarginInDip)
    {
        // Edits the top margin in place, with the same MarginLayoutParams requirement and
        // exception as the left-margin setter.
        ViewGroup.LayoutParams existingLP = view.getLayoutParams();
        if (existingLP instanceof ViewGroup.MarginLayoutParams)
            ((ViewGroup.MarginLayoutParams)existingLP).topMargin = dipToPixels(topMarginInDip);
        else
        {
            String errorMsg = "Unsupported LayoutParams type of '"
                    + view.getLayoutParams().getClass().getSimpleName() + "'" +
                    " - not compatible with MarginLayoutParams";
            throw new MEHRException(errorMsg);
        }
    }

    /**
     * Sets the bottom margin
     */
    public static void setLayoutMarginBottomInDip(View view, float bottomMarginInDip)
    {
        // Edits the bottom margin in place, with the same MarginLayoutParams requirement and
        // exception as the other margin setters.
        ViewGroup.LayoutParams existingLP = view.getLayoutParams();
        if (existingLP instanceof ViewGroup.MarginLayoutParams)
            ((ViewGroup.MarginLayoutParams)existingLP).bottomMargin = dipToPixels(bottomMarginInDip);
        else
        {
            String errorMsg = "Unsupported LayoutParams type of '"
                    + view.getLayoutParams().getClass().getSimpleName() + "'" +
                    " - not compatible with MarginLayoutParams";
            throw new MEHRException(errorMsg);
        }

    }

    /**
     * Measure the view, which uses the layout parameters as well as the current text and
     * then returns the measured height in logical points.
     */
    public static float getMeasuredHeightInDip(ViewGroup layout)
    {
        // Both measure specs are UNSPECIFIED, so the layout reports its natural size with no width
        // limit, and text inside does not wrap because of a parent width. The measured pixel
        // height is then divided by the density.
        layout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return pixelsToDip(layout.getMeasuredHeight());
    }

    /**
     * Measure the view, which uses the layout parameters as well as the current text and
     * then returns the measured height in logical points.
     */
    public static float getMeasuredHeightInDip(View layout)
    {
        // Same unbounded measurement for a plain View; the overloads differ only in the parameter
        // type the caller holds.
        layout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return pixelsToDip(layout.getMeasuredHeight());
    }

    /**
     * Always creates a new plain View and adds it to the parent before sizing it, so its params
     * match the parent type. An AbsoluteLayout parent gets the whole frame, others only width and
     * height.
     */
    public static View createDivider(Frame dividerFrame, ViewGroup parentView, Integer color)
    {
        View dividerView = new View(parentView.getContext());
        parentView.addView(dividerView);

        if (parentView instanceof android.widget.AbsoluteLayout)
            setFrameInDip(dividerFrame, dividerView);
        else
        {
            setLayoutWidthInDip(dividerView, dividerFrame.width);
            setLayoutHeightInDip(dividerView, dividerFrame.height);
        }

        // A null color selects the divider color from ColorHelper.
        if (color == null)
            color = ColorHelper.getDividerColor();
        dividerView.setBackgroundColor(color);

        return dividerView;
    }

    /**
     * Three outcomes: an empty string when the spinner is null or has no selection, null for the
     * placeholder items, and otherwise the selected item's toString().
     */
    public static String getSpinnerValue(Spinner spinner)
    {
        String spinnerValue = spinner != null && spinner.getSelectedItem() != null
                ? spinner.getSelectedItem().toString() : "" ;
        if (!TextUtils.isEmpty(spinnerValue))
        {
            String spinnerValueLowCase = spinnerValue.toLowerCase();
            // The placeholder test ignores case, so "Please Select" and "SELECT" both map to null,
            // but text with surrounding spaces does not match.
            if (spinnerValueLowCase.equals("select") || spinnerValueLowCase.equals("please select"))
                spinnerValue = null;
        }
        return spinnerValue;
    }

    /**
     * Measures with the fixed 13 size used by the column-width calculations, in the same bold
     * typeface.
     */
    public static SizeF getStringSize( String str )
    {
        return getTextSize(str, 13.0f);
    }

    /**
     * Measures the text in a throwaway bold TextView on one unbounded line and returns width and
     * height in dip.
     */
    public static SizeF getTextSize(String str, float textSize )
    {
        // Built on App.AppContext because the TextView is only measured and never attached to a
        // window.
        TextView txt = new TextView( App.AppContext );
        txt.setTypeface(txt.getTypeface(), Typeface.BOLD);
        // TextView.setTextSize(float) takes scaled pixels, so the measured size also follows the
        // user's font scale.
        txt.setTextSize(textSize);
        txt.setText( str );
        txt.measure( View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED) );

        int widthInPixels = txt.getMeasuredWidth();
        int heightInPixels = txt.getMeasuredHeight();
        return new SizeF(pixelsToDip(widthInPixels), pixelsToDip(heightInPixels));
    }

    /**
     * Returns the size in logical points (aka dip - density independent pixels)
     * @param str
     * @param textSizeInDip
     * @param maxWidthInDip
     */
    public static SizeF getTextSize(String str, float textSizeInDip, float maxWidthInDip )
    {
        // The width limit is converted to pixels and applied as AT_MOST, so text longer than it
        // wraps and the returned height grows; at density 2.0, a maximum of 100 dip caps the
        // measurement at 200 px.
        int maxWidthInPixels = dipToPixels(maxWidthInDip);
        TextView txt = new TextView( App.AppContext );
        txt.setTypeface(txt.getTypeface(), Typeface.BOLD);
        txt.setTextSize(textSizeInDip);
        txt.setText( str );
        // Turning off horizontal scrolling lets the text break into lines instead of reporting one
        // wide line.
        txt.setHorizontallyScrolling(false);
        txt.measure( View.MeasureSpec.makeMeasureSpec(maxWidthInPixels, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED) );

        int widthInPixels = txt.getMeasuredWidth();
        int heightInPixels = txt.getMeasuredHeight();
        return new SizeF(pixelsToDip(widthInPixels), pixelsToDip(heightInPixels));
    }

    /**
     * The same bold, unbounded measurement as getTextSize, but returns the raw pixel width without
     * converting to dip.
     */
    public static int getTextWidthInPixels(String str, float textSizeInDip)
    {
        TextView txt = new TextView( App.AppContext );
        txt.setTypeface(txt.getTypeface(), Typeface.BOLD);
        txt.setTextSize(textSizeInDip);
        txt.setText( str );
        txt.measure( View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED) );

        return txt.getMeasuredWidth();
    }

    /**
     * A new button gets the text, size 16, mixed case and the segment background. An existing
     * button is only moved and resized; its text and listener stay as they are. The button is not
     * added to any parent here.
     */
    public static Button createButton(String text,
                                      float buttonX, float buttonY, float buttonWidth, float buttonHeight,
                                      View.OnClickListener clickListener,
                                      Button button, Context context)
    {
        Button existingButton = button;
        if (button == null)
        {
            button = new Button(context);
            button.setText(text);
            button.setTextSize(16);
            button.setAllCaps(false);
            button.setBackgroundResource(R.drawable.segment_button);
        }

        // On a new button without params this creates AbsoluteLayout params, so the caller must
        // add it to an AbsoluteLayout or a parent that accepts those params.
        UIHelper.setFrameInDip(buttonX, buttonY, buttonWidth, buttonHeight, button);

        // The listener is attached only to a button created here, so repeated calls with the same
        // button never stack or replace listeners.
        if(existingButton == null && clickListener != null )
        {
            button.setOnClickListener(clickListener);
        }

        return button;
    }

    /**
     * Defaults to SRC_ATOP, which paints the tint over the background's opaque pixels and keeps
     * its shape.
     */
    public static void changeToUnselectedAppearance(Button button)
    {
        changeToUnselectedAppearance(button, PorterDuff.Mode.SRC_ATOP);
    }

    public static void changeToUnselectedAppearance(ImageButton button)
    {
        changeToUnselectedAppearance(button, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Sets the normal text color and then tints the background; the two steps are independent, so
     * either can be applied alone through the other public methods.
     */
    public static void changeToUnselectedAppearance(Button button, PorterDuff.Mode mode)
    {
        button.setTextColor(ColorHelper.getNormalButtonTextColor());
        applyUnselectedButtonBackgroundStyle(button, mode);
    }

    /**
     * Image buttons have no text color, so the normal text color is applied as a color filter on
     * the image instead.
     */
    public static void changeToUnselectedAppearance(ImageButton button, PorterDuff.Mode mode)
    {
        button.setColorFilter(
                ColorHelper.getNormalButtonTextColor(), mode);
        applyUnselectedButtonBackgroundStyle(button, mode);
    }

    public static void applyUnselectedButtonBackgroundStyle(View button)
    {
        applyUnselectedButtonBackgroundStyle(button, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * On SDK 21 and above the tint comes from a color state list resource, which can change with
     * the button's state. Below that, a single color is chosen once from isEnabled(), so later
     * enabling or disabling needs another call to update it.
     */
    public static void applyUnselectedButtonBackgroundStyle(View button, PorterDuff.Mode mode)
    {
        if (Build.VERSION.SDK_INT >= 21)
        {
            // mutate() gives this view its own drawable state, so the tint does not spread to
            // other views that load the same background resource.
            Drawable backgroundDrawable = DrawableCompat.wrap(button.getBackground().mutate());
            DrawableCompat.setTintMode(backgroundDrawable, mode);
            DrawableCompat.setTintList(backgroundDrawable,
                    button.getResources().getColorStateList(R.color.unselected_button_tint_list));
            button.setBackground(backgroundDrawable);
        }
        else
        {
            Drawable backgroundDrawable = button.getBackground();
            // The disabled variant is picked when the button is disabled at the time of the call.
            int colorToUse = button.isEnabled()
                    ? ColorHelper.getNormalButtonBackgroundColor()
                    : ColorHelper.getNormalButtonBackgroundColorDisabled();
            if (backgroundDrawable != null)
                backgroundDrawable.setColorFilter(colorToUse, mode);
            else
                button.setBackgroundColor(colorToUse);
        }
    }

    /**
     * Tints a text box background from the text box color state list. There is no SDK branch here,
     * and the view must already have a background, which createTextBox and
     * createAutoCompleteTextView set just before calling this.
     */
    public static void applyTextBoxBackgroundStyle(View button)
    {
        Drawable backgroundDrawable = DrawableCompat.wrap(button.getBackground().mutate());
        DrawableCompat.setTintMode(backgroundDrawable, PorterDuff.Mode.SRC_ATOP);
        DrawableCompat.setTintList(backgroundDrawable,
                button.getResources().getColorStateList(R.color.textbox_tint_list));
        button.setBackground(backgroundDrawable);
    }

    public static void changeToSelectedAppearance(Button button)
    {
        button.setTextColor(ColorHelper.getSelectedButtonTextColor());
        applySelectedButtonBackgroundStyle(button);
    }

    public static void changeToSelectedAppearance(ImageButton button)
    {
        button.setColorFilter(
                ColorHelper.getSelectedButtonTextColor());
        applySelectedButtonBackgroundStyle(button);
    }

    /**
     * Mirrors the unselected styling with the selected tint list or colors; the blend mode here is
     * fixed at SRC_ATOP.
     */
    public static void applySelectedButtonBackgroundStyle(View button)
    {
        if (Build.VERSION.SDK_INT >= 21)
        {
            Drawable backgroundDrawable = DrawableCompat.wrap(button.getBackground().mutate());
            DrawableCompat.setTintMode(backgroundDrawable, PorterDuff.Mode.SRC_ATOP);
            DrawableCompat.setTintList(backgroundDrawable,
                    button.getResources().getColorStateList(R.color.selected_button_tint_list));
            button.setBackground(backgroundDrawable);
        }
        else
        {
            Drawable backgroundDrawable = button.getBackground();
            int colorToUse = button.isEnabled()
                    ? ColorHelper.getSelectedButtonBackgroundColor()
                    : ColorHelper.getSelectedButtonBackgroundColorDisabled();
            if (backgroundDrawable != null)
            {
                backgroundDrawable.setColorFilter(colorToUse, PorterDuff.Mode.SRC_ATOP);
            }
            else
            {
                button.setBackgroundColor(colorToUse);
            }
        }
    }

    /**
     * A new control is a disabled TextView when read-only, otherwise an MWEditText bound to the
     * given handler, not this instance's field. Type, color, hint, line mode and input type are
     * set only on creation. Text size, hint color, background, filters and frame are applied on
     * every call.
     */
    public static TextView createTextBox(HandlesDirtyState dirtyStateHandler, ViewGroup parentView,
                                          float xLocation, float yLocation,
                                          float fieldWidth, float fieldHeight, float textSize,
                                          String hintText, boolean allNumeric,
                                          Integer overrideInputType, int maxNumberOfCharacters,
                                          String allowedCharacters, boolean isReadOnly,
                                          boolean showDoneKeyIfApplicable, TextView textbox, boolean singleLine)
    {
        TextView existingTextbox = textbox;
        if (textbox == null)
        {
            // Read-only controls are plain TextViews, so they cannot be edited or report changes
            // to the handler.
            if (isReadOnly)
            {
                textbox = new TextView(parentView.getContext());
                textbox.setEnabled(false);
            }
            else
                textbox = new MWEditText(parentView.getContext(), dirtyStateHandler);

            textbox.setTextColor(ColorHelper.getEditTextColor());
            reduceTextViewPadding(textbox);

            textbox.setGravity(Gravity.TOP);
            // Bold is applied from size 10 upward; 9.5 stays regular, 10 becomes bold.
            if (textSize >= 10)
                textbox.setTypeface(Typeface.DEFAULT_BOLD);
            if (!TextUtils.isEmpty(hintText))
                textbox.setHint(hintText);
            if (singleLine)
            {
                textbox.setSingleLine();
                textbox.setHorizontallyScrolling(true);
            }
            else
            {
                textbox.setSingleLine(false);
                textbox.setHorizontallyScrolling(false);
            }
            // Both choices show the Done action. When showDoneKeyIfApplicable is false,
            // IME_FLAG_NO_FULLSCREEN is added, which keeps the keyboard from taking over the whole
            // screen in landscape.
            textbox.setImeOptions(showDoneKeyIfApplicable
                    ? EditorInfo.IME_ACTION_DONE : EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_DONE);

            // Sets the text input class first; an override replaces the whole input type, so a
            // question type such as phone or email decides the keyboard.
            textbox.setRawInputType(InputType.TYPE_CLASS_TEXT);
            if (overrideInputType != null)
                textbox.setInputType(overrideInputType);
        }

        textbox.setTextSize(textSize);
        // Only a hint still in the black color resource is recolored; a hint color the caller set
        // to anything else is kept.
        if (textbox.getCurrentHintTextColor() == ColorHelper.getColor(R.color.black))
            textbox.setHintTextColor(ColorHelper.getHintTextColor());

        // The background is reset on every call before tinting, so each pass starts again from the
        // plain resource.
        textbox.setBackgroundResource(R.drawable.segment_button_white);
        applyTextBoxBackgroundStyle(textbox);

        List<InputFilter> inputFilterList = new ArrayList<>();

        // setFilters replaces every filter, so the length and allowed-characters filters are
        // rebuilt on every call.
        inputFilterList.add(new InputFilter.LengthFilter(maxNumberOfCharacters));

        // Only a control created here is added; an existing control stays in whatever parent it
        // already has.
        if (existingTextbox == null)
            parentView.addView(textbox);

        // allNumeric replaces allowedCharacters with digits and a decimal point. A maximum of 0
        // characters gives a LengthFilter that rejects all typed input.
        String allowedCharsOverride = allNumeric ? ".0123456789" : allowedCharacters;
        // An empty allowed set adds no character filter, leaving only the length limit.
        if(!TextUtils.isEmpty(allowedCharsOverride))
            inputFilterList.add(new AllowedCharsInputFilter(allowedCharsOverride));

        InputFilter[] inputFilters = inputFilterList.toArray(new InputFilter[0]);
        textbox.setFilters(inputFilters);

        // Positioned last, after adding, so the parent-type checks in the setters see the real
        // parent.
        UIHelper.setFrameInDip(xLocation, yLocation, fieldWidth, fieldHeight, textbox);

        return textbox;
    }

    /**
     * Divides horizontal padding by 4 and vertical padding by 3, rounding half up; zero or
     * negative padding becomes 0. For example, 16 px left becomes 4, 10 px top becomes 3.33 + 0.5
     * = 3. Each call shrinks the padding again.
     */
    public static void reduceTextViewPadding(TextView textView)
    {
        int paddingLeft = textView.getPaddingLeft() > 0
                ? (int)((textView.getPaddingLeft() / 4.0f) + 0.5f) : 0;
        int paddingRight = textView.getPaddingRight() > 0
            ? (int)((textView.getPaddingRight() / 4.0f) + 0.5f) : 0;
        int paddingTop = textView.getPaddingTop() > 0
                ? (int)((textView.getPaddingTop() / 3.0f) + 0.5f) : 0;
        int paddingBottom = textView.getPaddingBottom() > 0
                ? (int)((textView.getPaddingBottom() / 3.0f) + 0.5f) : 0;

        textView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    /**
     * Zeroes only top and bottom padding and keeps left and right unchanged.
     */
    public static void removeTextViewVerticalPadding(TextView textView)
    {
        textView.setPadding(textView.getPaddingLeft(), 0, textView.getPaddingRight(), 0);
    }

    /**
     * Divides top and bottom padding by 3 with rounding and keeps left and right; 9 px becomes 3
     * px.
     */
    public static void reduceViewVerticalPadding(View view)
    {
        int newTopPadding = view.getPaddingTop() > 0
                ? (int)((view.getPaddingTop() / 3.0f) + 0.5f) : 0;
        int newBottomPadding = view.getPaddingBottom() > 0
                ? (int)((view.getPaddingBottom() / 3.0f) + 0.5f) : 0;

        view.setPadding(view.getPaddingLeft(), newTopPadding , view.getPaddingRight(), newBottomPadding);
    }

    /**
     * Quarters the left padding and zeroes the other three sides; 12 px left becomes 3 px.
     */
    public static void reduceImageButtonPadding(ImageButton imageButton)
    {
        int paddingLeft = imageButton.getPaddingLeft() > 0
                ? (int)((imageButton.getPaddingLeft() / 4.0f) + 0.5f) : 0;

        imageButton.setPadding(paddingLeft, 0, 0, 0);
    }

    /**
     * The parent view of the stepper must be AbsoluteView since the x,y location is supplied
     * @param parentView must be AbsoluteView
     * @param numStepperX
     * @param numStepperY
     * @param numStepperWidth
     * @param numStepperHeight
     * @param fontSize
     * @param minimumValue optional (can be null) - the optional minimum value allowed
     * @param maximumValue optional (can be null) - the optional maximum value allowed
     * @param stepAmount optional (can be null) - the optional step amount set on the stepper
     * @param initialValue optional (can be null) - the optional initial value on the stepper
     */
    public NumberStepper createStepper(ViewGroup parentView,
                                       float numStepperX, float numStepperY,
                                       float numStepperWidth, float numStepperHeight,
                                       float fontSize,
                                       Integer minimumValue, Integer maximumValue,
                                       Integer stepAmount, Integer initialValue,
                                       boolean suppressWarnOnInvalidStepIncrements,
                                       NumberStepper numStepper,
                                       final String questionName)
    {
        // The optional range, step and initial value are applied only to a newly created stepper,
        // each only when non-null. Later calls with an existing stepper only update its frame.
        if (numStepper == null)
        {
            numStepper = new NumberStepper(parentView.getContext(),
                    suppressWarnOnInvalidStepIncrements);
            numStepper.setTextColor(ColorHelper.getEditTextColor());
            numStepper.setTextSize(fontSize);
            if (minimumValue != null)
                numStepper.setMinimum(minimumValue);
            if (maximumValue != null)
                numStepper.setMaximum(maximumValue);
            if (stepAmount != null)
                numStepper.setStepAmount(stepAmount);
            if (initialValue != null)
                numStepper.setCurrentValue(initialValue);

            // Each value change is logged with the question name. The dirty state is set and the
            // stepper is forwarded to the handler while it is still reachable.
            numStepper.setOnValueChangedListener(new NumberStepper.OnValueChangedListener()
            {
                @Override
                public void onValueChange(NumberStepper numberStepper,
                                          int oldValue, int newValue)
                {
                    try
                    {
                        LogUtil.logInformation(TAG, "onValueChange(): User changed number stepper value for"
                                + " questionName='" + questionName + "'"
                                + " from " + oldValue + " to " + newValue);

                        // The handler is looked up on each change, so a collected handler just
                        // leaves the change logged.
                        HandlesDirtyState dirtyStateHandler = _dirtyStateHandler.get();
                        if (dirtyStateHandler != null)
                        {
                            dirtyStateHandler.setDirtyState(true);
                            dirtyStateHandler.stepperPressed(numberStepper);
                        }
                    }
                    catch (Exception ex)
                    {
                        // Any exception from the handler is logged and not rethrown, so it does
                        // not escape the stepper's callback.
                        LogUtil.logException(TAG,
                                "onValueChange(): Error handling NumberStepper value change" +
                                        " for questionName='" + questionName + "'"
                                        + " - " + ex.getMessage(), ex);
                    }
                }
            });

            // Only a stepper created here is added; the frame below is set after adding so the
            // setters see the parent.
            parentView.addView(numStepper);
        }

        // Runs on every call, so relayouts can move and resize an existing stepper.
        UIHelper.setFrameInDip(numStepperX, numStepperY, numStepperWidth, numStepperHeight, numStepper);

        return numStepper;
    }

    public MWAutoCompleteTextView createAutoCompleteTextView(ViewGroup parentView,
                                                             HandlesDirtyState dirtyStateHandler,
                                                             float controlX, float controlY,
                                                             float controlWidth, float controlHeight, float controlTextSize,
                                                             List<String> itemList, Question question,
                                                             boolean isReadOnly, boolean showDoneKeyIfApplicable,
                                                             int dropDownWidth, MWAutoCompleteTextView autoCompleteTextView)
    {
        // The question is required; it supplies the tag, default text, hint, line count and input
        // type.
        if (question == null)
            throw new IllegalArgumentException("question param cannot be null");
        // Read-only if either the caller or the question says so.
        boolean isComboReadOnly = isReadOnly || Bool.isTrue(question.isReadOnly);
        MWAutoCompleteTextView existingTextView = autoCompleteTextView;
        if (autoCompleteTextView == null)
        {
            autoCompleteTextView = new MWAutoCompleteTextView(parentView.getContext(), dirtyStateHandler);
            // The tag is the group name and question name joined by a dot, the same format
            // createCombo and createSegmentedControl use.
            autoCompleteTextView.setTag(question.questionGroupObj.groupName + "." + question.questionName);
            // AutoCompleteTextView applies a threshold of 1 for any value of 0 or below, so
            // suggestions appear after the first typed character.
            autoCompleteTextView.setThreshold(0);
            // A default value that is a real value becomes the text. A combo placeholder becomes
            // the hint, except for the two named questions, which get a fixed hint text.
            if (!TextUtils.isEmpty(question.defaultValue))
            {
                if (!QuestionUtility.isDefaultComboSelectionValue(question.defaultValue))
                    autoCompleteTextView.setText(question.defaultValue);
                else
                {
                    if (question.questionName.equals("insurance type")
                            || question.questionName.equals("2nd insurance type"))
                        autoCompleteTextView.setHint("Type or select payer name");
                    else
                        autoCompleteTextView.setHint(question.defaultValue);
                }
            }
            // A watermark is the hint, in place of any hint set from the default value.
            if (!TextUtils.isEmpty(question.waterMark))
            {
                autoCompleteTextView.setHint(question.waterMark);
            }
            autoCompleteTextView.setTextColor(ColorHelper.getEditTextColor());
            reduceTextViewPadding(autoCompleteTextView);

            if (controlTextSize >= 10)
                autoCompleteTextView.setTypeface(Typeface.DEFAULT_BOLD);

            // One row or fewer, after Util.getValueOrDefault, means single-line with horizontal
            // scrolling; more rows allow wrapping.
            boolean isSingleLine = Util.getValueOrDefault(question.textRowCount) <= 1;
            if (isSingleLine)
            {
                autoCompleteTextView.setSingleLine();
                autoCompleteTextView.setHorizontallyScrolling(true);
            }
            else
            {
                autoCompleteTextView.setSingleLine(false);
                autoCompleteTextView.setHorizontallyScrolling(false);
            }
            autoCompleteTextView.setImeOptions(showDoneKeyIfApplicable
                    ? EditorInfo.IME_ACTION_DONE : EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_DONE);

            autoCompleteTextView.setRawInputType(InputType.TYPE_CLASS_TEXT);
            // The question's input type, such as phone, email or number, replaces the whole input
            // type when one applies.
            Integer overrideInputType = getInputTypeForQuestion(question);
            if (overrideInputType != null)
                autoCompleteTextView.setInputType(overrideInputType);
        }

        // these can change with each control update
        autoCompleteTextView.setTextSize(controlTextSize);
        // replace a black hint color with the app's hint color
        if (autoCompleteTextView.getCurrentHintTextColor() == ColorHelper.getColor(R.color.black))
            autoCompleteTextView.setHintTextColor(ColorHelper.getHintTextColor());

        // This only disables; no branch here calls setEnabled(true), so a control once disabled
        // stays disabled on later calls.
        if (isComboReadOnly)
            autoCompleteTextView.setEnabled(false);

        // The adapter is built from itemList only when the control is created, so later calls
        // ignore itemList.
        if (existingTextView == null)
        {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(parentView.getContext(),
                    R.layout.autocomplete_list_item, itemList);

            autoCompleteTextView.setAdapter(adapter);
            parentView.addView(autoCompleteTextView);

        }

        autoCompleteTextView.setBackgroundResource(R.drawable.segment_button_white);
        applyTextBoxBackgroundStyle(autoCompleteTextView);

        // The drop-down background is reapplied on every call, like the field background above.
        autoCompleteTextView.setDropDownBackgroundResource(android.R.drawable.spinner_dropdown_background);

        // The value is passed straight to setDropDownWidth, which takes pixels or the MATCH_PARENT
        // and WRAP_CONTENT constants.
        autoCompleteTextView.setDropDownWidth(dropDownWidth);

        // An AbsoluteLayout parent receives the full frame; other parents get only width and
        // height.
        if (parentView instanceof AbsoluteLayout)
            UIHelper.setFrameInDip(controlX, controlY, controlWidth, controlHeight, autoCompleteTextView);
        else
        {
            setLayoutWidthInDip(autoCompleteTextView, controlWidth);
            setLayoutHeightInDip(autoCompleteTextView, controlHeight);
        }

        // Reduce the right padding of a newly created control
        if (existingTextView == null && autoCompleteTextView.getPaddingRight() > 0)
        {
            // Truncating 80 percent: 20 px becomes 16 px, 7 px becomes 5 px.
            autoCompleteTextView.setPadding(autoCompleteTextView.getPaddingLeft(), autoCompleteTextView.getPaddingTop(),
                    (int)(autoCompleteTextView.getPaddingRight() * 0.8f), autoCompleteTextView.getPaddingBottom());
        }

        return autoCompleteTextView;
    }

    /**
     * itemList is a comma-separated string of choices. The adapter, initial selection, padding and
     * listener are set only when the spinner is created; later calls only disable it when
     * read-only and update its frame.
     */
    public MWSpinner createCombo(ViewGroup parentView,
                                 float controlX, float controlY,
                                 float controlWidth, float controlHeight,
                                 String itemList, Question question,
                                 boolean isReadOnly, MWSpinner spinner)
    {
        if (question == null)
            throw new IllegalArgumentException("question param cannot be null");
        // Read-only if either the caller or the question says so; this only ever disables the
        // spinner.
        boolean isComboReadOnly = isReadOnly || Bool.isTrue(question.isReadOnly);
        String controlDefaultValue = question.defaultValue;

        MWSpinner existingSpinner = spinner;
        if (spinner == null)
        {
            spinner = new MWSpinner(parentView.getContext());
            spinner.setTag(question.questionGroupObj.groupName + "." + question.questionName);
        }

        if (isComboReadOnly)
            spinner.setEnabled(false);

        if (existingSpinner == null)
        {
            // Items are not trimmed, so "Yes, No" yields "Yes" and " No" with a leading space.
            String[] combVals = itemList.split(",");
            // Duplicates are removed by JavaUtil.removeDuplicates before the adapter is built, so
            // the indexes below refer to the de-duplicated array.
            combVals = JavaUtil.removeDuplicates(combVals);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(parentView.getContext(),
                    R.layout.mwspinner_selected_item, combVals);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);

            // set current selection to the control default value, if defined
            for (int i = 0; i < combVals.length; i++)
            {
                String curVal = combVals[i];
                // Needs an exact, case-sensitive match with question.defaultValue; with no match,
                // the spinner keeps the adapter's default selection.
                if (curVal.equals(controlDefaultValue))
                {
                    spinner.setRawSelection(i);
                    break;
                }
            }
            // Added after the adapter and selection are set, and before the frame so the setters
            // see the AbsoluteLayout parent.
            parentView.addView(spinner);
        }

        if (parentView instanceof AbsoluteLayout)
            UIHelper.setFrameInDip(controlX, controlY, controlWidth, controlHeight, spinner);
        else
        {
            setLayoutWidthInDip(spinner, controlWidth);
            setLayoutHeightInDip(spinner, controlHeight);
        }

        // Padding and listener are set only on creation, so repeated calls neither shrink the
        // padding again nor stack listeners.
        if (existingSpinner == null)
        {
            // Reduce the right padding of a newly created control
            if (spinner.getPaddingRight() > 0)
            {
                spinner.setPadding(spinner.getPaddingLeft(), spinner.getPaddingTop(),
                        (int) (spinner.getPaddingRight() * 0.8f), spinner.getPaddingBottom());
            }

            // A final copy lets the anonymous listener refer to this spinner.
            final MWSpinner newCombo = spinner;
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view,
                                           int position, long id)
                {
                    try
                    {
                        // Selection is logged and reported only while the handler is reachable.
                        // getComboValue turns placeholder items into null before they are passed
                        // to setSelection.
                        HandlesDirtyState dirtyStateHandler = _dirtyStateHandler.get();
                        if (dirtyStateHandler != null)
                        {
                            LogUtil.logInformation(TAG, "onItemSelected(): User selected '"
                                    + newCombo.getSelectedItem().toString() + "' in ComboBox '"
                                    + newCombo.getTag() + "'");
                            dirtyStateHandler.setDirtyState(true);
                            dirtyStateHandler.setSelection(getComboValue(newCombo), newCombo);
                        }
                    }
                    catch (Exception ex)
                    {
                        LogUtil.logException(TAG, "onItemSelected(): Error handling MWSpinner item selection" +
                                " for ComboBox '" + newCombo.getTag() + "'" +
                                " - " + ex.getMessage(), ex);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {
                    // not applicable
                }
            });
        }

        return spinner;
    }

    /**
     * Returns the text value, or null if text was not defined in combo,
     * i.e. "select" or "please select" items.
     * @param comboBox
     */
    public static String getComboValue(MWSpinner comboBox)
    {
        // Same rules as getSpinnerValue: an empty string for no spinner or no selection, null for
        // the placeholder items in any case, otherwise the item text.
        String value = comboBox != null && comboBox.getSelectedItem() != null ?
                comboBox.getSelectedItem().toString() : "";

        if (!TextUtils.isEmpty(value))
        {
            String valueLower = value.toLowerCase();
            if (valueLower.equals("select") || valueLower.equals("please select"))
                value = null;
        }

        return value;
    }

    /**
     * The value is trimmed and compared with each trimmed adapter item, so " Yes" matches "Yes ".
     * The first match is selected with setRawSelection; no match, or an empty adapter, leaves the
     * selection unchanged.
     */
    public static void setComboValue(MWSpinner comboBox, String value)
    {
        value = value.trim();
        if (comboBox != null && comboBox.getAdapter() != null && comboBox.getAdapter().getCount() > 0)
        {
            SpinnerAdapter adapter = comboBox.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++)
            {
                // Adapter items must be Strings, as the adapters built in createCombo are.
                String curSelectVal = (String)adapter.getItem(i);
                if (curSelectVal.trim().equals(value))
                {
                    comboBox.setRawSelection(i);
                    break;
                }
            }
        }
    }

    /**
     * A new control gets a tag, a dirty-marking click listener, its two labels, its font size,
     * read-only state, parent and default value. Every call updates its frame. Any exception is
     * wrapped in MEHRException.
     */
    public SegmentedControl createSegmentedControl(ViewGroup parentView,
                                                   float segmentedControlX, float segmentedControlY,
                                                   float segmentedControlWidth, float segmentedControlHeight,
                                                   float segmentedControlFontSize,
                                                   boolean isReadOnly, Question question,
                                                   SegmentedControl segmentedControl, Context appContext)
    {
        try
        {
            SegmentedControl existingControl = segmentedControl;
            if (segmentedControl == null)
            {
                // Constructed with the supplied appContext rather than the parent's context.
                segmentedControl = new SegmentedControl(appContext);
                segmentedControl.setTag(question.questionGroupObj.groupName + "." + question.questionName);
            }

            if (existingControl == null)
            {
                // A fresh listener is added once per created control; it only marks the form
                // dirty.
                View.OnClickListener pressListener = button_OnClickListener();
                segmentedControl.addOnClickListener(pressListener);

                if (!TextUtils.isEmpty(question.segmentedControlValues))
                {
                    String[] segmentedControlValues = question.segmentedControlValues.split(",");
                    // Only the first two comma-separated parts are used; "Yes,No" gives "Yes" and
                    // "No". A value without a comma makes index 1 throw, which the catch below
                    // wraps in MEHRException.
                    segmentedControl.setTextValues(segmentedControlValues[0], segmentedControlValues[1]);
                }

                segmentedControl.setTextSize(segmentedControlFontSize);

                if (isReadOnly)
                    segmentedControl.setEnabled(false);

                parentView.addView(segmentedControl);

                // The default value is applied once, after the control is added to its parent.
                setSegmentedValue(segmentedControl, question.defaultValue);

            }

            UIHelper.setFrameInDip(segmentedControlX, segmentedControlY, segmentedControlWidth, segmentedControlHeight, segmentedControl);

            return segmentedControl;
        }
        catch (Exception ex)
        {
            // Keeps the original exception as the cause, so its stack trace is not lost.
            throw new MEHRException("Error creating segmented control - " + ex.getMessage(), ex);
        }
    }

    /**
     * Returns a new listener that marks the form dirty when the handler is still reachable and
     * logs, rather than rethrows, any exception.
     */
    private View.OnClickListener button_OnClickListener()
    {
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                try
                {
                    HandlesDirtyState dirtyStateHandler = _dirtyStateHandler.get();
                    if (dirtyStateHandler != null)
                        dirtyStateHandler.setDirtyState(true);
                }
                catch (Exception ex)
                {
                    LogUtil.logException(TAG, "onClick(): Error handling button press" +
                            " - " + ex.getMessage(), ex);
                }
            }
        };
    }

    /**
     * A null or empty value passes null to setValue; anything else is converted by
     * Bool.booleanFromString.
     */
    public static void setSegmentedValue(SegmentedControl sgCtrl, String value)
    {
        Boolean isTrue = null;
        if (!TextUtils.isEmpty(value))
             isTrue = Bool.booleanFromString(value);
        sgCtrl.setValue(isTrue);
    }

    public DateTimeTextPicker createDateField(ViewGroup parentView,
                              float dateFieldX, float dateFieldY,
                              float dateFieldWidth, float dateFieldHeight,
                              float dateFieldFontSize,
                              boolean isReadOnly, Question question,
                              DateTimeTextPicker dateTimeTextPicker, Context appContext)
    {
        if (dateTimeTextPicker == null)
        {
            // A style of exactly "showTime" gives a date-and-time picker; any other style gives a
            // date-only picker.
            DateTimeTextPicker.Type pickerType = question.style.equals("showTime")
                    ? DateTimeTextPicker.Type.DATE_TIME : DateTimeTextPicker.Type.DATE_ONLY;

            // The picker gets the weak reference itself, so it shares this instance's handler
            // without holding it strongly.
            dateTimeTextPicker = new DateTimeTextPicker(appContext, pickerType, _dirtyStateHandler);

            dateTimeTextPicker.setTag(question.questionGroupObj.groupName + "." + question.questionName);
            // The default values "current time" and "now" set the picker to the current moment,
            // only when the picker is created.
            if (   !TextUtils.isEmpty(question.defaultValue)
                    && (question.defaultValue.equals("current time") || question.defaultValue.equals("now")))
                dateTimeTextPicker.setDateTime(new Date());

            parentView.addView(dateTimeTextPicker);
        }

        // Text color and size are reapplied on every call, along with the frame below.
        dateTimeTextPicker.setTextColor(ColorHelper.getEditTextColor());
        dateTimeTextPicker.setTextSize(dateFieldFontSize);

        // This only disables the picker when read-only and never re-enables it.
        if (isReadOnly)
            dateTimeTextPicker.setEnabled(false);


        UIHelper.setFrameInDip(dateFieldX, dateFieldY, dateFieldWidth, dateFieldHeight, dateTimeTextPicker);

        return dateTimeTextPicker;
    }

    public DateTimeTextPicker createTimeField(ViewGroup parentView,
                              float timeFieldX, float timeFieldY,
                              float timeFieldWidth, float timeFieldHeight,
                              float timeFieldFontSize,
                              boolean isReadOnly, Question question,
                              DateTimeTextPicker dateTimeTextPicker, Context appContext,
                              String timeTextFieldPlaceHolder)
    {
        if (dateTimeTextPicker == null)
        {
            // Always a time-only picker; the default value "current time" or "now" sets it to the
            // current moment, as in createDateField.
            DateTimeTextPicker.Type pickerType = DateTimeTextPicker.Type.TIME_ONLY;

            dateTimeTextPicker = new DateTimeTextPicker(appContext, pickerType, _dirtyStateHandler);

            if (   !TextUtils.isEmpty(question.defaultValue)
                && (question.defaultValue.equals("current time") || question.defaultValue.equals("now")))
                dateTimeTextPicker.setDateTime(new Date());

            parentView.addView(dateTimeTextPicker);
        }

        dateTimeTextPicker.setTextColor(ColorHelper.getEditTextColor());
        dateTimeTextPicker.setTextSize(timeFieldFontSize);

        if (isReadOnly)
            dateTimeTextPicker.setEnabled(false);

        UIHelper.setFrameInDip(timeFieldX, timeFieldY, timeFieldWidth, timeFieldHeight, dateTimeTextPicker);

        return dateTimeTextPicker;
    }

    /**
     * Walks up the ancestors and returns the first whose class equals parentViewClass exactly, so
     * subclasses do not match. Returns null when no ancestor matches.
     */
    public static ViewGroup getParentOfType(Class<? extends ViewGroup> parentViewClass, View view)
    {
        ViewParent parent = view.getParent();
        while (parent != null)
        {
            if (parent.getClass().equals(parentViewClass))
                return (ViewGroup)parent;

            if (App.LogToConsole)
                Log.d(TAG, "getParentOfType(): parent.getClass()=" + parent.getClass()
                        + ", checking next level up..");
            parent = parent.getParent();
        }
        return null;
    }

    /**
     * Labels fill rows from left to right, maxNumberOfColumns per row. Each column starts at 60
     * dip and grows to its widest label plus padding. The widths then shrink or grow so their
     * total, plus the gaps, matches availableWidth.
     */
    public static float[] calculateColumnWidths(int rowCount, List<String> controlLabelList,
                                                float availableWidth, int maxNumberOfColumns,
                                                float horizontalPadding)
    {
        List<Float> columnWidthList = new ArrayList<>();
        // width is in dip
        float defaultColumnWidth = 60;
        for (int c = 0; c < maxNumberOfColumns; c++)
            columnWidthList.add(defaultColumnWidth);

        // find maximum width in each column
        int totalNumberOfItems = controlLabelList.size();
        // With 7 labels in 3 columns, rows start at indexes 0, 3 and 6, and the last row covers
        // only column 0, since min(3, 7 - 6) = 1. Rows past the labels give a count of 0 or less
        // and are skipped.
        for (int r = 0; r < rowCount; r++)
        {
            int startGroupIndex = r * maxNumberOfColumns;
            int endGroupIndex = Math.min(maxNumberOfColumns,  totalNumberOfItems - startGroupIndex);
            for (int c = 0; c < endGroupIndex; c++)
            {
                String controlText = controlLabelList.get(startGroupIndex + c);
                SizeF stringSize = getStringSize(controlText);
                float columnWidth = columnWidthList.get(c);
                float adjustedColumnWidth = stringSize.width +  horizontalPadding;
                if (adjustedColumnWidth > columnWidth)
                    columnWidthList.set(c, adjustedColumnWidth);
            }
        }

        // Gaps only between columns, so 3 columns reserve 2 times 7 = 14 dip.
        float totalButtonSeparationPadding =
                (maxNumberOfColumns * UIHelper.WIDTH_BETWEEN_BUTTONS) - UIHelper.WIDTH_BETWEEN_BUTTONS;

        float columnWidthTotal = 0;
        for (float columnWidth : columnWidthList)
            columnWidthTotal += columnWidth;

        float totalWidth = columnWidthTotal + totalButtonSeparationPadding;

        // Shrink the last column if too wide, otherwise spread the extra width over the columns
        if (totalWidth > availableWidth)
        {
            // The last column absorbs the whole overflow. Widths 60, 80 and 100 plus 14 dip of
            // gaps give 254; with 240 available, the last column becomes 86 and the total matches
            // exactly.
            int columnToShrinkIndex = maxNumberOfColumns - 1;
            float currentWidth = columnWidthList.get(columnToShrinkIndex);
            columnWidthList.set(columnToShrinkIndex, currentWidth - (totalWidth - availableWidth));
        }
        else if (totalWidth < availableWidth)
        {
            // Spare width is handed out 1 dip at a time to the currently narrowest column, so
            // narrow columns catch up before wide ones grow.
            float extraWidth = availableWidth - totalWidth;
            // The float bound runs the loop ceil(extraWidth) times, so 2.5 dip of spare width adds
            // 3 dip.
            for (int c = 0; c < extraWidth; c++)
            {
                // find minimum column width and increase it by 1 point
                float minimumWidth = 300;
                // Columns of 300 dip or more never count as narrowest; if every column is that
                // wide, column 0 receives the increments.
                int minimumColumnIndex = 0;
                int currentColumnIndex = 0;
                for (float columnWidth : columnWidthList)
                {
                    if (columnWidth < minimumWidth)
                    {
                        minimumColumnIndex = currentColumnIndex;
                        minimumWidth = columnWidth;
                    }
                    currentColumnIndex++;
                }
                columnWidthList.set(minimumColumnIndex, columnWidthList.get(minimumColumnIndex) + 1);
            }
        }
        return JavaUtil.convertToFloatArray(columnWidthList);
    }

    /**
     * Runs one pass. If that pass dropped a column, rowCount is recomputed and a second pass runs
     * on the same list. The second pass's result is not checked, so no third pass runs. Both
     * IntRef arguments are updated in place for the caller.
     */
    public static float[] calculateColumnWidths(IntRef rowCount,
                                                List<String> controlLabelList,
                                                float availableWidth,
                                                IntRef maxNumberOfColumns,
                                                float horizontalPadding)
    {
        List<Float> columnWidthList = new ArrayList<>();
        // width is in dip
        float defaultColumnWidth = 60;
        for (int c = 0; c < maxNumberOfColumns.getInt(); c++)
            columnWidthList.add(defaultColumnWidth);

        // Returns true only when the first pass removed the last column instead of fitting the
        // widths.
        boolean reduceNumberOfColumnsAndTryAgain =
                calculateColumnWidths(rowCount.getInt(), controlLabelList, availableWidth,
                        maxNumberOfColumns, horizontalPadding, columnWidthList);
        if (reduceNumberOfColumnsAndTryAgain)
        {
            int totalNumberOfControlLabels = controlLabelList.size();
            // Rows are recounted for the reduced column count: 5 labels in 2 columns need
            // ceil(2.5) = 3 rows.
            int updatedRowCount = (int)(Math.ceil(totalNumberOfControlLabels / (double)maxNumberOfColumns.getInt()));
            rowCount.setInt(updatedRowCount);
            // The list keeps the widths from the first pass, and the pass only ever raises them
            // from there.
            calculateColumnWidths(rowCount.getInt(), controlLabelList, availableWidth,
                    maxNumberOfColumns, horizontalPadding, columnWidthList);
        }
        return JavaUtil.convertToFloatArray(columnWidthList);
    }

    /**
     *
     * @param rowCount
     * @param controlLabelList list of buttons and radio button labels
     * @param availableWidth
     * @param maxNumberOfColumns this value will be modified if more than one button is required and none can be made smaller
     * @param horizontalPadding
     * @param columnWidthList modified with column width calculations
     * @return true if the number of columns was reduced and the calculation should be repeated
     */
    private static boolean calculateColumnWidths(int rowCount,
                                                List<String> controlLabelList,
                                                float availableWidth,
                                                IntRef maxNumberOfColumns,
                                                float horizontalPadding,
                                                List<Float> columnWidthList)
    {
        // find maximum width in each column
        int totalNumberOfItems = controlLabelList.size();
        // Mutates columnWidthList and possibly maxNumberOfColumns. Widths only grow in this loop,
        // so a list reused from an earlier pass keeps its larger values.
        for (int row = 0; row < rowCount; row++)
        {
            int startGroupIndex = row * maxNumberOfColumns.getInt();
            int endGroupIndex = Math.min(maxNumberOfColumns.getInt(),  totalNumberOfItems - startGroupIndex);
            for (int col = 0; col < endGroupIndex; col++)
            {
                String controlText = controlLabelList.get(startGroupIndex + col);
                SizeF stringSize = getStringSize(controlText);
                float columnWidth = columnWidthList.get(col);
                float adjustedColumnWidth = stringSize.width +  horizontalPadding;
                if (adjustedColumnWidth > columnWidth)
                    columnWidthList.set(col, adjustedColumnWidth);
            }
        }

        float totalButtonSeparationPadding =
                (maxNumberOfColumns.getInt() * UIHelper.WIDTH_BETWEEN_BUTTONS) - UIHelper.WIDTH_BETWEEN_BUTTONS;

        float columnWidthTotal = 0;
        for (float columnWidth : columnWidthList)
            columnWidthTotal += columnWidth;

        float totalWidth = columnWidthTotal + totalButtonSeparationPadding;

        boolean reduceNumberOfColumnsAndTryAgain = false;
        // Drop a column (or shrink the only one) if too wide, otherwise spread the extra width over the columns
        if (totalWidth > availableWidth)
        {
            // With more than one column, the last column is dropped and true is returned so the
            // caller can regroup the labels.
            if (maxNumberOfColumns.getInt() > 1)
            {
                // The column count is decremented first, so the new count is also the index of the
                // column to remove.
                maxNumberOfColumns.setInt(maxNumberOfColumns.getInt() - 1);
                // remove the last column
                columnWidthList.remove(maxNumberOfColumns.getInt());
                reduceNumberOfColumnsAndTryAgain = true;
            }
            else
            {
                // With a single column there are no gaps, so shrinking it by the overflow leaves
                // it exactly availableWidth wide.
                int columnToShrinkIndex = maxNumberOfColumns.getInt() - 1;
                float currentWidth = columnWidthList.get(columnToShrinkIndex);
                columnWidthList.set(columnToShrinkIndex, currentWidth - (totalWidth - availableWidth));
            }
        }
        else if (totalWidth < availableWidth)
        {
            // Same 1-dip distribution to the narrowest column as the public overload, with the
            // same 300 dip ceiling on what counts as narrowest.
            float extraWidth = availableWidth - totalWidth;
            for (int c = 0; c < extraWidth; c++)
            {
                // find minimum column width and increase it by 1 point
                float minimumWidth = 300;
                int minimumColumnIndex = 0;
                int currentColumnIndex = 0;
                for (float columnWidth : columnWidthList)
                {
                    if (columnWidth < minimumWidth)
                    {
                        minimumColumnIndex = currentColumnIndex;
                        minimumWidth = columnWidth;
                    }
                    currentColumnIndex++;
                }
                columnWidthList.set(minimumColumnIndex, columnWidthList.get(minimumColumnIndex) + 1);
            }
        }
        return reduceNumberOfColumnsAndTryAgain;
    }

    /**
     * Multiplies by the display density and adds 0.5 before truncating, which rounds non-negative
     * values to the nearest pixel. Negative values truncate toward zero instead: -1 dip at density
     * 2.0 gives -1.5, which becomes -1.
     */
    public static int dipToPixels(float dipValue)
    {
        Resources r = App.AppContext.getResources();
        return (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue,
                r.getDisplayMetrics()) + 0.5f);
    }

    /**
     *
     * @param pixelValue
     * @return a dip value in logical points, a device independent "points" value
     */
    public static float pixelsToDip(int pixelValue)
    {
        return pixelsToDip((float)pixelValue);
    }

    /**
     * Divides by the density with no rounding, so 45 px at density 2.0 gives 22.5 dip.
     */
    public static float pixelsToDip(float pixelValue)
    {
        Resources r = App.AppContext.getResources();
        return pixelValue / r.getDisplayMetrics().density;
    }

    /**
     * Goes through whole pixels: points are truncated to pixels first, then divided by the
     * density.
     */
    public static float widthPointsToDip(float points)
    {
        return pixelsToDip(widthPointsToPixels(points));
    }

    public static float heightPointsToDip(float points)
    {
        return pixelsToDip(heightPointsToPixels(points));
    }

    public static int widthPointsToPixels(float points)
    {
        Resources r = App.AppContext.getResources();
        // Points are 1/72 inch, scaled by the horizontal dpi and truncated; 36 pt at an xdpi of
        // 320 gives 160 px.
        return (int)((points / 72) * r.getDisplayMetrics().xdpi);
    }

    /**
     * Same as the width version but with the vertical dpi, which can differ from xdpi on some
     * displays.
     */
    public static int heightPointsToPixels(float points)
    {
        Resources r = App.AppContext.getResources();
        return (int)((points / 72) * r.getDisplayMetrics().ydpi);
    }

    /**
     *
     * @param dipValue
     * @return value in points - 72 pts per inch
     */
    public static float dipToHeightPoints(float dipValue)
    {
        // Rounds to pixels first: 160 dip at density 2.0 gives 320 px, which at a ydpi of 320 is
        // 72 points.
        return pixelsToHeightPoints(dipToPixels(dipValue));
    }

    public static float pixelsToHeightPoints(int pixelValue)
    {
        Resources r = App.AppContext.getResources();
        // Exact division with no rounding: pixels times 72 over the vertical dpi.
        return ((float)pixelValue * 72) / r.getDisplayMetrics().ydpi;
    }

    public static void useBoldfaceIfApplicable(TextView textView, float textSize)
    {
        // The same size-10 bold threshold as the create methods. A null typeface with BOLD selects
        // the default family in bold and replaces any custom family.
        if (textSize >= 10)
            textView.setTypeface(null, Typeface.BOLD);
    }

    /**
     *
     * @param question
     * @return null if can be any input, otherwise returns a specific input type, that EditText requires
     */
    public static Integer getInputTypeForQuestion(Question question)
    {
        // Checked in priority order: numeric answers, then the email name, phone, personal names,
        // DOB and street address. A question matching none, or with a null name and no numeric
        // flag, returns null so the caller keeps plain text input.
        Integer overrideInputType = null;
        // Numeric answers get a number keyboard with a decimal point, whatever the question name.
        if (Bool.isTrue(question.numberResponse))
            overrideInputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
        else
        {
            if (question.questionName != null)
            {
                // The name checks are case-sensitive exact matches, except the phone check, which
                // lowercases the name, and the street-address check, which tests a prefix.
                if (question.questionName.equals("email"))
                    overrideInputType = InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                else if (question.style != null && question.style.equals("phone")
                        || question.questionName.toLowerCase().contains("phone"))
                {
                    // Reached when the style is "phone" or the lowercased name contains "phone";
                    // && binds before ||, so "cellPhone" matches even with a null style.
                    overrideInputType = InputType.TYPE_CLASS_PHONE;
                }
                else if (question.questionName.equals("firstName")
                        || question.questionName.equals("middleName")
                        || question.questionName.equals("lastName")
                        || question.questionName.equals("preferredName")
                        || question.questionName.equals("maiden name"))
                    overrideInputType = InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_PERSON_NAME;
                else if (question.questionName.equals("DOB"))
                {
                    // Date input for this exact name; other date questions use DateTimeTextPicker
                    // instead.
                    overrideInputType = InputType.TYPE_CLASS_DATETIME
                        | InputType.TYPE_DATETIME_VARIATION_DATE;
                }
                else if (question.questionName.startsWith("streetAddress"))
                {
                    // Any name beginning with "streetAddress", such as a numbered second line,
                    // gets the postal address keyboard.
                    overrideInputType = InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS;
                }
            }
        }
        return overrideInputType;
    }

    /**
     * Compares the app's screen height in dip with the 320 dip threshold, inclusive.
     */
    public static boolean isScreenShort(Context context)
    {
        float heightInDp = DeviceUtil.getAppScreenHeightInDip(context);
        return heightInDp <= SHORT_SCREEN_HEIGHT_IN_DIP;
    }

    /**
     * Compares the app's screen width in dip with the 700 dip threshold, inclusive.
     */
    public static boolean isScreenNarrow(Context context)
    {
        float widthInDip = DeviceUtil.getAppScreenWidthInDip(context);
        return widthInDip <= NARROW_SCREEN_WIDTH_IN_DIP;
    }

    /**
     * Does nothing when the view has no parent or the parent is not a ViewGroup.
     */
    public static void removeFromParent(View view)
    {
        if (view.getParent() != null && view.getParent() instanceof ViewGroup)
            ((ViewGroup)view.getParent()).removeView(view);
    }

    /**
     * Adjusts location of siblings (in Absolute Layout) that follow behind this view
     * @param view - must be child of an AbsoluteLayout
     * @param yToAdjust - amount to move subsequent views in dip; negative moves views up
     */
    public static void adjustLayoutYofSiblingsThatFollow(View view, float yToAdjust)
    {
        // Shifts every sibling after this view in child order, not by y position, so views drawn
        // above it are moved only if they were added later. Each sibling must take AbsoluteLayout
        // params, and a y of 40 dip with an adjustment of -10 becomes 30 dip.
        int indexOfThisView = getIndexOfChildView(view);
        ViewGroup parent = (ViewGroup)view.getParent();
        for (int i = indexOfThisView + 1; i < parent.getChildCount(); i++)
        {
            View viewToMove = parent.getChildAt(i);
            // Each move is a round trip from pixels to dip and back, rounded to the nearest pixel.
            UIHelper.setLayoutYinDip(viewToMove, getLayoutYInDip(viewToMove) + yToAdjust);
        }
    }

    /**
     * Compares children by identity and throws MEHRException when the view is missing from its
     * parent's children; the view must have a ViewGroup parent.
     */
    public static int getIndexOfChildView(View view)
    {
        ViewGroup parent = (ViewGroup)view.getParent();

        int indexOfView = -1;
        for (int i = 0; i < parent.getChildCount(); i++)
        {
            View child = parent.getChildAt(i);
            if (child == view)
            {
                indexOfView = i;
                break;
            }
        }
        if (indexOfView == -1)
            throw new MEHRException("Could not locate child view in its parent's children for child " + view);
        return indexOfView;
    }

    /**
     * Records the view's window y now, then scrolls after pending work on the message queue has
     * run. The scroll aims to place the view at that same window y again after layout changes.
     * Views without a NestedScrollView ancestor are left alone.
     */
    public static void scrollToView(final View view)
    {
        if (view == null)
            throw new IllegalArgumentException("view param is null");

        // Captured before posting, so the target is where the view was at call time rather than
        // after the layout that follows.
        final int yOffset = getYonScreen(view);

        // scroll later from the message queue
        Handler handler = new Handler();
        // A Handler created without a Looper posts to the calling thread's Looper, so this must
        // run on a Looper thread, normally the main thread.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                IntRef outViewTop = new IntRef(0);
                NestedScrollView scrollPane = findNestedScrollViewAncestor(view, outViewTop);

                if (scrollPane == null)
                    return;

                // The view's top inside the scroll content, minus its original window y, plus the
                // scroll view's own window y. With a view top of 900, an original y of 300 and a
                // pane at y 100, the scroll goes to 700.
                scrollPane.scrollTo(0, outViewTop.getInt() - yOffset + getYonScreen(scrollPane));
            }
        });
    }

    /**
     * Only the vertical part of the window location is returned.
     */
    private static int getYonScreen(View view)
    {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return location[1];
    }

    /**
     *
     * @param view
     * @param outViewTop - receives the sum of the tops of the view and its ancestors below the scroll view
     * @return the nearest NestedScrollView ancestor, or null if there is none
     */
    private static NestedScrollView findNestedScrollViewAncestor(View view, IntRef outViewTop)
    {
        if (view == null)
            throw new IllegalArgumentException("view param is null");

        // Sums the view's top and the top of each ancestor below the scroll view; a view at 30
        // inside a layout at 200 inside content at 0 gives 230.
        int viewTopInParentScroll = view.getTop();
        ViewParent parent = view.getParent();
        NestedScrollView scrollableParent = null;
        // The loop stops at the first NestedScrollView; without one, it sums every ancestor up to
        // the root and returns null.
        while (parent != null)
        {
            if (parent instanceof NestedScrollView)
            {
                scrollableParent = (NestedScrollView)parent;
                break;
            }
            // Non-View parents, such as the view root at the top of the hierarchy, add nothing to
            // the sum.
            if (parent instanceof View)
                viewTopInParentScroll += ((View)parent).getTop();
            parent = parent.getParent();
        }

        // The sum is written even when no scroll view was found, though callers then ignore it.
        outViewTop.setInt(viewTopInParentScroll);
        return scrollableParent;
    }

    /**
     * Posts focus-from-touch to the current thread's Looper so it runs after pending layout.
     */
    public static void delayedMoveToView(View view)
    {
        if (view == null)
            throw new IllegalArgumentException("view param is null");

        Handler handler = new Handler();
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Focusing from touch also puts the window into touch mode.
                boolean isSuccess = view.requestFocusFromTouch();
                if (App.LogToConsole)
                    Log.d(TAG, "run(): requestFocusFromTouch()=" + isSuccess
                            + ", view.isInTouchMode()=" + view.isInTouchMode());

                // A button that took focus has it cleared again right away, so it does not stay
                // focused.
                if (isSuccess && view instanceof Button)
                    view.clearFocus();
            }
        });
    }

    /**
     * Must be called on the main thread, otherwise MEHRException is thrown. The focus request is
     * posted so it runs after pending layout, and any exception inside it is logged rather than
     * thrown.
     */
    public static void delayedRequestFocus(final View view)
    {
        if (view == null)
            throw new IllegalArgumentException("view param is null");

        if (!Util.isMainThread())
            throw new MEHRException("delayedRequestFocus() must be called from main thread");

        Handler handler = new Handler();
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    boolean isSuccess = view.requestFocus();
                    if (App.LogToConsole)
                        Log.d(TAG, "delayedRequestFocus(): requestFocus()=" + isSuccess);

                    // As in delayedMoveToView, a button that took focus has it cleared again.
                    if (isSuccess && view instanceof Button)
                        view.clearFocus();
                }
                catch (Exception ex)
                {
                    LogUtil.logException(TAG, "delayedRequestFocus(): ERROR - "
                            + ex.getMessage(), ex);
                }
            }
        });
    }

    /**
     * getDimension returns pixels as a float; dividing by the density gives the resource's value
     * back in dip.
     */
    public static float getActivityHorizontalMarginInDip()
    {
        return pixelsToDip(App.AppContext.getResources().getDimension(R.dimen.activity_horizontal_margin));
    }

    /**
     * Converts the thumbnail width dimension from pixels to dip in the same way.
     */
    public static float getDocumentItemWidthInDip()
    {
        return pixelsToDip(App.AppContext.getResources().getDimension(R.dimen.document_thumbnail_display_width));
    }

    /**
     *
     * @param viewId id of the view to resize to the app screen size
     * @param activity
     * @param subtractStatusBar subtract the status bar height from the view height
     */
    public static void resizeViewToScreenSize(int viewId, Activity activity, boolean subtractStatusBar)
    {
        // Edits the existing params object with the app screen size in pixels. It does not call
        // setLayoutParams, so the size applies when the view is next laid out, and the view must
        // already have params.
        Point size = DeviceUtil.getAppScreenSizeInPixels(activity);

        View view = activity.findViewById(viewId);
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.width = size.x;
        lp.height = size.y;

        // When subtractStatusBar is set, the status bar height is subtracted from the height only.
        if (subtractStatusBar)
        {
            int statusBarHeight = DeviceUtil.getStatusBarHeightInPixels(activity);
            lp.height -= statusBarHeight;
        }
    }

    /**
     *
     * @param viewId of the ImageView containing the image
     * @param activity
     */
    public static void resizeBackgroundLogoView(int viewId, Activity activity)
    {
        // Landscape means width strictly greater than height, so a square screen is sized as
        // portrait.
        Point size = DeviceUtil.getAppScreenSizeInPixels(activity);
        boolean isLandscape = size.x > size.y;

        ImageView imageView = (ImageView) activity.findViewById(viewId);
        ViewGroup.LayoutParams lp = imageView.getLayoutParams();
        if (isLandscape)
        {
            // Landscape uses half the width and a third of the height left after the status bar;
            // 2000 by 1200 px with a 60 px bar gives 1000 by 380.
            lp.width = size.x / 2;
            int statusBarHeight = DeviceUtil.getStatusBarHeightInPixels(activity);
            lp.height = (size.y - statusBarHeight) / 3;
        }
        else
        {
            // Portrait sets only the width and leaves the height unchanged. Integer division comes
            // first, so 1080 gives 720 and 1000 gives 666.
            lp.width = size.x / 3 * 2;
        }
    }

    /**
     * Looks up the view with id toolbar and installs it as the support action bar; this must run
     * before setToolbarTitle so that getSupportActionBar returns it.
     */
    public static void useToolbarAsActionBar(AppCompatActivity activity)
    {
        Toolbar myToolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        activity.setSupportActionBar(myToolbar);
    }

    public static void setToolbarTitle(AppCompatActivity activity)
    {
        ActionBar actionBar = activity.getSupportActionBar();

        // Uses the action bar's current title, or the displayed app name when no action bar is
        // installed.
        String activityName = actionBar != null
                ? String.valueOf(actionBar.getTitle())
                : activity.getString(R.string.displayed_app_name);

        // The app version is appended after " v".
        String title = activityName + " v" + App.getAppVersion();
        // The action bar's own title is blanked so the text appears only once, in the separate
        // toolbar_title TextView.
        if (actionBar != null)
            // blank out the default ActionBar title
            actionBar.setTitle("");
        else
        {
            LogUtil.logWarning(TAG, "setToolbarTitle(): WARNING - getSupportActionBar() returned null!");
        }

        ((TextView)activity.findViewById(R.id.toolbar_title)).setText(title);
    }

    public ImageButton createPhotoButton(ViewGroup parentContainer, Frame frame,
                                         View.OnClickListener buttonClickListener,
                                         View possibleView, Question question)
    {
        ImageButton imageButton;
        // A passed view must be an ImageButton; it is only re-framed, and added when
        // parentContainer is not already its parent. Its image, tag and listener stay as they are.
        if (possibleView != null)
        {
            imageButton = (ImageButton) possibleView;
            // update frame
            UIHelper.setFrameInDip(frame, imageButton);
            // An identity comparison: the same parent means no second add.
            if (possibleView.getParent() != parentContainer)
                parentContainer.addView(imageButton);
        }
        else
        {
            // A new button is tagged with the question's uniqueID, framed before adding so the
            // setters create AbsoluteLayout params, and stretched to fill its frame with no
            // background or padding.
            imageButton = new ImageButton(parentContainer.getContext());
            imageButton.setTag(question.uniqueID);
            UIHelper.setFrameInDip(frame, imageButton);
            imageButton.setImageResource(getChooseDocumentDrawable(question));
            imageButton.setBackground(null);
            imageButton.setPadding(0, 0, 0, 0);
            imageButton.setScaleType(ImageView.ScaleType.FIT_XY);
            // The listener is optional and attached only to a newly created button.
            if(buttonClickListener != null)
                imageButton.setOnClickListener(buttonClickListener);

            parentContainer.addView(imageButton);
        }

        return imageButton;
    }

    public static int getChooseDocumentDrawable(Question question)
    {
        if (question == null)
            throw new IllegalArgumentException("question is null");
        int drawableImageId;
        // A question named exactly "document" gets the add-document image, any other gets the
        // take-photo image. The App flag checked here selects the blue variant of each.
        if (App.IsMHealthCare)
            drawableImageId = question.questionName.equals("document")
                    ? R.drawable.add_document_blue : R.drawable.takephoto_blue;
        else
            drawableImageId = question.questionName.equals("document")
                    ? R.drawable.add_document : R.drawable.takephoto;
        return drawableImageId;
    }

    /**
     * Returns the dimension resource in pixels as a float, scaled for the current density.
     */
    public static float getDimension(int dimenResourceId)
    {
        return App.AppContext.getResources().getDimension(dimenResourceId);
    }

    public static Bitmap loadScaledDownBackgroundImage(Activity activity, int viewId, int imageResourceId)
    {
        ImageView imageView = (ImageView) activity.findViewById(viewId);
        ViewGroup.LayoutParams viewLayoutParams = imageView.getLayoutParams();
        Bitmap bitmap = null;
        try
        {
            // The bitmap is decoded against the view's layout width and height in pixels, so the
            // view must already have params.
            bitmap = ImageUtil.decodeBitmapFromResource(imageResourceId,
                    viewLayoutParams.width, viewLayoutParams.height);
            imageView.setImageBitmap(bitmap);
        }
        catch (OutOfMemoryError ex)
        {
            LogUtil.logException(TAG, "loadScaledDownBackgroundImage():"
                            + " OutOfMemoryError loading background for " + activity.getLocalClassName(),
                    ex);

            // On OutOfMemoryError, after the gc request the view shows the solid background color
            // instead and null is returned, so callers must handle a missing bitmap.
            System.gc();
            imageView.setBackgroundColor(ColorHelper.getLayoutSolidBackground());
            return null;
        }
        return bitmap;
    }

    /**
     * Integer division drops the remainder; 1536 bytes gives "1K".
     */
    private static String toKiB(long sizeInBytes)
    {
        return sizeInBytes / 1024 + "K";
    }

    /**
     * Zeroes the bottom margin in place when the params are MarginLayoutParams, without calling
     * setLayoutParams; other params only log a warning.
     */
    public static void removeBottomMargin(View view)
    {
        if (view == null)
            throw new IllegalArgumentException("view is null");
        if (view.getLayoutParams() != null
                && view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)
        {
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            marginLayoutParams.bottomMargin = 0;
        }
        else
            LogUtil.logWarning(TAG, "removeBottomMargin(): Warning - view does not have MarginLayoutParams");
    }

    /**
     * Logs an error with the given label and returns false when the view is null or lacks
     * MarginLayoutParams; the label appears only in these log messages.
     */
    public static boolean hasMarginLayoutParams(View view, String viewLabeleForLogging)
    {
        if (view == null)
        {
            LogUtil.logError(TAG, "hasMarginLayoutParams(): Error - " + viewLabeleForLogging + " could not be located");
            return false;
        }
        if (view.getLayoutParams() == null || !(view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams))
        {
            LogUtil.logError(TAG, "hasMarginLayoutParams(): Error - " + viewLabeleForLogging
                    + " does not have MarginLayoutParams");
            return false;
        }
        return true;
    }

    public static void bringViewsToFront(List<? extends View> viewsToBringToFront)
    {
       for (View view : viewsToBringToFront)
       {
           // Each call moves the view to the end of its parent's drawing order, so the last view
           // in the list ends up in front. Every view must have a parent.
           view.getParent().bringChildToFront(view);
       }
    }

    public static TextView.OnEditorActionListener makeOnEnterEditorActionListener(final Runnable doOnEnter)
    {
        return new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Soft keyboard actions arrive with a null event: Done and Next run the callback
                // and consume the action, and other actions are left to default handling.
                if (event == null)
                {
                    if (actionId == EditorInfo.IME_ACTION_DONE)
                    {
                        doOnEnter.run();
                        return true;
                    }

                    if (actionId == EditorInfo.IME_ACTION_NEXT)
                    {
                        doOnEnter.run();
                        return true;
                    }
                    return false;
                } else {
                    // A hardware Enter key arrives as IME_NULL with its key event. The press is
                    // consumed without running, and the release runs the callback, so it runs once
                    // per key press.
                    if (actionId == EditorInfo.IME_NULL) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            return true;
                        }
                        doOnEnter.run();
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        };
    }

    public static void resetFocus(final AppCompatActivity activity)
    {
        try
        {
            if (App.LogToConsole)
                Log.d(TAG, "resetFocus(): activity.hasWindowFocus()=" + activity.hasWindowFocus());

            Window window = activity.getWindow();
            if (window != null)
            {
                // peekDecorView does not create a decor view, so focus is left alone when the
                // window has none yet.
                View decorView = window.peekDecorView();
                if (decorView == null)
                {
                    if (App.LogToConsole)
                        Log.w(TAG, "resetFocus(): decorView is null - nothing reset");
                    return;
                }
                if (App.LogToConsole)
                    Log.d(TAG, "resetFocus(): decorView.getWindowVisibility()="
                            + decorView.getWindowVisibility());
                // Focusing the decor view from touch takes focus away from the current field.
                // Failure is only logged, and any exception in this method is logged, not thrown.
                boolean isSuccess = decorView.requestFocusFromTouch();
                if (isSuccess)
                {
                    if (App.LogToConsole)
                        Log.d(TAG, "resetFocus(): decorView.requestFocusFromTouch() succeeded.");
                }
                else
                {
                    if (App.LogToConsole)
                        Log.w(TAG, "resetFocus(): decorView.requestFocusFromTouch() failed.  activity.getCurrentFocus()="
                                + activity.getCurrentFocus());
                }
            }
            else
            {
                LogUtil.logError(TAG, "resetFocus(): Error - activity has no window!");
            }
        }
        catch (Exception ex)
        {
            LogUtil.logException(TAG, "resetFocus(): Error - " + ex.getMessage(), ex);
        }
    }

    public static int calculateButtonsPerRow(float availableWidthInDip)
    {
        // button width of 140 dip plus the space between buttons
        float totalButtonWidth = UIHelper.WIDTH_BETWEEN_BUTTONS + 140.0f;
        // n buttons fit when n times 140 plus (n - 1) times 7 is at most the width, which gives n
        // = (width + 7) / 147. A width of 600 dip gives 4 buttons, which need 581 dip.
        return (int) ((availableWidthInDip + WIDTH_BETWEEN_BUTTONS) / totalButtonWidth);
    }
}
