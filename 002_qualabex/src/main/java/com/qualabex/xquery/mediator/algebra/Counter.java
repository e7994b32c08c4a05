/*
 * Keeps per-key counts as mutable Counter objects inside a caller-supplied raw Map. increase
 * creates or bumps an entry, and the other static helpers read entries back, including the keys
 * whose count is exactly 1.
 */
package com.qualabex.xquery.mediator.algebra;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class Counter {

    /**
     * Starts at 1 because an entry is created only on its key's first occurrence.
     */
    public int counter = 1;

    public String toString() {
        return Integer.toString(counter);
    }

    /**
     * @return the new counter value
     */
    public static int increase(Map map, Object key) {
        assert map != null;
        assert key != null;

        // The first call puts a Counter of 1 and returns 1, and a second call returns 2. The
        // existing Counter is changed in place, so no second put is needed.
        if (map.containsKey(key)) {
            Counter counter = (Counter) map.get(key);

            return ++counter.counter;
        } else {
            Counter counter = new Counter();

            map.put(key, counter);

            return counter.counter;
        }
    }

    /**
     * The key must already be present; with assertions off, a missing key makes map.get return
     * null and the field access throw NullPointerException.
     */
    public static int getCounter(Map map, Object key) {
        assert map != null;
        assert !map.isEmpty();
        assert key != null;
        assert map.containsKey(key);

        Counter counter = (Counter) map.get(key);

        return counter.counter;
    }

    /**
     * Keys are cast to String, so a map with other key types throws ClassCastException. An empty
     * map fails the assertion.
     */
    public static Set getAllKeyWithCounterOne(Map map) {
        assert map != null;
        assert !map.isEmpty();

        Set allKeyUsedOnce = new HashSet();

        for (Iterator i = map.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            String variable = (String) entry.getKey();
            Counter counter = (Counter) entry.getValue();

            if (counter.counter == 1) {
                allKeyUsedOnce.add(variable);
            }
        }

        return allKeyUsedOnce;
    }

    /**
     * Uses the same count-of-1 test as getAllKeyWithCounterOne but returns only how many keys
     * pass, without casting them.
     */
    public static int getNrOfKeyWithCounterOne(Map map) {
        assert map != null;
        assert !map.isEmpty();

        int nrOfKey = 0;

        for (Iterator i = map.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            Counter counter = (Counter) entry.getValue();

            if (counter.counter == 1) {
                nrOfKey++;
            }
        }

        return nrOfKey;
    }
}
