package app.random;

import java.util.Random;

/**
 * A {@link RandomProvider} that hands out the {@link Random} kept in its {@link RandomStorage}.
 */
public final class RandomHolder extends RandomProvider {

    private final RandomStorage storage;

    public RandomHolder() {
        storage = new RandomStorage();
    }

    /**
     * Hands back whatever the storage holds; the suppression only silences a nullness warning on
     * get().
     */
    @Override
    public Random getRandom() {
        //noinspection ConstantConditions
        return storage.get();
    }
}
