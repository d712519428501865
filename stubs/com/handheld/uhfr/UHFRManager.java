// Stand-in for the reader maker's UHFRManager (a device's jar, not served): a simulated reader over one
// field of Gen2 tags that all instances share. Only the members that the plugin calls, and setField, with
// which the example and the tests put tags into the field.
package com.handheld.uhfr;

import cn.pda.serialport.Tools;

import com.uhf.api.cls.Reader;
import com.uhf.api.cls.Reader.READER_ERR;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class UHFRManager {
    private static final List<Tag> FIELD = new ArrayList<>();
    private static int serials = 0;

    private int readPower, writePower;

    /** Puts tags with these EPCs (hex) into the field, in place of those there before. */
    public static void setField(String... epcHex) {
        FIELD.clear();
        for (String epc : epcHex) FIELD.add(new Tag(Tools.HexString2Bytes(epc), ++serials));
    }

    public static UHFRManager getInstance() {
        return new UHFRManager();
    }

    // ── Settings ──

    public READER_ERR setPower(int read, int write) {
        if (read < 5 || read > 33 || write < 5 || write > 33) return READER_ERR.POWER_OUT_OF_RANGE;
        readPower = read;
        writePower = write;
        return READER_ERR.MT_OK_ERR;
    }

    public int[] getPower() {
        return new int[] {readPower, writePower};
    }

    // Region, session, target, Q and FastID change nothing in a field where every tag always answers.
    public void setRegion(Reader.Region_Conf region) {}

    public void setGen2session(int session) {}

    public void setTarget(int target) {}

    public void setQvaule(int q) {}

    public void setFastID(boolean on) {}

    public String getHardware() {
        return "simulated UHF reader 1.0";
    }

    // ── Inventory ──

    public List<Reader.TAGINFO> tagInventoryByTimer(short ms) {
        List<Reader.TAGINFO> seen = new ArrayList<>();
        for (Tag tag : FIELD) {
            Reader.TAGINFO info = new Reader.TAGINFO();
            info.EpcId = tag.epc();
            seen.add(info);
        }
        return seen;
    }

    // The simulated inventory is synchronous, so no reading runs on after a call, and there is no port to close.
    public void asyncStopReading() {}

    public void close() {}

    // ── Tag access: the filtered calls act on the first tag whose bank fbank, from word fstartaddr,
    // begins with fdata (the first that does not, where matching is false) ──

    public READER_ERR writeTagEPC(byte[] epc, byte[] pwd, short timeout) {
        return writeEpc(FIELD.isEmpty() ? null : FIELD.get(0), epc);
    }

    public READER_ERR writeTagEPCByFilter(byte[] epc, byte[] pwd, short timeout,
            byte[] fdata, int fbank, int fstartaddr, boolean matching) {
        return writeEpc(find(fdata, fbank, fstartaddr, matching), epc);
    }

    public byte[] getTagDataByFilter(int bank, int startAddr, int len, byte[] pwd, short timeout,
            byte[] fdata, int fbank, int fstartaddr, boolean matching) {
        Tag tag = find(fdata, fbank, fstartaddr, matching);
        if (tag == null || !tag.holds(bank, startAddr, len)) return null;
        return Arrays.copyOfRange(tag.banks[bank], 2 * startAddr, 2 * (startAddr + len));
    }

    public READER_ERR writeTagDataByFilter(char bank, int startAddr, byte[] data, int dataLen,
            byte[] pwd, short timeout, byte[] fdata, int fbank, int fstartaddr, boolean matching) {
        Tag tag = find(fdata, fbank, fstartaddr, matching);
        if (tag == null) return READER_ERR.NO_MATCHING_TAG;
        int words = (dataLen + 1) / 2;
        if (!tag.holds(bank, startAddr, words)) return READER_ERR.ADDRESS_OUT_OF_RANGE;
        if (!tag.writable(bank, startAddr, startAddr + words)) return READER_ERR.MEMORY_LOCKED;
        System.arraycopy(data, 0, tag.banks[bank], 2 * startAddr, dataLen);
        if (bank == 1) tag.updateCrc();
        return READER_ERR.MT_OK_ERR;
    }

    public READER_ERR lockTagByFilter(Reader.Lock_Obj obj, Reader.Lock_Type type, byte[] pwd,
            short timeout, byte[] fdata, int fbank, int fstartaddr, boolean matching) {
        Tag tag = find(fdata, fbank, fstartaddr, matching);
        if (tag == null) return READER_ERR.NO_MATCHING_TAG;
        if (tag.locks.getOrDefault(obj, 0) == 2) return READER_ERR.MEMORY_LOCKED;
        // The object is the payload's mask and the type its action bits: bits set for another field
        // leave the masked field's bits clear, which unlocks it.
        tag.locks.put(obj, type.field == obj ? type.action : 0);
        return READER_ERR.MT_OK_ERR;
    }

    public READER_ERR killTagByFilter(byte[] killPwd, short timeout,
            byte[] fdata, int fbank, int fstartaddr, boolean matching) {
        Tag tag = find(fdata, fbank, fstartaddr, matching);
        if (tag == null) return READER_ERR.NO_MATCHING_TAG;
        if (!Arrays.equals(killPwd, 0, killPwd.length, tag.banks[0], 0, 4)) return READER_ERR.WRONG_PASSWORD;
        FIELD.remove(tag);
        return READER_ERR.MT_OK_ERR;
    }

    private static Tag find(byte[] fdata, int fbank, int fstartaddr, boolean matching) {
        for (Tag tag : FIELD) {
            byte[] bank = tag.banks[fbank];
            int from = 2 * fstartaddr;
            boolean begins = from + fdata.length <= bank.length
                    && Arrays.equals(bank, from, from + fdata.length, fdata, 0, fdata.length);
            if (begins == matching) return tag;
        }
        return null;
    }

    private static READER_ERR writeEpc(Tag tag, byte[] epc) {
        if (tag == null) return READER_ERR.NO_MATCHING_TAG;
        if (!tag.writable(1, 0, Integer.MAX_VALUE)) return READER_ERR.MEMORY_LOCKED;
        tag.setEpc(epc);
        return READER_ERR.MT_OK_ERR;
    }

    /**
     * A Gen2 tag: four banks addressed in 16-bit words. 0 reserved (kill password words 0-1, access
     * password words 2-3), 1 EPC (CRC word 0, PC word 1, the EPC from word 2), 2 TID, 3 user.
     */
    private static final class Tag {
        final byte[][] banks = new byte[4][];
        final Map<Reader.Lock_Obj, Integer> locks = new EnumMap<>(Reader.Lock_Obj.class);

        Tag(byte[] epc, int serial) {
            banks[0] = new byte[8];
            setEpc(epc);
            banks[2] = new byte[] {(byte) 0xE2, 0, 0, 1, 0, 0, (byte) (serial >> 8), (byte) serial};
            banks[3] = new byte[8];
        }

        void setEpc(byte[] epc) {
            int words = (epc.length + 1) / 2;
            banks[1] = new byte[4 + 2 * words];
            banks[1][2] = (byte) (words << 3); // PC: the EPC's length in words, in its top five bits
            System.arraycopy(epc, 0, banks[1], 4, epc.length);
            updateCrc();
        }

        byte[] epc() {
            int words = (banks[1][2] & 0xFF) >> 3;
            return Arrays.copyOfRange(banks[1], 4, Math.min(banks[1].length, 4 + 2 * words));
        }

        /** Word 0 of the EPC bank: CRC-16 (poly 0x1021, preset and inverted) over PC and EPC. */
        void updateCrc() {
            int crc = 0xFFFF;
            for (int i = 2; i < banks[1].length; i++) {
                crc ^= (banks[1][i] & 0xFF) << 8;
                for (int bit = 0; bit < 8; bit++) crc = (crc & 0x8000) != 0 ? crc << 1 ^ 0x1021 : crc << 1;
            }
            banks[1][0] = (byte) (~crc >> 8);
            banks[1][1] = (byte) ~crc;
        }

        boolean holds(int bank, int start, int words) {
            return bank >= 0 && bank < 4 && start >= 0 && words >= 0 && 2 * (start + words) <= banks[bank].length;
        }

        /** False where a lock or perm-lock covers any of the words from..to-1 of the bank. */
        boolean writable(int bank, int from, int to) {
            for (Map.Entry<Reader.Lock_Obj, Integer> lock : locks.entrySet()) {
                if (lock.getValue() == 0) continue;
                int[] memory = memory(lock.getKey());
                if (memory[0] == bank && from < memory[2] && memory[1] < to) return false;
            }
            return true;
        }

        /** Bank, first word and end word of the memory that a lock object covers. */
        private static int[] memory(Reader.Lock_Obj obj) {
            switch (obj) {
                case LOCK_OBJECT_KILL_PASSWORD: return new int[] {0, 0, 2};
                case LOCK_OBJECT_ACCESS_PASSWD: return new int[] {0, 2, 4};
                case LOCK_OBJECT_BANK1: return new int[] {1, 0, Integer.MAX_VALUE};
                case LOCK_OBJECT_BANK2: return new int[] {2, 0, Integer.MAX_VALUE};
                default: return new int[] {3, 0, Integer.MAX_VALUE};
            }
        }
    }
}
