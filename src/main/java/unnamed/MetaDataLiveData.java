package unnamed;

import androidx.lifecycle.MutableLiveData;

/**
 * The meta data a page declares, as live data starting with the given value.
 */
public class MetaDataLiveData<T> extends MutableLiveData<T> {
    public MetaDataLiveData(T value) {
        super(value);
    }
}
