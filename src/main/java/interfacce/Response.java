package interfacce;

/**
 * Interface used to know when the operation is complete.
 */

public interface Response<T> {

    /**
     * Called when the operation is complete
     * @param status_code HTTP response code
     * @param object argument object
     * @param status_message optional message
     * @param api API called
     */
    void onComplete(int status_code, Object object, String status_message, String api);
}
