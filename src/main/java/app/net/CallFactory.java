package app.net;

public interface CallFactory {

    /**
     * Creates a scoped factory for the given request.
     */
    ScopedCallFactory create(CallRequest request);


    /**
     * Marker type for what a scoped factory is created from; it declares no members of its own.
     */
    public interface CallRequest {

    }

    public interface ScopedCallFactory extends CallFactory {
    }
}
