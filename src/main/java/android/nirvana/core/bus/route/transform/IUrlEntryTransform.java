package android.nirvana.core.bus.route.transform;

/**
 * A url transform applied where a url enters the app; the same contract as IUrlTransform.
 */
public interface IUrlEntryTransform extends IUrlTransform {
}
