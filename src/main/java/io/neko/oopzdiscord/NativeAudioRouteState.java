package io.neko.oopzdiscord;

/**
 * The audio route of the current voice connection. Routes are reported with the generation they
 * were seen in, and a route from another generation is dropped. Callers read route under this
 * object's lock.
 */
public final class NativeAudioRouteState {
    public String route = "unknown";
    public int generation;

    public final synchronized void updateGeneration(int generation) {
        this.generation = generation;
    }

    public final synchronized void setRoute(int generation, String route) {
        if (generation == this.generation) {
            this.route = route;
        }
    }
}
