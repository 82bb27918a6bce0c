package jalvirio.galleryvault.tasks;

/**
 * Told on the main thread once a Task is complete.
 */
public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
