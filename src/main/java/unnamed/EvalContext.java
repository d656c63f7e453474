package unnamed;

/** What a template expression is evaluated against: the parser key, the data and the extra data. */
public class EvalContext {
    private final String key;
    private final Object data;
    private final Object extraData;

    public EvalContext(String key, Object data, Object extraData) {
        this.key = key;
        this.data = data;
        this.extraData = extraData;
    }

    public String getKey() {
        return key;
    }

    public Object getData() {
        return data;
    }

    public Object getExtraData() {
        return extraData;
    }
}
