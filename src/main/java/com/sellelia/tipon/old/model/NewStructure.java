/*
 * Wraps a public ArrayList of Message and passes add, get, set, remove and size straight to it, so
 * bad indexes throw the list's own exceptions.
 */
package com.sellelia.tipon.old.model;

import java.util.ArrayList;
import java.util.List;

public class NewStructure {
    public List<Message> list;

    public NewStructure() {
        list = new ArrayList<>();
    }

    public void add(Message el) {
        list.add(el);
    }

    /**
     * Appends the other structure's elements in index order and copies only references.
     */
    public void addAll(NewStructure l) {
        for (int i = 0; i < l.size(); i++)
            list.add(l.get(i));
    }

    public void set(int position, Message el) {
        list.set(position, el);
    }

    public Message get(int position) {
        return list.get(position);
    }

    public Message remove(int position) {
        return list.remove(position);
    }

    public int size() {
        return list.size();
    }


}
