package com.ixdaren.mobileehr.model;

/**
 * Action of a TransactionEntry. The ids are the codes the server uses on the wire.
 */
public enum MWActionType
{
    MWActionTypeInsert(1),
    MWActionTypeUpdate(2),
    MWActionTypeDelete(3),
    // Sent before a client's changes to mark the client record as refreshed; carries no data.
    MWActionTypeRefresh(4),
    ;

    private final int _id;

    MWActionType(int id) {
        _id = id;
    }

    public int getId()
    {
        return _id;
    }
}
