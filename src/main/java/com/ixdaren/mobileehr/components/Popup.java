/*
 * Popup is a DialogFragment that builds one of five AlertDialog layouts from an argument Bundle
 * filled by the static newInstance factories. Each factory stores a PopupType id with the title,
 * items and button texts. onCreateDialog reads the id back, resets Response to DISMISSED, asks a
 * HandlesPopupListeners activity for default listeners when none were set, and hands off to a
 * builder method. Button clicks only record Response, which dismiss listeners and callers can read
 * through isResponsePositive, isResponseNegative or getResponseString. On dismiss every registered
 * dismiss listener runs and then all listeners are cleared, so the next onCreateDialog can take
 * the activity's defaults again.
 */
package com.ixdaren.mobileehr.components;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.DialogInterface.OnMultiChoiceClickListener;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.common.HandlesPopupListeners;
import com.ixdaren.mobileehr.common.MEHRException;
import com.ixdaren.mobileehr.utilities.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class Popup extends DialogFragment {

    /**
     * Both values only prefix debug and warning log lines, which are written only while
     * App.LogToConsole is true.
     */
    private final String TAG = LogUtil.makeTag(getClass());
    private final String _hashCode = LogUtil.makeHashCode(this);

    /**
     * DISMISSED is the value onCreateDialog resets to, so closing the dialog without pressing a
     * button leaves it in place.
     */
    public enum ResponseEnum {
        DISMISSED(0),
        NEGATIVE_CHOICE(1),
        POSITIVE_CHOICE(2);

        private final int _id;
        ResponseEnum(int id) { _id = id; }
        public int getId() { return _id; }
    }

    /**
     * Written by onCreateDialog and the two button handlers; it stays null until onCreateDialog
     * first runs.
     */
    private ResponseEnum Response;
    /**
     * Used only by the two single-choice list builders, where it receives item-index clicks from
     * the list. The negative and positive buttons use their own internal handlers instead.
     */
    private OnClickListener _onClickListener;
    private OnMultiChoiceClickListener _onMultiChoiceClickListener;
    /**
     * Created lazily by addOnDismissListener. null and empty differ: onCreateDialog asks the
     * activity for defaults only when this is null, not when it is merely empty.
     */
    private List<OnDismissListener> _onDismissListeners = null;
    /**
     * The cursor cannot go into the argument Bundle, so it lives only on this instance and must be
     * supplied through setCursor before a cursor popup's dialog is built.
     */
    private Cursor _cursor;
    /**
     * Set only by the simple list popup, to the text of the tapped item; the other popup types
     * leave it unchanged.
     */
    public String DialogSelectedItem;

    /**
     * Bundle keys shared by the factories that write the arguments and by the getters and builders
     * that read them.
     */
    private class Argument {
        static final String POPUP_TYPE = "popupType";
        static final String TITLE = "_title";
        static final String MESSAGE = "message";
        static final String NEGATIVE_BUTTON_TEXT = "negativeButtonText";
        static final String POSITIVE_BUTTON_TEXT = "positiveButtonText";
        static final String LABEL_COLUMN = "labelColumn";
        static final String ITEMS = "items";
        static final String CHECKED_ITEMS = "checkedItems";
        static final String CHECKED_ITEM = "checkedItem";
        static final String EXTRAS = "extras";
    }

    /**
     * The int ids are what the factories store under POPUP_TYPE; fromId turns them back into a
     * type when the dialog is built.
     */
    private enum PopupType {
        MESSAGE_WITH_TWO_OPTIONAL_BUTTONS(1),
        SIMPLE_ARRAYLIST(2),
        CURSOR_WITH_TWO_OPTIONAL_BUTTONS(3),
        ARRAYLIST_WITH_TWO_OPTIONAL_BUTTONS(4),
        MULTI_CHECKBOX_ARRAYLIST_WITH_TWO_OPTIONAL_BUTTONS(5);

        PopupType(int id) { _id = id; }
        private final int _id;
        public int getId() { return _id; }

        /**
         * Linear scan over the constants, so 3 gives CURSOR_WITH_TWO_OPTIONAL_BUTTONS. An unknown
         * id, or 0 from getInt when the key is absent, returns null, which onCreateDialog rejects
         * as "Unrecognized popup type null".
         */
        public static PopupType fromId(int id) {
            // Return the PopupType corresponding to the specified id otherwise return null
            for (PopupType popupType : values()) {
                if (popupType.getId() == id)
                    return popupType;
            }
            return null;
        }

    }

    public static Popup newInstance(String title, String message, String negativeButtonText, String positiveButtonText) {
        return newInstance(title, message, negativeButtonText, positiveButtonText, null);
    }

    /**
     * Either button text may be null, and addOptionalNegativeAndPositiveButtons then omits that
     * button. Extras are stored only when non-null, so getExtras returns null otherwise.
     */
    public static Popup newInstance(String title, String message, String negativeButtonText, String positiveButtonText,
                                    Bundle extras) {
        Popup popup = new Popup();
        Bundle args = new Bundle();
        args.putInt(Argument.POPUP_TYPE, PopupType.MESSAGE_WITH_TWO_OPTIONAL_BUTTONS.getId());
        args.putString(Argument.TITLE, title);
        args.putString(Argument.MESSAGE, message);
        args.putString(Argument.NEGATIVE_BUTTON_TEXT, negativeButtonText);
        args.putString(Argument.POSITIVE_BUTTON_TEXT, positiveButtonText);
        if (extras != null) args.putBundle(Argument.EXTRAS, extras);
        popup.setArguments(args);
        return popup;
    }

    public static Popup newInstance(String title, ArrayList<String> items) {
        return newInstance(title, items, null);
    }

    /**
     * Builds a plain list with no buttons. A tap stores the item's text in DialogSelectedItem, and
     * the AlertDialog closes on item selection.
     */
    public static Popup newInstance(String title, ArrayList<String> items, Bundle extras) {
        Popup popup = new Popup();
        Bundle args = new Bundle();
        args.putInt(Argument.POPUP_TYPE, PopupType.SIMPLE_ARRAYLIST.getId());
        args.putString(Argument.TITLE, title);
        args.putStringArrayList(Argument.ITEMS, items);
        if (extras != null) args.putBundle(Argument.EXTRAS, extras);
        popup.setArguments(args);
        return popup;
    }

    /**
     * Only the label column and the preselected index are stored, since the Cursor itself must be
     * given through setCursor. Pass -1 for no preselected row. This variant takes no extras.
     */
    public static Popup newInstance(String title, int checkedItem, String labelColumn, String negativeButtonText, String positiveButtonText) {
        Popup popup = new Popup();
        Bundle args = new Bundle();
        args.putInt(Argument.POPUP_TYPE, PopupType.CURSOR_WITH_TWO_OPTIONAL_BUTTONS.getId());
        args.putString(Argument.TITLE, title);
        args.putInt(Argument.CHECKED_ITEM, checkedItem);
        args.putString(Argument.LABEL_COLUMN, labelColumn);
        args.putString(Argument.NEGATIVE_BUTTON_TEXT, negativeButtonText);
        args.putString(Argument.POSITIVE_BUTTON_TEXT, positiveButtonText);
        popup.setArguments(args);
        return popup;
    }

    /**
     * checkedItem is the index of the radio row selected at first, or -1 for none.
     */
    public static Popup newInstance(String title, ArrayList<String> items, int checkedItem, String negativeButtonText, String positiveButtonText) {
        Popup popup = new Popup();
        Bundle args = new Bundle();
        args.putInt(Argument.POPUP_TYPE, PopupType.ARRAYLIST_WITH_TWO_OPTIONAL_BUTTONS.getId());
        args.putString(Argument.TITLE, title);
        args.putStringArrayList(Argument.ITEMS, items);
        args.putInt(Argument.CHECKED_ITEM, checkedItem);
        args.putString(Argument.NEGATIVE_BUTTON_TEXT, negativeButtonText);
        args.putString(Argument.POSITIVE_BUTTON_TEXT, positiveButtonText);
        popup.setArguments(args);
        return popup;
    }

    /**
     * checkedItems is meant to line up index by index with items. A null array leaves every box
     * unchecked.
     */
    public static Popup newInstance(String title, ArrayList<String> items, boolean[] checkedItems, String negativeButtonText, String positiveButtonText) {
        Popup popup = new Popup();
        Bundle args = new Bundle();
        args.putInt(Argument.POPUP_TYPE, PopupType.MULTI_CHECKBOX_ARRAYLIST_WITH_TWO_OPTIONAL_BUTTONS.getId());
        args.putString(Argument.TITLE, title);
        args.putStringArrayList(Argument.ITEMS, items);
        args.putBooleanArray(Argument.CHECKED_ITEMS, checkedItems);
        args.putString(Argument.NEGATIVE_BUTTON_TEXT, negativeButtonText);
        args.putString(Argument.POSITIVE_BUTTON_TEXT, positiveButtonText);
        popup.setArguments(args);
        return popup;
    }

    /**
     * This getter and the ones that follow throw MEHRException when the fragment has no arguments.
     * Instances made by the factories always have arguments.
     */
    public String getTitle() {
        Bundle args = getArguments();
        if (args == null) throw new MEHRException("Popup could not obtain arguments");
        return args.getString(Argument.TITLE);
    }

    public String getMessage() {
        Bundle args = getArguments();
        if (args == null) throw new MEHRException("Popup could not obtain arguments");
        return args.getString(Argument.MESSAGE);
    }

    /**
     * Returns the ArrayList's toString form, so items A and B give "[A, B]". Returns null for
     * message and cursor popups, which store no items.
     */
    public String getItems() {
        Bundle args = getArguments();
        if (args == null) throw new MEHRException("Popup could not obtain arguments");
        ArrayList<String> itemList = args.getStringArrayList(Argument.ITEMS);
        return (itemList == null ? null : itemList.toString());
    }

    public String getNegativeButtonText() {
        Bundle args = getArguments();
        if (args == null) throw new MEHRException("Popup could not obtain arguments");
        return args.getString(Argument.NEGATIVE_BUTTON_TEXT);
    }

    public String getPositiveButtonText() {
        Bundle args = getArguments();
        if (args == null) throw new MEHRException("Popup could not obtain arguments");
        return args.getString(Argument.POSITIVE_BUTTON_TEXT);
    }

    public boolean isResponsePositive() {
        return (Response == ResponseEnum.POSITIVE_CHOICE);
    }

    public boolean isResponseNegative() {
        return (Response == ResponseEnum.NEGATIVE_CHOICE);
    }

    /**
     * Returns the pressed button's label. Otherwise it returns the enum name, for example
     * "DISMISSED" after a back press.
     */
    public String getResponseString() {
        if (Response == ResponseEnum.POSITIVE_CHOICE)
            return getPositiveButtonText();
        else if (Response == ResponseEnum.NEGATIVE_CHOICE)
            return getNegativeButtonText();
        else
            return Response.toString();
    }

    /**
     * Must be called before a cursor popup is shown, because buildMultiButtonPopupFromCursor
     * throws IllegalArgumentException when the cursor is null.
     */
    public void setCursor(Cursor cursor) {
        _cursor = cursor;
    }

    /**
     * Only the single-choice list builders pass this on. The message popup and the simple list
     * popup never call it.
     */
    public void setOnClickListener(OnClickListener listener) {
        _onClickListener = listener;
    }

    public void setOnMultiChoiceClickListener(OnMultiChoiceClickListener listener) {
        _onMultiChoiceClickListener = listener;
    }

    /**
     * More than one listener is allowed: a second one triggers a warning log but is still added,
     * and onDismiss calls them all in insertion order.
     */
    public void addOnDismissListener(OnDismissListener listener) {
        if (_onDismissListeners == null) _onDismissListeners = new ArrayList<OnDismissListener>();
        if (_onDismissListeners.size() > 0 && App.LogToConsole) {
            Log.w(TAG, "addOnDismissListener(): Warning - Popup already has " +
                    _onDismissListeners.size() + " OnDismissListener(s)");
        }
        _onDismissListeners.add(listener);
    }

    public boolean hasOnDismissListeners() {
        return _onDismissListeners != null && _onDismissListeners.size() > 0;
    }

    /**
     * Leaves the list non-null, unlike clearListeners, so a later onCreateDialog will not ask the
     * activity for default listeners.
     */
    public void clearOnDismissListeners() {
        if (_onDismissListeners != null) _onDismissListeners.clear();
    }

    /**
     * Called by the fragment framework each time the dialog is built, including after recreation.
     * The result depends on the stored PopupType plus whatever listeners are set at that moment.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (App.LogToConsole) Log.d(TAG, _hashCode + "onCreateDialog()");

        // Assume that if the Dialog was dismissed, the user did not choose yes or no but neutral
        Response = ResponseEnum.DISMISSED;

        Bundle args = getArguments();
        if (args == null) throw new MEHRException("Popup could not obtain arguments");

        // Defaults are requested only when all three listener fields are null. Setting any one of
        // them, even an empty dismiss list, stops the activity from filling the others. The
        // activity receives this Popup and can call its setters.
        if (_onClickListener == null && _onMultiChoiceClickListener == null && _onDismissListeners == null) {
            // If no OnClickListener or OnDismissListener(s) were previously set, then see
            // if the Activity should provide 'default' listeners.
            FragmentActivity activity = getActivity();
            if (activity instanceof HandlesPopupListeners) {
                if (App.LogToConsole)
                    Log.d(TAG, _hashCode + "onCreateDialog(): Adding missing Popup listeners for Activity=" + activity);
                ((HandlesPopupListeners)activity).addMissingPopupListeners(this);
                if (App.LogToConsole)
                    Log.d(TAG, "onCreateDialog(): _onClickListener=" + _onClickListener + ", " +
                            "_onMultiChoiceListener=" + _onMultiChoiceClickListener + ", " +
                            "_onDismissListeners=" + _onDismissListeners);
            }
        }
        else {
            // Output so the developer will know that external listeners to this popup are/will also
            // receive the onClick/onDismiss events!
            if (App.LogToConsole) {
                Log.d(TAG, _hashCode + "onCreateDialog(): listeners already set, " +
                        "_onClickListener=" + _onClickListener + ", " +
                        "_onMultiChoiceListener=" + _onMultiChoiceClickListener + ", " +
                        "_onDismissListeners=" + _onDismissListeners);
            }
        }

        // A missing or unknown POPUP_TYPE yields null here and reaches the final check below.
        PopupType popupType = PopupType.fromId(args.getInt(Argument.POPUP_TYPE));

        if (popupType == PopupType.MESSAGE_WITH_TWO_OPTIONAL_BUTTONS)
            return buildTwoButtonPopup(getTitle(), args);
        if (popupType == PopupType.SIMPLE_ARRAYLIST)
            return buildMultiButtonPopupFromArrayList(getTitle(), args);
        if (popupType == PopupType.ARRAYLIST_WITH_TWO_OPTIONAL_BUTTONS)
            return buildMultiItemPopupFromArrayListWithOptionalButtons(getTitle(), args);
        if (popupType == PopupType.MULTI_CHECKBOX_ARRAYLIST_WITH_TWO_OPTIONAL_BUTTONS)
            return buildMultiCheckboxPopupFromArrayListWithOptionalButtons(getTitle(), args);
        // The cursor type is handled last; any other value, including null, ends in MEHRException.
        if (popupType != PopupType.CURSOR_WITH_TWO_OPTIONAL_BUTTONS)
            throw new MEHRException("Unrecognized popup type " + popupType);
        return buildMultiButtonPopupFromCursor(getTitle(), args);
    }

    /**
     * This override and the next two only log the lifecycle step before delegating to the
     * superclass.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (App.LogToConsole) Log.d(TAG, _hashCode + "onActivityCreated()");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        if (App.LogToConsole) Log.d(TAG, _hashCode + "onViewStateRestored()");
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onResume() {
        if (App.LogToConsole) Log.d(TAG, _hashCode + "onResume()");
        super.onResume();
    }

    /**
     * Builds a message dialog with optional buttons. Cancelling it by back press leaves Response
     * at DISMISSED.
     */
    private Dialog buildTwoButtonPopup(String title, Bundle args) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title).setCancelable(true).setMessage(getMessage());

        addOptionalNegativeAndPositiveButtons(args, builder);
        return builder.create();
    }

    /**
     * Each handler only records Response. The AlertDialog then dismisses itself, which reaches
     * onDismiss, so dismiss listeners can see the button that was pressed.
     */
    private void addOptionalNegativeAndPositiveButtons(Bundle args, AlertDialog.Builder builder) {
        String negativeButtonText = args.getString(Argument.NEGATIVE_BUTTON_TEXT);
        String positiveButtonText = args.getString(Argument.POSITIVE_BUTTON_TEXT);

        // A null text means no button of that kind. With both null the dialog can only be
        // cancelled, and Response stays DISMISSED.
        if (negativeButtonText != null) {
            builder.setNegativeButton(negativeButtonText, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Response = ResponseEnum.NEGATIVE_CHOICE;
                }
            });
        }
        if (positiveButtonText != null) {
            builder.setPositiveButton(positiveButtonText, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Response = ResponseEnum.POSITIVE_CHOICE;
                }
            });
        }
    }

    /**
     * labelColumn names the cursor column shown as each row's label. Tapping a row calls
     * _onClickListener with its position, and the dialog stays open until a button or cancel
     * closes it.
     */
    private Dialog buildMultiButtonPopupFromCursor(String title, Bundle args) {
        if (_cursor == null) throw new IllegalArgumentException("cursor is null");
        String labelColumn = args.getString(Argument.LABEL_COLUMN);
        // A missing key defaults to -1, so no row is selected.
        int checkedItem = args.getInt(Argument.CHECKED_ITEM, -1);   // Default is -1 = no item selected

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title).setSingleChoiceItems(_cursor, checkedItem, labelColumn, _onClickListener);
        addOptionalNegativeAndPositiveButtons(args, builder);
        return builder.create();
    }

    private Dialog buildMultiButtonPopupFromArrayList(String title, Bundle args) {
        final ArrayList<String> items = args.getStringArrayList(Argument.ITEMS);
        if (items == null) throw new IllegalArgumentException("items ArrayList cannot be null");
        // Turned into a final array so the anonymous listener can map the clicked position i back
        // to its text; for example, i = 1 with items A, B gives "B".
        final CharSequence[] cs = items.toArray(new CharSequence[0]);
        return new AlertDialog.Builder(getActivity()).setTitle(title).setItems(cs, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                DialogSelectedItem = cs[i].toString();
            }
        }).create();
    }

    /**
     * Works like the cursor popup but takes its labels from the stored string list. Row taps go to
     * _onClickListener as index clicks, and only the buttons or a cancel close the dialog.
     */
    private Dialog buildMultiItemPopupFromArrayListWithOptionalButtons(String title, Bundle args) {
        ArrayList<String> itemList = args.getStringArrayList(Argument.ITEMS);
        if (itemList == null) throw new IllegalArgumentException("items ArrayList cannot be null");
        CharSequence[] items = itemList.toArray(new CharSequence[0]);
        int checkedItem = args.getInt(Argument.CHECKED_ITEM, -1);   // Default is -1 = no item selected

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title).setSingleChoiceItems(items, checkedItem, _onClickListener);
        addOptionalNegativeAndPositiveButtons(args, builder);
        return builder.create();
    }

    /**
     * Each checkbox toggle goes to _onMultiChoiceClickListener with the index and new state, and
     * the dialog stays open until a button or cancel closes it.
     */
    private Dialog buildMultiCheckboxPopupFromArrayListWithOptionalButtons(String title, Bundle args) {
        ArrayList<String> itemList = args.getStringArrayList(Argument.ITEMS);
        if (itemList == null) throw new IllegalArgumentException("items ArrayList cannot be null");
        CharSequence[] items = itemList.toArray(new CharSequence[0]);
        boolean[] checkedItems = args.getBooleanArray(Argument.CHECKED_ITEMS);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title).setMultiChoiceItems(items, checkedItems, _onMultiChoiceClickListener);
        addOptionalNegativeAndPositiveButtons(args, builder);
        return builder.create();
    }

    /**
     * The superclass runs first, then every dismiss listener, and only then are the listeners
     * cleared. Listeners set for one showing therefore never carry over to the next dialog build.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Call the onDismiss listeners set while the Popup was still active
        if (_onDismissListeners != null) {
            for (OnDismissListener onDismissListener : _onDismissListeners) {
                onDismissListener.onDismiss(dialog);
            }
        }
        clearListeners();
    }

    /**
     * Clearing all three fields back to null makes onCreateDialog's all-null check true again for
     * the next build.
     */
    private void clearListeners() {
        // Clear any internal references to listeners so the Popup can once again accept the default
        // built-in listeners - see onCreateDialog().
        _onClickListener = null;
        _onMultiChoiceClickListener = null;
        _onDismissListeners = null;
    }

    /**
     * Get the Bundle of 'extra' data associated with the Popup or null if no extras were provided.
     * @return Bundle or null if an 'extras' Bundle was not supplied.
     */
    public Bundle getExtras() {
        Bundle args = getArguments();
        return (args == null ? null : args.getBundle(Argument.EXTRAS));
    }

    /**
     * Return a value indicating whether the Popup is showing (true) or not (false)
     * @return Value indicating whether the Popup is showing (true) or not (false)
     */
    public boolean isShowing() {
        // getDialog() will return null if called before onCreateDialog().
        Dialog dialog = getDialog();
        return (dialog != null && dialog.isShowing());
    }

    /**
     * Set the message displayed by the alert dialog popup if it is an AlertDialog and showing
     * @param message Message to display
     */
    public void setMessage(final String message) {
        Dialog dialog = getDialog();
        if (dialog != null && dialog.isShowing() && dialog instanceof AlertDialog) {
            ((AlertDialog)dialog).setMessage(message);
            if (App.LogToConsole) Log.d(TAG, "setMessage(): message=" + message);
        }
        else if (App.LogToConsole) {
            Log.w(TAG, "setMessage(): Warning - Dialog is not showing or not an AlertDialog so message not set to: " + message);
        }
    }

}
