package se.galdavel.epas.utils.export;

/**
 * An immutable key and value, as returned by the client calls and the IClientApp prompts.
 */
public class Pair<K, V> {

    private final K mKey;
    private final V mValue;

    public Pair(K key, V value) {
        mKey = key;
        mValue = value;
    }

    public K getKey() {
        return mKey;
    }

    public V getValue() {
        return mValue;
    }
}
