/*
 * Enumerates three client statuses, each carrying a fixed integer id from 0 to 2 that getId
 * returns.
 */
package com.ixdaren.mobileehr.model;

public enum MWClientStatus
{
    MWClientStatusFemalePregnant(0),
    MWClientStatusFemale(1),
    MWClientStatusMale(2),
    ;

    private final int _id;


        /**
         * Constructor
         */
        MWClientStatus(int id) {
            _id = id;
        }


    public int getId()
    {
        return _id;
    }
}
