package com.brisato.lib.controller;

import com.brisato.lib.utils.PushData;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Orders push messages from the oldest to the newest (by message id), so that the last entry is
 * the newest.
 */
public final class PushDataSorter {
    private PushDataSorter() {
    }

    public static void sortPushData(List list) {
        if (list == null) {
            return;
        }
        // The list must hold only PushData, or compare throws a ClassCastException; the sort is
        // stable, so equal ids keep their order.
        Collections.sort((List<PushData>) list, new Comparator<PushData>() {
            @Override
            public int compare(PushData a, PushData b) {
                // Compares instead of subtracting ids, since a subtraction can overflow for ids
                // far apart.
                return a.id < b.id ? -1 : (a.id == b.id ? 0 : 1);
            }
        });
    }
}
