/*
 * Holds a key and a value for use as a Map.Entry; only the value can be replaced, and both start
 * as null.
 */
package unnamed;

import java.util.Map;

public class KeyValueEntry<K, V> implements Map.Entry<K, V>{

    private K key;
    private V value;

    @Override
    public K getKey() {
        return key;
    }

    @Override
    public V getValue() {
        return value;
    }

    @Override
    public V setValue(V value) {
        this.value = value;
        return this.value;
    }


}
