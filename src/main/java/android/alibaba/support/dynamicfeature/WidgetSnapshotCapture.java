package android.alibaba.support.dynamicfeature;

/**
 * The record of one install request, filled in as it goes and reported when it ends.
 */
public class WidgetSnapshotCapture {
    public String moduleName;
    public DynamicFeatureRequest.DynamicRequestMode requestMode;
    public DynamicFeatureRequestStatus status;
    public long moduleSize;
    public long startTime;
    public long endTime;
    public int errorCode;
    public boolean requireConfirm;
    public boolean handleConfirm;
    public boolean acceptConfirm;
    public boolean confirmationRequested;
    public boolean confirmationAccepted;

    public String getRequestModeName() {
        return requestMode == null ? "" : requestMode.name();
    }

    public String getStatusName() {
        return status == null ? "" : status.name();
    }
}
