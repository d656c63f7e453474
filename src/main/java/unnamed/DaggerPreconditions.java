package unnamed;

/**
 * Simple static null checks for references used by the calling code.
 */
public final class DaggerPreconditions {

    /**
     * Throws IllegalStateException rather than NullPointerException. For a class without a
     * canonical name, such as an anonymous one, the message reads "null must be set".
     */
    public static <T> void checkNotNullOfType(T t, Class<T> clazz) {
        if (t == null) {
            throw new IllegalStateException(clazz.getCanonicalName() + " must be set");
        }
    }

    /**
     * Ensures that an object reference passed as a parameter to the calling method is not null.
     *
     * @param reference an object reference
     * @return the non-null reference that was validated
     * @throws NullPointerException if {@code reference} is null
     */
    public static <T> T requireNonNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }

    /**
     * Ensures that an object reference passed as a parameter to the calling method is not null.
     *
     * @param reference an object reference
     * @param errorMessage the exception message to use if the check fails
     * @return the non-null reference that was validated
     * @throws NullPointerException if {@code reference} is null
     */
    public static <T> T checkNotNullWithMessage(T reference, String errorMessage) {
        if (reference == null) {
            throw new NullPointerException(errorMessage);
        }
        return reference;
    }

    /**
     * Ensures that an object reference passed as a parameter to the calling method is not null.
     *
     * @param reference an object reference
     * @param errorMessageTemplate a template for the exception message should the check fail. The
     * message is formed by replacing the {@code %s} placeholder in the template with
     * {@code errorMessageArg}; the template is not otherwise treated as a format string.
     * @param errorMessageArg the argument to be substituted into the message template. A
     * {@link Class} is shown by its canonical name, anything else via {@link String#valueOf(Object)}.
     * @return the non-null reference that was validated
     * @throws NullPointerException if {@code reference} is null
     * @throws IllegalArgumentException if {@code reference} is null and the template does not hold
     * exactly one {@code %s}
     */
    public static <T> T checkNotNullWithTemplate(T reference, String errorMessageTemplate, Object errorMessageArg) {
        // The template is checked only when the reference is null, so a bad template goes
        // unnoticed until a check fails. A null template then throws NullPointerException from
        // contains().
        if (reference == null) {
            if(errorMessageTemplate.contains("%s")){
                // Only a single %s placeholder is supported.
                if(errorMessageTemplate.indexOf("%s") == errorMessageTemplate.lastIndexOf("%s")){
                    String errorMessageStr;
                    if(errorMessageArg instanceof Class){
                        errorMessageStr = ((Class) errorMessageArg).getCanonicalName();
                    } else{
                        errorMessageStr = String.valueOf(errorMessageArg);
                    }
                    // Plain text replacement, not formatting. "%s was null" with String.class
                    // gives "java.lang.String was null", and a "%s" inside the argument is not
                    // expanded again.
                    throw new NullPointerException(errorMessageTemplate.replace("%s", errorMessageStr));
                }
                throw new IllegalArgumentException("errorMessageTemplate has more than one format specifier");
            }
            throw new IllegalArgumentException("errorMessageTemplate has no format specifiers");
        }
        return reference;
    }
}
