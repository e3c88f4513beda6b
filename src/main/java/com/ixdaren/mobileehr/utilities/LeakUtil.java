package com.ixdaren.mobileehr.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.ixdaren.mobileehr.common.MWLogSubType;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Works around framework objects that keep a finished activity's views alive. Everything is done
 * by reflection on fields that differ between Android versions and vendors, so a missing field is
 * normal and every error is swallowed (the callers are not inside a try).
 */
public final class LeakUtil {
    private static final String TAG = LogUtil.makeTag(LeakUtil.class);

    /** The InputMethodManager fields that hold on to the focused view and its window. */
    private static final String[] IMM_VIEW_FIELDS = {"mCurRootView", "mServedView", "mNextServedView", "mLastSrvView"};

    /**
     * LG ROMs keep the last view that showed a text-selection bubble in the static
     * android.widget.BubblePopupHelper.sHelper.
     */
    public static void clearLGBubblePopupHelper() {
        try {
            Class<?> helperClass = Class.forName("android.widget.BubblePopupHelper");
            Field helperField = helperClass.getDeclaredField("sHelper");
            helperField.setAccessible(true);
            Object helper = helperField.get(null);
            if (helper != null)
                clearViewFields(helper);
        } catch (ClassNotFoundException | NoSuchFieldException e) {
            // Not an LG build of the framework: nothing to clear.
        } catch (Throwable t) {
            LogUtil.logInformation(MWLogSubType.Memory, TAG, "clearLGBubblePopupHelper(): " + t);
        }
    }

    /**
     * Clears the views of context's window that the context's InputMethodManager still references.
     */
    public static void clearViewsInInputMethodManagerOfContext(Context context) {
        try {
            if (context == null)
                return;
            Object imm = context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                clearViewsOfContext(imm, context);
        } catch (Throwable t) {
            LogUtil.logInformation(MWLogSubType.Memory, TAG, "clearViewsInInputMethodManagerOfContext(): " + t);
        }
    }

    /**
     * Same for the process-wide InputMethodManager kept in its static sInstance field, which can
     * differ from the one the activity's getSystemService returns.
     */
    public static void clearViewsInInputMethodManagerOfInstanceField(Activity activity) {
        try {
            if (activity == null)
                return;
            Field instanceField = InputMethodManager.class.getDeclaredField("sInstance");
            instanceField.setAccessible(true);
            Object imm = instanceField.get(null);
            if (imm != null)
                clearViewsOfContext(imm, activity);
        } catch (NoSuchFieldException e) {
            // This Android version keeps no static instance.
        } catch (Throwable t) {
            LogUtil.logInformation(MWLogSubType.Memory, TAG, "clearViewsInInputMethodManagerOfInstanceField(): " + t);
        }
    }

    // -- private helpers --

    /**
     * Nulls the known view fields of imm that hold a view of context, and no others, so the input
     * method keeps working for the windows still shown.
     */
    private static void clearViewsOfContext(Object imm, Context context) {
        for (String fieldName : IMM_VIEW_FIELDS) {
            Field field = findField(imm.getClass(), fieldName);
            if (field == null || Modifier.isStatic(field.getModifiers()) || !View.class.isAssignableFrom(field.getType()))
                continue;
            try {
                field.setAccessible(true);
                Object value = field.get(imm);
                if (value instanceof View && belongsTo((View) value, context)) {
                    field.set(imm, null);
                    LogUtil.logInformation(MWLogSubType.Memory, TAG, "clearViewsOfContext(): cleared InputMethodManager." + fieldName);
                }
            } catch (Throwable t) {
                LogUtil.logInformation(MWLogSubType.Memory, TAG, "clearViewsOfContext(): " + fieldName + " - " + t);
            }
        }
    }

    /**
     * Nulls every View-typed instance field of owner.
     */
    private static void clearViewFields(Object owner) {
        for (Class<?> cls = owner.getClass(); cls != null && cls != Object.class; cls = cls.getSuperclass()) {
            for (Field field : cls.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || !View.class.isAssignableFrom(field.getType()))
                    continue;
                try {
                    field.setAccessible(true);
                    if (field.get(owner) != null)
                        field.set(owner, null);
                } catch (Throwable t) {
                    LogUtil.logInformation(MWLogSubType.Memory, TAG, "clearViewFields(): " + field.getName() + " - " + t);
                }
            }
        }
    }

    private static Field findField(Class<?> cls, String name) {
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                // Look further up.
            }
        }
        return null;
    }

    /**
     * A view's context is often a wrapper (e.g. a ContextThemeWrapper) around the activity.
     */
    private static boolean belongsTo(View view, Context context) {
        Context viewContext = view.getContext();
        while (viewContext != null) {
            if (viewContext == context)
                return true;
            if (!(viewContext instanceof ContextWrapper))
                return false;
            Context base = ((ContextWrapper) viewContext).getBaseContext();
            if (base == viewContext)
                return false;
            viewContext = base;
        }
        return false;
    }
}
