package com.github.kr328.clash.core.fwq;

public final class PersonalProfileFileReader$Revision {
    public final long device;
    public final long inode;
    public final long size;
    public final int mode;
    public final long modified;
    public final long changed;
    public final long modifiedNanos;
    public final long changedNanos;

    public PersonalProfileFileReader$Revision(long device, long inode, long size, int mode, long modified, long changed,
                                              long modifiedNanos, long changedNanos) {
        this.device = device;
        this.inode = inode;
        this.size = size;
        this.mode = mode;
        this.modified = modified;
        this.changed = changed;
        this.modifiedNanos = modifiedNanos;
        this.changedNanos = changedNanos;
    }

    @Override
    public String toString() {
        return "Revision(device=" + device + ", inode=" + inode + ", size=" + size + ", mode=" + mode + ", modified=" + modified + ", changed=" + changed + ", modifiedNanos=" + modifiedNanos + ", changedNanos=" + changedNanos + ")";
    }

    @Override
    public int hashCode() {
        return ((((((((int) (device ^ (device >>> 32))) * 31 + (int) (inode ^ (inode >>> 32))) * 31
                + (int) (size ^ (size >>> 32))) * 31 + mode) * 31 + (int) (modified ^ (modified >>> 32))) * 31
                + (int) (changed ^ (changed >>> 32))) * 31 + (int) (modifiedNanos ^ (modifiedNanos >>> 32))) * 31
                + (int) (changedNanos ^ (changedNanos >>> 32));
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof PersonalProfileFileReader$Revision)) return false;
        PersonalProfileFileReader$Revision that = (PersonalProfileFileReader$Revision) other;
        return device == that.device && inode == that.inode && size == that.size && mode == that.mode
                && modified == that.modified && changed == that.changed && modifiedNanos == that.modifiedNanos && changedNanos == that.changedNanos;
    }
}
