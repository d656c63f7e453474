/*
 * Plain mutable holder pairing a numeric error code with a title and message.
 */
package unnamed;

public class ErrorInfo3
{
    public int    code;

    public String title;

    public String message;
}
