/*
 * Plain mutable holder for rate-limit counters and a reset time in seconds.
 */
package unnamed;

public class RateLimit
{
    public int         remaining;

    public int         used;

    public long        resetTimeSeconds;

    public int         warning;

    public int         total;

    public RateLimit()
    {

    }
}
