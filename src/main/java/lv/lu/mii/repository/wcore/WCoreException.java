package lv.lu.mii.repository.wcore;

/**
 * <p>
 * Exceptions that occur within the W-Framework.
 * </p>
 * 
 */
public class WCoreException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Constructs {@link WCoreException}.
     * 
     * @param e
     *            The cause.
     */
    public WCoreException(Throwable e) {
        // The message becomes the cause's toString, or null when the cause is null.
        super(e);
    }

}
