// Stand-in for the reader maker's API types (a device's jar, not served): only the values that the plugin
// names, and the failures that the simulated reader in com.handheld.uhfr.UHFRManager answers.
package com.uhf.api.cls;

public class Reader {
    public enum READER_ERR {
        MT_OK_ERR,
        POWER_OUT_OF_RANGE,
        NO_MATCHING_TAG,
        ADDRESS_OUT_OF_RANGE,
        MEMORY_LOCKED,
        WRONG_PASSWORD
    }

    public enum Region_Conf { RG_PRC }

    public enum Lock_Obj {
        LOCK_OBJECT_ACCESS_PASSWD,
        LOCK_OBJECT_KILL_PASSWORD,
        LOCK_OBJECT_BANK1,
        LOCK_OBJECT_BANK2,
        LOCK_OBJECT_BANK3
    }

    /** The action bits of a Gen2 lock for one field: 0 unlock, 1 lock, 2 perm-lock. */
    public enum Lock_Type {
        ACCESS_PASSWD_UNLOCK(Lock_Obj.LOCK_OBJECT_ACCESS_PASSWD, 0),
        ACCESS_PASSWD_LOCK(Lock_Obj.LOCK_OBJECT_ACCESS_PASSWD, 1),
        ACCESS_PASSWD_PERM_LOCK(Lock_Obj.LOCK_OBJECT_ACCESS_PASSWD, 2),
        KILL_PASSWORD_UNLOCK(Lock_Obj.LOCK_OBJECT_KILL_PASSWORD, 0),
        KILL_PASSWORD_LOCK(Lock_Obj.LOCK_OBJECT_KILL_PASSWORD, 1),
        KILL_PASSWORD_PERM_LOCK(Lock_Obj.LOCK_OBJECT_KILL_PASSWORD, 2),
        BANK1_UNLOCK(Lock_Obj.LOCK_OBJECT_BANK1, 0),
        BANK1_LOCK(Lock_Obj.LOCK_OBJECT_BANK1, 1),
        BANK1_PERM_LOCK(Lock_Obj.LOCK_OBJECT_BANK1, 2),
        BANK2_UNLOCK(Lock_Obj.LOCK_OBJECT_BANK2, 0),
        BANK2_LOCK(Lock_Obj.LOCK_OBJECT_BANK2, 1),
        BANK2_PERM_LOCK(Lock_Obj.LOCK_OBJECT_BANK2, 2),
        BANK3_UNLOCK(Lock_Obj.LOCK_OBJECT_BANK3, 0),
        BANK3_LOCK(Lock_Obj.LOCK_OBJECT_BANK3, 1),
        BANK3_PERM_LOCK(Lock_Obj.LOCK_OBJECT_BANK3, 2);

        public final Lock_Obj field;
        public final int action;

        Lock_Type(Lock_Obj field, int action) {
            this.field = field;
            this.action = action;
        }
    }

    /** One tag seen by an inventory. */
    public static class TAGINFO {
        public byte[] EpcId;
    }
}
