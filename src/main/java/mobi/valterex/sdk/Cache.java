package mobi.valterex.sdk;

/**
 * A response cache that can be emptied.
 */
public interface Cache {
    void clear();
}
