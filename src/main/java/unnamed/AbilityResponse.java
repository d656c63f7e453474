package unnamed;

/**
 * A failed ability run: the error as its data, and whether the run is still going on (the abilities here
 * answer false: they are finished).
 */
public class AbilityResponse extends AbilityResult<AbilityError> {
    public final boolean ongoing;

    public AbilityResponse(AbilityError error, boolean ongoing) {
        super(error);
        this.ongoing = ongoing;
    }
}
