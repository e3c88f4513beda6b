/*
 * Enumerates client types, each with a fixed integer id from 0 to 7; getId returns the id and
 * fromId maps an id back to its constant.
 */
package com.ixdaren.mobileehr.model;

public enum MWClientType
{
    MWClientTypeUnspecified(0),
    MWClientTypePregnancy(1),
    MWClientTypeGeneral(2),
    MWClientTypeLactation(3),
    MWClientTypeChiropractic(4),
    MWClientTypeDoula(5),
    MWClientTypeInactive(6),
    MWClientTypeHealthCare(7),
    ;

    private final int _id;


        /**
         * Constructor
         */
        MWClientType(int id) {
            _id = id;
        }


    public int getId()
    {
        return _id;
    }


    // Returns the type with the given id, or null if none matches
    public static MWClientType fromId(int id)
    {
        // Linear scan over values(); an id outside 0 to 7, such as 8 or -1, matches nothing and
        // produces the null result.
        for (MWClientType type : values()) {
            if (type.getId() == id) {
                return type;
            }
        }

        return null;
    }
}
