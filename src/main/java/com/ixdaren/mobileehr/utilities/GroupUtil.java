package com.ixdaren.mobileehr.utilities;

import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.common.MWLogSubType;
import com.ixdaren.mobileehr.dataaccess.DataLayerHelper;
import com.ixdaren.mobileehr.model.GroupName;
import com.ixdaren.mobileehr.model.MWClientType;

import java.util.ArrayList;
import java.util.List;

/**
 * Question group names by client type. Lactation clients keep their chart in the "Lactation ..."
 * groups; every other type uses the general pregnancy chart groups.
 */
public final class GroupUtil {
    private static final String TAG = LogUtil.makeTag(GroupUtil.class);

    // "Baby A", "Baby B", ... as MainActivity names the lactation baby tabs.
    private static final String BABY_TAB_PREFIX = "Baby ";
    private static final String[] INFANT_GROUPS = {
            GroupName.INFANT1, GroupName.INFANT2, GroupName.INFANT3,
            GroupName.INFANT4, GroupName.INFANT5, GroupName.INFANT6 };

    private static boolean isLactationClient() {
        return App.getClientType() == MWClientType.MWClientTypeLactation;
    }

    /**
     * The group holding the client's name, gender, email and portal password.
     */
    public static String getBasicGroupName() {
        switch (App.getClientType()) {
            case MWClientTypeLactation:
                return "Basic Lactation";  // the group createNewClient fills for a lactation client
            case MWClientTypeDoula:
                return GroupName.CLIENT_CORE_DOULA;
            case MWClientTypeHealthCare:
                return GroupName.CLIENT_CORE_HEALTHCARE;
            default:
                return GroupName.CLIENT_CORE;
        }
    }

    /**
     * The group of the current pregnancy (EDD, LMP, GTPAL). Past pregnancies are separate
     * "Pregnancy" groups, so the current one lives in the details group.
     */
    public static String getPregnancyGroupName() {
        return isLactationClient() ? GroupName.LACTATION_PREGNANCY_DETAILS : GroupName.PREGNANCY_DETAILS;
    }

    /**
     * The group holding height, weight and BMI.
     */
    public static String getHealthGroupName() {
        return isLactationClient() ? GroupName.LACTATION_HEALTH_DETAILS : GroupName.GYN_HISTORY;
    }

    public static String getNewbornGroupName() {
        return GroupName.INFANT;
    }

    public static String getOtherInfoGroupName() {
        switch (App.getClientType()) {
            case MWClientTypeLactation:
                return GroupName.OTHER_INFO_LACTATION;
            case MWClientTypeDoula:
                return GroupName.OTHER_INFO_DOULA;
            case MWClientTypeHealthCare:
                return GroupName.OTHER_INFO_MH;
            default:
                return GroupName.OTHER_INFO;
        }
    }

    /**
     * The groups a chart tab shows, in display order. Groups the practice has not defined are left
     * out, so a practice with a smaller question set gets a shorter tab instead of an error.
     */
    public static List<String> getGroupsForTab(String tabName) {
        List<String> candidates = new ArrayList<>();
        addGroupsForTab(tabName, candidates);

        List<String> groupNames = new ArrayList<>(candidates.size());
        for (String groupName : candidates) {
            if (groupNames.contains(groupName)) continue;
            if (QuestionUtility.getQuestionGroup(groupName) != null) {
                groupNames.add(groupName);
            } else {
                LogUtil.logInformation(MWLogSubType.Tab, TAG, "getGroupsForTab(): practice has no group '" + groupName + "' - left off tab " + tabName);
            }
        }
        return groupNames;
    }

    private static void addGroupsForTab(String tabName, List<String> groupNames) {
        if (tabName == null) {
            LogUtil.logWarning(TAG, "addGroupsForTab(): tabName is null - no groups");
            return;
        }

        if (isLactationClient()) {
            if (tabName.equals("Mom")) {
                groupNames.add(getBasicGroupName());
                groupNames.add(getOtherInfoGroupName());
            } else if (tabName.equals("Health") || tabName.equals("Health2")) {
                // The EDD is calculated on this tab for lactation clients, so it holds the
                // pregnancy details too.
                groupNames.add(getHealthGroupName());
                groupNames.add(getPregnancyGroupName());
                groupNames.add(GroupName.LACTATION_LABOR_AND_DELIVERY_DETAILS);
            } else if (tabName.startsWith(BABY_TAB_PREFIX) && tabName.length() == BABY_TAB_PREFIX.length() + 1) {
                int babyIndex = tabName.charAt(BABY_TAB_PREFIX.length()) - 'A';
                // The newborn record number belongs with the first baby.
                if (babyIndex == 0) groupNames.add(getNewbornGroupName());
                if (babyIndex >= 0 && babyIndex < INFANT_GROUPS.length) groupNames.add(INFANT_GROUPS[babyIndex]);
            } else if (tabName.equals("Summary")) {
                addGroupsForTab("Mom", groupNames);
                addGroupsForTab("Health", groupNames);
                int babyCount = DataLayerHelper.getFetusCount();
                for (int baby = 0; baby < babyCount; baby++) {
                    addGroupsForTab(BABY_TAB_PREFIX + (char) ('A' + baby), groupNames);
                }
            } else if (tabName.equals("Documents")) {
                groupNames.add(GroupName.CLIENT_DOCUMENTS);
            } else {
                LogUtil.logWarning(TAG, "addGroupsForTab(): no groups for tab '" + tabName + "'");
            }
            return;
        }

        if (tabName.equals("Basic")) {
            groupNames.add(getBasicGroupName());
            groupNames.add(GroupName.REASON_FOR_VISIT);
            groupNames.add(getOtherInfoGroupName());
        } else if (tabName.equals("Pregnancy")) {
            groupNames.add(getPregnancyGroupName());
        } else if (tabName.equals("Past Pregnancies")) {
            // The pregnancies themselves are drawn by PregnancyUtil; the header group holds the
            // "Have you had past pregnancies?" answer.
            groupNames.add(GroupName.PREGNANCIES_HEADER);
        } else if (tabName.equals("Health") || tabName.equals("Health2")) {
            groupNames.add(getHealthGroupName());
            groupNames.add(GroupName.GENETIC_HISTORY);
            groupNames.add(GroupName.FAMILY_HISTORY);
            if (!App.HideMothersHistory) groupNames.add(GroupName.YOUR_MOTHERS_HISTORY);
            groupNames.add(GroupName.FATHERS_HISTORY);
        } else if (tabName.equals("Summary")) {
            addGroupsForTab("Basic", groupNames);
            addGroupsForTab("Pregnancy", groupNames);
            addGroupsForTab("Health", groupNames);
        } else if (tabName.equals("Documents")) {
            groupNames.add(GroupName.CLIENT_DOCUMENTS);
        } else {
            LogUtil.logWarning(TAG, "addGroupsForTab(): no groups for tab '" + tabName + "'");
        }
    }
}
