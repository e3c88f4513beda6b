package com.ixdaren.mobileehr.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.common.MEHRException;
import com.ixdaren.mobileehr.model.Answer;
import com.ixdaren.mobileehr.model.AnswerGroup;
import com.ixdaren.mobileehr.model.Question;
import com.ixdaren.mobileehr.utilities.Bool;
import com.ixdaren.mobileehr.utilities.ColorHelper;
import com.ixdaren.mobileehr.utilities.DateTimeUtil;
import com.ixdaren.mobileehr.utilities.ImageUtil;
import com.ixdaren.mobileehr.utilities.LogUtil;
import com.ixdaren.mobileehr.utilities.QuestionUtility;
import com.ixdaren.mobileehr.utilities.UIHelper;
import com.ixdaren.mobileehr.utilities.URLHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Grid adapter for the documents screen.
 */
public class DocumentsAdapter extends RecyclerView.Adapter {

    /*------------
     * Constants
     ------------*/

    private final String TAG = LogUtil.makeTag(getClass());

    /**
     * The two view types must stay distinct. onCreateViewHolder() builds a document holder for any
     * value other than SECTION_HEADER_TYPE.
     */
    private static final int SECTION_HEADER_TYPE = 1;
    private static final int DOCUMENT_ITEM_TYPE = 2;


    /*-------------
     * Variables
     -------------*/

    private final Context _context;
    private final RecyclerView _recyclerView;
    /**
     * This is a flat list in display order: each header is followed by its documents, and list
     * index equals adapter position. It is filled only once, in the constructor.
     */
    private final List<ModelItem> _model;


    /*---------------
     * Constructors
     ---------------*/

    public DocumentsAdapter(Context context, RecyclerView recyclerView) {
        _context = context;
        _recyclerView = recyclerView;
        _model = new ArrayList<>();

        // Any failure below is only logged, so the adapter still gets created. Its model is
        // whatever was added before the failure, which is often nothing.
        try {
            // Configure the layout manager
            initLayoutManager();

            // Configure the model
            List<AnswerGroup> clientDocuments = QuestionUtility.getAnswerGroups("Client Documents", App.CurrentClient.userObj);
            if (clientDocuments != null) {
                filterOutDocumentsThatShouldNotBeDisplayed(clientDocuments);
                sortDocuments(clientDocuments);
                populateModelFromDocuments(clientDocuments);
            }
        } catch (Exception ex) {
            LogUtil.logException(TAG, "Error in DocumentsAdapter()", ex);
        }
    }


    /*---------
     * Methods
     ---------*/

    /**
     * initializes the layout manager for the adapter.
     */
    private void initLayoutManager() {
        // Get the layoutManager that arranges the items in a grid
        final GridLayoutManager layoutManager = (GridLayoutManager)_recyclerView.getLayoutManager();
        // The RecyclerView must already have a GridLayoutManager. A null manager throws here, and
        // a manager of another type throws at the cast above. Both are caught in the constructor,
        // which then leaves the model empty.
        if (layoutManager == null) throw new MEHRException("_recyclerView.getLayoutManager() returned null");

        // Make the section header occupy the entire row
        // by returning 'spanCount' (a.k.a. the number of columns in a row) for any item
        // that is a header.  By default, each item only occupies one column.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Headers span the whole row and documents take one column each. With a span count
                // of 3, for example, a header fills 3 columns and each row holds 3 documents.
                return isSectionHeaderPosition(position) ? layoutManager.getSpanCount() : 1;
            }
        });
    }

    /**
     * Filters out the documents that shouldn't be displayed to the user.
     * @param clientDocumentAnswerGroups [in,out] List of AnswerGroup objects to filter
     */
    private void filterOutDocumentsThatShouldNotBeDisplayed(List<AnswerGroup> clientDocumentAnswerGroups) {
        // Get the set of questions that identify specific document types
        Question groupNameQuestion = QuestionUtility.getQuestionByName("documentGroup", "Client Documents");
        // A missing documentGroup question aborts the whole load. A missing "hide from client
        // portal" question only turns off that one filter, as the null check below shows.
        if (groupNameQuestion == null)
            throw new MEHRException("documentGroup Question does not exist for QuestionGroup 'Client Documents'");
        Question hiddenFromPortalQuestion = QuestionUtility.getQuestionByName("hide from client portal", "Client Documents");

        // Look at each answer group and remove the items we don't want to display
        Iterator<AnswerGroup> iter = clientDocumentAnswerGroups.iterator();
        while (iter.hasNext()) {
            boolean indexShouldBeRemoved = false;

            for (Answer answer : iter.next().answers) {
                // If the 'groupName' of the document is blacklisted then document should not be displayed.
                if (answer.question == groupNameQuestion.uniqueID) {
                    String groupName = (answer.getComment() == null) ? "" : answer.getComment().toLowerCase();
                    if (groupName.startsWith("labs p") || groupName.startsWith("auto-generated")) {
                        indexShouldBeRemoved = true;
                        // A single matching answer is enough to hide the document, so the
                        // remaining answers are not checked.
                        break;
                    }
                } else if (hiddenFromPortalQuestion != null && answer.question == hiddenFromPortalQuestion.uniqueID) {
                    // If the doc is flagged to be hidden from the client portal, adhere to that flag.
                    if (Bool.isTrue(answer.getYesNo())) {
                        indexShouldBeRemoved = true;
                        break;
                    }
                }
            }

            if (indexShouldBeRemoved) {
                // Removing through the iterator keeps the loop valid. Removing from the list
                // directly would make the next iter.next() throw ConcurrentModificationException.
                iter.remove();
            }
        }
    }

    /**
     * Sorts the documents in a predefined order.
     * @param clientDocumentAnswerGroups [in,out] List of AnswerGroup objects to sort
     */
    private void sortDocuments(List<AnswerGroup> clientDocumentAnswerGroups) {
        // Write the comparator to sort the array
        Comparator<AnswerGroup> comparator = new Comparator<AnswerGroup>() {
            @Override
            public int compare(AnswerGroup obj1, AnswerGroup obj2) {
                int result;

                if (obj1 == null && obj2 == null) {
                    result = 0;
                } else if (obj1 == null) {
                    result = 1;
                } else if (obj2 == null) {
                    result = -1;
                } else {
                    // Sort first by the name of the document
                    result = compare(obj1.getName(), obj2.getName(), true);

                    // If the name is the same, then sort by the category
                    if (result == 0) {
                        result = compare(obj1.getCategory(), obj2.getCategory(), false);
                        // Last in the totem poll is the date the AnswerGroup came into existence
                        if (result == 0) {
                            result = compare(obj1.createdDate, obj2.createdDate, true);
                        }
                    }
                }

                return result;
            }

            /**
             * Compares just two attributes and returns a comparison result
             * @param value1 The first attribute (of an AnswerGroup object) to compare
             * @param value2 The second attribute (of an AnswerGroup object) to compare
             * @param sortAscending {@code true} sorts ascending
             *                      {@code false} sorts descending
             * @return <0 if value1 should be before value2
             *         0 if value1 is the same as value2
             *         >0 if value1 should be after value2
             */
            private int compare(Object value1, Object value2, boolean sortAscending) {
                int result;
                // These values apply only when exactly one side is null. With sortAscending true a
                // null value sorts after any non-null one, and with false it sorts before it.
                int ternaryIndexGoesFirst = sortAscending ? 1 : -1;
                int ternaryIndexGoesSecond = sortAscending ? -1 : 1;

                if (value1 == null && value2 == null) {
                    result = 0;
                } else if (value1 == null) {
                    result = ternaryIndexGoesFirst;
                } else if (value2 == null) {
                    result = ternaryIndexGoesSecond;
                } else if (value1 instanceof String && value2 instanceof String) {
                    // With sortAscending true the operands are swapped before comparing, and with
                    // false they are passed in order, so the flag decides which argument is the
                    // receiver of compareToIgnoreCase.
                    String string1 = sortAscending ? (String)value2 : (String)value1;
                    String string2 = sortAscending ? (String)value1 : (String)value2;
                    result = string1.compareToIgnoreCase(string2);
                } else if (value1 instanceof Date && value2 instanceof Date) {
                    Date date1 = sortAscending ? (Date) value2 : (Date) value1;
                    Date date2 = sortAscending ? (Date) value1 : (Date) value2;
                    result = date1.compareTo(date2);
                } else {
                    // Any attribute that is neither a String nor a Date ends up here. The
                    // exception escapes Collections.sort and is caught in the constructor, which
                    // then leaves the grid empty.
                    throw new IllegalArgumentException("Unsupported object types.  " +
                            "compare() cannot compare a " +
                            value1.getClass().getSimpleName() +
                            " with a " +
                            value2.getClass().getSimpleName());
                }

                return result;
            }
        };

        // Sort the array
        Collections.sort(clientDocumentAnswerGroups, comparator);
    }

    /**
     * Populates the model from the list of an AnswerGroup objects
     * @param clientDocumentAnswerGroups [in] List of AnswerGroup objects used to populate the model
     */
    private void populateModelFromDocuments(List<AnswerGroup> clientDocumentAnswerGroups) {
        for (AnswerGroup ag : clientDocumentAnswerGroups) {
            // Create the section header if this is the beginning of a new section
            if (needSectionHeader(ag)) {
                SectionHeaderItem headerItem = new SectionHeaderItem();
                headerItem.sectionTitle = determineSectionTitle(ag.getName());

                _model.add(headerItem);
            }

            // Create a content item
            DocumentItem item = new DocumentItem();
            // The section title is stored on every document as well as on the header, because
            // needSectionHeader() only looks at the last item in the model.
            item.sectionTitle = determineSectionTitle(ag.getName());    // Used to determine if a new section has begun
            item.clientDocumentAnswerGroup = ag;
            item.documentGroupAnswer = QuestionUtility.getAnswerForQuestionName("documentGroup", ag, ag.questionGroupObj.groupName);
            item.isLockedAnswer = QuestionUtility.getAnswerForQuestionName("isLocked", ag, ag.questionGroupObj.groupName);
            item.fileNameAnswer = QuestionUtility.getAnswerForQuestionName("fileName", ag, ag.questionGroupObj.groupName);
            item.dateAddedAnswer = QuestionUtility.getAnswerForQuestionName("dateAdded", ag, ag.questionGroupObj.groupName);
            item.documentCategoryAnswer = QuestionUtility.getAnswerForQuestionName("document category", ag, ag.questionGroupObj.groupName);
            item.pdfThumbnailAnswer = QuestionUtility.getAnswerForQuestionName("pdfThumbNail", ag, ag.questionGroupObj.groupName);

            _model.add(item);
        }
    }

    /**
     * Determines the title of the section based on the name of the document
     * @param documentName The name of the document
     * @return A non-null string describing the section
     */
    private String determineSectionTitle(String documentName) {
        String result;

        if (documentName == null)
            documentName = "";

        // These are exact, case-sensitive matches. A null name becomes "" and any unrecognised
        // name falls into "Unsigned Documents", so the result is never null.
        if (documentName.equals("Is Signed") || documentName.equals("JPartially Signed")) {
            result = "Signed Documents";
        } else if (documentName.equals("Attached")) {
            result = "Attached Documents";
        } else if (documentName.equals("Document")) {
            result = "Documents";
        } else {
            result = "Unsigned Documents";
        }

        return result;
    }

    /**
     * Used to determine if we are changing sections and need to insert a {@link SectionHeaderItem}
     * @param ag The documents answer group we are evaluating
     * @return {@code true} if a new section header is needed; {@code false} otherwise
     */
    private boolean needSectionHeader(AnswerGroup ag) {
        // A header is added whenever the title differs from the previous model item's title,
        // whether that item is a header or a document. Documents are sorted by name, not by title,
        // so a title whose documents are not adjacent gets more than one header.
        if (_model.size() == 0) {
            return true;
        } else {
            String prevSectionTitle = _model.get(_model.size()-1).sectionTitle;
            String currSectionTitle = determineSectionTitle(ag.getName());
            return (prevSectionTitle == null || !prevSectionTitle.equals(currSectionTitle));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Logic here must match (essentially) what is in onBindViewHolder()
        int result = DOCUMENT_ITEM_TYPE;
        try {
            // If the lookup fails, for example on a position outside the model, the item is
            // treated as a document.
            boolean isSectionHeaderPosition = isSectionHeaderPosition(position);
            result = isSectionHeaderPosition ? SECTION_HEADER_TYPE : DOCUMENT_ITEM_TYPE;
        } catch (Exception ex) {
            LogUtil.logException(TAG, "Error in getItemViewType()", ex);
        }

        return result;
    }

    /**
     * Determines if the specified position contains a section header
     */
    private boolean isSectionHeaderPosition(int position) {
        // Logic here must match (essentially) what is in getItemViewType()
        return !(_model.get(position) instanceof DocumentItem);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;

        try {
            if (App.LogToConsole) Log.d(TAG, "onCreateViewHolder(): viewType = " + viewType);
            if (viewType == SECTION_HEADER_TYPE) {
                View layout = LayoutInflater.from(_context).inflate(
                        R.layout.documents_section_header, parent, false);
                SectionHeaderViewHolder sectionHeaderViewHolder = new SectionHeaderViewHolder(layout);
                viewHolder = sectionHeaderViewHolder;

                // Set the transparency of the title background
                sectionHeaderViewHolder.titleView.getBackground().setAlpha(175);
            } else {    // viewType == DOCUMENT_ITEM_TYPE
                View layout = LayoutInflater.from(_context).inflate(
                        R.layout.documents_item, parent, false);
                viewHolder = new DocumentItemViewHolder(layout);

                // Tint the label backgrounds with the color from ColorHelper
                int overlayColor = ColorHelper.getDocumentLabelBackgroundColor();
                DocumentItemViewHolder documentItemViewHolder = (DocumentItemViewHolder)viewHolder;
                if (documentItemViewHolder.documentGroupView != null) {
                    Drawable backgroundDrawable = documentItemViewHolder.documentGroupView.getBackground();
                    if (backgroundDrawable != null) {
                        // SRC_ATOP replaces the drawable's colours with overlayColor but keeps its
                        // shape and transparency. An alpha of 175 out of 255 leaves the background
                        // about 69% opaque.
                        backgroundDrawable.setColorFilter(overlayColor, PorterDuff.Mode.SRC_ATOP);
                        backgroundDrawable.setAlpha(175);
                    } else {
                        // When the label has no background drawable, the whole item layout is
                        // tinted instead.
                        layout.setBackgroundColor(overlayColor);
                    }

                    // Prevent padding since we'll be calculating our own
                    UIHelper.removeTextViewVerticalPadding(documentItemViewHolder.documentGroupView);
                }
                if (documentItemViewHolder.lowerTextPanelView != null) {
                    Drawable backgroundDrawable = documentItemViewHolder.lowerTextPanelView.getBackground();
                    if (backgroundDrawable != null) {
                        backgroundDrawable.setColorFilter(overlayColor, PorterDuff.Mode.SRC_ATOP);
                        backgroundDrawable.setAlpha(175);
                    } else {
                        layout.setBackgroundColor(overlayColor);
                    }
                }
            }
        } catch (Exception ex) {
            LogUtil.logException(TAG, "Error in onCreateViewHolder()", ex);
            viewHolder = null;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        try {
            if (App.LogToConsole) Log.d(TAG, "onBindViewHolder(): holder class = " + holder.getClass().getSimpleName() + ", position=" + position);
            int viewType = getViewType(holder);
            int dataType = isSectionHeaderPosition(position) ? SECTION_HEADER_TYPE : DOCUMENT_ITEM_TYPE;
            // Holders are created from getItemViewType(), so a mismatch here means the model and
            // the holder disagree. The bind is then skipped and the view keeps whatever content it
            // had before.
            if (viewType != dataType) {
                throw new MEHRException("viewType " + viewType + " does not match dataType " + dataType);
            }

            if (viewType == SECTION_HEADER_TYPE) {
                SectionHeaderViewHolder sectionHeaderViewHolder = (SectionHeaderViewHolder)holder;
                sectionHeaderViewHolder.titleView.setText(_model.get(position).sectionTitle);
            } else {  //viewType  == DOCUMENT_ITEM_TYPE
                final DocumentItemViewHolder vh = (DocumentItemViewHolder)holder;
                final DocumentItem item = ((DocumentItem)_model.get(position));

                // Show the file preview thumbnail
                if (item.pdfThumbnailAnswer != null && !TextUtils.isEmpty(item.pdfThumbnailAnswer.getThumbNailImage())) {
                    // Load the thumbnail image scaled to the size of the view
                    final String fileName = URLHelper.getImageFilenameFromURL(item.pdfThumbnailAnswer.getThumbNailImage());
                    // These are the layout's own width and height, which are -1 or -2 when the
                    // layout uses match_parent or wrap_content instead of a fixed size.
                    ViewGroup.LayoutParams layoutParams = vh.thumbnailView.getLayoutParams();
                    Bitmap bitmap = ImageUtil.getBitmapFromFile(fileName, layoutParams.width, layoutParams.height);
                    vh.thumbnailView.setImageBitmap(bitmap);
                } else {
                    // Display a generic icon in its place
                    vh.thumbnailView.setImageResource(R.drawable.nothumbnail);
                }

                // Make the thumbnail open up the file when clicked
                vh.thumbnailView.setOnClickListener(makeOnClickListenerForDocument(item.clientDocumentAnswerGroup));

                // Show the document group
                String value = ((item.documentGroupAnswer == null || item.documentGroupAnswer.getComment() == null) ? "no group" : item.documentGroupAnswer.getComment());
                vh.documentGroupView.setText(value);

                // Show the document name
                value = ((item.fileNameAnswer == null || item.fileNameAnswer.getComment() == null) ? "No Name" : item.fileNameAnswer.getComment());
                vh.fileNameView.setText(value);

                // Show the date added
                value = ((item.dateAddedAnswer == null || item.dateAddedAnswer.getDateTime() == null) ? "No Date" : DateTimeUtil.toFormattedDateString(item.dateAddedAnswer.getDateTime(), "MM/dd"));
                vh.dateAddedView.setText(value);
            }
        } catch (Exception ex) {
            LogUtil.logException(TAG, "Error in onBindViewHolder()", ex);
        }
    }

    private int getViewType(RecyclerView.ViewHolder holder) {
        // Any holder that is not a section header is treated as a document holder, and the casts
        // in onViewRecycled() and clearListeners() rely on that.
        return (holder instanceof SectionHeaderViewHolder) ? SECTION_HEADER_TYPE : DOCUMENT_ITEM_TYPE;
    }

    /**
     * Creates an on click listener for a document.
     * @param documentAnswerGroup The document answer group to open on call
     * @see App#gotoEditPDFActivity(Context, AnswerGroup)
     */
    private View.OnClickListener makeOnClickListenerForDocument(final AnswerGroup documentAnswerGroup) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clicked view's context is used to open the AnswerGroup that was captured
                // when this listener was made.
                App.gotoEditPDFActivity(v.getContext(), documentAnswerGroup);
            }
        };
    }

    @Override
    public int getItemCount() {
        return _model.size();
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        if (App.LogToConsole) Log.d(TAG, "onViewRecycled(): holder class = " + holder.getClass().getSimpleName());
        // Clear the click listener so that when the view is reused, it doesn't have the click event
        // for the old document hanging around.
        if (getViewType(holder) != SECTION_HEADER_TYPE) {
            ((DocumentItemViewHolder)holder).thumbnailView.setOnClickListener(null);
        }
    }

    // View holders can be recycled (reused) and sometimes this can happen before
    // Android reclaims a view.  When that happens, the viewholder still has an event
    // handler set from its previous lifetime.  This method clears the click handlers
    // of all document view holders currently attached to the RecyclerView.
    public void clearListeners() {
        // Only the children currently attached to the RecyclerView are visited. Holders already
        // detached were cleared in onViewRecycled().
        for (int i=0; i < _recyclerView.getChildCount(); i++) {
            View view = _recyclerView.getChildAt(i);
            RecyclerView.ViewHolder viewHolder = _recyclerView.getChildViewHolder(view);
            if (getViewType(viewHolder) != SECTION_HEADER_TYPE) {
                ((DocumentItemViewHolder)viewHolder).thumbnailView.setOnClickListener(null);
            }
        }
    }


    /*--------------
     * Nested types
     --------------*/

    /**
     * View holder for a section header.
     */
    private static class SectionHeaderViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;

        SectionHeaderViewHolder(View view) {
            super(view);
            titleView = (TextView)view.findViewById(R.id.documentsSectionHeader_title);
        }
    }

    /**
     * View holder for an individual document in the grid.
     */
    private static class DocumentItemViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnailView;
        final TextView documentGroupView;
        final TextView fileNameView;
        final TextView dateAddedView;
        final View lowerTextPanelView;

        DocumentItemViewHolder(View view) {
            super(view);
            thumbnailView = (ImageView) view.findViewById(R.id.documentsItem_thumbnail);
            documentGroupView = (TextView) view.findViewById(R.id.documentsItem_documentGroup);
            fileNameView = (TextView) view.findViewById(R.id.documentsItem_fileName);
            dateAddedView = (TextView) view.findViewById(R.id.documentsItem_dateAdded);
            lowerTextPanelView = view.findViewById(R.id.documentsItem_lower_text_panel);
        }
    }

    /**
     * The only subtypes are headers and documents. isSectionHeaderPosition() treats anything that
     * is not a DocumentItem as a header.
     */
    private abstract class ModelItem {
        String sectionTitle;
    }
    private class SectionHeaderItem extends ModelItem {
    }

    private class DocumentItem extends ModelItem {
        AnswerGroup clientDocumentAnswerGroup;
        Answer documentGroupAnswer;
        Answer isLockedAnswer;
        Answer fileNameAnswer;
        Answer dateAddedAnswer;
        Answer documentCategoryAnswer;
        Answer pdfThumbnailAnswer;
    }
}
