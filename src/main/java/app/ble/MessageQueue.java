/*
 * Holds one shared list of TagMessage entries, created lazily by getInstance, that add appends to
 * and that is read or trimmed at a single cursor, index. Nothing here changes index, so current
 * and removeCurrent act on the oldest entry. A position outside the list gives null or removes
 * nothing.
 */
package app.ble;

import java.util.ArrayList;

/**
 * Shared list of pending messages with a current position.
 */
class MessageQueue {
    static MessageQueue instance;
    public volatile ArrayList<TagMessage> items = new ArrayList<>();
    int index = 0;

    public static MessageQueue getInstance() {
        if (instance == null)
            instance = new MessageQueue();
        return instance;
    }

    public void add(String name, byte[] data) {
        TagMessage msg = new TagMessage();
        msg.name = name;
        msg.data = data;
        items.add(msg);
    }

    public TagMessage current() {
        return get(index);
    }

    public TagMessage get(int ndx) {
        if (ndx >= 0 && ndx < items.size())
            return items.get(ndx);
        else
            return null;
    }

    public int size() {
        return items.size();
    }

    public void removeCurrent() {
        if (index >=0 && index < items.size())
            items.remove(index);
    }
}
