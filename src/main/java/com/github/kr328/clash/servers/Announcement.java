package com.github.kr328.clash.servers;

public final class Announcement {
    public final String content;

    public Announcement(String content) {
        this.content = content;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof Announcement)) return false;
        Announcement other = (Announcement) object;
        return content.equals(other.content);
    }

    @Override
    public int hashCode() {
        return content.hashCode() + 20700002;
    }

    @Override
    public String toString() {
        return "Announcement(title=\u516c\u544a, content=" + content + ")";
    }
}
