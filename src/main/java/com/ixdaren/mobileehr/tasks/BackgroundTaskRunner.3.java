package com.ixdaren.mobileehr.tasks;

import android.app.IntentService;
import android.text.TextUtils;
import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.common.MEHRException;
import com.ixdaren.mobileehr.common.MWLogSubType;
import com.ixdaren.mobileehr.common.MWLogger;
import com.ixdaren.mobileehr.communications.WebServiceUtil;
import com.ixdaren.mobileehr.dataaccess.Store;
import com.ixdaren.mobileehr.dto.BoolRef;
import com.ixdaren.mobileehr.dto.TransactionEntry;
import com.ixdaren.mobileehr.model.Answer;
import com.ixdaren.mobileehr.model.AnswerGroup;
import com.ixdaren.mobileehr.model.Clients;
import com.ixdaren.mobileehr.model.Question;
import com.ixdaren.mobileehr.model.QuestionGroup;
import com.ixdaren.mobileehr.utilities.FileUtil;
import com.ixdaren.mobileehr.utilities.LogUtil;
import com.ixdaren.mobileehr.utilities.QuestionUtility;
import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BackgroundTaskRunner extends IntentService
{
    
    private static final String TAG = LogUtil.makeTag(BackgroundTaskRunner.class);
    
    //************************************************************************
    // private methods - general
    //************************************************************************
    
    private boolean parseTransactionEntry(TransactionEntry transEntry
                                        , Map<Long, QuestionGroup> questionGroupsMap
                                        , Map<Long, Question> questionsMap
                                        , List<AnswerGroup> answerGroupsList
                                        , List<Answer> answersList
                                        , List<Clients> clients
                                        , BoolRef isDuplicate)
    {
        boolean itemIgnored = true;
        
        try
        {
            MWLogger logger = WebServiceUtil.getLogger();
            
            isDuplicate.setBool(false);
            if (transEntry.objectName.equals("7") && questionGroupsMap != null)
            {
                // The duplicate test for question groups uses the app-wide App.QuestionGroups, not
                // questionGroupsMap, so a group loaded in an earlier batch is still a duplicate
                // here.
                if (App.QuestionGroups.containsKey(transEntry.uniqueID))
                {
                    isDuplicate.setBool(true);
                }
                else
                {
                    QuestionGroup qg = new QuestionGroup(transEntry);
                    
                    // A group without a name is logged and dropped, and it is not added to either
                    // map.
                    if (!TextUtils.isEmpty(qg.groupName))
                    {
                        // A group is stored in both the global map and this batch's map. Later
                        // passes resolve links through App.QuestionGroups but only walk the batch
                        // map.
                        App.QuestionGroups.put(qg.uniqueID, qg);
                        questionGroupsMap.put(qg.uniqueID, qg);
                        itemIgnored = false;
                    }
                    else
                    {
                        logger.logError(TAG, "parseTransactionEntry(): Warning - " +
                                "QuestionGroup ignored due to invalid or missing data - " +
                                "UniqueID=" + qg.uniqueID +
                                ", groupName=" + qg.groupName +
                                ", questionGroup.toJSON()=" + qg.toJSON() +
                                ", entry.toJSON()=" + transEntry.toJSONObject().toString());

                        itemIgnored = true;
                    }
                }
            }
            else if (transEntry.objectName.equals("8") && questionsMap != null)
            {
                // Unlike question groups, questions are checked for duplicates only within this
                // batch's map.
                if (!questionsMap.containsKey(transEntry.uniqueID))
                {
                    Question question = new Question(transEntry);
                    
                    // Questions are never stored with a null style; a missing style becomes an
                    // empty string.
                    if (question.style == null)
                    {
                        question.style = "";
                    }
                    
                    questionsMap.put(question.uniqueID, question);
                    itemIgnored = false;
                }
                else
                {
                    isDuplicate.setBool(true);
                }
            }
            else if (transEntry.objectName.equals("2") && answerGroupsList != null)
            {
                AnswerGroup answerGroup = QuestionUtility.getAnswerGroupByID(transEntry.uniqueID);
                if (answerGroup == null)
                {
                    answerGroup = new AnswerGroup(transEntry);
                    // Answer groups go into App.AnswerGroups at once because the parent, createdBy
                    // and answer-group lookups below scan that list. Answers are only added to the
                    // batch list.
                    App.AnswerGroups.add(answerGroup);
                    answerGroupsList.add(answerGroup);
                    itemIgnored = false;
                }
                else
                {
                    isDuplicate.setBool(true);
                }
            }
            else if (transEntry.objectName.equals("1") && answersList != null)
            {
                Answer answer = QuestionUtility.getAnswerByID(transEntry.uniqueID);
                
                if (answer == null)
                {
                    answer = new Answer(transEntry);
                    answersList.add(answer);
                    itemIgnored = false;
                }
                else
                {
                    isDuplicate.setBool(true);
                }
            }
            else if (transEntry.objectName.equals("3") && clients != null)
            {
                // Clients have no duplicate check, so every entry of this kind is added.
                clients.add(new Clients(transEntry));
                itemIgnored = false;
            }
            
            // A duplicate always counts as ignored. An objectName matching no branch, or a branch
            // whose target collection is null, also returns true but leaves isDuplicate false.
            if (isDuplicate.getBool())
            {
                itemIgnored = true;
            }
        }
        catch (Exception ex)
        {
            // Any failure while building or storing an object is rethrown as MEHRException
            // carrying the entry's ID and objectName, so one bad entry stops the caller's loop
            // unless it catches. isDuplicate may already be set when this happens.
            throw new MEHRException("Error processing object " + transEntry.uniqueID +
                                    ", objectName=" + transEntry.objectName +
                                    " - " + ex.getMessage(), ex);
        }
        
        return itemIgnored;
    }
    
    /**
     * Links each question to its parents and groups. Parent questions must be in the same batch
     * map, while groups are looked up in App.QuestionGroups. The child lists are appended without
     * a contains check, so running this twice on the same map adds each question twice.
     */
    private void updateQuestionReferences(Map<Long, Question> questionsMap)
    {
        MWLogger logger = WebServiceUtil.getLogger();
        logger.logDebug(MWLogSubType.Background, TAG, "updateQuestionReferences(): Updating references in " + questionsMap.size() + " Question objects");
        
        for (Question question : questionsMap.values())
        {
            if (question.parentPrintQuestion != null && questionsMap.containsKey(question.parentPrintQuestion))
            {
                question.parentPrintQuestionObj = questionsMap.get(question.parentPrintQuestion);
                // This is reached only if the map holds a null value under that key, since
                // containsKey passed.
                if (question.parentPrintQuestionObj == null)
                {
                    throw new MEHRException("question.parentPrintQuestionObj is null for QuestionID=" + question.uniqueID);
                }
                question.parentPrintQuestionObj.printQuestions.add(question);
            }
            
            if (question.parentQuestion != null && questionsMap.containsKey(question.parentQuestion))
            {
                question.parentQuestionObj = questionsMap.get(question.parentQuestion);
                if (question.parentQuestionObj == null)
                {
                    throw new MEHRException("question.parentQuestionObj is null for QuestionID=" + question.uniqueID);
                }
                question.parentQuestionObj.childQuestions.add(question);
            }
            
            if (question.parentQuestion2 != null && questionsMap.containsKey(question.parentQuestion2))
            {
                question.parentQuestion2Obj = questionsMap.get(question.parentQuestion2);
                if (question.parentQuestion2Obj == null)
                {
                    throw new MEHRException("question.parentQuestion2Obj is null for QuestionID=" + question.uniqueID);
                }
                question.parentQuestion2Obj.childQuestions2.add(question);
            }
            
            if (question.questionGroup != null && App.QuestionGroups.containsKey(question.questionGroup))
            {
                question.questionGroupObj = App.QuestionGroups.get(question.questionGroup);
                if (question.questionGroupObj == null)
                {
                    throw new MEHRException("question.questionGroupObj is null for QuestionID=" + question.uniqueID);
                }
                question.questionGroupObj.questions.add(question);
            }
            
            if (question.secondaryQuestionGroup != null && App.QuestionGroups.containsKey(question.secondaryQuestionGroup))
            {
                question.secondaryQuestionGroupObj = App.QuestionGroups.get(question.secondaryQuestionGroup);
                if (question.secondaryQuestionGroupObj == null)
                {
                    throw new MEHRException("question.secondaryQuestionGroupObj is null for QuestionID=" + question.uniqueID);
                }
                question.secondaryQuestionGroupObj.secondaryQuestions.add(question);
            }
        }
    }
    
    private void updateQuestionGroupReferences(Map<Long, QuestionGroup> questionGroupsMap)
    {
        MWLogger logger = WebServiceUtil.getLogger();
        logger.logDebug(MWLogSubType.Background, TAG, "updateQuestionGroupReferences(): Updating references in " + questionGroupsMap.size() + " QuestionGroup objects");
        
        // update parent question group
        for (QuestionGroup questionGroup : questionGroupsMap.values())
        {
            if (questionGroup.parentQuestionGroup != null && App.QuestionGroups.containsKey(questionGroup.parentQuestionGroup))
            {
                questionGroup.parentQuestionGroupObj = App.QuestionGroups.get(questionGroup.parentQuestionGroup);
                if (questionGroup.parentQuestionGroupObj == null)
                {
                    throw new MEHRException("questionGroup.parentQuestionGroupObj is null for QuestionGroupID=" + questionGroup.uniqueID);
                }
                // The contains check means repeating this pass does not list a child group twice
                // under its parent.
                if (!questionGroup.parentQuestionGroupObj.childQuestionGroups.contains(questionGroup))
                {
                    questionGroup.parentQuestionGroupObj.childQuestionGroups.add(questionGroup);
                }
            }
        }
    }
    
    /**
     * Returns the number of unresolved links in this group and, recursively, in all its child
     * groups. Only a missing question group and missing answer questions are counted; an
     * unresolved parent or createdBy is not.
     */
    private int updateAnswerGroupReferences(AnswerGroup answerGroup)
    {
        int missingRelations = 0;
        
        if (answerGroup == null) { return 0; }
        
        // An already-linked group is looked up again by name so the link points to the instance
        // now registered, not a stale one.
        if (answerGroup.questionGroupObj != null)
        {
            answerGroup.questionGroupObj = QuestionUtility.getQuestionGroup(answerGroup.questionGroupObj.groupName);
        }
        else if (answerGroup.questionGroup != null)
        {
            answerGroup.questionGroupObj = QuestionUtility.getQuestionGroupByID(answerGroup.questionGroup);
        }
        if (answerGroup.questionGroupObj == null) { missingRelations++; }
        
        if (answerGroup.parentAnswerGroupObj == null && answerGroup.parentAnswerGroup != null)
        {
            for (AnswerGroup ag : App.AnswerGroups)
            {
                if (ag.uniqueID == answerGroup.parentAnswerGroup)
                {
                    answerGroup.parentAnswerGroupObj = ag;
                    
                    // remove any copies found
                    for (Iterator<AnswerGroup> it = ag.answerGroups.iterator(); it.hasNext(); )
                    {
                        AnswerGroup ag2 = it.next();
                        if (ag2.uniqueID == answerGroup.uniqueID)
                        {
                            it.remove();
                        }
                    }
                    
                    ag.answerGroups.add(answerGroup);
                    
                    break;
                }
            }
        }
        
        if (answerGroup.createdByObj == null && answerGroup.createdBy != null)
        {
            for (AnswerGroup ag : App.AnswerGroups)
            {
                if (ag.uniqueID == answerGroup.createdBy)
                {
                    answerGroup.createdByObj = ag;
                    break;
                }
            }
        }
        
        if (answerGroup.answers != null)
        {
            for (Answer answer : answerGroup.answers)
            {
                if (answer.questionObj != null)
                {
                    // This assumes a linked question also has a linked questionGroupObj; if it
                    // does not, a NullPointerException is thrown.
                    answer.questionObj = QuestionUtility.getQuestionByName(answer.questionObj.questionName, answer.questionObj.questionGroupObj.groupName);
                }
                else if (answer.question != null)
                {
                    answer.questionObj = QuestionUtility.getQuestionByID(answer.question);
                }
                if (answer.questionObj == null) { missingRelations++; }
            }
        }
        
        // update child answer groups
        if (answerGroup.answerGroups != null)
        {
            for (AnswerGroup answerGroup2 : answerGroup.answerGroups)
            {
                missingRelations += updateAnswerGroupReferences(answerGroup2);
            }
        }
        
        return missingRelations;
    }
    
    /**
     * Resolves an answer's question and attaches it to its answer group. Returns 1 only when the
     * question is missing. A missing answer group is logged but not counted.
     */
    private int updateAnswerReferences(Answer answer)
    {
        MWLogger logger = WebServiceUtil.getLogger();
        
        int missingRelations = 0;
        
        // A null answer is logged and contributes no missing relations.
        if (answer == null)
        {
            logger.logWarning(TAG, "updateAnswerReferences(): Warning - answer argument is null - skipped");
            return 0;
        }
        
        if (answer.questionObj != null)
        {
            answer.questionObj = QuestionUtility.getQuestionByName(answer.questionObj.questionName, answer.questionObj.questionGroupObj.groupName);
        }
        else if (answer.question != null)
        {
            answer.questionObj = QuestionUtility.getQuestionByID(answer.question);
        }

        if (answer.questionObj == null)
        {
            logger.logWarning(TAG, "updateAnswerReferences(): Warning - No Question object found for AnswerID=" + answer.uniqueID + ", QuestionID=" + answer.question);
            missingRelations++;
        }

        if (answer.answerGroupObj == null && answer.answerGroup != null)
        {
            for (AnswerGroup ag : App.AnswerGroups)
            {
                if (ag.uniqueID == answer.answerGroup)
                {
                    answer.answerGroupObj = ag;
                    
                    // remove any copies found
                    for (Iterator<Answer> it = ag.answers.iterator(); it.hasNext(); )
                    {
                        Answer a = it.next();
                        if (a.uniqueID == answer.uniqueID)
                        {
                            it.remove();
                        }
                    }
                    
                    ag.answers.add(answer);
                    
                    break;
                }
            }
            
            if (answer.answerGroupObj == null)
            {
                String answerDesc = "";
                if (answer.questionObj != null)
                {
                    answerDesc += ", QuestionName=" + answer.questionObj.questionName;
                }
                if (answer.questionObj != null && answer.questionObj.questionGroupObj != null)
                {
                    answerDesc += ", GroupName=" + answer.questionObj.questionGroupObj.groupName;
                }
                
                logger.logWarning(TAG, "updateAnswerReferences(): Warning - AnswerGroup not found for AnswerID=" + answer.uniqueID + ", AnswerGroupID=" + answer.answerGroup + answerDesc);
            }

        }

        return missingRelations;
    }
    
    /**
     * Any exception from the load is logged with the task's temp file name and reported as false
     * instead of being rethrown.
     */
    private boolean loadClientDataSubtask(String apiURL)
    {
        Task task = Task.getTask(Task.Name.LOAD_CLIENT_DATA);
        MWLogger logger = WebServiceUtil.getLogger();
        
        boolean success = true;
        
        try
        {
            logger.logDebug(MWLogSubType.Background, TAG, "loadClientDataSubtask(): start");
            loadClientDataImpl(task, apiURL, Store.getStore());
        }
        catch (Exception ex)
        {
            success = false;
            
            File tempFile = FileUtil.getFileForTask(task);
            logger.logException(TAG, "loadClientDataSubtask(): Error loading data from " + task.getName() + " file '" + tempFile.getName() + "' - " + ex.getMessage(), ex);
        }
        
        return success;
    }
    
}
