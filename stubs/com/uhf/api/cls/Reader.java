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

    public enum Lock_Type { ACCESS_PASSWD_UNLOCK, ACCESS_PASSWD_LOCK, ACCESS_PASSWD_PERM_LOCK }

    /** One tag seen by an inventory. */
    public static class TAGINFO {
        public byte[] EpcId;
    }
}
